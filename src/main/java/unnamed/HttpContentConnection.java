/*
 * Adds HTTP request setup and the response status to a content connection; setMethod can reject a
 * method with ProtocolException, and the others fail with IOException.
 */
package unnamed;

import java.io.IOException;
import java.net.ProtocolException;

/**
 * HTTP connection. The method and headers are set before the response code is read.
 */
public interface HttpContentConnection extends ContentConnection {
    public void setMethod(String method) throws ProtocolException;

    public void setHeader(String name, String value) throws IOException;

    public int getResponseCode() throws IOException;
}
