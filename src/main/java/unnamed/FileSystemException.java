/*
 * Checked exception whose message comes from a fixed table by error code, or is built by putting
 * the matching table entry in front of a wrapped IOException or ImageException.
 */
package unnamed;

import java.io.IOException;

public final class FileSystemException extends Exception
{

	private static final String[] messages = {
		"File system error.",
		"File system not found.",
		"File system not mounted.",
		"File system already exists.",
		"File system is full.",
		"File system is corrupted.",
		"Bad file system name.",
		"Bad path.",
		"Bad file / directory name.",
		"Path not found.",
		"File not found.",
		"File / directory already exists.",
		"Path is not empty.",
		"Can't delete root directory.",
		"RecordStore related error:",
		"InputOutput related error:"
	};
//--------------------------------------------------------------------------
	public FileSystemException(int errorCode)
	{
		// Codes outside 0 to 15 use entry 0, so 16 or -1 both yield "File system error.".
		super(errorCode >= 0 && errorCode <= 15 ? messages[errorCode] : messages[0]);
	}

	public FileSystemException(IOException ioException)
	{
		// Entry 15 is the input/output prefix, followed by the cause's toString; only the text is
		// kept, not the cause object.
		super(new StringBuffer()
			  .append(messages[15])
			  .append(ioException.toString()).toString());
	}

	public FileSystemException(ImageException recordStoreException)
	{
		// An ImageException is reported under the record-store prefix, entry 14.
		super(new StringBuffer()
			  .append(messages[14])
			  .append(recordStoreException.toString()).toString());
	}

}
