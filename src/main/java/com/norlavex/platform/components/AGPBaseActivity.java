package com.norlavex.platform.components;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

import com.norlavex.platform.natives.AGPNativeHelper;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.LogUtil;

/**
 * Base of the sign-in screen. onCreate registers the screen with AGPSignInSession (results of passport requests
 * reach it through handleResultFromPlatform), then runs initData, initViews and a first changeUI
 * (which draws no page when initData finished the activity without pushing one). Back acts as the
 * close button.
 */
public abstract class AGPBaseActivity extends Activity {
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AGPSignInSession.getInstance().setScreen(this);
        initData();
        initViews();
        changeUI(null);
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        AGPSignInSession.getInstance().clearScreen(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        onPressCross();
    }

    protected void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * When the server was not reached or gave no readable answer, the progress is hidden and the
     * reason shown before the screen handles the result.
     */
    void onResultFromPlatform(int platform, int action, int result, String message) {
        if (platform != AGPNativeHelper.PLATFORM_PASSPORT) {
            hideProgress();
            if (!FormatUtil.isEmpty(message)) {
                LogUtil.toast(this, message);
            }
        }
        handleResultFromPlatform(platform, action, result, message);
    }

    /**
     * Reads the intent and sets up the page state; may finish the activity instead.
     */
    protected abstract void initData();

    protected abstract void initViews();

    /**
     * The close button or back was pressed.
     */
    protected abstract void onPressCross();

    /**
     * Redraws the screen for its current page; view is the view that caused it, or null.
     */
    protected abstract void changeUI(View view);

    /**
     * A passport result: platform is AGPNativeHelper.PLATFORM_*, action an Action.Request
     * ordinal, result an Action.Response ordinal, message the server's message.
     */
    protected abstract void handleResultFromPlatform(int platform, int action, int result, String message);
}
