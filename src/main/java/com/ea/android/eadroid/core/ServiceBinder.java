/*
 * Binder returned to EaService clients; it holds the service but exposes no methods.
 */
package com.ea.android.eadroid.core;

import android.os.Binder;

public final class ServiceBinder extends Binder {
    private EaService service;

    public ServiceBinder(EaService service){
        this.service = service;

    }
}
