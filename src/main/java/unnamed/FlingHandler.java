package unnamed;

/**
 * Receives fling gestures; handleFling returns whether the fling was handled.
 */
public interface FlingHandler {
    /**
     * Takes no arguments; the gesture itself is not passed in.
     */
    boolean handleFling();
}
