// A stand-in for the game's servers (tests and the start command), not a rebuild of them: the small fixed world.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.server.Wire.Packet;

/**
 * What the stand-in answers, request by request, in the layout that the client's handler reads (GameHandler for
 * group 1 and 20, RoleManager for 2, MenuController for 3, the resource models for 101). One account ({@link #USER}
 * / {@link #PASSWORD}, one role), one area with one line, one map (the client's m1.scns) with an NPC and a monster;
 * the portal is the map's own. Accounts and roles made by the client (register, quick play, create, delete) live
 * as long as the stand-in. The jobs inside the game (bag, skills, tasks, fight, auctions, mail, chat, friends) are
 * answered by {@link Play}.
 */
final class World {
	static final String USER = "10001";
	static final String PASSWORD = "1234";
	static final int AREA = 1;
	static final int LINE = 1;
	static final int LINES = 2;
	/** The account's role slots (3; -Dstubs.server.roleSlots=1 gives the one-slot list). */
	static final int ROLE_SLOTS = Integer.getInteger("stubs.server.roleSlots", 3);
	/** The tutorial task (1-5, MenuActionHandler.triggerIds) a new role starts with; 1 the first tutorial. */
	static final int TUTORIAL = Integer.getInteger("stubs.server.tutorial", 1);
	static final String UNPAID = "unpaid";
	/** The world's resource version, and the one file of the client's data that its update holds. */
	static final String RESOURCES = "2";
	static final String UPDATED = "mobile.bprp";

	/** One account; the token is the login session's request id, which the client sends back in 2/1 and 2/4. */
	static final class Account {
		final int uid;
		String user;
		String password;
		final boolean guest;
		final int token;
		boolean greeted;
		final List<Map<String, Object>> roles = new ArrayList<>();

		Account(int uid, String user, String password, boolean guest) {
			this.uid = uid;
			this.user = user;
			this.password = password;
			this.guest = guest;
			this.token = uid * 7 + 13;
		}
	}

	/** A game socket connection: the key it sent and the account and role it uses. */
	static final class Connection {
		byte[] key;
		Account account;
		Map<String, Object> role;
	}

	private final GameServers servers;
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Play play = new Play();
	static final int MEADOW = 1;
	static final int GLADE = 2;
	private int nextUid = 1001;
	private int nextRole = 501;

	World(GameServers servers) {
		this.servers = servers;
		Account account = add(USER, PASSWORD, false);
		account.roles.add(role("Ayla", "fmale", "01", "01"));
	}

	private Account add(String user, String password, boolean guest) {
		Account account = new Account(nextUid++, user, password, guest);
		accounts.put(user, account);
		return account;
	}

	private Map<String, Object> role(String name, String sex, String hair, String complexion) {
		Map<String, Object> role = new HashMap<>();
		role.put("id", nextRole++);
		role.put("name", name);
		role.put("job", "1");
		role.put("sex", sex);
		role.put("hair", hair);
		role.put("face", "01");
		role.put("cplx", complexion);
		role.put("grade", 1);
		role.put("cmpid", 1);
		role.put("hp", 100);
		role.put("maxhp", 100);
		role.put("mp", 40);
		role.put("maxmp", 40);
		role.put("agil", 5);
		role.put("luck", 5);
		role.put("dodge", 5);
		role.put("miatt", 10);
		role.put("maatt", 12);
		role.put("def", 6);
		role.put("strth", 8);
		role.put("pets", new ArrayList<>());
		role.put("skils", new ArrayList<>());
		// one equipment set, nothing worn; "eqiue" (0) picks it
		Map<String, Object> set = new HashMap<>();
		set.put("id", 1);
		role.put("weqps", new ArrayList<>(Arrays.asList(set)));
		role.put("eqiue", 0);
		// no mailbox yet (2/20 opens one), one open life-skill slot, 5 talent points to spend, Bram as master (leaving
		// him sets MenuController's marker for none, "\u65e0"), a member of one faction
		role.put("port", 0);
		role.put("lsnm", 1);
		role.put("slpot", 5);
		role.put("spota", 5);
		role.put("mast", Play.OTHER_NAME);
		role.put("fana", "Meadow Guard");
		role.put("faof", "memb");
		return role;
	}

