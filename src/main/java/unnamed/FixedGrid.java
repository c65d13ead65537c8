/*
 * Wraps an Image built from pixel values and draws it at a position with anchor a. It also reads
 * big-endian ints from a byte array.
 */
package unnamed;

public final class FixedGrid {

    private Image image;

    public FixedGrid() {
    }

    private FixedGrid(int[] v, int w, int h) {
        this.image = Image.createImageFromPixels(v, w, h);
    }

    /**
     * Bytes 0x00 0x00 0x01 0x02 give 258. Null data or data shorter than four bytes gives 0.
     */
    public static int readInt(byte[] data, int index) {
        int v4 = 0;
        if (data != null && data.length >= 4) {
            for (int i = 0; i < 4; ++i) {
                v4 = ((v4 << 8) + (data[index + i] & 0xFF));
            }
        }
        return v4;
    }

    /**
     * Builds w times h pixels, each set to color.
     */
    public static FixedGrid filled(int w, int h, int color) {
        int[] rgb = new int[w * h];
        for (int index = 0; index < rgb.length; index++) {
            rgb[index] = color;
        }
        return new FixedGrid(rgb, w, h);
    }

    public final void draw(Graphics g, int x, int y, int a) {
        g.drawImage(this.image, x, y, a);
    }
}
