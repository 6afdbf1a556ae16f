/*
 * Runs in-app billing against the store's bound purchase service and reports each consumed
 * purchase to the game's server. checkState must succeed first, because isReady() gates nearly
 * every method; initPurchase then binds the service and checks billing support on a worker thread.
 * requestPurchase saves the pending order in shared preferences and launches the store's purchase
 * screen, and onActivityResult hands a successful result to consumePurchase. After consuming,
 * sendOrderNotify stores the purchase in the local "OneStore" table and posts it to the notify
 * URL, retrying on failure. checkUnFinishedPurchase replays purchases still open in the store and
 * rows left in the table.
 */
package com.norlavex.support.onestore;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.norlavex.support.base.Settings;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FileUtil;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.LogUtil;
import com.onestore.extern.iap.IInAppPurchaseService;
import com.onestore.iap.api.AppInstaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance, reached through getInstance(), holds the service binding, flags and
 * pending-order bookkeeping used by every call.
 */
public class OneStoreHelperV5 {
    /**
     * These result codes are only written to the debug log by checkState; no caller receives them.
     */
    private static final int RESULT_INIT_ONESTORE_SUCCESS = 0x00;
    private static final int RESULT_INIT_ONESTORE_WITHOUT_PARAM = 0x01;
    private static final int RESULT_INIT_ONESTORE_WITHOUT_ABLE = 0x02;
    private static final int RESULT_INIT_ONESTORE_WITHOUT_APP = 0x03;
    private static final int RESULT_INIT_ONESTORE_WITHOUT_NOTIFY_URL = 0x04;
    /**
     * Lazily created under the class lock in getInstance().
     */
    private static OneStoreHelperV5 instance;
    /**
     * Set only when checkState succeeds; onResume and onDestory use it to rebind and unbind
     * through its application context.
     */
    private Activity mActivity;

    private ServiceConnection mServiceConnection;
    private Intent mIntent;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or onDestory, so
     * callers that reach it must allow for null.
     */
    private IInAppPurchaseService mIInAppPurchaseService;

    private ArrayList<String> productList;
    private String oneStoreNotifyUrl;

    /**
     * Defaults to 5, but checkState overwrites it with the "iap:api_version" app metadata, which
     * reads as 0 when missing. The value is passed to every service call and sent as apiVersion in
     * the notify request.
     */
    private int oneStoreApiVersion = 5;
    /**
     * The single readiness flag behind isReady(); only checkState sets it, and only to true when
     * all of its checks pass.
     */
    private boolean isInitState = false;
    /**
     * Written by the worker thread in initPurchase and read by onResume to decide whether to
     * rebind; it stays unchanged if that check throws RemoteException.
     */
    private boolean isBillingSupported = false;
    private boolean isUseSandBoxMode = false;
    private boolean isConnected = false;

    /**
     * Holds the request code of the last purchase screen that was actually launched, so
     * onActivityResult ignores results for any other request. It starts at -1.
     */
    private int currentRequestCode = -1;
    /**
     * Retry counter for sendOrderNotify that scales the wait before each resend. It is capped at
     * 10 and reset to 0 after a delivered notify.
     */
    private int notifyResendTime = 0;

    /**
     * Paging cursor for getPurchases, kept between loop passes in checkUnFinishedPurchase. The
     * last page leaves it empty, so the next check starts again from the first page.
     */
    private String continuationKey;
    private String productType = "inapp";

    private OneStoreHelperV5() {
    }

    /**
     * Synchronized so two threads calling this at once cannot each create an instance.
     */
    public static synchronized OneStoreHelperV5 getInstance() {
        if (instance == null) {
            instance = new OneStoreHelperV5();
        }
        return instance;
    }


    /**
     * 重新开始onResume
     */
    public void onResume() {
        // If setup passed but billing was not confirmed, for example after the install or update
        // flow started by updateOrInstall, returning to the activity tears down the old binding
        // and binds again for a fresh billing check.
        if (isReady() && !isBillingSupported && mActivity != null) {
            onDestory();
            initPurchase(mActivity);
        }
    }

