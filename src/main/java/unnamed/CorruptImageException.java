/*
 * ImageException subtype with no message that adds no state or behavior.
 */
package unnamed;

public final class CorruptImageException extends ImageException {
    public CorruptImageException() {
        super();
    }
}
