/*
 * Adds setting a socket option, chosen by a byte code, on a two-way stream connection.
 */
package unnamed;

import java.net.SocketException;

/**
 * Stream connection over a socket, with its socket options.
 */
public interface SocketStreamConnection extends StreamConnection {
    public void setSocketOption(byte option, int value) throws SocketException;
}
