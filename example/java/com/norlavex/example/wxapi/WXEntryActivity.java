/*
 * Receives WeChat's answers to sign-in and share requests and passes each one to the matching
 * WeChatHelper callback. Sign-in answers go to the sign-in callback with the auth code on success;
 * every other answer type goes to the share callback. The activity shows nothing: it hands its
 * intent to the WeChat API and finishes.
 */
package com.norlavex.example.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.norlavex.support.base.Settings;
import com.norlavex.support.wechat.WeChatHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The game app's WeChat entry: WeChat answers sign-in and share here, and the answer goes on to
 * the WeChatHelper callback of that request.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent delivers the answer through onReq or onResp; the activity finishes right
        // after, since it has no screen of its own.
        WXAPIFactory.createWXAPI(this, Settings.wxAppId).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        WeChatHelper helper = WeChatHelper.getInstance();
        // Only auth answers count as sign-in; any other type is treated as a share answer.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            WeChatHelper.WeChatSignInCallback callback = helper.getWeChatSignInCallback();
            // With no sign-in callback registered, the answer is dropped.
            if (callback == null) {
                return;
            }
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // An auth answer is a SendAuth.Resp, whose code is passed on to the callback.
                callback.onSuccess(((SendAuth.Resp) resp).code);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                callback.onCancel();
            } else {
                callback.onError(resp.errCode, resp.errStr);
            }
        } else if (helper.getWeChatShareCallback() != null) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                helper.getWeChatShareCallback().onSuccess();
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                helper.getWeChatShareCallback().onCancel();
            } else {
                helper.getWeChatShareCallback().onError(resp.errCode, resp.errStr);
            }
        }
    }
}
