/*
 * Mutable size record that is linked into per-container chains through next; table layouts also
 * fill in the starting cell.
 */
package unnamed;

/**
 * A measured width and height, owned by the widget it measures. Layouts chain the sizes of a
 * container's children through next.
 */
public final class Dimension {
    public Component node;
    public int width;
    public int height;
    public Dimension next;
    /** Table layouts: the cell where the widget starts. */
    public int startCol;
    public int startRow;

    /**
     * Leaves width and height at zero, which ImageWidget returns for a model with no loaded image.
     */
    public Dimension() {
    }

    public Dimension(Component node) {
        this.node = node;
    }

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
