/*
 * Base for resources read from a framed binary stream: an optional start marker int, a header of
 * total length, UTF name, major version, flags and minor version, a body that may be compressed
 * and XOR-masked with the name, and an optional end marker. load drives this sequence and hands
 * the decoded body to the subclass's readBody; handle runs the same load on a packet's input, then
 * passes the model to ResourceCache and fires a one-shot listener. Constructing from a stream
 * loads at once, so readBody runs before the subclass's own field initializers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public abstract class ResourceModel implements PacketHandler {
    /**
     * Notified once after a successful packet load, then cleared.
     */
    private Transformer listener;

    public int imageWidth, imageHeight;

    public String modelName;
    /** Version Information */
    public byte majorVersion;

    /** 0x40: compressed, 0x20: xor encoded, low two bits: encoding mode */
    public byte flags;

    public byte minorVersion;
    public byte encodingMode = 0x2;
    public int totalLength;

    public long loadTime;

    private boolean stale = false;

    public ResourceModel() {}

    public ResourceModel(InputStream instream, boolean crcEnabled) {
        load(instream, crcEnabled);
    }


    /**
     * Model's start marker.
     */
    public abstract int getStartMarker();



    /**
     * Callback invoked after a load from the server.
     */
    public final void setListener(Transformer listener) {
        this.listener = listener;
    }

    /** Actual load operation - Implemented by subclasses. */
    protected abstract void readBody(DataInputStream dis) throws IOException;

    /**
     * Checked exceptions from readBody and the marker checks leave through sneakyThrow unwrapped,
     * so callers see the original exception type.
     */
    protected void load(InputStream instream, boolean crcEnabled) {
        try {
            loadTime = System.currentTimeMillis();

            DataInputStream dis = (instream instanceof DataInputStream) ? (DataInputStream) instream
                    : new DataInputStream(instream);
            if (crcEnabled) {
                int crc = dis.readInt(); // marker start
                if (crc != getStartMarker())
                    throw new Exception("非法开始标记 " + crc);
            }

            // The body is read in full before the end marker, which comes from the outer stream
            // right after it.
            readBody(decodeBody(dis));

            if (crcEnabled) {
                int marker = dis.readInt();
                if (marker != getEndMarker())
                    throw new Exception("非法结束标记 " + marker); // marker end
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public boolean handle(Packet packet) {
        try {
            try {
                // Waits 60 ms before parsing; an interrupt only ends the wait early.
                Thread.sleep(60L);
            } catch (InterruptedException e) {}
            load(packet.buffer.input, true);

            ResourceCache.INSTANCE.cacheModel(null, this);
            if (listener != null) {
                listener.transform(1, null);
                listener = null;
            }
        } catch (Exception e) {
            Console.logError("从服务器获得Model " + modelName + "解析异常", e);
        }
        // Every packet is reported handled, including ones that fail to parse.
        return true;
    }

    /**
     * Returns the Image object of this resource.
     *
     * <p>The base implementation throws; only image related resources provide one.
     */
    public Image getImageObject() {
        throw new RuntimeException(getClass().getName() + " 未实现getImage方法，可能不是与图片相关的资源");
    }

    public abstract int getEndMarker();

    protected final DataInputStream decodeBody(DataInputStream dis) throws IOException {
        totalLength = dis.readInt();
        modelName = dis.readUTF();
        majorVersion = dis.readByte();
        flags = dis.readByte();
        encodingMode = (byte) (flags & 0x3);

        minorVersion = dis.readByte();

        // Reads exactly the body size derived from the header just read, leaving the end marker
        // next in the stream.
        byte[] body = readExactly(dis, getBodyLength());

        if ((flags & 0x40) == 0x40) {
            // decompression the data
            body = Decompressor.decompress(body);
            // totalLength grows by the amount gained, so getBodyLength afterwards reports the
            // decompressed size; 50 bytes expanding to 120 adds 70.
            totalLength += body.length - getBodyLength();
        }
        if ((flags & 0x20) == 0x20) // xor encoding flag
        {
            // The mask is applied after decompression, cycling over the name's UTF-8 bytes; the
            // length check keeps the modulo from dividing by zero.
            byte[] modelName = this.modelName.getBytes("UTF-8");

            // xor encoding the data with the model name
            int i = -1;

            for (int len = body.length; ++i < len;) {
                if (modelName.length != 0) {
                    body[i] = (byte) (modelName[i % modelName.length] ^ body[i]);
                }
            }
        }
        return new DataInputStream(new ByteArrayInputStream(body));
    }

    @Override
    public final boolean accepts(Packet packet) {
        // Logs the model name and reports true for every packet.
        Console.logError("从服务器未获得Model " + modelName);

        return true;
    }

    /**
     * 这个Model中正文的长度.
     */
    public final int getBodyLength() throws UnsupportedEncodingException {
        // Subtracts the header sizes from totalLength: 8, 4 for the length int, 2 for the readUTF
        // prefix, the name's bytes and the three version and flag bytes; totalLength 100 with a
        // 3-byte name gives 100 - 8 - 4 - 2 - 3 - 3 = 80.
        return totalLength - 8
                - 4 -
                2 - modelName.getBytes("UTF-8").length - 1 - 1 - 1;
    }

    public final void resetLoadTime() {
        stale = false;
        loadTime = System.currentTimeMillis();
    }

    /**
     * toString method of AModel class
     *
     * @return a string object.
     */
    @Override
    public String toString() {
        return (new StringBuffer()).append("AModel ").append(modelName).append(" ").append(encodingMode).append(" ").append(0).toString();
    }

    /** Reads exactly {@code length} bytes, growing the buffer only as data arrives. */
    private static byte[] readExactly(DataInputStream dis, int length) throws IOException {
        // Memory grows with bytes actually received instead of being allocated from the header's
        // length up front; a length of 0 returns an empty array.
        if (length < 0)
            throw new IOException("Invalid body length " + length);
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = dis.read(chunk, 0, Math.min(remaining, chunk.length));
            // A stream ending early throws EOFException rather than returning a short body.
            if (n < 0)
                throw new EOFException();
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is unchecked at run time, so any Throwable is thrown unchanged while
        // the signature declares only T.
        throw (T) thrown;
    }
}
