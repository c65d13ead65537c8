/*
 * ScrollPane built with 22 and false whose layout-data property defaults to RegionRole.HEADER.
 */
package unnamed;

final class LayoutDataTable extends ScrollPane {
  LayoutDataTable() {
    super(22, false);
  }

  @Override
  protected final Object getDefaultProperty(String key) {
    if ("layout-data".equals(key)) {
      return RegionRole.HEADER;
    }

    return super.getDefaultProperty(key);
  }
}
