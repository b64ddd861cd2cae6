/*
 * Static wrappers over android.util.Log that write debug, warning, error and info lines under the
 * shared TAG or a caller's tag.
 */
package com.privenex.taflib.helpers;

import android.util.Log;

/**
 * Logging through android.util.Log.
 */
public class LogHelper {

    /**
     * Public and mutable: assigning it changes the tag of each later call that uses the default.
     */
    public static String TAG = "Taf";

    /**
     * A sink for log lines.
     */
    public interface LogCallback {
        void onLog(String log);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg, String extra) {
        Log.d(tag, msg + " : " + extra);
    }

    public static void logw(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logx(Throwable e) {
        // String.valueOf turns a null message into "null" for the log text.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logx(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    /**
     * A line that is always logged, at info level.
     */
    public static void doLog(String msg) {
        Log.i(TAG, msg);
    }
}
