/*
 * Wraps the WeChat Open SDK for sign-in, the OAuth code-for-token and user-info HTTP lookups,
 * payment, and sharing of text, images, music, video and web links. A single shared instance holds
 * the IWXAPI handle, the most recently supplied sign-in, purchase and share callbacks, a readiness
 * flag and the thumbnail edge length. Callers must call checkState first so that isReady turns
 * true once Settings has both an app id and a secret. Login, purchase, text, image and link
 * requests then call initWeChat, which creates and registers the API handle once, before checking
 * that WeChat is installed and sending an SDK request. The token and user-info lookups run on new
 * threads and answer through their own callbacks; the stored callbacks are kept for retrieval
 * through the getters.
 */
package com.norlavex.support.wechat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.norlavex.support.R;
import com.norlavex.support.base.Settings;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.ImageUtil;
import com.norlavex.support.utils.LogUtil;
import com.norlavex.support.utils.NetUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;

/**
 * 微信助手类。
 * 
 */
public class WeChatHelper {
    
    /*---------------------------
     * 静态成员声明
     ---------------------------*/
    private static final int RESULT_INIT_WECHAT_SUCCESS = 0;

    /**
     * Result code that checkState logs when Settings.wxAppId is empty.
     */
    private static final int RESULT_INIT_WECHAT_WITHOUT_APPID = 1;

    /**
     * Result code that checkState logs when the app id is set but Settings.wxSecret is empty.
     */
    private static final int RESULT_INIT_WECHAT_WITHOUT_SECRET = 2;

    private static final int RESULT_INIT_WECHAT_WITHOUT_APP = 3;
    
    /*---------------------------
     * 成员声明
     ---------------------------*/
    private static WeChatHelper instance = null;

    /**
     * Stays null until initWeChat runs from a login, purchase, text, image or link request. While
     * it is null, checkInstallation returns false, so shareSound and shareVideo send nothing.
     */
    private IWXAPI mIWXAPI;

    /**
     * Replaced on every requestLogin made while ready, before the installation check. This class
     * only invokes it with onCancel when WeChat is missing; otherwise it is only handed out
     * through getWeChatSignInCallback.
     */
    private WeChatSignInCallback mWeChatSignInCallback = null;

    /**
     * Set only by shareText and the two shareImage overloads, and only after WeChat is found
     * installed. shareLink, shareSound and shareVideo leave whatever callback was stored before.
     */
    private WeChatShareCallback mWeChatShareCallback = null;

    /**
     * Replaced on every requestPurchase made while ready, before the installation check, so the
     * not-installed branch can cancel it.
     */
    private WeChatPurchaseCallback mWeChatPurchaseCallback = null;

    /**
     * Written only by checkState and false until it runs. Every request method therefore does
     * nothing before checkState has seen both an app id and a secret.
     */
    private boolean checkState = false;

    /**
     * Edge length in pixels of the square thumbnails built for image and link shares. It is 0
     * until initWeChat sets it to 150, which is why those share paths call initWeChat before
     * scaling.
     */
    private int thumbSize = 0;
    
    /*---------------------------
     * 构造方法
     ---------------------------*/
    private WeChatHelper() {
        /**空实现。*/
    }
    
    /*---------------------------
     * 公开方法
     ---------------------------*/
    /**
     * 获取一个WeChatHelper的单例。
     * 
     * @return 返回WeChatHelper的单例。
     */
    public static synchronized WeChatHelper getInstance() {
        // The check and the assignment run inside a synchronized static method, so threads racing
        // on the first call still share one instance.
        if (instance == null) {
            instance = new WeChatHelper();
        }
        
        return instance;
    }
    
    /**
     * 检查状态。
     * 
     * @param activity Activity的实例。
     */
    public void checkState(Activity activity) {
        // The app id is checked before the secret, so a configuration missing both logs result
        // code 1 only and never reaches code 2.
        if (TextUtils.isEmpty(Settings.wxAppId)) {
            LogUtil.debug("WeChatHelper -> checkState():resultCode = " + RESULT_INIT_WECHAT_WITHOUT_APPID);
            checkState = false;
            
        } else if (TextUtils.isEmpty(Settings.wxSecret)) {
            LogUtil.debug("WeChatHelper -> checkState():resultCode = " + RESULT_INIT_WECHAT_WITHOUT_SECRET);
            checkState = false;
            
        } else {
            // Both values are present, so readiness becomes true. This reflects configuration
            // only, not whether the SDK handle exists or WeChat is installed.
            LogUtil.debug("WeChatHelper -> checkState():resultCode = " + RESULT_INIT_WECHAT_SUCCESS);
            checkState = true;
        }
    }
    
