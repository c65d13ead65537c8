/*
 * One of the two markers a ScrollPane shows or hides by scroll position; its only behavior is
 * choosing a region role for "layout-data" from its owner's orientation.
 */
package unnamed;

public final class ScrollPaneLayout extends Component {
    private final ScrollPane owner;

    public ScrollPaneLayout(ScrollPane scrollPane, int typeId) {
        super(typeId);
        this.owner = scrollPane;
    }

    @Override
    protected final Object getDefaultProperty(String ns) {
        // Vertical panes put the first marker LEFT and the second FOOTER; other panes use HEADER
        // and RIGHT.
        return "layout-data".equals(ns)
                ? ScrollPane.isVertical(owner)
                ? (this == ScrollPane.getVerticalLayoutDataOf(owner))
                ? RegionRole.LEFT
                : RegionRole.FOOTER
                : (this == ScrollPane.getVerticalLayoutDataOf(owner))
                ? RegionRole.HEADER
                : RegionRole.RIGHT
                : super.getDefaultProperty(ns);
    }
}
