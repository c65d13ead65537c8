/*
 * A string test whose check may throw a NetworkException.
 */
package unnamed;

public interface NameMatcher {
    boolean matches(String s) throws NetworkException;
}
