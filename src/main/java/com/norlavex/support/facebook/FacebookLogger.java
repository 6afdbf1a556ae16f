/*
 * A lazily made singleton logs purchases and cancellations through one AppEventsLogger. Both
 * events share the item count, content id and order id parameters that buildParameters puts in a
 * new Bundle for each call.
 */
package com.norlavex.support.facebook;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.norlavex.support.components.EglsBase;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Sends the purchase events of the pay helpers to Facebook app events, through a logger made for
 * the game activity.
 */
public class FacebookLogger {

    private static final String EVENT_NAME_PURCHASE_CANCELLED = "purchase_cancelled";
    private static final String EVENT_PARAM_NUM_ITEMS = "fb_num_items";
    private static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";
    private static final String EVENT_PARAM_ORDER_ID = "fb_order_id";
    private static final String EVENT_PARAM_CURRENCY = "fb_currency";

    private static FacebookLogger instance = null;

    private AppEventsLogger mAppEventsLogger = null;

    private FacebookLogger() {
    }

    /**
     * synchronized makes concurrent first calls share one instance.
     */
    public synchronized static FacebookLogger getInstance() {
        if (instance == null) {
            instance = new FacebookLogger();
        }
        return instance;
    }

    /**
     * Logs a purchase of amount in currency (an ISO 4217 code), with the item count, product id
     * and order id as parameters.
     */
    public void logPurchasedEvent(int numItems, String contentId, String orderId, String currency, BigDecimal amount) {
        Bundle parameters = buildParameters(numItems, contentId, orderId);
        // Currency.getInstance throws for null or an unrecognised code, and then nothing is
        // logged.
        getAppEventsLogger().logPurchase(amount, Currency.getInstance(currency), parameters);
    }

    public void logPurchaseCancelledEvent(int numItems, String contentId, String orderId, String currency) {
        Bundle parameters = buildParameters(numItems, contentId, orderId);
        // A cancellation carries no amount, so the currency travels as a plain parameter instead
        // of through logPurchase.
        parameters.putString(EVENT_PARAM_CURRENCY, currency);
        getAppEventsLogger().logEvent(EVENT_NAME_PURCHASE_CANCELLED, parameters);
    }

    private Bundle buildParameters(int numItems, String contentId, String orderId) {
        Bundle parameters = new Bundle();
        parameters.putInt(EVENT_PARAM_NUM_ITEMS, numItems);
        parameters.putString(EVENT_PARAM_CONTENT_ID, contentId);
        parameters.putString(EVENT_PARAM_ORDER_ID, orderId);
        return parameters;
    }

    /**
     * The logger is made once, for whatever EglsBase.gameActivity holds at the first event, and is
     * kept even if that activity changes later.
     */
    private synchronized AppEventsLogger getAppEventsLogger() {
        if (mAppEventsLogger == null) {
            mAppEventsLogger = AppEventsLogger.newLogger(EglsBase.gameActivity);
        }
        return mAppEventsLogger;
    }
}