	private Map<String, Object> area() {
		Map<String, Object> area = new HashMap<>();
		area.put("id", AREA);
		area.put("name", "East");
		area.put("host", servers.socketAddress());
		area.put("state", 1);
		return area;
	}

	private Map<String, Object> line(int id) {
		Map<String, Object> line = new HashMap<>();
		line.put("id", id);
		line.put("name", "Line " + id);
		line.put("host", servers.socketAddress());
		line.put("state", 1);
		return line;
	}

	// ---- login server (HTTP, xor-ed frames): groups 1/x

	synchronized List<Packet> login(Packet p) throws IOException {
		DataInputStream in = p.in();
		List<Packet> out = new ArrayList<>();
		switch (p.group()) {
		case 260: { // 1/4 login: user, pass, clientInfo, custId, sessionId
			String user = in.readUTF();
			String password = in.readUTF();
			Account account = accounts.get(user);
			if (account == null || !account.password.equals(password)) {
				out.add(refused(p, 1, 3, "Wrong account or password", user));
				break;
			}
			Packet reply = session(Wire.reply(p, 1, 4), account);
			reply.out().writeInt(account.uid);
			reply.out().writeByte(0); // vip
			// a client whose resources are older than the world's updates them (1: with a tip and "log in again";
			// the area list comes with that second log-in's answer)
			boolean update = servers.resourceUpdate && !RESOURCES.equals(clientInfo(in.readUTF()).get("rver"));
			reply.out().writeByte(update ? 1 : 0);
			out.add(reply);
			out.add(serverSettings());
			if (!update) {
				optional(out, this::areaList);
			}
			break;
		}
		case 259: { // 1/3 register: user, pass, "", clientInfo, custId, sessionId
			String user = in.readUTF();
			String password = in.readUTF();
			if (accounts.containsKey(user)) {
				out.add(refused(p, 1, 3, "The account exists", user));
				break;
			}
			Account account = add(user, password, false);
			Packet reply = session(Wire.reply(p, 1, 3), account);
			reply.out().writeInt(account.uid);
			reply.out().writeByte(0);
			out.add(reply);
			out.add(serverSettings());
			optional(out, this::areaList);
			break;
		}
		case 263: { // 1/7 quick play with a saved account: user, pass, clientInfo, custId, sessionId
			String user = in.readUTF();
			String password = in.readUTF();
			Account account = accounts.get(user);
			if (account == null || !account.password.equals(password)) {
				out.add(refused(p, 1, 3, "Wrong account or password", user));
				break;
			}
			Packet reply = session(Wire.reply(p, 1, 7), account);
			DataOutputStream body = reply.out();
			boolean hasRole = !account.roles.isEmpty();
			body.writeByte(hasRole ? 1 : 0);
			body.writeInt(account.uid);
			if (hasRole) {
				body.writeInt(AREA);
				body.writeUTF(servers.socketAddress());
				body.writeInt(LINE);
				body.writeUTF("Line 1");
				body.writeInt((Integer) account.roles.get(0).get("id"));
			}
			body.writeByte(0);
			body.writeByte(0);
			out.add(reply);
			out.add(serverSettings());
			if (!hasRole) {
				optional(out, this::areaList);
			}
			break;
		}
		case 264: { // 1/8 quick play, new: clientInfo
			int n = accounts.size();
			Account account = add("guest" + n, "g" + (1000 + n), true);
			Packet reply = session(Wire.reply(p, 1, 8), account);
			DataOutputStream body = reply.out();
			body.writeInt(account.uid);
			body.writeUTF(account.user);
			body.writeUTF(account.password);
			body.writeByte(0); // no roles yet: the client shows the area list
			body.writeInt(0);
			body.writeUTF("");
			body.writeInt(0);
			body.writeUTF("");
			body.writeInt(0);
			body.writeByte(0);
			out.add(reply);
			out.add(serverSettings());
			optional(out, this::areaList);
			break;
		}
		case 267: { // 1/11 change password: user, old, new
			String user = in.readUTF();
			String old = in.readUTF();
			String password = in.readUTF();
			Account account = accounts.get(user);
			if (account == null || !account.password.equals(old)) {
				out.add(message(p, -100, "Password", "Wrong account or password"));
				break;
			}
			account.password = password;
			out.add(Wire.reply(p, 1, 11));
			break;
		}
		case 270: { // 1/14 a quick-play account registers: oldUser, oldPass, user, pass, "", custId, sessionId
			Account account = accounts.get(in.readUTF());
			String old = in.readUTF();
			String user = in.readUTF();
			String password = in.readUTF();
			if (account == null || !account.password.equals(old) || accounts.containsKey(user)) {
				Packet refused = Wire.notice(p, -5, 1, 14);
				refused.out().writeUTF("The account exists");
				refused.out().writeUTF(user);
				out.add(refused);
				break;
			}
			accounts.remove(account.user);
			account.user = user;
			account.password = password;
			accounts.put(user, account);
			Packet reply = Wire.reply(p, 1, 14);
			reply.out().writeUTF(user);
			reply.out().writeUTF(password);
			out.add(reply);
			break;
		}
		case 268: { // 1/12 find the password: account -> 268 UTF password (GameHandler shows it)
			Account account = in.available() > 1 ? accounts.get(in.readUTF()) : null;
			if (account == null) {
				out.add(message(p, -100, "Password", "No such account"));
				break;
			}
			Packet reply = Wire.reply(p, 1, 12);
			reply.out().writeUTF(account.password);
			out.add(reply);
			break;
		}
		case 262: { // 1/6 the lines of an area: int area id; two lines, both on this socket server
			in.readInt();
			Packet reply = Wire.reply(p, 1, 6);
			reply.out().writeShort(LINES);
			for (int id = LINE; id <= LINES; id++) {
				ClientData.writeRecord(reply.out(), "line", line(id));
			}
			out.add(reply);
			break;
		}
		default:
			break;
		}
		return out;
	}

