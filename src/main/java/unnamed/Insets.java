/*
 * Mutable top, right, bottom and left offsets, in that constructor order, all zero by default.
 */
package unnamed;

public final class Insets {
  public int top;
  public int right;
  public int bottom;
  public int left;

  public Insets() {
    this(0, 0, 0, 0);
  }

  public Insets(int top, int right, int bottom, int left) {
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    this.left = left;
  }
}
