/*
 * Android key listener that never consumes a key: onKey returns false, so each event goes on to
 * default handling.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

final class KeyIgnoreListener
  implements View.OnKeyListener
{
  private EditItem editItem;
  
  KeyIgnoreListener(EditItem editItem)
  {
    this.editItem = editItem;
  }
  
  @Override
  public final boolean onKey(View v, int keyCode, KeyEvent event)
  {
    return false;
  }
}