	interface Push {
		Packet make() throws IOException;
	}

	/** A packet sent after the reply; one that can't be made (the client lacks its record definition) is left out. */
	private static void optional(List<Packet> out, Push push) {
		try {
			out.add(push.make());
		} catch (IOException e) {
			System.err.println("stand-in server: " + e.getMessage());
		}
	}

	private static Packet session(Packet reply, Account account) {
		reply.sessionId = account.uid;
		reply.requestId = account.token;
		return reply;
	}

	/** A refused login or registration: type -5, group 1/3 (GameHandler shows the reer form): message, account. */
	private static Packet refused(Packet request, int major, int minor, String message, String user) throws IOException {
		Packet p = Wire.notice(request, -5, major, minor);
		p.out().writeUTF(message);
		p.out().writeUTF(user);
		return p;
	}

	/** A server message box (type -100/-101, any group): title, text, no buttons. */
	static Packet message(Packet request, int type, String title, String text) throws IOException {
		Packet p = Wire.notice(request, type, request.major, request.minor);
		p.out().writeUTF(title);
		p.out().writeUTF(text);
		p.out().writeShort(0);
		return p;
	}

	/** 1/-6: the proxy-list and resource addresses, and (when asked for) "fetch the proxy list". */
	private Packet serverSettings() throws IOException {
		Packet p = Wire.push(1, -6);
		p.out().writeUTF("pxyurl=" + servers.initUrl() + "|resurl=" + servers.resourceUrl()
				+ (servers.proxyListUpdate ? "|pxyup=y" : ""));
		return p;
	}

	/** 1/5: the area list, one area. */
	private Packet areaList() throws IOException {
		Packet p = Wire.push(1, 5);
		p.out().writeShort(1);
		ClientData.writeRecord(p.out(), "area", area());
		return p;
	}

	// ---- resource server (HTTP, plain frames): 101/x

