/*
 * Hierarchical file system kept in one record store, with the root directory held as a record and
 * paths such as "/a/b/file" resolved by walking DirectoryNode children from that root. open loads
 * an existing store's root, while create makes a new store and adds an empty root record. Nodes
 * then read and replace records through the protected methods here, and store errors are
 * translated into FileSystemException codes.
 */
package unnamed;

/*
 * Class RecordFileSystem
 * extends Object
 */
public final class RecordFileSystem
{

	private RecordFileSystem(String name, boolean create) throws FileSystemException
	{
		// A null name or one longer than 32 characters fails with code 6 before any store is
		// opened.
		if (name != null && name.length() <= 32) {
			recordStore = openStore(name, create);
			rootDirectory = DirectoryNode.createRoot(this);
			if (create) {
				// A new store gets the empty root record added; an existing one has its root
				// loaded.
				addRecord(DirectoryNode.createEmptyRoot());
			} else {
				rootDirectory.load();
			}
		} else {
			throw new FileSystemException(6);
		}
	}
//--------------------------------------------------------------------------
	private RecordStoreBase recordStore = null;
	private DirectoryNode rootDirectory = null;
//--------------------------------------------------------------------------
	private static RecordStoreBase openStore(String name, boolean create) throws FileSystemException
	{
		// In create mode an existing store is refused with code 3; otherwise not-found maps to
		// code 1 and a full store to code 4.
		if (!create || !storeExists(name)) {
			try {
				return RecordStoreBase.open(name, create);
			}
			catch (LayoutException rse) {
				throw new FileSystemException(1);
			}
			catch (RecordStoreFullException ex) {
				throw new FileSystemException(4);
			}
			catch (ImageException ex) {
				throw new FileSystemException(ex);
			}
		} else {
			throw new FileSystemException(3);
		}
	}

	private FileNode resolvePath(String path, boolean dirMode) throws FileSystemException
	{
		int nodesCount;
		if (recordStore == null) {
			throw new FileSystemException(2);
		}
		// A null or relative path gives code 7; an empty string fails in charAt with
		// StringIndexOutOfBoundsException.
		if (path == null || path.charAt(0) != '/') {
			throw new FileSystemException(7);
		}
		String pathToken = String.valueOf('/');
		String result[] = null;
		if (path != null && pathToken != null) {
			int strLen = path.length();
			int tokenLen = pathToken.length();
			nodesCount = 0;
			int cursor = 0;
			// Counts separators to size the array, then cuts between them, so "/a/b" gives ["",
			// "a", "b"] and "/" gives ["", ""].
			for (; (cursor = path.indexOf(pathToken, cursor)) >= 0; cursor += tokenLen) {
				nodesCount++;
			}
			result = new String[nodesCount + 1];
			nodesCount = 0;
			int lastCursor = -tokenLen;
			cursor = path.indexOf(pathToken, 0);
			for (; cursor >= 0; cursor = path.indexOf(pathToken, cursor + tokenLen)) {
				result[nodesCount++] = path.substring(lastCursor + tokenLen, cursor);
				lastCursor = cursor;
			}
			result[nodesCount] = path.substring(lastCursor + tokenLen, strLen);
		} else {
			result = null;
		}
		DirectoryNode dir = rootDirectory;
		nodesCount = result.length;
		FileNode childNode = null;
		// The bare root path resolves only in directory mode; asking for it as a file gives code
		// 10.
		if (nodesCount == 2 && result[1].length() == 0) {
			if (dirMode) {
				childNode = rootDirectory;
			} else {
				throw new FileSystemException(10);
			}
		} else {
			// Segments after the leading empty one are resolved as directories up to the last,
			// which is looked up as a directory or a file per dirMode.
			for (int i = 1; i < nodesCount - 1; i++) {
				childNode = dir.getChild(result[i], true);
				dir = (DirectoryNode) childNode;
			}
			childNode = dir.getChild(result[nodesCount - 1], dirMode);
		}
		return childNode;
	}
//--------------------------------------------------------------------------
	public static boolean storeExists(String name)
	{
		boolean result = false;
		try {
			// Any failure to open without creating, a missing store included, counts as absent.
			RecordStoreBase rs = openStore(name, false);
			rs.close();
			result = true;
		}
		catch (Exception e) {
		}
		return result;
	}

