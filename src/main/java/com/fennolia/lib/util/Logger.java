package com.fennolia.lib.util;

import android.content.Context;
import android.util.Log;

/**
 * Writes the library's messages to the Android log under one tag.
 */
public final class Logger {
    private final String tag;

    public Logger(String tag, Context context) {
        this.tag = tag;
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void warn(String message) {
        Log.w(tag, message);
    }

    public void error(Throwable t) {
        Log.e(tag, String.valueOf(t.getMessage()), t);
    }

    public void error(String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
