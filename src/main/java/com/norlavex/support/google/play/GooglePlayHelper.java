/*
 * Runs in-app purchases through the Play Billing client and keeps each paid purchase until a
 * payment notify endpoint has answered for it. checkState must run first: it decides readiness and
 * builds the billing client, whose listener feeds handlePurchase. handlePurchase acknowledges the
 * purchase, consume stores it in the local "GooglePlay" table and consumes it, and the consume
 * callback posts the stored row to the server in sendPurchaseNotify. Rows stay until the server
 * answers, so checkUnFinishedPurchase and checkUnFinishedPurchaseInDB can resend them later. The
 * order id, sku and amount of the current request sit in shared fields read by callbacks and by
 * background notify threads, and the SDK notify handler is told of each start, finish, cancel,
 * error or retry.
 */
package com.norlavex.support.google.play;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.norlavex.support.base.Settings;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.facebook.FacebookLogger;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class GooglePlayHelper {

    /**
     * These result codes only go to the debug log in checkState, to show which precondition
     * stopped setup; none is returned to callers.
     */
    private static final int RESULT_INIT_GOOGLE_PLAY_SUCCESS = 0;
    private static final int RESULT_INIT_GOOGLE_PLAY_WITHOUT_PARAM = 1;
    private static final int RESULT_INIT_GOOGLE_PLAY_WITHOUT_ABLE = 2;
    private static final int RESULT_INIT_GOOGLE_PLAY_WITHOUT_APP = 3;
    private static final int RESULT_INIT_GOOGLE_PLAY_WITHOUT_NOTIFY_URL = 4;
    private static final int RESULT_INIT_GOOGLE_PLAY_DISCONNECTED = 5;

    /**
     * Lazily created single instance; getInstance is synchronized, so two threads calling it at
     * once still get the same object.
     */
    private static GooglePlayHelper instance = null;
    /**
     * Set only when checkState passes. It is the context for every GooglePlayDBManager and the
     * host activity for launchBillingFlow.
     */
    private Activity mActivity = null;
    private BillingClient mBillingClient;
    private BillingClient.Builder mBillingClientBuilder;
    /**
     * Rebuilt from Settings.passportHost by requestPurchase, checkUnFinishedPurchase and
     * checkUnFinishedPurchaseInDB. sendPurchaseNotify sends nothing while it is null or empty.
     */
    private String notifyUrl = null;
    /**
     * Readiness flag returned by isReady; every public entry point checks it first.
     */
    private boolean checkState = false;
    /**
     * True only between a successful onBillingSetupFinished and the next disconnect.
     * executeServiceRequest uses it to decide whether to run a request now or connect first.
     */
    private boolean isConnected = false;
    /**
     * Set when a leftover-purchase check starts and cleared by any 200 reply. While it is set, a
     * non-200 notify reply launches the purchase held in newSku instead of retrying.
     */
    private boolean isCheckUnFinishedPurchase = false;
    /**
     * Order id of the latest requestPurchase call. It is also the extra_1 value used to delete
     * that request's placeholder row when the user cancels or the flow fails.
     */
    private String newDeveloperPayload = null;
    /**
     * Sku and amount of the latest request. The retry path in sendPurchaseNotify launches a
     * purchase only when these and newDeveloperPayload are all non-empty.
     */
    private String newSku = null;
    private String newAmount = null;
    /**
     * Count of non-200 replies, capped at 10. It scales the wait before the next retry and is
     * reset to 0 after an accepted notify.
     */
    private int notifyResendTime = 0;

    private GooglePlayHelper() {
    }

    public static synchronized GooglePlayHelper getInstance() {
        if (instance == null) {
            instance = new GooglePlayHelper();
        }
        return instance;
    }

    /**
     * Checks, in this order, that Google pay is enabled, that a public key is set and that
     * Settings.eglsPlatformServer is not negative. The first failure clears checkState and returns
     * without building a client. On success it stores the activity and builds a billing client
     * whose listener routes each purchase result. Calling it again replaces the client held in
     * mBillingClient.
     */
    public void checkState(Activity activity) {
        if (!EglsBase.isGooglePay()) {
            checkState = false;
            LogUtil.debug("GooglePlayHelper -> checkState():resultCode = " + RESULT_INIT_GOOGLE_PLAY_WITHOUT_ABLE);
            return;
        }
        if (TextUtils.isEmpty(Settings.googlePublicKey)) {
            checkState = false;
            LogUtil.debug("GooglePlayHelper -> checkState():resultCode = " + RESULT_INIT_GOOGLE_PLAY_WITHOUT_PARAM);
            return;
        }
        // A negative Settings.eglsPlatformServer stops setup, and the log reports it under the
        // missing-notify-URL result code.
        if (Settings.eglsPlatformServer < 0) {
            checkState = false;
            LogUtil.debug("GooglePlayHelper -> checkState():resultCode = " + RESULT_INIT_GOOGLE_PLAY_WITHOUT_NOTIFY_URL);
            return;
        }
        this.mActivity = activity;
        checkState = true;
        LogUtil.debug("GooglePlayHelper -> checkState():resultCode = " + RESULT_INIT_GOOGLE_PLAY_SUCCESS);
        mBillingClientBuilder = BillingClient.newBuilder(activity);
        // Lets purchases come back in the PENDING state; handlePurchase reports those to the
        // handler as errors.
        mBillingClientBuilder.enablePendingPurchases();
        mBillingClient = mBillingClientBuilder.setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
                LogUtil.debug("GooglePlayHelper -> onPurchasesUpdated():getResponseCode = " + billingResult.getResponseCode());
                // OK with a null list does not enter this branch; it falls through to the last
                // branch and is handled like an error.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    LogUtil.debug("GooglePlayHelper -> onPurchasesUpdated():OK");
                    // onHandleResume is sent once per update, before any purchase in the list is
                    // processed.
                    if (EglsBase.isHaveSDKNotifyHandler()) {
                        EglsBase.getSDKNotifyHandler().onHandleResume();
                    }
                    for (Purchase purchase : purchases) {
                        // Each purchase is handled on its own. Acknowledge and consume are
                        // asynchronous, so several purchases can be in flight at once.
                        handlePurchase(purchase);
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    LogUtil.debug("GooglePlayHelper -> onPurchasesUpdated():USER_CANCELED");
                    if (EglsBase.isHaveSDKNotifyHandler()) {
                        EglsBase.getSDKNotifyHandler().onHandleCancel();
                    }
                    // The cancel event reuses the sku and order id of the latest requestPurchase,
                    // with a quantity of 1.
                    FacebookLogger.getInstance().logPurchaseCancelledEvent(
                            1,
                            newSku,
                            newDeveloperPayload,
                            Settings.eglsPayCurrency
                    );
                    // Removes the placeholder row written by requestPurchase, matched on extra_1
                    // equal to the order id, so the next request does not see it as unfinished.
                    GooglePlayDBManager googlePlayDBManager = new GooglePlayDBManager(mActivity);
                    googlePlayDBManager.tableDelete("GooglePlay", "extra_1=?", new String[]{newDeveloperPayload});
                    googlePlayDBManager.closeDB();
                } else {
                    // Any other response code, including OK with a null list, takes this path and
                    // cleans up the same way as a cancel.
                    LogUtil.debug("GooglePlayHelper -> onPurchasesUpdated():ERROR");
                    if (EglsBase.isHaveSDKNotifyHandler()) {
                        EglsBase.getSDKNotifyHandler().onHandleError();
                    }
                    FacebookLogger.getInstance().logPurchaseCancelledEvent(
                            1,
                            newSku,
                            newDeveloperPayload,
                            Settings.eglsPayCurrency
                    );
                    GooglePlayDBManager googlePlayDBManager = new GooglePlayDBManager(mActivity);
                    googlePlayDBManager.tableDelete("GooglePlay", "extra_1=?", new String[]{newDeveloperPayload});
                    googlePlayDBManager.closeDB();
                }
            }
        }).build();
    }

    /**
     * Reports only that checkState passed; it says nothing about whether the billing service is
     * connected.
     */
    public boolean isReady() {
        return checkState;
    }

    /**
     * Starts a purchase of one sku for the game's order id. The amount is kept as text and later
     * parsed as a decimal when the purchase is logged. If the table already holds any row, no flow
     * is launched here: the request's values are only kept in fields, and checkUnFinishedPurchase
     * runs to settle the old rows first. Otherwise a placeholder row is written and the sku is
     * looked up once the client is connected.
     */
    public void requestPurchase(final String sku, final String orderId, final int requestCode, final String amount) {
        if (isReady()) {
            LogUtil.debug("GooglePlayHelper -> requestPurchase()");
            notifyUrl = "https://" + Settings.passportHost + "/paycenter/google/notify";
            newDeveloperPayload = orderId;
            newAmount = amount;
            newSku = sku;
            GooglePlayDBManager googlePlayDBManager = new GooglePlayDBManager(mActivity);
            Cursor cursor = googlePlayDBManager.tableSelectAll("GooglePlay");
            // Any existing row counts as unfinished. A row leaves the table only after a server
            // reply, a cancel or error in the purchase flow, or a notify that finds the row
            // incomplete.
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
                checkUnFinishedPurchase();
            } else {
                // Placeholder row. The purchase columns stay empty until consume fills them, while
                // extra_1, extra_2 and extra_3 carry the order id, amount and sku. This lets a
                // purchase returned without a developer payload be matched back to this order.
                ContentValues contentValues = new ContentValues();
                contentValues.put("appId", "");
                contentValues.put("orderId", "");
                contentValues.put("signature", "");
                contentValues.put("data", "");
                contentValues.put("purchaseTime", "");
                contentValues.put("extra_1", newDeveloperPayload);
                contentValues.put("extra_2", newAmount);
                contentValues.put("extra_3", newSku);
                contentValues.put("extra_4", "");
                googlePlayDBManager.tableReplace("GooglePlay", null, contentValues);
                // The lookup is wrapped in a Runnable so executeServiceRequest can run it at once
                // or from the connection callback.
                Runnable request = new Runnable() {
                    @Override
                    public void run() {
                        List<String> skuList = new ArrayList<>();
                        skuList.add(newSku);
                        querySkuDetails(skuList);
                    }
                };
                executeServiceRequest(request);
            }
            // The database is closed before the asynchronous lookup runs; each later step opens
            // its own GooglePlayDBManager.
            googlePlayDBManager.closeDB();
        }
    }

    /**
     * Looks up in-app product details and launches the billing flow for the first result. It does
     * nothing unless checkState passed and the client is connected, which executeServiceRequest
     * arranges before calling it.
     */
    private void querySkuDetails(List<String> skuList) {
        if (isReady() && isConnected && skuList != null) {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                if (skuDetailsList.size() > 0) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        String sku = skuDetails.getSku();
                                        String price = skuDetails.getPrice();
                                        LogUtil.debug("GooglePlayHelper -> onSkuDetailsResponse():sku =  " + sku);
                                        LogUtil.debug("GooglePlayHelper -> onSkuDetailsResponse():price =  " + price);
                                    }
                                    // Only the first returned detail is bought; the loop above
                                    // only logs each sku and price. Both callers pass a one-item
                                    // list holding newSku.
                                    SkuDetails skuDetails = skuDetailsList.get(0);
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build();
                                    mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                                } else {
                                    // An OK reply with an empty list is reported as a cancel, the
                                    // same as a failed lookup.
                                    LogUtil.debug("GooglePlayHelper -> onSkuDetailsResponse():nothing");
                                    if (EglsBase.isHaveSDKNotifyHandler()) {
                                        EglsBase.getSDKNotifyHandler().onHandleCancel();
                                    }
                                }
                            } else {
                                LogUtil.debug("GooglePlayHelper -> onSkuDetailsResponse():nothing");
                                if (EglsBase.isHaveSDKNotifyHandler()) {
                                    EglsBase.getSDKNotifyHandler().onHandleCancel();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Settles one purchase by its state. PURCHASED goes on to acknowledge and consume. PENDING and
     * UNSPECIFIED_STATE are only reported to the handler as errors, and no local row is touched
     * for them.
     */
    private void handlePurchase(final Purchase purchase) {
        int purchaseState = purchase.getPurchaseState();
        if (purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            LogUtil.debug("GooglePlayHelper -> handlePurchase():UNSPECIFIED_STATE");
            if (EglsBase.isHaveSDKNotifyHandler()) {
                EglsBase.getSDKNotifyHandler().onHandleError();
            }
        } else if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            LogUtil.debug("GooglePlayHelper -> handlePurchase():PURCHASED");
            if (!purchase.isAcknowledged()) {
                // When Play returns no developer payload, the order id is taken from the first row
                // in the table; with a single purchase in progress, that row is the placeholder
                // written by requestPurchase.
                String tempDeveloperPayload = purchase.getDeveloperPayload();
                if (FormatUtil.isEmpty(tempDeveloperPayload)) {
                    GooglePlayDBManager googlePlayDBManager = new GooglePlayDBManager(mActivity);
                    Cursor cursor = googlePlayDBManager.tableSelectAll("GooglePlay");
                    if (cursor != null && cursor.moveToFirst()) {
                        tempDeveloperPayload = cursor.getString(cursor.getColumnIndex("extra_1"));
                        cursor.close();
                    }
                    googlePlayDBManager.closeDB();
                }
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Acknowledge must succeed before consume runs. A failed acknowledge is reported
                // as a cancel and nothing is written locally, so only a later
                // checkUnFinishedPurchase picks the purchase up again.
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    LogUtil.debug("GooglePlayHelper -> onAcknowledgePurchaseResponse():OK");
                                    consume(purchase);
                                } else {
                                    LogUtil.debug("GooglePlayHelper -> onAcknowledgePurchaseResponse():CANCEL");
                                    if (EglsBase.isHaveSDKNotifyHandler()) {
                                        EglsBase.getSDKNotifyHandler().onHandleCancel();
                                    }
                                }
                            }
                        });
            } else {
                // Purchases already acknowledged, such as ones found again by queryPurchases, go
                // straight to consume.
                LogUtil.debug("GooglePlayHelper -> onAcknowledgePurchaseResponse():OK");
                consume(purchase);
            }
        } else if (purchaseState == Purchase.PurchaseState.PENDING) {
            LogUtil.debug("GooglePlayHelper -> handlePurchase():PENDING");
            if (EglsBase.isHaveSDKNotifyHandler()) {
                EglsBase.getSDKNotifyHandler().onHandleError();
            }
        }
    }

    /**
     * Writes the full purchase to the local table before consuming it, so the DB replay can still
     * resend it if the server notify never completes. Order id and amount come from the first
     * table row; the order id is then replaced by the purchase's own developer payload when that
     * is not empty. After consumeAsync succeeds, the row is read back by purchase token and sent
     * to the server.
     */
    private void consume(final Purchase purchase) {
        String extra_1 = "";
        String extra_2 = "";
        String extra_4 = purchase.getPurchaseToken();
        GooglePlayDBManager googlePlayDBManager = new GooglePlayDBManager(mActivity);
        Cursor cursor = googlePlayDBManager.tableSelectAll("GooglePlay");
        // If the table is empty, order id and amount start out as empty strings.
        if (cursor != null && cursor.moveToFirst()) {
            extra_1 = cursor.getString(cursor.getColumnIndex("extra_1"));
            extra_2 = cursor.getString(cursor.getColumnIndex("extra_2"));
        }
        String appId = Settings.packageName;
        String orderId = purchase.getOrderId();
        String signature = purchase.getSignature();
        String data = purchase.getOriginalJson();
        // Purchase time is stored as the decimal text of the long returned by getPurchaseTime.
        String purchaseTime = purchase.getPurchaseTime() + "";
        if (!FormatUtil.isEmpty(purchase.getDeveloperPayload())) {
            extra_1 = purchase.getDeveloperPayload();
        }
        String extra_3 = purchase.getSkus().get(0);
        ContentValues contentValues = new ContentValues();
        contentValues.put("appId", appId);
        contentValues.put("orderId", orderId);
        contentValues.put("signature", signature);
        contentValues.put("data", data);
        contentValues.put("purchaseTime", purchaseTime);
        contentValues.put("extra_1", extra_1);
        contentValues.put("extra_2", extra_2);
        contentValues.put("extra_3", extra_3);
        contentValues.put("extra_4", extra_4);
        // The row written here carries the purchase token in extra_4, and the consume callback
        // uses that token to find the row again.
        googlePlayDBManager.tableReplace("GooglePlay", null, contentValues);
        googlePlayDBManager.closeDB();
        LogUtil.debug("GooglePlayHelper -> consume():appId = " + appId);
        LogUtil.debug("GooglePlayHelper -> consume():orderId = " + orderId);
        LogUtil.debug("GooglePlayHelper -> consume():signature = " + signature);
        LogUtil.debug("GooglePlayHelper -> consume():data = " + data);
        LogUtil.debug("GooglePlayHelper -> consume():purchaseTime = " + purchaseTime);
        LogUtil.debug("GooglePlayHelper -> consume():developerPayload = " + extra_1);
        LogUtil.debug("GooglePlayHelper -> consume():amount = " + extra_2);
        LogUtil.debug("GooglePlayHelper -> consume():sku = " + extra_3);
        LogUtil.debug("GooglePlayHelper -> consume():purchaseToken = " + extra_4);
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // On a successful consume, the notify is built from the stored row rather than the
                // in-memory purchase, so it carries the same fields the DB replay would send.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    LogUtil.debug("GooglePlayHelper -> onConsumeResponse():OK");
                    try {
                        GooglePlayDBManager googlePlayDBManager = new GooglePlayDBManager(mActivity);
                        Cursor cursor = googlePlayDBManager.tableSelectWidthPurchaseToken("GooglePlay", purchaseToken);
                        if (cursor != null && cursor.moveToFirst()) {
                            String appId = cursor.getString(cursor.getColumnIndex("appId"));
                            String orderId = cursor.getString(cursor.getColumnIndex("orderId"));
                            String signature = cursor.getString(cursor.getColumnIndex("signature"));
                            String data = cursor.getString(cursor.getColumnIndex("data"));
                            String purchaseTime = cursor.getString(cursor.getColumnIndex("purchaseTime"));
                            String extra_1 = cursor.getString(cursor.getColumnIndex("extra_1"));
                            String extra_2 = cursor.getString(cursor.getColumnIndex("extra_2"));
                            String extra_3 = cursor.getString(cursor.getColumnIndex("extra_3"));
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("appId", appId);
                            contentValues.put("orderId", orderId);
                            contentValues.put("signature", signature);
                            contentValues.put("data", data);
                            contentValues.put("purchaseTime", purchaseTime);
                            contentValues.put("extra_1", extra_1);
                            contentValues.put("extra_2", extra_2);
                            contentValues.put("extra_3", extra_3);
                            contentValues.put("extra_4", purchaseToken);
                            // The column name and value passed on tell sendPurchaseNotify to
                            // delete the rows whose extra_1 equals this order id once the server
                            // accepts it.
                            sendPurchaseNotify(contentValues, "extra_1", extra_1);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed consume is reported as a retry and starts a fresh check of owned
                    // purchases, which sends the purchase through handlePurchase and consume
                    // again.
                    LogUtil.debug("GooglePlayHelper -> onConsumeResponse():ERROR");
                    if (EglsBase.isHaveSDKNotifyHandler()) {
                        EglsBase.getSDKNotifyHandler().onHandleAgain();
                    }
                    checkUnFinishedPurchase();
                }
            }
        });
    }

    /**
     * Runs each owned in-app purchase that Play reports through handlePurchase. When Play reports
     * none, or the query fails, it falls back to resending the rows kept in the local table. It
     * runs once the billing client is connected.
     */
    public void checkUnFinishedPurchase() {
        if (isReady()) {
            // Marks that the next notifies belong to a leftover check, so a non-200 reply can
            // launch the purchase held in newSku instead of retrying.
            isCheckUnFinishedPurchase = true;
            Runnable request = new Runnable() {
                @Override
                public void run() {
                    notifyUrl = "https://" + Settings.passportHost + "/paycenter/google/notify";
                    // queryPurchases returns its result directly, so this step runs on the calling
                    // thread of executeServiceRequest: either the caller's thread or the
                    // connection callback.
                    Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesResult.getPurchasesList() != null) {
                        LogUtil.debug("GooglePlayHelper -> checkUnFinishedPurchase():OK");
                        // An empty list means Play holds nothing to acknowledge or consume, so
                        // only server notifies for stored rows can still be owed.
                        if (purchasesResult.getPurchasesList().size() == 0) {
                            checkUnFinishedPurchaseInDB();
                        } else {
                            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                                handlePurchase(purchase);
                            }
                        }
                    } else {
                        LogUtil.debug("GooglePlayHelper -> checkUnFinishedPurchase():ERROR");
                        checkUnFinishedPurchaseInDB();
                    }
                }
            };
            executeServiceRequest(request);
        }
    }

    /**
     * Resends every stored row to the server on a new background thread, one row per minute, and
     * signals onHandleStart before each send.
     */
    private void checkUnFinishedPurchaseInDB() {
        if (isReady()) {
            LogUtil.debug("GooglePlayHelper -> checkUnFinishedPurchaseInDB()");
            notifyUrl = "https://" + Settings.passportHost + "/paycenter/google/notify";
            new Thread(new Runnable() {
                @Override
                public void run() {
                    GooglePlayDBManager googlePlayDBManager = new GooglePlayDBManager(mActivity);
                    Cursor cursor = googlePlayDBManager.tableSelectAll("GooglePlay");
                    if (cursor != null && cursor.moveToFirst()) {
                        while (cursor != null && !cursor.isAfterLast()) {
                            String data = cursor.getString(cursor.getColumnIndex("data"));
                            String appId = cursor.getString(cursor.getColumnIndex("appId"));
                            String orderId = cursor.getString(cursor.getColumnIndex("orderId"));
                            String signature = cursor.getString(cursor.getColumnIndex("signature"));
                            String purchaseTime = cursor.getString(cursor.getColumnIndex("purchaseTime"));
                            String extra_1 = cursor.getString(cursor.getColumnIndex("extra_1"));
                            String extra_2 = cursor.getString(cursor.getColumnIndex("extra_2"));
                            String extra_3 = cursor.getString(cursor.getColumnIndex("extra_3"));
                            String extra_4 = cursor.getString(cursor.getColumnIndex("extra_4"));
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("appId", appId);
                            contentValues.put("orderId", orderId);
                            contentValues.put("signature", signature);
                            contentValues.put("data", data);
                            contentValues.put("purchaseTime", purchaseTime);
                            contentValues.put("extra_1", extra_1);
                            contentValues.put("extra_2", extra_2);
                            contentValues.put("extra_3", extra_3);
                            contentValues.put("extra_4", extra_4);
                            if (EglsBase.isHaveSDKNotifyHandler()) {
                                EglsBase.getSDKNotifyHandler().onHandleStart();
                            }
                            sendPurchaseNotify(contentValues, "extra_1", extra_1);
                            try {
                                // Each notify runs on its own thread, so this pause only spaces
                                // the sends apart. For three rows the sends start at about 0, 60
                                // and 120 seconds, and this thread ends about 180 seconds in.
                                Thread.sleep(60000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            cursor.moveToNext();
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }).start();
        }
    }

    /**
     * Posts one purchase row to notifyUrl on a new thread and settles the row from the reply.
     * deleteField and deleteValue give the column and value of the rows to delete;
     * both callers pass "extra_1" and the order id.
     */
    private void sendPurchaseNotify(final ContentValues contentValues,
                                    final String deleteField, final String deleteValue) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (notifyUrl != null && notifyUrl.length() > 0) {
                    PrintWriter out = null;
                    BufferedReader in = null;
                    StringBuffer responseResult = new StringBuffer();
                    // The body is form-encoded by getUrlParamString and sent as the POST body, not
                    // as a query string; the logged URL with "?" only makes it readable.
                    String requestParams = getUrlParamString(contentValues);
                    LogUtil.debug("GooglePlayHelper -> sendPurchaseNotify():notifyUrl = " + notifyUrl + "?" + requestParams);
                    HttpURLConnection conn = null;
                    try {
                        URL realUrl = new URL(notifyUrl);
                        conn = (HttpURLConnection) realUrl.openConnection();
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setRequestMethod("POST");
                        out = new PrintWriter(conn.getOutputStream());
                        out.print(requestParams);
                        out.flush();
                        int responseCode = conn.getResponseCode();
                        LogUtil.debug("GooglePlayHelper -> sendPurchaseNotify():responseCode = " + responseCode);
                        // Only a 200 reply clears the leftover-check flag and has its body read;
                        // any other code goes to the retry logic below.
                        if (responseCode == 200) {
                            isCheckUnFinishedPurchase = false;
                            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            String line;
                            while ((line = in.readLine()) != null) {
                                responseResult.append(line);
                            }
                            LogUtil.debug("GooglePlayHelper -> sendPurchaseNotify():responseResult = " + responseResult);
                            // An exact body of "success" means the server accepted the order. The
                            // rows are deleted, the purchase is logged with the stored sku and
                            // amount, and the handler gets onHandleFinish with the stored order
                            // id.
                            if (responseResult.toString().equals("success")) {
                                if (mActivity != null && deleteField != null && deleteValue != null) {
                                    GooglePlayDBManager googlePlayDBManager = new GooglePlayDBManager(mActivity);
                                    googlePlayDBManager.tableDelete("GooglePlay", deleteField + "=?", new String[]{deleteValue});
                                    googlePlayDBManager.closeDB();
                                }
                                // These toString calls need extra_1, extra_2 and extra_3 to be
                                // present; both callers put all three.
                                String orderInfo = contentValues.get("extra_1").toString();
                                String amount = contentValues.get("extra_2").toString();
                                String productId = contentValues.get("extra_3").toString();
                                // The amount text becomes a decimal through a double, so "4.99"
                                // becomes BigDecimal 4.99. Text that does not parse throws
                                // NumberFormatException, which is handled by the outer catch
                                // below.
                                FacebookLogger.getInstance().logPurchasedEvent(
                                        1,
                                        productId,
                                        orderInfo,
                                        Settings.eglsPayCurrency,
                                        BigDecimal.valueOf(Double.parseDouble(amount))
                                );
                                if (EglsBase.isHaveSDKNotifyHandler()) {
                                    EglsBase.getSDKNotifyHandler().onHandleFinish(orderInfo, amount, productId, "");
                                }
                                // A success resets the backoff, so the next failure retries
                                // without waiting.
                                notifyResendTime = 0;
                            } else if (contentValues.getAsString("extra_1").contains(responseResult.toString())) {
                                if (mActivity != null && deleteField != null && deleteValue != null) {
                                    GooglePlayDBManager googlePlayDBManager = new GooglePlayDBManager(mActivity);
                                    googlePlayDBManager.tableDelete("GooglePlay", deleteField + "=?", new String[]{deleteValue});
                                    googlePlayDBManager.closeDB();
                                }
                                String orderInfo = responseResult.toString();
                                String amount = contentValues.get("extra_2").toString();
                                String productId = contentValues.get("extra_3").toString();
                                FacebookLogger.getInstance().logPurchasedEvent(
                                        1,
                                        productId,
                                        orderInfo,
                                        Settings.eglsPayCurrency,
                                        BigDecimal.valueOf(Double.parseDouble(amount))
                                );
                                if (EglsBase.isHaveSDKNotifyHandler()) {
                                    EglsBase.getSDKNotifyHandler().onHandleFinish(orderInfo, amount, productId, "");
                                }
                                notifyResendTime = 0;
                            } else {
                                // Any other 200 body deletes the row and reports an error; the
                                // purchase is not retried.
                                if (mActivity != null && deleteField != null && deleteValue != null) {
                                    GooglePlayDBManager googlePlayDBManager = new GooglePlayDBManager(mActivity);
                                    googlePlayDBManager.tableDelete("GooglePlay", deleteField + "=?", new String[]{deleteValue});
                                    googlePlayDBManager.closeDB();
                                }
                                if (EglsBase.isHaveSDKNotifyHandler()) {
                                    EglsBase.getSDKNotifyHandler().onHandleError();
                                }
                            }
                        } else {
                            // isFinish stays true only when every purchase column is filled, that
                            // is, when the row came from consume rather than from the
                            // requestPurchase placeholder.
                            boolean isFinish = true;
                            String appId = contentValues.getAsString("appId");
                            String orderId = contentValues.getAsString("orderId");
                            String signature = contentValues.getAsString("signature");
                            String data = contentValues.getAsString("data");
                            String purchaseTime = contentValues.getAsString("purchaseTime");
                            String extra_4 = contentValues.getAsString("extra_4");
                            // A row missing any purchase field, such as the placeholder from
                            // requestPurchase, is deleted here instead of being resent.
                            if (FormatUtil.isEmpty(appId) || FormatUtil.isEmpty(orderId) ||
                                    FormatUtil.isEmpty(signature) || FormatUtil.isEmpty(data) ||
                                    FormatUtil.isEmpty(purchaseTime) || FormatUtil.isEmpty(extra_4)) {
                                isFinish = false;
                                if (mActivity != null && deleteField != null && deleteValue != null) {
                                    GooglePlayDBManager googlePlayDBManager = new GooglePlayDBManager(mActivity);
                                    googlePlayDBManager.tableDelete("GooglePlay", deleteField + "=?", new String[]{deleteValue});
                                    googlePlayDBManager.closeDB();
                                }
                            }
                            // During a leftover check with a request still held in the fields, a
                            // non-200 reply starts that request's sku lookup instead of a retry.
                            // The flag is cleared first, so the lookup starts only once per check.
                            if (isCheckUnFinishedPurchase && !FormatUtil.isEmpty(newDeveloperPayload)
                                    && !FormatUtil.isEmpty(newSku) && !FormatUtil.isEmpty(newAmount)) {
                                isCheckUnFinishedPurchase = false;
                                Runnable request = new Runnable() {
                                    @Override
                                    public void run() {
                                        List<String> skuList = new ArrayList<>();
                                        skuList.add(newSku);
                                        querySkuDetails(skuList);
                                    }
                                };
                                executeServiceRequest(request);
                            } else if (isFinish) {
                                // A complete row with no waiting request is retried through
                                // checkUnFinishedPurchase after a backoff.
                                if (EglsBase.isHaveSDKNotifyHandler()) {
                                    EglsBase.getSDKNotifyHandler().onHandleAgain();
                                }
                                // Wait longer after each failed notify before retrying
                                Thread.sleep(notifyResendTime * 60 * 500);
                                // The wait before this call is notifyResendTime times 30000 ms.
                                // That is 0 on the first failure and 30 seconds on the second.
                                // From the eleventh failure on it stays at 10 × 30000 = 300000 ms,
                                // five minutes.
                                checkUnFinishedPurchase();
                                if (notifyResendTime < 10) {
                                    notifyResendTime++;
                                }
                            } else {
                                // Incomplete rows were deleted above; they are reported as errors
                                // and not retried.
                                if (EglsBase.isHaveSDKNotifyHandler()) {
                                    EglsBase.getSDKNotifyHandler().onHandleError();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, such as a network failure, reports a retry and starts a
                        // DB replay that resends every stored row one minute apart. The backoff
                        // counter is not changed here.
                        e.printStackTrace();
                        if (EglsBase.isHaveSDKNotifyHandler()) {
                            EglsBase.getSDKNotifyHandler().onHandleAgain();
                        }
                        checkUnFinishedPurchaseInDB();
                    } finally {
                        conn.disconnect();
                        try {
                            if (out != null) {
                                out.close();
                            }
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Builds the form body from six columns and sends extra_1 as eglsOrder; amount, sku and token
     * are not sent. Each value is URL-encoded as UTF-8, so an appId of "a b" goes out as
     * "appId=a+b&". Null or empty input gives an empty string. A missing key makes toString throw,
     * and the catch then returns whatever was appended so far.
     */
    private String getUrlParamString(ContentValues contentValues) {
        StringBuffer params = new StringBuffer();
        if (contentValues != null && contentValues.size() > 0) {
            try {
                String appId = contentValues.get("appId").toString();
                params.append("appId=" + URLEncoder.encode(appId, "utf-8") + "&");
                String orderId = contentValues.get("orderId").toString();
                params.append("orderId=" + URLEncoder.encode(orderId, "utf-8") + "&");
                String signature = contentValues.get("signature").toString();
                params.append("signature=" + URLEncoder.encode(signature, "utf-8") + "&");
                String data = contentValues.get("data").toString();
                params.append("data=" + URLEncoder.encode(data, "utf-8") + "&");
                String purchaseTime = contentValues.get("purchaseTime").toString();
                params.append("purchaseTime=" + URLEncoder.encode(purchaseTime, "utf-8") + "&");
                String eglsOrder = contentValues.get("extra_1").toString();
                params.append("eglsOrder=" + URLEncoder.encode(eglsOrder, "utf-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return params.toString();
    }

    /**
     * Connects the billing client and runs the given request from the setup callback, but only
     * when setup returns OK. Any other result leaves isConnected false and drops the request
     * without a handler call.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isConnected = true;
                    LogUtil.debug("GooglePlayHelper -> onBillingSetupFinished():isConnected = " + isConnected);
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect only clears the flag and tells the handler the purchase was
                // cancelled; the next executeServiceRequest reconnects.
                isConnected = false;
                LogUtil.debug("GooglePlayHelper -> onBillingSetupFinished():isConnected = " + isConnected);
                if (EglsBase.isHaveSDKNotifyHandler()) {
                    EglsBase.getSDKNotifyHandler().onHandleCancel();
                }
            }
        });
    }

    /**
     * Runs the request at once when connected; otherwise it waits for the connection callback, so
     * the request may run on either thread.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }
}
