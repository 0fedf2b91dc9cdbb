/*
 * Contract that every SmartLog static method forwards to; AndroidSmartLogger implements it for
 * Android.
 */
package com.solvirio.topplaces.log;

public interface SmartLogger {
    void logErrorOrThrow(Object classId,
                                Throwable exception, String format, Object... formatArgs);

    void log(Object classId, int priority, String logMessage, Throwable exception, Object... formatArgs);
}
