package com.solvirio.topplaces.Util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.solvirio.topplaces.log.SmartLog;

import java.io.File;
import java.util.Locale;

/**
 * Filesystem and local storage utils.
 * 
 */
public final class FsUtils {
    private final static String TAG = FsUtils.class.getSimpleName();

    /**
     * Check if this device's external storage is removable (NOTE: less accurate on old
     * devices).
     *
     * @return True if this device's external storage is removable or not accessible on old
     * devices.
     */
    @SuppressLint("ObsoleteSdkInt")
    public static boolean isStorageRemovable() {
        // Environment.isExternalStorageRemovable() exists only from API 9; older devices fall
        // through and are reported as removable.
        if (Build.VERSION.SDK_INT >= 9) {
            try {
                if (Environment.isExternalStorageRemovable()) {
                    // emulated storage is not considered removable
                    //noinspection ConstantConditions
                    if (Build.VERSION.SDK_INT >= 11 && Environment.isExternalStorageEmulated()) {
                        return false;
                    }
                    return true;
                }
                return false;
            } catch (Throwable th) {
                SmartLog.e(TAG, th, "isStorageRemovable: " + th);
                // assume removable on error
                return true;
            }
        }
        // Removability can't be queried before API 9, so the cautious answer, removable, is
        // returned.
        return true;
    }

