/*
 * Places each visible child at an offset and size taken from its LayoutParams, where each axis is
 * absolute, a fraction of the parent's inner area, or preferred; children with other layout data
 * get their preferred size at the inner origin. One pass serves both calls: arrange sets bounds
 * inside the insets, while measure moves nothing and writes the insets plus the larger of the
 * minimum size and the biggest child size.
 */
package unnamed;

/**
 * A semi-absolute layout that positions each child by its layout data.
 */
public final class AnchorLayout implements LayoutStrategy {
    public static final AnchorLayout INSTANCE = new AnchorLayout();

    private AnchorLayout() {
        // No operation.
    }

    /**
     * maxWidth is the outer width, so the inner width subtracts the left and right insets, while
     * the inner height always comes from the component's current height, even while measuring.
     */
    private static void computeLayout(final Component root, final boolean update, final int maxWidth, final Dimension size) {
        final Insets insets = root.getTotalInsets();
        final Dimension minSize = root.getMinSize();

        final int width = maxWidth - insets.left - insets.right;
        final int height = root.getHeight() - insets.top - insets.bottom;

        int dx = 0;
        int dy = 0;
        int maxWidth0 = 0;
        int maxHeight0 = 0;
        Component child = root.getFirstChild();

        while (child != null) {
            if (!child.isVisible()) {
                child = child.next;
                continue;
            }

            // Offsets default to zero.
            dx = 0;
            dy = 0;

            int currentWidth;
            int currentHeight;
            final LayoutData layoutData = child.getLayoutData();

            if (!(layoutData instanceof LayoutParams)) {
                // Child without layout params, use its preferred size.
                final Dimension currentSize = child.computeSize(width);
                currentWidth = currentSize.width;
                currentHeight = currentSize.height;
            } else {
                final LayoutParams data = (LayoutParams) layoutData;
                final EdgeFlags align = data.alignmentBits;
                dx = data.x;
                dy = data.y;

                Dimension currentSize = null;

                // A value equal to FixedPoint.scale itself falls in the fraction branch, not the
                // absolute one; LayoutParams.DEFAULT uses that value on both axes.
                if (data.packedWidth > FixedPoint.scale) { // absolute size
                    currentWidth = FixedPoint.toInt(data.packedWidth);
                } else if (data.packedWidth < 0) { // preferred size
                    currentSize = child.computeSize(width);
                    currentWidth = currentSize.width;
                } else { // fraction of the parent size
                    currentWidth = FixedPoint.toInt(FixedPoint.multiply(FixedPoint.toFixed(width), data.packedWidth));
                }

                if (data.packedHeight > FixedPoint.scale) { // absolute size
                    currentHeight = FixedPoint.toInt(data.packedHeight);
                } else if (data.packedHeight < 0) { // preferred size
                    // When the width was preferred too, the size measured for it is reused;
                    // otherwise the child is measured at the width already resolved, so its height
                    // can follow that width.
                    currentHeight = (currentSize != null) ? currentSize.height : child.computeSize(currentWidth).height;
                } else { // fraction of the parent size
                    currentHeight = FixedPoint.toInt(FixedPoint.multiply(FixedPoint.toFixed(height), data.packedHeight));
                }

                if (align != null) {
                    if (align.isBottom()) {
                        dx += width - currentWidth; // right align
                    } else if (align.isHorizontalStretch()) {
                        dx += (width - currentWidth) / 2; // center align
                    }

                    if (align.isRight()) {
                        dy += height - currentHeight; // bottom align
                    } else if (align.isVerticalStretch()) {
                        dy += (height - currentHeight) / 2; // center align
                    }
                }
            }

            if (update) {
                child.setBounds(dx + insets.left, dy + insets.top, currentWidth, currentHeight);
            }

            // Only child sizes feed the measured result; the x and y offsets are not added to it.
            maxWidth0 = Math.max(maxWidth0, currentWidth);
            maxHeight0 = Math.max(maxHeight0, currentHeight);
            child = child.next;
        }

        if (!update) {
            size.width = insets.left + Math.max(minSize.width, maxWidth0) + insets.right;
            size.height = insets.top + Math.max(minSize.height, maxHeight0) + insets.bottom;
        }
    }

    @Override
    public final void arrange(final Component root) {
        // The null Dimension is never touched, because size is written only when update is false.
        computeLayout(root, true, root.getWidth(), null);
    }

    @Override
    public final void measure(final Component root, final int maxWidth, final Dimension size) {
        computeLayout(root, false, maxWidth, size);
    }
}
