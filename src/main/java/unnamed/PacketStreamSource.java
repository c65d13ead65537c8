package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * IoAction that also provides an output stream.
 */
public interface PacketStreamSource extends IoAction {

	public DataOutputStream openOutputStream() throws IOException;
}
