/*
 * Each public request builds an ordered form, and post sends it from a new thread. The reply
 * becomes a platform, an Action.Response ordinal and a message, handed to a Callback through one
 * main-looper Handler. Sign-in requests get their Callback from signInResult, which tags each
 * result with its Action.Request. passportMessage is written on worker threads and read elsewhere.
 * Settings.passportHost and Settings.packageName must be filled, and setVersionName called, before
 * the profile request, because each is read when the request is made.
 */
package com.norlavex.platform.natives;

import android.os.Handler;
import android.os.Looper;

import com.norlavex.platform.components.AGPSignInSession;
import com.norlavex.support.base.Action;
import com.norlavex.support.base.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Requests to the passport server at "https://" + Settings.passportHost: POST forms answered with
 * JSON {"code":N,"message":"..."} (code 0 success, 1 verify code wrong, 2 wrong account or
 * password, 3 token invalid, 4 account exists, 5 bad request). Each request runs on its own thread
 * and its result is handed over on the main looper: sign-in requests to
 * AGPSignInSession.getInstance().onPassportResult, the profile to
 * AGPSignInSession.getInstance().onProfileResult, the rest to the caller's Callback.
 */
public class AGPNativeHelper {
    /**
     * Platforms of a result: the server could not be reached, the server answered, or the server
     * gave no readable answer.
     */
    public static final int PLATFORM_NETWORK = 0;
    /**
     * Only PLATFORM_PASSPORT results carry a server code; with the other two the result is always
     * LOGIN_FAIL.
     */
    public static final int PLATFORM_PASSPORT = 1;
    public static final int PLATFORM_SERVER = 2;

    /**
     * Used for both the connect and the read, so a silent server fails as PLATFORM_NETWORK after
     * 10 s at either step.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Written only by a successful profile answer, on the main thread.
     */
    private static volatile String passportHost = "";
    /**
     * Updated for every HTTP 200 JSON answer, whatever its code, before the result is posted.
     */
    private static volatile String passportMessage = "";
    /**
     * Sent as the version field of the profile request; never null.
     */
    private static volatile String versionName = "";
    private static Handler mainHandler;

    public interface Callback {
        /**
         * result is an Action.Response ordinal; answer is the server's JSON, null unless the
         * platform is PLATFORM_PASSPORT.
         */
        void onResult(int platform, int result, String message, JSONObject answer);
    }

    /**
     * The passport host the SDK profile named; empty until a profile was loaded.
     */
    public static String getPassportHost() {
        return passportHost;
    }

    /**
     * The message of the passport server's last answer.
     */
    public static String getPassportMessage() {
        return passportMessage;
    }

    public static void setVersionName(String name) {
        // A null name is kept as "", which is what form would send for it anyway.
        versionName = name == null ? "" : name;
    }

    public static void requestEglsSdkProfile(String serverId) {
        // versionName and Settings.packageName are read now, on the calling thread, not when the
        // request runs.
        post("/passport/sdk/profile", form("serverId", serverId, "version", versionName,
                "packageName", Settings.packageName), new Callback() {
            @Override
            public void onResult(int platform, int result, String message, JSONObject answer) {
                // Success needs both a readable server answer and code 0, so answer is non-null
                // inside the if.
                boolean success = platform == PLATFORM_PASSPORT && result == Action.Response.SUCCESS.ordinal();
                if (success) {
                    // optString gives "" when the answer has no passportHost, and that "" replaces
                    // any earlier host.
                    passportHost = answer.optString("passportHost");
                }
                // Called on failure too; answer is null unless the server answered with a non-zero
                // code.
                AGPSignInSession.getInstance().onProfileResult(success, message, answer);
            }
        });
    }

    public static void requestEglsMailVerifyForRegister(String mail) {
        post("/passport/code/mail", form("mail", mail), signInResult(Action.Request.SEND_MAIL_REGISTER_AUTH_CODE));
    }

    public static void requestEglsMobileVerifyForRegister(String mobile) {
        post("/passport/code/mobile", form("mobile", mobile), signInResult(Action.Request.SEND_MOBILE_REGISTER_AUTH_CODE));
    }

    public static void requestEglsMailRegister(String mail, String password, String verifyCode) {
        post("/passport/register/mail", form("mail", mail, "password", password, "verifyCode", verifyCode),
                signInResult(Action.Request.REGISTER_MAIL));
    }

    public static void requestEglsMobileRegister(String mobile, String password, String verifyCode) {
        post("/passport/register/mobile", form("mobile", mobile, "password", password, "verifyCode", verifyCode),
                signInResult(Action.Request.REGISTER_MOBILE));
    }

    public static void requestEglsLogin(String account, String password) {
        post("/passport/login", form("account", account, "password", password), signInResult(Action.Request.LOGIN));
    }

    /**
     * Guest login: the server keeps one guest account per device id.
     */
    public static void requestEglsQuickLogin(String deviceId) {
        post("/passport/login/quick", form("deviceId", deviceId), signInResult(Action.Request.LOGIN_QUICK));
    }

    /**
     * Token login: the server checks the token and answers the account.
     */
    public static void requestEglsQueryAccount(String uid, String token) {
        post("/passport/token/check", form("uid", uid, "token", token), signInResult(Action.Request.QUERY_ACCOUNT));
    }

