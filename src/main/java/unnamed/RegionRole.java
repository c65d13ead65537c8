/*
 * Tags a child with a region code that RegionLayout reads in its switch. Codes 1 to 4 pick header,
 * footer, left and right, and NONE (0) falls to the center slot.
 */
package unnamed;

public final class RegionRole implements LayoutData {
  public static final RegionRole NONE = new RegionRole((byte) 0);
  public static final RegionRole HEADER = new RegionRole((byte) 1);
  public static final RegionRole FOOTER = new RegionRole((byte) 2);
  public static final RegionRole LEFT = new RegionRole((byte) 3);
  public static final RegionRole RIGHT = new RegionRole((byte) 4);
  /**
   * Public and mutable, so changing it on a shared constant changes the role of every child tagged
   * with it.
   */
  public byte code;

  private RegionRole(byte code) {
    this.code = code;
  }
}
