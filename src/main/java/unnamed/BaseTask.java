/*
 * Subclass of ScriptException that declares no members of its own.
 */
package unnamed;

class BaseTask extends ScriptException {
}
