package com.norlavex.platform.components;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.norlavex.platform.a.AGPPlayer;
import com.norlavex.platform.b.AGPAccountDBHelper;
import com.norlavex.platform.interfaces.AGPInitProcessListener;
import com.norlavex.platform.interfaces.AGPLoginProcessListener;
import com.norlavex.platform.interfaces.AGPRegisterProcessListener;
import com.norlavex.platform.natives.AGPNativeHelper;
import com.norlavex.stubs.signin.ChannelSignIn;
import com.norlavex.support.base.Action;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FileUtil;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.LogUtil;
import com.norlavex.support.wechat.WeChatHelper;

import org.json.JSONObject;

import java.util.UUID;

/**
 * The sign-in session: the current and the last player, the game's listeners, the open sign-in
 * screen, and the login through AGPNativeHelper whose results it saves and passes on.
 */
public class AGPSignInSession {
    private static final String SP_DEVICE_ID = "egls_agp_device_id";

    private static AGPSignInSession instance;

    private AGPPlayer currentPlayer;
    private AGPPlayer lastPlayer;
    private AGPInitProcessListener initListener;
    private AGPLoginProcessListener loginListener;
    private AGPRegisterProcessListener registerListener;
    private final AppsFlyerHelper appsFlyerHelper = new AppsFlyerHelper();
    private Activity screen;
    private Handler mainHandler;

    public static synchronized AGPSignInSession getInstance() {
        if (instance == null) {
            instance = new AGPSignInSession();
        }
        return instance;
    }

    /**
     * The account that logged in last (loaded from the saved accounts at init); null when there is
     * none.
     */
    public AGPPlayer getCurrentPlayer() {
        return currentPlayer;
    }

    /**
     * The player of the latest login attempt.
     */
    public AGPPlayer getLastPlayer() {
        return lastPlayer;
    }

    public AGPLoginProcessListener getLoginListener() {
        return loginListener;
    }

    public AGPRegisterProcessListener getRegisterListener() {
        return registerListener;
    }

    public AppsFlyerHelper getAppsFlyerHelper() {
        return appsFlyerHelper;
    }

    /**
     * The open sign-in screen, or null.
     */
    public Activity getScreen() {
        return screen;
    }

    public void setInitListener(AGPInitProcessListener listener) {
        initListener = listener;
    }

    public void setLoginListener(AGPLoginProcessListener listener) {
        loginListener = listener;
    }

    public void setRegisterListener(AGPRegisterProcessListener listener) {
        registerListener = listener;
    }

    void setScreen(Activity activity) {
        screen = activity;
    }

    void clearScreen(Activity activity) {
        if (screen == activity) {
            screen = null;
        }
    }

    /**
     * Makes the most recent saved account the current player.
     */
    public void loadSavedPlayer(Context context) {
        currentPlayer = null;
        Cursor cursor = new AGPAccountDBHelper(context).queryAccounts();
        if (cursor.moveToFirst()) {
            currentPlayer = AGPAccountDBHelper.readPlayer(cursor);
        }
        cursor.close();
    }

    /**
     * Logs the player in: by its saved token unless withPassword is set, otherwise as a guest
     * (type "0", one guest account per device), by account and password (type "1"), with WeChat
     * (type "4") or with the sign-in service of Google ("2"), Facebook ("3") or QQ ("5"). The
     * result goes to onPassportResult.
     */
    public void login(final Activity activity, boolean showProgress, boolean withPassword, final AGPPlayer player) {
        lastPlayer = player;
        if (showProgress && activity instanceof AGPBaseActivity && !activity.isFinishing()) {
            ((AGPBaseActivity) activity).showProgress();
        }
        final String type = player.getAccountType();
        if (!withPassword && !FormatUtil.isEmpty(player.getEglsToken()) && !FormatUtil.isEmpty(player.getEglsUid())) {
            AGPNativeHelper.requestEglsQueryAccount(player.getEglsUid(), player.getEglsToken());
        } else if ("0".equals(type)) {
            AGPNativeHelper.requestEglsQuickLogin(deviceId(activity));
        } else if ("1".equals(type) && !FormatUtil.isEmpty(player.getUserAccount()) && !FormatUtil.isEmpty(player.getPassword())) {
            AGPNativeHelper.requestEglsLogin(AppUtil.deCode(player.getUserAccount()), AppUtil.deCode(player.getPassword()));
        } else if ("4".equals(type)) {
            signInWithWeChat(activity, player);
        } else if (!"1".equals(type)) {
            String channel = "2".equals(type) ? "Google" : "3".equals(type) ? "Facebook" : "QQ";
            ChannelSignIn.signIn(activity, channel, new ChannelSignIn.Callback() {
                @Override
                public void onFailure(String reason) {
                    channelSignInFailed(activity, channelAction(type), reason);
                }
            });
        } else {
            // A saved account whose token is gone has no password: it signs in again on the form.
            signInFailed(activity, Action.Request.LOGIN.ordinal(), Action.Response.AUTHENTICATION_FAIL.ordinal(), "");
        }
    }

