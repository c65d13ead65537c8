/*
 * Holds a decoded Image, read from a stream or from a server packet. The minor version picks the
 * body format: 1 is a length-prefixed byte block given to Image.decodeBytes, and 2 is handed
 * straight to Image.decodeImage. The stream constructor sets version 2 and reads at once. create
 * only records the name so the model can be loaded later, and handle forces version 1 for packet
 * data.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ModelResource extends ResourceModel
{
	private Image model;

	private ModelResource()
	{
	}

	private ModelResource(InputStream inputstream)
	{
		minorVersion = 2;
		load(inputstream, false);
	}

	public static ModelResource create(String s)
	{
		ModelResource resource = new ModelResource();
		resource.modelName = s;
		return resource;
	}

	@Override
	public final int getStartMarker()
	{
		return -1991225785;
	}

	@Override
	protected final void readBody(DataInputStream datainputstream)
	{
		try
		{
			// Any other minor version leaves model unchanged.
			switch (minorVersion)
			{
			case 1: // '\001'
				byte bytes[] = readBytes(datainputstream, datainputstream.readInt());
				model = Image.decodeBytes(bytes, bytes.length);
				break;

			case 2: // '\002'
				model = Image.decodeImage(datainputstream);
				break;
			}
		}
		catch (Throwable throwable) { throw rethrow(throwable); }
	}

	@Override
	protected final void load(InputStream inputstream, boolean flag)
	{
		// The flag is not used here; a plain InputStream is wrapped so readBody can use
		// DataInputStream reads.
		loadTime = System.currentTimeMillis();
		readBody(inputstream instanceof DataInputStream ? (DataInputStream)inputstream : new DataInputStream(inputstream));
	}

	@Override
	public final boolean handle(Packet packet)
	{
		try
		{
			DataInputStream datainputstream = packet.buffer.input;
			// Packet bodies use the length-prefixed layout, so the version is forced to 1 before
			// reading.
			minorVersion = 1;
			readBody(datainputstream);
		}
		catch (Exception exception)
		{
			// The error is logged with the model name and then swallowed, and the packet is still
			// reported as handled.
			Console.logError((new StringBuffer("\u4ECE\u670D\u52A1\u5668\u83B7\u5F97Model ")).append(modelName).append("\u89E3\u6790\u5F02\u5E38").toString(), exception);
		}
		return true;
	}

	@Override
	public final Image getImageObject()
	{
		return model;
	}

	@Override
	public final int getEndMarker()
	{
		return 1229278788;
	}

	public ModelResource(InputStream inputstream, byte b)
	{
		this(inputstream);
	}

	// reads exactly length bytes, growing the buffer only as data arrives
	private static byte[] readBytes(DataInputStream in, int length)
		throws IOException
	{
		if (length < 0)
			throw new IOException("Invalid data length " + length);
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte buffer[] = new byte[8192];
		int remaining = length;
		while (remaining > 0)
		{
			int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
			// If the stream ends early this throws EOFException rather than returning a short
			// array; a length of 10000 reads 8192 bytes, then 1808.
			if (n < 0)
				throw new EOFException();
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	// rethrows a checked throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable)
		throws T
	{
		// Never returns normally; the RuntimeException return type only lets callers write throw
		// rethrow(t), so the compiler sees that branch end.
		throw (T)throwable;
	}
}
