/*
 * Wraps android.util.Log so that each message goes out under one shared app tag, with the caller's
 * tag folded into the text as "[tag] msg". Each method returns Log's result when the enable flag
 * is set and 0 otherwise, so clearing the flag silences every level.
 */
package com.melrolia.filemanager.util;

import android.util.Log;

public class LogTool {
    private static final String APP_TAG = "FileManager_8.1000.70";
    private static boolean enable = true;

    public static int v(String tag, String msg) {
        return enable ? Log.v(APP_TAG, "[" + tag + "] " + msg) : 0;
    }

    public static int v(String tag, String msg, Throwable tr) {
        return enable ? Log.v(APP_TAG, "[" + tag + "] " + msg, tr) : 0;
    }

    public static int d(String tag, String msg) {
        return enable ? Log.d(APP_TAG, "[" + tag + "] " + msg) : 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
        return enable ? Log.d(APP_TAG, "[" + tag + "] " + msg, tr) : 0;
    }

    public static int i(String tag, String msg) {
        return enable ? Log.i(APP_TAG, "[" + tag + "] " + msg) : 0;
    }

    public static int i(String tag, String msg, Throwable tr) {
        return enable ? Log.i(APP_TAG, "[" + tag + "] " + msg, tr) : 0;
    }

    public static int w(String tag, String msg) {
        return enable ? Log.w(APP_TAG, "[" + tag + "] " + msg) : 0;
    }

    public static int w(String tag, String msg, Throwable tr) {
        return enable ? Log.w(APP_TAG, "[" + tag + "] " + msg, tr) : 0;
    }

    /**
     * Has no message argument: the throwable is appended by string concatenation, so only its
     * toString text is logged, not the stack trace that the three-argument forms pass to Log.
     */
    public static int w(String tag, Throwable tr) {
        return enable ? Log.w(APP_TAG, "[" + tag + "] " + tr) : 0;
    }

    public static int e(String tag, String msg) {
        return enable ? Log.e(APP_TAG, "[" + tag + "] " + msg) : 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return enable ? Log.e(APP_TAG, "[" + tag + "] " + msg, tr) : 0;
    }
}
