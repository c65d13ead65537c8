/*
 * Per-child layout data read by AnchorLayout: a negative packed size means preferred size, one
 * above FixedPoint.scale an absolute size, anything else a fraction of the parent; the
 * one-argument constructor asks for preferred size on both axes.
 */
package unnamed;

public final class LayoutParams implements LayoutData {
  public int packedWidth;
  public int packedHeight;
  public EdgeFlags alignmentBits;
  public int x;
  public int y;

    public static final LayoutParams DEFAULT = new LayoutParams(EdgeFlags.TOP_LEFT, FixedPoint.scale, FixedPoint.scale);

    public LayoutParams(final EdgeFlags alignment) {
        this(alignment, -1, -1);
    }

    public LayoutParams(final EdgeFlags alignment, final int width, final int height) {
        this.alignmentBits = alignment;
        this.packedWidth = width;
        this.packedHeight = height;
    }
}