    /**
     * WeChat's sign-in gives a code, the code an access token and openId, and these the passport
     * account bound to the openId; the player keeps them as its channel uid and token.
     */
    private void signInWithWeChat(final Activity activity, final AGPPlayer player) {
        final int action = Action.Request.LOGIN_THIRD_WE_CHAT.ordinal();
        final WeChatHelper helper = WeChatHelper.getInstance();
        helper.checkState(activity);
        if (!helper.isReady()) {
            channelSignInFailed(activity, action, "WeChat sign-in needs EGLS_WX_APP_ID and EGLS_WX_SECRET.");
            return;
        }
        helper.requestLogin(activity, new WeChatHelper.WeChatSignInCallback() {
            @Override
            public void onSuccess(String code) {
                helper.requestAccessToken(code, new WeChatHelper.RequestAccessTokenCallback() {
                    @Override
                    public void onResponse(String accessToken, String openId) {
                        if (FormatUtil.isEmpty(accessToken) || FormatUtil.isEmpty(openId)) {
                            channelSignInFailed(activity, action, "WeChat gave no access token.");
                            return;
                        }
                        player.setChannelUid(openId);
                        player.setChannelToken(accessToken);
                        AGPNativeHelper.requestEglsChannelLogin("wechat", openId, accessToken, Action.Request.LOGIN_THIRD_WE_CHAT);
                    }
                });
            }

            @Override
            public void onCancel() {
                // WeChat is absent (the helper said so) or the user turned the sign-in down.
                channelSignInFailed(activity, action, "");
            }

            @Override
            public void onError(int errCode, String errStr) {
                channelSignInFailed(activity, action, errStr);
            }
        });
    }

