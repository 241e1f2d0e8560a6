/*
 * Checks that AppInfo reports version name "1.0" and version code 1 from the manifest through its
 * ContentValues keys.
 */
package com.veldavel.ngl.alarmclock.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {
    @Test
    public void readsVersionFromManifest() {
        ContentValues info = AppInfo.getCurrentlyInstalledAppInfo(Robolectric.buildActivity(Activity.class).get());
        assertEquals("1.0", info.getAsString(AppInfo.KEY_VERSION_NAME));
        assertEquals(Integer.valueOf(1), info.getAsInteger(AppInfo.KEY_VERSION_CODE));
    }
}
