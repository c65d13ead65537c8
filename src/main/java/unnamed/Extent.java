/*
 * Mutable pair of horizontal and vertical ints, both zero when built with the no-argument
 * constructor.
 */
package unnamed;

public final class Extent {
  public int horizontal;
  public int vertical;

  public Extent() {}

  public Extent(int horizontal, int vertical) {
    this.horizontal = horizontal;
    this.vertical = vertical;
  }
}