	public static RecordFileSystem open(String name) throws FileSystemException
	{
		return new RecordFileSystem(name, false);
	}

	public static RecordFileSystem create(String name) throws FileSystemException
	{
		return new RecordFileSystem(name, true);
	}
	//--------------------------------------------------------------------------

	protected final int addRecord(byte[] so) throws FileSystemException
	{
		try {
			// Returns the id of the new record.
			return recordStore.addRecord(so, so.length);
		}
		catch (RecordStoreFullException rsfe) {
			throw new FileSystemException(4);
		}
		catch (ImageException rse) {
			throw new FileSystemException(rse);
		}
	}

	public final RecordFile getFile(String path) throws FileSystemException
	{
		return (RecordFile) resolvePath(path, false);
	}

	protected final void replaceRecord(int recordId, byte[] data) throws FileSystemException
	{
		try {
			String name = recordStore.getName();
			// The store is closed and reopened under the same name before the update.
			recordStore.close();
			recordStore = RecordStoreBase.open(name, false);
		}
		catch (ImageException ex) {
			throw new FileSystemException(ex);
		}
		try {
			// Overwrites the whole record; UnsupportedImageException maps to code 5.
			recordStore.updateRecord(recordId, data, data.length);
		}
		catch (RecordStoreFullException rsfe) {
			throw new FileSystemException(4);
		}
		catch (UnsupportedImageException rsnoe) {
			throw new FileSystemException(5);
		}
		catch (ImageException ex) {
			throw new FileSystemException(ex);
		}

	}

	protected final boolean isOpen()
	{
		return recordStore != null;
	}

	protected final byte[] readRecord(int recordId) throws FileSystemException
	{
		try {
			byte[] data = recordStore.readRecord(recordId);
			// Null record data is returned as an empty array.
			if (data == null) {
				return new byte[0];
			}
			return data;
		}
		catch (UnsupportedImageException rsnoe) {
			throw new FileSystemException(5);
		}
		catch (ImageException rse) {
			throw new FileSystemException(rse);
		}
	}

	public final DirectoryNode getDirectory(String path) throws FileSystemException
	{
		return (DirectoryNode) resolvePath(path, true);
	}

	protected final void deleteRecord(int recordId) throws FileSystemException
	{
		try {
			recordStore.deleteRecord(recordId);
		}
		catch (UnsupportedImageException rsnoe) {
			throw new FileSystemException(5);
		}
		catch (ImageException rse) {
			throw new FileSystemException(rse);
		}
	}

	public final boolean fileExists(String path)
	{
		boolean result = false;
		try {
			// Only FileSystemException counts as absence; other runtime exceptions still
			// propagate.
			getFile(path);
			result = true;
		}
		catch (FileSystemException imge) {
		}
		return result;
	}

	public final RecordFile createFile(String path) throws FileSystemException
	{
		String absolutePath = path;
		// Relative paths are made absolute, so "docs/a.txt" becomes "/docs/a.txt".
		if (!absolutePath.startsWith("/")) {
			absolutePath = new StringBuffer()
				.append('/')
				.append(absolutePath).toString();
		}
		DirectoryNode walkingRoot = rootDirectory;
		int oldPos = 1;
		int curPos = absolutePath.indexOf("/", 1);
		// Each segment between slashes is opened as a subdirectory, or created when opening fails;
		// for "/docs/a.txt" only "docs" is visited.
		while (oldPos != -1 && curPos != -1) {
			String str = absolutePath.substring(oldPos, curPos);
			try {
				walkingRoot = walkingRoot.getSubdirectory(str);
			}
			catch (FileSystemException ex) {
				walkingRoot = walkingRoot.createSubdirectory(str);
			}
			// next segment starts right after the separator
			oldPos = curPos + 1;
			curPos = absolutePath.indexOf("/", curPos + 1);
		}
		String fileName = absolutePath.substring(absolutePath.lastIndexOf('/') + 1);
		// An existing entry with the same name is deleted first, so openFile gets a free name.
		if (walkingRoot.exists(fileName)) {
			walkingRoot.delete(fileName);
		}
		return walkingRoot.openFile(fileName);
	}
}
