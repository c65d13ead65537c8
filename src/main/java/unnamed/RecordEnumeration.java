package unnamed;

/**
 * The records of a store, in list order.
 */
public interface RecordEnumeration {
    /**
     * Reads the records again from the store.
     */
    void reload();
}
