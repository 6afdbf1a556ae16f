/*
 * Stand-in for the MyCard payment SDK (not served): it starts no payment. The MyCard pay screen
 * would return its result to the host activity's onActivityResult; this stand-in posts that call
 * with a result of MyCard's shape that says the order was not paid.
 */
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

import tw.com.mycard.paymentsdk.baseLib.Config;

public class MyCardSDK {
    private static final int REQUEST_CODE = 9999;

    private final Activity activity;

    public MyCardSDK(Activity activity) {
        this.activity = activity;
    }

    public void StartPayActivityForResult(boolean isSandBox, String authCode) {
        final Intent data = new Intent();
        try {
            JSONObject result = new JSONObject();
            result.put("returnCode", "1");
            result.put("payResult", "0");
            result.put("facTradeSeq", "");
            result.put("amount", "");
            result.put("myCardTradeNO", "");
            result.put("currency", "");
            result.put("myCardType", "");
            result.put("promoCode", "");
            result.put("paymentType", "");
            result.put("returnMsg", "not paid (authCode " + authCode + ")");
            data.putExtra(Config.PaySDK_Result, result.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                            int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, REQUEST_CODE, Activity.RESULT_OK, data);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
