/*
 * Shows the agreement text held in AGPSignInConfig in a white panel. The title is the terms text
 * when isTermsAgreement is true and the user agreement text otherwise. A close button finishes the
 * activity. The panel fills the screen inside a padded root, whose dim backdrop can be turned off
 * by the intent extra.
 */
package com.norlavex.platform.account;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norlavex.platform.components.AGPSignInConfig;

/**
 * The agreement the SDK profile names, with the text the profile gave. The extra "isHideRootBG"
 * leaves out the dimmed background (the sign-in screen already has one).
 */
public class AGPAgreementActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isHideRootBG = getIntent().getBooleanExtra("isHideRootBG", false);
        // 16 dp in pixels; at density 2 this is 32 px, used for both panel and root padding.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(AGPSignInConfig.isTermsAgreement() ? com.norlavex.agp.R.string.egls_agp_newaccount_text_11 : com.norlavex.agp.R.string.egls_agp_newaccount_text_5);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);

        ScrollView scroll = new ScrollView(this);
        TextView text = new TextView(this);
        text.setText(AGPSignInConfig.agreementText);
        scroll.addView(text);
        // Zero height with weight 1 gives the scroll view all the height the title and button
        // leave, so the close button stays on screen however long the text is.
        panel.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        Button close = new Button(this);
        close.setText(com.norlavex.agp.R.string.egls_agp_signin_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        panel.addView(close);

        FrameLayout root = new FrameLayout(this);
        // Transparent when asked, otherwise a semi-transparent black backdrop.
        root.setBackgroundColor(isHideRootBG ? Color.TRANSPARENT : 0x99000000);
        root.setPadding(padding, padding, padding, padding);
        root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }
}
