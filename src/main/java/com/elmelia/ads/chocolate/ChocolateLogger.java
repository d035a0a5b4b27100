package com.elmelia.ads.chocolate;

import android.util.Log;

/**
 * The SDK's log calls, written to android.util.Log.
 */
class ChocolateLogger {

    /**
     * This class has no level filter of its own, so every call reaches Log.
     */
    static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    /**
     * String.valueOf turns a null throwable into the text "null", so the message is never null.
     */
    static void info(String tag, Throwable tr) {
        Log.i(tag, String.valueOf(tr), tr);
    }

    static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
