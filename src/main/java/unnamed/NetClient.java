package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One server session. Packets given to send() are queued and go out on the session's own thread:
 * type 0 and 1 over HTTP (HttpConnection, 1 through the CMWAP proxy), type 2 over a socket
 * (SocketConnection). Both directions use the same frame: int 1051311605, int length, then the
 * packet bytes xor-ed with XOR_KEY (left plain when protocolVersion is -1). A received packet with
 * the sequence of a sent one is its reply: it takes over the request's handler, and is handed to
 * that handler or else to the processor (accepts for types below 0, handle for the rest).
 */
public abstract class NetClient implements Runnable {
    /**
     * The key repeats every four bytes: byte i of a packet is xor-ed with key[i % 4].
     */
    static final byte[] XOR_KEY = { (byte) 0x5a, (byte) 0x3c, (byte) 0x96, (byte) 0x69 };

    protected DataInputStream input;
    protected DataOutputStream output;
    String name;
    String address;
    int type;
    boolean running;
    PacketListener listener;
    public byte protocolVersion = 2;
    public int maxBatch = 1;
    // written raw right after the socket connects
    byte[] pendingData;
    // packets queued by send and not written yet
    final Vector pending = new Vector();
    // written packets whose reply is still to come
    private final Vector awaiting = new Vector();
    private PacketHandler processor;

