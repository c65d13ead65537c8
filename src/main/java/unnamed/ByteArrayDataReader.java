/*
 * Reads big-endian ints and modified-UTF-8 strings from a byte array by layering a DataInputStream
 * over itself, rethrowing each IOException as a FileSystemException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ByteArrayDataReader extends ByteArrayInputStream
{

	private DataInputStream dataIn;
//--------------------------------------------------------------------------
	public ByteArrayDataReader(byte[] data)
	{
		super(data);
		// The DataInputStream reads from this object, so every read advances the position of the
		// inherited buffer.
		dataIn = new DataInputStream(this);
	}
//--------------------------------------------------------------------------
	public final int readInt() throws FileSystemException
	{
		int v = 0;
		try {
			v = dataIn.readInt();
		}
		catch (IOException ex) {
			throw new FileSystemException(ex);
		}
		return v;
	}

	public final String readString() throws FileSystemException
	{
		String s = null;
		try {
			// Expects the two-byte length prefix that ByteArrayDataWriter.writeString produces.
			s = dataIn.readUTF();
		}
		catch (IOException ex) {
			throw new FileSystemException(ex);
		}
		return s;
	}
}
