package com.fennolia.lib.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Which store installed the app, and whether a package is on the device.
 */
public final class PackageChecker {

    public static boolean isInstalledFrom(Context context, String installerPackage) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer != null && installer.equals(installerPackage);
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
