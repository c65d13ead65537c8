package unnamed;

/**
 * Told when a record store's records change.
 */
public interface RecordObserver {
    /**
     * The calls carry no record, so a listener reads the store again to learn what changed.
     */
    void onRecordAdded();

    void onRecordUpdated();

    void onRecordDeleted();
}
