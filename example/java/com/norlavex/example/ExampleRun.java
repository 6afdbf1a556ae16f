/*
 * Drives the example game end to end under Robolectric against a passport server running in this
 * process, printing what the game receives at each step. Each step launches or reuses a
 * GameActivity, triggers an SDK call, then waits until UserWrapper.results or IAPWrapper.results
 * grows past the size noted before the call. The steps run in a fixed order: guest login, mail
 * registration, account login, entering the game, payments on three channels, tracking events,
 * LINE and WeChat sharing, then logout and exit.
 */
package com.norlavex.example;

import static com.norlavex.platform.PassportTestServer.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.norlavex.agp.R;
import com.norlavex.platform.PassportTestServer;
import com.norlavex.platform.account.AGPSignInActivity;
import com.norlavex.platform.components.AGPSignInConfig;
import com.norlavex.stubs.passport.PassportServer;
import com.norlavex.support.base.Action;
import com.norlavex.support.line.LINEHelper;
import com.norlavex.support.wechat.WeChatHelper;

import org.cocos2dx.plugin.EglsStatistic;
import org.cocos2dx.plugin.EglsWrapper;
import org.cocos2dx.plugin.IAPWrapper;
import org.cocos2dx.plugin.UserWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.function.Consumer;

/**
 * Runs the example game under Robolectric against the passport server stand-in started in this
 * process: each step prints what the game gets (UserWrapper, IAPWrapper and Lua results).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Shared with the lambdas in run, which read verify codes from it while a sign-in screen is
     * open.
     */
    private PassportServer server;
    /**
     * The current game activity; pay replaces it with a fresh launch for each pay channel.
     */
    private GameActivity game;

    /**
     * Builds a game activity whose app meta names the given pay channel, then runs initSDK and
     * waits for its result.
     */
    private GameActivity launch(String payChannel) throws Exception {
        Bundle meta = new Bundle();
        meta.putString("EGLS_PAY_CHANNEL", payChannel);
        meta.putString("EGLS_PAY_CURRENCY", "TWD");
        meta.putString("EGLS_GOOGLE_PUBLIC_KEY", "example-key");
        meta.putString("EGLS_ONESTORE_APP_ID", "example-app");
        meta.putInt("iap:api_version", 5);
        meta.putString("EGLS_WX_APP_ID", "wx-example");
        meta.putString("EGLS_WX_SECRET", "wx-secret");
        PassportTestServer.setAppMeta(1, meta);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The flag is static and outlives each activity, so it is cleared before every new
        // activity runs initSDK.
        EglsWrapper.isInited = false;
        // The result lists are static and only grow, so a new result shows up as a size above the
        // count taken before the call.
        int before = UserWrapper.results.size();
        activity.user.initSDK();
        waitFor(() -> UserWrapper.results.size() > before);
        return activity;
    }

    /** The screen the SDK asked the game activity to start, as Android would open it. */
    private AGPSignInActivity signInScreen() throws Exception {
        // The peek leaves the intent queued; the get below takes it off, so the next call waits
        // for the next started screen.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        System.out.println("Example: sign-in screen opened, isSwitchAccount=" + intent.getBooleanExtra("isSwitchAccount", false));
        return Robolectric.buildActivity(AGPSignInActivity.class, intent).setup().get();
    }

    /**
     * The fill step runs on the open screen before confirm is pressed, and login returns once a
     * new user result has arrived.
     */
    private void login(Consumer<AGPSignInActivity> fill) throws Exception {
        int before = UserWrapper.results.size();
        AGPSignInActivity screen = signInScreen();
        fill.accept(screen);
        screen.findViewById(R.id.btn_signin_confirm).performClick();
        waitFor(() -> UserWrapper.results.size() > before);
        System.out.println("Example: login data " + game.user.getLoginData());
    }

    private static void type(AGPSignInActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Each channel gets its own activity because the channel comes from app meta set before setup.
     */
    private void pay(String channel) throws Exception {
        game = launch(channel);
        int before = IAPWrapper.results.size();
        Hashtable<String, String> product = new Hashtable<>();
        product.put("amount", "30");
        product.put("goodsId", "gem_30");
        product.put("goodsName", "30 Gems");
        product.put("order_id", "cp-" + channel);
        System.out.println("Example: pay through " + channel);
        game.iap.payForProduct(product);
        // An AssertionError from waitFor is taken as no result for this channel; the run goes on
        // to the next one.
        try {
            waitFor(() -> IAPWrapper.results.size() > before);
        } catch (AssertionError timedOut) {
            System.out.println("Example: " + channel + " gave no pay result (no store app here; the order stays pending)");
        }
    }

    @Test
    public void run() throws Exception {
        server = PassportTestServer.get();
        game = launch("google");
        // Marks the rules as accepted, as AGPCheckRulesActivity's agree button would.
        AGPSignInConfig.userRulesAccepted = true;

        game.user.login();
        // Google sign-in is pressed first and its toast is printed; the confirm click that login
        // then makes gives the guest login.
        login(screen -> {
            screen.findViewById(R.id.btn_signin_google).performClick();
            // Runs the tasks posted to the main looper so the toast from the Google click exists
            // before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Example: Google sign-in -> " + ShadowToast.getTextOfLatestToast()
                    + " (screen still open: " + !screen.isFinishing() + ")");
            System.out.println("Example: guest login");
        });

        // Register a mail account with the code the stand-in prints, then log in by account.
        EglsWrapper.logout();
        // The nano-time suffix gives each run a new address, so registration never meets one
        // already registered.
        final String mail = "player" + System.nanoTime() + "@example.com";
        login(screen -> {
            // The ordinal of the page enum selects which sign-in page the screen shows.
            screen.setAction(Action.Page.SIGN_IN_REGISTER_VERIFY.ordinal());
            type(screen, R.id.et_signin_input1, mail);
            screen.findViewById(R.id.asmstv_signin_getverifycode).performClick();
            // A Consumer cannot throw checked exceptions, so a failed wait is rethrown unchecked.
            try {
                waitFor(() -> server.verifyCodeFor(mail) != null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            type(screen, R.id.et_signin_input2, server.verifyCodeFor(mail));
            type(screen, R.id.et_signin_input3, "secret1");
            System.out.println("Example: register " + mail + " with code " + server.verifyCodeFor(mail));
        });

        // The logout opens the sign-in screen again, and the next login call picks it up.
        EglsWrapper.logout();
        login(screen -> {
            screen.setAction(Action.Page.SIGN_IN_EGLS.ordinal());
            type(screen, R.id.et_signin_input1, mail);
            type(screen, R.id.et_signin_input3, "secret1");
            System.out.println("Example: login by account " + mail);
        });
        // The tracking stand-ins log through android.util.Log; show it for enter game and the events.
        ShadowLog.stream = System.out;
        System.out.println("Example: enter game");
        game.user.submitUserInfo("{}");
        // Stops forwarding log output once the enter-game step has printed.
        ShadowLog.stream = null;

        pay("google");
        pay("mycard");
        pay("onestore");

        ShadowLog.stream = System.out;
        EglsStatistic.trackEventOneSplashImage();
        EglsStatistic.trackEventTutorialStart();
        EglsStatistic.trackEventTutorialComplete();
        EglsStatistic.trackEventNewCharacter();
        EglsStatistic.trackEventOneUpdateStart();
        EglsStatistic.trackEventOneUpdateComplete();
        EglsStatistic.trackEventOneLoadStart();
        EglsStatistic.trackEventOneLoadComplete();
        EglsStatistic.trackEventCustom("level_up", new HashMap<String, Object>());
        ShadowLog.stream = null;

        // Each share is followed by a print of the latest toast to show what the helper reported.
        LINEHelper.getInstance().checkState(game);
        LINEHelper.getInstance().shareText(game, "Come and play", null);
        System.out.println("Example: LINE share -> " + ShadowToast.getTextOfLatestToast());
        WeChatHelper.getInstance().checkState(game);
        WeChatHelper.getInstance().shareText(game, "Come and play", false, null);
        WeChatHelper.getInstance().requestLogin(game, null);
        System.out.println("Example: WeChat share -> " + ShadowToast.getTextOfLatestToast());

        // The logout starts the sign-in screen; signInScreen takes it off the queue before the
        // game exits.
        EglsWrapper.logout();
        signInScreen();
        game.user.exit();
    }
}
