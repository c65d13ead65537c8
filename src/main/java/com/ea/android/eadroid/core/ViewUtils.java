package com.ea.android.eadroid.core;

import android.util.Log;

/**
 * Debug trace of the wrapper's life cycle: time since start and the calling method, written to the
 * log; refresh logs the memory in use after a view change.
 */
public final class ViewUtils {
    private static final String TAG = "eadroid";
    /**
     * Stays 0 until start runs, so an earlier trace prints milliseconds since the epoch.
     */
    private static long startTime = 0;

    private ViewUtils() {
    }

    public static void start() {
        startTime = System.currentTimeMillis();
        Log.d(TAG, "start");
    }

    public static void trace() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // stack[0] is trace itself, so stack[1] is the method that called it.
        String caller = stack.length > 1 ? stack[1].getClassName() + "." + stack[1].getMethodName() : "";
        Log.d(TAG, caller + " +" + (System.currentTimeMillis() - startTime) + "ms");
    }

    public static void refresh() {
        Runtime runtime = Runtime.getRuntime();
        Log.d(TAG, "memory used " + (runtime.totalMemory() - runtime.freeMemory()));
    }

    public static void stop() {
        Log.d(TAG, "stop +" + (System.currentTimeMillis() - startTime) + "ms");
        startTime = 0;
    }
}
