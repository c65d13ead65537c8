/*
 * A bound service that hands every client the same ServiceBinder and, when created, makes sure the
 * AppManager singleton exists in this process.
 */
package com.ea.android.eadroid.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EaService extends Service {
    private final IBinder binder=new ServiceBinder(this);

    @Override
    public IBinder onBind(Intent intent) {
        String message = "OnBind: "+intent;
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppManager.getInstance();
    }

}