	synchronized List<Packet> resource(Packet p) throws IOException {
		DataInputStream in = p.in();
		List<Packet> out = new ArrayList<>();
		if (p.group() == 25857) { // 101/1 update check: clientInfo; an older client gets the updated file
			Map<String, String> info = clientInfo(in.readUTF());
			boolean old = !RESOURCES.equals(info.get("rver"));
			byte[] file = old ? ClientData.file(UPDATED) : null;
			Packet reply = Wire.reply(p, 101, 1);
			reply.out().writeUTF(info.getOrDefault("ver", ""));
			reply.out().writeUTF(file != null ? RESOURCES : info.getOrDefault("rver", ""));
			reply.out().writeInt(file != null ? 1 : 0);
			if (file != null) {
				reply.out().writeInt(file.length);
				reply.out().write(file);
			}
			out.add(reply);
		} else if (p.group() == 25867) { // 101/11 one file by name, from the client's own data
			String name = in.readUTF();
			byte[] file = ClientData.file(name);
			if (file == null) {
				Packet missing = Wire.notice(p, -2, 101, 11);
				missing.out().writeUTF("no file " + name);
				out.add(missing);
			} else {
				Packet reply = Wire.reply(p, 101, 11);
				if (name.endsWith(".png")) {
					reply.out().writeInt(file.length);
				}
				reply.out().write(file);
				out.add(reply);
			}
		}
		return out;
	}

	/** The client's "key=value|..." information (GameHandler.buildClientInfo). */
	private static Map<String, String> clientInfo(String text) {
		Map<String, String> info = new HashMap<>();
		for (String part : text.split("\\|")) {
			int equals = part.indexOf('=');
			if (equals > 0) {
				info.put(part.substring(0, equals), part.substring(equals + 1));
			}
		}
		return info;
	}