    /**
     * Asks about the volume holding dir on API 21+. If that call fails or the API is older, it
     * uses the system-wide answer when checkSystemRemovable is set, and otherwise assumes
     * removable.
     */
    public static boolean isStorageRemovable(File dir, boolean checkSystemRemovable) {
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                return Environment.isExternalStorageRemovable(dir) && !Environment.isExternalStorageEmulated(dir);
            } catch (Throwable th) {
                SmartLog.e(TAG, th, "isStorageRemovable(" + dir + "): " + th);
            }
        }
        if (checkSystemRemovable) {
            return isStorageRemovable();
        }
        // without the system-wide check, assume removable
        return true;
    }

    static boolean isStorageStateReadable(String state) {
        // A read-only mount counts as readable, as does every state accepted as read-write,
        // including MEDIA_UNKNOWN.
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) || isStorageStateReadWritable(state);
    }

    static boolean isStorageStateReadWritable(String state) {
        // MEDIA_UNKNOWN counts as read-write, so a state that couldn't be determined (see
        // getStorageState with dirless false) doesn't block access.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_UNKNOWN.equals(state);
    }

    /**
     * @param dir storage directory to query.
     * @param dirless if the per-directory lookups fail, return the default external storage state
     *                instead of {@link Environment#MEDIA_UNKNOWN}.
     * @return Storage state as per Environment.getExternalStorageState(dir)
     */
    public static String getStorageState(File dir, boolean dirless) {
        // The per-directory external storage state is only available from API 21; failures are
        // logged and the next lookup is tried.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                return Environment.getExternalStorageState(dir);
            } catch (Throwable th) {
                SmartLog.e(TAG, th, "Environment.getExternalStorageState(dir): " + th);
            }
        }
        // Fallback per-directory lookup on API 19 and 20, or when the API 21 call threw.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                return Environment.getStorageState(dir);
            } catch (Throwable th) {
                SmartLog.e(TAG, th, "Environment.getStorageState(dir): " + th);
            }
        }

        return dirless ? Environment.getExternalStorageState(): Environment.MEDIA_UNKNOWN;
    }

    /**
     * Usable bytes on storage containing given path.
     * @param path File on storage to measure; doesn't need to be a directory.
     * @return Number of bytes as a long, or 0 if unknown.
     */
    @SuppressLint("ObsoleteSdkInt")
    public static long getUsableSpace(File path) {
        // A result of 0 counts as unknown rather than full, so the next method is tried.
        if (Build.VERSION.SDK_INT >= 9) {
            try {
                final long us = path.getUsableSpace();
                if (us > 0) return us;
            } catch (Throwable th) {
                SmartLog.e(TAG, th, "path.getUsableSpace: " + th);
            }
            try {
                // Free space can include bytes this app may not use, so it is only a fallback
                // after usable space.
                long fs = path.getFreeSpace();
                if (fs > 0) return fs;
            } catch (Throwable th) {
                SmartLog.e(TAG, th, "path.getFreeSpace: " + th);
            }
        }
        try {
            final StatFs stat = new StatFs(path.getPath());
            // The long block methods exist from API 18. Older int values are widened before
            // multiplying, so 2,000,000 blocks * 4096 bytes = 8,192,000,000 doesn't overflow an
            // int.
            return Build.VERSION.SDK_INT >= 18 ?
                    (stat.getAvailableBlocksLong()
                            * stat.getBlockSizeLong()) :
                    ((long) stat.getAvailableBlocks()
                            * (long) stat.getBlockSize());
        } catch (Throwable th) {
            SmartLog.e(TAG, th, "StatFs error: " + th);
        }
        // 0 means unknown, matching the documented contract.
        return 0;
    }

    /**
     * Ensure directory exists and is writable. Expects a full File with absolute path.
     *
     * @param dir
     * @return True if {@code dir} existed or created and is writable.
     */
    public static boolean ensureDirExistsAndReadWritable(File dir) {
        if (dir == null) {
            return false;
        }

        // Create the directory if it doesn't exist
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                SmartLog.v(TAG, "ensureDirExistsAndReadWritable: Created directory " + dir);
            } else {
                // mkdirs() returns false also if it alreaady exists, but we checked that already
                SmartLog.e(TAG, "ensureDirExistsAndReadWritable: Failed to create directory " + dir);
                return false;
            }
        } else if (!dir.isDirectory()) {
            SmartLog.e(TAG, "ensureDirExistsAndReadWritable: " + dir + " exists but is not a directory.");
            return false;
        }

        // Check I/O
        if (!dir.canRead()) {
            SmartLog.e(TAG, "ensureDirExistsAndReadWritable: No read permission for directory " + dir);
            return false;
        } else if (!dir.canWrite()) {
            SmartLog.w(TAG, "ensureDirExistsAndReadWritable: No write permission for directory " + dir);
            return false;
        }

        return true;
    }

    /**
     * Check if a directory is writable by actually trying to write to it.
     *
     * @param dir
     * @return True if writable and contents can be manipulated.
     */
    public static boolean checkDirExistsAndWritable(File dir) {
        // ensure directory exists and checked read/write
        if (ensureDirExistsAndReadWritable(dir)) {
            // Actually check if directory can write by writing to it
            try {
                // canWrite() only reflects permissions, so a real file is created and deleted to
                // prove the directory accepts writes.
                File test = new File(dir, "checkWrite");
                // The return value is ignored: a leftover "checkWrite" file from an earlier run
                // still passes the exists() check.
                test.createNewFile();
                if (test.exists()) {
                    if (!test.delete()) {
                        SmartLog.w(TAG, "checkDirIsWritable: Failed to delete temp file, retrying");
                        // Deletion is retried once after 100 ms. A probe file that can't be
                        // removed makes the directory count as not writable.
                        Thread.sleep(100);
                        if (!new File(dir, "checkWrite").delete()) {
                            SmartLog.w(TAG, "checkDirIsWritable: Failed retry to delete temp file");
                            return false;
                        }
                    }
                    return true;
                } else {
                    SmartLog.w(TAG, "checkDirIsWritable: Temp file does not actually exist");
                }
            } catch (Throwable th) {
                SmartLog.w(TAG, th, "checkDirIsWritable: Failed to create tmp file");
            }
        }
        return false;
    }

    /**
     * Return human readable file size, eg "234.5 kB".
     *
     * @param size The number of bytes.
     * @return A formatted string eg "234.5 kB".
     */
    public static String readableFileSize(long size) {
        return readableFileSize(size, false);
    }

    // Convert file size to a readable form
    public static String readableFileSize(long size, boolean gnu) {
        // gnu selects 1000-based units; the default is 1024-based but still uses the same kB/MB
        // labels.
        final double base = gnu? 1000: 1024;
        if (size < base) {
            return size + " B";
        }
        // The exponent picks the unit. For example, 240128 bytes with base 1024 gives log ratio
        // about 1.78, so exp is 1 and the result is 240128/1024 = "234.5 kB". Sizes below base,
        // including negative ones, returned above as plain bytes.
        final int exp = (int) (Math.log(size) / Math.log(base));   // logarithmic scale
        // exp is at least 1 here. Six letters reach exabytes, which covers Long.MAX_VALUE in
        // either base.
        final String pre = String.valueOf("kMGTPE".charAt(exp-1));
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        return String.format(Locale.US, "%.1f %sB", size / Math.pow(base, exp), pre);
    }

}
