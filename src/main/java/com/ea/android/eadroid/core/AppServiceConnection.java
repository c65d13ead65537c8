/*
 * Service connection kept by the application object; both its connect and disconnect callbacks are
 * empty, so binding or losing the service changes no state.
 */
package com.ea.android.eadroid.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AppServiceConnection implements ServiceConnection {
  AppServiceConnection(EaApplication eaapplication) {
    application = eaapplication;
  }

  private EaApplication application;

  public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {}
  
  public final void onServiceDisconnected(ComponentName componentname) {}
}
