package unnamed;

/**
 * Decides whether a record is listed.
 */
public interface ItemFilter {
    /**
     * Takes no arguments; true keeps the record in the list.
     */
    boolean matches();
}
