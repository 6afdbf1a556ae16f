package com.norlavex.platform.components;

import android.util.DisplayMetrics;

import com.norlavex.support.components.EglsBase;

/**
 * Keeps EglsBase.gameDisplayWidth/Height up to date with the game activity's display.
 */
public class AGPDisplayHelper {
    private static AGPDisplayHelper instance;

    public static synchronized AGPDisplayHelper getInstance() {
        if (instance == null) {
            instance = new AGPDisplayHelper();
        }
        return instance;
    }

    /**
     * Reads the game activity's current display size (it changes with the orientation).
     */
    public void updateDisplaySize() {
        if (EglsBase.gameActivity != null) {
            DisplayMetrics metrics = EglsBase.gameActivity.getResources().getDisplayMetrics();
            EglsBase.gameDisplayWidth = metrics.widthPixels;
            EglsBase.gameDisplayHeight = metrics.heightPixels;
        }
    }
}
