/*
 * Callback that draws into an Android Canvas within the given Rect bounds.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Rect;

public interface Painter {
    public void draw(Canvas canvas, Rect bounds);
}
