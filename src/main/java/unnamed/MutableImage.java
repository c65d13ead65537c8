/*
 * Drawable image backed by an Android bitmap in RGB_565 format, created filled with white, whose
 * single AndroidGraphics is made on first request and flushed each time it is handed out.
 */
package unnamed;

import android.graphics.Bitmap;

public final class MutableImage extends Image
{
  private Bitmap bitmap;
  private AndroidGraphics graphics;

  public MutableImage(int w, int h)
  {
    this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
    // -1 is opaque white in ARGB; RGB_565 keeps no alpha.
    this.bitmap.eraseColor(-1);
    Object className = getClass().getName();
    StringBuilder message = new StringBuilder("Create a MutableImage.");
    message.append(w).append(" ").append(h).append(" ").append(16777215);
    String text = message.toString();
  }

  @Override
  public final int getWidth()
  {
    return this.bitmap.getWidth();
  }

  @Override
  public final int getHeight()
  {
    return this.bitmap.getHeight();
  }

  @Override
  public final Graphics getGraphics()
  {
    if (this.graphics == null)
    {
      this.graphics = new AndroidGraphics(this.bitmap);
      Object className = getClass().getName();
      StringBuilder message = new StringBuilder("Create a MutableImage Graphics.");
      message.append(this.bitmap.getWidth()).append(" ").append(this.bitmap.getHeight());
      String text = message.toString();
    }
    // Flushed on every call, the first included, before the shared graphics is returned.
    this.graphics.flush();
    return this.graphics;
  }

  public final Bitmap getBitmap()
  {
    return this.bitmap;
  }

  @Override
  public final boolean isMutable()
  {
    return true;
  }
}
