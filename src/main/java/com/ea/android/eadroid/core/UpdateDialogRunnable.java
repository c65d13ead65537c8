/*
 * Builds and shows the update prompt: the given message or a built-in default, a confirm button
 * that starts the download, and a cancel button unless the update is mandatory.
 */
package com.ea.android.eadroid.core;

import android.app.AlertDialog;

import java.util.HashMap;

final class UpdateDialogRunnable implements Runnable {
  final UpdateChecker owner;
  final EaActivity activity;
  private String message;
  /**
   * Update parameters, read for "state" here and for "apkurl" by the confirm listener; a missing
   * "state" still gets a cancel button.
   */
  final HashMap params;

  UpdateDialogRunnable(UpdateChecker updatechecker, EaActivity eaactivity, String s, HashMap hashmap) {
    owner = updatechecker;
    activity = eaactivity;
    message = s;
    params = hashmap;
  }

  public final void run() {
    AlertDialog.Builder builder = (new AlertDialog.Builder(activity)).setTitle("\u7cfb\u7edf\u66f4\u65b0").setMessage(message != null ? message : "\u53d1\u73b0\u65b0\u7248\u672c\uff0c\u8bf7\u66f4\u65b0\uff01").setPositiveButton("\u786e\u5b9a", new UpdateConfirmListener(this));
    // State "2" marks a mandatory update, which offers no cancel button.
    if (!"2".equals(params.get("state"))) {
      builder.setNegativeButton("\u53d6\u6d88", new NoOpClickListener());
    }
    builder.create().show();
  }
}
