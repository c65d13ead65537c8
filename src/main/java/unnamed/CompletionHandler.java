/*
 * Component that watches child removals and calls moveSelection(true, true) on the list when the
 * removed child is the one readFlash returns; it reports no layout role and uses the anchor
 * layout.
 */
package unnamed;

/**
 * A Component that keeps the selection of an ItemList valid.
 */
final class CompletionHandler extends Component {
    private final ItemList list;

    CompletionHandler(ItemList list) {
        super(23);
        this.list = list;
    }

    @Override
    public final LayoutData getLayoutData() {
        return RegionRole.NONE;
    }

    @Override
    protected final void onChildRemoved(Component child) {
        if (child == list.readFlash()) {
            list.moveSelection(true, true);
        }
    }

    @Override
    public final LayoutStrategy getLayout() {
        return AnchorLayout.INSTANCE;
    }
}
