/*
 * Maps all three record callbacks onto one full reload of the RecordList given at construction, so
 * no change is applied individually.
 */
package unnamed;

/**
 * イベントごとに record list を再読み込みする adapter
 */
final class ListenerAdapter implements RecordObserver {
    private RecordList target;

    ListenerAdapter(RecordList list) {
        target = list;
    }

    @Override
    public final void onRecordAdded() {
        target.reload();
    }

    @Override
    public final void onRecordUpdated() {
        target.reload();
    }

    @Override
    public final void onRecordDeleted() {
        target.reload();
    }
}
