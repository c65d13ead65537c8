/*
 * Thrown by RecordStore when a record longer than 1048576 bytes is added or updated.
 */
package unnamed;

public final class RecordStoreFullException extends ImageException {
    public RecordStoreFullException() {
    }
}
