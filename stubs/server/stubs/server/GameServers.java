// A stand-in for the game's servers (tests and the start command), not a rebuild of them: started, pointed at, stopped.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import stubs.server.Wire.Packet;

/**
 * One plain stand-in for the servers the client talks to, listening on 127.0.0.1 only:
 * <ul>
 * <li>an HTTP port: the login server (LogonUrl, packets 1/x) and the resource server (ResourceUrl, 101/x), one
 * framed packet per POST as HttpConnection sends it; the proxy list (InitUrl?pgid=10); the update server
 * (UpdateURL, its XML and the APK it lists). Requests meant for other hosts that reach it as an HTTP proxy (see
 * {@link #systemProperties()}) are recorded; the carrier's phone-number lookup is answered "no number", any other
 * with 404.</li>
 * <li>a socket port: the game server (ServerAddresses), the 5-byte session key then framed packets both ways.</li>
 * </ul>
 * What it answers is in {@link World}. Tests and the start command start it, give the client
 * {@link #appProperties()} (AppManager's property table, read through AppBase.getProperty) and
 * {@link #systemProperties()} (UpdateURL, as the device settings would set it), read what it {@link #received()},
 * and stop it.
 */
public final class GameServers {
	public static final String USER = World.USER;
	public static final String PASSWORD = World.PASSWORD;

	/** -Dstubs.server.trace=true prints each packet in and out. */
	private static final boolean TRACE = Boolean.getBoolean("stubs.server.trace");

	private final HttpServer http;
	private final ServerSocket socket;
	private volatile World world;
	private final List<Packet> received = Collections.synchronizedList(new ArrayList<>());
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private final List<Socket> connections = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, String> previous = new LinkedHashMap<>();
	private volatile boolean running = true;
	volatile boolean proxyListUpdate = true;
	volatile boolean resourceUpdate = true;

