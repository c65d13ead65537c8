package unnamed;

/**
 * A layout that can arrange its children. This is used by {@code Component} to allow
 * custom layout strategies.
 */
public interface LayoutStrategy {
    /**
     * Arranges components of {@code root} within given area.
     */
    void arrange(Component root);
    
    /**
     * Computes the preferred size of the {@code root}, when the maximum width
     * is {@code maxWidth}, and stores the result in {@code size}.
     */
    void measure(Component root, int maxWidth, Dimension size);
}
