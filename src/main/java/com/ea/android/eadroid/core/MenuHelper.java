/*
 * Builds an Android options menu and runs the chosen entry, using static state shared by all
 * calls. When the current widget has child commands, they fill the menu; otherwise each registered
 * callback adds an item. populateMenu must run before onMenuItemSelected, because it refills
 * menuItems, whose indexes are the item ids.
 */
package com.ea.android.eadroid.core;

import android.view.Menu;
import android.view.MenuItem;

import com.ea.product.clol.R;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import unnamed.Command;
import unnamed.MenuAction;
import unnamed.Displayable;

public final class MenuHelper {
  private static final Vector callbacks = new Vector();
  private static int keyCodes[];
  private static final Vector menuItems = new Vector();

  public static void populateMenu(Menu menu) {
    menu.clear();
    menuItems.removeAllElements();
    // Widget commands take precedence and get ids from 100, so the third command gets id 102.
    if (DeviceLoader.device.getCurrentWidget() != null) {
      Displayable widget = DeviceLoader.device.getCurrentWidget();
      List list = widget.getChildren();
      if (widget != null && !list.isEmpty()) {
        for (int k = 0; k < list.size(); k++) {
          menu.add(0, 100 + k, k, ((Command)list.get(k)).getText());
        }
        return;
      }
    }
    int i = 0;
    int j = 0;
    Iterator iterator = callbacks.iterator();
    while (iterator.hasNext()) {
      MenuAction menuaction = (MenuAction)iterator.next();
      boolean flag = false;
      // If keyCodes holds this value, every callback is skipped and none is added.
      if (keyCodes != null) {
        for (int k = 0; k < keyCodes.length; k++) {
          if (keyCodes[k] == 64161) {
            flag = true;
          }
        }
      }
      if (!flag) {
        menuItems.add(menuaction);
        // The ids 0, 1, 2 match each callback's index in menuItems.
        menu.add(131072, i, j, R.string.exit);
        i++;
        j++;
      }
    }
  }

  // Ids below 100 are registered callbacks; higher ids index the current widget's commands.
  public static void onMenuItemSelected(MenuItem menuitem) {
    int i = menuitem.getItemId();
    if (i < 100) {
      ((MenuAction)menuItems.get(i)).perform();
    } else if (DeviceLoader.device.getCurrentWidget() != null) {
      DeviceLoader.device.handleCommand((Command)DeviceLoader.device.getCurrentWidget().getChildren().get(i - 100));
    }
  }

  public static void addCallback(MenuAction menuaction) {
    if (!callbacks.contains(menuaction)) {
      // Inserts at the front, so the newest callback is listed first; a callback already present
      // is not added again.
      callbacks.insertElementAt(menuaction, 0);
    }
  }

  public static boolean isCallbackListEmpty() {
    return callbacks.isEmpty();
  }

  public static void clearCallbacks() {
    callbacks.removeAllElements();
    menuItems.removeAllElements();
  }
}
