package com.ea.product.clol;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.ea.android.eadroid.core.AppManager;
import com.ea.android.eadroid.core.GameSurfaceView;
import com.ea.android.eadroid.core.DeviceLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.GameServers;
import unnamed.Dialog;
import unnamed.GameContext;
import unnamed.GameHandler;

/**
 * The start command (not a test): runs {@link EaActivity} under Robolectric at 800x480 landscape, reads the
 * person's input as lines from standard input and after each writes the game's screen to screen.png (or the
 * file that {@code shot} names). The game's servers are the stand-in in stubs/server, started first on loopback;
 * the client's settings point it there.
 * <pre>
 * tap X Y      a touch at a point of the game screen
 * key NAME     up, down, left, right, fire, soft1, soft2 (back), a digit 0-9 or *; menu (the phone's menu key) opens
 *              the activity's options menu
 * text WORD    types WORD in place of the text into the focused native text input (else the first one shown,
 *              focusing it) as a soft keyboard does, through its InputConnection; tapping a game form's text
 *              field (the log-in form's name at 400 203) opens the game's native input form; while a native
 *              form shows, taps go to it and the screen PNGs show it (its OK button is at the bottom left); a
 *              number with no native input shown goes to the game's focused numeric field (such as the count form's)
 *              as keypad keys, in place of its digits
 * wait MS      lets the game run
 * shot FILE    writes the screen to FILE
 * quit
 * </pre>
 * A dialog or menu that the app shows over the game (the update offer, the download's progress, the exit question,
 * the options menu) shows in the screen PNGs and takes the taps and keys; each new one is also written to
 * window-N.png. What the app hands to the phone (the install request) is printed. The app's files are kept in
 * appdata/ between starts.
 */
public final class Start {
  private static final Map<String, Integer> KEYS = new HashMap<>();

  static {
    KEYS.put("up", KeyEvent.KEYCODE_DPAD_UP);
    KEYS.put("down", KeyEvent.KEYCODE_DPAD_DOWN);
    KEYS.put("left", KeyEvent.KEYCODE_DPAD_LEFT);
    KEYS.put("right", KeyEvent.KEYCODE_DPAD_RIGHT);
    KEYS.put("fire", KeyEvent.KEYCODE_DPAD_CENTER);
    // The soft keys map to Enter and Back.
    KEYS.put("soft1", KeyEvent.KEYCODE_ENTER);
    KEYS.put("soft2", KeyEvent.KEYCODE_BACK);
    KEYS.put("menu", KeyEvent.KEYCODE_MENU);
    for (int i = 0; i <= 9; i++) {
      // This relies on KEYCODE_0 to KEYCODE_9 being consecutive codes.
      KEYS.put(String.valueOf(i), KeyEvent.KEYCODE_0 + i);
    }
    KEYS.put("*", KeyEvent.KEYCODE_STAR);
  }

