/*
 * Boots the game client inside Robolectric and drives it without a network. start creates the
 * activity once per JVM, loads the settings, resource pack and handlers, then installs a Session
 * whose sent packets stay in memory. receive hands hand-built packets to that session and sent
 * drains and filters what went out. record and enterRole build packet bodies from the record
 * definitions loaded by start, so start must run first. pauseClocks, idle and waitFor let the test
 * step the schedulers and the main looper, and the reflective setters reset static state between
 * starts.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;

import com.ea.android.eadroid.core.AppManager;
import com.ea.android.eadroid.plugin.device.MIDPDevice;

import com.ea.product.MainMIDlet;
import com.ea.product.clol.EaActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import stubs.server.GameServers;

/**
 * The program for the map and role jobs: EaActivity started as the launcher starts it, past the start
 * module's splash and loading chain (GameHandler), with the record definitions and game
 * settings it loads, and the game session replaced by one that keeps what is sent and hands
 * packets in as the network does.
 */
public final class GameStart {
  /** The game channel's session: packets sent stay in {@code pending}; nothing goes on a wire. */
  static final class Session extends NetClient {
    /**
     * run and onClose are empty, so nothing reads from or closes a connection; incoming packets
     * arrive only through receive.
     */
    @Override public void run() {}
    @Override protected void onClose() {}

    /** The packets sent since the last call, oldest first. */
    List<Packet> takeSent() {
      // The copy is taken before clearing, so the returned list keeps the packets and an immediate
      // second call returns an empty list.
      List<Packet> sent = new ArrayList<>(pending);
      pending.removeAllElements();
      return sent;
    }
  }

  /**
   * Replaced by every start, so packets queued by an earlier test's session never reach a later
   * sent call.
   */
  static Session session;

  private GameStart() {}

