/*
 * Button listener with an empty handler, used where a dialog button should only close the dialog.
 */
package com.ea.android.eadroid.core;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {

  public final void onClick(DialogInterface dialoginterface, int i) {}
}
