/*
 * Wraps a single int color. The constants pack it as 0xRRGGBB, and five common colors are shared
 * as fixed instances.
 */
package unnamed;

public final class Color {
  public static final Color RED = new Color(0xff0000);
  public static final Color GREEN = new Color(0x00ff00);
  public static final Color BLUE = new Color(0x0000ff);
  public static final Color BLACK = new Color(0x000000);
  public static final Color WHITE = new Color(0xffffff);

  /**
   * Holds the int passed in unchanged; nothing here checks its range.
   */
  private int value;

  public Color(int value) {
    this.value = value;
  }

  public final int getValue() {
    return this.value;
  }
}
