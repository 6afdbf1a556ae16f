/*
 * Drives MyCard in-app payment. checkState enables the flow. requestPurchase records the auth code
 * and product and launches the MyCard payment activity. onActivityResult turns a paid result into
 * a row that is stored and reported to the payment server. Rows stay in the local database until
 * the server answers with the body success, and checkUnFinishedPurchase resends every stored row,
 * including after failed notifications. The singleton's fields (ready flag, authCode, productId,
 * notifyUrl, retry counter) are shared between the UI thread and the background notify threads,
 * and progress goes to EglsBase's SDK notify handler when one is set.
 */
package com.norlavex.support.mycard;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.norlavex.support.base.Settings;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FileUtil;
import com.norlavex.support.utils.LogUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;
import tw.com.mycard.paymentsdk.baseLib.Config;

public class MyCardHelper {

    private static MyCardHelper instance;

    /**
     * Set only by checkState. While it is false, purchasing, result handling and resending all do
     * nothing.
     */
    private boolean checkState = false;

    private static final int RESULT_INIT_MYCARD_SUCCESS = 0;
    private static final int RESULT_INIT_MYCARD_WITHOUT_PARAM = 1;
    private static final int RESULT_INIT_MYCARD_WITHOUT_ABLE = 2;
    private static final int RESULT_INIT_MYCARD_WITHOUT_APP = 3;
    private static final int RESULT_INIT_MYCARD_WITHOUT_NOTIFY_URL = 4;

    public static final String TYPE_TRADE_SDK = "1";
    public static final String TYPE_TRADE_WEB = "2";

    /**
     * Equal to Activity.RESULT_OK (-1). Together with REQUEST_CODE it picks out the payment
     * activity's result in onActivityResult.
     */
    public static final int RESULT_CODE = -1;
    public static final int REQUEST_CODE = 9999;

    /**
     * Written by requestPurchase and read when the result arrives, so a second purchase started
     * before the first result returns overwrites them. notifyUrl is also read on background
     * threads in sendOrderNotify.
     */
    private String authCode, notifyUrl, productId;

    /**
     * Backoff step for notifications. Each non-200 answer waits notifyResendTime × 30 s, resends,
     * then raises the value up to 10. A confirmed notification resets it to 0.
     */
    private int notifyResendTime = 0;

    private MyCardHelper() {
    }

    /**
     * Lazily creates the single shared instance, and synchronized so that concurrent callers get
     * the same object.
     */
    public static synchronized MyCardHelper getInstance() {
        if (instance == null) {
            instance = new MyCardHelper();
        }
        return instance;
    }

