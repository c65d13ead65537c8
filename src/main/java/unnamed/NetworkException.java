package unnamed;

import java.io.IOException;

/**
 * Thrown when no handler is found for a URL (its scheme is not supported).
 */
public class NetworkException extends IOException {
    public NetworkException(String url) {
        // The unsupported URL becomes the exception message.
        super(url);
    }
}
