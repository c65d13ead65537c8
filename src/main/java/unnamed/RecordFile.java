/*
 * File node stored as a single record: write replaces the record's bytes and openDataInput wraps
 * them in a DataInputStream, each checking first that the file system is still open.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/*
 * Class RecordFile
 * extends FileNode
 */
public final class RecordFile extends FileNode
{

	protected RecordFile(RecordFileSystem fileSystem,
						 DirectoryNode directory,
						 FileNode parent,
						 String name,
						 int recordId)
	{
		super(fileSystem, directory, parent, name, recordId);
	}
//--------------------------------------------------------------------------
	public final void write(byte[] data) throws FileSystemException
	{
		checkOpen();
		fileSystem.replaceRecord(recordId, data);
	}

	public final DataInputStream openDataInput() throws FileSystemException
	{
		checkOpen();
		// An empty record yields a stream with no bytes, since readRecord turns null into an empty
		// array.
		byte[] data = fileSystem.readRecord(recordId);
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		return new DataInputStream(bais);
	}
}
