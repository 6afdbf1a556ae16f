package com.norlavex.platform.interfaces;

/**
 * Login results for the game. onLoginProcess gets action 0 with the passport token and uid on
 * success, non-zero on failure.
 */
public interface AGPLoginProcessListener {
    void onLoginProcess(int action, String token, String uid, String accountType, String nickName);

    /**
     * The saved token of the current account was refused by the passport server.
     */
    void onTokenFailure();

    /**
     * The player closed the sign-in screen without logging in.
     */
    void onLoginCancel();
}
