package com.norlavex.support.base;

import android.graphics.drawable.Drawable;

/**
 * Settings the helpers read. The platform fills them at SDK init from the game app's manifest
 * meta-data (read with AppUtil.getAppMeta) and its package info.
 */
public class Settings {
    /**
     * "host:port" of the passport server, from meta-data EGLS_PASSPORT_HOST.
     */
    public static String passportHost;
    /**
     * Platform server id from meta-data EGLS_PLATFORM_SERVER; -1 while it is not set.
     */
    public static int eglsPlatformServer = -1;
    public static String eglsPayCurrency;
    public static String googlePublicKey;
    public static String oneStoreAppId;
    public static String packageName;
    public static String wxAppId;
    public static String wxSecret;
    public static Drawable appIconDrawable;
}
