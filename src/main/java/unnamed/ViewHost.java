/*
 * Interface for objects that supply an Android View and a Bitmap and accept a BoundsRect listener.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;

public interface ViewHost {
  View getView();
  void setListener(BoundsRect listener);
  Bitmap getBitmap();
}
