package unnamed;

/**
 * A virtual device: maps the game screen and input onto the real display.
 */
public interface DeviceCallback {
    /**
     * Sets up scaling and registers the device's input and draw handlers.
     */
    void initialize();

    /**
     * Removes the registered handlers.
     */
    void release();
}
