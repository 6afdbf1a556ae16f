package com.norlavex.support.line;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.norlavex.support.R;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.LogUtil;

import java.io.File;
import java.net.URLEncoder;

public class LINEHelper {
    private static final int RESULT_INIT_LINE_SUCCESS = 0;
    private static final int RESULT_INIT_LINE_WITHOUT_APPID = 1;
    private static final int RESULT_INIT_LINE_WITHOUT_SECRET = 2;
    private static final int RESULT_INIT_LINE_WITHOUT_APP = 3;
    private static LINEHelper instance = null;
    /**
     * Holds the callback from the most recent share call that found LINE installed. A later share
     * call replaces it.
     */
    private LINEShareCallback mLINEShareCallback = null;
    private boolean checkState = false;

    private LINEHelper() {
    }

    /**
     * synchronized ensures that lazy creation yields a single instance even when several threads
     * make the first call together.
     */
    public synchronized static LINEHelper getInstance() {
        if (instance == null) {
            instance = new LINEHelper();
        }
        return instance;
    }

    /**
     * As written, resultCode stays RESULT_INIT_LINE_SUCCESS, so every call marks the helper ready.
     */
    public void checkState(Activity activity) {
        int resultCode = RESULT_INIT_LINE_SUCCESS;
        LogUtil.debug("LINEHelper -> checkState():resultCode = " + resultCode);
        switch (resultCode) {

            case RESULT_INIT_LINE_SUCCESS:
                checkState = true;
                break;

        }
    }

    public boolean isReady() {
        return checkState;
    }

    /**
     * The call returns without any callback when the helper is not ready, the text is empty by
     * FormatUtil.isEmpty, or LINE is missing. Exceptions from encoding or startActivity are
     * printed and also give no callback.
     */
    public void shareText(Activity activity, String text, LINEShareCallback callback) {
        if (isReady()) {
            if (!FormatUtil.isEmpty(text)) {
                try {
                    if (checkInstallation(activity)) {
                        mLINEShareCallback = callback;
                        // The text is URL-encoded as UTF-8 so that symbols survive in the URI
                        // path. For example, "a b&c" becomes "a+b%26c".
                        String strUri = "line://msg/text/" + URLEncoder.encode(text, "utf-8");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
                        activity.startActivity(intent);
                        if (mLINEShareCallback != null) {
                            // Fires as soon as startActivity returns, before the user has sent
                            // anything in LINE.
                            mLINEShareCallback.onSuccess();
                        }
                    } else {
                        // Shown when the package lookup in checkInstallation fails.
                        LogUtil.toast(activity, activity.getString(R.string.egls_share_ln_uninstalled));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The path must name an existing regular file. Otherwise the call returns silently with no
     * callback.
     */
    public void shareImage(Activity activity, String imageFilePath, LINEShareCallback callback) {
        if (isReady()) {
            if (!FormatUtil.isEmpty(imageFilePath)) {
                File fileImage = new File(imageFilePath);
                if (fileImage.exists() && fileImage.isFile()) {
                    try {
                        if (checkInstallation(activity)) {
                            mLINEShareCallback = callback;
                            // Unlike text, the file path is appended unencoded, so "/sdcard/a
                            // b.png" goes into the URI with its space as is.
                            String strUri = "line://msg/image/" + imageFilePath;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
                            activity.startActivity(intent);
                            if (mLINEShareCallback != null) {
                                mLINEShareCallback.onSuccess();
                            }
                        } else {
                            LogUtil.toast(activity, activity.getString(R.string.egls_share_ln_uninstalled));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Follows the same steps as shareText, so LINE receives the link as plain message text.
     */
    public void shareLink(Activity activity, String link, LINEShareCallback callback) {
        if (isReady()) {
            if (!FormatUtil.isEmpty(link)) {
                try {
                    if (checkInstallation(activity)) {
                        mLINEShareCallback = callback;
                        String strUri = "line://msg/text/" + URLEncoder.encode(link, "utf-8");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
                        activity.startActivity(intent);
                        if (mLINEShareCallback != null) {
                            mLINEShareCallback.onSuccess();
                        }
                    } else {
                        LogUtil.toast(activity, activity.getString(R.string.egls_share_ln_uninstalled));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Detects LINE by asking PackageManager for the package "jp.naver.line.android".
     * NameNotFoundException means it is not installed and yields false.
     */
    private boolean checkInstallation(Activity activity) {
        boolean result = false;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo("jp.naver.line.android", 0);
            if (packageInfo != null) {
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * Receives the outcome of a share call.
     */
    public interface LINEShareCallback {
        void onSuccess();

        void onCancel();

        void onError(int errorCode, String errorMessage);
    }
}
