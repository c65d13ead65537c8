/*
 * Abstract drawing surface that keeps its own origin offset and colour and leaves clipping,
 * shapes, text, images, fonts and stroke style to subclasses. The fields are private, so
 * subclasses read the offset and colour through the getters.
 */
package unnamed;

/**
 * Drawing surface in the MIDP manner; holds the translation and the current colour, the drawing
 * itself is done by the subclass (AndroidGraphics). The method names are those of AndroidGraphics.
 */
public abstract class Graphics {
    /**
     * Origin offset and colour start at zero; the offsets are the running sums of every translate
     * call.
     */
    private int translateX = 0;
    private int translateY = 0;
    private int color = 0;

    public int getTranslateX() {
        return translateX;
    }

    public int getTranslateY() {
        return translateY;
    }

    /**
     * Moves the origin; translations accumulate.
     */
    public void translate(int dx, int dy) {
        // To undo all translation, a caller passes the negated totals: translate(-getTranslateX(),
        // -getTranslateY()) brings both back to zero.
        translateX += dx;
        translateY += dy;
    }

    public void setColor(int color) {
        // Only stored here; it takes effect when a subclass reads getColor while drawing.
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /** Clip height. */
    public abstract int getClipHeight();

    /** Clip width. */
    public abstract int getClipWidth();

    public abstract int getClipX();

    public abstract int getClipY();

    /** Intersects the clip with the rectangle. */
    public abstract void clipRect(int x, int y, int width, int height);

    /** Sets the clip. */
    public abstract void setClip(int x, int y, int width, int height);

    /** Fills a rectangle. */
    public abstract void fillRect(int x, int y, int width, int height);

    /** Outlines a rectangle. */
    public abstract void drawRect(int x, int y, int width, int height);

    /** Draws a line from (x1, y1) to (x2, y2). */
    public abstract void drawLine(int x1, int y1, int x2, int y2);

    /** Outlines a rounded rectangle. */
    public abstract void drawRoundRect(int x, int y, int width, int height);

    /** Fills a rounded rectangle. */
    public abstract void fillRoundRect(int x, int y, int width, int height);

    /**
     * The anchor value is passed through unchanged for the subclass to interpret.
     */
    public abstract void drawString(String text, int x, int y, int anchor);

    public abstract void drawImage(Image image, int x, int y, int anchor);

    public abstract void drawRegion(Image image, int x, int y, int width, int height, int transform, int dstX,
                                    int dstY, int anchor);

    /** Sets the font. */
    public abstract void setFont(FontStyle font);

    /** The current font. */
    public abstract FontStyle getFont();

    /** Line style: 0 solid, 1 dotted. */
    public abstract void setStrokeStyle(int lineStyle);

    /** Resets clip, translation and font. */
    public abstract void flush();
}
