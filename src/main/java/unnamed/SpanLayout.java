package unnamed;

/**
 * A table/grid-like layout.
 */
public final class SpanLayout implements LayoutStrategy {
    public static final SpanLayout INSTANCE = new SpanLayout();

    private SpanLayout() {
        // No operation.
    }

    /**
     * Sums length entries starting at start and adds a gap between them. For [10,20,30] from 0
     * with length 3 and a gap of 2, the result is 64. A length of 0 gives 0.
     */
    private static final int spanSum(final int[] span, final int start, final int length, final int gap) {
        int w = 0;
        for (int i = 0; i < length; i++) {
            w += span[start + i];
        }
        return length > 1 ? w + ((length - 1) * gap) : w;
    }

    /**
     * Visits children in order of increasing span: 1 first, then each next larger span found. Each
     * pass writes the maximum size into the start column or row only.
     */
    private static final void propagateSpans(final Dimension head, final int[] span, final int[] rawSpan, final boolean width, final int availableSize) {
        // The iterator's span.
        int spanIndex = 1;
        // The smallest span that is bigger than the current one, 0 if none.
        int minSpan;

        // The loop ends when no larger span is left. Each pass does a full scan, so it runs in
        // O(distinct spans × children).
        while (spanIndex != 0) {
            minSpan = 0;

            for (Dimension dimension = head; dimension != null; dimension = dimension.next) {
                final Point spans = dimension.node.getSpan();
                final int currentSpan = width ? spans.left : spans.top;

                if (currentSpan == spanIndex) {
                    // The size of the row or column.
                    int i;
                    if (rawSpan != null) {
                        i = width ? dimension.width : dimension.height;
                    } else {
                        final Extent ratio = dimension.node.getWeight();
                        i = width ? ratio.horizontal : ratio.vertical;
                    }

                    int e = width ? dimension.startCol : dimension.startRow;

                    // In the second pass a nonzero entry from the first pass replaces the child
                    // size. It is scaled by availableSize with fixed-point arithmetic.
                    if (rawSpan != null && rawSpan[e] != 0) {
                        i = FixedPoint.toInt(FixedPoint.multiply(rawSpan[e], FixedPoint.toFixed(availableSize)));
                    }

                    span[e] = Math.max(span[e], i);
                } else if (currentSpan > spanIndex && (minSpan == 0 || minSpan > currentSpan)) {
                    minSpan = currentSpan;
                }
            }

            // Continue with the next bigger span, stop when there is none.
            spanIndex = minSpan;
        }
    }

    private static void computeLayout(final Component root, final boolean update, final int maxWidth, final Dimension size) {
        final EdgeFlags align = root.getAlign();
        final Insets insets = root.getTotalInsets();
        final Dimension minSize = root.getMinSize();
        final Size gap = root.getGap();

        final int width = maxWidth - insets.left - insets.right;
        final int height = root.getHeight() - insets.top - insets.bottom;

        Component child = root.getFirstChild();
        Dimension tail = null;
        Dimension head = null;
        int dx = 0;
        int dy = 0;
        int row = 0;
        int col = 0;
        int[] spans = null;

        // Pre-compute the layout and item position.
        for (; child != null; child = child.next) {
            if (!child.isVisible()) {
                continue;
            } else if (1 == child.getKind()) {
                // Start a new row.
                if (col != 0) {
                    col = 0;
                    row++;
                }
                continue;
            }

            final Dimension currentSize = child.computeSize(width);

            if (head == null) {
                head = tail = currentSize;
            } else {
                tail = tail.next = currentSize;
            }

            final Point spanPoint = child.getSpan();
            int spanX0 = spanPoint.left;
            final int spanY0 = spanPoint.top;

            // spans[c] holds the first row that column c is free again. When a column is still
            // covered, the scan restarts after it; i = -1 plus the increment brings i back to 0.
            if (spans != null) {
                for (int i = 0; i < spanX0; i++) {
                    if (col + i < spans.length && spans[col + i] > row) {
                        // We have a span bigger than the expected row length here, so skip the current
                        // item and look up the next column start column
                        col += i + 1;
                        i = -1;
                    }
                }
            }

            currentSize.startCol = col;
            currentSize.startRow = row;

            // Calculate the maximum column count for a row.
            dx = Math.max(dx, col + spanX0);
            // Calculate the total row count.
            dy = Math.max(dy, row + spanY0);

            if (spanY0 > 1) {
                // We need add this item to a future row, so we start using the span array.
                if (spans == null) {
                    // Sized to dx here. Later rows may need it to grow, and it only ever grows.
                    spans = new int[dx];
                } else if (spans.length < dx) {
                    // We may need increase the span size. Currently only increase the size.
                    final int[] newCapacity = new int[dx];
                    System.arraycopy(spans, 0, newCapacity, 0, spans.length);
                    spans = newCapacity;
                }

                // Fills the space make up for later rows span.
                for (int i = 0; i < spanX0; i++) {
                    spans[col + i] = row + spanY0;
                }
            }

            // Go to next column.
            col += spanX0;
        }

        // These arrays are sized by the final column and row counts. Every startCol and startRow
        // is below them.
        final int[] spanInfoX = new int[dx];
        final int[] spanInfoY = new int[dy];

        // Get uniformed size of each row and column.
        propagateSpans(head, spanInfoX, null, true, 0);
        propagateSpans(head, spanInfoY, null, false, 0);

        // Get the total size of row and column based on the row and column it belongs.
        final int[] rawInfoX = new int[dx];
        final int[] rawInfoY = new int[dy];

        // The gaps are taken away first, so fractions cover only the space left for content.
        propagateSpans(head, rawInfoX, spanInfoX, true,
                width - gap.width * (dx - 1));
        propagateSpans(head, rawInfoY, spanInfoY, false,
                height - gap.height * (dy - 1));

        // Finally, calculate the total width and height of this grid.
        final int gridWidth = spanSum(rawInfoX, 0, dx, gap.width);
        final int gridHeight = spanSum(rawInfoY, 0, dy, gap.height);

        if (!update) {
            size.width = insets.left + Math.max(minSize.width, gridWidth) + insets.right;
            size.height = insets.top + Math.max(minSize.height, gridHeight) + insets.bottom;
        } else {
            // Now actual position the rows and columns.
            int baseX = 0;
            int baseY = 0;

            if (align != null) {
                baseX = align.computeHorizontal(width, gridWidth);
                baseY = align.computeVertical(height, gridHeight);
            }

            baseX += insets.left;
            baseY += insets.top;

            for (; head != null; head = head.next) {
                final Component s = head.node;
                final Point spanPoint = s.getSpan();

                // A gap is added before any cell not at index 0, between the sum of the earlier
                // tracks and this cell.
                final int x = baseX + spanSum(rawInfoX, 0, head.startCol, gap.width) + (head.startCol <= 0 ? 0 : gap.width);
                final int y = baseY + spanSum(rawInfoY, 0, head.startRow, gap.height) + (head.startRow <= 0 ? 0 : gap.height);

                s.setBounds(x, y, spanSum(rawInfoX, head.startCol, spanPoint.left, gap.width), spanSum(rawInfoY, head.startRow, spanPoint.top, gap.height));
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
