package com.norlavex.platform.components;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.norlavex.platform.a.AGPPlayer;
import com.norlavex.platform.account.AGPSignInActivity;
import com.norlavex.platform.interfaces.AGPClientPayProcessListener;
import com.norlavex.platform.interfaces.AGPInitProcessListener;
import com.norlavex.platform.interfaces.AGPLoginProcessListener;
import com.norlavex.platform.natives.AGPNativeHelper;
import com.norlavex.support.base.Action;
import com.norlavex.support.base.Settings;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.google.play.GooglePlayHelper;
import com.norlavex.support.mycard.MyCardHelper;
import com.norlavex.support.onestore.OneStoreHelperV5;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FileUtil;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.LogUtil;

import org.json.JSONObject;

/**
 * What the game calls: SDK init, login and account switch (the sign-in screen), pay through the
 * channel of the game app's meta-data, tracking, and the activity events the pay helpers need.
 */
public class AGPManager {
    public static final String SP_RULES_ACCEPTED = "egls_agp_rules_accepted";
    public static final String SP_PRIVACY_ACCEPTED = "egls_agp_privacy_accepted";

    private static final int GOOGLE_PAY_REQUEST_CODE = 10001;
    private static final int ONESTORE_PAY_REQUEST_CODE = 10002;

    private static AGPClientPayProcessListener payListener;

