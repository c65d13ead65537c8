package unnamed;

/**
 * Callbacks that take a graphics context, a kind-tagged value, or a value with an upper bound.
 */
public interface InputHandler {

    void accept(Graphics g);

    boolean acceptInt(byte kind, int value);

    boolean acceptRange(byte kind, int number, int max);

}