  /**
   * SystemClock.sleep off the main thread waits, as on a device (Robolectric's only moves its clock, so
   * vd.KeyRepeater's 40 ms key poll would spin and race the clock).
   */
  @Implements(SystemClock.class)
  public static class DeviceSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
      // On the main looper only Robolectric's paused clock advances; on any other thread the real
      // sleep makes pollers actually wait, and an interrupt is re-flagged so the caller can see
      // it.
      if (Looper.myLooper() == Looper.getMainLooper()) {
        ShadowPausedSystemClock.sleep(millis);
      } else {
        try {
          Thread.sleep(millis);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /**
   * The device's back buffer anew: Robolectric frees the canvases of a test when it ends, while the
   * game, started once per class's JVM (start), keeps drawing into the first test's.
   */
  static void newBackBuffer() throws Exception {
    // The size is read from MainMIDlet when called, so the buffer matches the screen size current
    // at that moment.
    Bitmap bitmap = Bitmap.createBitmap(MainMIDlet.screenWidth, MainMIDlet.screenHeight, Bitmap.Config.RGB_565);
    Field buffer = MIDPDevice.class.getDeclaredField("screenBitmap");
    buffer.setAccessible(true);
    buffer.set(null, bitmap);
    // graphics must wrap the same new bitmap set just above; both are static fields, hence the
    // null owner.
    Field graphics = MIDPDevice.class.getDeclaredField("graphics");
    graphics.setAccessible(true);
    graphics.set(null, new AndroidGraphics(bitmap));
  }

  /**
   * The canvas's frames (secondary) and the game's timers (primary) are run by the test, which draws into a
   * fresh back buffer.
   */
  static void pauseClocks() throws Exception {
    // The 100 ms sleep comes after the flags and before the buffer swap, giving a task already
    // running time to finish before the buffer changes.
    TaskScheduler.secondary.paused = true;
    TaskScheduler.primary.paused = true;
    Thread.sleep(100);
    newBackBuffer();
  }

  /** The game's clocks run again (after pauseClocks). */
  static void resumeClocks() {
    // Resumes in the reverse order of pauseClocks.
    TaskScheduler.primary.paused = false;
    TaskScheduler.secondary.paused = false;
  }

  /** The pages a test built are dropped and the map page shows. */
  static void leavePages() {
    MainMIDlet.clearPageCache();
    home().show();
  }

  /** The map page "risk", which the NPC, skill and main menu pages open over. */
  static RootScreen home() {
    // Context and name are set on a fresh page each call; nothing is cached here.
    RootScreen page = new RootScreen((byte) 0);
    page.setContext(new DataNode());
    page.setName("risk");
    return page;
  }

  /**
   * The activity and resources load only while GameContext is uninitialized, but every call closes
   * leftover forms and installs a fresh session. GameHandler.instance is cleared during setup so
   * the start module's loader chain is skipped, and finally restores it even if setup throws.
   */
  static void start() throws Exception {
    if (!GameContext.isInitialized()) {
      GameHandler login = GameHandler.instance;
      GameHandler.instance = null;
      try {
        Robolectric.buildActivity(EaActivity.class).setup();
        // Runs what the activity posted to the main looper before the loader steps below read the
        // settings.
        shadowOf(Looper.getMainLooper()).idle();
      } finally {
        GameHandler.instance = login;
      }
      // what the start module's loader (GameHandler.run) reads before the modules come in
      MainMIDlet.loadGameProperties();
      GameModule.RESOURCES = ResourceCache.INSTANCE.loadPack("mdata.pack");
      ResourceKey.initResources();
      MainMIDlet.registerHandlers();
    }
    if (GameContext.getCurrentScreen() == null) {
      // a blank page in place of the start module's pages
      new RootScreen((byte) 0).show();
    }
    // forms a previous test left open
    while (GameContext.getCurrentScreen().getCurrentForm() != null) {
      // Detaches the top form until getCurrentForm returns null.
      GameContext.getCurrentScreen().getCurrentForm().detach();
    }
    session = new Session();
    // The listener ignores every event; the tests read traffic through sent instead.
    session.setListener(new PacketListener() {
      @Override public void onReceived(Packet packet) {}
      @Override public void onSent(Packet packet) {}
      @Override public void onConnected() {}
      @Override public void onDisconnected() {}
      @Override public void onError(Throwable error, Object message, String errorLabel) {}
    });
    // From here the game channel's sends land in session's pending list.
    MainMIDlet.gameTab.setSession(session);
  }

  /** Writes a packet body. */
  interface Body {
    void write(DataOutputStream out) throws IOException;
  }

  /** A packet from the server, handed to the session's processor as the receiving thread does. */
  static void receive(int major, int minor, Body body) throws IOException {
    // major and minor are narrowed to byte, so 200 becomes -56. The body is written into the
    // buffer, then reloadThroughStream runs before delivery, the same step sent applies to
    // outgoing packets.
    Packet packet = new Packet((byte) 0, (byte) major, (byte) minor, (byte) 2, 0, 0, (short) 0);
    body.write(packet.buffer.output);
    packet.buffer.reloadThroughStream();
    session.deliver(packet);
  }

  /** The packets of one group sent since the last call (others are dropped). */
  static List<Packet> sent(int major, int minor) {
    List<Packet> found = new ArrayList<>();
    for (Packet packet : session.takeSent()) {
      // minor is cast before comparing, so sent(3, 200) matches a stored -56. Non-matching packets
      // are lost, because takeSent already cleared them.
      if (packet.major == major && packet.minor == (byte) minor) {
        packet.buffer.reloadThroughStream();
        found.add(packet);
      }
    }
    return found;
  }

  /** A data file as the build wrote it to the class path. */
  static byte[] dataFile(String path) throws IOException {
    // The leading slash resolves the path from the class path root, not from this class's package.
    try (InputStream in = GameStart.class.getResourceAsStream("/" + path)) {
      return in.readAllBytes();
    }
  }

  /**
   * A record as the server writes it, in the field order of its definition (mdata.pack):
   * the given fields (a Body writes a nested one), every other one empty (0, "", an empty list).
   */
  static Body record(String type, Object... fields) {
    // The definition is looked up only when the body is written, not when record is called.
    return out -> {
      KeyedValueTable def = GameModule.loadDef(type);
      java.util.Map<String, Object> given = new java.util.HashMap<>();
      // fields alternate name and value; a repeated name keeps its last value.
      for (int i = 0; i < fields.length; i += 2) {
        given.put((String) fields[i], fields[i + 1]);
      }
      // Output follows the definition's order; given names that are not in the definition are
      // ignored.
      for (int i = 0; i < def.size(); i++) {
        Object value = given.get(def.getName2(i));
        String kind = def.getEntry(i, "type");
        // A Body value is written as given, whatever kind the definition states.
        if (value instanceof Body) {
          ((Body) value).write(out);
        } else if ("string".equals(kind)) {
          out.writeUTF(value == null ? "" : (String) value);
        } else if ("int".equals(kind)) {
          out.writeInt(value == null ? 0 : (Integer) value);
        } else if ("short".equals(kind) || "grup".equals(kind) && def.getEntry(i, "state") == null) {
          out.writeShort(value == null ? 0 : (Integer) value);
        } else if ("byte".equals(kind)) {
          out.writeByte(value == null ? 0 : (Integer) value);
        } else if (value == null && def.getEntry(i, "state") != null) {
          // a nested record that its state field leaves out
        } else {
          // Any other kind left empty fails instead of writing bytes the reader would misparse.
          throw new IOException("no default for " + type + "." + def.getName2(i));
        }
      }
    };
  }

  /**
   * The player enters the game with role 501 (reply 516 to 2/4), as RoleManager builds it; more
   * role fields may be given (name, value, ...).
   */
  static SkillScreen enterRole(Object... more) throws IOException {
    // A count of 1 followed by one weqp record with every field empty.
    Body oneEquipmentSet = set -> {
      set.writeShort(1);
      record("weqp").write(set);
    };
    // more is appended after base; record keeps the last value per name, so passing "grade", 20
    // replaces the default 10.
    Object[] base = {"id", 501, "name", "Ayla", "job", "1", "grade", 10, "cplx", "01", "weqps", oneEquipmentSet};
    Object[] fields = java.util.Arrays.copyOf(base, base.length + more.length);
    System.arraycopy(more, 0, fields, base.length, more.length);
    // The 2/4 reply body: two zero bytes, the role record, then two zero shorts.
    receive(2, 4, out -> {
      out.writeByte(0);
      out.writeByte(0);
      record("role", fields).write(out);
      out.writeShort(0);
      out.writeShort(0);
    });
    // Returns whatever SkillScreen.instance holds once delivery has returned.
    return SkillScreen.instance;
  }

  /**
   * Map 1 from the map record (MenuController's map entry reads it with MapCanvas.loadMap), the
   * player at tile (3, 3) as 767 places it; the map's clocks are driven by the test.
   */
  static MapScreen enterMap1() throws IOException {
    // The map record: id 1, a name, the scene data from b/m1.scns, and a final empty string.
    ByteArrayOutputStream record = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(record);
    out.writeInt(1);
    out.writeUTF("Meadow");
    out.write(dataFile("b/m1.scns"));
    out.writeUTF("");
    MapCanvas map = MapCanvas.getInstance();
    map.loadMap(new java.io.DataInputStream(new java.io.ByteArrayInputStream(record.toByteArray())));
    // Cancelling both scheduled tasks leaves the map's updates to tick and the test.
    TaskScheduler.secondary.cancel(MapScreen.instance);
    TaskScheduler.primary.cancel(map);
    MapScreen scene = MapCanvas.getCamera();
    // Without an entered role the map loads but no player is placed or followed.
    if (SkillScreen.instance != null) {
      SkillScreen.instance.getState().setInt("cmpid", map.getCurrentMap().getId());
      scene.setViewport(0, GameContext.getCanvas().getWidth(), GameContext.getCanvas().getHeight());
      scene.addActor(SkillScreen.instance.getCharacter());
      // Tiles are 16 pixels wide, so tile 3 gives (3 << 4) + 8 = 56, the tile's centre.
      SkillScreen.instance.getCharacter().setPosition((3 << 4) + 8, (3 << 4) + 8);
      scene.setFollow(SkillScreen.instance.getCharacter());
      scene.setPlayer(SkillScreen.instance.getCharacter());
    }
    return scene;
  }

  /** The top form of the page shown, by name (null when none shows). */
  public static String formName() {
    // Null when there is no display or no current item.
    Dialog form = GameContext.getDisplay() == null ? null : GameContext.getDisplay().getCurrentItem();
    return form == null ? null : form.getName();
  }

  /** Fires an action as a widget of the page or form shown does. */
  public static void post(String name, Object... args) {
    FunctionCall call = new FunctionCall(name);
    call.setArguments(args);
    GameContext.post(call);
    // The 200 ms idle lets the posted call and whatever it posts run before post returns.
    idle(200);
  }

  /** The outermost widget showing the node (a role's slot button, a list row), depth first. */
  public static Component widgetOf(Component widget, DataNode node) {
    // Compared by identity; a parent is checked before its children, so the outermost match wins.
    if (widget.getContext() == node) {
      return widget;
    }
    for (Component child = widget.getFirstChild(); child != null; child = child.next) {
      Component found = widgetOf(child, node);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** Slot i of the role list that form shows. */
  public static SkillScreen role(Dialog form, int i) {
    // Walks i steps from the list head; slot 0 is the head itself.
    ListNode role = form.getContext().getAttribute("rllt").getHead();
    for (int k = 0; k < i; k++) {
      role = role.getNext();
    }
    return (SkillScreen) role;
  }

  /** Focuses slot i of the list and picks it ("rsel", the slot button's action). */
  public static void choose(Dialog form, int i) {
    // Focus is set first because "rsel" picks the focused slot.
    form.getFocusOwner().setFocus(widgetOf(form.findByName("lt"), role(form, i)));
    post("rsel");
  }

  /** A condition on what the client has built; it may throw while the screens are still being built. */
  public interface Check {
    boolean done() throws Exception;
  }

  /** Lets the game's threads (and a stand-in server) work, the main looper running what they post. */
  public static void waitFor(String what, Check done) {
    // Twenty seconds by default.
    waitFor(what, 20000, done);
  }

  public static void waitFor(String what, long millis, Check done) {
    // Each round checks, then idles 50 ms; an exception counts as not yet. On timeout the error
    // names the current form and screen.
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
      try {
        if (done.done()) {
          return;
        }
      } catch (Exception notYet) {
        // still being built
      }
      idle(50);
    }
    throw new AssertionError("the client did not reach " + what + " (form " + formName() + ", screen "
        + (GameContext.getCurrentScreen() == null ? null : GameContext.getCurrentScreen().getName()) + ")");
  }

  public static void idle(int millis) {
    // The first idle runs what is already posted, the sleep lets other threads work, and the
    // second idle runs what they posted meanwhile.
    shadowOf(Looper.getMainLooper()).idle();
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Sets a field that is not open to the test (static when owner is null). */
  static void setField(Class<?> type, String name, Object owner, Object value) throws Exception {
    // getDeclaredField finds only fields declared on type itself, not inherited ones.
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(owner, value);
  }

  static void setStatic(Class<?> type, String name, Object value) throws Exception {
    setField(type, name, null, value);
  }

  static Object getStatic(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  /** No app, scene or canvas left, so the next start of the game is a first start. */
  static void forgetApp() throws Exception {
    // Clearing these three statics lets the next activity setup run as a first start.
    setStatic(AppManager.class, "instance", null);
    setStatic(ContextManager.class, "currentScene", null);
    setStatic(GameContext.class, "canvas", null);
  }

  /** The game as a new process finds it: no app or canvas, no handlers, style rules or cached forms. */
  static void forgetGame() throws Exception {
    forgetApp();
    // A new FrameDispatcher drops every registered handler; the rule index and form cache are
    // cleared in place, not replaced.
    setStatic(GameContext.class, "ActionRegistry", new FrameDispatcher());
    ((Hashtable<?, ?>) getStatic(GameContext.class, "cssRuleIndex")).clear();
    ((Hashtable<?, ?>) getStatic(MainMIDlet.class, "formCache")).clear();
  }

  /**
   * The client pointed at the stand-in for the game's servers (stubs/server) by its settings: the JVM's system
   * properties (UpdateURL, the HTTP proxy) and the app properties LogonUrl, InitUrl, ResourceUrl, ServerAddresses.
   */
  public static GameServers pointAt(GameServers servers) {
    // System properties are set before the app properties are copied in.
    servers.setSystemProperties();
    servers.appProperties().forEach(AppManager.getInstance()::setProperty);
    return servers;
  }

  /** The client's settings as they were before pointAt. */
  public static void unpoint(GameServers servers) {
    // Each app key is reset to null, then the saved system properties are restored.
    servers.appProperties().keySet().forEach(key -> AppManager.getInstance().setProperty(key, null));
    servers.restoreSystemProperties();
  }

  /** EaActivity started as the launcher starts it, until the login menu ("main") shows. */
  public static void startToLoginMenu() {
    // Unlike start, GameHandler.instance is left as it is, so the full start chain runs.
    Robolectric.buildActivity(EaActivity.class).setup();
    waitFor("the login menu", () -> "main".equals(formName()));
  }

  /** Runs the map scene's per-tick update n times. */
  static void tick(MapScreen scene, int n) {
    for (int i = 0; i < n; i++) {
      // Each call runs one update with 0 as its argument.
      scene.run(0);
    }
  }
}
