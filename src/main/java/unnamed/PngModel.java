/*
 * Resource model that stores a PNG image as bare chunk bodies. The stream holds the header chunk
 * body, then optionally a palette and a transparency chunk, and finally the image data. Only the
 * lengths of the later chunks are stored. After rebuilding, the bytes are decoded into an Image
 * that getImageObject returns.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PngModel extends ResourceModel {
	private Image imageData;
	private static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
	private static final byte[] ihdrType = { 73, 72, 68, 82 };
	private static final byte[] plteType = { 80, 76, 84, 69 };
	private static final byte[] trnsType = { 116, 82, 78, 83 };
	private static final byte[] idatType = { 73, 68, 65, 84 };
	private static final byte[] iendChunk = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
	/**
	 * Lookup table for the CRC-32 that PNG uses for chunk checksums, filled once in the static
	 * block with the reflected polynomial.
	 */
	private static final int[] crcTable;
	static {
		crcTable = new int[256];
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 8; --k >= 0;) {
				if ((c & 1) != 0) {
					c = 0xedb88320 ^ (c >>> 1);
				} else {
					c = c >>> 1;
				}
			}
			crcTable[n] = c;
		}
	}
	/**
	 * Starts from all ones, folds in one byte per table lookup and returns the complement, as
	 * CRC-32 requires.
	 */
	private static final int crc32(byte[] buf, int offset, int bufLen) {
		int crc = -1;
		while (--bufLen >= 0) {
			crc = crcTable[(crc ^ buf[offset++]) & 0xff] ^ (crc >>> 8);
		}
		return ~crc;
	}
	private PngModel() {
	}
	public PngModel(DataInputStream data, boolean compressed) {
		super(data,compressed);
	}
	public static PngModel createNamed(String name) {
		PngModel png = new PngModel();
		png.modelName = name;
		return png;
	}
	public final int getStartMarker() {
		return 0x43504E47;
	}
	// Rebuilds a standard PNG file from the stored chunk bodies, adding chunk headers and CRCs.
	protected final void readBody(DataInputStream dis) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.write(pngSignature);
		// The header chunk body always has 13 bytes.
		dos.writeInt(13);
		dos.write(ihdrType);
		byte[] ihdr = new byte[13];
		dis.read(ihdr);
		dos.write(ihdr);
		// A PNG chunk CRC covers the type plus the data, not the length, so type and data are
		// joined before hashing.
		byte[] b = new byte[ihdrType.length + ihdr.length];
		System.arraycopy(ihdrType, 0, b, 0, ihdrType.length);
		System.arraycopy(ihdr, 0, b, ihdrType.length, ihdr.length);
		dos.writeInt(crc32(b, 0, b.length));
		int len = dis.readInt();
		// The first length belongs to the image data when it equals all remaining bytes; otherwise
		// it is a palette length. Example: with 500 bytes left and a length of 500 there is no
		// palette.
		boolean indexed = dis.available() != len;
		if (indexed) {
			dos.writeInt(len);
			dos.write(plteType);
			byte[] plte = new byte[len];
			dis.read(plte);
			dos.write(plte);
			b = new byte[plteType.length + plte.length];
			System.arraycopy(plteType, 0, b, 0, plteType.length);
			System.arraycopy(plte, 0, b, plteType.length, plte.length);
			dos.writeInt(crc32(b, 0, b.length));
			// A flag byte of 1 means a transparency chunk follows; any other value means none.
			boolean inbetweencase = dis.readByte() == 1;
			if (inbetweencase) {
				len = dis.readInt();
				dos.writeInt(len);
				dos.write(trnsType);
				byte[] trns = new byte[len];
				dis.read(trns);
				dos.write(trns);
				b = new byte[trnsType.length + trns.length];
				System.arraycopy(trnsType, 0, b, 0, trnsType.length);
				System.arraycopy(trns, 0, b, trnsType.length, trns.length);
				dos.writeInt(crc32(b, 0, b.length));
			}
			// After the optional chunks, the next int is the image data length.
			len = dis.readInt();
		}
		dos.writeInt(len);
		dos.write(idatType);
		byte[] idat = new byte[len];
		dis.read(idat);
		dos.write(idat);
		b = new byte[idatType.length + idat.length];
		System.arraycopy(idatType, 0, b, 0, trnsType.length);
		System.arraycopy(idat, 0, b, idatType.length, idat.length);
		dos.writeInt(crc32(b, 0, b.length));
		// The end chunk is written as a fixed 12-byte block with its CRC already included.
		dos.write(iendChunk);
		dos.close();
		baos.close();
		byte[] pngData = baos.toByteArray();
		// The rebuilt bytes are decoded at once, and only the resulting Image is kept.
		imageData = Image.decodeBytes(pngData, pngData.length);
	}
	@Override
	public final Image getImageObject() {
		return imageData;
	}
	public final int getEndMarker() {
		return 0x43454E44;
	}
}
