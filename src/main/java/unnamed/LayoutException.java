/*
 * An ImageException subtype for layout failures, built with or without a message.
 */
package unnamed;

/**
 * A layout exception.
 */
public final class LayoutException extends ImageException {
    public LayoutException() {
        super();
    }

    public LayoutException(final String s) {
        super(s);
    }
}