  public static void main(String[] args) {
    // Session runs under JUnit so Robolectric sets up the Android environment it needs.
    Result result = new JUnitCore().run(Session.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    // System.exit also ends any threads the game left running; the code is 0 on success, 1 on a
    // failure.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** Runs the game until the input ends. */
  @RunWith(RobolectricTestRunner.class)
  @Config(qualifiers = "w800dp-h480dp-land-mdpi")
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public static final class Session {
    private static View shownWindow;
    private static int windowShots;

    @Test
    public void run() throws Exception {
      // the app's data folder (its files: the record stores) is kept between starts in appdata/, and the stand-in keeps
      // its ports there too (a phone's servers keep their addresses: the proxy list that the app saved names them)
      File data = new File("appdata").getAbsoluteFile();
      data.mkdirs();
      File ports = new File(data, "ports");
      GameServers servers;
      try {
        // The file holds "HTTP SOCKET". A missing file, a bad number or ports in use all fall back
        // to fresh ports.
        String[] port = new String(Files.readAllBytes(ports.toPath())).trim().split(" ");
        servers = GameServers.start(Integer.parseInt(port[0]), Integer.parseInt(port[1]));
      } catch (Exception e) {
        servers = GameServers.start();
      }
      // The ports actually used are written back so the next start reuses them.
      Files.write(ports.toPath(), (servers.httpPort() + " " + servers.socketPort()).getBytes());
      servers.setSystemProperties();
      // The client's settings are set before the activity is built so its first connection goes
      // here.
      servers.appProperties().forEach(AppManager.getInstance()::setProperty);
      System.out.println("servers (stand-in): " + servers.appProperties() + "; account " + GameServers.USER
          + " / " + GameServers.PASSWORD + (servers.missingData().isEmpty() ? "" : "; lacking " + servers.missingData()));
      // The data folder is redirected on the context's package info so the record stores land in
      // appdata/.
      ReflectionHelpers.setField(ReflectionHelpers.getField(RuntimeEnvironment.getApplication().getBaseContext(),
          "mPackageInfo"), "mDataDirFile", data);
      // The watcher starts before setup because setup returns only after the start pages have
      // shown.
      Thread start = watchStart();
      EaActivity activity = Robolectric.buildActivity(EaActivity.class).setup().get();
      // the app ends itself (EaActivity.quit: System.exit) once it has handed a web page to the phone: printed first
      Runtime.getRuntime().addShutdownHook(new Thread(() -> handedToThePhone(activity)));
      // This waits at most 20 s for the login menu, then carries on regardless.
      start.join(20000);
      run(800);
      shot("screen.png");
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for (String line; (line = in.readLine()) != null; ) {
        String[] word = line.trim().split("\\s+");
        String file = "screen.png";
        switch (word[0]) {
          case "tap":
            // Down and up are 100 ms apart, so the game sees a press rather than one event.
            touch(MotionEvent.ACTION_DOWN, Integer.parseInt(word[1]), Integer.parseInt(word[2]));
            run(100);
            touch(MotionEvent.ACTION_UP, Integer.parseInt(word[1]), Integer.parseInt(word[2]));
            break;
          case "key":
            press(KEYS.get(word[1]));
            break;
          case "text":
            View input = textInput(activity.getWindow().getDecorView());
            // Dropping "text" keeps the rest of the line, spaces included, as the word.
            String typed = line.trim().substring(4).trim();
            if (input == null && typed.matches("\\d+")) { // a game's numeric field (a count) takes a keypad's keys
              // Seven stars clear a field of up to seven digits before the new ones are keyed.
              for (char c : ("*******" + typed).toCharArray()) { // * deletes a digit (the last one leaves 0)
                press(KEYS.get(String.valueOf(c)));
                run(200);
              }
              System.out.println("text keys: " + typed);
              break;
            }
            if (input == null) {
              System.out.println("no text input on screen");
              // continue skips the run and the screenshot after the command.
              continue;
            }
            input.requestFocus();
            InputConnection connection = input.onCreateInputConnection(new EditorInfo());
            // Everything is selected first so the committed text replaces the field's text instead
            // of adding to it.
            connection.performContextMenuAction(android.R.id.selectAll); // the word replaces the field's text
            connection.commitText(typed, 1);
            System.out.println("text input: " + ((android.widget.TextView) input).getText());
            break;
          case "wait":
            run(Integer.parseInt(word[1]));
            break;
          case "shot":
            file = word[1];
            break;
          case "quit":
            // Returning ends the test, and main then exits the process.
            return;
          default:
            System.out.println("tap X Y | key NAME | text WORD | wait MS | shot FILE | quit");
            continue;
        }
        run(500);
        // After each command the game runs 500 ms, then anything handed to the phone is printed
        // before the screen is written.
        handedToThePhone(activity);
        shot(file);
      }
    }

    /** The game's screen between two of its frames (it draws into that bitmap as it runs): two copies alike. */
    private static Bitmap steady(Bitmap screen) throws InterruptedException {
      Bitmap copy = screen.copy(Bitmap.Config.ARGB_8888, false);
      // This tries at most 20 times, 20 ms apart (about 0.4 s); if no two copies match, the last
      // one is used.
      for (int i = 0; i < 20; i++) {
        Thread.sleep(20);
        Bitmap next = screen.copy(Bitmap.Config.ARGB_8888, false);
        if (next.sameAs(copy)) {
          return next;
        }
        copy = next;
      }
      return copy;
    }

    private static void handedToThePhone(EaActivity activity) {
      // Each started intent is taken off the queue, so each is printed once.
      for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
        System.out.println("handed to the phone: " + started.getAction() + " " + started.getData() + " "
            + started.getType() + ("file".equals(started.getScheme())
            ? " (" + new File(started.getData().getPath()).length() + " bytes)" : ""));
      }
    }

    /**
     * The game starts while the activity is set up (under Robolectric that takes a while): writes the screen to
     * start-N-PAGE.png each time another page or form shows (and on the loading page "rsld" once the loader has
     * passed its first step), until the login menu "main" does.
     */
    private static Thread watchStart() {
      Thread watcher = new Thread(() -> {
        try {
          String shown = "";
          // The loop ends only once the login menu "main" shows; any exception ends the watcher
          // early.
          for (int n = 1; !shown.endsWith("main"); ) {
            Thread.sleep(50);
            String showing = showing();
            if (showing != null && !showing.equals(shown)) {
              Thread.sleep(showing.startsWith("rsld") ? 100 : 400); // drawn by the game's next frames (loading is quick)
              shot("start-" + n++ + "-" + showing.replace('/', '-') + ".png");
              shown = showing;
            }
          }
        } catch (Exception e) {
          System.err.println("start screens: " + e);
        }
      }, "start screens");
      // As a daemon thread, the watcher never keeps the process alive.
      watcher.setDaemon(true);
      watcher.start();
      return watcher;
    }

    /** The page shown and its top form ("rsld/main"), or null before the game shows any. */
    private static String showing() {
      if (!GameContext.isInitialized() || GameContext.getDisplay() == null || GameContext.getCurrentScreen() == null) {
        return null;
      }
      Dialog form = GameContext.getDisplay().getCurrentItem();
      String page = GameContext.getCurrentScreen().getName();
      // Past progress 10 the page gets another name, so the loading page is shot a second time.
      if ("rsld".equals(page) && GameHandler.instance.progress > 10) {
        page += "-loading";
      }
      // "splash": the connecting indicator shown while a page is built
      return page + (form == null || "splash".equals(form.getName()) ? "" : "/" + form.getName());
    }

    /** The focused text input, else the first one shown (a person's tap on it would focus it). */
    private static View textInput(View view) {
      View focused = view.findFocus();
      // && binds tighter than ||, so this reads (focused is an editor) or (view is an editor).
      if (focused != null && focused.onCheckIsTextEditor() || view.onCheckIsTextEditor()) {
        return focused != null && focused.onCheckIsTextEditor() ? focused : view;
      }
      // The search is depth-first, and the first text editor found wins.
      for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
        View input = textInput(((android.view.ViewGroup) view).getChildAt(i));
        if (input != null) {
          return input;
        }
      }
      return null;
    }

    /**
     * A touch goes to the window shown over the activity (a dialog, the options menu), else to the native form
     * (such as the game's text input form) when one shows, else to the game.
     */
    private static void touch(int action, int x, int y) {
      long now = SystemClock.uptimeMillis();
      View window = window();
      if (window != null) {
        Rect at = place(window);
        // The touch is moved into the window's own coordinates, from where it is placed on the
        // screen.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x - at.left, y - at.top, 0));
        return;
      }
      View view = nativeView();
      (view != null ? view : DeviceLoader.device.getScreen().getView())
          .dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * A key goes through the window's input queue (focus moves between a dialog's buttons, menu opens the options
     * menu) to the window shown over the activity, or for menu to the activity's; else to the game.
     */
    /** A key pressed and let go, as a finger does. */
    private static void press(int code) throws Exception {
      key(KeyEvent.ACTION_DOWN, code);
      run(100);
      key(KeyEvent.ACTION_UP, code);
    }

    private static void key(int action, int code) {
      View window = window();
      if (window == null && code == KeyEvent.KEYCODE_MENU) {
        // Menu with no window over the activity goes to the activity's own window, opening its
        // options menu.
        window = EaActivity.getInstance().getWindow().getDecorView();
      }
      if (window != null) {
        if (!window.hasWindowFocus()) { // the top window has the focus, as on a phone
          ((ShadowViewRootImpl) Shadow.extract(window.getViewRootImpl())).callWindowFocusChanged(true);
        }
        window.getViewRootImpl().dispatchInputEvent(new KeyEvent(action, code));
      } else {
        DeviceLoader.device.getScreen().getView().dispatchKeyEvent(new KeyEvent(action, code));
      }
    }

    /** The windows shown over the activity's (dialogs, the options menu), bottom first. */
    private static List<View> windows() {
      List<View> windows = new ArrayList<>();
      for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
        View root = WindowManagerGlobal.getInstance().getRootView(name);
        // The activity's own window and any window not shown or not laid out yet are left out.
        int type = ((WindowManager.LayoutParams) root.getLayoutParams()).type;
        if (type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION && root.getVisibility() == View.VISIBLE
            && root.getWidth() > 0) {
          windows.add(root);
        }
      }
      return windows;
    }

