/*
 * Keeps at most one static wake lock. Acquiring first releases any lock still held, and calling
 * release when nothing is held does nothing, so it is safe to repeat.
 */
package com.veldavel.ngl.alarmclock.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one wake lock that turns the screen on while the alarm screen starts.
 */
public class WakeLocker {
    private static PowerManager.WakeLock sWakeLock = null;

    public static void acquire(Context context) {
        release();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen bright, ACQUIRE_CAUSES_WAKEUP turns the screen on at
        // acquire, and ON_AFTER_RELEASE keeps it lit for a short while after release. The lock has
        // no timeout, so it stays held until release is called.
        sWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "alarmclock:WakeLocker");
        sWakeLock.acquire();
    }

    public static void release() {
        if (sWakeLock != null) {
            sWakeLock.release();
            sWakeLock = null;
        }
    }
}
