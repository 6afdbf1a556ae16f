/*
 * Logs debug lines under one tag and shows short toasts; toast needs a thread with a looper, such
 * as the main thread.
 */
package com.norlavex.support.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class LogUtil {

    private static final String TAG = "EglsSDK";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
