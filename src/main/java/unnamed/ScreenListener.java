package unnamed;

/**
 * A screen transition (value of the style property "transition").
 */
public interface ScreenListener {
}
