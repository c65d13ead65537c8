/*
 * Checked exception base with an optional message, extended by two image exception types in this
 * package.
 */
package unnamed;

public class ImageException extends Exception {
    public ImageException() {
        super();
    }

    public ImageException(String message) {
        super(message);
    }
}
