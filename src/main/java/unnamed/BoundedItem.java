/*
 * Abstract base for an item with a positive size, a position and a visibility flag. The
 * constructor checks the size through setSize, places the item at the origin and makes it visible.
 * Position writes lock on the instance so both coordinates change together, while the getters read
 * without the lock.
 */
package unnamed;

public abstract class BoundedItem {

    private int width;
    private int height;
    private int positionX;
    private int positionY;
    private boolean visible;

    BoundedItem(final int width, final int height) {
        this.setSize(width, height);
        this.setPosition(0, 0);
        this.visible = true;
    }

    public final int getWidth() {
        return this.width;
    }

    /**
     * Zero or negative width or height throws IllegalArgumentException before either field is
     * written, so the old size is kept.
     */
    final void setSize(final int width, final int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        this.width = width;
        this.height = height;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Adds to the current coordinates, so an item at (5, 3) moved by (2, -1) ends at (7, 2).
     */
    public final void translate(final int dx, final int dy) {
        synchronized (this) {
            this.positionX += dx;
            this.positionY += dy;
        }
    }

    public final int getPositionX() {
        return this.positionX;
    }

    public final void setPosition(final int positionX, final int positionY) {
        synchronized (this) {
            this.positionX = positionX;
            this.positionY = positionY;
        }
    }

    public final int getPositionY() {
        return this.positionY;
    }

    public final boolean isVisible() {
        return this.visible;
    }
}
