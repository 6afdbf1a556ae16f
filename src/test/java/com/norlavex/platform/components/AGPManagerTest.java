package com.norlavex.platform.components;

import static com.norlavex.platform.PassportTestServer.gameActivity;
import static com.norlavex.platform.PassportTestServer.recordingPayListener;
import static com.norlavex.platform.PassportTestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norlavex.platform.PassportTestServer;
import com.norlavex.platform.interfaces.AGPInitProcessListener;
import com.norlavex.platform.natives.AGPNativeHelper;
import com.norlavex.support.components.EglsBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AGPManagerTest {
    private final int[] initAction = {-1};
    private final AGPInitProcessListener initListener = new AGPInitProcessListener() {
        @Override
        public void onInitProcess(int action, String message) {
            initAction[0] = action;
        }
    };

    @Test
    public void initLoadsTheProfileOfThePlatformServer() throws Exception {
        Activity game = gameActivity(3);
        AGPManager.initSDK(game, "1.0", initListener);
        waitFor(() -> initAction[0] != -1);

        assertEquals(0, initAction[0]);
        assertEquals(3, EglsBase.eglsPlatformServer);
        assertEquals("127.0.0.1:" + PassportTestServer.get().getPort(), AGPNativeHelper.getPassportHost());
        assertTrue(AGPSignInConfig.guestEnabled);
        assertTrue(AGPSignInConfig.isUserAgreement());
    }

    @Test
    public void initWithoutPlatformServerFails() throws Exception {
        Activity game = gameActivity(-1);
        AGPManager.initSDK(game, "1.0", initListener);
        waitFor(() -> initAction[0] != -1);

        assertEquals(1, initAction[0]);
    }

    @Test
    public void payResultsReachTheGameListener() throws Exception {
        AGPManager.initSDK(gameActivity(1), "1.0", initListener);
        waitFor(() -> initAction[0] != -1);
        final List<String> results = new ArrayList<>();
        // No account has logged in, so no order can be made.
        AGPManager.eglsPay("1.99", "gem_1", "Gems", "cp-1", "", recordingPayListener(results));
        Thread helperThread = new Thread(() -> {
            EglsBase.getSDKNotifyHandler().onHandleCancel();
            EglsBase.getSDKNotifyHandler().onHandleFinish("EG1", "1.99", "gem_1", "");
        });
        helperThread.start();
        helperThread.join();
        waitFor(() -> results.size() == 3);

        assertEquals("[error, cancel, finish EG1]", results.toString());
    }
}