    /**
     * Channel login: the server logs in the account bound to the channel's user id, making it on
     * the first login.
     */
    public static void requestEglsChannelLogin(String channel, String channelUid, String channelToken, Action.Request request) {
        // request names which channel login this is (for example LOGIN_THIRD_GOOGLE), so the
        // session can tell the results apart; the path is the same for every channel.
        post("/passport/login/channel", form("channel", channel, "channelUid", channelUid, "channelToken", channelToken),
                signInResult(request));
    }

    public static void requestEglsRetrieveVerify(String account, Callback callback) {
        // Not routed to the session: the caller's callback gets the raw result, with answer only
        // when the server replied with JSON.
        post("/passport/code/retrieve", form("account", account), callback);
    }

    public static void requestEglsPasswordReset(String account, String password, String verifyCode, Callback callback) {
        post("/passport/password/reset", form("account", account, "password", password, "verifyCode", verifyCode), callback);
    }

    /**
     * Creates a pay order for the player; the answer carries orderId and authCode.
     */
    public static void requestEglsPayOrder(String amount, String productId, String productName, String cpOrderInfo,
                                           String extraInfo, String channel, String uid, String token, Callback callback) {
        // All nine fields are always sent in this order, with null ones as empty strings.
        post("/paycenter/order", form("amount", amount, "productId", productId, "productName", productName,
                "cpOrderInfo", cpOrderInfo, "extraInfo", extraInfo, "channel", channel, "uid", uid, "token", token), callback);
    }

    /**
     * Captures request so that each result reaches the session labelled with the request that
     * produced it, even when several are in flight.
     */
    private static Callback signInResult(final Action.Request request) {
        return new Callback() {
            @Override
            public void onResult(int platform, int result, String message, JSONObject answer) {
                AGPSignInSession.getInstance().onPassportResult(platform, request.ordinal(), result, message, answer);
            }
        };
    }

    /**
     * Maps a server code to an Action.Response ordinal; codes with no response of their own
     * (account exists, bad request) give LOGIN_FAIL.
     */
    private static int toResponse(int code) {
        // Example: {"code":4} gives LOGIN_FAIL, and so does an answer without a code, which
        // arrives here as -1.
        switch (code) {
            case 0:
                return Action.Response.SUCCESS.ordinal();
            case 1:
                return Action.Response.AUTH_CODE_WRONG.ordinal();
            case 2:
                return Action.Response.AUTHENTICATION_FAIL.ordinal();
            case 3:
                return Action.Response.TOKEN_FAIL.ordinal();
            default:
                return Action.Response.LOGIN_FAIL.ordinal();
        }
    }

    /**
     * Takes alternating keys and values. A trailing key with no value is dropped, and a null value
     * is stored as "" because URLEncoder.encode would throw on null. form("mail", null, "x") gives
     * {mail=""}. LinkedHashMap keeps the call's order in the body.
     */
    private static Map<String, String> form(String... keysAndValues) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);
        }
        return params;
    }

    /**
     * synchronized so two first calls from different threads cannot create two Handlers; the
     * Handler is bound to the main looper whichever thread makes it.
     */
    private static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static void post(final String path, final Map<String, String> params, final Callback callback) {
        // The host is read once, on the calling thread, before the worker starts.
        final String host = Settings.passportHost;
        final Handler handler = mainHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int platform;
                // Stays LOGIN_FAIL on every path except an HTTP 200 JSON answer.
                int result = Action.Response.LOGIN_FAIL.ordinal();
                String message;
                JSONObject answer = null;
                HttpsURLConnection connection = null;
                try {
                    connection = (HttpsURLConnection) new URL("https://" + host + path).openConnection();
                    connection.setRequestMethod("POST");
                    // Needed for getOutputStream to send the form as the POST body.
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(encodeForm(params).getBytes("UTF-8"));
                    out.close();
                    int status = connection.getResponseCode();
                    // Only HTTP 200 reads a body; any other status keeps answer null.
                    if (status == HttpsURLConnection.HTTP_OK) {
                        answer = new JSONObject(read(connection.getInputStream()));
                        platform = PLATFORM_PASSPORT;
                        // A missing code reads as -1, which toResponse maps to LOGIN_FAIL.
                        result = toResponse(answer.optInt("code", -1));
                        message = answer.optString("message");
                        passportMessage = message;
                    } else {
                        platform = PLATFORM_SERVER;
                        message = "passport server answered HTTP " + status;
                    }
                } catch (JSONException e) {
                    platform = PLATFORM_SERVER;
                    // Only the JSONObject constructor throws this, before answer was set, so the
                    // reply is dropped and the result stays LOGIN_FAIL.
                    answer = null;
                    message = "passport server answer is not JSON";
                } catch (IOException e) {
                    // Covers unreachable hosts, TLS failures, a malformed URL and both timeouts,
                    // which all throw IOException subclasses.
                    platform = PLATFORM_NETWORK;
                    message = "passport server unreachable: " + e.getMessage();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // The anonymous Runnable can capture only final locals, so the results are copied.
                final int finalPlatform = platform;
                final int finalResult = result;
                final String finalMessage = message;
                final JSONObject finalAnswer = answer;
                // The callback runs on the main thread, so it may touch views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(finalPlatform, finalResult, finalMessage, finalAnswer);
                    }
                });
            }
        }).start();
    }

    private static String encodeForm(Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return body.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        // Decoding once, after all bytes are collected, keeps multi-byte UTF-8 characters intact
        // across 4096-byte buffer edges.
        return out.toString("UTF-8");
    }
}