    public void onDestory() {
        // Does nothing unless checkState succeeded, which also guarantees mActivity is set before
        // unbindService uses it.
        if (isReady()) {
            isBillingSupported = false;
            isConnected = false;

            // Unbinds only when both the connection and the service proxy exist, so this also
            // skips a connection whose service never connected or was already disconnected.
            if (mServiceConnection != null && mIInAppPurchaseService != null) {
                LogUtil.debug("OneStoreHelperV5 -> onDestory():isConnected = " + isConnected);
                mActivity.getApplicationContext().unbindService(mServiceConnection);
                mServiceConnection = null;
                mIInAppPurchaseService = null;
            }
        }
    }

    /**
     * Only the request code saved by requestPurchase is handled. Responses 1 and 11 both take the
     * cancel path and clear the pending order keys. Any other responseCode, under RESULT_OK, gets
     * no callback and leaves those keys in place, so checkUnFinishedPurchase still sees the order.
     */
    public void onActivityResult(final Activity activity, int requestCode, int resultCode, final Intent data) {
        if (requestCode == currentRequestCode) {
            LogUtil.debug("OneStoreHelperV5 -> onActivityResult():requestCode = " + requestCode);
            LogUtil.debug("OneStoreHelperV5 -> onActivityResult():resultCode = " + resultCode);

            if (resultCode == Activity.RESULT_OK) {
                // The store returns -1 here when the extra is absent, and -1 matches none of the
                // branches below.
                int responseCode = data.getIntExtra("responseCode", -1);
                LogUtil.debug("OneStoreHelperV5 -> onActivityResult():responseCode = " + responseCode);

                if (responseCode == 0) {
                    String purchaseData = data.getStringExtra("purchaseData");
                    String signature = data.getStringExtra("purchaseSignature");

                    JSONObject purchaseDataJson = null;
                    try {
                        purchaseDataJson = new JSONObject(purchaseData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Purchase data that fails to parse as JSON cannot be consumed, so the handler
                    // gets an error instead.
                    if (purchaseDataJson != null) {
                        consumePurchase(activity, purchaseDataJson, signature);
                    } else {
                        if (EglsBase.isHaveSDKNotifyHandler()) {
                            EglsBase.getSDKNotifyHandler().onHandleError();
                        }
                    }
                } else if(responseCode == 1){
                    // The purchase did not happen, so the pending order and product saved by
                    // requestPurchase are cleared to stop a later check from treating it as open.
                    if (EglsBase.isHaveSDKNotifyHandler()) {
                        EglsBase.getSDKNotifyHandler().onHandleCancel();
                    }
                    FileUtil.setSPString(activity,"un_consume_order", "");
                    FileUtil.setSPString(activity,"un_consume_product", "");
                }else if(responseCode == 11){
                    if (EglsBase.isHaveSDKNotifyHandler()) {
                        EglsBase.getSDKNotifyHandler().onHandleCancel();
                    }
                    FileUtil.setSPString(activity,"un_consume_order", "");
                    FileUtil.setSPString(activity,"un_consume_product", "");
                }

            } else {
                // Any non-OK activity result is reported as an error, and the pending order keys
                // are kept.
                if (EglsBase.isHaveSDKNotifyHandler()) {
                    EglsBase.getSDKNotifyHandler().onHandleError();
                }
            }
        }
    }

    /**
     * The checks run in order: pay mode enabled, API version metadata present, app id set, then
     * eglsPlatformServer not negative. The first failure leaves isInitState false and logs its
     * code. Only full success stores the activity for later rebinds.
     */
    public void checkState(final Activity activity) {
        if (EglsBase.isOneStorePay()) {
            // getInt returns 0 when the metadata key is missing, and the next line treats 0 as not
            // configured.
            oneStoreApiVersion = AppUtil.getAppMeta(activity).getInt("iap:api_version", 0);
            if (oneStoreApiVersion == 0) {
                isInitState = false;
                LogUtil.debug("OneStoreHelperV5 -> checkState():resultCode = " + RESULT_INIT_ONESTORE_WITHOUT_PARAM);
            } else {
                if (TextUtils.isEmpty(Settings.oneStoreAppId)) {
                    isInitState = false;
                    LogUtil.debug("OneStoreHelperV5 -> checkState():resultCode = " + RESULT_INIT_ONESTORE_WITHOUT_PARAM);
                } else {
                    if (Settings.eglsPlatformServer < 0) {
                        isInitState = false;
                        LogUtil.debug("OneStoreHelperV5 -> checkState():resultCode = " + RESULT_INIT_ONESTORE_WITHOUT_NOTIFY_URL);
                    } else {
                        isInitState = true;
                        mActivity = activity;
                        LogUtil.debug("OneStoreHelperV5 -> checkState():resultCode = " + RESULT_INIT_ONESTORE_SUCCESS);
                    }
                }
            }
        } else {
            isInitState = false;
            LogUtil.debug("OneStoreHelperV5 -> checkState():resultCode = " + RESULT_INIT_ONESTORE_WITHOUT_ABLE);
        }
    }

    /**
     * Posted to the UI thread because initPurchase calls this from its worker thread, and
     * AppInstaller needs an activity context on the main thread.
     */
    public void updateOrInstall(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AppInstaller.updateOrInstall(activity);
            }
        });
    }


    /**
     * Reflects only the configuration checks in checkState, not whether the service is bound or
     * billing is supported.
     */
    public boolean isReady() {
        return isInitState;
    }

    /**
     * Creates a new connection each time it is called. If the service cannot be resolved, nothing
     * is bound and the install/update flow is started instead. onResume calls onDestory first so
     * an earlier binding is released before this rebinds.
     */
    public void initPurchase(final Activity activity) {
        /**
         * 获取基础支付功能
         */
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A disconnect drops the proxy, so requestPurchase reports an error and
                // checkUnFinishedPurchase returns until a reconnect happens.
                isConnected = false;
                mIInAppPurchaseService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                isConnected = true;
                mIInAppPurchaseService = IInAppPurchaseService.Stub.asInterface(service);

                // onServiceConnected runs on the main thread, so the blocking remote
                // isBillingSupported call is moved to a new thread.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            int responseCode = mIInAppPurchaseService.isBillingSupported(oneStoreApiVersion, Settings.packageName);
                            LogUtil.debug("ServiceConnection -> onServiceConnected():responseCode = " + responseCode);

                            // Only 0 counts as supported; 11 additionally opens the install/update
                            // flow. Every other code leaves billing unsupported, so the next
                            // onResume rebinds.
                            if (responseCode == 0) {
                                isBillingSupported = true;
                            } else if (responseCode == 11) {
                                updateOrInstall(activity);
                                isBillingSupported = false;
                            } else {
                                isBillingSupported = false;
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        };

        mIntent = new Intent();
        // Binds explicitly by package and class name, and sets the action as well, so
        // resolveService can tell whether the store's service is installed.
        mIntent.setComponent(new ComponentName("com.skt.skaf.OA00018282", "com.onestore.extern.iap.InAppPurchaseService"));
        mIntent.setAction("com.onestore.extern.iap.InAppPurchaseService.ACTION");

        // resolveService returns null when no installed package provides this service, which sends
        // control to the else branch.
        if (activity.getApplicationContext().getPackageManager().resolveService(mIntent, 0) != null) {
            LogUtil.debug("OneStoreHelperV5 -> checkState():bind service");
            activity.getApplicationContext().bindService(mIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            LogUtil.debug("OneStoreHelperV5 -> checkState():no service");
            // Clearing the connection here keeps onDestory from trying to unbind a connection that
            // was never bound.
            isConnected = false;
            mServiceConnection = null;
            updateOrInstall(activity);
        }
    }

    /**
     * 发送购买请求
     */
    public void requestPurchase(final Activity activity, final String eglsOrderId, final String productName, final String productId, final String productAmount, final int requestCode) {
        // Reports an error right away if checkState did not succeed. Otherwise the remote call
        // runs on a new thread, and every failure path there clears the pending order keys.
        if (isReady()) {
            // The notify URL is rebuilt from passportHost on each entry point, so a host change in
            // Settings takes effect on the next purchase or check.
            oneStoreNotifyUrl = "https://" + Settings.passportHost + "/paycenter/onestore/notify";

            // The pending order is saved before the store is called, so consumePurchase and a
            // later checkUnFinishedPurchase can link the store purchase to this order id.
            FileUtil.setSPString(activity,"un_consume_order", eglsOrderId);
            FileUtil.setSPString(activity,"un_consume_product", productId);
            // The price is stored under a key equal to the product id. sendOrderNotify reads it
            // back that way, so a product id of "P1" with amount "0.99" is found under "P1".
            FileUtil.setSPString(activity,productId, productAmount);

            new Thread(new Runnable() {
                public void run() {
                    // A null proxy means the service never connected or was dropped, so the
                    // purchase fails at once without waiting for a bind.
                    if (mIInAppPurchaseService != null) {
                        FileUtil.setSPString(activity,"eglsOrderId", eglsOrderId);
                        Bundle result = new Bundle();
                        try {
                            // The order id is passed as the last argument of getPurchaseIntent. If
                            // this call throws, result stays an empty Bundle and responseCode
                            // reads -1, which takes the error branch.
                            result = mIInAppPurchaseService.getPurchaseIntent(oneStoreApiVersion, Settings.packageName, productId, productName, productType, eglsOrderId);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        LogUtil.debug("OneStoreHelperV5 -> requestPurchase():result = " + result);
                        // Defaults to -1, so a missing code counts as an error rather than as
                        // success.
                        int responseCode = result.getInt("responseCode",-1);
                        LogUtil.debug("OneStoreHelperV5 -> requestPurchase():responseCode = " + responseCode);

                        if (responseCode == 0) {
                            Intent purchaseIntent = result.getParcelable("purchaseIntent");
                            // Recorded just before launching, so onActivityResult accepts exactly
                            // this request code.
                            currentRequestCode = requestCode;
                            activity.startActivityForResult(purchaseIntent, requestCode);
                        } else if (responseCode == 11) {
                            if (EglsBase.isHaveSDKNotifyHandler()) {
                                EglsBase.getSDKNotifyHandler().onHandleCancel();
                            }
                            // Code 11 here is treated as a cancel, not an error, but still clears
                            // the pending order.
                            FileUtil.setSPString(activity,"un_consume_order", "");
                            FileUtil.setSPString(activity,"un_consume_product", "");
                        } else {
                            if (EglsBase.isHaveSDKNotifyHandler()) {
                                EglsBase.getSDKNotifyHandler().onHandleError();
                            }
                            FileUtil.setSPString(activity,"un_consume_order", "");
                            FileUtil.setSPString(activity,"un_consume_product", "");
                        }
                    } else {
                        if (EglsBase.isHaveSDKNotifyHandler()) {
                            EglsBase.getSDKNotifyHandler().onHandleError();
                        }
                        FileUtil.setSPString(activity,"un_consume_order", "");
                        FileUtil.setSPString(activity,"un_consume_product", "");
                    }
                }
            }).start();
        } else {
            if (EglsBase.isHaveSDKNotifyHandler()) {
                EglsBase.getSDKNotifyHandler().onHandleError();
            }
        }
    }

    /**
     * Does nothing unless ready. The remote consume runs on its own thread, and only responses 0
     * and 8 lead to a record being saved and sent. Other codes are logged, and the pending keys
     * are left as they are.
     */
    public void consumePurchase(final Activity activity, final JSONObject purchaseDataJson, final String signature) {
        if (isReady()) {
            new Thread(new Runnable() {
                public void run() {
                    // optString returns an empty string for missing fields, so a purchase without
                    // "purchaseId" is sent to consume with an empty token.
                    String txid = purchaseDataJson.optString("orderId");
                    String time = purchaseDataJson.optString("purchaseTime");
                    String purchaseToken = purchaseDataJson.optString("purchaseId");

                    Bundle result = new Bundle();
                    try {
                        // The proxy is used without a null check. If this call throws
                        // RemoteException, result stays empty and the code reads -1.
                        result = mIInAppPurchaseService.consumePurchase(oneStoreApiVersion, Settings.packageName, purchaseToken);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    int responseCode = result.getInt("responseCode",-1);
                    // 8 also counts as consumed, so the order is still reported
                    if (responseCode == 0||responseCode == 8) {
                        // The sandbox flag comes from the EGLS_PAY_IS_SANDBOX app metadata,
                        // defaulting to false, and travels with the record into the notify
                        // parameters.
                        isUseSandBoxMode = AppUtil.getAppMeta(activity).getBoolean("EGLS_PAY_IS_SANDBOX", false);

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("txid", txid);
                        // No receipt is available on this path, so the column holds the fixed text
                        // "unknown".
                        contentValues.put("receipt", "unknown");
                        contentValues.put("time", time);
                        // The game's order id is taken from the pending preference at this moment,
                        // not from the purchase data. When checkUnFinishedPurchase consumes
                        // several purchases in a row, they all get whatever id is stored.
                        contentValues.put("orderId", FileUtil.getSPString(activity,"un_consume_order",""));
                        contentValues.put("appId", Settings.oneStoreAppId);
                        contentValues.put("sandbox", isUseSandBoxMode);
                        contentValues.put("purchaseData", purchaseDataJson.toString());
                        // The record's txid is also the key used to delete its table row once the
                        // server answers.
                        sendOrderNotify(activity, contentValues, "txid", txid);
                    }else {
                        LogUtil.debug("OneStoreHelperV5 -> consumePurchase():responseCode = " + responseCode);
                    }
                }
            }).start();
        }
    }

    /**
     * Replays purchases the store still holds only while a pending order id is stored. It walks
     * pages of getPurchases until continuationKey comes back empty, consumes the purchases listed
     * there, and then resends rows left in the local table. With no pending order, it goes
     * straight to the table.
     */
    public void checkUnFinishedPurchase(final Activity activity) {
        if (isReady()) {
            LogUtil.debug("OneStoreHelperV5 -> checkUnFinishedPurchase()");
            oneStoreNotifyUrl = "https://" + Settings.passportHost + "/paycenter/onestore/notify";

            new Thread(new Runnable() {
                public void run() {
                    String eglsOrderId = FileUtil.getSPString(activity,"un_consume_order","");

                    if (!FormatUtil.isEmpty(eglsOrderId)) {
                        // Each pass sends the key from the previous page; the first pass sends
                        // whatever the field holds, null on a fresh instance.
                        do {
                            Bundle result = new Bundle();
                            try {
                                // If the service is not bound yet, the whole check ends here, and
                                // the local table is not replayed either.
                                if (mIInAppPurchaseService == null) {
                                    return;
                                }
                                result = mIInAppPurchaseService.getPurchases(oneStoreApiVersion, Settings.packageName, productType, continuationKey);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            int responseCode = result.getInt("responseCode",-1);
                            // Any failure, including a thrown RemoteException, ends the check
                            // without touching the local table.
                            if (responseCode != 0) {
                                LogUtil.debug("OneStoreHelperV5 -> checkUnFinishedPurchase():responseCode = " + responseCode);
                                return;
                            }

                            ArrayList<String> purchaseDataList = result.getStringArrayList("purchaseDetailList");
                            ArrayList<String> signatureList = result.getStringArrayList("purchaseSignatureList");
                            // A non-empty key means more pages follow, so the loop asks again with
                            // it instead of consuming this page.
                            continuationKey = result.getString("continuationKey");

                            // only the last page is consumed
                            if (TextUtils.isEmpty(continuationKey)) {
                                String purchaseData;
                                String signature;

                                // The two lists are matched by index, so purchase i is paired with
                                // signature i.
                                for (int i = 0; i < purchaseDataList.size(); ++i) {
                                    purchaseData = purchaseDataList.get(i);
                                    signature = signatureList.get(i);

                                    JSONObject purchaseDataJson = null;
                                    try {
                                        purchaseDataJson = new JSONObject(purchaseData);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (purchaseDataJson != null) {
                                        // The handler is told a purchase is being processed before
                                        // each consume starts.
                                        if (EglsBase.isHaveSDKNotifyHandler()) {
                                            EglsBase.getSDKNotifyHandler().onHandleStart();
                                        }
                                        consumePurchase(activity, purchaseDataJson, signature);
                                    }
                                }

                                // After the store's purchases are handed off, rows saved by
                                // earlier failed notifies are resent as well.
                                checkUnFinishedPurchaseInDB(activity);
                                return;
                            }
                        } while (true);
                    } else {
                        checkUnFinishedPurchaseInDB(activity);
                    }
                }
            }).start();
        }
    }

    /**
     * Returns the current proxy, which is null before the service connects and after a disconnect
     * or onDestory.
     */
    public IInAppPurchaseService getIInAppPurchaseService() {
        return mIInAppPurchaseService;
    }

    /**
     * Resends every row in the "OneStore" table on a background thread. It waits one minute after
     * each send, so three stored rows take about three minutes to get through.
     */
    private void checkUnFinishedPurchaseInDB(final Activity activity) {
        LogUtil.debug("OneStoreHelperV5 -> checkUnFinishedPurchaseInDB()");
        oneStoreNotifyUrl = "https://" + Settings.passportHost + "/paycenter/onestore/notify";

        new Thread(new Runnable() {
            public void run() {
                // The row values are read back as strings, so "sandbox" reaches getUrlParamString
                // as stored text rather than a Boolean.
                Cursor cursor = new OneStoreDBManager(activity).tableSelect("OneStore");

                if (cursor != null && cursor.moveToFirst()) {
                    while (cursor != null && !cursor.isAfterLast()) {
                        String txid = cursor.getString(cursor.getColumnIndex("txid"));
                        String receipt = cursor.getString(cursor.getColumnIndex("receipt"));
                        String time = cursor.getString(cursor.getColumnIndex("time"));
                        String orderId = cursor.getString(cursor.getColumnIndex("orderId"));
                        String appId = cursor.getString(cursor.getColumnIndex("appId"));
                        String sandbox = cursor.getString(cursor.getColumnIndex("sandbox"));
                        String purchaseData = cursor.getString(cursor.getColumnIndex("purchaseData"));

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("txid", txid);
                        contentValues.put("receipt", receipt);
                        contentValues.put("time", time);
                        contentValues.put("orderId", orderId);
                        contentValues.put("appId", appId);
                        contentValues.put("sandbox", sandbox);
                        contentValues.put("purchaseData", purchaseData);

                        if (EglsBase.isHaveSDKNotifyHandler()) {
                            EglsBase.getSDKNotifyHandler().onHandleStart();
                        }
                        // Each row is resent with txid as the delete key, so a successful answer
                        // removes exactly that row.
                        sendOrderNotify(activity, contentValues, "txid", txid);
                        try {
                            // Spaces rows 60 000 ms apart so the resends, each on its own thread,
                            // do not all reach the server together.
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

    /**
     * Saves the record before any network call so it can survive a failed request. It then posts
     * it on a new thread. A 200 answer always deletes the row, whatever its body. A failed request
     * or a non-200 answer waits and calls this method again, which saves the row again.
     */
    private void sendOrderNotify(final Activity activity, final ContentValues contentValues, final String field, final String value) {
        try {
            OneStoreDBManager oneStoreDBManager = new OneStoreDBManager(activity);
            // This is a replace rather than an insert, so saving the same record again on each
            // resend overwrites it instead of adding a new row.
            oneStoreDBManager.tableReplace("OneStore", null, contentValues);
            oneStoreDBManager.closeDB();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without a notify URL, the record is only saved locally and waits for
        // checkUnFinishedPurchaseInDB.
        if (oneStoreNotifyUrl != null && oneStoreNotifyUrl.length() > 0) {
            new Thread(new Runnable() {
                public void run() {
                    HttpURLConnection connection = null;
                    PrintWriter printWriter = null;
                    BufferedReader bufferedReader = null;
                    StringBuffer responseResult = new StringBuffer();

                    String paramString = getUrlParamString(contentValues);

                    try {
                        LogUtil.debug("OneStoreHelperV5 -> sendOrderNotify():oneStoreNotifyUrl = " + oneStoreNotifyUrl + "?" + paramString);
                        // The same encoded parameters go both in the query string and in the POST
                        // body written below.
                        URL url = new URL(oneStoreNotifyUrl + "?" + paramString);

                        connection = (HttpURLConnection) url.openConnection();
                        connection.setDoOutput(true);
                        connection.setDoInput(true);
                        connection.setRequestMethod("POST");
                        connection.setReadTimeout(10000);
                        connection.setConnectTimeout(10000);
                        printWriter = new PrintWriter(connection.getOutputStream());

                        printWriter.print(paramString);
                        printWriter.flush();

                        int responseCode = connection.getResponseCode();
                        // Only a 200 status reads the body. Any other status is thrown as an
                        // IOException so it takes the resend path in the catch block.
                        if (responseCode == 200) {
                            bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                            String line;
                            while ((line = bufferedReader.readLine()) != null) {
                                responseResult.append(line);
                            }
                            LogUtil.debug("OneStoreHelperV5 -> sendOrderNotify():responseResult = " + responseResult.toString());

                            // A body of exactly "success" counts as delivered: the row is deleted,
                            // the handler receives the order id, price and product, and the
                            // pending keys are cleared.
                            if (responseResult.toString().equals("success")) {
                                if (activity != null && field != null && value != null) {
                                    OneStoreDBManager oneStoreDBManager = new OneStoreDBManager(activity);
                                    oneStoreDBManager.tableDelete("OneStore", field + "=?", new String[]{value});
                                    oneStoreDBManager.closeDB();
                                }

                                if (EglsBase.isHaveSDKNotifyHandler()) {
                                    String eglsOrderId = contentValues.getAsString("orderId");
                                    // The product and its price come from the pending preferences
                                    // written by requestPurchase. A missing price is reported as
                                    // "0.0".
                                    final String productId = FileUtil.getSPString(activity,"un_consume_product","");
                                    final String productAmount = FileUtil.getSPString(activity,productId,"0.0");
                                    EglsBase.getSDKNotifyHandler().onHandleFinish(eglsOrderId, productAmount, productId, "");
                                }

                                FileUtil.setSPString(activity,"un_consume_order", "");
                                FileUtil.setSPString(activity,"un_consume_product", "");

                                notifyResendTime = 0;
                            } else if (responseResult.length() > 0 && contentValues.getAsString("txid").contains(responseResult.toString())) {
                                // Also counted as delivered: a non-empty body contained in the
                                // txid. For example, a txid of "T100" and a body of "T100" match.
                                if (activity != null && field != null && value != null) {
                                    OneStoreDBManager oneStoreDBManager = new OneStoreDBManager(activity);
                                    oneStoreDBManager.tableDelete("OneStore", field + "=?", new String[]{value});
                                    oneStoreDBManager.closeDB();
                                }

                                if (EglsBase.isHaveSDKNotifyHandler()) {
                                    String eglsOrderId = contentValues.getAsString("orderId");
                                    final String productId = FileUtil.getSPString(activity,"un_consume_product","");
                                    final String productAmount = FileUtil.getSPString(activity,productId,"0.0");
                                    EglsBase.getSDKNotifyHandler().onHandleFinish(eglsOrderId, productAmount, productId, "");
                                }

                                FileUtil.setSPString(activity,"un_consume_order", "");
                                FileUtil.setSPString(activity,"un_consume_product", "");

                                notifyResendTime = 0;
                            } else {
                                // Any other body is treated as a final rejection: the row is
                                // deleted and the handler gets an error, but notifyResendTime is
                                // not reset.
                                if (activity != null && field != null && value != null) {
                                    OneStoreDBManager oneStoreDBManager = new OneStoreDBManager(activity);
                                    oneStoreDBManager.tableDelete("OneStore", field + "=?", new String[]{value});
                                    oneStoreDBManager.closeDB();
                                }

                                if (EglsBase.isHaveSDKNotifyHandler()) {
                                    EglsBase.getSDKNotifyHandler().onHandleError();
                                }

                                FileUtil.setSPString(activity,"un_consume_order", "");
                                FileUtil.setSPString(activity,"un_consume_product", "");
                            }
                        } else {
                            // Thrown so a non-200 status takes the same resend path in the catch
                            // block as a network failure.
                            throw new IOException("notify answered " + responseCode);
                        }
                    } catch (Exception e) {
                        // A failed request or a non-200 answer: wait longer on each failed attempt
                        // before resending this record.
                        if (EglsBase.isHaveSDKNotifyHandler()) {
                            EglsBase.getSDKNotifyHandler().onHandleAgain();
                        }
                        // The wait is notifyResendTime × 30 000 ms: 0 on the first failure, then
                        // 30 s, 60 s and so on, up to 300 s once the counter reaches its cap of
                        // 10.
                        SystemClock.sleep(notifyResendTime * 60 * 500);
                        sendOrderNotify(activity, contentValues, field, value);
                        // The counter rises only after the resend has started, and stops at 10.
                        if (notifyResendTime < 10) {
                            notifyResendTime++;
                        }
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                        try {
                            if (printWriter != null) {
                                printWriter.close();
                            }
                            if (bufferedReader != null) {
                                bufferedReader.close();
                            }
                        } catch (IOException ex) {
                            LogUtil.debug("OneStoreHelperV5 -> sendOrderNotify():ex = " + ex.getMessage());
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Builds "sandbox=…&apiVersion=…&purchaseData=…" with UTF-8 URL encoding, for example
     * "sandbox=false&apiVersion=5&purchaseData=%7B…". It returns an empty string for null or empty
     * values.
     */
    private String getUrlParamString(ContentValues contentValues) {
        StringBuffer stringBuffer = new StringBuffer();
        if (contentValues != null && contentValues.size() > 0) {
            try {
                // A missing "sandbox" value throws here; the exception is caught, and the text
                // built so far is returned.
                String tmpValue = contentValues.get("sandbox").toString();
                stringBuffer.append("sandbox=" + URLEncoder.encode(tmpValue, "utf-8") + "&");

                // The API version comes from this instance's current field, not from the stored
                // record.
                stringBuffer.append("apiVersion=" + oneStoreApiVersion + "&");

                tmpValue = contentValues.get("purchaseData").toString();
                stringBuffer.append("purchaseData=" + URLEncoder.encode(tmpValue, "utf-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return stringBuffer.toString();
    }

    private void getProductDetails() {
        new Thread(new Runnable() {
            public void run() {
                if (isReady()) {
                    Bundle inappProductsBundle = new Bundle();
                    inappProductsBundle.putStringArrayList("productDetailList", productList);
                    Bundle result = new Bundle();
                    try {
                        result = mIInAppPurchaseService.getProductDetails(oneStoreApiVersion, Settings.packageName, productType, inappProductsBundle);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    int responseCode = result.getInt("responseCode",-1);
                    if (responseCode != 0) {
                        LogUtil.debug("OneStoreHelperV5 -> getProductDetails():responseCode = " + responseCode);
                    } else {
                        productList = result.getStringArrayList("productDetailList");

                        if (productList != null && productList.size() > 0) {
                            for (int i = 0; i < productList.size(); ++i) {
                                LogUtil.debug("OneStoreHelperV5 -> getProductDetails():productList[" + i + "] = " + productList.get(i));
                            }
                        }
                    }
                }
            }
        }).start();
    }
}
