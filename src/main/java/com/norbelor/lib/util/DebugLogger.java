package com.norbelor.lib.util;

import android.content.Context;
import android.util.Log;

/**
 * Writes the library's messages to the Android log under one tag.
 */
public class DebugLogger {

    private final String tag;

    public DebugLogger(String tag, Context context) {
        this.tag = tag;
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void warning(String message) {
        Log.w(tag, message);
    }

    public void error(String message, Exception e) {
        Log.e(tag, message, e);
    }

    public void log(String message) {
        Log.d(tag, message);
    }
}
