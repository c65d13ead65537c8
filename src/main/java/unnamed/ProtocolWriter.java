package unnamed;

import java.net.SocketException;

/**
 * Runtime that can send a single command byte with an integer parameter.
 */
public interface ProtocolWriter extends ScriptRuntime {
    public void writeCommand(byte cmd, int param) throws SocketException;
}
