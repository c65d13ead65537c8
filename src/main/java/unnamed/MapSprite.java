/*
 * Abstract base for a sprite placed on a 16-pixel tile grid. It keeps a tile coordinate, a pixel
 * position, a level and an int of packed small fields, and leaves drawing to subclasses through
 * render. setTilePosition keeps the tile and pixel positions in step, clearing state and the
 * private dirty counter as it goes.
 */
package unnamed;

public abstract class MapSprite {
    public String label;
    private int dirty;
    public int tileX;
    public int tileY;
    public int state;
    public int posX;
    public int posY;
    protected byte level;
    protected int packedBits;
    public boolean visible;
    public int baseWidth;
    public int baseHeight;
    public short topExtent;
    public short bottomExtent;
    public short leftExtent;
    public short rightExtent;

    public void reset() {

    }

    public final void setLevel(byte level) {
        // This stores one less than the argument. A byte of -128 wraps around to 127.
        this.level = (byte) (level - 1);
    }

    /**
     * Changes only the tile, never the pixel position, and always clears state to 0.
     */
    public void setTile(int x, int y) {
        tileX = x;
        tileY = y;
        state = 0;
    }

    public abstract void render(Graphics g, int x, int y);

    /**
     * Fields 0 and 1 are the low and high 4 bits of the lowest byte. Fields 2 to 4 are the next
     * bytes, truncated to signed bytes. Any other value returns -1.
     */
    public final byte getPackedField(byte which) {
        byte result = -1;
        switch (which) {
            case 0:
                result = (byte) (packedBits & 15);
                break;
            case 1:
                // The mask is applied before the shift, so field 1 is always 0 to 15; with
                // packedBits 0x1234, field 0 is 4 and field 1 is 3.
                result = (byte) ((packedBits & 240) >> 4);
                break;
            case 2:
                // The byte cast keeps only the low 8 bits of the shifted value, so 0x1234 gives 18
                // here, while a byte of 0xFF comes back as -1, the same as the no-match result.
                result = (byte) (packedBits >> 8);
                break;
            case 3:
                result = (byte) (packedBits >> 16);
                break;
            case 4:
                result = (byte) (packedBits >> 24);
        }

        return result;
    }

    public void validate() {

    }

    /**
     * Final and protected so subclasses can set an exact pixel position without moving the tile.
     */
    protected final void setPixelPosition(int x, int y) {
        posX = x;
        posY = y;
        dirty = 0;
    }

    public void setTilePosition(int x, int y) {
        setTile(x, y);
        // The pixel position is the tile's centre, 16 pixels a tile plus 8, so x=3 gives 56.
        setPixelPosition((x << 4) + 8, (y << 4) + 8);
    }
}
