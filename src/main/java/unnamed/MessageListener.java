/*
 * Single-method callback that receives a Command.
 */
package unnamed;

public interface MessageListener {
    void onMessage(Command cmd);
}
