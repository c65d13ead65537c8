package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/*
 * Class DirectoryNode
 * extends FileNode
 */
public final class DirectoryNode extends FileNode
{

	/**
	 * A directory is one record: an entry count, then per entry its name, a flag (1 directory,
	 * 0 file) and the record id of the entry. The root is the store's first record.
	 */
	private DirectoryNode(RecordFileSystem fileSystem,
						  DirectoryNode directory,
						  FileNode parent,
						  String name,
						  int recordId)
	{
		super(fileSystem, directory, parent, name, recordId);
	}
//--------------------------------------------------------------------------
	private static final int ROOT_RECORD_ID = 1;
	private final Vector names = new Vector();
	private final Vector directories = new Vector();
	private final Vector recordIds = new Vector();
//--------------------------------------------------------------------------
	static DirectoryNode createRoot(RecordFileSystem fileSystem)
	{
		// The root has no parent, an empty name, and always lives in record 1.
		return new DirectoryNode(fileSystem, null, null, "", ROOT_RECORD_ID);
	}

	static byte[] createEmptyRoot()
	{
		// Four zero bytes are the int entry count 0, which load reads first.
		return new byte[]{0, 0, 0, 0};
	}

	/**
	 * Reads the entries from the directory's record; a damaged record fails with code 5.
	 */
	final void load() throws FileSystemException
	{
		checkOpen();
		// The entries are cleared first, so a reload or a failed read leaves no stale entries
		// behind.
		names.removeAllElements();
		directories.removeAllElements();
		recordIds.removeAllElements();
		byte[] data = fileSystem.readRecord(recordId);
		// An empty record reads as an empty directory.
		if (data.length == 0) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				names.addElement(in.readUTF());
				// Any flag byte other than 1 reads as a file.
				directories.addElement(Boolean.valueOf(in.readByte() == 1));
				recordIds.addElement(Integer.valueOf(in.readInt()));
			}
		}
		catch (IOException ex) {
			// A record that is cut short, or a name that is not valid UTF, ends up here.
			throw new FileSystemException(5);
		}
	}

	private void save() throws FileSystemException
	{
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(names.size());
			for (int i = 0; i < names.size(); i++) {
				out.writeUTF((String) names.elementAt(i));
				out.writeByte(isDirectory(i) ? 1 : 0);
				out.writeInt(recordIdAt(i));
			}
			out.flush();
			// The whole record is rewritten on every change.
			fileSystem.replaceRecord(recordId, bytes.toByteArray());
		}
		catch (IOException ex) {
			throw new FileSystemException(ex);
		}
	}

	private boolean isDirectory(int index)
	{
		return ((Boolean) directories.elementAt(index)).booleanValue();
	}

	private int recordIdAt(int index)
	{
		return ((Integer) recordIds.elementAt(index)).intValue();
	}

	private static void checkName(String name) throws FileSystemException
	{
		// A name must not be null or empty and must not contain '/'.
		if (name == null || name.length() == 0 || name.indexOf('/') >= 0) {
			throw new FileSystemException(8);
		}
	}

	/**
	 * A missing entry, or one of the other kind, fails with code 9 for a directory and 10 for a
	 * file.
	 */
	final FileNode getChild(String name, boolean asDir) throws FileSystemException
	{
		checkOpen();
		// Lookup is by exact, case-sensitive name (String.equals).
		int index = names.indexOf(name);
		if (index < 0 || isDirectory(index) != asDir) {
			throw new FileSystemException(asDir ? 9 : 10);
		}
		if (asDir) {
			DirectoryNode child = new DirectoryNode(fileSystem, this, this, name, recordIdAt(index));
			// A child directory is loaded at once, so its entries are ready when it is returned.
			child.load();
			return child;
		}
		return new RecordFile(fileSystem, this, this, name, recordIdAt(index));
	}

	public final DirectoryNode getSubdirectory(String name) throws FileSystemException
	{
		return (DirectoryNode) getChild(name, true);
	}

	/**
	 * An entry of the same name fails with code 11.
	 */
	public final DirectoryNode createSubdirectory(String name) throws FileSystemException
	{
		checkOpen();
		checkName(name);
		if (exists(name)) {
			throw new FileSystemException(11);
		}
		// The record is added first so that its id is known. That id is then stored in the
		// parent's entry, which is saved at once.
		int id = fileSystem.addRecord(createEmptyRoot());
		names.addElement(name);
		directories.addElement(Boolean.TRUE);
		recordIds.addElement(Integer.valueOf(id));
		save();
		return new DirectoryNode(fileSystem, this, this, name, id);
	}

	public final boolean exists(String name)
	{
		return names.indexOf(name) >= 0;
	}

	/**
	 * Removes the entry and its records; a directory goes with everything under it.
	 */
	public final void delete(String name) throws FileSystemException
	{
		checkOpen();
		int index = names.indexOf(name);
		if (index < 0) {
			throw new FileSystemException(10);
		}
		if (isDirectory(index)) {
			DirectoryNode child = (DirectoryNode) getChild(name, true);
			// Everything under the directory is deleted before its own record.
			child.deleteAll();
		}
		fileSystem.deleteRecord(recordIdAt(index));
		// The three vectors stay index-aligned, so an entry is removed from all of them together.
		names.removeElementAt(index);
		directories.removeElementAt(index);
		recordIds.removeElementAt(index);
		save();
	}

	private void deleteAll() throws FileSystemException
	{
		// Deletes records only; this node's own vectors keep their entries.
		for (int i = 0; i < names.size(); i++) {
			if (isDirectory(i)) {
				((DirectoryNode) getChild((String) names.elementAt(i), true)).deleteAll();
			}
			fileSystem.deleteRecord(recordIdAt(i));
		}
	}

	/**
	 * Deletes this directory from its parent; the root cannot be deleted (code 13).
	 */
	public final void delete() throws FileSystemException
	{
		// Only the root has no directory, because every other node is made with its parent as
		// directory.
		if (directory == null) {
			throw new FileSystemException(13);
		}
		directory.delete(name);
		clear();
	}

	/**
	 * Returns the named file, creating it empty if there is none; a directory of that name fails
	 * with code 11.
	 */
	public final RecordFile openFile(String name) throws FileSystemException
	{
		checkOpen();
		checkName(name);
		int index = names.indexOf(name);
		if (index >= 0) {
			if (isDirectory(index)) {
				throw new FileSystemException(11);
			}
			return new RecordFile(fileSystem, this, this, name, recordIdAt(index));
		}
		// A new file starts as an empty record.
		int id = fileSystem.addRecord(new byte[0]);
		names.addElement(name);
		directories.addElement(Boolean.FALSE);
		recordIds.addElement(Integer.valueOf(id));
		save();
		return new RecordFile(fileSystem, this, this, name, id);
	}
}
