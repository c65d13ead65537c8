/*
 * Places the visible children of a container one after another along a row or a column, and
 * measures that row for the container's preferred size. Both measure and arrange go through
 * computeLayout. Its first pass asks every child for a size and links the returned Dimension
 * objects through their next field. measure then writes the padded size into the caller's
 * Dimension, while arrange walks the same chain and calls setBounds on each child. The container's
 * own alignment places the whole block inside the insets, and the alignment field places each
 * child across the row.
 */
package unnamed;

/**
 * A layout that arrange its children in a row horizontally or vertically.
 */
public final class InlineLayout implements LayoutStrategy {
    /**
     * Read on every call, so changing it switches the direction at the next measure or arrange.
     */
    public boolean horizontal;
    /**
     * Only arrange reads it, and it does so without a null test, so a layout that is arranged
     * needs a non-null alignment.
     */
    private EdgeFlags alignment;

    /**
     * Constructs a horizontal linear layout with a top-left alignment.
     */
    public InlineLayout() {
        this(true, EdgeFlags.TOP_LEFT);
    }

    /**
     * Constructs a {@code InlineLayout} with the specified orientation and the
     * top-left alignment.
     */
    public InlineLayout(final boolean horizontal) {
        this(horizontal, EdgeFlags.TOP_LEFT);
    }

    /**
     * Constructs a {@code InlineLayout} with the specified values.
     */
    public InlineLayout(final boolean horizontal, final EdgeFlags alignment) {
        this.horizontal = horizontal;
        this.alignment = alignment;
    }

    /**
     * Visible children of a kind other than 1 are chained through Dimension.next in order. In
     * horizontal mode dx is the summed width and dy the tallest height; in vertical mode the roles
     * are swapped.
     */
    private void computeLayout(final Component container, final boolean update, final int maxWidth, final Dimension size) {
        final EdgeFlags align = container.getAlign();
        final Insets insets = container.getTotalInsets();
        final Dimension minSize = container.getMinSize();
        final Size gap = container.getGap();

        // In arrange, maxWidth is the container's current width; in measure, it is the width the
        // caller offers. The height always comes from the container's current bounds.
        final int availableWidth = maxWidth - insets.left - insets.right;
        final int availableHeight = container.getHeight() - insets.top - insets.bottom;

        Component child = container.getFirstChild();
        int dx = 0;
        int dy = 0;
        Dimension head = null;
        Dimension tail = null;

        for (; child != null; child = child.next) {
            if (!child.isVisible() || 1 == child.getKind()) {
                continue;
            }

            // Every child is offered the whole inner width, not the width that earlier children
            // leave over.
            final Dimension currentSize = child.computeSize(availableWidth);

            if (horizontal) {
                // A gap goes only between items, so three children of width 10 with a gap of 4
                // measure 38.
                dx += currentSize.width + (head != null ? gap.width : 0);
                dy = Math.max(currentSize.height, dy);
            } else {
                dx = Math.max(currentSize.width, dx);
                dy += currentSize.height + (head != null ? gap.height : 0);
            }

            if (head == null) {
                head = tail = currentSize;
            } else {
                tail = tail.next = currentSize;
            }
        }

        if (!update) {
            // For example, insets of 2 and 3, content 38 wide and a minimum width of 20 give a
            // width of 2 + 38 + 3 = 43.
            size.width = insets.left + Math.max(minSize.width, dx) + insets.right;
            size.height = insets.top + Math.max(minSize.height, dy) + insets.bottom;
        } else if (horizontal) {
            int baseX;
            int baseY;

            if (align != null) {
                // When the container is centered, the row takes the full available height, so
                // children are aligned within all of it.
                if (align.isCenter()) {
                    dy = availableHeight;
                }

                baseX = insets.left + align.computeHorizontal(availableWidth, dx);
                baseY = insets.top + align.computeVertical(availableHeight, dy);
            } else {
                // Without a container alignment the block starts at 0,0, so the insets are not
                // added to the child positions.
                baseX = baseY = 0;
            }

            for (; head != null; head = head.next) {
                final Component s = head.node;

                int y;
                int h = head.height;

                // A centered child fills the row height. Any other alignment places the child
                // within dy at its own height.
                if (alignment.isCenter()) {
                    y = 0;
                    h = dy;
                } else {
                    y = alignment.computeVertical(dy, h);
                }

                s.setBounds(baseX, y + baseY, head.width, h);
                // The gap is added after every child, so the one after the last child is never
                // used.
                baseX += head.width + gap.width;
            }
        } else {
            int baseX;
            int baseY;

            if (align != null) {
                // Same as the horizontal case: centering widens the column to the full available
                // width.
                if (align.isCenter()) {
                    dx = availableWidth;
                }

                baseX = insets.left + align.computeHorizontal(availableWidth, dx);
                baseY = insets.top + align.computeVertical(availableHeight, dy);
            } else {
                baseX = baseY = 0;
            }

            for (; head != null; head = head.next) {
                final Component s = head.node;

                int x;
                int w = head.width;

                if (alignment.isCenter()) {
                    x = 0;
                    w = dx;
                } else {
                    x = alignment.computeHorizontal(dx, w);
                }

                s.setBounds(x + baseX, baseY, w, head.height);
                baseY += head.height + gap.height;
            }
        }
    }

    @Override
    public final void arrange(final Component root) {
        // A null size is passed because the update path never writes to it.
        computeLayout(root, true, root.getWidth(), null);
    }

    @Override
    public final void measure(final Component root, final int maxWidth, final Dimension size) {
        computeLayout(root, false, maxWidth, size);
    }
}
