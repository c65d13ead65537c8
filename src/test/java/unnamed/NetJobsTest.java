/*
 * Drives the program's packet, session, HTTP, resource, scheduler and script jobs end to end
 * against loopback servers, either a raw ServerSocket or the JDK HttpServer. frame and readFrame
 * rebuild the session wire format so server handlers can decode requests and encode replies, and
 * reply copies a request's group, command and sequence so the session can match the answer. Every
 * test starts from platform(), which builds the activity with auto-start off and registers MODULE.
 * Global state a test swaps (timers, resource fields, handlers) is put back in finally blocks so
 * later tests see the program's own values.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ea.android.eadroid.core.AppManager;
import com.ea.product.clol.EaActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The network and resource jobs (packets, sessions, HTTP requests, resource lookup, bundles, schedulers, scripts)
 * through the classes as the program joins them, against servers on 127.0.0.1 that speak the
 * wire framing: int 1051311605, int length, the packet bytes (xor-ed with NetClient.XOR_KEY unless
 * the session's protocolVersion is -1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class NetJobsTest {
  /** A game module as MainMIDlet registers them on PacketChannel.instance: claims group 120. */
  static final class Module implements PacketHandler {
    /**
     * Dispatch happens on session threads, so tests read this queue with poll and a timeout rather
     * than inspecting it directly.
     */
    final BlockingQueue<String> got = new LinkedBlockingQueue<>();

    @Override public boolean handle(Packet p) {
      // Packets outside group 120 get false, so other handlers can take them; add on a
      // LinkedBlockingQueue always returns true, so every group 120 packet is claimed and its
      // minor and first int are recorded.
      return p.major == 120 && got.add("handle " + p.minor + " " + p.readInt());
    }

    @Override public boolean accepts(Packet p) {
      // Reads a string body instead of an int; in the socket test the reply of type -5 lands here
      // as "accepts 5 no role", while the type 0 reply goes to handle.
      return p.major == 120 && got.add("accepts " + p.minor + " " + p.readString());
    }
  }

  /**
   * One shared instance is registered again by every platform() call, and its queue is cleared
   * there so entries from an earlier test cannot satisfy a later poll.
   */
  static final Module MODULE = new Module();

  /** The listener MainMIDlet is to its sessions, keeping the errors it is told. */
  static final class Listener implements PacketListener {
    /**
     * Only the message argument is kept; tests compare it with strings such as "receiveException"
     * and "timeout".
     */
    final BlockingQueue<Object> errors = new LinkedBlockingQueue<>();

    @Override public void onReceived(Packet packet) {}
    @Override public void onSent(Packet packet) {}
    @Override public void onConnected() {}
    @Override public void onDisconnected() {}
    @Override public void onError(Throwable error, Object message, String errorLabel) { errors.add(message); }
  }

  /** MainMIDlet as an HttpRequest's callback. */
  static final class Callback implements ResponseCallback {
    /**
     * Each callback becomes one line of the form kind, id, payload, so a test can check a whole
     * callback with a single string comparison.
     */
    final BlockingQueue<String> got = new LinkedBlockingQueue<>();

    @Override public void onText(int id, String text) { got.add("text " + id + " " + text); }
    @Override public void onBytes(int id, byte[] bytes) { got.add("bytes " + id + " " + new String(bytes)); }
    @Override public void onError(int id, Throwable e, Object code, String hint) { got.add("error " + id + " " + code); }
  }

  /** The platform as EaActivity sets it up (record stores, the MIDP device's connections), no MIDlet started. */
  @Before
  public void platform() throws Exception {
    // Auto-start is turned off before the activity is built so no MIDlet starts and no game
    // traffic mixes with the sessions a test opens.
    autoStart(false);
    Robolectric.buildActivity(EaActivity.class).setup();
    GameStart.setStatic(ResourceCache.class, "rmsStore", null); // its store was in the last test's files
    PacketChannel.instance.addHandler(MODULE);
    MODULE.got.clear();
  }

  /** Later tests start the MIDlet with the activity, as the launcher does. */
  @After
  public void autoStartAgain() throws Exception {
    autoStart(true);
  }

  /**
   * Writes the private autoStart flag on the AppManager singleton by reflection; if the field is
   * renamed, getDeclaredField throws and every test fails in setup.
   */
  static void autoStart(boolean on) throws Exception {
    Field field = AppManager.class.getDeclaredField("autoStart");
    field.setAccessible(true);
    field.set(AppManager.getInstance(), on);
  }

  // ---- the wire, as the sessions write and read it

  static byte[] frame(Packet p, boolean plain) throws IOException {
    // The packet is serialised first, then the whole body is passed through xorCrypt; version -1
    // selects the plain form and 2 the xor-ed form, matching the session's protocolVersion.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    p.writeTo(new DataOutputStream(bytes));
    byte[] data = NetClient.xorCrypt(bytes.toByteArray(), NetClient.XOR_KEY, plain ? -1 : 2);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Order on the wire is the marker int, then the length of the already xor-ed data, then that
    // data; each DataOutputStream writes straight into out, so the order holds.
    new DataOutputStream(out).writeInt(1051311605);
    new DataOutputStream(out).writeInt(data.length);
    out.write(data);
    return out.toByteArray();
  }

  static Packet readFrame(InputStream stream, boolean plain) throws IOException {
    DataInputStream in = new DataInputStream(stream);
    // A wrong marker fails the assertion inside the server handler, so the request never gets a
    // reply and the test waiting on it times out.
    assertEquals(1051311605, in.readInt());
    // The buffer is sized from the length field, and readFully blocks until it is filled or throws
    // EOFException on a short stream.
    byte[] data = new byte[in.readInt()];
    in.readFully(data);
    return new Packet(new DataInputStream(new ByteArrayInputStream(NetClient.xorCrypt(data, NetClient.XOR_KEY, plain ? -1 : 2))));
  }

  /** The server's answer to a request: same group, command and sequence. */
  static Packet reply(Packet request, int type) {
    // Status is 2 and the session and request ids are 0; only the sequence comes from the request,
    // together with its group and command, so the session's matching rests on those fields.
    return new Packet((byte) type, request.major, request.minor, (byte) 2, 0, 0, request.sequence);
  }

  static List<Object> header(Packet p) {
    // Compared with List.equals, so boxed types matter: a Byte header field never equals an
    // Integer with the same value.
    return Arrays.asList(p.type, p.major, p.minor, p.status, p.sessionId, p.requestId, p.sequence);
  }

  static HttpServer httpServer() throws IOException {
    // Port 0 lets the system pick a free port on the loopback address; a backlog of 0 means the
    // default.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // A cached pool serves each exchange on its own thread, so a handler blocked in hold does not
    // stop another context from answering, which eachRequestKeepsItsOwnTimeout needs.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    return server;
  }

  static void answer(HttpExchange exchange, byte[] body) throws IOException {
    // Giving the length sends a fixed Content-Length, and close ends the exchange so the client
    // sees the full body.
    exchange.sendResponseHeaders(200, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  static NetClient session(PacketChannel tab, int type, String address, PacketListener listener) {
    // Type 0 is used with HTTP servers and type 2 yields a SocketConnection in these tests; the
    // session takes the tab's name, address and listener, and setSession then ties it to the tab
    // so packets made on the tab go through it.
    NetClient session = NetClient.create(type);
    session.setName(tab.getName());
    session.setAddress(address);
    session.setListener(listener);
    tab.setSession(session);
    return session;
  }

  // ---- jobs

  @Test
  public void packetWrittenBySessionReadsBackTheSameAloneAndBundled() throws Exception {
    PacketChannel tab = PacketChannel.create("游戏");
    // Non-default session and request ids make the header comparisons below check that these
    // fields really cross the wire.
    tab.setSessionId(7001);
    tab.setRequestId(36);
    Packet alone = tab.newPacket((byte) 2, (byte) 4).writeInt(-2).writeString("scket").writeByte((byte) -3).writeShort((short) 300).markComplete();
    Packet first = tab.newPacket((byte) 3, (byte) 10).writeString("a");
    Packet second = tab.newPacket((byte) 3, (byte) 11).writeInt(99);
    // The session is never connected; its output is swapped for an in-memory stream so
    // writeMessage frames straight into wire.
    SocketConnection session = (SocketConnection) NetClient.create(2);
    session.setListener(new Listener());
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    session.output = new DataOutputStream(wire);
    session.writeMessage(alone);
    // A bundle of two packets is written as one frame, yet it is expected to come back as two
    // separate packets, p2 and p3, in their original order.
    session.writeMessage(PacketChannel.bundle(new Packet[] { first, second }));
    BlockingQueue<Packet> read = new LinkedBlockingQueue<>();
    // Both methods add to the same queue, so whichever path the receiver takes, read holds packets
    // in dispatch order.
    session.setProcessor(new PacketHandler() {
      @Override public boolean handle(Packet p) { return read.add(p); }
      @Override public boolean accepts(Packet p) { return read.add(p); }
    });
    // Input must be set before the receiver is built, since it reads from the session's input and
    // the test then waits up to 5 s for each packet.
    session.input = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
    SocketReceiver receiver = new SocketReceiver(session);
    Packet p1, p2, p3;
    try {
      p1 = read.poll(5, TimeUnit.SECONDS);
      p2 = read.poll(5, TimeUnit.SECONDS);
      p3 = read.poll(5, TimeUnit.SECONDS);
    } finally {
      // Stopping in finally ends the receiver even when a poll times out, so its thread does not
      // outlive the test.
      receiver.stop();
    }
    assertEquals(header(alone), header(p1));
    // The body fields come back in the order they were written, each with its own type.
    assertEquals(Arrays.asList(-2, "scket", (byte) -3, (short) 300), Arrays.asList(p1.readInt(), p1.readString(), p1.readByte(), p1.readShort()));
    assertEquals(header(first), header(p2));
    assertEquals("a", p2.readString());
    assertEquals(header(second), header(p3));
    assertEquals(99, p3.readInt());
  }

  @Test
  public void packetCutShortByTheStreamsEndIsNotDispatched() throws Exception {
    PacketChannel tab = PacketChannel.create("游戏");
    SocketConnection session = (SocketConnection) NetClient.create(2);
    Listener listener = new Listener();
    session.setListener(listener);
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    session.output = new DataOutputStream(wire);
    session.writeMessage(tab.newPacket((byte) 2, (byte) 4).writeString("scket").markComplete());
    BlockingQueue<Packet> read = new LinkedBlockingQueue<>();
    session.setProcessor(new PacketHandler() {
      @Override public boolean handle(Packet p) { return read.add(p); }
      @Override public boolean accepts(Packet p) { return read.add(p); }
    });
    byte[] frame = wire.toByteArray();
    // Cutting the last 3 bytes leaves a frame whose length field promises more than the stream
    // holds; the listener must get "receiveException" and nothing may be dispatched.
    session.input = new DataInputStream(new ByteArrayInputStream(Arrays.copyOf(frame, frame.length - 3)));
    SocketReceiver receiver = new SocketReceiver(session);
    try {
      assertEquals("receiveException", listener.errors.poll(5, TimeUnit.SECONDS));
      assertNull(read.poll(500, TimeUnit.MILLISECONDS));
    } finally {
      receiver.stop();
    }
  }

  @Test
  public void socketSessionSendsItsKeyAndPacketsAndRepliesReachTheModules() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      PacketChannel tab = PacketChannel.create("游戏");
      NetClient session = session(tab, 2, "127.0.0.1:" + server.getLocalPort(), new Listener());
      // These 5 key bytes must reach the server raw, before the first frame.
      session.setSessionKey(new byte[] { 10, 3, 7, (byte) 0xff, (byte) 0xff });
      // Both packets are sent before accept; the session connects by itself and the sends reach
      // the server once accept returns.
      Packet login = tab.newPacket((byte) 120, (byte) 4).writeString("token").send();
      Packet enter = tab.newPacket((byte) 120, (byte) 5).writeInt(42).send();
      try (Socket client = server.accept()) {
        // A 5 s read timeout makes a silent session fail the test instead of hanging it.
        client.setSoTimeout(5000);
        byte[] key = new byte[5];
        new DataInputStream(client.getInputStream()).readFully(key);
        assertArrayEquals(new byte[] { 10, 3, 7, (byte) 0xff, (byte) 0xff }, key);
        Packet got1 = readFrame(client.getInputStream(), false);
        Packet got2 = readFrame(client.getInputStream(), false);
        assertEquals(Arrays.asList(header(login), "token"), Arrays.asList(header(got1), got1.readString()));
        assertEquals(Arrays.asList(header(enter), 42), Arrays.asList(header(got2), got2.readInt()));
        // Replies are built from the packets as received, so the sequence the session assigned is
        // echoed back.
        client.getOutputStream().write(frame(reply(got1, 0).writeInt(1), false));
        client.getOutputStream().write(frame(reply(got2, -5).writeString("no role"), false));
        assertEquals("handle 4 1", MODULE.got.poll(5, TimeUnit.SECONDS));
        assertEquals("accepts 5 no role", MODULE.got.poll(5, TimeUnit.SECONDS));
        // After both replies arrive, the session has no request left waiting.
        assertFalse(session.isWaiting());
      } finally {
        tab.flush();
      }
    }
  }

  @Test
  public void httpRequestBringsTheBodyToItsCallbackAndATimeoutIsReported() throws Exception {
    HttpServer server = httpServer();
    CountDownLatch release = new CountDownLatch(1);
    server.createContext("/wap/cinit.jsp", x -> answer(x, "proxies".getBytes()));
    server.createContext("/slow", x -> answer(x, hold(release, "late".getBytes())));
    // The 20 s request timeout is cut to 1 s; the old timer is restored at the end.
    Timer timer = shortTimeouts(HttpRequest.class);
    try {
      Callback callback = new Callback();
      HttpRequest list = new HttpRequest("更新代理列表", 0);
      list.setNetworkType(0);
      list.setCallback(callback);
      list.request(0, "127.0.0.1:" + server.getAddress().getPort() + "/wap/cinit.jsp?pgid=10");
      assertEquals("bytes 0 proxies", callback.got.poll(5, TimeUnit.SECONDS));
      HttpRequest slow = new HttpRequest("连接cmcc", 1);
      slow.setNetworkType(0);
      slow.setCallback(callback);
      slow.request(10, "http://127.0.0.1:" + server.getAddress().getPort() + "/slow");
      // /slow holds its answer until release, so the request must fail with code "timeout" well
      // within the 5 s poll.
      assertEquals("error 10 timeout", callback.got.poll(5, TimeUnit.SECONDS));
    } finally {
      // The held handler is released before stopping the server so its thread does not wait out
      // the full 10 s.
      release.countDown();
      server.stop(0);
      GameStart.setStatic(HttpRequest.class, "timer", timer);
    }
  }

  @Test
  public void resourceIsFoundInTheRecordStoreThenInTheScreensFolderThenOnTheServer() throws Exception {
    HttpServer server = httpServer();
    BlockingQueue<String> asked = new LinkedBlockingQueue<>();
    server.createContext("/wap/cres.jsp", x -> {
      // Plain framing is read here because this session's protocolVersion is -1.
      Packet request = readFrame(x.getRequestBody(), true);
      String name = request.readString();
      asked.add(request.major + "/" + request.minor + " " + name);
      // The answer is a bundle file with key "from" set to "server", carried as bytes in a plain
      // reply.
      answer(x, frame(reply(request, 0).writeBytes(bundle(name, "from", "server")), true));
    });
    PacketChannel tab = PacketChannel.create("资源");
    NetClient session = session(tab, 0, "127.0.0.1:" + server.getAddress().getPort() + "/wap/cres.jsp", new Listener());
    // Version -1 turns off xor on this session and maxBatch 10 lets several packets share one
    // POST.
    session.protocolVersion = -1;
    session.maxBatch = 10;
    // The request template and resource folder are saved here and restored in finally, since both
    // are global to ResourceCache.
    Packet serverClient = ResourceCache.INSTANCE.serverClient;
    String dir = ResourceCache.resourceDir;
    ResourceCache.INSTANCE.serverClient = tab.newPacket((byte) 101, (byte) 11).setNeedsAck(false);
    ResourceCache.resourceDir = "b";
    try {
      // an update saved in the record store wins over the copy in the Java resources
      assertTrue(ResourceCache.saveToRms("game.bprp", bundle("game.bprp", "npccl", "rms")));
      // Dropping the name from memory makes the next getModel load again, so it has to choose
      // between record store and packaged copy.
      forget("game.bprp");
      assertEquals("rms", ((PropertyBundle) ResourceCache.INSTANCE.getModel("b/game.bprp")).getString("npccl"));
      ResourceCache.clearRms();
      forget("game.bprp");
      // Once the record store is cleared, the packaged bundle is read, whose npccl is "ffffff".
      assertEquals("ffffff", ((PropertyBundle) ResourceCache.INSTANCE.getModel("game.bprp")).getString("npccl"));
      // Neither lookup above reached the server.
      assertTrue(asked.isEmpty());
      // A bundle comes back at once and is only filled after the server answers, so the loop below
      // checks every 100 ms, up to 5 s in all.
      PropertyBundle fetched = (PropertyBundle) ResourceCache.INSTANCE.getModel("b/cjt_srv.bprp");
      assertEquals("101/11 cjt_srv.bprp", asked.poll(5, TimeUnit.SECONDS));
      for (int i = 0; i < 50 && fetched.getString("from") == null; i++) {
        Thread.sleep(100);
      }
      assertEquals("server", fetched.getString("from"));
    } finally {
      // The fetched bundle is dropped from memory so no later test finds it already cached.
      forget("cjt_srv.bprp");
      ResourceCache.INSTANCE.serverClient = serverClient;
      ResourceCache.resourceDir = dir;
      tab.flush();
      server.stop(0);
    }
  }

  @Test
  public void bundleSavedAndLoadedKeepsEveryKey() throws Exception {
    PropertyBundle game = (PropertyBundle) ResourceCache.INSTANCE.readStream(ResourceCache.openStream("b/game.bprp"));
    game.putProperty("netset", "httpd");
    game.putProperty("fluxset", "high");
    // A second put on "netset" replaces the first, so the saved bundle holds "httpa".
    game.putProperty("netset", "httpa");
    game.putProperty("phonenum", "11111111111");
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    game.write(new DataOutputStream(saved));
    PropertyBundle loaded = (PropertyBundle) ResourceCache.INSTANCE.readBytesUnnamed(saved.toByteArray());
    assertEquals(game.getKeys(), loaded.getKeys());
    for (Object key : game.getKeys()) {
      Object value = game.getTable().get(key);
      // String[] values are compared by content, because equals on arrays compares only identity.
      if (value instanceof String[]) {
        assertArrayEquals((String[]) value, loaded.getStringArray((String) key));
      } else {
        assertEquals(value, loaded.getTable().get(key));
      }
    }
    assertEquals("httpa", loaded.getString("netset"));
    assertEquals("11111111111", loaded.getString("phonenum"));
  }

  @Test
  public void schedulersRunATaskEachTickUntilItIsDone() throws Exception {
    for (TaskScheduler scheduler : new TaskScheduler[] { TaskScheduler.primary, TaskScheduler.secondary }) {
      // The scheduler's prior state is recorded so only what this test changed is undone.
      boolean idle = !scheduler.isActive();
      boolean paused = scheduler.paused;
      scheduler.paused = false; // no screen being parsed
      scheduler.start();
      BlockingQueue<String> runs = new LinkedBlockingQueue<>();
      WorkerTask task = new WorkerTask() {
        int ticks;

        @Override public boolean run(int id) {
          runs.add(id + " pass " + scheduler.cycleCount + " " + scheduler.isOnWorkerThread());
          // Returns true on the third run, marking the task done; onRemoved is then expected once.
          return ++ticks == 3;
        }

        @Override public void onRemoved(int id) { runs.add(id + " done"); }
      };
      try {
        scheduler.schedule(task, 513);
        String first = runs.poll(5, TimeUnit.SECONDS);
        // cycleCount keeps counting from earlier runs, so the first pass number is read from the
        // output; the next two must follow it by one each, a run per tick on the worker thread.
        int pass = Integer.parseInt(first.split(" ")[2]);
        assertEquals("513 pass " + pass + " true", first);
        assertEquals("513 pass " + (pass + 1) + " true", runs.poll(5, TimeUnit.SECONDS));
        assertEquals("513 pass " + (pass + 2) + " true", runs.poll(5, TimeUnit.SECONDS));
        assertEquals("513 done", runs.poll(5, TimeUnit.SECONDS));
        // No fourth run may follow the task's removal.
        assertNull(runs.poll(200, TimeUnit.MILLISECONDS));
      } finally {
        scheduler.paused = paused;
        // Only a scheduler that was idle before the test is stopped again.
        if (idle) {
          scheduler.stop();
          Thread.sleep(100); // its thread ends after the pass it is in
        }
      }
    }
  }

  @Test
  public void scriptLineCallsBackIntoTheGame() {
    BlockingQueue<String> actions = new LinkedBlockingQueue<>();
    FrameHandler game = new FrameHandler() {
      @Override public void activate() {}
      @Override public boolean handle(Object event, Object[] args) {
        // Returns false after recording a cjt_talk event and true for any other event.
        return !(event.equals("cjt_talk") && actions.add(event + " " + Arrays.asList(args)));
      }
    };
    // The handler is global, so it is removed in finally to keep it away from later tests.
    GameContext.getHandlers().add(game);
    try {
      // The second argument is what _carrier() returns inside the script, as the expected "gate!"
      // shows.
      ScriptRunner runner = new ScriptRunner(
          "# a map point's script\nfunc onStep()\n  string who = _carrier()\n  show(\"cjt_talk\", who + \"!\")\nendfunc\n", "gate");
      runner.execute("onStep", new Vector());
      assertEquals("cjt_talk [gate!]", actions.poll());
    } finally {
      GameContext.getHandlers().remove(game);
    }
  }

  // ---- rules the jobs rest on

  @Test
  public void loginSessionPostsOnePacketXoredResourceSessionBundlesPlainAndRepliesFindTheirRequest() throws Exception {
    // With maxBatch 1 and xor each packet gets its own POST; with maxBatch 10 and plain framing
    // the first goes alone and the other two share one root.
    assertEquals(Arrays.asList("1", "2", "3"), exchangeThree(1, 2));
    assertEquals(Arrays.asList("1", "root 2 3"), exchangeThree(10, -1));
  }

  /**
   * Sends three packets on an HTTP session, the last two while the first is in flight; the server
   * answers each POST with a root of the replies in reverse order and a push. Returns what each
   * POST carried.
   */
  static List<String> exchangeThree(int maxBatch, int protocolVersion) throws Exception {
    boolean plain = protocolVersion == -1;
    HttpServer server = httpServer();
    CountDownLatch queued = new CountDownLatch(1);
    BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    server.createContext("/wap/c.jsp", x -> {
      Packet p = readFrame(x.getRequestBody(), plain);
      // A root packet carries its children in buffer; any other packet counts as a single request.
      Packet[] requests = p.isRoot() ? p.buffer.getItems() : new Packet[] { p };
      String carried = p.isRoot() ? "root" : "";
      for (Packet request : requests) {
        carried += " " + request.minor;
      }
      posts.add(carried.trim());
      // The first POST blocks here until all three packets have been sent, so the last two queue
      // behind it.
      hold(queued, null);
      Packet[] replies = new Packet[requests.length + 1];
      for (int i = 0; i < requests.length; i++) {
        // Replies are stored in reverse order, so the session must match them by sequence, not
        // position; minor 2 gets 20.
        replies[requests.length - 1 - i] = reply(requests[i], 0).writeInt(requests[i].minor * 10);
      }
      // A push with minor 9 and sequence 0 answers no request and should reach MODULE once per
      // POST as "handle 9 0".
      replies[requests.length] = new Packet((byte) 0, (byte) 120, (byte) 9, (byte) 2, 0, 0, (short) 0).writeInt(0);
      answer(x, frame(PacketChannel.bundle(replies), plain));
    });
    PacketChannel tab = PacketChannel.create("登录");
    NetClient session = session(tab, 0, "127.0.0.1:" + server.getAddress().getPort() + "/wap/c.jsp", new Listener());
    session.maxBatch = maxBatch;
    session.protocolVersion = (byte) protocolVersion;
    BlockingQueue<String> answered = new LinkedBlockingQueue<>();
    List<String> carried = new ArrayList<>();
    try {
      for (int minor = 1; minor <= 3; minor++) {
        final int request = minor;
        // Each packet gets its own handler, which must receive the matching reply; accepts returns
        // false.
        tab.newPacket((byte) 120, (byte) minor).setHandler(new PacketHandler() {
          @Override public boolean handle(Packet p) { return answered.add(request + " got " + p.readInt()); }
          @Override public boolean accepts(Packet p) { return false; }
        }).send();
        if (minor == 1) {
          carried.add(posts.poll(5, TimeUnit.SECONDS)); // held by the server until the others are queued
        }
      }
      // Lets the held first POST answer, and with it any POST that came after.
      queued.countDown();
      List<String> got = new ArrayList<>();
      for (int i = 0; i < 3; i++) {
        got.add(answered.poll(5, TimeUnit.SECONDS));
      }
      // Sorted because the order of replies across POSTs is not fixed.
      Collections.sort(got);
      assertEquals(Arrays.asList("1 got 10", "2 got 20", "3 got 30"), got);
      posts.drainTo(carried);
      // One push per POST, so MODULE must report as many entries as there were POSTs.
      for (int i = 0; i < carried.size(); i++) {
        assertEquals("handle 9 0", MODULE.got.poll(5, TimeUnit.SECONDS));
      }
      assertFalse(session.isWaiting());
      return carried;
    } finally {
      tab.flush();
      server.stop(0);
    }
  }

  @Test
  public void eachRequestKeepsItsOwnTimeout() throws Exception {
    // the first request of each pair is answered once the second is in flight; the second never is
    HttpServer server = httpServer();
    CountDownLatch secondRequest = new CountDownLatch(1);
    CountDownLatch secondSession = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    server.createContext("/a", x -> answer(x, hold(secondRequest, "a".getBytes())));
    // /b counts down secondRequest when it arrives, which frees /a, and is itself held until
    // release, well past its 1 s timeout.
    server.createContext("/b", x -> answer(x, hold(release, countDown(secondRequest))));
    server.createContext("/login", x -> {
      Packet request = readFrame(x.getRequestBody(), false);
      // The login reply is held until the resource session's request arrives, the same shape as /a
      // and /b.
      answer(x, hold(secondSession, frame(reply(request, 0).writeInt(0), false)));
    });
    server.createContext("/res", x -> answer(x, hold(release, countDown(secondSession))));
    String base = "127.0.0.1:" + server.getAddress().getPort();
    Timer requestTimer = shortTimeouts(HttpRequest.class);
    Timer sessionTimer = shortTimeouts(HttpConnection.class);
    PacketChannel login = PacketChannel.create("登录");
    PacketChannel resource = PacketChannel.create("资源");
    try {
      Callback callback = new Callback();
      for (int id = 1; id <= 2; id++) {
        HttpRequest request = new HttpRequest("r" + id, 0);
        request.setNetworkType(0);
        request.setCallback(callback);
        request.request(id, base + (id == 1 ? "/a" : "/b"));
        // The 300 ms gap starts the second request after the first; the first is answered inside
        // its own 1 s and only the second may time out.
        Thread.sleep(300);
      }
      assertEquals("bytes 1 a", callback.got.poll(5, TimeUnit.SECONDS));
      assertEquals("error 2 timeout", callback.got.poll(5, TimeUnit.SECONDS));
      // No late timeout may follow for request 1.
      assertNull(callback.got.poll(500, TimeUnit.MILLISECONDS));

      Listener loginListener = new Listener();
      Listener resourceListener = new Listener();
      session(login, 0, base + "/login", loginListener);
      session(resource, 0, base + "/res", resourceListener);
      login.newPacket((byte) 120, (byte) 1).send();
      Thread.sleep(300);
      resource.newPacket((byte) 120, (byte) 2).send();
      assertEquals("timeout", resourceListener.errors.poll(5, TimeUnit.SECONDS));
      // The login session must report nothing, so a timeout on one session does not fail another.
      assertNull(loginListener.errors.poll(500, TimeUnit.MILLISECONDS));
    } finally {
      release.countDown();
      login.flush();
      resource.flush();
      // Both timers are restored so later tests get the program's 20 s timeouts.
      GameStart.setStatic(HttpRequest.class, "timer", requestTimer);
      GameStart.setStatic(HttpConnection.class, "timer", sessionTimer);
      server.stop(0);
    }
  }

  /** Waits (at most 10 s) for the latch, then gives the body. */
  static byte[] hold(CountDownLatch latch, byte[] body) {
    try {
      latch.await(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // The interrupt flag is set again and the body is returned anyway.
      Thread.currentThread().interrupt();
    }
    return body;
  }

  static byte[] countDown(CountDownLatch latch) {
    latch.countDown();
    // Gives an empty body, used once the latch has been counted down.
    return new byte[0];
  }

  // ---- test set-up through the program's own fields

  /** Makes the given class's 20 s timeouts fire after 1 s; returns the timer it had. */
  static Timer shortTimeouts(Class<?> owner) throws Exception {
    // Only schedule(TimerTask, long) is capped, so a 20 s delay becomes 1 s, shorter delays keep
    // their value, and other overloads are unchanged.
    Field field = owner.getDeclaredField("timer");
    field.setAccessible(true);
    Timer old = (Timer) field.get(null);
    field.set(null, new Timer(true) {
      @Override public void schedule(TimerTask task, long delay) {
        super.schedule(task, Math.min(delay, 1000));
      }
    });
    return old;
  }

  /** Drops a name from ResourceCache's memory caches, as a new process starts without them. */
  static void forget(String name) throws Exception {
    // Both tables are cleared; removing an absent name does nothing.
    for (String cache : new String[] { "memoryCache", "rmsCache" }) {
      Field field = ResourceCache.class.getDeclaredField(cache);
      field.setAccessible(true);
      ((Hashtable<?, ?>) field.get(ResourceCache.INSTANCE)).remove(name);
    }
  }

  /** A .bprp file written by PropertyBundle.write. */
  static byte[] bundle(String name, String key, String value) throws IOException {
    // Builds a bundle with one key and writes it exactly as the program saves bundles.
    PropertyBundle bundle = PropertyBundle.create(name);
    bundle.putProperty(key, value);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bundle.write(new DataOutputStream(out));
    return out.toByteArray();
  }
}