    //mycard SDK DELEGATE:获取回调数据
    public void onActivityResult(final Activity activity, int requestCode, int resultCode,
                                 Intent data) {

        // While not ready, nothing happens at all, not even the error callback.
        if (isReady()) {

            if ((requestCode == REQUEST_CODE) && (RESULT_CODE == resultCode)) {

                try {
                    JSONObject result = new JSONObject(
                            data.getStringExtra(Config.PaySDK_Result));

                    String returnCode = result.optString("returnCode");
                    String statusCode = result.optString("payResult");
                    // Only returnCode 1 together with payResult 3 counts as a paid order. Any
                    // other result, a JSON parse failure, or an exception while building the row
                    // falls through to onHandleError below.
                    if ("1".equals(returnCode) && "3".equals(statusCode)) {

                        // facTradeSeq becomes the order id. It is also saved in shared preferences
                        // under eglsOrderId.
                        String orderId = result.optString("facTradeSeq");
                        orderId = null == orderId ? "facTradeSeq" : orderId;

                        //保存订单号
                        FileUtil.setSPString(activity, "eglsOrderId", orderId);

                        //获取上传信息
                        String amount = result.optString("amount");
                        amount = null == amount ? "amount" : amount;
                        String myCardTradeNo = result.optString("myCardTradeNO");
                        myCardTradeNo = null == myCardTradeNo ? "myCardTradeNo" : myCardTradeNo;
                        String currency = result.optString("currency");
                        currency = null == currency ? "currency" : currency;
                        String myCardType = result.optString("myCardType");
                        myCardType = null == myCardType ? "myCardType" : myCardType;
                        String promoCode = result.optString("promoCode");
                        promoCode = null == promoCode ? "promoCode" : promoCode;
                        String payResult = result.optString("payResult");
                        payResult = null == payResult ? "payResult" : payResult;
                        String paymentType = result.optString("paymentType");
                        paymentType = null == paymentType ? "paymentType" : paymentType;
                        returnCode = null == returnCode ? "returnCode" : returnCode;
                        String returnMsg = result.optString("returnMsg");
                        returnMsg = null == returnMsg ? "returnMsg" : returnMsg;

                        // sendOrderNotify stores the row and then reports it on a background
                        // thread. The return skips the error callback, so success or failure is
                        // signalled later from that thread.
                        try {
                            //存入数据库
                            final ContentValues contentValues = new ContentValues();
                            // authCode comes from the field set by requestPurchase, not from the
                            // result, which ties the row to the purchase that launched the
                            // activity.
                            contentValues.put("authCode", authCode);
                            contentValues.put("amount", amount);
                            contentValues.put("myCardTradeNo", myCardTradeNo);
                            contentValues.put("facTradeSeq", orderId);
                            contentValues.put("currency", currency);
                            contentValues.put("myCardType", myCardType);
                            contentValues.put("promoCode", promoCode);
                            contentValues.put("payResult", payResult);
                            contentValues.put("paymentType", paymentType);
                            contentValues.put("returnCode", returnCode);
                            contentValues.put("returnMsg", returnMsg);
                            // extra_1 carries the product id, which sendOrderNotify later uses to
                            // look up the stored total price.
                            contentValues.put("extra_1", productId);

                            //发送通知
                            sendOrderNotify(activity, contentValues, "authCode", authCode);

                            //不执行下面代码
                            return;

                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }

                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }

            if (EglsBase.isHaveSDKNotifyHandler()) {
                EglsBase.getSDKNotifyHandler().onHandleError();
            }
        }
    }

    //查询初始化状态
    public void checkState(Activity activity) {

        int resultCode;
        // A negative Settings.eglsPlatformServer yields the notify-URL code. Only three of the
        // init codes can come out of this method.
        if(!EglsBase.isMycardPay()){
            resultCode = RESULT_INIT_MYCARD_WITHOUT_ABLE;
        } else if (Settings.eglsPlatformServer < 0){
            resultCode = RESULT_INIT_MYCARD_WITHOUT_NOTIFY_URL;
        } else {
            resultCode = RESULT_INIT_MYCARD_SUCCESS;
        }

        if (resultCode == RESULT_INIT_MYCARD_SUCCESS) {
            checkState = true;
            LogUtil.debug("MyCardHelper -> checkState():resultCode = "+resultCode);
        } else {
            checkState = false;
            LogUtil.debug("MyCardHelper -> checkState():resultCode = "+resultCode);
        }
    }

    //获取初始化状态
    public boolean isReady() {
        return checkState;
    }

    //购买
    public void requestPurchase(final Activity activity, String authCode,
                                String amount, String productId) {
        if (isReady()) {
            //获取通知地址
            this.notifyUrl = "https://" + Settings.passportHost + "/paycenter/mycard/notify";
            // Sandbox mode is read from the app's manifest meta-data key EGLS_PAY_IS_SANDBOX and
            // defaults to false.
            boolean isUseSandBoxMode = AppUtil.getAppMeta(activity).
                    getBoolean("EGLS_PAY_IS_SANDBOX", false);
            //存入信息
            this.authCode = authCode;
            // The amount is saved in shared preferences keyed by productId. After a confirmed
            // notification it is read back as the total fee, with 0.0 if it is missing.
            this.productId = productId;
            //保存productId对应的总价
            FileUtil.setSPString(activity, productId, amount);
            //发送订单号
            MyCardSDK myCardSDK = new MyCardSDK(activity);
            // The result comes back through the host activity's onActivityResult, which must
            // forward it to this class.
            myCardSDK.StartPayActivityForResult(isUseSandBoxMode, authCode);
        }
    }

    //通知游戏未完成交易
    public void checkUnFinishedPurchase(final Activity activity) {
        if (isReady()) {
            LogUtil.debug("MyCardHelper -> checkUnFinishedPurchase()");
            //重新获取通知地址
            this.notifyUrl = "https://" + Settings.passportHost + "/paycenter/mycard/notify";

            // Rows are read and resent on a new thread, so the network calls and the one-minute
            // pauses stay off the caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This manager is not closed, because the cursor reads through its
                        // connection.
                        final Cursor cursor = new MyCardDBManager(activity).tableSelect("Mycard");
                        if (cursor != null && cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                final ContentValues contentValues = new ContentValues();
                                // The authCode is passed as the delete key, so a confirmed
                                // notification removes every stored row with that authCode.
                                String rowAuthCode = cursor.getString(cursor.getColumnIndex("authCode"));
                                contentValues.put("authCode", rowAuthCode);
                                contentValues.put("amount",
                                        cursor.getString(cursor.getColumnIndex("amount")));
                                contentValues.put("myCardTradeNo",
                                        cursor.getString(cursor.getColumnIndex("myCardTradeNo")));
                                contentValues.put("facTradeSeq",
                                        cursor.getString(cursor.getColumnIndex("facTradeSeq")));
                                contentValues.put("currency",
                                        cursor.getString(cursor.getColumnIndex("currency")));
                                contentValues.put("myCardType",
                                        cursor.getString(cursor.getColumnIndex("myCardType")));
                                contentValues.put("promoCode",
                                        cursor.getString(cursor.getColumnIndex("promoCode")));
                                contentValues.put("payResult",
                                        cursor.getString(cursor.getColumnIndex("payResult")));
                                contentValues.put("paymentType",
                                        cursor.getString(cursor.getColumnIndex("paymentType")));
                                contentValues.put("returnCode",
                                        cursor.getString(cursor.getColumnIndex("returnCode")));
                                contentValues.put("returnMsg",
                                        cursor.getString(cursor.getColumnIndex("returnMsg")));
                                contentValues.put("extra_1",
                                        cursor.getString(cursor.getColumnIndex("extra_1")));

                                if (EglsBase.isHaveSDKNotifyHandler()) {
                                    EglsBase.getSDKNotifyHandler().onHandleStart();
                                }
                                // sendOrderNotify re-stores the row (a replace on the same key)
                                // and starts its own thread, so this loop does not wait for the
                                // server's answer.
                                sendOrderNotify(activity, contentValues, "authCode", rowAuthCode);
                                // Rows are spaced 60 s apart. With three stored rows, the loop
                                // takes about three minutes.
                                Thread.sleep(60 * 1000);

                                cursor.moveToNext();
                            }
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }).start();
        }
    }