    /**
     * 判断微信SDK是否准备好。
     * 
     * @return 如果准备好，返回真(true)；否则，返回伪(false)。
     */
    public boolean isReady() {
        // Returns the flag from the last checkState call. A later change to Settings is not seen
        // until checkState runs again.
        return checkState;
    }
    
    /**
     * 请求用户登陆。
     * 
     * @param activity Activity的实例。
     * @param weChatSignInCallback 微信登陆回调接口的实例。
     */
    public void requestLogin(Activity activity, WeChatSignInCallback weChatSignInCallback) {
        // When not ready, the method returns without touching the callback, so the caller gets no
        // cancel or error notice.
        if (this.isReady()) {
            // Must run before checkInstallation, because that check reads the handle created here.
            // On the first call it would otherwise see null and report WeChat as missing.
            this.initWeChat(activity);

            // 保存SignIn回调对象。
            this.mWeChatSignInCallback = weChatSignInCallback;

            // On success the SDK opens WeChat. The authorization result arrives later through the
            // SDK, not as a return value here.
            if (this.checkInstallation()) {
                if (null != activity) {
                    // 发送授权。
                    SendAuth.Req req = new SendAuth.Req();
                    // Requests the user-info scope, which is what allows the token obtained from
                    // the resulting code to be used with requestUserInfo.
                    req.scope = "snsapi_userinfo";
                    // WeChat returns the state value unchanged with the authorization response, so
                    // a handler can match the response to this request.
                    req.state = "egls";
                    mIWXAPI.sendReq(req);
                }
            } else {
                // Shows the not-installed message and then reports the login as cancelled rather
                // than failed.
                LogUtil.toast(activity, activity.getString(R.string.egls_share_wx_uninstalled));

                // 如果用户没有安装微信则回调SignIn的取消接口(WeChatSignInCallback.onCancel)。
                if (null != this.mWeChatSignInCallback) {
                    this.mWeChatSignInCallback.onCancel();
                }
            }
        }
    }