    /** The top window over the activity's, or null. */
    private static View window() {
      List<View> windows = windows();
      // Windows are listed bottom first, so the last is the top.
      return windows.isEmpty() ? null : windows.get(windows.size() - 1);
    }

    /** Where a window shows on the 800x480 screen, after its gravity (a dialog centred, the options menu below). */
    private static Rect place(View window) {
      WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
      Rect at = new Rect();
      // The window is placed inside the 800x480 screen by its gravity and x/y offsets.
      Gravity.apply(params.gravity, window.getWidth(), window.getHeight(), new Rect(0, 0, 800, 480), params.x,
          params.y, at);
      return at;
    }

    /** The native view shown instead of the game's screen (a form with text fields and buttons), or null. */
    private static View nativeView() {
      View shown = AppManager.getInstance().getPlatformServices().getContentView();
      // The game's own view doesn't count as a native form.
      return shown == null || shown == DeviceLoader.device.getScreen().getView() ? null : shown;
    }

    /**
     * Lets the game's own threads run while the main looper handles what they post; writes the screen to
     * window-N.png each time another window shows over the activity's (a dialog, however briefly, or the menu).
     */
    private static void run(int millis) throws Exception {
      for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
        // Idling the main looper repeatedly handles what the game's threads post while they run.
        shadowOf(Looper.getMainLooper()).idle();
        View top = window();
        if (top != null && top != shownWindow) {
          shownWindow = top;
          shot("window-" + ++windowShots + ".png");
        }
        Thread.sleep(20);
      }
      // A last idle handles what was posted in the final sleep.
      shadowOf(Looper.getMainLooper()).idle();
    }

    private static void shot(String file) throws Exception {
      // The game's frame is used unless a native form shows; windows are drawn over either.
      Bitmap bitmap = steady(GameSurfaceView.bitmap);
      View shown = nativeView();
      if (shown != null && shown.getWidth() > 0) {
        bitmap = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        shown.draw(new Canvas(bitmap));
      }
      List<View> windows = windows();
      if (!windows.isEmpty()) {
        // A mutable copy is needed because a Canvas can't draw into the immutable copies steady
        // returns.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows) {
          WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
          if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
            // dimAmount becomes the alpha of black; for example 0.6 gives 153, that is 0x99000000.
            canvas.drawColor((int) (params.dimAmount * 255) << 24);
          }
          Rect at = place(window);
          canvas.save();
          // Clipping and translating draw each window only at its own place.
          canvas.clipRect(at);
          canvas.translate(at.left, at.top);
          window.draw(canvas);
          canvas.restore();
        }
      }
      try (FileOutputStream out = new FileOutputStream(file)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("screen: " + new File(file).getAbsolutePath() + " " + showing());
    }
  }
}
