/*
 * Stand-in for the Google, Facebook and QQ sign-in services (neither in the project nor served):
 * every sign-in answers not signed in, with the reason.
 */
package com.norlavex.stubs.signin;

import android.app.Activity;

public class ChannelSignIn {

    public interface Callback {
        void onFailure(String reason);
    }

    /**
     * Signs the user in with the named channel (Google, Facebook, QQ).
     */
    public static void signIn(Activity activity, String channel, Callback callback) {
        callback.onFailure(channel + " sign-in is not available on this device.");
    }
}
