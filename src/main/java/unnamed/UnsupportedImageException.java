/*
 * ImageException subtype without a message that adds no state or behavior.
 */
package unnamed;

public final class UnsupportedImageException extends ImageException {
    public UnsupportedImageException() {
        super();
    }
}
