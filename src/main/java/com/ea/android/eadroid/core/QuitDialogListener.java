/*
 * Quit confirmation handler: only the positive button (-1) destroys the app and then quits the
 * activity; any other button does nothing.
 */
package com.ea.android.eadroid.core;

import android.content.DialogInterface;

final class QuitDialogListener implements DialogInterface.OnClickListener {
  private EaActivity activity;

  QuitDialogListener(EaActivity eaactivity) {
    activity = eaactivity;
  }

  public final void onClick(DialogInterface dialoginterface, int i) {
    switch(i) {
    case -1: 
      activity.appManager.destroyApp();
      activity.quit();
      break;
    }
  }
}