    public static NetClient create(int type) {
        // Every type other than 2, not only 0 and 1, gets an HttpConnection.
        NetClient client = (type == 2) ? (NetClient) new SocketConnection() : new HttpConnection();
        client.type = type;
        return client;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setListener(PacketListener listener) {
        this.listener = listener;
    }

    public final void setSessionKey(byte[] key) {
        this.pendingData = key;
    }

    public final void setProcessor(PacketHandler processor) {
        this.processor = processor;
    }

    /**
     * True while a packet that needs an ack is queued or written without its reply.
     */
    public final boolean isWaiting() {
        // Each queue is scanned under its own lock, pending first and then awaiting.
        synchronized (this.pending) {
            for (int i = 0; i < this.pending.size(); i++) {
                if (((Packet) this.pending.elementAt(i)).isAckRequired()) {
                    return true;
                }
            }
        }
        synchronized (this.awaiting) {
            for (int i = 0; i < this.awaiting.size(); i++) {
                if (((Packet) this.awaiting.elementAt(i)).isAckRequired()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Queues the packet and starts the session thread when it is not running.
     */
    public final void send(Packet packet) {
        this.pending.addElement(packet);
        // Testing and setting running under the pending lock lets only one caller start a thread
        // while the session is idle.
        synchronized (this.pending) {
            if (!this.running) {
                this.running = true;
                new Thread(this).start();
            }
        }
        // This is called on every send, not only when a thread starts. The listener must be set
        // before the first send.
        this.listener.onConnected();
    }

    public void close() {
        this.running = false;
        onClose();
        // With both queues emptied, isWaiting returns false after close.
        this.pending.removeAllElements();
        this.awaiting.removeAllElements();
        this.listener.onDisconnected();
    }

    /**
     * Writes raw bytes (a new session key) into the open connection.
     */
    public final synchronized void writeBytes(byte[] data) {
        // Failures go to the listener and are not thrown. Writes share this object's lock with
        // writeMessage, so raw bytes never land inside a frame.
        try {
            this.output.write(data);
            this.output.flush();
        } catch (Exception exception) {
            this.listener.onError(exception, "sendException", this.name + "发送数据异常,请尝试重新连接");
        }
    }

    /**
     * Every written packet that needs an ack or names a handler waits for its reply.
     */
    protected Packet transmit(Packet packet) {
        Packet[] items = packet.buffer.getItems();
        // Each child of a root waits on its own, because dispatch matches replies by the child's
        // sequence.
        if (packet.isRoot() && items != null) {
            for (int i = 0; i < items.length; i++) {
                await(items[i]);
            }
        } else {
            await(packet);
        }
        return packet;
    }

    private void await(Packet packet) {
        // A packet that needs no ack and names no handler is never awaited, so a reply to it gets
        // no routing from dispatch.
        if (packet.isAckRequired() || packet.handler != null) {
            this.awaiting.addElement(packet);
        }
    }

    /**
     * Reached when the subclass gave up connecting.
     */
    public boolean handleConnectFailure() {
        this.running = false;
        this.listener.onError(null, "noConnect", this.name + "无法建立与服务器连接");
        // This always returns false.
        return false;
    }

    protected abstract void onClose();

    protected final synchronized void writeMessage(Packet packet) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        packet.writeTo(new DataOutputStream(bytes));
        // The xor changes the fresh byte array in place and keeps its length, so data.length is
        // the payload size.
        byte[] data = xorCrypt(bytes.toByteArray(), XOR_KEY, this.protocolVersion);
        // The frame is a marker int, then the payload length, then the payload. writeInt is
        // big-endian.
        this.output.writeInt(1051311605);
        this.output.writeInt(data.length);
        this.output.write(data);
        this.output.flush();
    }

    /**
     * HTTP: writes up to maxBatch queued packets (several as one root) and returns the reply.
     */
    final Packet sendNext() {
        Packet[] items;
        synchronized (this.pending) {
            // maxBatch must be at least 1. With 0, a non-empty queue returns null as if it were
            // empty.
            int count = Math.min(this.pending.size(), this.maxBatch);
            if (count == 0) {
                return null;
            }
            items = new Packet[count];
            for (int i = 0; i < count; i++) {
                // Always taking index 0 sends the oldest packets first and keeps their order
                // inside a bundle.
                items[i] = (Packet) this.pending.elementAt(0);
                this.pending.removeElementAt(0);
            }
        }
        Packet packet = (items.length == 1) ? items[0] : PacketChannel.bundle(items);
        Packet reply = transmit(packet);
        if (reply == null) {
            // the failure was reported; no reply will come for these
            for (int i = 0; i < items.length; i++) {
                this.awaiting.removeElement(items[i]);
            }
        }
        this.listener.onSent(packet);
        return reply;
    }

    /**
     * Socket: writes every queued packet.
     */
    final void sendPending() {
        // Unlike sendNext, this drains the whole queue regardless of maxBatch.
        while (!this.pending.isEmpty()) {
            Packet packet = (Packet) this.pending.elementAt(0);
            this.pending.removeElementAt(0);
            transmit(packet);
            this.listener.onSent(packet);
        }
    }

    /**
     * Matches a received packet (each child of a root) to the written packet with its sequence.
     */
    final void dispatch(Packet packet) {
        Packet[] items = packet.buffer.getItems();
        if (packet.isRoot() && items != null) {
            for (int i = 0; i < items.length; i++) {
                dispatch(items[i]);
            }
            return;
        }
        Packet request = null;
        synchronized (this.awaiting) {
            // Only the oldest awaited packet with an equal sequence is matched and removed. A
            // duplicate sequence waits for the next reply.
            for (int i = 0; i < this.awaiting.size(); i++) {
                Packet sent = (Packet) this.awaiting.elementAt(i);
                if (sent.sequence == packet.sequence) {
                    this.awaiting.removeElementAt(i);
                    request = sent;
                    break;
                }
            }
        }
        if (request != null) {
            // The reply takes the request's handler, so deliver routes it to that handler.
            packet.copyRoutingFrom(request);
            // The listener gets onSent for the request again, now that its reply has arrived.
            this.listener.onSent(request);
        }
    }

    /**
     * Hands a received packet (each child of a root) to the listener and to its handler.
     */
    final void deliver(Packet packet) {
        Packet[] items = packet.buffer.getItems();
        if (packet.isRoot() && items != null) {
            for (int i = 0; i < items.length; i++) {
                deliver(items[i]);
            }
            return;
        }
        this.listener.onReceived(packet);
        // A packet without its own handler needs a processor set, or this call fails with a
        // NullPointerException.
        PacketHandler handler = (packet.handler != null) ? packet.handler : this.processor;
        // Negative packet types go to accepts; zero and above go to handle.
        if (packet.type < 0) {
            handler.accepts(packet);
        } else {
            handler.handle(packet);
        }
    }

    /**
     * Xors data in place with the key repeated; a version of -1 leaves it plain.
     */
    static byte[] xorCrypt(byte[] data, byte[] key, int version) {
        // Xor is its own inverse, so the same call encodes outgoing bytes and decodes incoming
        // ones.
        if (version != -1) {
            for (int i = 0; i < data.length; i++) {
                data[i] ^= key[i % key.length];
            }
        }
        return data;
    }
}
