/*
 * Maps an object to an integer key chosen by each implementation.
 */
package unnamed;

public interface KeyFunction {
    int keyOf(final Object value);
}
