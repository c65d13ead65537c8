/*
 * Android click listener that keeps a LabeledButtonItem as its owner.
 */
package unnamed;

import android.view.View;

final class OwnerClickListener implements android.view.View.OnClickListener {
  OwnerClickListener(LabeledButtonItem owner) {
    this.owner = owner;
  }

  @Override
  public final void onClick(View v) {
  }

  private LabeledButtonItem owner;
}
