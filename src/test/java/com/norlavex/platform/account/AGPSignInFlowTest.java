/*
 * Drives the sign-in activity through Robolectric against the test passport server and checks what
 * the game's login and register listeners receive. setUp builds a game activity, initialises the
 * SDK and waits for its callback, then installs listeners whose callbacks copy their arguments
 * into fields. Each test clicks buttons and polls those fields with waitFor, which idles the main
 * looper until the reply has been delivered. JUnit makes a new instance per test, so the fields
 * start fresh each time.
 */
package com.norlavex.platform.account;

import static com.norlavex.platform.PassportTestServer.gameActivity;
import static com.norlavex.platform.PassportTestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.norlavex.agp.R;
import com.norlavex.platform.PassportTestServer;
import com.norlavex.platform.a.AGPPlayer;
import com.norlavex.platform.b.AGPAccountDBHelper;
import com.norlavex.platform.components.AGPManager;
import com.norlavex.platform.components.AGPSignInConfig;
import com.norlavex.platform.components.AGPSignInSession;
import com.norlavex.platform.interfaces.AGPLoginProcessListener;
import com.norlavex.platform.interfaces.AGPRegisterProcessListener;
import com.norlavex.stubs.passport.PassportServer;
import com.norlavex.support.base.Action;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The sign-in screen against the passport server stand-in, as the game uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class AGPSignInFlowTest {
    private PassportServer server;
    private Activity game;
    /**
     * -1 means "listener not called yet"; the int default 0 is the success action the tests
     * assert, so without the reset in setUp every wait would pass at once.
     */
    private int loginAction, registerResult;
    private String token, uid, accountType;
    private boolean tokenFailure;

    @Before
    public void setUp() throws Exception {
        // get starts the server once per JVM and trusts its certificate, so the SDK's HTTPS calls
        // reach it.
        server = PassportTestServer.get();
        init(new Bundle());
        loginAction = -1;
        registerResult = -1;
        // Every test reads its login outcome through this one listener, so it is installed before
        // any screen is opened.
        AGPManager.eglsLogin(0, new AGPLoginProcessListener() {
            @Override
            public void onLoginProcess(int action, String token, String uid, String accountType, String nickName) {
                // The qualified field names are needed because the parameters shadow the fields of
                // the same name.
                loginAction = action;
                AGPSignInFlowTest.this.token = token;
                AGPSignInFlowTest.this.uid = uid;
                AGPSignInFlowTest.this.accountType = accountType;
            }

            @Override
            public void onTokenFailure() {
                tokenFailure = true;
            }

            @Override
            public void onLoginCancel() {
            }
        });
        AGPSignInSession.getInstance().setRegisterListener(new AGPRegisterProcessListener() {
            @Override
            public void onRegisterProcess(int action, String message) {
                // action is an Action.Response ordinal, compared below with SUCCESS and
                // AUTH_CODE_WRONG.
                registerResult = action;
            }
        });
    }

    /**
     * Can run again with other meta-data to rebuild the game activity, as the channel test does.
     */
    private void init(Bundle meta) throws Exception {
        game = gameActivity(1, meta);
        final boolean[] inited = {false};
        // initSDK answers asynchronously; a one-element array lets the lambda set a flag, since
        // lambdas only capture effectively final locals.
        AGPManager.initSDK(game, "1.0", (action, message) -> inited[0] = true);
        waitFor(() -> inited[0]);
        AGPSignInConfig.userRulesAccepted = true;
    }

    private AGPSignInActivity openScreen() {
        return Robolectric.buildActivity(AGPSignInActivity.class).setup().get();
    }

    /**
     * Sets the text directly, with no focus or key events.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Opens the register page, asks for a code for the mail and submits the form with the code. */
    private AGPSignInActivity register(String mail, String code) throws Exception {
        AGPSignInActivity screen = openScreen();
        // Switches the open screen to the register-verify page by the Page ordinal.
        screen.setAction(Action.Page.SIGN_IN_REGISTER_VERIFY.ordinal());
        type(screen, R.id.et_signin_input1, mail);
        screen.findViewById(R.id.asmstv_signin_getverifycode).performClick();
        // The code request is asynchronous; this waits until the server has issued a code for this
        // mail.
        waitFor(() -> server.verifyCodeFor(mail) != null);
        // A null code means the server's real one; a non-null one such as "000000" makes a wrong
        // code.
        type(screen, R.id.et_signin_input2, code != null ? code : server.verifyCodeFor(mail));
        type(screen, R.id.et_signin_input3, "secret1");
        // Returns without waiting, so each caller waits on the callback it expects.
        screen.findViewById(R.id.btn_signin_confirm).performClick();
        return screen;
    }

    @Test
    public void guestLoginGivesTheGameTokenAndUid() throws Exception {
        AGPSignInActivity screen = openScreen();
        // With no page chosen, confirm on the first page signs in as a guest.
        screen.findViewById(R.id.btn_signin_confirm).performClick();
        waitFor(() -> loginAction != -1);

        assertEquals(0, loginAction);
        // "0" is the guest account type; the mail account below reports "1".
        assertEquals("0", accountType);
        assertFalse(token.isEmpty());
        assertEquals(uid, AGPSignInSession.getInstance().getCurrentPlayer().getEglsUid());
        assertTrue(screen.isFinishing());
        // Robolectric gives each test a fresh app, so this count holds only this login's row.
        Cursor saved = new AGPAccountDBHelper(EglsBase.gameActivity).queryAccounts();
        assertEquals(1, saved.getCount());
        saved.close();
    }

    @Test
    public void registerByMailThenLoginByAccount() throws Exception {
        // nanoTime keeps the mail unique, because one server lives for the whole JVM and may
        // already know earlier mails.
        String mail = "ann" + System.nanoTime() + "@example.com";
        register(mail, null);
        // Registering with the right code also logs in, so the login callback is awaited as well.
        waitFor(() -> loginAction != -1);
        assertEquals(Action.Response.SUCCESS.ordinal(), registerResult);
        assertEquals(0, loginAction);
        assertEquals("1", accountType);
        String registeredUid = uid;

        // Reset so the next wait is not satisfied by the first login.
        loginAction = -1;
        AGPSignInActivity screen = openScreen();
        screen.setAction(Action.Page.SIGN_IN_EGLS.ordinal());
        type(screen, R.id.et_signin_input1, mail);
        type(screen, R.id.et_signin_input3, "secret1");
        screen.findViewById(R.id.btn_signin_confirm).performClick();
        waitFor(() -> loginAction != -1);

        assertEquals(0, loginAction);
        // The same uid shows the account login found the registered account.
        assertEquals(registeredUid, uid);
        // The session stores the account encoded, so it is decoded before comparing.
        assertEquals(mail, AppUtil.deCode(AGPSignInSession.getInstance().getCurrentPlayer().getUserAccount()));
    }

    /** Taps the channel's button on the first page: the page stays, with the reason shown. */
    private void tapFailsWithReason(int button, String reason) {
        AGPSignInActivity screen = openScreen();
        // The page is recorded before the tap to prove the tap did not leave it.
        int page = screen.getAction();
        View view = screen.findViewById(button);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        // Runs the posted main-thread work so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(reason, ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(page, screen.getAction());
        assertEquals(-1, loginAction);
    }

    @Test
    public void channelTapsWithoutTheirServiceStayOnThePageWithTheReason() throws Exception {
        // The message Robolectric's device gets, since it lacks that sign-in service.
        tapFailsWithReason(R.id.btn_signin_google, "Google sign-in is not available on this device.");

        Bundle meta = new Bundle();
        // The "CN" publishment with the WX app id and secret shows the WeChat button, which init
        // rebuilds the game with.
        meta.putString("EGLS_PUBLISHMENT", "CN");
        meta.putString("EGLS_WX_APP_ID", "wx-app");
        meta.putString("EGLS_WX_SECRET", "wx-secret");
        init(meta);
        // Read from the support resources, so the test follows the string's wording.
        tapFailsWithReason(R.id.ib_signin_wechat, game.getString(com.norlavex.support.R.string.egls_share_wx_uninstalled));
    }

    @Test
    public void wrongVerifyCodeClearsTheCodeAndLogsNobodyIn() throws Exception {
        // "000000" is passed as a deliberately wrong code.
        AGPSignInActivity screen = register("bob" + System.nanoTime() + "@example.com", "000000");
        // Waits for the register callback, since no login should follow.
        waitFor(() -> registerResult != -1);

        assertEquals(Action.Response.AUTH_CODE_WRONG.ordinal(), registerResult);
        assertEquals("", ((EditText) screen.findViewById(R.id.et_signin_input2)).getText().toString());
        assertEquals(-1, loginAction);
    }

    @Test
    public void refusedTokenTellsTheGameAndDropsTheSavedToken() throws Exception {
        // A saved player with a token the server refuses, loaded into the session so login uses
        // it.
        AGPPlayer player = new AGPPlayer();
        player.setAccountType("1");
        player.setUserAccount("carl@example.com", true);
        player.setEglsUid("99999");
        player.setEglsToken("not-a-token");
        new AGPAccountDBHelper(game).savePlayer(player);
        AGPSignInSession.getInstance().loadSavedPlayer(game);

        AGPSignInSession.getInstance().login(game, false, false, AGPSignInSession.getInstance().getCurrentPlayer());
        waitFor(() -> tokenFailure);

        Cursor saved = new AGPAccountDBHelper(game).queryAccounts();
        saved.moveToFirst();
        // The refused token is blanked in the saved row.
        assertEquals("", saved.getString(saved.getColumnIndex("egls_token")));
        saved.close();
        assertEquals(-1, loginAction);
        // The player itself stays in the session; only its token is dropped.
        assertNotNull(AGPSignInSession.getInstance().getCurrentPlayer());
    }
}
