package com.norlavex.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.norlavex.platform.components.AGPManager;
import com.norlavex.platform.interfaces.AGPClientPayProcessListener;
import com.norlavex.stubs.passport.PassportServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * One passport server stand-in for the tests, with its key store in a fixed temp dir so that every
 * test class of the JVM trusts the same certificate.
 */
public class PassportTestServer {
    private static PassportServer server;

    public static synchronized PassportServer get() throws Exception {
        if (server == null) {
            File dir = new File(System.getProperty("java.io.tmpdir"), "norlavex-passport-test");
            server = PassportServer.start(0, dir);
            String store = new File(dir, "passport.p12").getAbsolutePath();
            System.setProperty("javax.net.ssl.trustStore", store);
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            // The JVM's default SSL context may have been made before the properties were set.
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in, "changeit".toCharArray());
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        }
        return server;
    }

    /**
     * A started game activity whose app meta-data points at the server with the given server id.
     */
    public static Activity gameActivity(int serverId) throws Exception {
        return gameActivity(serverId, new Bundle());
    }

    /**
     * The same, with more meta-data (the pay channel and its keys).
     */
    public static Activity gameActivity(int serverId, Bundle meta) throws Exception {
        setAppMeta(serverId, meta);
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /**
     * Makes the meta-data, pointed at the server with the given server id, the game app's.
     */
    public static void setAppMeta(int serverId, Bundle meta) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        meta.putString("EGLS_PASSPORT_HOST", "127.0.0.1:" + get().getPort());
        meta.putInt("EGLS_PLATFORM_SERVER", serverId);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
    }

    /**
     * A pay listener that records "finish orderId", "error" and "cancel" in the list.
     */
    public static AGPClientPayProcessListener recordingPayListener(final List<String> results) {
        return new AGPClientPayProcessListener() {
            @Override
            public void onClientPayFinish(String msg) {
                results.add("finish " + msg);
            }

            @Override
            public void onClientPayError() {
                results.add("error");
            }

            @Override
            public void onClientPayCancel() {
                results.add("cancel");
            }
        };
    }

    /**
     * A game activity that hands its results to the SDK, as the game does.
     */
    public static class GameActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            AGPManager.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
