/*
 * Callback interface that receives script messages, messages with a parameter table, and error
 * text.
 */
package unnamed;

import java.util.Hashtable;

public interface ScriptListener {
  void onMessage(String message);

  void onMessageWithParams(String message, Hashtable parameters);

  void onError(String error);
}
