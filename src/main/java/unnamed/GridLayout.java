/*
 * Splits a component's inner area into equal cells, columns by rows, and fills them with visible
 * children in row-major order; children past the last cell are neither placed nor measured.
 * Columns and rows are fixed at construction and shared by arrange and measure, which run one pass
 * that either sets bounds or writes a preferred size.
 */
package unnamed;

/**
 * A grid layout system.
 */
public final class GridLayout implements LayoutStrategy {
    /**
     * Shared one-by-one grid, which places only the first visible child.
     */
    public static final GridLayout DEFAULT = new GridLayout();

    private int columns;
    private int rows;

    /**
     * Constructs a {@code GridLayout} with 1 column and 1 row.
     */
    public GridLayout() {
        this(1, 1);
    }

    /**
     * Constructs a {@code GridLayout} with given number of columns and rows.
     */
    public GridLayout(final int columns, final int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    private void computeLayout(final Component root, final boolean update, final int maxWidth, final Dimension size) {
        final Insets insets = root.getTotalInsets();
        final Dimension minSize = root.getMinSize();
        final Size gap = root.getGap();

        final int w = gap.width * (columns - 1);
        final int h = gap.height * (rows - 1);
        final int width = maxWidth - insets.left - insets.right;
        final int height = root.getHeight() - insets.top - insets.bottom;
        // Integer division drops any remainder: width 100, 3 columns and gap 5 give w 10 and
        // cellWidth 30, with cells starting at the left inset plus 0, 35 and 70.
        final int cellWidth = (width - w) / this.columns;
        final int cellHeight = (height - h) / rows;

        Component child = root.getFirstChild();
        int column = 0;
        int row = 0;
        int dy = 0;
        int dx = 0;

        while (child != null) {
            if (child.isVisible()) {
                if (!update) {
                    final Dimension current = child.computeSize(width);
                    // While measuring, every cell is taken to be as large as the largest child, so
                    // the result is that maximum times the cell count, plus gaps.
                    dx = Math.max(dx, current.width);
                    dy = Math.max(dy, current.height);
                } else {
                    child.setBounds(insets.left + (gap.width + cellWidth) * column, insets.top + (gap.height + cellHeight) * row, cellWidth, cellHeight);
                }

                // Updates the column and row position.
                if (++column >= this.columns) {
                    column = 0;
                    if (++row >= rows) {
                        break;
                    }
                }
            }
            child = child.next;
        }

        if (!update) {
            size.width = insets.left + Math.max(minSize.width, (dx * this.columns + w)) + insets.right;
            size.height = insets.top + Math.max(minSize.height, (dy * rows + h)) + insets.bottom;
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
