package com.norlavex.platform.components;

import android.util.DisplayMetrics;

import com.norlavex.support.components.EglsBase;

/**
 * Keeps EglsBase.gameDisplayWidth/Height up to date with the game activity's display.
 */
public class c {
    private static c instance;

    public static synchronized c a() {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    /**
     * Reads the game activity's current display size (it changes with the orientation).
     */
    public void c() {
        if (EglsBase.gameActivity != null) {
            DisplayMetrics metrics = EglsBase.gameActivity.getResources().getDisplayMetrics();
            EglsBase.gameDisplayWidth = metrics.widthPixels;
            EglsBase.gameDisplayHeight = metrics.heightPixels;
        }
    }
}
