package com.norlavex.platform.interfaces;

/**
 * Pay results for the game, from AGPManager.eglsPay.
 */
public interface AGPClientPayProcessListener {
    /**
     * The passport server confirmed the purchase; msg is the egls order id.
     */
    void onClientPayFinish(String msg);

    void onClientPayError();

    void onClientPayCancel();
}
