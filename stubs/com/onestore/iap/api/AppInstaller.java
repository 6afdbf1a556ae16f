/*
 * Stand-in for ONE store's installer helper (not served): updateOrInstall would open the page
 * that installs or updates the ONE store app. That app cannot be had here; this says so.
 */
package com.onestore.iap.api;

import android.app.Activity;
import android.widget.Toast;

public class AppInstaller {
    public static void updateOrInstall(Activity activity) {
        System.out.println("AppInstaller.updateOrInstall: the ONE store app is not installed");
        Toast.makeText(activity, "ONE store is not installed", Toast.LENGTH_SHORT).show();
    }
}
