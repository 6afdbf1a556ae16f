/*
 * Reads and writes strings in one private preferences file, opened by name on each call.
 */
package com.norlavex.support.utils;

import android.content.Context;

/**
 * String values kept in the SharedPreferences file "egls_support".
 */
public class FileUtil {

    private static final String SP_NAME = "egls_support";

    public static void setSPString(Context context, String key, String value) {
        // apply writes to disk in the background, and a getSPString right after already sees the
        // new value.
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getSPString(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }
}
