/*
 * Drives the widget framework under Robolectric the way the game does, then checks what it
 * produces: text, focus, screen pixels, row order and the calls that reach registered handlers.
 * Each test gets a fresh start. The activity is built, ProbeGame is loaded through AppManager's
 * private loadApp, and the scheduler threads are stopped, so only frame() advances the canvas.
 * Input goes in through the device view (key and tap), and results are read straight from the
 * widgets and from GameSurfaceView.bitmap. Everything lives in static singletons (GameContext,
 * TaskScheduler, ResourceCache, DeviceLoader.device), so start and stop must run in this order
 * around every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ea.android.eadroid.core.AppManager;
import com.ea.android.eadroid.core.DeviceLoader;
import com.ea.android.eadroid.core.GameSurfaceView;
import com.ea.product.MainMIDlet;
import com.ea.product.clol.EaActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The widget framework's jobs: what it offers the game, started as the game starts it (a
 * GameScreen whose start makes the canvas and loads b/style.gcss, as MainMIDlet.onEnter does) on
 * the 800x480 display, with the game's own data files (b/firm.bxml, b/info.bxml, b/style.gcss).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = GameStart.DeviceSleep.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiJobsTest {
  /** The game's start without its modules: the canvas and the style sheet. */
  public static final class ProbeGame extends GameScreen {
    /**
     * The canvas size is copied into MainMIDlet's static screen fields before the style sheet is
     * loaded through resolvePath, as the game's own start does.
     */
    @Override public void onEnter() {
      MainMIDlet.screenWidth = GameContext.getCanvas().getWidth();
      MainMIDlet.screenHeight = GameContext.getCanvas().getHeight();
      GameContext.loadStyle(MainMIDlet.resolvePath("style.gcss"));
    }

    @Override public void onExit() {}
  }

  /** A module as MainMIDlet registers them: writes down each call, consumes it when asked to. */
  static final class Module implements FrameHandler {
    /**
     * Each call is stored as name(arg,arg), so a test can compare the whole history with one
     * string such as "[quit(0), later(bt2)]".
     */
    final List<String> calls = new ArrayList<>();
    final boolean consume;

    Module(boolean consume) {
      this.consume = consume;
    }

    @Override public void activate() {}

    /**
     * Returns true when the module does not consume the call and false when it does; the key test
     * registers one of each and expects both to record the first action.
     */
    @Override public boolean handle(Object name, Object[] args) {
      StringBuilder call = new StringBuilder().append(name).append('(');
      // Null args still give "name()", which is how a shortcut's action shows up as "five()".
      for (int i = 0; args != null && i < args.length; i++) {
        // Arguments are joined by a bare comma with no spaces, so a one-argument action like
        // later(this.id) is recorded as "later(bt2)" once the id is resolved.
        call.append(i > 0 ? "," : "").append(args[i]);
      }
      calls.add(call.append(')').toString());
      return !consume;
    }
  }

  /**
   * Set once per test in start(), after loadApp has made the canvas; frame() runs passes on it.
   */
  private DeviceInputHandler canvas;

  /** Each test starts as a new process would: no canvas, no rules, no handlers, no cached forms. */
  @Before
  public void start() throws Exception {
    GameStart.forgetGame();
    // autoStart is turned off on the singleton before the activity is built; the game is then
    // started explicitly below through loadApp with ProbeGame's class name.
    GameStart.setField(AppManager.class, "autoStart", AppManager.getInstance(), false);
    Robolectric.buildActivity(EaActivity.class).setup();
    // Runs whatever the activity's setup posted to the main looper before the schedulers are
    // stopped.
    shadowOf(Looper.getMainLooper()).idle();
    // Called after each of the two start steps, so nothing either of them scheduled keeps running
    // canvas passes alongside frame().
    stopSchedulers();
    // loadApp is private, so it is reached by reflection and made accessible first.
    Method loadApp = AppManager.class.getDeclaredMethod("loadApp", String.class);
    loadApp.setAccessible(true);
    loadApp.invoke(AppManager.getInstance(), ProbeGame.class.getName());
    stopSchedulers();
    canvas = GameContext.getCanvas();
    // One frame before every test, so the first layout and paint are done before any assertion
    // reads positions or pixels.
    frame();
  }

  /** Leaves no canvas, app or scheduled task behind, so the next start is a first start. */
  @After
  public void stop() throws Exception {
    GameStart.forgetApp();
    stopSchedulers();
  }

  /** The frames are run by the test (frame()), not by the scheduler threads. */
  private static void stopSchedulers() throws InterruptedException {
    // Both schedulers are stopped, then the 120 ms pause lets a pass already in progress on a
    // scheduler thread end before the queues are emptied.
    TaskScheduler.primary.stop();
    TaskScheduler.secondary.stop();
    Thread.sleep(120);
    TaskScheduler.primary.clear();
    TaskScheduler.secondary.clear();
  }

  /** Two canvas passes (queued input, layout, paint); the second shows what the first changed. */
  private void frame() {
    canvas.run(0);
    canvas.run(0);
  }

  private static View view() {
    // Key and touch events go to the device screen's view, the same entry point real input uses.
    return DeviceLoader.device.getScreen().getView();
  }

  /** A key pressed and let go; vd.KeyRepeater releases it 120 ms (device clock) after the UP. */
  private void key(int keyCode) throws InterruptedException {
    // DOWN and UP are dispatched together; the frame that follows handles the queued input.
    view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    frame();
    // The looper's clock moves 150 ms, past the 120 ms release, and 100 ms of real time also pass
    // before the last frame, which shows the key's effect.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    Thread.sleep(100);
    frame();
  }

  private void tap(Component widget) {
    // Taps the widget's centre in absolute coordinates; for example, a widget at x 100 and 80 wide
    // is tapped at x 140.
    int x = widget.getAbsoluteX() + widget.getWidth() / 2;
    int y = widget.getAbsoluteY() + widget.getHeight() / 2;
    // A frame runs between DOWN and UP, so the press is handled before the release.
    view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    frame();
    view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    frame();
  }

  /**
   * Builds the data node the info and firm forms bind to: "mess" is the text, and each button
   * becomes a child node under "buttoms" with id "bt"+index and its name. For example,
   * message("Pick one", "Warrior", "Mage") gives bt0/Warrior and bt1/Mage.
   */
  private static DataNode message(String text, String... buttons) {
    DataNode node = new DataNode().setValue("mess", text);
    for (int i = 0; i < buttons.length; i++) {
      node.addWatcher("buttoms", new DataNode().setValue("id", "bt" + i).setValue("name", buttons[i]));
    }
    return node;
  }

  private static String text(Component widget) {
    // Follows first children down until it reaches a StyledText and returns that text.
    return widget instanceof StyledText ? ((StyledText) widget).getText() : text(widget.getFirstChild());
  }

  /** The buttons of a list, in order. */
  private static List<Component> rows(Component list) {
    List<Component> rows = new ArrayList<>();
    // Rows are walked along the sibling chain through next, so their order is the layout order.
    for (Component row = list.getFirstChild(); row != null; row = row.next) {
      rows.add(row);
    }
    return rows;
  }

  private static Component focus() {
    return GameContext.getDisplay().getFocusOwner().getFocus();
  }

  /** A style sheet given as text, loaded through the resource cache as a file would be. */
  private static void loadRules(String name, String css) throws Exception {
    byte[] body = css.getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The leading length counts name.length() as the name's byte count, which holds only for ASCII
    // names such as "rules.gcss".
    out.writeInt(4 + 4 + 2 + name.length() + 3 + body.length + 4);
    out.writeUTF(name);
    out.write(new byte[] {1, 1, 0});
    out.write(body);
    // The model is cached under the same name that loadStyle is then given, so the sheet is found
    // without any file.
    ResourceCache.INSTANCE.cacheModel(name,
        new ByteModel(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), false));
    GameContext.loadStyle(name);
  }

  // Jobs

  @Test
  public void markupFromAResourceShowsTheBoundValuesAndFollowsThem() {
    DataNode node = message("Welcome");
    Dialog info = MainMIDlet.loadForm("info", node, true);
    frame();
    // The same widget instance is checked before and after the change, which shows the binding
    // updates it in place rather than rebuilding it.
    Component mess = info.findByName("mess");
    assertEquals("Welcome", text(mess));
    // Changing the node's value is enough; the next frame shows the new text.
    node.setValue("mess", "Server busy");
    frame();
    assertEquals("Server busy", text(mess));
    assertTrue(mess.isShown());
  }

  @Test
  public void styleSheetRulesStyleTheWidgetsTheySelect() {
    // The screen is shown before the dialog, so its pixel is the background behind the dialog.
    RootScreen screen = new RootScreen((byte) 0);
    screen.show();
    Dialog firm = MainMIDlet.showMessageDialog("Quit?", new String[] {"Yes", "No"}, new String[] {"a", "b"});
    frame();
    List<Component> buttons = rows(firm.findByName("buttoms"));
    // The first button holds the focus, which is why its colour (E0A020) differs from the second's
    // (304860).
    assertSame(buttons.get(0), focus());
    // Expected colours pass through onScreen because the RGB_565 buffer drops low bits of each
    // channel; a raw 0x101820 would not equal the read pixel.
    assertEquals(onScreen(0x101820), pixelOf(screen));
    assertEquals(onScreen(0xE0A020), pixelOf(buttons.get(0)));
    assertEquals(onScreen(0x304860), pixelOf(buttons.get(1)));
    // Text colour is read from the widget's style, not from pixels, so it is compared as the plain
    // value.
    assertEquals(0xE0E0E0, firm.findByName("mess").getColor().getValue());
  }

  /** The screen's pixel just inside a widget's top left corner. */
  private static int pixelOf(Component widget) {
    return GameSurfaceView.bitmap.getPixel(widget.getAbsoluteX() + 1, widget.getAbsoluteY() + 1);
  }

  /** A colour as the screen's RGB_565 back buffer holds it. */
  private static int onScreen(int rgb) {
    Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    // The alpha byte is set to full before the colour is written into the one-pixel RGB_565
    // bitmap; reading it back gives the colour after the same rounding the screen applies.
    pixel.eraseColor(0xFF000000 | rgb);
    return pixel.getPixel(0, 0);
  }

  @Test
  public void listBoundToADataNodeListBuildsOneRowPerEntry() {
    DataNode node = message("Pick one", "Warrior", "Mage");
    Dialog firm = GameContext.createDialog(MainMIDlet.resolvePath("firm.bxml"), node);
    Component list = firm.findByName("buttoms");
    // A row added after the dialog exists appears after the next frame, after the rows built from
    // the node at creation.
    node.addWatcher("buttoms", new DataNode().setValue("id", "bt2").setValue("name", "Archer"));
    frame();
    List<Component> rows = rows(list);
    assertEquals(3, rows.size());
    assertEquals("Warrior Mage Archer", text(rows.get(0)) + " " + text(rows.get(1)) + " " + text(rows.get(2)));
    // Each row's name is its entry's "id", not its position.
    assertEquals("bt0 bt1 bt2", rows.get(0).getName() + " " + rows.get(1).getName() + " " + rows.get(2).getName());
  }

  @Test
  public void keysAndTouchesMoveTheFocusAndFireTheActionToTheModules() throws Exception {
    // The consuming module is registered first and the non-consuming one second; both must still
    // record the first action.
    Module older = new Module(true);
    Module newer = new Module(false);
    GameContext.getHandlers().add(older);
    GameContext.getHandlers().add(newer);
    new RootScreen((byte) 0).show();
    Dialog firm = MainMIDlet.showMessageDialog("Quit?", new String[] {"Yes", "No", "Later"},
        new String[] {"quit(1)", "quit(0)", "later(this.id)"});
    frame();
    List<Component> buttons = rows(firm.findByName("buttoms"));
    assertSame(buttons.get(0), focus());
    // DPAD_DOWN moves focus from the first button to the second, and DPAD_CENTER fires that
    // button's action, quit(0).
    key(KeyEvent.KEYCODE_DPAD_DOWN);
    assertSame(buttons.get(1), focus());
    key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertEquals("[quit(0)]", newer.calls.toString());
    assertEquals(newer.calls, older.calls);

    firm = MainMIDlet.showMessageDialog("Quit?", new String[] {"Yes", "No", "Later"},
        new String[] {"quit(1)", "quit(0)", "later(this.id)"});
    frame();
    // Tapping the third row fires "later(this.id)", with this.id replaced by that row's id, bt2.
    tap(rows(firm.findByName("buttoms")).get(2));
    assertEquals("[quit(0), later(bt2)]", older.calls.toString());
  }

  @Test
  public void dialogsOpenOverTheCurrentScreenAndCloseWithTheirButtonOrKey() throws Exception {
    RootScreen screen = new RootScreen((byte) 0);
    screen.show();
    frame();
    Dialog firm = MainMIDlet.showMessageDialog("Saved.", new String[] {"OK"}, new String[] {"ok"});
    frame();
    // A dialog does not replace the current screen; it becomes the screen's current form and takes
    // the display's focus owner.
    assertSame(screen, GameContext.getCurrentScreen());
    assertSame(firm, screen.getCurrentForm());
    assertTrue(firm.isShown());
    assertSame(firm.getFocusOwner(), GameContext.getDisplay().getFocusOwner());
    // The only button of the dialog has the focus, so DPAD_CENTER closes it and the focus returns
    // to the screen.
    key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertNull(screen.getCurrentForm());
    assertFalse(firm.isShown());
    assertSame(screen.getFocusOwner(), GameContext.getDisplay().getFocusOwner());

    Dialog info = MainMIDlet.loadForm("info", message("Welcome"), true);
    frame();
    assertSame(info, screen.getCurrentForm());
    key(KeyEvent.KEYCODE_ENTER); // the left soft key
    assertNull(screen.getCurrentForm());
  }

  // Rules the jobs rest on

  @Test
  public void selectorsMatchByTagClassIdStateAndAncestorAndTheMostSpecificWins() throws Exception {
    // Colours 1 to 6 only mark which rule won. The expected "1 2 3 1 5" comes from: plain gets
    // only the text rule, 1. warn gets class over tag, 2. title gets id over class, 3. other has a
    // class no rule names, 1. The label sits in the focused yes button, where button:hover text
    // beats button text, 5.
    loadRules("rules.gcss", "text { color: #000001 } .warn { color: #000002 } #title { color: #000003 }\n"
        + "button text { color: #000004 } button:hover text { color: #000005 } text.note { color: #000006 }");
    RootScreen screen = new RootScreen((byte) 0);
    // Tag 14 makes a widget the "text" selector matches, and tag 2 one the "button" selector
    // matches, as the expected colours require.
    Component plain = add(screen, 14);
    Component warn = add(screen, 14);
    // Attribute 1 holds classes, which may be several separated by spaces ("big warn"); attribute
    // 0 holds the id.
    warn.applyAttribute(1, "big warn");
    Component title = add(screen, 14);
    title.applyAttribute(1, "warn");
    title.applyAttribute(0, "title");
    Component other = add(screen, 14);
    other.applyAttribute(1, "other");
    Component yes = add(screen, 2);
    Component label = add(yes, 14);
    Component no = add(screen, 2);
    screen.show();
    frame();
    assertSame(yes, focus());
    assertEquals("1 2 3 1 5", color(plain) + " " + color(warn) + " " + color(title) + " " + color(other) + " "
        + color(label));
    // Moving focus to no takes hover off yes, so its label falls back to button text, 4.
    key(KeyEvent.KEYCODE_DPAD_DOWN);
    assertSame(no, focus());
    assertEquals(4, color(label));
    // Changing the class restyles at once: the colour is read with no frame in between.
    other.applyAttribute(1, "note");
    assertEquals(6, color(other));
  }

  /** A widget made for a markup tag, appended as the markup reader appends it. */
  private static Component add(Component parent, int tag) {
    Component widget = Parser.createNode(tag);
    parent.appendChild(widget);
    return widget;
  }

  private static int color(Component widget) {
    return widget.getColor().getValue();
  }

  @Test
  public void boundTemplatesExpandEveryKeyWithItsDefaultAndFollowTheirKeys() {
    DataNode hero = new DataNode().setInt("score", 120);
    DataNode row = new DataNode();
    row.addParent(hero);
    StyledText text = new TextElement((byte) 0);
    // name has no value on row and falls back to "nobody", and @{rank} has neither a value nor a
    // default, so it expands to nothing. score is found on the parent node, hero.
    text.addListener(15, new String[] {"score", "name"}, "Score: @{score} by @{name|nobody}@{rank}");
    row.addListener(text);
    assertEquals("Score: 120 by nobody", text.getText());
    row.setValue("name", "Ann");
    // Changes on the row and on its parent both reach the text without a frame.
    hero.setInt("score", 95);
    assertEquals("Score: 95 by Ann", text.getText());
  }

  @Test
  public void shortcutKeysRunTheirOwnActionOrTheWidgetsOnaction() throws Exception {
    Module module = new Module(true);
    GameContext.getHandlers().add(module);
    RootScreen screen = new RootScreen((byte) 0);
    // Attribute 51 is a widget's action and attribute 29 its shortcut keys. This first button has
    // an action but no shortcut, so it never appears in the calls.
    add(screen, 2).applyAttribute(51, "first");
    Component menu = add(screen, 2);
    menu.applyAttribute(51, "menu");
    menu.applyAttribute(29, "softleft");
    // "5=five|7": key 5 runs its own action, five(). Key 7 has none and would fall back to this
    // widget's onaction, which it lacks, so it records nothing.
    add(screen, 0).applyAttribute(29, "5=five|7");
    screen.show();
    frame();
    key(KeyEvent.KEYCODE_5);
    key(KeyEvent.KEYCODE_7);
    // The left soft key matches menu's "softleft" shortcut and runs menu's own action, menu().
    key(KeyEvent.KEYCODE_ENTER); // the left soft key
    assertEquals("[five(), menu()]", module.calls.toString());
  }

  @Test
  public void softKeysRunTheScreenMenuDrawnOnTheirSide() throws Exception {
    Module module = new Module(true);
    GameContext.getHandlers().add(module);
    RootScreen screen = new RootScreen((byte) 0);
    for (int tag = 33; tag <= 34; tag++) { // screenfirstmenu, screensecondmenu
      screen.getChildAt(tag).applyAttribute(51, "menu" + tag);
      screen.getChildAt(tag).appendChild(new TextElement((byte) 0).setText("Menu"));
    }
    screen.show();
    frame();
    key(KeyEvent.KEYCODE_ENTER); // the left soft key
    key(KeyEvent.KEYCODE_BACK); // the right soft key
    // Which menu sits on which side is read from the layout, so the expected order follows it
    // instead of assuming one.
    boolean firstOnLeft = screen.getChildAt(33).getAbsoluteX() < screen.getChildAt(34).getAbsoluteX();
    assertEquals(firstOnLeft ? "[menu33(), menu34()]" : "[menu34(), menu33()]", module.calls.toString());
  }

  @Test
  public void listRowsFollowInsertionsBeforeAndAfterAnEntryAndRemovals() {
    DataNode node = message("Pick one", "Warrior", "Mage");
    Dialog firm = GameContext.createDialog(MainMIDlet.resolvePath("firm.bxml"), node);
    DataNode warrior = node.getBound("buttoms");
    DataNode mage = (DataNode) warrior.getNext();
    // false inserts the new entry before warrior and true inserts it after; together with removing
    // mage, the rows read "first bt0 second" without any frame.
    node.addBinding("buttoms", new DataNode().setValue("id", "first"), warrior, false);
    node.addBinding("buttoms", new DataNode().setValue("id", "second"), warrior, true);
    node.removeWatcher("buttoms", mage);
    StringBuilder names = new StringBuilder();
    for (Component row : rows(firm.findByName("buttoms"))) {
      names.append(row.getName()).append(' ');
    }
    assertEquals("first bt0 second ", names.toString());
  }

  @Test
  public void textAreaWrapsEveryLineToTheWidthInsideItsPadding() {
    WrapText area = (WrapText) Parser.createNode(15);
    // A padding of 10 on each side takes 20 from the width.
    area.parseStyle("padding:10");
    area.setText("mmmmmmmmmm");
    // The inner width is five m's plus one pixel, so "mmmmmmmmmm" wraps into exactly two lines of
    // five.
    area.computeSize(area.getFont().measureString("mmmmm") + 1 + 20);
    assertEquals("mmmmm mmmmm", text(area.getFirstChild()) + " " + text(area.getFirstChild().next));
    assertNull(area.getFirstChild().next.next);
  }

  /**
   * The timeout makes the test fail instead of hang if wrapping at a width of one never makes
   * progress.
   */
  @Test(timeout = 30000)
  public void textAreaNarrowerThanOneLetterPutsOneLetterOnEachLine() {
    WrapText area = (WrapText) Parser.createNode(15);
    area.setText("mm");
    // A width of 1 is narrower than any letter, yet each line still takes one letter.
    area.computeSize(1);
    assertEquals("m m", text(area.getFirstChild()) + " " + text(area.getFirstChild().next));
    assertNull(area.getFirstChild().next.next);
  }

  @Test
  public void scrollPaneEmptiedAndFilledAgainHoldsOnlyTheNewRowsInOrder() {
    // Tag 36 makes a ScrollPane. Its rows are read from readFlash(), and only StyledText rows are
    // counted, so any other children there do not affect the result.
    ScrollPane pane = (ScrollPane) Parser.createNode(36);
    Component old = new TextElement((byte) 0).setText("old");
    pane.appendChild(old);
    pane.removeAll();
    pane.appendChild(new TextElement((byte) 0).setText("first"));
    pane.appendChild(new TextElement((byte) 0).setText("second"));
    StringBuilder texts = new StringBuilder();
    for (Component row : rows(pane.readFlash())) {
      texts.append(row instanceof StyledText ? text(row) + " " : "");
    }
    assertEquals("first second ", texts.toString());
    // removeAll detaches the old row as well as dropping it, so its parent is null.
    assertNull(old.parent);
  }
}
