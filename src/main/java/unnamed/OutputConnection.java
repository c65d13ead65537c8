/*
 * Adds to Connection the opening of a DataOutputStream, which may throw IOException.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Connection that also provides an output stream.
 */
public interface OutputConnection extends Connection {

	public DataOutputStream openOutputStream() throws IOException;
}