    /**
     * The SDK's single pay notify sink: the helpers' results become the game's pay callbacks on
     * the main thread.
     */
    private static final EglsBase.SDKNotifyHandler NOTIFY_HANDLER = new EglsBase.SDKNotifyHandler() {
        @Override
        public void onHandleStart() {
            LogUtil.debug("AGPManager -> pay notify sending");
        }

        @Override
        public void onHandleFinish(final String orderId, String amount, String productId, String extra) {
            LogUtil.debug("AGPManager -> pay finished: " + orderId + " " + productId + " " + amount);
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (payListener != null) {
                        payListener.onClientPayFinish(orderId);
                    }
                }
            });
        }

        @Override
        public void onHandleError() {
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (payListener != null) {
                        payListener.onClientPayError();
                    }
                }
            });
        }

        @Override
        public void onHandleAgain() {
            LogUtil.debug("AGPManager -> pay notify will be sent again");
        }

        @Override
        public void onHandleCancel() {
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (payListener != null) {
                        payListener.onClientPayCancel();
                    }
                }
            });
        }

        @Override
        public void onHandleResume() {
            LogUtil.debug("AGPManager -> purchase returned from the store");
        }
    };

    /**
     * Reads the game app's meta-data into Settings and EglsBase, loads the accepted rules and the
     * saved account, readies the pay helper of the channel, and fetches the SDK profile of the
     * platform server: the listener gets 0 when the profile came, non-zero otherwise.
     */
    public static void initSDK(Activity activity, String versionName, AGPInitProcessListener listener) {
        EglsBase.gameActivity = activity;
        Bundle meta = AppUtil.getAppMeta(activity);
        Settings.passportHost = meta.getString("EGLS_PASSPORT_HOST", "");
        Settings.eglsPlatformServer = meta.getInt("EGLS_PLATFORM_SERVER", -1);
        EglsBase.eglsPlatformServer = Settings.eglsPlatformServer;
        EglsBase.publishment = meta.getString("EGLS_PUBLISHMENT", "");
        EglsBase.payChannel = meta.getString("EGLS_PAY_CHANNEL", "");
        Settings.eglsPayCurrency = meta.getString("EGLS_PAY_CURRENCY", "");
        Settings.googlePublicKey = meta.getString("EGLS_GOOGLE_PUBLIC_KEY", "");
        Settings.oneStoreAppId = meta.getString("EGLS_ONESTORE_APP_ID", "");
        Settings.wxAppId = meta.getString("EGLS_WX_APP_ID", "");
        Settings.wxSecret = meta.getString("EGLS_WX_SECRET", "");
        Settings.packageName = activity.getPackageName();
        Settings.appIconDrawable = activity.getApplicationInfo().loadIcon(activity.getPackageManager());
        AGPDisplayHelper.getInstance().updateDisplaySize();

        AGPSignInConfig.userRulesAccepted = "true".equals(FileUtil.getSPString(activity, SP_RULES_ACCEPTED, ""));
        AGPSignInConfig.privacyRulesAccepted = "true".equals(FileUtil.getSPString(activity, SP_PRIVACY_ACCEPTED, ""));
        AGPSignInSession.getInstance().loadSavedPlayer(activity);

        EglsBase.setSDKNotifyHandler(NOTIFY_HANDLER);
        if (EglsBase.isGooglePay()) {
            GooglePlayHelper.getInstance().checkState(activity);
        } else if (EglsBase.isMycardPay()) {
            MyCardHelper.getInstance().checkState(activity);
        } else if (EglsBase.isOneStorePay()) {
            OneStoreHelperV5.getInstance().checkState(activity);
            if (OneStoreHelperV5.getInstance().isReady()) {
                OneStoreHelperV5.getInstance().initPurchase(activity);
            }
        }
        checkUnFinishedPurchases(activity);

        AGPSignInSession.getInstance().setInitListener(listener);
        AGPNativeHelper.setVersionName(versionName);
        AGPNativeHelper.requestEglsSdkProfile(String.valueOf(Settings.eglsPlatformServer));
    }

    /**
     * Opens the sign-in screen. model: 0 shows the screen, 1 logs the saved account in without
     * showing it, 2 logs a guest in without showing it.
     */
    public static void eglsLogin(int model, AGPLoginProcessListener listener) {
        AGPSignInConfig.loginModel = model;
        AGPSignInSession.getInstance().setLoginListener(listener);
        openSignIn(false);
    }

    /**
     * Opens the sign-in screen to switch account; the listener of the last eglsLogin answers.
     */
    public static void eglsSwitch() {
        openSignIn(true);
    }

    /**
     * The player entered the game with the current account.
     */
    public static void onEnterGame() {
        AGPPlayer player = AGPSignInSession.getInstance().getCurrentPlayer();
        if (player != null) {
            getAppsFlyerHelper().trackEventEnterGame(player.getEglsUid());
        }
    }

    /**
     * Creates the order on the passport server for the current account and starts the purchase
     * with the helper of the pay channel; the helper's results come back through the notify
     * handler to the listener.
     */
    public static void eglsPay(final String amount, final String productId, final String productName,
                               String cpOrderInfo, String extraInfo, AGPClientPayProcessListener listener) {
        payListener = listener;
        AGPPlayer player = AGPSignInSession.getInstance().getCurrentPlayer();
        if (player == null || FormatUtil.isEmpty(player.getEglsToken())) {
            LogUtil.debug("AGPManager -> eglsPay(): no account logged in");
            NOTIFY_HANDLER.onHandleError();
            return;
        }
        AGPNativeHelper.requestEglsPayOrder(amount, productId, productName, cpOrderInfo, extraInfo,
                EglsBase.payChannel, player.getEglsUid(), player.getEglsToken(), new AGPNativeHelper.Callback() {
                    @Override
                    public void onResult(int platform, int result, String message, JSONObject answer) {
                        if (platform != AGPNativeHelper.PLATFORM_PASSPORT || result != Action.Response.SUCCESS.ordinal()) {
                            LogUtil.debug("AGPManager -> eglsPay(): order refused: " + message);
                            NOTIFY_HANDLER.onHandleError();
                            return;
                        }
                        startPurchase(answer.optString("orderId"), answer.optString("authCode"), amount, productId, productName);
                    }
                });
    }

    public static AppsFlyerHelper getAppsFlyerHelper() {
        return AGPSignInSession.getInstance().getAppsFlyerHelper();
    }

    /**
     * The game activity's onActivityResult: MyCard's and OneStore's purchase screens answer here.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == MyCardHelper.REQUEST_CODE) {
            MyCardHelper.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        } else if (EglsBase.isOneStorePay()) {
            OneStoreHelperV5.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * The game activity's onResume: OneStore binds its service again if needed, and every ready
     * helper sends the orders it still holds.
     */
    public static void onResume(Activity activity) {
        OneStoreHelperV5.getInstance().onResume();
        checkUnFinishedPurchases(activity);
    }

    private static void startPurchase(String orderId, String authCode, String amount, String productId, String productName) {
        Activity activity = EglsBase.gameActivity;
        if (EglsBase.isGooglePay() && GooglePlayHelper.getInstance().isReady()) {
            GooglePlayHelper.getInstance().requestPurchase(productId, orderId, GOOGLE_PAY_REQUEST_CODE, amount);
        } else if (EglsBase.isMycardPay() && MyCardHelper.getInstance().isReady()) {
            MyCardHelper.getInstance().requestPurchase(activity, authCode, amount, productId);
        } else if (EglsBase.isOneStorePay()) {
            OneStoreHelperV5.getInstance().requestPurchase(activity, orderId, productName, productId, amount, ONESTORE_PAY_REQUEST_CODE);
        } else {
            LogUtil.debug("AGPManager -> eglsPay(): pay channel not ready: " + EglsBase.payChannel);
            NOTIFY_HANDLER.onHandleError();
        }
    }

    private static void checkUnFinishedPurchases(Activity activity) {
        GooglePlayHelper.getInstance().checkUnFinishedPurchase();
        MyCardHelper.getInstance().checkUnFinishedPurchase(activity);
        OneStoreHelperV5.getInstance().checkUnFinishedPurchase(activity);
    }

    private static void openSignIn(boolean isSwitchAccount) {
        Activity activity = EglsBase.gameActivity;
        Intent intent = new Intent(activity, AGPSignInActivity.class);
        intent.putExtra("isSwitchAccount", isSwitchAccount);
        activity.startActivity(intent);
    }

    private static void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
