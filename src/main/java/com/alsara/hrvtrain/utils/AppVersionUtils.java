/*
 * Returns the installed package's versionName from the PackageManager, or the build-time
 * BuildConfig.VERSION_NAME if the lookup throws NameNotFoundException.
 */
package com.alsara.hrvtrain.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alsara.hrvtrain.BuildConfig;

public class AppVersionUtils {

    public static String getCurrentVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME;
        }
    }
}
