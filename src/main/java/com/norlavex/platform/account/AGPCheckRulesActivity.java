/*
 * Asks the player to tick the rule boxes before signing in. The privacy box appears only for KR
 * publishment. Agree checks every shown box, then records acceptance both in AGPSignInConfig and
 * in shared preferences, and reopens the sign-in screen. Close goes through onBackPressed, so the
 * close button and the back key both report a login cancel.
 */
package com.norlavex.platform.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.norlavex.platform.components.AGPManager;
import com.norlavex.platform.components.AGPSignInConfig;
import com.norlavex.platform.components.AGPSignInSession;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.FileUtil;
import com.norlavex.support.utils.LogUtil;

/**
 * The rules the player accepts before signing in: the user agreement
 * (AGPSignInConfig.userRulesAccepted), and for KR also the terms and privacy policy
 * (AGPSignInConfig.privacyRulesAccepted). Accepting keeps the choice and opens the sign-in screen
 * again; closing cancels the login.
 */
public class AGPCheckRulesActivity extends Activity implements View.OnClickListener {
    /**
     * cbPrivacy stays null outside KR, and onClick uses that null to tell that no privacy
     * acceptance is required.
     */
    private CheckBox cbRules, cbPrivacy;
    private Button btnAgree, btnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        panel.setPadding(padding, padding, padding, padding);

        cbRules = new CheckBox(this);
        cbRules.setText(com.norlavex.agp.R.string.egls_agp_newaccount_text_5);
        panel.addView(cbRules);
        if (EglsBase.isKRPublishment()) {
            cbPrivacy = new CheckBox(this);
            cbPrivacy.setText(com.norlavex.agp.R.string.egls_agp_newaccount_text_11);
            panel.addView(cbPrivacy);
        }
        btnAgree = new Button(this);
        btnAgree.setText(com.norlavex.agp.R.string.egls_agp_signin_agreement_check);
        btnAgree.setOnClickListener(this);
        panel.addView(btnAgree);
        btnClose = new Button(this);
        btnClose.setText(com.norlavex.agp.R.string.egls_agp_signin_close);
        btnClose.setOnClickListener(this);
        panel.addView(btnClose);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0x99000000);
        root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
    }

    @Override
    public void onClick(View view) {
        if (view == btnAgree) {
            // Every box shown must be checked; outside KR only cbRules matters. If one is
            // unchecked, a tip is toasted and nothing is saved.
            if (!cbRules.isChecked() || (cbPrivacy != null && !cbPrivacy.isChecked())) {
                LogUtil.toast(this, getString(com.norlavex.agp.R.string.egls_agp_sys_tip_27));
                return;
            }
            // Each choice is kept twice: in the static config for this process and in shared
            // preferences under the AGPManager key.
            AGPSignInConfig.userRulesAccepted = true;
            FileUtil.setSPString(this, AGPManager.SP_RULES_ACCEPTED, "true");
            if (cbPrivacy != null) {
                AGPSignInConfig.privacyRulesAccepted = true;
                FileUtil.setSPString(this, AGPManager.SP_PRIVACY_ACCEPTED, "true");
            }
            // Agreeing starts a new sign-in screen and then finishes this one, so the rules screen
            // is not left in the back stack.
            startActivity(new Intent(this, AGPSignInActivity.class));
            finish();
        } else if (view == btnClose) {
            // Close reuses the back-key path, so the login cancel is reported in one place.
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // A missing login listener is skipped; the screen finishes either way without calling
        // super.
        if (AGPSignInSession.getInstance().getLoginListener() != null) {
            AGPSignInSession.getInstance().getLoginListener().onLoginCancel();
        }
        finish();
    }
}
