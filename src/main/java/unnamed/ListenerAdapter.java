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
    public final void onStart() {
        target.reload();
    }

    @Override
    public final void onResume() {
        target.reload();
    }

    @Override
    public final void onStop() {
        target.reload();
    }
}
