package org.cocos2dx.plugin;

import static com.norlavex.platform.PassportTestServer.gameActivity;
import static com.norlavex.platform.PassportTestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.norlavex.platform.account.AGPSignInActivity;
import com.norlavex.platform.components.AGPSignInConfig;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

/**
 * The game's plug-ins: init, pay and exit results reach the game through the Cocos wrappers.
 */
@RunWith(RobolectricTestRunner.class)
public class EglsWrapperTest {
    @Test
    public void initPayWithoutLoginAndExitReachTheGame() throws Exception {
        UserEgls user = new UserEgls(gameActivity(1));
        IAPEgls iap = new IAPEgls(gameActivity(1));
        UserWrapper.results.clear();
        IAPWrapper.results.clear();
        user.initSDK();
        waitFor(() -> !UserWrapper.results.isEmpty());
        assertEquals("[4 sdkinit succeed!]", UserWrapper.results.toString());

        Hashtable<String, String> product = new Hashtable<>();
        product.put("amount", "1.99");
        product.put("goodsId", "gem_1");
        product.put("goodsName", "Gems");
        product.put("order_id", "cp-1");
        iap.payForProduct(product);
        waitFor(() -> !IAPWrapper.results.isEmpty());
        assertEquals("[1 pay failed]", IAPWrapper.results.toString());

        user.exit();
        assertEquals("openExitView(false)", Cocos2dxLuaJavaBridge.calls.get(Cocos2dxLuaJavaBridge.calls.size() - 1));
    }

    @Test
    public void loginAfterACancelledLoginOpensTheSignInScreenAgain() throws Exception {
        Activity game = gameActivity(1);
        UserEgls user = new UserEgls(game);
        EglsWrapper.isInited = false;
        user.initSDK();
        waitFor(() -> EglsWrapper.isInited);
        AGPSignInConfig.userRulesAccepted = true;
        user.login();
        assertNotNull(shadowOf(game).getNextStartedActivity());
        UserWrapper.results.clear();
        Robolectric.buildActivity(AGPSignInActivity.class).setup().get().onBackPressed();
        assertEquals("[1 User Login failed!]", UserWrapper.results.toString());

        user.login();
        assertNotNull(shadowOf(game).getNextStartedActivity());
    }
}
