/*
 * Forwards game analytics events to the helper returned by AGPManager.getAppsFlyerHelper(). Each
 * method except trackEventCustom takes no arguments and maps to one helper call. trackEventCustom
 * also passes the Activity that setActivity stored, and EglsWrapper.setGameActivity fills that
 * field.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.util.Log;

import com.norlavex.platform.components.AGPManager;

import java.util.Map;

public class EglsStatistic {
	private static final String TAG = "EglsStatistic";
	/**
	 * Null until setActivity runs, and trackEventCustom passes it to the helper unchanged.
	 */
	private static Activity sGameActivity;

	public static void setActivity(Activity context) {
		sGameActivity = context;
	}

	public static void trackEventOneSplashImage() {
		// Only this event is also written to the log.
		Log.i(TAG, "trackEventOneSplashImage");
		AGPManager.getAppsFlyerHelper().trackEventOneSplashImage();
	}

	public static void trackEventTutorialStart() {
		AGPManager.getAppsFlyerHelper().trackEventTutorialStart();
	}

	public static void trackEventTutorialComplete() {
		AGPManager.getAppsFlyerHelper().trackEventTutorialComplete();
	}

	public static void trackEventNewCharacter() {
		AGPManager.getAppsFlyerHelper().trackEventNewCharacter();
	}

	public static void trackEventOneUpdateStart() {
		AGPManager.getAppsFlyerHelper().trackEventOneUpdateStart();
	}

	public static void trackEventOneUpdateComplete() {
		AGPManager.getAppsFlyerHelper().trackEventOneUpdateComplete();
	}

	public static void trackEventOneLoadStart() {
		AGPManager.getAppsFlyerHelper().trackEventOneLoadStart();
	}

	public static void trackEventOneLoadComplete() {
		AGPManager.getAppsFlyerHelper().trackEventOneLoadComplete();
	}

	public static void trackEventCustom(String eventName,
			Map<String, Object> eventVal) {
		// The event name and value map go to the helper as given, together with the stored
		// Activity.
		AGPManager.getAppsFlyerHelper().trackEventCustom(sGameActivity,
				eventName, eventVal);
	}
}
