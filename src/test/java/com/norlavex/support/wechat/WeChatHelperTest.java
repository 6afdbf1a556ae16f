package com.norlavex.support.wechat;

import static com.norlavex.platform.PassportTestServer.gameActivity;
import static com.norlavex.platform.PassportTestServer.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.norlavex.platform.components.AGPManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * WeChat shares made as the game's first WeChat call, before any login, purchase or other share.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatHelperTest {
    @Test
    public void firstSharesBeforeWeChatIsSetUpDoNotCrash() throws Exception {
        Bundle meta = new Bundle();
        meta.putString("EGLS_PUBLISHMENT", "CN");
        meta.putString("EGLS_WX_APP_ID", "wx-app");
        meta.putString("EGLS_WX_SECRET", "wx-secret");
        Activity game = gameActivity(1, meta);
        final boolean[] inited = {false};
        AGPManager.initSDK(game, "1.0", (action, message) -> inited[0] = true);
        waitFor(() -> inited[0]);
        Field instance = WeChatHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        WeChatHelper helper = WeChatHelper.getInstance();
        helper.checkState(game);
        assertTrue(helper.isReady());
        Bitmap cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        helper.shareSound("Theme", "Listen", cover, "https://example.com/a.mp3", true, false);
        helper.shareVideo("Trailer", "Watch", cover, "https://example.com/a.mp4", true, false);
        helper.shareLink(game, "Come", "Play", null, "https://example.com", false, null);
    }
}