    //发送充值通知
    private void sendOrderNotify(final Activity activity,
                                 final ContentValues contentValues,
                                 final String deleteField,
                                 final String deleteValue) {
        //存入数据库
        try {
            // Storing the row before the request keeps the order if the request fails or the app
            // stops, so a later checkUnFinishedPurchase can resend it.
            MyCardDBManager myCardDBManager = new MyCardDBManager(activity);
            myCardDBManager.tableReplace("Mycard", null, contentValues);
            myCardDBManager.closeDB();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                BufferedReader reader = null;
                StringBuffer responseResult = new StringBuffer();
                // Only authCode and facTradeSeq are sent to the server.
                String paramString = getUrlParamString(contentValues);

                HttpURLConnection httpURLConnection = null;
                try {
                    URL url = new URL(notifyUrl + "?" + paramString);
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setReadTimeout(10000);
                    // Connect and read each time out after 10 s. A timeout throws and is handled
                    // by the catch below as a failure that triggers a resend.
                    httpURLConnection.setConnectTimeout(10000);

                    int responseCode = httpURLConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        reader = new BufferedReader(
                                new InputStreamReader(httpURLConnection.getInputStream()));
                        String line = null;
                        // Lines are joined without separators, so a body of success followed by a
                        // newline still matches below.
                        while ((line = reader.readLine()) != null) {
                            responseResult.append(line);
                        }

                        LogUtil.debug("MyCardHelper -> sendOrderNotify():responseResult = "
                                +responseResult);

                        if (responseResult.toString().equals("success")) {
                            // The row is deleted only after the server confirms it with success.
                            if (activity != null && deleteField != null && deleteValue != null) {
                                MyCardDBManager myCardDBManager = new MyCardDBManager(activity);
                                myCardDBManager.tableDelete("Mycard",
                                        deleteField + "=?", new String[]{deleteValue});
                                myCardDBManager.closeDB();
                            }
                            //拿到上传的总金额
                            if (EglsBase.isHaveSDKNotifyHandler()) {
                                String orderId = contentValues.get("facTradeSeq").toString();
                                String productId = contentValues.get("extra_1").toString();
                                // Reads the amount saved by requestPurchase, using the game
                                // activity as context. It gives 0.0 if that productId was never
                                // saved.
                                String totalFee = FileUtil.getSPString(EglsBase.gameActivity,
                                        productId, "0.0");
                                EglsBase.getSDKNotifyHandler().onHandleFinish(orderId,
                                        totalFee, productId, "");
                            }
                            notifyResendTime = 0;
                        } else {
                            // Any 200 answer other than success is treated as final: the row is
                            // deleted and the error callback fires, with no resend.
                            if (activity != null && deleteField != null && deleteValue != null) {
                                MyCardDBManager myCardDBManager = new MyCardDBManager(activity);
                                myCardDBManager.tableDelete("Mycard",
                                        deleteField + "=?", new String[]{deleteValue});
                            }
                            if (EglsBase.isHaveSDKNotifyHandler()) {
                                EglsBase.getSDKNotifyHandler().onHandleError();
                            }
                        }
                    } else {
                        if (EglsBase.isHaveSDKNotifyHandler()) {
                            EglsBase.getSDKNotifyHandler().onHandleAgain();
                        }
                        // The pause grows with each failure. A notifyResendTime of 0 resends at
                        // once, 3 waits 3 × 60 × 500 = 90 000 ms (90 s), and the cap of 10 gives
                        // 300 s.
                        Thread.sleep(notifyResendTime * 60 * 500);
                        // Resends every stored row, not just this one, so the current order goes
                        // out again along with any others still waiting.
                        checkUnFinishedPurchase(activity);
                        if (notifyResendTime < 10){
                            notifyResendTime++;
                        }
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    if (EglsBase.isHaveSDKNotifyHandler()) {
                        EglsBase.getSDKNotifyHandler().onHandleAgain();
                    }
                    // Exceptions such as timeouts or I/O errors resend at once, without a pause
                    // and without raising notifyResendTime.
                    checkUnFinishedPurchase(activity);
                } finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Builds authCode=…&facTradeSeq=… with UTF-8 URL encoding; for example, an authCode of a b
     * becomes authCode=a+b. A missing key makes toString throw, and the exception is caught, so
     * the text built so far is returned, such as authCode=X&. Null or empty values give an empty
     * string.
     */
    private String getUrlParamString(ContentValues contentValues) {

        StringBuffer stringBuffer = new StringBuffer();
        if (contentValues != null && contentValues.size() > 0) {
            try {
                String key = "authCode";
                String value = contentValues.get(key).toString();
                stringBuffer.append(key + "=" + URLEncoder.encode(value, "utf-8") + "&");
                key = "facTradeSeq";
                value = contentValues.get(key).toString();
                stringBuffer.append(key + "=" + URLEncoder.encode(value, "utf-8"));
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return stringBuffer.toString();
    }
}
