/*
 * Logs in through the login, area, line and role forms, then enters the map. Each step is fired
 * the way the forms fire it: by posted actions, by real touch and key events sent to the game
 * view, or by posting a message directly. Checks cover the packets and request lines the servers
 * recorded, reflected fields of GameHandler, and the pixels of the back buffer. Role creation and
 * deletion, the menus' soft keys and walking with the arrow keys come before the guest
 * registration at the end. That registration depends on "rexit" having returned to the login menu.
 */
package com.ea.product.clol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameStart.formName;
import static unnamed.GameStart.post;
import static unnamed.GameStart.waitFor;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ea.android.eadroid.core.DeviceLoader;
import com.ea.android.eadroid.core.GameSurfaceView;
import com.ea.product.MainMIDlet;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.GameServers;
import stubs.server.Wire;
import unnamed.DataNode;
import unnamed.Dialog;
import unnamed.GameContext;
import unnamed.GameHandler;
import unnamed.GameStart;
import unnamed.InputField;
import unnamed.MapCanvas;
import unnamed.SkillScreen;
import unnamed.Component;

/**
 * Logging in and entering the map with the stand-in for the game's servers (stubs/server) running: EaActivity
 * started as the launcher starts it, the client pointed at the stand-in by its settings (app properties LogonUrl,
 * InitUrl, ResourceUrl, ServerAddresses; UpdateURL), the actions fired as the login, area and role forms fire them.
 * Checks what the stand-in received and what the client built from its answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerLoginTest {
  /**
   * Handle returned by GameStart.pointAt, kept for unpoint and for reading what the servers
   * received.
   */
  private GameServers servers;

  @Before
  public void startServers() throws Exception {
    // the login answer asks for the proxy list too (1/-6 "pxyup=y"): the client saves it to its record store on
    // the HTTP thread while the login thread saves the user settings there
    servers = GameStart.pointAt(GameServers.shared());
  }

  @After
  public void stopServers() {
    // Undoes startServers' pointAt with the same object; JUnit runs it even after a failure.
    GameStart.unpoint(servers);
  }

  @Test
  public void logsInAndEntersTheMap() throws Exception {
    GameStart.startToLoginMenu();
    // Opens the login form; the fields are then filled directly on its InputField widgets.
    post("gooute", "lgon");
    waitFor("the login form", () -> "lgon".equals(formName()));
    // a wrong password: the error box, and its Back (the right soft key) returns to the form
    Dialog form = GameContext.getDisplay().getCurrentItem();
    ((InputField) form.findByName("user")).setText(GameServers.USER);
    ((InputField) form.findByName("pass")).setText("0000");
    // Submits by a touch on the "list" widget, so the form's own touch handling does the work.
    tap(form.findByName("list"));
    waitFor("the error box", () -> "reer".equals(formName()));
    key(KeyEvent.KEYCODE_BACK);
    waitFor("the login form again", () -> "lgon".equals(formName()));
    ((InputField) form.findByName("pass")).setText(GameServers.PASSWORD);
    tap(form.findByName("list"));
    // the stand-in's resources are newer (1/4's update flag 1): 101/1 brings one file, saved with the new version,
    // and a box asks to log in again ("agin"): the area list
    waitFor("the update saved", () -> "2".equals(MainMIDlet.resourceVersion) && "firm".equals(formName()));
    // areaList is read by reflection; it must still be null because only the second log-in's
    // answer brings the list.
    Field areas = GameHandler.class.getDeclaredField("areaList");
    areas.setAccessible(true);
    assertNull("the area list comes with the second log-in's answer", areas.get(GameHandler.instance));
    List<Wire.Packet> logins = servers.received(1, 4);
    // The newest 1/4 packet, whose first field is read as the user name in UTF form.
    Wire.Packet login = logins.get(logins.size() - 1);
    assertEquals(GameServers.USER, login.in().readUTF());
    post("agin");
    // Needs one more 1/4 than before "agin", so the area list is shown by the new log-in and not
    // left from the first one.
    waitFor("the area list", () -> servers.received(1, 4).size() == logins.size() + 1 && "arlt".equals(formName()));

    // Picks the second entry of the comma-separated ServerAddresses property; the property must
    // have at least two entries.
    post("gooute", "lnlt", "1", servers.appProperties().get("ServerAddresses").split(",")[1]);
    waitFor("the line list", () -> "lnlt".equals(formName()));
    post("gorole", "rllt", "1", "Line 1");
    waitFor("the role list", () -> "rllt".equals(formName()));
    // One 1/6 and one 2/1 so far.
    assertEquals(1, servers.received(1, 6).size());
    assertEquals(1, servers.received(2, 1).size());

    // a role made (Enter with a name while no role is chosen: 2/2) and listed, then deleted (Delete, confirmed: 2/3)
    post("slrl", "Bo");
    // A new role shows up in slot 1 of the list.
    waitFor("the new role listed", () -> "Bo".equals(secondRole()));
    // a second one in the same visit, named in the list's field as Enter reads it (#rnam): the list shown is the
    // only one, so its own field is read
    Dialog list = GameContext.getDisplay().getCurrentItem();
    // Chooses slot 2, empty at this point, so Enter creates a role instead of entering one.
    GameStart.choose(list, 2);
    ((InputField) list.findByName("rnam")).setText("Cy");
    // Posts the same message the Enter action builds, so "#rnam.text" is read from the list's own
    // field.
    GameContext.post(GameContext.createMessage("slrl(#rnam.text)", null));
    waitFor("the second new role listed", () -> "Cy".equals(GameStart.role(GameContext.getDisplay().getCurrentItem(), 2).getName()));
    // Slot 1 is chosen each time: once Bo is deleted, Cy moves up into it.
    for (String name : new String[] {"Bo", "Cy"}) {
      GameStart.choose(GameContext.getDisplay().getCurrentItem(), 1);
      post("dlrl");
      post("drol");
      waitFor("the role deleted", () -> !name.equals(secondRole()));
    }
    // Exactly one 2/3 per deleted role.
    assertEquals(2, servers.received(2, 3).size());

    // rsel followed by slrl without a name enters with the selected role.
    post("rsel");
    post("slrl");
    waitFor("the map", () -> MapCanvas.instance != null && MapCanvas.instance.getCurrentMap() != null
        && "risk".equals(GameContext.getCurrentScreen().getName()) && MapCanvas.instance.getNpc(9001) != null);
    // The first 2/4 packet carries role id 501.
    assertEquals(501, servers.received(2, 4).get(0).in().readInt());
    assertEquals("Meadow", MapCanvas.instance.getCurrentMap().getString("name"));
    assertNotNull(MapCanvas.instance.getNpc(9001));
    // the map page draws them: the player, the NPC and the monster (their sprites' placeholder colours)
    waitFor("the player, NPC and monster on screen", () -> shows(0x4060E0) && shows(0x40C060) && shows(0xE03030));
    // the account's message box (1/-5) closed first
    waitFor("the message box", () -> "firm".equals(formName()));
    post("close");
    // formName returning null means no dialog is open over the map.
    waitFor("the message box closed", () -> formName() == null);
    // the map's soft keys: the left one opens the main menu, the right one the options, and closes each menu
    key(KeyEvent.KEYCODE_ENTER);
    // The left soft key (KEYCODE_ENTER) opens "gmain".
    waitFor("the main menu", () -> "gmain".equals(formName()));
    // a registered account (trade state 0): the shop heads the menu, not Register
    DataNode first = (DataNode) GameContext.getDisplay().getCurrentItem().getContext().getAttribute("opts").getHead();
    // The first option's action is "mnext(shops)", which the comment above ties to a registered
    // account.
    assertEquals("mnext(shops)", first.getString("action"));
    key(KeyEvent.KEYCODE_BACK);
    waitFor("the main menu closed", () -> formName() == null);
    // With no menu open, the right soft key opens the options instead.
    key(KeyEvent.KEYCODE_BACK);
    waitFor("the options", () -> "optn".equals(formName()));
    key(KeyEvent.KEYCODE_BACK);
    waitFor("the options closed", () -> formName() == null);
    // each arrow walks the player, and he stops when it is let go
    for (int way : new int[] {-1, 1}) {
      // way is -1 for left and 1 for right; multiplying the tile change by it makes any step in
      // the pressed direction positive, for example -1 × (4 - 5) = 1.
      int column = SkillScreen.instance.getCharacter().tileX;
      key(way < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
      waitFor("a step", 5000, () -> (SkillScreen.instance.getCharacter().tileX - column) * way > 0);
      // Sampled twice, 800 ms apart; an unchanged tileX means the player stopped after the key was
      // released.
      GameStart.idle(800);
      int stop = SkillScreen.instance.getCharacter().tileX;
      GameStart.idle(800);
      assertEquals("stopped", stop, SkillScreen.instance.getCharacter().tileX);
    }
    // Each recorded request is checked against the pattern and is also the assertion message, so a
    // failure names the request that matched.
    for (String request : servers.requests()) {
      assertFalse(request, request.matches(".*(203\\.0\\.113\\.|logon\\.example|portal\\.example).*"));
    }
    assertTrue(servers.requests().contains("socket key 10 1 1"));
    assertTrue(servers.requests().stream().anyMatch(request -> request.contains("/wap/cinit.jsp")));

    // a guest (quick play, new: 1/8) with a new role registers (goreg, regt: 1/14); the look form's Create (frca: 2/18)
    // goes on the game socket that the registration opens anew (GameHandler 270), and the role takes its name
    post("rexit");
    waitFor("the login menu", () -> "main".equals(formName()));
    // sendQueryStatus is the quick-play call for a new guest; it leads to the area list.
    GameHandler.sendQueryStatus();
    waitFor("the area list", () -> "arlt".equals(formName()));
    post("gorole", "rllt", "1", "Line 1");
    waitFor("the role list", () -> "rllt".equals(formName()));
    post("slrl", "Gus");
    waitFor("the new role listed", () -> "Gus".equals(GameStart.role(GameContext.getDisplay().getCurrentItem(), 0)
        .getName()));
    GameStart.choose(GameContext.getDisplay().getCurrentItem(), 0);
    // Enters with slot 0, the guest's new role Gus, chosen just before.
    post("slrl");
    waitFor("the map", () -> "Gus".equals(SkillScreen.instance.getName()) && MapCanvas.instance.getNpc(9001) != null
        && "risk".equals(GameContext.getCurrentScreen().getName()));
    post("goreg");
    waitFor("the register form", () -> "regt".equals(formName()));
    post("regt", "gus1", "pw1");
    waitFor("the look form", () -> "frcp".equals(formName()));
    post("frca", "Brina");
    // Passes once the role's name is "Brina" and tradeState is 0, the same trade state the
    // shop-first main menu was checked with earlier.
    waitFor("the role named", () -> "Brina".equals(SkillScreen.instance.getCharacter().name)
        && GameHandler.instance.tradeState == 0);
  }

  /** A tap at the middle of the widget, as a finger gives it. */
  private static void tap(Component widget) {
    // Centre of the widget in screen coordinates; integer division rounds down, so a widget at x
    // 100 and 41 wide is tapped at x 120.
    int x = widget.getAbsoluteX() + widget.getWidth() / 2;
    int y = widget.getAbsoluteY() + widget.getHeight() / 2;
    View view = DeviceLoader.device.getScreen().getView();
    // Down and up at the same point 100 ms apart, then a 200 ms idle so the game can handle the
    // tap before the next check.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    GameStart.idle(100);
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    GameStart.idle(200);
  }

  /** A key pressed and let go (KEYCODE_ENTER the left soft key, KEYCODE_BACK the right one). */
  private static void key(int code) {
    View view = DeviceLoader.device.getScreen().getView();
    // Down and up separated by idle time, then 300 ms more so the key's effect can appear before
    // the next wait.
    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    GameStart.idle(100);
    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    GameStart.idle(300);
  }

  /** The name in the second slot of the role list shown. */
  private static String secondRole() {
    // Slot 1 is the second role of the role list currently shown.
    return GameStart.role(GameContext.getDisplay().getCurrentItem(), 1).getName();
  }

  /** Whether the screen shows the colour rgb (its RGB_565 back buffer keeps each channel within 8 of it). */
  private static boolean shows(int rgb) {
    // Reads the whole back buffer each call; any single matching pixel is enough.
    Bitmap screen = GameSurfaceView.bitmap;
    int[] pixels = new int[screen.getWidth() * screen.getHeight()];
    screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
    // Compares red, green and blue separately within 8; for rgb 0x4060E0 (64, 96, 224) a pixel of
    // (66, 98, 220) matches, which allows for the precision RGB_565 drops.
    return Arrays.stream(pixels).anyMatch(pixel -> Math.abs((pixel >> 16 & 255) - (rgb >> 16 & 255)) <= 8
        && Math.abs((pixel >> 8 & 255) - (rgb >> 8 & 255)) <= 8 && Math.abs((pixel & 255) - (rgb & 255)) <= 8);
  }
}
