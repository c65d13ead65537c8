/*
 * Runs once the download finishes: cancels the owner's progress dialog and opens the downloaded
 * file with a VIEW intent typed as an Android package archive, so the system installer can handle
 * it.
 */
package com.ea.android.eadroid.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

final class InstallApkRunnable implements Runnable {
  private UpdateChecker owner;

  InstallApkRunnable(UpdateChecker updatechecker) {
    owner = updatechecker;
  }

  public final void run() {
    owner.progressDialog.cancel();
    UpdateChecker updatechecker = owner;
    Intent intent = new Intent("android.intent.action.VIEW");
    // Same location the download thread wrote to: the external storage root plus the "apkName"
    // entry.
    String s = (new StringBuilder()).append(Environment.getExternalStorageDirectory()).append("/").append((String)updatechecker.updateInfo.get("apkName")).toString();
    intent.setDataAndType(Uri.fromFile(new File(s)), "application/vnd.android.package-archive");
    updatechecker.activity.startActivity(intent);
  }
}
