package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Message with an 18-byte header (four bytes, two ints, two shorts) followed by a body buffer; a
 * type of -1 marks a root that bundles child packets.
 */
public final class Packet {
	public PacketHandler handler;

	private long timestamp;

	public boolean pending = false;

	/** Set on packets the map sends by itself (position reports); nothing reads it yet. */
	public boolean background;

	public StreamBuffer buffer;

	private boolean needsAck = true;

	private SlotTable attributes = new SlotTable();

	public byte type;
	public byte major;
	public byte minor;
	public byte status;
	public int sessionId;
	public int requestId;
	public short sequence;
	public PacketChannel channel;
	private byte protocolVersion = 2;

	Packet() {
		this.buffer = new StreamBuffer();
	}

	Packet(byte type, byte major,
			byte minor, byte status, int sessionId, int requestId, short sequence) {
		this.buffer = new StreamBuffer();
		this.type = type;
		this.major = major;
		this.minor = minor;
		this.status = status;
		this.sessionId = sessionId;
		this.requestId = requestId;
		this.sequence = sequence;
	}

	/**
	 * Copies header and routing but not the sequence or body; the buffer starts empty.
	 */
	Packet(Packet p) {
		this.buffer = new StreamBuffer();
		this.type = p.type;
		this.major = p.major;
		this.minor = p.minor;
		this.status = p.status;
		this.sessionId = p.sessionId;
		this.requestId = p.requestId;
		this.needsAck = p.needsAck;

		this.protocolVersion = p.protocolVersion;
		this.channel = p.channel;
	}

	/**
	 * All header fields are -1, so isRoot() is true for the bundle.
	 */
	Packet(Packet[] items) {
		this.buffer = new StreamBuffer();
		this.type = (byte) -1;
		this.major = (byte) -1;
		this.minor = (byte) -1;
		this.status = (byte) -1;
		this.sessionId = -1;
		this.requestId = -1;
		this.sequence = (short) -1;
		this.buffer.setItems(items);
	}

	Packet(DataInputStream input) {
		this.buffer = new StreamBuffer();
		readFrom(input);
	}

	/**
	 * The write helpers log I/O failures and still return this, so a chain of writes carries on
	 * after an error.
	 */
	public final Packet writeByte(byte value) {
		try {
			buffer.output.writeByte(value);
		} catch (IOException e) {
			Console.logError("writeByte", e);
		}
		return this;
	}

	public final Packet writeBoolean(boolean value) {
		try {
			buffer.output.writeBoolean(value);
		} catch (IOException e) {
			Console.logError("writeBoolean", e);
		}
		return this;
	}

	public final Packet writeInt(int value) {
		try {
			this.buffer.output.writeInt(value);
		} catch (IOException e) {
			Console.logError("writeInt", e);
		}
		return this;
	}

	public final Packet setHandler(PacketHandler handler) {
		this.handler = handler;
		return this;
	}

	public final Packet writeString(String value) {
		try {
			buffer.output.writeUTF(value);
		} catch (IOException e) {
			Console.logError("writeUTF", e);
		}
		return this;
	}

	public final Packet writeShort(short value) {
		try {
			buffer.output.writeShort(value);
		} catch (IOException e) {
			Console.logError("writeShort", e);
		}
		return this;
	}

	public final Packet setNeedsAck(boolean needsAck) {
		this.needsAck = needsAck;
		return this;
	}

	public final Packet writeBytes(byte[] data) {
		try {
			buffer.output.write(data);
		} catch (IOException e) {
			Console.logError("writeBytes", e);
		}
		return this;
	}

	/**
	 * Shares the attributes table itself rather than a copy, so both packets see later changes.
	 */
	public final void copyRoutingFrom(Packet source) {
		this.handler = source.handler;
		this.channel = source.channel;
		this.attributes = source.attributes;
	}

	/**
	 * Fields are read in the same order writeTo writes them; the body buffer is told whether it
	 * holds child packets before it reads.
	 */
	public final void readFrom(DataInputStream stream) {
		try {
			type = stream.readByte();
			major = stream.readByte();
			minor = stream.readByte();
			status = stream.readByte();
			sessionId = stream.readInt();
			requestId = stream.readInt();
			sequence = stream.readShort();
			// the sender's timestamp is skipped
			stream.readShort();

			this.buffer.setIndexed(isRoot());
			this.buffer.readFrom(stream);
		} catch (Throwable thrown) {
			// Any failure, checked or not, leaves this method unwrapped and undeclared.
			throw sneakyThrow(thrown);
		}
	}

	public final void writeTo(DataOutputStream output) throws IOException {
		output.writeByte(type);
		output.writeByte(major);
		output.writeByte(minor);
		output.writeByte(status);
		output.writeInt(sessionId);
		output.writeInt(requestId);
		output.writeShort(sequence);
		// Only the low 16 bits of the send time go on the wire; the full value is kept in the
		// timestamp field.
		timestamp = System.currentTimeMillis();
		output.writeShort((short) timestamp);
		this.buffer.writeTo(output);
	}

	/**
	 * A root needs an ack if any child needs one; a root with no items falls back to its own flag.
	 */
	public final boolean isAckRequired() {
		Packet[] items = buffer.getItems();
		if (isRoot() && items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].needsAck) {
					return true;
				}
			}
			return false;
		} else {
			return needsAck;
		}
	}

	public final Packet markComplete() {
		status = 2;
		return this;
	}

	public final String getCommandCode() {
		// Example: major 3, minor 5, status 2 gives "3x5x2".
		return "" + major + "x" + minor + "x" + status;
	}

	public final String describe() {
		StringBuffer b = new StringBuffer(this.toString());
		Packet[] items = this.buffer.getItems();
		if (items != null) {
			int c = items.length;
			for (int i = 0; i < c; i++) {
				b.append("\n **").append(items[i]);
			}
		}
		return b.toString();
	}

	public final int getGroupCode() {
		// Packs major into the high byte. Bytes are signed, so major 1 and minor -1 give 256 - 1 =
		// 255.
		return (major << 8) + minor;
	}

	public final boolean isRoot() {
		return type == -1;
	}

	public final Packet send() {
		// Throws NullPointerException if no channel is set.
		this.channel.getSession().send(this);
		return this;
	}

	/**
	 * The read helpers return -1 (null for strings) after logging an I/O error, so -1 can mean a
	 * failed read as well as a real value.
	 */
	public final byte readByte() {
		byte value = -1;
		try {
			value = buffer.input.readByte();
		} catch (IOException e) {
			Console.logError("readByte", e);
		}
		return value;
	}

	public final short readShort() {
		short value = -1;
		try {
			value = buffer.input.readShort();
		} catch (IOException e) {
			Console.logError("readShort", e);
		}
		return value;
	}

	public final int readInt() {
		int value = -1;
		try {
			value = buffer.input.readInt();
		} catch (IOException e) {
			Console.logError("readInt", e);
		}
		return value;
	}

	public final String readString() {
		String value = null;
		try {
			value = buffer.input.readUTF();
		} catch (IOException e) {
			Console.logError("readUTF", e);
		}

		return value;
	}

	@Override
	public final String toString() {
		return new StringBuffer().append("cmd ").append(this.type).append(" ")
				.append(this.major).append(" ").append(this.minor).append(" ")
				.append(this.status).toString()
				+ " "
				+ this.sessionId
				+ " "
				+ this.requestId
				+ " "
				+ this.sequence
				+ " " + this.buffer;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
