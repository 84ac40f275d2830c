/*
 * Forwards each level to the matching android.util.Log method under one shared tag, so all of the
 * app's lines can be filtered together; the overloads that take a Throwable add its stack trace.
 */
package com.braririo.lib.util;

import android.util.Log;

/**
 * The libraries' and the app's log, written to {@link android.util.Log} under one tag.
 */
public final class Logger {
    private static final String TAG = "MicroCoding";

    private Logger() {
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void info(String message, Throwable t) {
        Log.i(TAG, message, t);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void warn(String message, Throwable t) {
        Log.w(TAG, message, t);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
