/*
 * Reads the running app's own version name and version code from the package manager and returns
 * them in a ContentValues under the two public keys, using placeholder values if the lookup fails.
 */
package com.veldavel.ngl.alarmclock.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo {
    public static final String KEY_VERSION_NAME = "version name";
    public static final String KEY_VERSION_CODE = "version code";
    public static ContentValues getCurrentlyInstalledAppInfo(Activity activity) {
        ContentValues cv = new ContentValues();
        try {
            // Flags 0 requests no optional package details, only the basic fields such as the
            // version.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            cv.put(KEY_VERSION_NAME, pInfo.versionName);
            cv.put(KEY_VERSION_CODE, pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // In the fallback, the code is stored as the string "-1", while on success it is
            // stored as an int.
            cv.put(KEY_VERSION_NAME, "...");
            cv.put(KEY_VERSION_CODE, "-1");
        }
        return cv;
    }
}