    /**
     * Shows the reason, if any, and hands the failed result to onPassportResult on the main thread.
     */
    private void signInFailed(final Activity activity, final int action, final int result, final String reason) {
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!FormatUtil.isEmpty(reason)) {
                    LogUtil.toast(activity, reason);
                }
                onPassportResult(AGPNativeHelper.PLATFORM_PASSPORT, action, result, reason, null);
            }
        });
    }

    private void channelSignInFailed(Activity activity, int action, String reason) {
        signInFailed(activity, action, Action.Response.LOGIN_FAIL.ordinal(), reason);
    }

    /**
     * Result of a sign-in request. A login success fills and saves the player, answers the game's
     * login listener and closes the screen; a refused token clears the saved token and tells the
     * listener. Every result then reaches the open screen's handleResultFromPlatform.
     */
    public void onPassportResult(int platform, int action, int result, String message, JSONObject answer) {
        boolean loginAction = action == Action.Request.LOGIN.ordinal() || action == Action.Request.LOGIN_QUICK.ordinal()
                || action == Action.Request.QUERY_ACCOUNT.ordinal() || action == Action.Request.LOGIN_THIRD_GOOGLE.ordinal()
                || action == Action.Request.LOGIN_THIRD_FACEBOOK.ordinal() || action == Action.Request.LOGIN_THIRD_WE_CHAT.ordinal()
                || action == Action.Request.LOGIN_THIRD_QQ.ordinal();
        AGPBaseActivity baseScreen = screen instanceof AGPBaseActivity && !screen.isFinishing() ? (AGPBaseActivity) screen : null;
        if (loginAction && baseScreen != null) {
            baseScreen.hideProgress();
        }
        boolean passport = platform == AGPNativeHelper.PLATFORM_PASSPORT;
        boolean loggedIn = passport && loginAction && result == Action.Response.SUCCESS.ordinal() && answer != null;
        if (loggedIn) {
            AGPPlayer player = lastPlayer;
            player.setEglsUid(answer.optString("uid"));
            player.setEglsToken(answer.optString("token"));
            player.setLoginType(answer.optString("accountType"));
            player.setEglsAccount(answer.optString("account"), true);
            if (FormatUtil.isEmpty(player.getUserAccount())) {
                player.setUserAccount(answer.optString("account"), true);
            }
            player.setNickName(answer.optString("nickName"));
            currentPlayer = player;
            new AGPAccountDBHelper(EglsBase.gameActivity).savePlayer(player);
        } else if (passport && action == Action.Request.QUERY_ACCOUNT.ordinal() && result == Action.Response.TOKEN_FAIL.ordinal()) {
            lastPlayer.setEglsToken("");
            if (!FormatUtil.isEmpty(lastPlayer.getEglsUid())) {
                new AGPAccountDBHelper(EglsBase.gameActivity).savePlayer(lastPlayer);
            }
            if (loginListener != null) {
                loginListener.onTokenFailure();
            }
        } else if (!passport && (AGPSignInConfig.isSavedAccountModel() || AGPSignInConfig.isGuestModel()) && loginListener != null) {
            // The screen closes on this result in the silent models, so the game hears of it here.
            loginListener.onLoginProcess(1, null, null, null, null);
        }
        if (baseScreen != null) {
            baseScreen.onResultFromPlatform(platform, action, result, message);
        }
        if (loggedIn) {
            AGPPlayer player = currentPlayer;
            if (loginListener != null) {
                String nickName = FormatUtil.isEmpty(player.getNickName()) ? AppUtil.deCode(player.getUserAccount()) : player.getNickName();
                loginListener.onLoginProcess(0, player.getEglsToken(), player.getEglsUid(), player.getAccountType(), nickName);
            }
            if (screen != null && !screen.isFinishing()) {
                screen.finish();
            }
        }
    }

    /**
     * The SDK profile answer: sets the sign-in switches and answers the init listener once.
     */
    public void onProfileResult(boolean success, String message, JSONObject profile) {
        if (success) {
            AGPSignInConfig.guestEnabled = profile.optBoolean("guest");
            AGPSignInConfig.weChatEnabled = profile.optBoolean("wechat");
            AGPSignInConfig.qqEnabled = profile.optBoolean("qq");
            AGPSignInConfig.googleEnabled = profile.optBoolean("google");
            AGPSignInConfig.facebookEnabled = profile.optBoolean("facebook");
            AGPSignInConfig.agreement = profile.optString("agreement", "user");
            AGPSignInConfig.agreementText = profile.optString("agreementText");
        }
        if (initListener != null) {
            AGPInitProcessListener listener = initListener;
            initListener = null;
            listener.onInitProcess(success ? 0 : 1, message);
        }
    }

    private static int channelAction(String type) {
        if ("2".equals(type)) {
            return Action.Request.LOGIN_THIRD_GOOGLE.ordinal();
        } else if ("3".equals(type)) {
            return Action.Request.LOGIN_THIRD_FACEBOOK.ordinal();
        } else if ("4".equals(type)) {
            return Action.Request.LOGIN_THIRD_WE_CHAT.ordinal();
        }
        return Action.Request.LOGIN_THIRD_QQ.ordinal();
    }

    /**
     * A random id made once per installation; the passport server keeps one guest account per id.
     */
    private static String deviceId(Context context) {
        String deviceId = FileUtil.getSPString(context, SP_DEVICE_ID, "");
        if (FormatUtil.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            FileUtil.setSPString(context, SP_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    private synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
