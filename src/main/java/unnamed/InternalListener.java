/*
 * Marker type: RecordStore skips observers of this type when sending record callbacks.
 */
package unnamed;

public interface InternalListener extends RecordObserver {
}
