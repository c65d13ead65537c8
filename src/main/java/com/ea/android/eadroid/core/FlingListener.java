/*
 * Passes fling gestures to the fling handlers registered with VirtualDeviceManager and ignores the
 * velocities.
 */
package com.ea.android.eadroid.core;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.Iterator;

import unnamed.FlingHandler;

final class FlingListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public final boolean onFling(MotionEvent pEvent1, MotionEvent pEvent2, float pVelocityX, float pVelocityY) {
        // Returns false when no handlers are registered or no virtual device exists. Otherwise
        // handlers are asked in list order until one returns true, which consumes the fling; with
        // three handlers where the second accepts, the third is never called.
        if (VirtualDeviceManager.listeners.isEmpty()) {
            return false;
        } else if (VirtualDeviceManager.virtualDevice != null) {
            Iterator flingListeners = VirtualDeviceManager.listeners.iterator();

            do {
                if (!flingListeners.hasNext()) {
                    return false;
                }
            } while (!((FlingHandler) flingListeners.next()).handleFling());

            return true;
        } else {
            return false;
        }
    }

    FlingListener() {
        this((byte) 0);
    }

    private FlingListener(byte b) {
    }
}
