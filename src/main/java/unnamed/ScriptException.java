/*
 * Checked exception for script failures, optionally carrying a message.
 */
package unnamed;

public class ScriptException extends Exception {
  public ScriptException() {}

  public ScriptException(String message) {
    super(message);
  }
}
