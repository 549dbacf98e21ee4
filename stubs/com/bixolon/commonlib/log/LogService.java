package com.bixolon.commonlib.log;

import android.util.Log;

/**
 * Stands in for the label-printer maker's SDK: its log calls, written to android.util.Log. The
 * level is the SDK's own detail setting and is not filtered on here.
 */
public class LogService {
    public static void LogI(int level, String tag, String message) {
        Log.i(tag, message);
    }

    public static void LogD(int level, String tag, String message) {
        Log.d(tag, message);
    }

    public static void LogE(int level, String tag, String message) {
        Log.e(tag, message);
    }
}
