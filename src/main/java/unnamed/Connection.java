/*
 * Contract for a closable connection whose close can fail with an IOException.
 */
package unnamed;

import java.io.IOException;

/**
 * A connection; close may throw IOException for its caller to handle.
 */
public interface Connection {
    void close() throws IOException;
}
