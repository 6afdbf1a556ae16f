package com.norlavex.support.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

    @Test
    public void settingsAreReadFromTheApplicationMetaData() {
        Application application = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("EGLS_PASSPORT_HOST", "127.0.0.1:8443");
        metaData.putInt("EGLS_PLATFORM_SERVER", 3);
        shadowOf(application.getPackageManager())
                .getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData = metaData;

        Bundle appMeta = AppUtil.getAppMeta(application);

        assertEquals("127.0.0.1:8443", appMeta.getString("EGLS_PASSPORT_HOST"));
        assertEquals(3, appMeta.getInt("EGLS_PLATFORM_SERVER", -1));
    }

    @Test
    public void missingMetaDataGivesAnEmptyBundle() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager())
                .getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData = null;

        assertTrue(AppUtil.getAppMeta(application).isEmpty());
    }

    @Test
    public void deCodeReversesTheBase64StorageEncoding() {
        assertEquals("YWJj", AppUtil.enCode("abc"));
        String account = "玩家 player@mail.com";
        assertEquals(account, AppUtil.deCode(AppUtil.enCode(account)));
    }
}
