package unnamed;

import android.view.MotionEvent;

/**
 * Receives touch events.
 */
public interface MotionListener {
	/**
	 * Handles a touch event.
	 *
	 * @return whether the event was handled.
	 */
	public boolean handleTouch(MotionEvent e);
}
