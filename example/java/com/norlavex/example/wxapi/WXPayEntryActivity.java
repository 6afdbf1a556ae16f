/*
 * Receives WeChat's payment answer and passes it to the WeChatHelper purchase callback as success,
 * cancel, or error with its code and text. The activity hands its intent to the WeChat API and
 * finishes at once.
 */
package com.norlavex.example.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.norlavex.support.base.Settings;
import com.norlavex.support.wechat.WeChatHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The game app's WeChat pay entry: WeChat answers a payment here, and the answer goes on to the
 * WeChatHelper purchase callback.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent calls onResp with the answer; nothing is shown, so the activity finishes
        // right away.
        WXAPIFactory.createWXAPI(this, Settings.wxAppId).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        WeChatHelper.WeChatPurchaseCallback callback = WeChatHelper.getInstance().getWeChatPurchaseCallback();
        // With no purchase callback registered, the answer is dropped.
        if (callback == null) {
            return;
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            callback.onSuccess();
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            callback.onCancel();
        } else {
            callback.onError(resp.errCode, resp.errStr);
        }
    }
}
