/*
 * Static front end for logging. Each method maps its arguments to a priority and forwards them to
 * the single SmartLogger held in the public logger field, passing null for any omitted classId,
 * exception or message. Every method copies the field into a local before the null check, so a
 * logger cleared between the check and the call cannot cause a NullPointerException.
 */
package com.solvirio.topplaces.log;

import static android.util.Log.ASSERT;
import static android.util.Log.DEBUG;
import static android.util.Log.ERROR;
import static android.util.Log.INFO;
import static android.util.Log.VERBOSE;
import static android.util.Log.WARN;

/**
 * SmartLog
 *
 * Similar to android.util.Log, this class contains static log methods.
 * For convenient calls, a classId and a format string (formatArgs) may be omitted (null will by default).
 * Nothing is logged if no logger has been set.
 *
 * The classId parameter can be null - a class name will be used in the output, but try to specify it anyway. If
 * classId parameter is being passed, then it is added to the output (useful to add a key for Crashlytics).
 */
public final class SmartLog {
    /**
     * Has only static methods and is never instantiated.
     */
    private SmartLog() {
    }

    public static void errorOrThrow(Object classId, Throwable exception) {
        final SmartLogger logger = SmartLog.logger;
        if (logger != null) {
            // The null message makes the logger take the text from the exception's getMessage().
            logger.logErrorOrThrow(classId, exception, null);
        }
    }

    public static void errorOrThrow(Object classId, String logMessage, Object... formatArgs) {
        final SmartLogger logger = SmartLog.logger;
        if (logger != null) {
            logger.logErrorOrThrow(classId, null, logMessage, formatArgs);
        }
    }

    public static void wtf(Object classId, Throwable exception) {
        final SmartLogger logger = SmartLog.logger;
        if (logger != null) {
            // With no message, AndroidSmartLogger reports the exception itself rather than a "WTF:
            // " wrapper.
            logger.log(classId, ASSERT, null, exception);
        }
    }

    public static void e(Object classId, Throwable exception, String logMessage, Object... formatArgs) {
        final SmartLogger logger = SmartLog.logger;
        if (logger != null) {
            logger.log(classId, ERROR, logMessage, exception, formatArgs);
        }
    }

    /**
     * With no classId, the label is worked out from the caller's stack frame.
     */
    public static void e(Throwable exception, String logMessage, Object... formatArgs) {
        final SmartLogger logger = SmartLog.logger;
        if (logger != null) {
            logger.log(null, ERROR, logMessage, exception, formatArgs);
        }
    }

    public static void e(Object classId, Throwable exception) {
        final SmartLogger logger = SmartLog.logger;
        if (logger != null) {
            logger.log(classId, ERROR, null, exception);
        }
    }

    public static void e(Throwable exception) {
        final SmartLogger logger = SmartLog.logger;
        if (logger != null) {
            logger.log(null, ERROR, null, exception);
        }
    }

    /**
     * A Throwable placed first in formatArgs is still picked up as the exception, e.g. e(tag,
     * "failed", ex).
     */
    public static void e(Object classId, String logMessage, Object... formatArgs) {
        final SmartLogger logger = SmartLog.logger;
        if (logger != null) {
            logger.log(classId, ERROR, logMessage, null, formatArgs);
        }
    }

    public static void e(String logMessage) {
        final SmartLogger logger = SmartLog.logger;
        if (logger != null) {
            // No format arguments are passed, so the message never goes through String.format and
            // may contain '%' as it is.
            logger.log(null, ERROR, logMessage, null);
        }
    }

    public static void w(Object classId, Throwable exception, String logMessage, Object... formatArgs) {
        final SmartLogger logger = SmartLog.logger;
        if (logger != null) {
            logger.log(classId, WARN, logMessage, exception, formatArgs);
        }
    }

    /**
     * Unless formatArgs[0] is a Throwable, AndroidSmartLogger writes this only to the Crashlytics
     * log and sends no report.
     */
    public static void w(Object classId, String logMessage, Object... formatArgs) {
        final SmartLogger logger = SmartLog.logger;
        if (logger != null) {
            logger.log(classId, WARN, logMessage, null, formatArgs);
        }
    }

    public static void i(Object classId, String logMessage, Object... formatArgs) {
        final SmartLogger logger = SmartLog.logger;
        if (logger != null) {
            logger.log(classId, INFO, logMessage, null, formatArgs);
        }
    }

    public static void d(Object classId, String logMessage, Object... formatArgs) {
        final SmartLogger logger = SmartLog.logger;
        if (logger != null) {
            logger.log(classId, DEBUG, logMessage, null, formatArgs);
        }
    }

    public static void d(String logMessage) {
        final SmartLogger logger = SmartLog.logger;
        if (logger != null) {
            logger.log(null, DEBUG, logMessage, null);
        }
    }

    /**
     * AndroidSmartLogger drops VERBOSE calls before producing any output.
     */
    public static void v(Object classId, String logMessage, Object... formatArgs) {
        final SmartLogger logger = SmartLog.logger;
        if (logger != null) {
            logger.log(classId, VERBOSE, logMessage, null, formatArgs);
        }
    }

    /**
     * Set from outside this class to enable logging; while it is null, every method here does
     * nothing.
     */
    public static SmartLogger logger;
}
