package com.norlavex.support.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.norlavex.support.components.EglsBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The floating layout the game lays over its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EglsFloateLayoutTest {
    @Test
    public void aDragMovesTheLayoutWithTheFinger() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        EglsFloateLayout floating = new EglsFloateLayout(activity);
        floating.setEnableMove(true);
        root.addView(floating, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(root);
        root.measure(1000, 1000);
        root.layout(0, 0, 1000, 1000);
        EglsBase.gameDisplayWidth = 1000;
        EglsBase.gameDisplayHeight = 1000;

        long time = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 250, 150, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 250, 150, 0));
        assertEquals(200f, floating.getX(), 0f);
        assertEquals(100f, floating.getY(), 0f);
    }
}
