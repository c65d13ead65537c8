/*
 * Callback that receives Android MotionEvent touches and returns a boolean.
 */
package unnamed;

import android.view.MotionEvent;

public interface TouchListener {
    public boolean onTouch(MotionEvent event);
}