    /**
     * 获取用户信息。
     *
     * @param accessToken 微信登陆获取的accessToken。
     * @param openId 微信登陆获取的openId。
     * @param callback 使用返回的用户信息的回调接口。
     */
    public void requestUserInfo(final String accessToken, final String openId, final RequestUserInfoCallback callback) {
        // When not ready, no thread starts and the callback is never called.
        if (this.isReady()) {
            // 子线程利用微信的accessToken获取用户信息。
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Empty input short-circuits without any network call. The callback gets ("",
                    // -1, ""), the same defaults a failed lookup produces, so callers cannot tell
                    // the two apart.
                    if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(openId)){
                        // 回调。
                        if (null != callback) {
                            callback.onResponse("", -1, "");
                        }
                    } else {
                        // 封装请求链接。
                        String path = "https://api.weixin.qq.com/sns/userinfo?access_token="
                                + accessToken + "&openid=" + openId;

                        // 请求微信用accessToken换取用户信息。
                        NetUtil.doGet(0, path, new NetUtil.OnResponseCallback() {

                            @Override
                            public void onResponse(int type, int responseCode, String responseResult, String responseMessage) {
                                // These defaults reach the callback unless parsing gets further.
                                // For example, a 500 status gives ("", -1, ""). A body whose
                                // nickname parses but whose sex is missing gives that nickname, -1
                                // and "", because the exception stops the remaining reads.
                                String nickName = "";
                                int sex = -1;
                                String headUrl = "";

                                if (responseCode == 200) {
                                    try {
                                        JSONObject resultJson = new JSONObject(responseResult);
                                        if (resultJson != null) {
                                            nickName = resultJson.getString("nickname");
                                            // Reading the value through get().toString() accepts a
                                            // JSON number or a numeric string, so 1 and "1" both
                                            // give 1. A non-numeric value throws, which leaves sex
                                            // at -1 and headUrl empty.
                                            sex = Integer.parseInt(resultJson.get("sex").toString());
                                            headUrl = resultJson.getString("headimgurl");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // 回调。
                                if (null != callback) {
                                    // Called from inside NetUtil's response callback, started from
                                    // the worker thread above, so callers should not assume they
                                    // are on the main thread.
                                    callback.onResponse(nickName, sex, headUrl);
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * 获取access token。
     * 
     * @param code 微信授权返回的code。
     * @param callback 处理获取到的access token的回调接口。
     */
    public void requestAccessToken(final String code, final RequestAccessTokenCallback callback) {
        // When not ready, no request is made and the callback is never called. Otherwise the code
        // from the sign-in response is exchanged for a token, together with the app id and secret
        // from Settings.
        if (this.isReady()) {
            // 子线程获取accessToken（含openId）。
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 封装请求链接。
                    String path = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
                            + Settings.wxAppId + "&secret="
                            + Settings.wxSecret + "&code="
                            + code + "&grant_type=authorization_code";

                    // 请求微信服务器获取accessToken。
                    NetUtil.doGet(0, path, new NetUtil.OnResponseCallback() {

                        @Override
                        public void onResponse(int type, int responseCode, String responseResult, String responseMessage) {
                            // Both values stay null on a non-200 status or on a parse failure.
                            // Because openid is read first, a body without access_token gives a
                            // trimmed openId with a null accessToken.
                            String accessToken = null;
                            String openId = null;

                            if (responseCode == 200) {
                                try {
                                    JSONObject resultJson = new JSONObject(responseResult);
                                    if (resultJson != null) {
                                        // Trimming removes surrounding whitespace from the values
                                        // before they reach the callback, and from there
                                        // requestUserInfo.
                                        openId = resultJson.getString("openid").trim();
                                        accessToken = resultJson.getString("access_token").trim();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // 回调。
                            if (null != callback) {
                                // The callback gets nulls on failure, so it should check both
                                // values before passing them to requestUserInfo.
                                callback.onResponse(accessToken, openId);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * 请求进行购物。
     *
     * @param activity Activity的实例。
     * @param partnerId 商家向财付通申请的商家id
     * @param prepayId 预支付订单
     * @param nonceStr 随机串，防重发
     * @param timeStamp 时间戳，防重发
     * @param sign 商家根据财付通文档填写的数据和签名
     * @param wxPurchaseCallback 购买回调的回调接口。
     */
    public void requestPurchase(Activity activity, String partnerId, String prepayId, String nonceStr,
                                String timeStamp, String sign, WeChatPurchaseCallback wxPurchaseCallback) {
        // When not ready, the callback is not stored and nothing is reported.
        if (this.isReady()) {
            // Creates the handle that checkInstallation and sendReq below need.
            this.initWeChat(activity);

            // 保存购买回调对象。
            this.mWeChatPurchaseCallback = wxPurchaseCallback;

            if (this.checkInstallation()) {
                if (null != this.mIWXAPI) {
                    PayReq payReq = new PayReq();
                    payReq.appId = Settings.wxAppId;
                    payReq.partnerId = partnerId;
                    payReq.prepayId = prepayId;
                    // Fixed package value that the SDK's app payment request uses. The other
                    // fields come from the caller's server-side order and signature.
                    payReq.packageValue = "Sign=WXPay";
                    payReq.nonceStr = nonceStr;
                    payReq.timeStamp = timeStamp;
                    payReq.sign = sign;
                    // The payment outcome arrives asynchronously through the SDK, not here; the
                    // stored purchase callback is available through its getter for that.
                    this.mIWXAPI.sendReq(payReq);

                } else {
                    // 如果没有IWXAPI实例则回调回调接口的onCancel接口。
                    if (this.mWeChatPurchaseCallback != null) {
                        this.mWeChatPurchaseCallback.onCancel();
                    }
                }
            } else {
                LogUtil.toast(activity, activity.getString(R.string.egls_share_wx_uninstalled));

                // 如果用户没有安装微信则回调购买的取消接口(WeChatPurchaseCallback.onCancel)。
                if (null != this.mWeChatPurchaseCallback) {
                    // A missing WeChat app is reported to the purchase callback as a cancel,
                    // matching the login path.
                    this.mWeChatPurchaseCallback.onCancel();
                }
            }
        }
    }

    
    /**
     * 分享文字。
     * 
     * @param text 要分享的文字。
     * @param isTimeline 是聊天还是朋友圈，true表示朋友圈，false表示聊天。
     * @param wxShareCallback 分享文字回调的回调接口。
     */
    public void shareText(Activity activity, String text, boolean isTimeline, WeChatShareCallback wxShareCallback) {
        LogUtil.debug("WeChatHelper -> shareText():text = " + text);
        LogUtil.debug("WeChatHelper -> shareText():isTimeline = " + isTimeline);
        
        // Empty text or a not-ready state skips everything: no toast, and no callback is stored or
        // called.
        if (this.isReady() && !FormatUtil.isEmpty(text)) {
            this.initWeChat(activity);

            if (this.checkInstallation()) {
                // 保存share回调对象。
                this.mWeChatShareCallback = wxShareCallback;

                WXTextObject textObj = new WXTextObject();
                textObj.text = text;

                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = textObj;
                // The text is also used as the message description.
                msg.description = text;

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // Tags the request so its response can be matched. For example, at 1234567890123
                // ms the transaction is "text1234567890123".
                req.transaction = this.buildTransaction("text");
                req.message = msg;
                // true sends to Moments (timeline) and false to a chat session; the image, music,
                // video and link shares use the same choice.
                req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                this.mIWXAPI.sendReq(req);
            } else {
                LogUtil.toast(activity, activity.getString(R.string.egls_share_wx_uninstalled));
            }
        }
    }

    /**
     * 分享图片。
     *
     * @param activity Activity的实例。
     * @param bitmap 图片的Bitmap实例。
     * @param isTimeline 是聊天还是朋友圈，true表示朋友圈，false表示聊天。
     * @param wxShareCallback 分享Photo回调的回调接口。
     */
    public void shareImage(Activity activity, Bitmap bitmap, boolean isTimeline, WeChatShareCallback wxShareCallback) {
        LogUtil.debug("WeChatHelper -> shareImage():bitmap = " + bitmap);
        LogUtil.debug("WeChatHelper -> shareImage():isTimeline = " + isTimeline);

        // A null bitmap or a not-ready state returns silently, with no callback stored.
        if (this.isReady() && bitmap != null) {
            this.initWeChat(activity);

            if (this.checkInstallation()) {

                // 固定走本地图片分支。
                boolean isLocal = true;

                // 保存share回调对象。
                this.mWeChatShareCallback = wxShareCallback;

                if (isLocal) {
                    // The image object is built from the caller's bitmap.
                    WXImageObject imgObj = new WXImageObject(bitmap);

                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = imgObj;

                    // Both sides are scaled to thumbSize, so the aspect ratio is not kept. For
                    // example, a 1024×768 bitmap becomes 150×150. The true argument enables
                    // bilinear filtering.
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, thumbSize, thumbSize, true);
                    // Recycles the caller's bitmap, so callers must not draw or reuse it after
                    // this call.
                    bitmap.recycle();
                    msg.thumbData = ImageUtil.bitmapToByteArray(thumbBmp, true);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = this.buildTransaction("img");
                    req.message = msg;
                    req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                    this.mIWXAPI.sendReq(req);

                } else {
                    try {
                        String url = "";
                        WXImageObject imgObj = new WXImageObject();

                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imgObj;

                        Bitmap bmp = BitmapFactory.decodeStream(new URL(url).openStream());
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, thumbSize, thumbSize,
                                true);
                        bmp.recycle();
                        msg.thumbData = ImageUtil.bitmapToByteArray(thumbBmp, true);

                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = this.buildTransaction("img");
                        req.message = msg;
                        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                        this.mIWXAPI.sendReq(req);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                LogUtil.toast(activity, activity.getString(R.string.egls_share_wx_uninstalled));
            }
        }
    }

    /**
     * 分享图片。
     * 
     * @param imageFilePath 要分享的图片的存储路径。
     * @param isTimeline 是聊天还是朋友圈，true表示朋友圈，false表示聊天。
     * @param wxShareCallback 分享PhoneImage回调的回调接口。
     */
    public void shareImage(Activity activity, String imageFilePath, boolean isTimeline, WeChatShareCallback wxShareCallback) {
        LogUtil.debug("WeChatHelper -> shareImage():imageFilePath = " + imageFilePath);
        LogUtil.debug("WeChatHelper -> shareImage():isTimeline = " + isTimeline);
        
        // The path must be non-empty and, below, must name an existing regular file. A missing
        // file or a directory returns silently with no toast or callback.
        if (this.isReady() && !FormatUtil.isEmpty(imageFilePath)) {
            File file = new File(imageFilePath);
            if (file.exists() && file.isFile()) {
                this.initWeChat(activity);

                if (this.checkInstallation()) {

                    // 固定走本地图片分支。
                    boolean isLocal = true;

                    // 保存share回调对象。
                    this.mWeChatShareCallback = wxShareCallback;

                    if (isLocal) {
                        WXImageObject imgObj = new WXImageObject();
                        // WeChat reads the full image from this path. The bitmap decoded below is
                        // used only to build the thumbnail.
                        imgObj.setImagePath(imageFilePath);

                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imgObj;

                        // Decodes the whole image into memory just to scale it down into the
                        // thumbnail.
                        Bitmap bmp = BitmapFactory.decodeFile(imageFilePath);
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, thumbSize, thumbSize, true);
                        bmp.recycle();
                        msg.thumbData = ImageUtil.bitmapToByteArray(thumbBmp, true);

                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = this.buildTransaction("img");
                        req.message = msg;
                        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                        this.mIWXAPI.sendReq(req);

                    } else {
                        try {
                            String url = "";
                            WXImageObject imgObj = new WXImageObject();

                            WXMediaMessage msg = new WXMediaMessage();
                            msg.mediaObject = imgObj;

                            Bitmap bmp = BitmapFactory.decodeStream(new URL(url).openStream());
                            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, thumbSize, thumbSize, true);
                            bmp.recycle();
                            msg.thumbData = ImageUtil.bitmapToByteArray(thumbBmp, true);

                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            req.transaction = this.buildTransaction("img");
                            req.message = msg;
                            req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                            this.mIWXAPI.sendReq(req);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    LogUtil.toast(activity, activity.getString(R.string.egls_share_wx_uninstalled));
                }
            }
        }                
    }

    /**
     * 分享音乐。
     * Sends nothing until an earlier login, purchase or share has set up WeChat and found it
     * installed.
     *
     * @param title 标题。
     * @param text 描述。
     * @param bitmap 图片的Bitmap实例。
     * @param musicUrl 音乐地址。
     * @param isLowBand 是否是低带宽地址。
     * @param isTimeline 是聊天还是朋友圈，true表示朋友圈，false表示聊天。
     */
    public void shareSound(String title, String text, Bitmap bitmap, String musicUrl, boolean isLowBand, boolean isTimeline) {
        // Does not check isReady or call initWeChat, and stores no share callback. Before a handle
        // exists, this returns silently.
        if (!this.checkInstallation()) {
            return;
        }
        // isLowBand selects which URL field is set. For example, true fills only musicLowBandUrl
        // and leaves musicUrl unset.
        if (isLowBand) {
            WXMusicObject music = new WXMusicObject();
            music.musicLowBandUrl = musicUrl;
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = music;
            msg.title = title;
            msg.description = text;
            // The bitmap is converted as given, without scaling to thumbSize, and it is not
            // recycled here.
            msg.thumbData = ImageUtil.bitmapToByteArray(bitmap, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = this.buildTransaction("music");
            req.message = msg;
            req.scene = isTimeline
                    ? SendMessageToWX.Req.WXSceneTimeline
                    : SendMessageToWX.Req.WXSceneSession;
            mIWXAPI.sendReq(req);
        } else {
            WXMusicObject music = new WXMusicObject();
            music.musicUrl = musicUrl;
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = music;
            msg.title = title;
            msg.description = text;
            msg.thumbData = ImageUtil.bitmapToByteArray(bitmap, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = this.buildTransaction("music");
            req.message = msg;
            req.scene = isTimeline
                    ? SendMessageToWX.Req.WXSceneTimeline
                    : SendMessageToWX.Req.WXSceneSession;
            mIWXAPI.sendReq(req);
        }
    }

    /**
     * 分享视频。
     * Sends nothing until an earlier login, purchase or share has set up WeChat and found it
     * installed.
     *
     * @param title 标题。
     * @param text 描述。
     * @param bitmap 图片的Bitmap实例。
     * @param videoUrl 视频地址。
     * @param isLowBand 是否是低带宽地址。
     * @param isTimeline 是聊天还是朋友圈，true表示朋友圈，false表示聊天。
     */
    public void shareVideo(String title, String text,Bitmap bitmap, String videoUrl, boolean isLowBand, boolean isTimeline) {
        // Same precondition as shareSound: no readiness check and no initialization, so nothing is
        // sent before the handle exists.
        if (!this.checkInstallation()) {
            return;
        }
        if (isLowBand) {
            WXVideoObject video = new WXVideoObject();
            // Only the full-band branch attaches the bitmap as a thumbnail; this branch sends
            // title and description only.
            video.videoLowBandUrl = videoUrl;
            // This constructor sets the video as the message's media object directly.
            WXMediaMessage msg = new WXMediaMessage(video);
            msg.title = title;
            msg.description = text;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = this.buildTransaction("video");
            req.message = msg;
            req.scene = isTimeline
                    ? SendMessageToWX.Req.WXSceneTimeline
                    : SendMessageToWX.Req.WXSceneSession;
            mIWXAPI.sendReq(req);
        } else {
            WXVideoObject video = new WXVideoObject();
            video.videoUrl = videoUrl;
            WXMediaMessage msg = new WXMediaMessage(video);
            msg.title = title;
            msg.description = text;
            msg.thumbData = ImageUtil.bitmapToByteArray(bitmap, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = this.buildTransaction("video");
            req.message = msg;
            req.scene = isTimeline
                    ? SendMessageToWX.Req.WXSceneTimeline
                    : SendMessageToWX.Req.WXSceneSession;
            mIWXAPI.sendReq(req);
        }
    }

    /**
     * 分享链接。
     *
     * @param activity Activity的实例。
     * @param title 标题。
     * @param text 描述。
     * @param imageFilePath 要分享的图片的存储路径。
     * @param url 网站地址。
     * @param isTimeline 是聊天还是朋友圈，true表示朋友圈，false表示聊天。
     * @param wxShareCallback 分享LinkInfo回调的回调接口。
     */
    public void shareLink(Activity activity, String title, String text, String imageFilePath, String url, boolean isTimeline,
                          WeChatShareCallback wxShareCallback) {
        LogUtil.debug("WeChatHelper -> shareLink():title = " + title);
        LogUtil.debug("WeChatHelper -> shareLink():text = " + text);
        LogUtil.debug("WeChatHelper -> shareLink():imageFilePath = " + imageFilePath);
        LogUtil.debug("WeChatHelper -> shareLink():url = " + url);
        LogUtil.debug("WeChatHelper -> shareLink():isTimeline = " + isTimeline);

        // Null or empty title and text become "", so the message never carries null for either
        // field.
        if (FormatUtil.isEmpty(title)) {
            title = "";
        }
        if (FormatUtil.isEmpty(text)) {
            text = "";
        }

        // A non-empty URL is the only required input; the title, text and image are optional.
        if (this.isReady() && !FormatUtil.isEmpty(url)) {
            // Creates the handle if needed and sets thumbSize to 150 before the thumbnail is
            // scaled below.
            this.initWeChat(activity);
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = text;

            Bitmap bitmap = null;
            if (!FormatUtil.isEmpty(imageFilePath)) {
                // decodeFile returns null for a missing or undecodable file, which the fallback
                // below handles.
                bitmap = BitmapFactory.decodeFile(imageFilePath);
            }
            // No path, or a file that does not decode, gives the app icon.
            if (bitmap == null) {
                bitmap = ImageUtil.drawableToBitmap(Settings.appIconDrawable);
            }
            // Scaled to a square of thumbSize pixels, ignoring the aspect ratio, like the image
            // shares.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, thumbSize, thumbSize, true);
            msg.thumbData = ImageUtil.bitmapToByteArray(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = this.buildTransaction("webpage");
            req.message = msg;
            req.scene = isTimeline
                    ? SendMessageToWX.Req.WXSceneTimeline
                    : SendMessageToWX.Req.WXSceneSession;
            mIWXAPI.sendReq(req);
            
            // Recycles the full-size bitmap after sending; by then the thumbnail has already been
            // copied into thumbData bytes.
            bitmap.recycle();
        }
    }
    
    /**
     * 获取IWXAPI的实例。
     * 
     * @return 返回IWXAPI的实例。
     */
    public IWXAPI getIWXAPI() {
        // Returns null until a login, purchase or share request has run initWeChat while ready.
        return this.mIWXAPI;
    }
    
    /**
     * 获取登录回调的回调接口。
     * 
     * @return 返回登录回调的回调接口。
     */
    public WeChatSignInCallback getWeChatSignInCallback() {
        // Returns whichever sign-in callback the latest ready requestLogin stored, or null if none
        // has.
        return this.mWeChatSignInCallback;
    }
    
    /**
     * 获取购买回调的回调接口。
     * 
     * @return 返回购买回调的回调接口
     */
    public WeChatPurchaseCallback getWeChatPurchaseCallback() {
        // Returns whichever purchase callback the latest ready requestPurchase stored, or null if
        // none has.
        return this.mWeChatPurchaseCallback;
    }
    
    /**
     * 获取分享回调的回调接口。
     * 
     * @return 返回分享回调的回调接口。
     */
    public WeChatShareCallback getWeChatShareCallback() {
        // Returns the callback from the latest text or image share that found WeChat installed, or
        // null if none has.
        return this.mWeChatShareCallback;
    }
    
    /*---------------------------
     * 私有方法
     ---------------------------*/
    // 检查是否安装了微信。
    private boolean checkInstallation() {
        // Also returns false while the handle has not been created yet, not only when the WeChat
        // app is absent.
        return this.mIWXAPI != null ? this.mIWXAPI.isWXAppInstalled() : false;
    }
    
    // 初始化微信SDK。
    private void initWeChat(Activity activity) {
        // Does nothing when not ready, so the handle stays null and later installation checks
        // report false.
        if (this.isReady()) {
            // The handle is created and registered once per process. A later change to
            // Settings.wxAppId is not applied to it.
            if (this.mIWXAPI == null) {
                // 通过WXAPIFactory工厂，获取IWXAPI的实例。
                this.mIWXAPI = WXAPIFactory.createWXAPI(activity, Settings.wxAppId);

                // 将应用的appId注册到微信。
                this.mIWXAPI.registerApp(Settings.wxAppId);
            }
            
            // 缩略图大小只在分享时使用，默认为150。
            thumbSize = 0;
            if (thumbSize == 0) {
                thumbSize = 150;
            }
        }
    }
    
    // 生成微信操作唯一标识。
    private String buildTransaction(final String type) {
        // A null type yields only the millisecond count; otherwise the type is prefixed, as in
        // "img" plus the millis. Two calls of the same type within one millisecond produce the
        // same id.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    
    /*---------------------------
     * 接口
     ---------------------------*/
    /**
     * 微信登陆回调接口。
     * 
     */
    public interface WeChatSignInCallback {
        /**打开微信SignIn成功时的回调接口。*/
        public void onSuccess(String code);
        
        /**打开微信SignIn取消时的回调接口。*/
        public void onCancel();
        
        /**打开微信SignIn失败时的回调接口。*/
        public void onError(final int errCode, final String errStr);
    }
    
    /**
     * 微信购买回调接口。
     * 
     */
    public interface WeChatPurchaseCallback {
        /**微信购买成功时的回调接口。*/
        public void onSuccess();

        /**微信购买取消时的回调接口。*/
        public void onCancel();

        /**微信购买失败时的回调接口。*/
        public void onError(final int errCode, final String errStr);
    }
    
    /**
     * 微信分享回调接口。
     * 
     */
    public interface WeChatShareCallback {
        /**打开微信分享成功时的回调接口。*/
        public void onSuccess();
        
        /**打开微信分享取消时的回调接口。*/
        public void onCancel();
        
        /**打开微信分享失败时的回调接口。*/
        public void onError(final int errCode, final String errStr);
    }

    /**
     * 获取Access Token回调接口。
     *
     */
    public interface RequestAccessTokenCallback {

        /*
         * 获取accessToken结束时的回调接口，失败时参数为null。
         * @param accessToken 返回的access token。
         * @param openId 返回的openId。
         */
        public void onResponse(final String accessToken, final String openId);
    }

    /**
     * 获取用户信息回调接口。
     *
     */
    public interface RequestUserInfoCallback {

        /**
         * 获取用户信息结束时的回调接口，失败时参数为默认值。
         *
         * @param nickName 用户信息中的nickname。
         * @param sex 用户信息中的sex。
         * @param headUrl 用户信息中的headimgurl。
         */
        public void onResponse(final String nickName, final int sex, final String headUrl);
    }
}
