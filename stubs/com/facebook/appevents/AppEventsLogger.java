/*
 * Stand-in for the Facebook SDK's app-events logger (the Facebook SDK is not served): each event is
 * recorded in memory, readable through getRecordedEvents(), and written to the log. Nothing is sent
 * anywhere.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private static final String EVENT_NAME_PURCHASED = "fb_mobile_purchase";

    private static final String EVENT_PARAM_CURRENCY = "fb_currency";

    private static final List<Event> recordedEvents = Collections.synchronizedList(new ArrayList<Event>());

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        record(new Event(eventName, null, parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Bundle eventParameters = new Bundle(parameters);
        eventParameters.putString(EVENT_PARAM_CURRENCY, currency.getCurrencyCode());
        record(new Event(EVENT_NAME_PURCHASED, purchaseAmount, eventParameters));
    }

    public static List<Event> getRecordedEvents() {
        return recordedEvents;
    }

    private static void record(Event event) {
        recordedEvents.add(event);
        Log.i(TAG, event.name + " valueToSum=" + event.valueToSum + " " + event.parameters);
    }

    public static class Event {
        public final String name;
        public final BigDecimal valueToSum;
        public final Bundle parameters;

        Event(String name, BigDecimal valueToSum, Bundle parameters) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.parameters = parameters;
        }
    }
}
