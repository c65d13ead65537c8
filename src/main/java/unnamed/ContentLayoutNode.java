/*
 * Serves as the scrolled content area of a ScrollPane. It shifts painting, hit testing and
 * absolute positions by the pane's scroll offsets, and after each layout it writes the viewport,
 * content and overscroll sizes back into the pane. All scroll state lives in the shared ScrollPane
 * and is read and written through its static accessors, so this node keeps no offsets of its own.
 * relayout runs super.relayout before it reads any sizes, and it ends with updateScrollStateOf
 * once the offsets are adjusted.
 */
package unnamed;

final class ContentLayoutNode extends Component {
    private final ScrollPane state;
    private final InlineLayout border2;

    ContentLayoutNode(ScrollPane sp) {
        super(37);
        state = sp;
        border2 = new InlineLayout(false, EdgeFlags.CENTER);
    }

    @Override
    public final Component hitTest(int x, int y) {
        // Converts a point in the visible area to content coordinates by adding the scroll
        // offsets. For example, x 10 with a vertical offset of 100 is tested at 110 against the
        // full content size.
        return hitTestIn(x + ScrollPane.getVerticalOffset(state),
                y + ScrollPane.getHorizontalOffset(state), getX(), getY(),
                ScrollPane.getVerticalContent(state), ScrollPane.getHorizontalContent(state));
    }

    @Override
    protected final void paintChildren(Graphics g) {
        // Moving the origin back by the offsets makes children draw at their scrolled positions.
        // The translate after painting restores the origin, so whatever paints next on this
        // Graphics is not shifted.
        g.translate(-ScrollPane.getVerticalOffset(state), -ScrollPane.getHorizontalOffset(state));
        super.paintChildren(g);
        g.translate(ScrollPane.getVerticalOffset(state), ScrollPane.getHorizontalOffset(state));
    }

    @Override
    public final LayoutStrategy getLayout() {
        return border2;
    }

    @Override
    public final EdgeFlags getAlign() {
        // Vertical panes align content at the top, and other panes align it at the left.
        return ScrollPane.isVertical(state) ? EdgeFlags.CENTER_TOP : EdgeFlags.CENTER_LEFT;
    }

    @Override
    public final int getAbsoluteX() {
        // Subtracting the offset keeps the absolute positions of children in step with what
        // paintChildren draws.
        return super.getAbsoluteX() - ScrollPane.getVerticalOffset(state);
    }

    @Override
    public final int getAbsoluteY() {
        return super.getAbsoluteY() - ScrollPane.getHorizontalOffset(state);
    }

    // Detaches every child but the scroll pane's top and bottom panels, which new children go
    // between.
    @Override
    public final void removeAll() {
        // Both panels are captured before super.removeAll detaches them, so they can be appended
        // again in the same order.
        Component topPanel = getFirstChild();
        Component bottomPanel = getLastChild();
        boolean keepPanels = state.isPanel(topPanel);
        super.removeAll();
        if (keepPanels) {
            appendChild(topPanel);
            appendChild(bottomPanel);
        }
    }

    @Override
    public final void relayout() {
        super.relayout();
        Insets insets = getTotalInsets();
        if (ScrollPane.isVertical(state)) {
            // In vertical mode the viewport is the content area's width, and the scrolled extent
            // is the preferred width at this node's width minus the left and right insets.
            ScrollPane.setVerticalViewport(state, state.contentArea.getContentWidth());
            ScrollPane.setVerticalContent(state,
                    state.contentArea.computeSize(getWidth()).width - insets.left - insets.right);
            ScrollPane.setHorizontalContent(state, state.contentArea.getContentHeight());
            // Overscroll is a quarter of the viewport; a viewport of 200 gives 50.
            ScrollPane.setOverscroll(state, ScrollPane.getVerticalViewport(state) / 4);
            // With auto-hide on and a relayout pending, the full content extent is passed to
            // scrollVerticalBy and the pending flag is cleared. Otherwise an offset past content
            // minus viewport (content 500, viewport 200, offset 350) leads to
            // scrollVerticalBy(300).
            if (ScrollPane.isAutoHide(state) && ScrollPane.needsRelayoutOf(state)) {
                ScrollPane.scrollVerticalBy(state, ScrollPane.getVerticalContent(state));
                ScrollPane.clearRelayoutFlag(state);
            } else if (ScrollPane.getVerticalOffset(state) > ScrollPane.getVerticalContent(state)
                    - ScrollPane.getVerticalViewport(state)) {
                ScrollPane.scrollVerticalBy(state, ScrollPane.getVerticalContent(state)
                        - ScrollPane.getVerticalViewport(state));
            }
        } else {
            // Mirrors the vertical branch using heights: the viewport comes from the content
            // height, and the scrolled extent is the preferred height minus the top and bottom
            // insets.
            ScrollPane.setHorizontalViewport(state, state.contentArea.getContentHeight());
            ScrollPane.setVerticalContent(state, state.contentArea.getContentWidth());
            ScrollPane.setHorizontalContent(state,
                    state.contentArea.computeSize(getWidth()).height - insets.top - insets.bottom);
            ScrollPane.setOverscroll(state, ScrollPane.getHorizontalViewportOf(state) / 4);
            if (ScrollPane.isAutoHide(state) && ScrollPane.needsRelayoutOf(state)) {
                ScrollPane.scrollHorizontalBy(state, ScrollPane.getHorizontalContent(state));
                ScrollPane.clearRelayoutFlag(state);
            } else if (ScrollPane.getHorizontalOffset(state) > ScrollPane.getHorizontalContent(
                    state) - ScrollPane.getHorizontalViewportOf(state)) {
                ScrollPane.scrollHorizontalBy(state, ScrollPane.getHorizontalContent(state)
                        - ScrollPane.getHorizontalViewportOf(state));
            }
        }
        // Runs once both extents and any offset change are in place.
        ScrollPane.updateScrollStateOf(state);
    }
}
