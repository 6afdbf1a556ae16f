package com.norlavex.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norlavex.platform.components.AGPManager;
import com.norlavex.support.interfaces.OnVideoPlayListener;
import com.norlavex.support.media.EglsVideoView;
import com.norlavex.support.views.EglsFloateLayout;

import org.cocos2dx.plugin.IAPEgls;
import org.cocos2dx.plugin.UserEgls;

/**
 * The example game's activity: it does the game's part and no more. It creates the user and IAP
 * plug-ins, hosts a video view and a floating layout, and hands its results and resumes to the SDK.
 */
public class GameActivity extends Activity {
    public UserEgls user;
    public IAPEgls iap;
    public EglsVideoView video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        video = new EglsVideoView(this);
        video.setVideoPath(getFilesDir() + "/intro.mp4");
        video.setOnVideoPlayListener(new OnVideoPlayListener() {
            @Override
            public void onStatus(int status) {
                System.out.println("GameActivity: video status " + status);
            }
        });
        root.addView(video);
        EglsFloateLayout floating = new EglsFloateLayout(this);
        TextView label = new TextView(this);
        label.setText("SDK");
        floating.addView(label);
        root.addView(floating);
        setContentView(root);
        user = new UserEgls(this);
        iap = new IAPEgls(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AGPManager.onResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AGPManager.onActivityResult(this, requestCode, resultCode, data);
    }
}
