package com.solvirio.topplaces.Util;

/**
 * Facts about the platform the code runs on.
 */
public final class PlatformDependent {

    /** True where the Android framework runs the app (a device, or a host such as Robolectric). */
    public static boolean isAndroid() {
        try {
            Class.forName("android.app.Application");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
