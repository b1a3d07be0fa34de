// Stand-in for the crash-reporting kit: errors go to the Android log, nothing is sent.
package com.reporting.errors;

import android.util.Log;

public class ErrorLogger {

    private static final String TAG = "ErrorLogger";

    public ErrorLogger() {
    }

    public static void log(Throwable t) {
        Log.w(TAG, "log", t);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, "exception", t);
    }

    public static void logError(Throwable t) {
        Log.e(TAG, "error", t);
    }
}
