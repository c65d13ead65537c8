/*
 * Maps a value to a new object, also given its index.
 */
package unnamed;

public interface Transformer {
    Object transform(final int index, final Object value);
}
