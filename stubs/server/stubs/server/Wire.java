// A stand-in for the game's servers (tests and the start command), not a rebuild of them: the client's packet layout.
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Packets and frames as the client writes and reads them (unnamed.Packet.writeTo/readFrom, NetClient.writeMessage,
 * HttpConnection.transmit, SocketReceiver): a frame is int 1051311605, int length, then the packet bytes xor-ed with
 * the client's key (left plain on the resource session, protocol version -1). A packet is a 16-byte header (type,
 * major, minor, status, int session id, int request id, short sequence, short stamp) and int length + body; a root
 * (type -1) carries int count and its child packets as its body.
 */
public final class Wire {
	static final int MAGIC = 1051311605;
	static final byte[] XOR_KEY = { (byte) 0x5a, (byte) 0x3c, (byte) 0x96, (byte) 0x69 };

	private Wire() {
	}

	/** One packet; a root holds its children in {@code items}. */
	public static final class Packet {
		public byte type;
		public byte major;
		public byte minor;
		public byte status;
		public int sessionId = -1;
		public int requestId = -1;
		public short sequence;
		public byte[] body = new byte[0];
		public List<Packet> items;
		/** Which of the stand-in's servers it came to (login, resource, game). */
		public String server;
		private ByteArrayOutputStream written;
		private DataOutputStream writer;

		public int group() {
			return (major << 8) + minor;
		}

		public boolean isRoot() {
			return type == -1;
		}

		/** The body's fields, read in order from the start (each call reads anew). */
		public DataInputStream in() {
			return new DataInputStream(new ByteArrayInputStream(body));
		}

		/** Writes the body's fields in order. */
		public DataOutputStream out() {
			if (writer == null) {
				written = new ByteArrayOutputStream();
				writer = new DataOutputStream(written);
			}
			return writer;
		}

		byte[] bodyBytes() {
			return written != null ? written.toByteArray() : body;
		}

		@Override
		public String toString() {
			return server + " (" + major + "," + minor + ") type " + type + " seq " + sequence + " sid " + sessionId
					+ " rid " + requestId + (isRoot() ? " items " + items : " " + bodyBytes().length + " bytes");
		}
	}

	/** A reply to a request: type 0, its major and minor, its sequence (the client matches replies by it). */
	static Packet reply(Packet request, int major, int minor) {
		Packet p = push(major, minor);
		p.sequence = request.sequence;
		p.sessionId = request.sessionId;
		p.requestId = request.requestId;
		return p;
	}

	/** A packet the server sends by itself; sequence 0, which the client never gives a packet. */
	static Packet push(int major, int minor) {
		Packet p = new Packet();
		p.major = (byte) major;
		p.minor = (byte) minor;
		p.status = 1;
		p.sequence = 0;
		return p;
	}

	/** An error or notice: a negative type. */
	static Packet notice(Packet request, int type, int major, int minor) {
		Packet p = reply(request, major, minor);
		p.type = (byte) type;
		return p;
	}

	static Packet root(List<Packet> items) {
		Packet p = new Packet();
		p.type = p.major = p.minor = p.status = -1;
		p.sequence = -1;
		p.items = items;
		return p;
	}

	static Packet read(DataInputStream in) throws IOException {
		Packet p = new Packet();
		p.type = in.readByte();
		p.major = in.readByte();
		p.minor = in.readByte();
		p.status = in.readByte();
		p.sessionId = in.readInt();
		p.requestId = in.readInt();
		p.sequence = in.readShort();
		in.readShort();
		int length = in.readInt();
		if (p.isRoot()) {
			int count = in.readInt();
			p.items = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				p.items.add(read(in));
			}
		} else {
			p.body = new byte[length];
			in.readFully(p.body);
		}
		return p;
	}

	static void write(Packet p, DataOutputStream out) throws IOException {
		out.writeByte(p.type);
		out.writeByte(p.major);
		out.writeByte(p.minor);
		out.writeByte(p.status);
		out.writeInt(p.sessionId);
		out.writeInt(p.requestId);
		out.writeShort(p.sequence);
		out.writeShort((short) System.currentTimeMillis());
		byte[] body;
		if (p.isRoot()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream children = new DataOutputStream(bytes);
			children.writeInt(p.items.size());
			for (Packet item : p.items) {
				write(item, children);
			}
			body = bytes.toByteArray();
		} else {
			body = p.bodyBytes();
		}
		out.writeInt(body.length);
		out.write(body);
	}

	/** Reads one frame after its magic number was read. */
	static Packet readFrame(DataInputStream in, boolean xor) throws IOException {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return read(new DataInputStream(new ByteArrayInputStream(crypt(data, xor))));
	}

	static byte[] frame(Packet p, boolean xor) throws IOException {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		write(p, new DataOutputStream(packet));
		byte[] data = crypt(packet.toByteArray(), xor);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(MAGIC);
		out.writeInt(data.length);
		out.write(data);
		return bytes.toByteArray();
	}

	private static byte[] crypt(byte[] data, boolean xor) {
		if (xor) {
			for (int i = 0; i < data.length; i++) {
				data[i] ^= XOR_KEY[i % XOR_KEY.length];
			}
		}
		return data;
	}
}
