package unnamed;

/**
 * How often a background image repeats across and down (value of the style property
 * "bg-repeat"); 0 or less means no limit.
 */
public final class BgRepeat {
    public int width;
    public int height;

    public BgRepeat() {
        // Zero both ways means the image repeats without limit in both directions.
        this(0, 0);
    }

    public BgRepeat(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
