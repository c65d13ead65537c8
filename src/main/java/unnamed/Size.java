/*
 * Mutable width and height pair, zero by default.
 */
package unnamed;

public final class Size {
  public int width;
  public int height;

  public Size() {}

  public Size(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
