package unnamed;

/**
 * Marker of a device plugin class (loaded by name by DeviceLoader).
 */
public interface Device {
}
