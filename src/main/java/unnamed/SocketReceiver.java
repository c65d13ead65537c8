/*
 * Reads framed packets from a SocketConnection on its own thread, which the constructor starts.
 * Every 100 ms it reads a marker int that must match a fixed value, then a length int and that
 * many bytes. It decodes the bytes with NetClient.xorCrypt for the connection's protocol version,
 * parses a Packet, and passes it to dispatch and then to deliver. stop clears pending, and the
 * loop ends at its next check of running.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

final class SocketReceiver implements Runnable
{
    private final SocketConnection connection;
    private boolean running;
    private Thread thread;
    
    public SocketReceiver(final SocketConnection connection) {
        this.connection = connection;
        this.running = true;
        (this.thread = new Thread(this)).start();
    }
    
    private Packet receivePacket() {
        Packet packet = null;
        try {
            // On a different marker the pass returns null, and the next pass reads the following
            // four bytes as a marker.
            if (this.connection.input.readInt() != 1051311605) {
                return null;
            }
        }
        catch (Exception ex) {
            Console.logError("客户端被迫断开连接", ex);
            this.connection.close();
            return null;
        }
        try {
            final int length = this.connection.input.readInt();
            final byte[] array = new byte[length];
            int n = 0;
            // a failed read ends the loop and the incomplete packet is discarded
            while (n != length) {
                Thread.yield();
                // read may return fewer bytes than asked, so the loop accumulates them. For length
                // 10, reads of 6 and then 4 fill the array.
                final int read = this.connection.input.read(array, n, length - n);
                if (read > 0) {
                    n += read;
                }
                else {
                    throw new EOFException();
                }
            }
            final byte[] decoded = NetClient.xorCrypt(array, NetClient.XOR_KEY, this.connection.protocolVersion);
            packet = new Packet(new DataInputStream(new ByteArrayInputStream(decoded)));
            this.connection.dispatch(packet);
        }
        catch (Exception ex) {
            // If dispatch throws, the packet built before it is still returned and delivered;
            // earlier failures return null.
            this.connection.listener.onError(ex, "receiveException", this.connection.name + "接收数据异常,请尝试重新连接");
        }
        return packet;
    }
    
    public final void stop() {
        if (this.connection.pending != null) {
            this.connection.pending.clear();
        }
        this.running = false;
        this.thread = null;
    }
    
    @Override
    public final void run() {
        while (this.running) {
            final Packet packet;
            try {
                Thread.sleep(100L);
                packet = this.receivePacket();
                if (packet == null) {
                    continue;
                }
            }
            catch (Exception ex) {
                this.connection.close();
                Console.logError("SocketReceiver.run", ex);
                continue;
            }
            this.connection.deliver(packet);
        }
    }
}
