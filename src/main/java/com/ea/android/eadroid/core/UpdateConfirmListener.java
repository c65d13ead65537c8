/*
 * Confirm handler for the update dialog: builds and shows a progress dialog on the update checker,
 * then starts a download thread for the "apkurl" parameter.
 */
package com.ea.android.eadroid.core;

import android.app.ProgressDialog;
import android.content.DialogInterface;

final class UpdateConfirmListener implements DialogInterface.OnClickListener {
  private UpdateDialogRunnable task;
  
  UpdateConfirmListener(UpdateDialogRunnable updatedialogrunnable) {
    task = updatedialogrunnable;
  }
  
  public final void onClick(DialogInterface dialoginterface, int i) {
    // Stored on the owner so the install task can cancel it once the download is done.
    task.owner.progressDialog = new ProgressDialog(task.activity);
    task.owner.progressDialog.setTitle("\u6b63\u5728\u4e0b\u8f7d");
    task.owner.progressDialog.setMessage("\u8bf7\u7a0d\u5019...");
    // 0 is ProgressDialog.STYLE_SPINNER, an indeterminate spinner.
    task.owner.progressDialog.setProgressStyle(0);
    UpdateChecker updatechecker = task.owner;
    String s = (String)task.params.get("apkurl");
    updatechecker.progressDialog.show();
    (new ApkDownloadThread(updatechecker, s)).start();
  }
}
