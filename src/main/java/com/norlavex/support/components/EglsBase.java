package com.norlavex.support.components;

import android.app.Activity;

/**
 * State shared by the SDK parts: the game activity and its display size, the publishment and pay
 * channel chosen by the game app's meta-data, and the handler that passes pay results on.
 */
public class EglsBase {
    public static Activity gameActivity;
    public static int gameDisplayWidth;
    public static int gameDisplayHeight;
    /**
     * Platform server id; -1 while it is not set.
     */
    public static int eglsPlatformServer = -1;
    /**
     * "KR", "CN" or any other value for the global publishment.
     */
    public static String publishment;
    /**
     * "google", "mycard" or "onestore".
     */
    public static String payChannel;

    private static SDKNotifyHandler sdkNotifyHandler = null;

    public static boolean isKRPublishment() {
        return "KR".equals(publishment);
    }

    public static boolean isCNPublishment() {
        return "CN".equals(publishment);
    }

    public static boolean isGooglePay() {
        return "google".equals(payChannel);
    }

    public static boolean isMycardPay() {
        return "mycard".equals(payChannel);
    }

    public static boolean isOneStorePay() {
        return "onestore".equals(payChannel);
    }

    public static void setSDKNotifyHandler(SDKNotifyHandler handler) {
        sdkNotifyHandler = handler;
    }

    public static boolean isHaveSDKNotifyHandler() {
        return sdkNotifyHandler != null;
    }

    public static SDKNotifyHandler getSDKNotifyHandler() {
        return sdkNotifyHandler;
    }

    /**
     * What the pay helpers report while a purchase runs.
     */
    public interface SDKNotifyHandler {
        /**
         * The store's purchase flow has started.
         */
        void onHandleStart();

        /**
         * The server confirmed the purchase.
         */
        void onHandleFinish(String orderId, String amount, String productId, String extra);

        void onHandleError();

        /**
         * A step failed and the helper tries it again later.
         */
        void onHandleAgain();

        void onHandleCancel();

        /**
         * The store's purchase screen came back with purchases, before they are processed.
         */
        void onHandleResume();
    }
}
