package com.torsatro.coresdk.utils;

import android.util.Log;

/**
 * Log helper for the core SDK; every message goes to logcat under one tag.
 */
public class MainLogUtil {
    private static final String TAG = "CoreSDK";

    public static void Debug(String message) {
        Log.d(TAG, message);
    }
}
