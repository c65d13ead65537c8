/*
 * List click handler: the clicked index picks a display name from items, whose main class in the
 * manager's midlets map becomes mainClass; that class is loaded right away only when auto-start is
 * on.
 */
package com.ea.android.eadroid.core;

import android.content.DialogInterface;

final class ItemSelectListener implements DialogInterface.OnClickListener {
  private AppManager owner;
  private String items[];

  ItemSelectListener(AppManager appmanager, String as[]) {
    owner = appmanager;
    items = as;
  }

  public final void onClick(DialogInterface dialoginterface, int i) {
    owner.mainClass = (String)owner.midlets.get(items[i]);
    if (owner.isAutoStart()) {
      owner.loadApp(owner.mainClass);
    }
  }
}
