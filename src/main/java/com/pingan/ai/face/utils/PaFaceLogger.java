/*
 * Writes error messages to the Android log under one fixed tag.
 */
package com.pingan.ai.face.utils;

import android.util.Log;

public class PaFaceLogger {
    private static final String TAG = "PaFaceLogger";

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
