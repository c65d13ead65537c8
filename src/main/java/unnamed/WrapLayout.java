/*
 * Flows visible children left to right into lines no wider than the inner width, starting a new
 * line when the next child would not fit or when a child of kind 1 appears. A first pass builds a
 * chain of BlockList lines with their widths, heights and member sizes. measure reports the widest
 * line and the summed heights, while arrange walks the same chain, aligning the whole block by the
 * root's alignment, each line inside that block, and each child vertically within its line by this
 * layout's own alignment.
 */
package unnamed;

public final class WrapLayout implements LayoutStrategy {
    private EdgeFlags alignment;

    public WrapLayout() {
        this(EdgeFlags.TOP_LEFT);
    }

    public WrapLayout(final EdgeFlags alignment) {
        this.alignment = alignment;
    }

    private void computeLayout(final Component root, final boolean update, final int maxWidth, final Dimension size) {
        final EdgeFlags align = root.getAlign();
        final Insets insets = root.getTotalInsets();
        final Dimension minSize = root.getMinSize();
        final Size gap = root.getGap();

        final int availableWidth = maxWidth - insets.left - insets.right;
        final int availableHeight = root.getHeight() - insets.top - insets.bottom;

        int dy = 0;
        int totalWidth = 0;
        // head starts as an empty line, so that first line stays empty when the first child is
        // already wider than the available width.
        BlockList head = new BlockList();
        BlockList block = head;

        for (Component child = root.getFirstChild(); child != null; child = child.next) {
            if (!child.isVisible()) {
                continue;
            }

            final boolean isFill = 1 == child.getKind();
            final Dimension currentSize = child.computeSize(availableWidth);

            // The gap counts only between children on a line: with width 100 and gap 4, children
            // of 50, 40 and 20 give 50, then 94, then 118, which starts a new line of 20.
            if (isFill || block.width + (block.width == 0 ? 0 : gap.width) + currentSize.width > availableWidth) {
                // Keep the widest line width.
                totalWidth = Math.max(totalWidth, block.width);

                // Increase total height, and add a new line.
                dy += block.height + (dy == 0 ? 0 : gap.height);
                block.next = new BlockList();
                block = block.next;
                // A kind-1 child opens the new line with its own size but is not appended, so it
                // adds to the line's width and height without being placed.
                block.width = currentSize.width;
                block.height = currentSize.height;
            } else {
                // Increase the width and height for this line.
                block.width += (block.width == 0 ? 0 : gap.width) + currentSize.width;
                block.height = Math.max(block.height, currentSize.height);
            }

            if (!isFill) {
                block.append(currentSize);
            }
        }

        // A last line of zero width is left out of both totals, even if it has height.
        if (block.width != 0) {
            // Check if we need to increase totalWidth.
            totalWidth = Math.max(totalWidth, block.width);

            // Add the height of the final line.
            dy += block.height + (dy == 0 ? 0 : gap.height);
        }

        if (!update) {
            size.width = insets.left + Math.max(minSize.width, totalWidth) + insets.right;
            size.height = insets.top + Math.max(minSize.height, dy) + insets.bottom;
        } else {
            int dx;

            if (align != null) {
                dx = insets.left + align.computeHorizontal(availableWidth, totalWidth);
                dy = insets.top + align.computeVertical(availableHeight, dy);
            } else {
                dx = insets.left;
                dy = insets.top;
            }

            int offsetX = 0;
            final int top = dy;

            while (head != null) {
                offsetX = 0;
                if (align != null) {
                    // Lines are aligned within the widest line's width, not the full available
                    // width.
                    offsetX = align.computeHorizontal(totalWidth, head.width);
                }

                for (Dimension current = head.head; current != null; current = current.next) {
                    final Component child = current.node;

                    int x = current.width;
                    int y = current.height;
                    // For a center alignment the child is stretched to the line height before its
                    // vertical offset is computed.
                    if (alignment.isCenter()) {
                        y = head.height;
                    }
                    int row = alignment.computeVertical(head.height, y);

                    child.setBounds(dx + offsetX, row + dy, x, y);
                    offsetX += current.width + gap.width;
                }

                // No gap follows a line until some height has been placed, as in measure.
                dy += head.height + (dy == top && head.height == 0 ? 0 : gap.height);
                head = head.next;
            }
        }
    }

    @Override
    public final void arrange(final Component root) {
        computeLayout(root, true, root.getWidth(), null);
    }

    @Override
    public final void measure(final Component root, final int maxWidth, final Dimension size) {
        computeLayout(root, false, maxWidth, size);
    }
}