	private GameServers(int httpPort, int socketPort) throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		world = new World(this);
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 16);
		http.createContext("/", this::serveHttp);
		http.setExecutor(Executors.newCachedThreadPool(daemon("stand-in http")));
		socket = new ServerSocket(socketPort, 16, loopback);
		http.start();
		Thread accept = new Thread(this::accept, "stand-in game socket");
		accept.setDaemon(true);
		accept.start();
	}

	private static GameServers shared;

	/**
	 * The one stand-in of this JVM, for tests that start the client one after another: the client keeps the addresses
	 * it was first given in static fields, so the stand-in keeps its ports; each call gives it a new world and forgets
	 * what it received. Not stopped by the tests (its threads are daemons); {@link #restoreSystemProperties()} undoes
	 * {@link #setSystemProperties()}.
	 */
	public static synchronized GameServers shared() throws IOException {
		if (shared == null || !shared.running) {
			shared = start();
		}
		shared.world = new World(shared);
		shared.received.clear();
		shared.requests.clear();
		shared.proxyListUpdate = true;
		shared.resourceUpdate = true;
		return shared;
	}

	/** Starts on free ports. */
	public static GameServers start() throws IOException {
		return start(0, 0);
	}

	/** Starts on the given ports (0: a free one). */
	public static GameServers start(int httpPort, int socketPort) throws IOException {
		return new GameServers(httpPort, socketPort);
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int socketPort() {
		return socket.getLocalPort();
	}

	String httpAddress() {
		return "127.0.0.1:" + httpPort();
	}

	String socketAddress() {
		return "127.0.0.1:" + socketPort();
	}

	/** The login server's address as MainMIDlet takes it (no scheme). */
	public String logonUrl() {
		return httpAddress() + "/wap/clogon.jsp";
	}

	public String initUrl() {
		return httpAddress() + "/wap/cinit.jsp";
	}

	public String resourceUrl() {
		return httpAddress() + "/wap/cres.jsp";
	}

	/** The http server, then the socket server (MainMIDlet's serverAddresses groups). */
	public String serverAddresses() {
		return httpAddress() + "," + socketAddress();
	}

	public String updateUrl() {
		return "http://" + httpAddress() + "/update/check.xml";
	}

	String apkUrl() {
		return "http://" + httpAddress() + "/update/clol-update.apk";
	}

	/** The client's app properties that point it here (set them in AppManager before the activity starts). */
	public Map<String, String> appProperties() {
		Map<String, String> properties = new LinkedHashMap<>();
		properties.put("LogonUrl", logonUrl());
		properties.put("InitUrl", initUrl());
		properties.put("ResourceUrl", resourceUrl());
		properties.put("ServerAddresses", serverAddresses());
		properties.put("MobileNoUrl", httpAddress() + "/nav/getsystemconfig.aspx");
		return properties;
	}

	/**
	 * The JVM's system properties for the client: UpdateURL (the device property UpdateChecker reads), and this
	 * server as the HTTP proxy, so that an HTTP request to any host but this machine (loopback is never proxied)
	 * comes here instead of leaving it.
	 */
	public Map<String, String> systemProperties() {
		Map<String, String> properties = new LinkedHashMap<>();
		properties.put("UpdateURL", updateUrl());
		properties.put("http.proxyHost", "127.0.0.1");
		properties.put("http.proxyPort", String.valueOf(httpPort()));
		return properties;
	}

	/** Whether the login answer tells the client to fetch the proxy list (1/-6 "pxyup=y"; on by default). */
	public GameServers proxyListUpdate(boolean on) {
		proxyListUpdate = on;
		return this;
	}

	/** Whether a client with older resources is told to update them at log-in (1/4, 101/1; on by default). */
	public GameServers resourceUpdate(boolean on) {
		resourceUpdate = on;
		return this;
	}

	/** Sets {@link #systemProperties()}; {@link #stop()} puts the earlier values back. */
	public GameServers setSystemProperties() {
		for (Map.Entry<String, String> e : systemProperties().entrySet()) {
			if (!previous.containsKey(e.getKey())) {
				previous.put(e.getKey(), System.getProperty(e.getKey()));
			}
			System.setProperty(e.getKey(), e.getValue());
		}
		return this;
	}

	/**
	 * What the answers need from the client's own data and its class path lacks: the record definitions
	 * (mdata.pack) of the records sent and the map's scene file. Empty when every job above can be answered.
	 */
	public List<String> missingData() {
		List<String> missing = new ArrayList<>();
		for (String type : new String[] { "area", "line", "srle", "role", "map", "npc", "mmnt", "mnst", "equp", "prop", "skil", "tale", "fmla", "weqp", "lvsk", "task", "mail" }) {
			try {
				ClientData.def(type);
			} catch (IOException e) {
				missing.add(type + ".cxml");
			}
		}
		try {
			if (ClientData.file("m1.scns") == null) {
				missing.add("m1.scns");
			}
		} catch (IOException e) {
			missing.add("m1.scns");
		}
		return missing;
	}

	/** Every packet received so far, the children of a bundle one by one, oldest first. */
	public List<Packet> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	/** The received packets of one group. */
	public List<Packet> received(int major, int minor) {
		List<Packet> found = new ArrayList<>();
		for (Packet p : received()) {
			if (p.major == (byte) major && p.minor == (byte) minor) {
				found.add(p);
			}
		}
		return found;
	}

	/** Waits up to timeout ms for a packet of the group; true when one came. */
	public boolean await(int major, int minor, long timeout) throws InterruptedException {
		for (long end = System.currentTimeMillis() + timeout; System.currentTimeMillis() < end;) {
			if (!received(major, minor).isEmpty()) {
				return true;
			}
			Thread.sleep(20);
		}
		return !received(major, minor).isEmpty();
	}

	/** Each HTTP request line that came ("POST http://host/path"), and "socket key ..." per game connection. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	public void stop() {
		running = false;
		http.stop(0);
		try {
			socket.close();
		} catch (IOException e) {
			// closing
		}
		synchronized (connections) {
			for (Socket s : connections) {
				try {
					s.close();
				} catch (IOException e) {
					// closing
				}
			}
		}
		restoreSystemProperties();
	}

	/** Puts back the system properties {@link #setSystemProperties()} changed. */
	public void restoreSystemProperties() {
		for (Map.Entry<String, String> e : previous.entrySet()) {
			if (e.getValue() == null) {
				System.clearProperty(e.getKey());
			} else {
				System.setProperty(e.getKey(), e.getValue());
			}
		}
		previous.clear();
	}

	// ---- HTTP

	private void serveHttp(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String hostHeader = exchange.getRequestHeaders().getFirst("Host");
			String host = uri.getHost() != null ? uri.getHost()
					: hostHeader != null ? hostHeader.replaceFirst(":\\d+$", "") : "127.0.0.1";
			String path = uri.getPath();
			String line = exchange.getRequestMethod() + " http://"
					+ (uri.getHost() != null ? uri.getRawAuthority() : hostHeader) + uri.getRawPath()
					+ (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
			String online = exchange.getRequestHeaders().getFirst("X-Online-Host");
			requests.add(online != null ? line + " (X-Online-Host " + online + ")" : line);
			if (TRACE) {
				System.out.println("stand-in server: http " + line);
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			boolean own = host.equals("127.0.0.1") || host.equals("localhost") || host.equals("10.0.0.172");
			if (own && (path.endsWith("/clogon.jsp") || path.endsWith("/cres.jsp"))) {
				answer(exchange, 200, packets(body));
			} else if (own && path.endsWith("/cinit.jsp")) {
				answer(exchange, 200, world.proxyList());
			} else if (own && path.equals("/update/check.xml")) {
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
				answer(exchange, 200, world.updateXml().getBytes(StandardCharsets.UTF_8));
			} else if (own && path.equals("/update/clol-update.apk")) {
				exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
				answer(exchange, 200, world.apk());
			} else if (path.endsWith("/getsystemconfig.aspx")) {
				// the carrier's phone-number lookup: it knows no number
				answer(exchange, 200, "<config/>".getBytes(StandardCharsets.UTF_8));
			} else {
				answer(exchange, 404, new byte[0]);
			}
		} catch (Exception e) {
			System.err.println("stand-in server: " + e);
			e.printStackTrace();
			answer(exchange, 500, new byte[0]);
		} finally {
			exchange.close();
		}
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** One framed packet (or bundle) in, one framed packet (or bundle; an empty one when nothing answers) out. */
	private byte[] packets(byte[] body) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		if (in.readInt() != Wire.MAGIC) {
			throw new IOException("not a frame");
		}
		// the resource session (protocol version -1) sends plain bytes, the others xor-ed: a client packet starts
		// with type 0 (or -1, a bundle)
		boolean xor = body.length > 8 && body[8] != 0 && body[8] != -1;
		Packet request = Wire.readFrame(in, xor);
		List<Packet> replies = new ArrayList<>();
		for (Packet p : flatten(request)) {
			p.server = p.major == 101 ? "resource" : "login";
			received.add(p);
			try {
				replies.addAll(p.major == 101 ? world.resource(p) : world.login(p));
			} catch (Exception e) {
				System.err.println("stand-in server: no answer to " + p + ": " + e);
			}
		}
		Packet reply = replies.size() == 1 ? replies.get(0) : Wire.root(replies);
		trace(request, replies);
		return Wire.frame(reply, xor);
	}

	private static void trace(Packet request, List<Packet> replies) {
		if (TRACE) {
			System.out.println("stand-in server: " + request + " -> " + replies);
		}
	}

	private static List<Packet> flatten(Packet p) {
		List<Packet> all = new ArrayList<>();
		if (p.isRoot()) {
			for (Packet item : p.items) {
				all.addAll(flatten(item));
			}
		} else {
			all.add(p);
		}
		return all;
	}

	// ---- game socket

	private void accept() {
		while (running) {
			try {
				Socket s = socket.accept();
				connections.add(s);
				Thread t = new Thread(() -> serveSocket(s), "stand-in game connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serveSocket(Socket s) {
		World.Connection connection = new World.Connection();
		try {
			s.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			while (running) {
				// a session key (5 raw bytes, first 10) comes first and again on a line change; else a frame
				int first = in.readUnsignedByte();
				if (first != (Wire.MAGIC >>> 24)) {
					byte[] key = new byte[5];
					key[0] = (byte) first;
					in.readFully(key, 1, 4);
					connection.key = key;
					requests.add("socket key " + key[0] + " " + key[1] + " " + key[2]);
					continue;
				}
				byte[] rest = new byte[3];
				in.readFully(rest);
				if ((((first << 24) | ((rest[0] & 255) << 16) | ((rest[1] & 255) << 8) | (rest[2] & 255))) != Wire.MAGIC) {
					throw new IOException("not a frame");
				}
				Packet request = Wire.readFrame(in, true);
				ByteArrayOutputStream frames = new ByteArrayOutputStream();
				for (Packet p : flatten(request)) {
					p.server = "game";
					received.add(p);
					try {
						List<Packet> replies = world.game(connection, p);
						trace(p, replies);
						for (Packet reply : replies) {
							frames.write(Wire.frame(reply, true));
						}
					} catch (Exception e) {
						System.err.println("stand-in server: no answer to " + p + ": " + e);
					}
				}
				out.write(frames.toByteArray());
				out.flush();
			}
		} catch (IOException e) {
			// the client closed the connection, or stop()
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				// closing
			}
			connections.remove(s);
		}
	}

	private static java.util.concurrent.ThreadFactory daemon(String name) {
		return r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		};
	}

	/** Runs the stand-in alone and prints the settings that point a client at it. */
	public static void main(String[] args) throws Exception {
		GameServers servers = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("app properties: " + servers.appProperties());
		System.out.println("system properties: " + servers.systemProperties());
		System.out.println("account: " + USER + " / " + PASSWORD);
		Thread.currentThread().join();
	}
}
