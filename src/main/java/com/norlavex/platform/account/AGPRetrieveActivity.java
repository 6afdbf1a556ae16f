/*
 * Resets the password of a mail or mobile account in two steps. The get-code button asks the
 * passport server to send a verify code to the typed account. Confirm then sends the account, the
 * new password and that code. Every server answer is toasted. The screen finishes on close or on a
 * successful reset.
 */
package com.norlavex.platform.account;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlavex.platform.natives.AGPNativeHelper;
import com.norlavex.support.base.Action;
import com.norlavex.support.utils.LogUtil;

import org.json.JSONObject;

/**
 * Password reset of a mail or mobile account: a verify code is sent to the account, then the code
 * and the new password reset it on the passport server.
 */
public class AGPRetrieveActivity extends Activity implements View.OnClickListener {
    /**
     * All views are created in onCreate; onClick tells the buttons apart by identity.
     */
    private EditText etAccount, etCode, etPassword;
    private Button btnGetCode, btnConfirm, btnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(com.norlavex.agp.R.string.egls_agp_signin_forget);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);
        // The order of the addInput and addButton calls is the top-to-bottom order of the panel.
        etAccount = addInput(panel, com.norlavex.agp.R.string.egls_agp_signin_account_hint, InputType.TYPE_CLASS_TEXT);
        btnGetCode = addButton(panel, com.norlavex.agp.R.string.egls_agp_newaccount_text_3);
        etCode = addInput(panel, com.norlavex.agp.R.string.egls_agp_signin_code_hint, InputType.TYPE_CLASS_NUMBER);
        etPassword = addInput(panel, com.norlavex.agp.R.string.egls_agp_signin_password_hint,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        btnConfirm = addButton(panel, android.R.string.ok);
        btnClose = addButton(panel, com.norlavex.agp.R.string.egls_agp_signin_close);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0x99000000);
        root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
    }

    @Override
    public void onClick(View view) {
        // The account is read on every click, close included.
        String account = etAccount.getText().toString().trim();
        // Close is checked first, so an empty account field never stops the screen from closing.
        if (view == btnClose) {
            finish();
        } else if (TextUtils.isEmpty(account)) {
            LogUtil.toast(this, getString(com.norlavex.agp.R.string.egls_agp_sys_tip_1));
        } else if (view == btnGetCode) {
            // The toast shows the server's message whatever the result; the screen stays open to
            // take the code.
            AGPNativeHelper.requestEglsRetrieveVerify(account, new AGPNativeHelper.Callback() {
                @Override
                public void onResult(int platform, int result, String message, JSONObject answer) {
                    LogUtil.toast(AGPRetrieveActivity.this, message);
                }
            });
        } else if (view == btnConfirm) {
            String code = etCode.getText().toString().trim();
            // The password is not trimmed, unlike the account and the code, so spaces typed in it
            // are kept.
            String password = etPassword.getText().toString();
            // The code is checked before the password, so with both empty only the code tip shows.
            if (TextUtils.isEmpty(code)) {
                LogUtil.toast(this, getString(com.norlavex.agp.R.string.egls_agp_sys_tip_11));
            } else if (TextUtils.isEmpty(password)) {
                LogUtil.toast(this, getString(com.norlavex.agp.R.string.egls_agp_sys_tip_2));
            } else {
                AGPNativeHelper.requestEglsPasswordReset(account, password, code, new AGPNativeHelper.Callback() {
                    @Override
                    public void onResult(int platform, int result, String message, JSONObject answer) {
                        LogUtil.toast(AGPRetrieveActivity.this, message);
                        // Only a success finishes the screen; any other result leaves the fields
                        // as typed for another try.
                        if (result == Action.Response.SUCCESS.ordinal()) {
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Adds a single-line input with the given hint resource and input type to the end of the
     * panel.
     */
    private EditText addInput(LinearLayout panel, int hint, int inputType) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setInputType(inputType);
        input.setSingleLine(true);
        panel.addView(input);
        return input;
    }

    /**
     * Adds a button whose clicks go to this activity's onClick.
     */
    private Button addButton(LinearLayout panel, int text) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(this);
        panel.addView(button);
        return button;
    }
}
