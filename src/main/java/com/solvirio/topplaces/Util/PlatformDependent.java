package com.solvirio.topplaces.Util;

/**
 * Facts about the platform the code runs on.
 */
public final class PlatformDependent {

    /** True on Android, where the Dalvik or ART virtual machine runs the app. */
    public static boolean isAndroid() {
        String vm = System.getProperty("java.vm.name");
        return vm != null && (vm.contains("Dalvik") || vm.contains("ART"));
    }
}
