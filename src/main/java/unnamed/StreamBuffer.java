/*
 * Frames data as an int length followed by bytes, in one of two modes. In raw mode, whatever was
 * written through output is framed, and reading the frame back exposes the bytes through input. In
 * indexed mode, the buffer holds a count followed by each Packet's own encoding, and reading
 * refills the items array. reloadThroughStream round-trips this object through memory.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StreamBuffer {
    private Packet[] items;
    private boolean indexed;
    private int dataLength;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public DataOutputStream output = new DataOutputStream(buffer);
    public DataInputStream input;

    /**
     * Writes this object to memory and reads it back: raw output becomes readable from input, and
     * indexed packets are re-read in place. An IOException is logged, not thrown.
     */
    public final void reloadThroughStream() {
        try {
            ByteArrayOutputStream bapu = new ByteArrayOutputStream();
            DataOutputStream ddop = new DataOutputStream(bapu);
            this.writeTo(ddop);
            byte[] ffdsat = bapu.toByteArray();
            ByteArrayInputStream bapi = new ByteArrayInputStream(ffdsat);
            DataInputStream distream = new DataInputStream(bapi);
            this.readFrom(distream);
        } catch (IOException ex) {
            Console.logError("createDis", ex);
        }
    }

    public final void readFrom(DataInputStream input) throws IOException {
        if (!this.indexed) {
            // Raw mode reads the length, then exactly that many bytes; readFully throws
            // EOFException if fewer remain.
            this.dataLength = input.readInt();

            int bufferSize = this.dataLength;

            byte[] bytes = new byte[bufferSize];

            input.readFully(bytes);

            this.input = new DataInputStream(
                    new ByteArrayInputStream(bytes));

            // Closing a ByteArrayInputStream has no effect, so input stays readable.
            this.input.close();

        } else {
            this.dataLength = input.readInt();

            int length = input.readInt();

            // An existing array is reused, and the loop runs over its length rather than the count
            // just read.
            if (this.items == null) {
                this.items = new Packet[length];
            }

            int i = 0;

            for (int itemCount = this.items.length; i < itemCount; i++) {
                if (this.items[i] == null) {
                    this.items[i] = new Packet();
                }

                Thread.yield();
                this.items[i].readFrom(input);
            }
        }
    }

    public final void writeTo(DataOutputStream output) throws IOException {
        if (this.indexed && this.items != null) {

            // Resetting first makes the count and the packets replace any earlier output.
            this.buffer.reset();
            this.output.writeInt(this.items.length);

            int i = 0;

            for (int itemCount = this.items.length; i < itemCount; i++) {

                this.items[i].writeTo(this.output);
            }
        }

        this.output.close();
        // The frame is the buffer size and then the bytes, matching readFrom's readInt and then
        // readFully.
        output.writeInt(this.buffer.size());
        output.write(this.buffer.toByteArray());
    }

    public final void setIndexed(boolean indexed) {
        this.indexed = indexed;
    }

    public final void setItems(Packet[] items) {
        this.indexed = true;
        this.items = items;
    }

    public final Packet[] getItems() {
        return this.items;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public final String toString() {
        return "ct " + super.toString();
    }
}
