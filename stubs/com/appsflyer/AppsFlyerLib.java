/*
 * Stand-in for the AppsFlyer SDK (not served): getInstance() and logEvent(), the only calls the
 * platform's AppsFlyerHelper makes. It sends nothing; each event is kept in memory and logged.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static AppsFlyerLib instance;

    private final List<String> events = new ArrayList<>();

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public synchronized void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        String event = eventName + (eventValues == null ? "" : " " + eventValues);
        events.add(event);
        Log.i("AppsFlyerLib", "logEvent " + event);
    }
}
