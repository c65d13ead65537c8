/*
 * Binds EaService when the application process starts, using BIND_AUTO_CREATE so the service is
 * created if needed, and unbinds it in onTerminate with the same connection object.
 */
package com.ea.android.eadroid.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public class EaApplication extends Application {
    private ServiceConnection serviceConnection=new AppServiceConnection(this);

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this,EaService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onTerminate(){
        super.onTerminate();
        unbindService(serviceConnection);
    }

}
