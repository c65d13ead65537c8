package unnamed;

/**
 * Marker type for stream connections that carry content.
 */
public interface ContentConnection extends StreamConnection {
}
