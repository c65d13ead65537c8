package unnamed;

import java.util.Vector;

/**
 * Creates packets with a per-channel sequence number and passes incoming packets to the first
 * handler that claims them.
 */
public final class PacketChannel implements PacketHandler {
	/**
	 * This shared instance keeps null name, zeroed fields and sequence 0.
	 */
	public static final PacketChannel instance = new PacketChannel();

	private final Vector handlers;
	private String name;
	private byte major;
	private byte minor;
	private int sessionId;
	private int requestId;
	private short sequence;
	private NetClient session;

	private PacketChannel() {
		this.handlers = new Vector();
	}

	private PacketChannel(String name) {
		this.handlers = new Vector();
		this.name = name;
		this.major = 0;
		this.minor = 1;
		this.sessionId = -1;
		this.requestId = -1;
		// Starts the sequence at a random value from 1 to 1000.
		this.sequence = (short) (RandomUtil.nextIndex(1000) + 1);
	}

	public static Packet bundle(Packet[] items) {
		return new Packet(items);
	}

	public static PacketChannel create(String name) {
		return new PacketChannel(name);
	}

	public final NetClient getSession() {
		return this.session;
	}

	public final Packet newPacket(byte group, byte command) {
		// When the counter reaches 32767, it restarts at a random value from 1 to 1000 instead of
		// overflowing to a negative short.
		this.sequence++;
		if (this.sequence >= 32767) {
			this.sequence = (short) (RandomUtil.nextIndex(1000) + 1);
		}
		// The channel's major becomes the packet type, the group becomes major, the command
		// becomes minor, and the channel's minor becomes status.
		Packet packet = new Packet(this.major, group, command, this.minor,
				this.sessionId, this.requestId, this.sequence);
		packet.channel = this;
		return packet;
	}

	public final void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public final void setSession(NetClient session) {
		// Received packets go to the handlers registered on the shared instance; the tab channels
		// hold none.
		session.setProcessor(instance);
		this.session = session;
	}

	public final boolean handle(Packet packet) {
		for (int i = 0; i < this.handlers.size(); i++) {
			PacketHandler handler = (PacketHandler) this.handlers.elementAt(i);
			if (handler.handle(packet)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false and adds nothing when the handler is already registered.
	 */
	public final boolean addHandler(PacketHandler handler) {
		if (this.handlers.contains(handler)) {
			return false;
		}
		this.handlers.addElement(handler);
		return true;
	}

	public final void flush() {
		if (this.session != null) {
			this.session.close();
		}
	}

	public final void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public final boolean accepts(Packet packet) {
		for (int i = 0; i < this.handlers.size(); i++) {
			PacketHandler handler = (PacketHandler) this.handlers.elementAt(i);
			if (handler.accepts(packet)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws a fresh sequence number for the copy, as newPacket does.
	 */
	public final Packet copyPacket(Packet source) {
		this.sequence++;
		if (this.sequence >= 32767) {
			this.sequence = (short) (RandomUtil.nextIndex(1000) + 1);
		}
		Packet packet = new Packet(source);
		packet.sequence = this.sequence;
		return packet;
	}

	public final String getName() {
		return this.name;
	}

	/**
	 * The request id the server gave this channel's session, as the text token that (2,1) and
	 * (2,4) carry.
	 */
	public final String getToken() {
		return String.valueOf(this.requestId);
	}
}
