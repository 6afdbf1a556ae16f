package com.norlavex.platform.components;

/**
 * Sign-in switches: the rules the player accepted, the sign-in ways the SDK profile offers, the
 * login model the game asked for and the agreement the profile names.
 */
public class AGPSignInConfig {
    /**
     * The player accepted the user rules (all publishments).
     */
    public static boolean userRulesAccepted = false;
    /**
     * The player accepted the privacy rules (KR needs them too).
     */
    public static boolean privacyRulesAccepted = false;
    /**
     * Guest sign-in offered on the KR page.
     */
    public static boolean guestEnabled = false;
    /**
     * WeChat sign-in offered.
     */
    public static boolean weChatEnabled = false;
    /**
     * QQ sign-in offered.
     */
    public static boolean qqEnabled = false;
    /**
     * Google sign-in offered.
     */
    public static boolean googleEnabled = false;
    /**
     * Facebook sign-in offered.
     */
    public static boolean facebookEnabled = false;

    /**
     * Login model of AGPManager.eglsLogin: 0 the screen is shown, 1 a saved account logs in by
     * itself, 2 a guest logs in by itself.
     */
    public static int loginModel = 0;
    /**
     * Agreement the profile names: "user" (user agreement) or "terms" (terms and privacy).
     */
    public static String agreement = "user";
    public static String agreementText = "";

    public static final int LOGIN_MODEL_SHOW = 0;
    public static final int LOGIN_MODEL_SAVED_ACCOUNT = 1;
    public static final int LOGIN_MODEL_GUEST = 2;

    /**
     * A saved account logs in without showing the screen.
     */
    public static boolean isSavedAccountModel() {
        return loginModel == LOGIN_MODEL_SAVED_ACCOUNT;
    }

    /**
     * A guest logs in without showing the screen.
     */
    public static boolean isGuestModel() {
        return loginModel == LOGIN_MODEL_GUEST;
    }

    /**
     * Whether a login shows the progress dialog: not in the silent guest model.
     */
    public static boolean showsProgress() {
        return !isGuestModel();
    }

    public static boolean isUserAgreement() {
        return "user".equals(agreement);
    }

    public static boolean isTermsAgreement() {
        return "terms".equals(agreement);
    }
}
