/*
 * Writes error lines to the Android log, tagged EsscSDK by default; a null message logs as null.
 */
package com.pingan.ai.request.biap.net;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "EsscSDK";

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }
}
