/*
 * Resource model whose body is an opaque byte array. The array is sized by the header's body
 * length and handed out again as a new in-memory data stream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ByteModel extends ResourceModel {
	private byte[] data;
	public ByteModel() {
	}
	public ByteModel(DataInputStream data, boolean compressed) {
		super(data,compressed);
	}
	public final int getStartMarker() {
		return 0x4253544D;
	}
	protected final void readBody(DataInputStream dis) throws IOException {
		data = new byte[getBodyLength()];
		// The body length comes from the header.
		dis.readFully(data);
	}
	/**
	 * When readLengths is set, one int is skipped before the body and one after it. The body
	 * passes through decodeBody before readBody sees it.
	 */
	protected final void load(InputStream is, boolean readLengths) {
		try {
			loadTime = (System.currentTimeMillis());
			DataInputStream dis = null;
			if (is instanceof DataInputStream) {
				dis = (DataInputStream) is;
			} else {
				dis = new DataInputStream(is);
			}
			if (readLengths) {
				dis.readInt();
			}
			dis = decodeBody(dis);
			readBody(dis);
			if (readLengths) {
				dis.readInt();
			}
		} catch (Throwable t) {
			// Any throwable, checked or not, leaves load unchanged instead of being wrapped.
			throw rethrow(t);
		}
	}
	public final int getEndMarker() {
		return 0x42454E44;
	}
	public final DataInputStream openStream() {
		// Each call returns a new stream positioned at the start, so callers read independently.
		return new DataInputStream(new ByteArrayInputStream(data));
	}
	// Rethrows any throwable unchanged without declaring checked exceptions.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
