package unnamed;

import android.view.KeyEvent;

/**
 * Receives Android key events.
 */
public interface KeyHandler {
	boolean onKey(KeyEvent event);
}
