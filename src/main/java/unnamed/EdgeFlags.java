/*
 * Packs alignment and stretch rules into a byte of bit flags and turns them into offsets inside a
 * containing box. Fixed instances cover the usual edges and centers, and combine builds new ones
 * by merging two. The stretch tests treat a lone horizontal or lone vertical edge as stretching
 * along that axis. The computeHorizontal and computeVertical methods use those tests to choose
 * between a centered offset, a far-edge offset and zero.
 */
package unnamed;

public final class EdgeFlags {
  /**
   * These are bit values, and the public constants are sums of them: TOP_LEFT is 2 + 1 = 3 and
   * CENTER_RIGHT is 32 + 8 = 40.
   */
  private static final byte EDGE_LEFT = 1;
  private static final byte EDGE_TOP = 2;
  private static final byte EDGE_BOTTOM = 4;
  private static final byte EDGE_RIGHT = 8;
  private static final byte EDGE_MOMENTUM = 16;
  private static final byte EDGE_CENTER = 32;
  public static final EdgeFlags TOP_LEFT = new EdgeFlags((byte) 3);
  public static final EdgeFlags TOP = new EdgeFlags((byte) 2);
  public static final EdgeFlags TOP_RIGHT = new EdgeFlags((byte) 10);
  public static final EdgeFlags RIGHT = new EdgeFlags((byte) 8);
  public static final EdgeFlags BOTTOM_RIGHT = new EdgeFlags((byte) 12);
  public static final EdgeFlags BOTTOM = new EdgeFlags((byte) 4);
  public static final EdgeFlags BOTTOM_LEFT = new EdgeFlags((byte) 5);
  public static final EdgeFlags LEFT = new EdgeFlags((byte) 1);
  public static final EdgeFlags FILL = new EdgeFlags((byte) 16);
  public static final EdgeFlags CENTER = new EdgeFlags((byte) 32);
  public static final EdgeFlags CENTER_TOP = new EdgeFlags((byte) 34);
  public static final EdgeFlags CENTER_FILL = new EdgeFlags((byte) 48);
  public static final EdgeFlags CENTER_RIGHT = new EdgeFlags((byte) 40);
  public static final EdgeFlags CENTER_BOTTOM = new EdgeFlags((byte) 36);
  public static final EdgeFlags CENTER_LEFT = new EdgeFlags((byte) 33);
  private byte flags;

  private EdgeFlags(byte flags) {
    this.flags = flags;
  }

  public final boolean isLeft() {
    return (flags & EDGE_LEFT) == EDGE_LEFT;
  }

  public final boolean isRight() {
    return (flags & EDGE_RIGHT) == EDGE_RIGHT;
  }

  public final boolean isTop() {
    return (flags & EDGE_TOP) == EDGE_TOP;
  }

  public final boolean isBottom() {
    return (flags & EDGE_BOTTOM) == EDGE_BOTTOM;
  }

  /**
   * True when the 16 bit is set, or when only left and/or right is set with neither top nor
   * bottom. For example, LEFT (1) yields true and TOP_LEFT (3) yields false.
   */
  public final boolean isHorizontalStretch() {
    return (flags & EDGE_MOMENTUM) == EDGE_MOMENTUM || ((isLeft() || isRight()) && !isTop() && !isBottom());
  }

  public final boolean isVerticalStretch() {
    return (flags & EDGE_MOMENTUM) == EDGE_MOMENTUM || ((isTop() || isBottom()) && !isLeft() && !isRight());
  }

  public final boolean isCenter() {
    return (flags & EDGE_CENTER) == EDGE_CENTER;
  }

  /**
   * Takes the left/right flags of the first and the top/bottom flags of the second.
   */
  public static EdgeFlags combine(EdgeFlags firstEdge, EdgeFlags secondEdge) {
    // Returns null if either argument is null. The 16 bit is set when the first edge stretches
    // vertically or the second stretches horizontally, and the 32 center bit is never carried
    // over. Example: combine(LEFT, TOP) gives 1 | 2 = 3, the same bits as TOP_LEFT.
    EdgeFlags newFlags = null;

    if (firstEdge != null && secondEdge != null) {
      int flags = (firstEdge.isLeft() ? EDGE_LEFT : 0) | (firstEdge.isVerticalStretch() ? EDGE_MOMENTUM : 0) | (firstEdge.isRight() ? EDGE_RIGHT : 0);
      flags |= (secondEdge.isTop() ? EDGE_TOP : 0) | (secondEdge.isHorizontalStretch() ? EDGE_MOMENTUM : 0);
      flags |= secondEdge.isBottom() ? EDGE_BOTTOM : 0;
      newFlags = new EdgeFlags((byte) flags);
    }

    return newFlags;
  }

  /**
   * With stretch the inner box is centered: outerSize 100 and innerSize 40 give (100 - 40) / 2 =
   * 30. Otherwise the bottom flag selects outerSize - innerSize (60), and anything else gives 0.
   * Integer division drops an odd remainder.
   */
  public final int computeHorizontal(int outerSize, int innerSize) {
    return isHorizontalStretch() ? (outerSize - innerSize) / 2 : (isBottom() ? outerSize - innerSize : 0);
  }

  /**
   * Vertical stretch centers the inner box; without it, the right flag selects outerSize -
   * innerSize, and anything else gives 0.
   */
  public final int computeVertical(int outerSize, int innerSize) {
    return isVerticalStretch() ? (outerSize - innerSize) / 2 : (isRight() ? outerSize - innerSize : 0);
  }
}
