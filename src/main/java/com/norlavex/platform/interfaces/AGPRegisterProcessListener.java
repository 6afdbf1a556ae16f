package com.norlavex.platform.interfaces;

/**
 * Result of a mail or mobile registration on the sign-in screen: the Action.Response ordinal and
 * the passport server's message.
 */
public interface AGPRegisterProcessListener {
    void onRegisterProcess(int action, String message);
}
