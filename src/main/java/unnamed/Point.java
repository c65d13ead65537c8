/*
 * Mutable left and top coordinates, zero by default.
 */
package unnamed;

public final class Point {
  public int left;
  public int top;

  public Point() {}

  public Point(int left, int top) {
    this.left = left;
    this.top = top;
  }
}
