// Stand-in for the ad SDK's offer wall (com.waps): the real SDK is not available here; it shows nothing.
package com.waps;

public final class r {
    public static void a(String report) {
    }
}
