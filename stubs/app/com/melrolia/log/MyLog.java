// Stands in for the maker's log helper com.melrolia.log.MyLog, over android.util.Log.
package com.melrolia.log;

import android.util.Log;

public class MyLog {
    private static boolean sDebug = true;

    public static void setDebugLogStatus(boolean on) {
        sDebug = on;
    }

    public static void w(String tag, String msg) {
        if (sDebug) Log.w(tag, msg);
    }

    public static void custException(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
