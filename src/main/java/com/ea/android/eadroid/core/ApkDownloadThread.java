/*
 * Background thread that fetches the update package with an HTTP GET, streams it into a file named
 * by the update checker's "apkName" entry at the root of external storage, then posts an install
 * task to the activity's handler. A protocol or I/O error, including a rejected file name, is
 * printed and no install task is posted.
 */
package com.ea.android.eadroid.core;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class ApkDownloadThread extends Thread {
  ApkDownloadThread(UpdateChecker updatechecker, String s) {
    super();
    owner = updatechecker;
    url = s;
  }

  /**
   * Supplies both the target file name and the activity whose handler receives the install task.
   */
  private UpdateChecker owner;
  private String url;

  public final void run() {
    try {
      HttpClient httpclient = new DefaultHttpClient();
      System.out.println("url = " + url);
      HttpResponse httpresponse = httpclient.execute(new HttpGet(url));
      InputStream inputstream = httpresponse.getEntity().getContent();
      FileOutputStream fileoutputstream = null;
      if (inputstream != null) {
        // resolveInside rejects names whose canonical path falls outside external storage; its
        // IOException lands in the catch below.
        File file = resolveInside(Environment.getExternalStorageDirectory(), (String)owner.updateInfo.get("apkName"));
        if (!file.exists()) {
          file.createNewFile();
        }
        fileoutputstream = new FileOutputStream(file);
        byte abyte0[] = new byte[1024];
        // Copies in 1024-byte chunks until read returns -1 at end of stream.
        do {
          int i = inputstream.read(abyte0);
          if (i == -1) {
            break;
          }
          fileoutputstream.write(abyte0, 0, i);
        } while (true);
      }
    fileoutputstream.flush();
    if (fileoutputstream != null) {
      fileoutputstream.close();
    }
    // Posting hands the dialog and installer launch to the thread that owns the activity's handler
    // instead of running them on this download thread.
    owner.activity.getHandler().post(new InstallApkRunnable(owner));
    } catch (ClientProtocolException clientprotocolexception) {
      clientprotocolexception.printStackTrace();
    } catch (IOException ioexception) {
      ioexception.printStackTrace();
    }
  }

  /**
   * Compares canonical paths, with a trailing separator added so a sibling such as /mnt/sdcard2/x
   * is not taken as inside /mnt/sdcard; "app.apk" passes, while "../x.apk" resolves to /mnt/x.apk
   * and throws.
   */
  private static File resolveInside(File base, String name) throws IOException {
    File file = new File(base, name);
    String basePath = base.getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    if (!file.getCanonicalPath().startsWith(basePath)) {
      throw new IOException("Invalid file name: " + name);
    }
    return file;
  }
}
