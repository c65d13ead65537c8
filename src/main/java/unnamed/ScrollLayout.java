/*
 * A container that shifts its children's painting by a drag-controlled offset along one axis.
 * offset and maxOffset are fixed-point fractions clamped to 0..FixedPoint.scale; a press records
 * the start point and offset, and each drag step turns pointer travel since then into a new
 * offset. maxOffset also sizes the proxy child through scrollBounds, and paintChildren translates
 * by offset times the content's hidden share.
 */
package unnamed;

public class ScrollLayout extends Component {

    private boolean vertical = false;

    private int startX = 0;
    private int startY = 0;
    private int startOffset = 0;

    private int maxOffset;
    private int offset;

    private boolean scrollable = true;

    private final LayoutParams scrollBounds = new LayoutParams(null, -1, -1);
    private final Component scrollChild = new ProxyNode(this);

    public ScrollLayout() {
        this(26);
    }

    public ScrollLayout(int wrapMode) {
        super(wrapMode);

        appendChild(scrollChild);
    }

    static LayoutParams getScrollBounds(ScrollLayout layout) {
        return layout.scrollBounds;
    }

    static boolean isScrollable(ScrollLayout layout) {
        return layout.scrollable;
    }

    @Override
    public final Component getChildAt(int index) {
        // Index 27 always returns the proxy child, whatever its place among the children.
        if (27 == index) {
            return scrollChild;
        }

        return super.getChildAt(index);
    }

    @Override
    public final boolean handleEventAt(byte type, int x, int y) {
        switch (type) {
            case 20: { // press: remember where the drag starts
                startX = x;
                startY = y;
                startOffset = offset;
                return true;
            }
            case 22: { // drag: map the pointer movement onto the offset
                Insets insets = getTotalInsets();
                // With vertical set, horizontal pointer travel and the inner width drive the
                // offset.
                if (vertical) {
                    int startSlide = getWidth() - insets.left - insets.right;
                    if (startSlide != 0) {
                        int delta = x - startX;
                        // dragMax is the track length times the hidden fraction (scale -
                        // maxOffset); dividing the drag distance by it makes a drag across that
                        // whole span change the offset by one full scale.
                        int dragMax = FixedPoint.multiply(startSlide, FixedPoint.scale - maxOffset);
                        int offsetDelta = FixedPoint.divide(delta, dragMax);

                        setOffset(startOffset + offsetDelta);
                        onValueChanged();
                    }
                } else {
                    int startSlide = getHeight() - insets.top - insets.bottom;
                    if (startSlide != 0) {
                        int delta = y - startY;
                        int dragMax = FixedPoint.multiply(startSlide, FixedPoint.scale - maxOffset);
                        int offsetDelta = FixedPoint.divide(delta, dragMax);

                        setOffset(startOffset + offsetDelta);
                        onValueChanged();
                    }
                }
                return true;
            }
        }

        return super.handleEventAt(type, x, y);
    }

    /**
     * Hook for subclasses, called after each drag step that moves the offset.
     */
    protected void onValueChanged() {
    }

    @Override
    public final boolean applyAttribute(int id, String value) {
        // Attribute 33 sets the axis, 14 the maximum and 12 the offset; other ids go to the
        // superclass.
        switch (id) {
            case 33: {
                boolean vertical = TileMap.parseBoolean(value);
                setVertical(vertical);
                return true;
            }
            case 14: {
                int max = FixedPoint.parse(value);
                setMaxOffset(max);
                return true;
            }
            case 12: {
                int offset = FixedPoint.parse(value);
                setOffset(offset);
                return true;
            }
        }

        return super.applyAttribute(id, value);
    }

    public final int getOffset() {
        return offset;
    }

    @Override
    protected final void paintChildren(Graphics g) {
        int ox = 0;
        if (vertical) {
            // Shift is offset × content size × (scale - maxOffset) in fixed point, so a full-scale
            // offset moves the content by its whole hidden part.
            ox = FixedPoint.multiply(offset, FixedPoint.multiply(getContentWidth(), FixedPoint.scale - maxOffset));
        }

        int oy = 0;
        if (!vertical) {
            oy = FixedPoint.multiply(offset, FixedPoint.multiply(getContentHeight(), FixedPoint.scale - maxOffset));
        }

        // The translation is undone after painting so later drawing is not shifted.
        g.translate(ox, oy);

        super.paintChildren(g);

        g.translate(-ox, -oy);
    }

    @Override
    public final LayoutStrategy getLayout() {
        return AnchorLayout.INSTANCE;
    }

    public final void setVertical(boolean vertical) {
        this.vertical = vertical;
        setMaxOffset(maxOffset);
    }

    /**
     * Clamps to 0..scale and, on a change, sizes the proxy child along the scroll axis with -1 for
     * the other dimension. scrollable is true only at the two extremes.
     */
    public final void setMaxOffset(int value) {
        int oldMax = maxOffset;
        maxOffset = Math.min(FixedPoint.scale, Math.max(0, value));
        if (maxOffset != oldMax) {
            if (vertical) {
                scrollBounds.packedWidth = maxOffset;
                scrollBounds.packedHeight = -1;
            } else {
                scrollBounds.packedWidth = -1;
                scrollBounds.packedHeight = maxOffset;
            }

            scrollable = maxOffset == FixedPoint.scale || maxOffset == 0;
            scrollChild.invalidate();
        }
    }

    /**
     * Clamps to 0..scale and invalidates only when the value actually changes.
     */
    public final void setOffset(int value) {
        int oldOffset = offset;
        offset = Math.min(FixedPoint.scale, Math.max(0, value));
        if (offset != oldOffset) {
            invalidate();
        }
    }
}
