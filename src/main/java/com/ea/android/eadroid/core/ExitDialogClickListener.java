/*
 * Exit dialog button handler that closes the dialog, resumes the app through the activity's app
 * manager, then tells the activity the dialog has closed.
 */
package com.ea.android.eadroid.core;

import android.content.DialogInterface;

final class ExitDialogClickListener implements DialogInterface.OnClickListener {
  private EaActivity activity;

  ExitDialogClickListener(EaActivity eaactivity) {
    activity = eaactivity;
  }

  public final void onClick(DialogInterface dialoginterface, int i) {
    dialoginterface.dismiss();
    activity.appManager.resumeApp();
    EaActivity.onDialogClosed(activity);
  }
}
