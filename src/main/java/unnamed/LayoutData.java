package unnamed;

/**
 * Per-child placement data read by a container's layout (value of the style property
 * "layout-data").
 */
public interface LayoutData {
}
