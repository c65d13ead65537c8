package com.ea.android.eadroid.plugin.gcf.util;

/**
 * Shared state of the connection classes, held by AppManager; the connections keep none.
 */
public final class GcfHelper {
}
