package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A point on the map read from the scene: a portal ("cj", "cj1": its three arguments go to the
 * server when the player steps on it), a script point ("jb": its script runs "onStep" once) or a
 * plain label. Stream: UTF type, short tileX, short tileY, UTF label, UTF caption, int arg1,
 * int arg2, int arg3, UTF script (empty label, caption or script = none).
 */
public final class FrameDescriptor {
    public String type;
    public int tileX;
    public int tileY;
    /** Drawn above the point. */
    public String label;
    /** Drawn below the point. */
    public String caption;
    public int arg1;
    public int arg2;
    public int arg3;
    public String script;
    /** Drawn on the point and advanced every tick (the portal animation). */
    public AnimatedSprite sprite;
    /**
     * This is not read from the stream; it is set later through setRunner.
     */
    private Object runner;

    public FrameDescriptor(DataInputStream stream) throws IOException {
        type = stream.readUTF();
        // Tile coordinates are signed 16-bit values, from -32768 to 32767.
        tileX = stream.readShort();
        tileY = stream.readShort();
        // Empty strings become null, so callers only need to test for null.
        label = emptyToNull(stream.readUTF());
        caption = emptyToNull(stream.readUTF());
        arg1 = stream.readInt();
        arg2 = stream.readInt();
        arg3 = stream.readInt();
        script = emptyToNull(stream.readUTF());
    }

    private static String emptyToNull(String s) {
        return "".equals(s) ? null : s;
    }

    public final Object getRunner() {
        return runner;
    }

    public final void setRunner(Object runner) {
        this.runner = runner;
    }
}
