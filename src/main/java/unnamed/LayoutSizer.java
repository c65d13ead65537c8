/*
 * Control that drives a ScrollPane's scrolling. Its default layout-data places it at RIGHT for
 * vertical panes and at FOOTER otherwise. onValueChanged passes the FixedPoint.multiply of the
 * control's offset and the scrollable range (content minus viewport) to the pane's scroll method
 * for its orientation.
 */
package unnamed;

final class LayoutSizer extends ScrollLayout {
    private final ScrollPane state;

    LayoutSizer(ScrollPane sp) {
        super(38);
        state = sp;
    }

    @Override
    protected final Object getDefaultProperty(String key) {
        // Only layout-data has an orientation-based default; other keys fall through to the
        // superclass.
        return "layout-data".equals(key) ? (ScrollPane.isVertical(state) ? RegionRole.RIGHT
                : RegionRole.FOOTER) : super.getDefaultProperty(key);
    }

    @Override
    public final int getTypeId() {
        return 26;
    }

    @Override
    protected final void onValueChanged() {
        if (ScrollPane.isVertical(state)) {
            ScrollPane.scrollVerticalBy(state, FixedPoint.multiply(getOffset(),
                    ScrollPane.getVerticalContent(state) - ScrollPane.getVerticalViewport(state)));
        } else {
            ScrollPane.scrollHorizontalBy(state, FixedPoint.multiply(getOffset(),
                    ScrollPane.getHorizontalContent(state) - ScrollPane.getHorizontalViewportOf(state)));
        }
    }
}
