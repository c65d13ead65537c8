/*
 * Base node of the record file system that ties a name and record id to its owning file system,
 * directory and parent, and checks that the file system is still open before use.
 */
package unnamed;

/*
 * Class FileNode
 * extends Object
 */
class FileNode
{

	protected FileNode(RecordFileSystem fileSystem,
					   DirectoryNode directory,
					   FileNode parent,
					   String name,
					   int recordId)
	{
		this.fileSystem = fileSystem;
		this.directory = directory;
		this.parent = parent;
		this.name = name;
		this.recordId = recordId;
	}
//--------------------------------------------------------------------------
	protected RecordFileSystem fileSystem;
	protected DirectoryNode directory;
	protected FileNode parent;
	protected String name;
	protected int recordId;
//--------------------------------------------------------------------------
	protected final void checkOpen() throws FileSystemException
	{
		// Code 2 is the not-mounted message; a cleared node fails here because its file system is
		// null.
		if (fileSystem == null || !fileSystem.isOpen()) throw new FileSystemException(2);
	}

	protected final void clear()
	{
		// Drops every reference so the node no longer reaches its file system, and resets recordId
		// to 0.
		fileSystem = null;
		directory = null;
		parent = null;
		name = null;
		recordId = 0;
	}
}
