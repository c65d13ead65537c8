package unnamed;

import android.view.KeyEvent;

/**
 * Receives Android key events.
 */
public interface KeyListener {
	boolean onKey(KeyEvent event);
}