	/** The proxy list (initUrl?pgid=10): name, socket servers, http servers, groups of servers by line key. */
	byte[] proxyList() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("stand-in");
		out.writeInt(1);
		out.writeUTF(servers.socketAddress());
		out.writeInt(1);
		out.writeUTF(servers.httpAddress());
		out.writeInt(1);
		out.writeInt(1);
		out.writeUTF(servers.socketAddress());
		out.writeInt(1);
		out.write(new byte[] { 10, AREA, LINE, (byte) 0xff, (byte) 0xff });
		return bytes.toByteArray();
	}

	// ---- game socket server (xor-ed frames): 2/x roles, 3/x map, 20/x points

	synchronized List<Packet> game(Connection c, Packet p) throws IOException {
		DataInputStream in = p.in();
		List<Packet> out = new ArrayList<>();
		// a new socket of a role in the game (GameHandler 270 opens one): its packets carry the role's id as session
		for (Account account : accounts.values()) {
			for (Map<String, Object> role : account.roles) {
				if (c.role == null && role.get("id").equals(p.sessionId)) {
					c.account = account;
					c.role = role;
				}
			}
		}
		switch (p.group()) {
		case 513: { // 2/1 role list: token
			c.account = byToken(in.readUTF());
			if (c.account == null) {
				out.add(message(p, -100, "Login", "Please log in again"));
				break;
			}
			out.add(roleList(Wire.reply(p, 2, 1), c.account));
			break;
		}
		case 514: { // 2/2 create a role: sex, name, hair, complexion
			String sex = in.readUTF();
			String name = in.readUTF();
			String hair = in.readUTF();
			String complexion = in.readUTF();
			if (c.account == null || c.account.roles.size() >= ROLE_SLOTS || roleNamed(name)) {
				out.add(message(p, -100, "Role", "The name is taken or no slot is free"));
				break;
			}
			c.account.roles.add(role(name, sex, hair, complexion));
			// a new player's role: its first task is a tutorial's (Play.hero)
			c.account.roles.get(c.account.roles.size() - 1).put("tutor", TUTORIAL);
			out.add(Wire.reply(p, 2, 2));
			out.add(roleList(Wire.push(2, 1), c.account));
			break;
		}
		case 515: { // 2/3 delete a role: role id; the client asks for the list again
			int id = in.readInt();
			if (c.account != null) {
				c.account.roles.removeIf(role -> (Integer) role.get("id") == id);
			}
			out.add(Wire.reply(p, 2, 3));
			break;
		}
		case 516: { // 2/4 enter with a role: role id, "scket", token
			int id = in.readInt();
			in.readUTF();
			String token = in.readUTF();
			if (c.account == null) {
				c.account = byToken(token);
			}
			c.role = null;
			for (Map<String, Object> role : c.account == null ? new ArrayList<Map<String, Object>>() : c.account.roles) {
				if ((Integer) role.get("id") == id) {
					c.role = role;
				}
			}
			if (c.role == null) {
				out.add(message(p, -100, "Role", "No such role"));
				break;
			}
			out.addAll(enter(p, c));
			break;
		}
		case 530: { // 2/18 register the role played unregistered (the look form frcp): sex, name, hair, complexion ->
			// the same four back (GameHandler 530 gives them to the player)
			String sex = in.readUTF();
			String name = in.readUTF();
			String hair = in.readUTF();
			String complexion = in.readUTF();
			if (c.role == null || roleNamed(name)) {
				out.add(message(p, -100, "Role", "The name is taken"));
				break;
			}
			c.role.put("sex", sex);
			c.role.put("name", name);
			c.role.put("hair", hair);
			c.role.put("cplx", complexion);
			Packet reply = Wire.reply(p, 2, 18);
			reply.out().writeUTF(sex);
			reply.out().writeUTF(name);
			reply.out().writeUTF(hair);
			reply.out().writeUTF(complexion);
			out.add(reply);
			break;
		}
		case 536: { // 2/24 change line (after the 5-byte key of the new line): byte line, int role, UTF flux setting ->
			// 536 with the session and request ids the game session uses from now on; the map's people again
			in.readByte();
			int id = in.readInt();
			if (c.role == null || (Integer) c.role.get("id") != id) {
				out.add(message(p, -100, "Line", "Please enter the game again"));
				break;
			}
			Packet reply = Wire.reply(p, 2, 24);
			reply.sessionId = id;
			reply.requestId = c.account.token;
			out.add(reply);
			out.addAll(people(c));
			break;
		}
		case 5128: { // 20/8 recharge: amount, user, custId, version -> not paid (GameHandler's -5 answer)
			Packet refused = Wire.notice(p, -5, 20, 8);
			out.add(refused);
			break;
		}
		case 5127: { // 20/7 points balance: user, custId, version
			Packet reply = Wire.reply(p, 20, 7);
			reply.out().writeUTF("0");
			out.add(reply);
			break;
		}
		case 5126: // 20/6 recharge records
		case 5125: { // 20/5 spending records: no records (unpaid)
			Packet reply = Wire.reply(p, p.major, p.minor);
			reply.out().writeInt(0);
			out.add(reply);
			break;
		}
		case 517: { // 2/5 another player's details: int id (RoleManager 517: an lkrl record): the other player
			in.readInt();
			Map<String, Object> other = role(Play.OTHER_NAME, "male", "02", "01");
			other.put("id", Play.OTHER);
			other.put("grade", 3);
			Packet reply = Wire.reply(p, 2, 5);
			ClientData.writeRecord(reply.out(), "lkrl", other);
			out.add(reply);
			break;
		}
		case 2054: // 8/6 fly to a task's NPC: answered by Play, then the map is entered again beside the NPC
			out.addAll(play.game(c, p));
			out.addAll(enterMap(c, MEADOW, 2, 6));
			break;
		case 769: { // 3/1 a portal: int map, int target map, int column, int row (the scene's point) -> that map
			in.readInt();
			int map = in.readInt();
			int tx = in.readInt();
			int ty = in.readInt();
			if (c.role == null || map < MEADOW || map > GLADE) {
				out.add(message(p, -100, "Portal", "The gate leads nowhere"));
				break;
			}
			out.add(Wire.reply(p, 3, 1));
			out.addAll(enterMap(c, map, tx, ty));
			break;
		}
		case 774: // 3/6 fly to a map of the world map: int map -> beside its gate
		case 4612: { // 18/4 fly to a saved place: int map (or a task's NPC id: the meadow), short column, short row
			int map = in.readInt();
			int tx = p.major == 3 ? (map == MEADOW ? 8 : 7) : in.readShort();
			int ty = p.major == 3 ? (map == MEADOW ? 5 : 9) : in.readShort();
			if (c.role == null) {
				break;
			}
			out.add(Wire.reply(p, p.major, p.minor));
			out.addAll(enterMap(c, map == GLADE ? GLADE : MEADOW, tx, ty));
			break;
		}
		default:
			// the game's jobs once a role is in (bag, skills, tasks, fight, auctions, mail, chat, friends)
			out.addAll(p.major == 2 ? play.role(c, p) : play.game(c, p));
			break;
		}
		return out;
	}

	private Account byToken(String token) {
		for (Account account : accounts.values()) {
			if (String.valueOf(account.token).equals(token)) {
				return account;
			}
		}
		return null;
	}

	private boolean roleNamed(String name) {
		for (Account account : accounts.values()) {
			for (Map<String, Object> role : account.roles) {
				if (name.equals(role.get("name"))) {
					return true;
				}
			}
		}
		return false;
	}

	/** 2/1: short slots, short roles, the roles (srle records). */
	private Packet roleList(Packet p, Account account) throws IOException {
		p.out().writeShort(ROLE_SLOTS);
		p.out().writeShort(account.roles.size());
		for (Map<String, Object> role : account.roles) {
			ClientData.writeRecord(p.out(), "srle", role);
		}
		return p;
	}

	/**
	 * 2/4 reply, the player record (login state, trade state, role record, no equipment packs, no items), then the
	 * map entry: 3/-13 loading message, 3/-1 the map record (the client's m1.scns as its scene) and the player's x, y,
	 * 3/-5 one NPC, 3/-6 one monster and its template.
	 */
	private List<Packet> enter(Packet request, Connection c) throws IOException {
		Packet player = Wire.reply(request, 2, 4);
		player.sessionId = (Integer) c.role.get("id");
		DataOutputStream body = player.out();
		body.writeByte(c.account.guest ? 1 : 0);
		body.writeByte(c.account.guest ? 1 : 0); // the role is unregistered (trade state) too
		play.dress(c.role);
		ClientData.writeRecord(body, "role", c.role);
		play.writePacks(body, c.role);

		List<Packet> out = new ArrayList<>(Arrays.asList(player));
		out.addAll(enterMap(c, MEADOW, 3, 3));
		optional(out, () -> play.alert(play.hero(c.role)));
		if (!c.account.greeted) {
			c.account.greeted = true;
			out.add(greeting(c.role));
		}
		return out;
	}

	/**
	 * 1/-5 once an account is in the game (GameHandler 251): title, text, two buttons (the points balance, sent as
	 * the button's packet 20/3; close), no payload.
	 */
	private static Packet greeting(Map<String, Object> role) throws IOException {
		Packet p = Wire.push(1, -5);
		p.out().writeUTF("Welcome");
		p.out().writeUTF("Welcome to the Meadow, " + role.get("name") + ".");
		p.out().writeShort(2);
		p.out().writeUTF("Points");
		p.out().writeUTF("sendpt(0,20,3)");
		p.out().writeUTF("Close");
		p.out().writeUTF("close");
		return p;
	}

	/**
	 * 3/-13 loading message, 3/-1 the map record (the client's m1.scns or m2.scns as its scene) and the player's x, y
	 * (tile tx, ty), then the map's people ({@link #people}).
	 */
	private List<Packet> enterMap(Connection c, int id, int tx, int ty) throws IOException {
		c.role.put("cmpid", id);
		c.role.put("tx", tx);
		c.role.put("ty", ty);
		String name = id == MEADOW ? "Meadow" : "Glade";

		Packet loading = Wire.push(3, -13);
		loading.out().writeUTF("Entering " + name);

		Map<String, Object> map = new HashMap<>();
		map.put("id", id);
		map.put("name", name);
		byte[] scene = ClientData.file("m" + id + ".scns");
		if (scene == null) {
			throw new IOException("the client's data has no m" + id + ".scns");
		}
		map.put("scne", scene);
		map.put("mnmp", "");
		Packet enter = Wire.push(3, -1);
		ClientData.writeRecord(enter.out(), "map", map);
		enter.out().writeInt((tx << 4) + 8);
		enter.out().writeInt((ty << 4) + 8);

		List<Packet> out = new ArrayList<>(Arrays.asList(loading, enter));
		out.addAll(people(c));
		return out;
	}

	/**
	 * Who is on the role's map: on the meadow 3/-5 its NPCs, 3/-6 the monster, 3/-7 the gather point, 3/-14 and 3/-16
	 * the other player; the glade behind the gate is empty.
	 */
	private List<Packet> people(Connection c) {
		List<Packet> out = new ArrayList<>();
		if ((Integer) c.role.getOrDefault("cmpid", MEADOW) == MEADOW) {
			optional(out, this::npcs);
			optional(out, this::monsters);
			optional(out, play::gatherPoints);
			optional(out, play::otherPlayers);
			optional(out, () -> play.playerGroups(c.role));
		}
		return out;
	}

	/** 3/-5: the map's NPCs: the Elder, who talks (14/1), and the Keeper, who offers the market and the depot. */
	private Packet npcs() throws IOException {
		Map<String, Object> npc = new HashMap<>();
		npc.put("id", 9001);
		npc.put("name", "Elder");
		npc.put("amt", "npc_npc.anmt");
		npc.put("mapx", 2);
		npc.put("mapy", 5);
		Map<String, Object> keeper = new HashMap<>(npc);
		keeper.put("id", Play.KEEPER);
		keeper.put("name", "Keeper");
		keeper.put("mapx", 4);
		keeper.put("mapy", 6);
		keeper.put("nopts", 1);
		keeper.put("opts", Arrays.asList(option("auct", "Market"), option("depot", "Depot")));
		Packet npcs = Wire.push(3, -5);
		npcs.out().writeShort(2);
		ClientData.writeRecord(npcs.out(), "npc", npc);
		ClientData.writeRecord(npcs.out(), "npc", keeper);
		return npcs;
	}

	/** An NPC's option (nopt): the action the nmenu form posts (AuctionHandler "auct", ShopPanel "depot"). */
	private static Map<String, Object> option(String action, String name) {
		Map<String, Object> option = new HashMap<>();
		option.put("id", action);
		option.put("name", name);
		option.put("action", action);
		return option;
	}

	/** 3/-6: the map's monsters, one, then their kinds (templates), one. */
	private Packet monsters() throws IOException {
		Map<String, Object> kind = new HashMap<>();
		kind.put("id", 7001);
		kind.put("name", "Slime");
		kind.put("amt", "mnst1.anmt");
		kind.put("grade", 1);
		kind.put("hp", 30);
		kind.put("maxhp", 30);
		kind.put("miatt", 4);
		kind.put("def", 2);
		Map<String, Object> monster = new HashMap<>();
		monster.put("id", 8001);
		monster.put("name", "Slime");
		monster.put("amt", "mnst1.anmt");
		monster.put("mapx", 4);
		monster.put("mapy", 2);
		// beaten, it leaves the map and the client brings it back after rftm ms (MapCanvas.killMonster)
		monster.put("aure", 1);
		monster.put("rftm", 8000);
		monster.put("mid0", 7001);
		Packet monsters = Wire.push(3, -6);
		monsters.out().writeShort(1);
		ClientData.writeRecord(monsters.out(), "mmnt", monster);
		monsters.out().writeShort(1);
		ClientData.writeRecord(monsters.out(), "mnst", kind);
		return monsters;
	}

	// ---- update server (UpdateURL): one update listed, and its APK

	String updateXml() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>\n <android>\n  <state>1</state>\n  <apkurl>"
				+ servers.apkUrl() + "</apkurl>\n  <apkName>clol-update.apk</apkName>\n"
				+ "  <updateInfo>Version 1.0.1 of the client is ready.</updateInfo>\n </android>\n</update>\n";
	}

	/** The listed update's file: a zip (an APK's container) holding a note on what it is. */
	byte[] apk() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			zip.write("Manifest-Version: 1.0\nCreated-By: stand-in update server\n".getBytes("UTF-8"));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}
}
