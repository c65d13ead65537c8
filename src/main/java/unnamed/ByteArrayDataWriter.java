/*
 * Builds a byte array of big-endian ints and length-prefixed modified-UTF-8 strings through a
 * DataOutputStream aimed at this object, rethrowing IOException as FileSystemException; the bytes
 * are then taken with toByteArray.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ByteArrayDataWriter extends ByteArrayOutputStream
{

	private DataOutputStream dataOut;
//--------------------------------------------------------------------------
	public ByteArrayDataWriter()
	{
		super();
		dataOut = new DataOutputStream(this);
	}
//--------------------------------------------------------------------------
	public final void writeInt(int v) throws FileSystemException
	{
		try {
			dataOut.writeInt(v);
		}
		catch (IOException ex) {
			throw new FileSystemException(ex);
		}
	}

	public final void writeString(String v) throws FileSystemException
	{
		try {
			// A string whose encoding exceeds 65535 bytes fails with an IOException, which is
			// rethrown wrapped.
			dataOut.writeUTF(v);
		}
		catch (IOException ex) {
			throw new FileSystemException(ex);
		}
	}

	@Override
	public final void write(byte[] data)
	{
		// Delegates to the three-argument write, which declares no IOException; null data throws
		// NullPointerException.
		write(data, 0, data.length);
	}
}
