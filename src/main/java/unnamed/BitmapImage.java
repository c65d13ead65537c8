/*
 * Wraps an Android Bitmap as an Image: width and height come from the bitmap, and fall back to
 * Image's zero sizes when the bitmap is null.
 */
package unnamed;

import android.graphics.Bitmap;

public final class BitmapImage extends Image {

    private Bitmap bitmap;

    public BitmapImage(Bitmap bmp) {
        bitmap = bmp;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public final int getWidth() {
        return bitmap != null ? bitmap.getWidth() : super.getWidth();
    }

    @Override
    public final int getHeight() {
        return bitmap != null ? bitmap.getHeight() : super.getHeight();
    }
}
