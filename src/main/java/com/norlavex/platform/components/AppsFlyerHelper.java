/*
 * Sends AppsFlyer events for game and sign-in milestones. Most methods pass a fixed event name to
 * track, which logs it with an empty value map attributed to EglsBase.gameActivity, so that
 * activity must be set before any of them is called.
 */
package com.norlavex.platform.components;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;
import com.norlavex.support.components.EglsBase;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's and the sign-in screen's tracking events, sent to AppsFlyer.
 */
public class AppsFlyerHelper {

    public void trackEventOneSplashImage() {
        track("one_splash_image");
    }

    public void trackEventTutorialStart() {
        track("tutorial_start");
    }

    public void trackEventTutorialComplete() {
        track("af_tutorial_completion");
    }

    public void trackEventNewCharacter() {
        track("new_character");
    }

    public void trackEventOneUpdateStart() {
        track("one_update_start");
    }

    public void trackEventOneUpdateComplete() {
        track("one_update_complete");
    }

    public void trackEventOneLoadStart() {
        track("one_load_start");
    }

    public void trackEventOneLoadComplete() {
        track("one_load_complete");
    }

    /**
     * The sign-in screen opened for a login.
     */
    public void trackEventOneCallLogin() {
        track("one_call_login");
    }

    /**
     * The player entered the game with the uid of the current account.
     */
    public void trackEventEnterGame(String uid) {
        Map<String, Object> values = new HashMap<>();
        // af_login carries the uid under af_customer_user_id; a null uid is put in as a null
        // value, since HashMap accepts it.
        values.put("af_customer_user_id", uid);
        AppsFlyerLib.getInstance().logEvent(EglsBase.gameActivity, "af_login", values);
    }

    public void trackEventCustom(Activity activity, String eventName, Map<String, Object> eventValues) {
        // Unlike the other methods, this one uses the caller's activity, name and values
        // unchanged.
        AppsFlyerLib.getInstance().logEvent(activity, eventName, eventValues);
    }

    private void track(String eventName) {
        // A new empty map is made for each event, so no values carry over between events.
        AppsFlyerLib.getInstance().logEvent(EglsBase.gameActivity, eventName, new HashMap<String, Object>());
    }
}
