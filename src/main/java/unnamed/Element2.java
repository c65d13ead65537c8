package unnamed;

/**
 * Marker extension of Connection.
 */
public interface Element2 extends Connection {
}
