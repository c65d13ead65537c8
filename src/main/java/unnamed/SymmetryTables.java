/*
 * Static drawing helpers: one draws text with a one-pixel outline in a second colour, and the
 * others draw a whole image or a region of one through Graphics, choosing drawImage or drawRegion.
 * Both image helpers catch and discard any exception thrown while drawing, so a failed draw is not
 * reported. The transforms table is an 8 by 8 table whose rows are each an ordering of 0 to 7.
 */
package unnamed;

public final class SymmetryTables {
    public static final int[][] transforms = new int[][]{
            {0, 1, 2, 3, 4, 5, 6, 7},
            {1, 0, 3, 2, 5, 4, 7, 6},
            {2, 3, 0, 1, 6, 7, 4, 5},
            {3, 2, 1, 0, 7, 6, 5, 4},
            {4, 6, 5, 7, 0, 2, 1, 3},
            {5, 7, 4, 6, 1, 3, 0, 2},
            {6, 4, 7, 5, 2, 0, 3, 1},
            {7, 5, 6, 4, 3, 1, 2, 0}
    };
    public static boolean enabled = false;

    /**
     * When neighborColor is not negative, draws up to four copies offset by one pixel above,
     * right, below and left, then draws the text itself in color on top. A null neighbors array
     * enables all four sides; otherwise a value of 1 in neighbors[0] to neighbors[3] enables each
     * side in that order.
     */
    public static void drawWithNeighbors(Graphics graphics, String text, int x, int y, int anchor, int neighborColor, int color, byte[] neighbors) {
        if (neighborColor >= 0) {
            graphics.setColor(neighborColor);
            if (neighbors == null || neighbors[0] == 1) {
                graphics.drawString(text, x, y - 1, anchor);
            }
            if (neighbors == null || neighbors[1] == 1) {
                graphics.drawString(text, x + 1, y, anchor);
            }
            if (neighbors == null || neighbors[2] == 1) {
                graphics.drawString(text, x, y + 1, anchor);
            }
            if (neighbors == null || neighbors[3] == 1) {
                graphics.drawString(text, x - 1, y, anchor);
            }
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws the whole image with the given transform; a null image draws nothing.
     */
    public static final void drawSafe(Graphics graphics, Image image, int transform, int x, int y, int anchor) {
        if (image != null) {
            try {
                drawTransformed(graphics, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * A srcW or srcH of -1 means the full width or height. noTransform is true when the region is
     * not the whole image. A whole image with transform 0 uses drawImage, and any smaller region
     * or nonzero transform uses drawRegion. Example: a 16x16 image drawn from 0,0 with srcW -1,
     * srcH -1 and transform 0 goes through drawImage.
     */
    public static final void drawTransformed(Graphics graphics, Image image, int srcX, int srcY, int srcW, int srcH, int transform, int x, int y, int anchor) {
        if (image != null) {
            try {
                int width = image.getWidth();
                int height = image.getHeight();
                if (srcW == -1) srcW = width;
                if (srcH == -1) srcH = height;

                boolean noTransform = !(srcX == 0 && srcY == 0 && srcW == width && srcH == height);
                if (!noTransform && transform == 0) {
                    graphics.drawImage(image, x, y, anchor);
                } else {
                    graphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, x, y, anchor);
                }
            } catch (Exception ex) {
            }
        }
    }
}
