/*
 * Runs eglsPay through each pay channel named in the game app's meta-data, after initialising the
 * SDK and logging a guest in through the sign-in screen. The pay listener's results are collected
 * in a list. Two tests store an unfinished order in the channel's database, call onResume and read
 * the server's notifications page over HTTPS to see it reported. Another binds a fake in-app
 * purchase service whose calls throw, and replaces the default uncaught-exception handler to see
 * that no thread crashes.
 */
package com.norlavex.platform.components;

import static com.norlavex.platform.PassportTestServer.gameActivity;
import static com.norlavex.platform.PassportTestServer.recordingPayListener;
import static com.norlavex.platform.PassportTestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;

import com.norlavex.agp.R;
import com.norlavex.platform.PassportTestServer;
import com.norlavex.platform.account.AGPSignInActivity;
import com.norlavex.platform.interfaces.AGPLoginProcessListener;
import com.norlavex.support.mycard.MyCardDBManager;
import com.norlavex.support.onestore.OneStoreDBManager;
import com.norlavex.support.utils.FileUtil;
import com.onestore.extern.iap.IInAppPurchaseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Pay through each channel of the game app's meta-data, against the passport server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AGPManagerPayTest {
    /**
     * A new instance per test, so the list starts empty each time.
     */
    private final List<String> results = new ArrayList<>();

    /** Inits with the channel, logs a guest in through the sign-in screen and pays. */
    private Activity payAs(String channel) throws Exception {
        Bundle meta = new Bundle();
        meta.putString("EGLS_PAY_CHANNEL", channel);
        // Keys for both store channels are set whatever channel is chosen.
        meta.putString("EGLS_GOOGLE_PUBLIC_KEY", "key");
        meta.putString("EGLS_ONESTORE_APP_ID", "app");
        meta.putInt("iap:api_version", 5);
        Activity game = gameActivity(1, meta);
        final boolean[] done = {false};
        AGPManager.initSDK(game, "1.0", (action, message) -> done[0] = true);
        waitFor(() -> done[0]);
        AGPSignInConfig.userRulesAccepted = true;
        // The same flag is reused to wait for the login.
        done[0] = false;
        AGPManager.eglsLogin(0, new AGPLoginProcessListener() {
            @Override
            public void onLoginProcess(int action, String token, String uid, String accountType, String nickName) {
                done[0] = true;
            }

            @Override
            public void onTokenFailure() {
            }

            @Override
            public void onLoginCancel() {
            }
        });
        // Confirm on the first page logs a guest in, as in the sign-in flow test.
        Robolectric.buildActivity(AGPSignInActivity.class).setup().get().findViewById(R.id.btn_signin_confirm).performClick();
        waitFor(() -> done[0]);
        // Returns before the listener is called; callers wait on results.
        AGPManager.eglsPay("1.99", "gem_1", "Gems", "cp-1", "", recordingPayListener(results));
        return game;
    }

    private static String notifications() throws Exception {
        // HTTPS works because PassportTestServer.get made the JVM trust the server's certificate.
        URL url = new URL("https://127.0.0.1:" + PassportTestServer.get().getPort() + "/paycenter/notifications");
        try (InputStream in = url.openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter makes the whole body one token.
            return scanner.useDelimiter("\\A").next();
        }
    }

    @Test
    public void myCardAnswersUnpaidAndStoredOrdersAreNotified() throws Exception {
        Activity game = payAs("mycard");
        waitFor(() -> !results.isEmpty());
        // Exactly one call, the error callback.
        assertEquals("[error]", results.toString());

        ContentValues row = new ContentValues();
        // Every other column is filled with an empty string; only authCode and facTradeSeq carry
        // values.
        for (String column : new String[]{"amount", "myCardTradeNo", "currency", "myCardType", "promoCode",
                "payResult", "paymentType", "returnCode", "returnMsg"}) {
            row.put(column, "");
        }
        row.put("authCode", "auth-pending");
        row.put("facTradeSeq", "EG-pending-mycard");
        new MyCardDBManager(game).tableReplace("Mycard", null, row);
        // onResume is the call that reports stored orders; the wait polls until the order id
        // appears.
        AGPManager.onResume(game);
        waitFor(() -> notifications().contains("EG-pending-mycard"));
        assertTrue(notifications().contains("\"channel\":\"mycard\""));
    }

    @Test
    public void oneStoreWithoutItsAppFailsAndStoredOrdersAreNotified() throws Exception {
        Activity game = payAs("onestore");
        waitFor(() -> !results.isEmpty());
        assertEquals("[error]", results.toString());

        ContentValues row = new ContentValues();
        row.put("txid", "tx-pending");
        row.put("sandbox", "false");
        // The order id travels inside purchaseData as its developerPayload.
        row.put("purchaseData", "{\"developerPayload\":\"EG-pending-onestore\"}");
        new OneStoreDBManager(game).tableReplace("OneStore", null, row);
        AGPManager.onResume(game);
        waitFor(() -> notifications().contains("EG-pending-onestore"));
        assertTrue(notifications().contains("\"channel\":\"onestore\""));
    }

    @Test
    public void oneStoreServiceFailuresAreReportedWithoutCrashing() throws Exception {
        final List<Integer> purchaseQueries = new ArrayList<>();
        final List<Throwable> crashes = new ArrayList<>();
        // Package, class and action must match what the SDK binds to, so Robolectric hands it this
        // stub.
        ComponentName name = new ComponentName("com.skt.skaf.OA00018282", "com.onestore.extern.iap.InAppPurchaseService");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter("com.onestore.extern.iap.InAppPurchaseService.ACTION"));
        // isBillingSupported returns 0; every other call throws RemoteException.
        shadowOf(app).setComponentNameAndServiceForBindService(name, new IInAppPurchaseService.Stub() {
            public int isBillingSupported(int apiVersion, String packageName) {
                return 0;
            }

            public Bundle getPurchaseIntent(int apiVersion, String packageName, String productId, String productName,
                                            String productType, String developerPayload) throws RemoteException {
                throw new RemoteException();
            }

            public Bundle consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
                throw new RemoteException();
            }

            public Bundle getPurchases(int apiVersion, String packageName, String productType, String continuationKey)
                    throws RemoteException {
                // Recording the api version shows the purchase query ran before it failed.
                purchaseQueries.add(apiVersion);
                throw new RemoteException();
            }

            public Bundle getProductDetails(int apiVersion, String packageName, String productType, Bundle products)
                    throws RemoteException {
                throw new RemoteException();
            }
        });
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions on any thread; the old handler is restored in finally so later tests
        // keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            Activity game = payAs("onestore");
            waitFor(() -> !results.isEmpty());
            assertEquals("[error]", results.toString());

            // An unconsumed order id saved under "un_consume_order" is what makes onResume query
            // purchases.
            FileUtil.setSPString(game, "un_consume_order", "EG-unconsumed");
            AGPManager.onResume(game);
            waitFor(() -> !purchaseQueries.isEmpty());
            // Gives a failing background thread time to crash after the query before crashes is
            // checked.
            Thread.sleep(500);
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void googlePlayWithoutTheStoreKeepsThePendingOrder() throws Exception {
        Activity game = payAs("google");
        // The order stays as one row in the pending table, and the listener has not been called.
        waitFor(() -> new com.norlavex.support.google.play.GooglePlayDBManager(game)
                .tableSelectAll("GooglePlay").getCount() == 1);
        assertEquals("[]", results.toString());
    }
}
