package unnamed;

import java.io.IOException;

/**
 * An action that may throw IOException for its caller to handle.
 */
public interface IoAction {
    void perform() throws IOException;
}
