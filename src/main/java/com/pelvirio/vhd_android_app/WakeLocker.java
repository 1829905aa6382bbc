/*
 * Holds a single static wake lock. acquire releases any lock already held, then takes a new one
 * that also turns the screen on; release drops it and clears the field, so a second release call
 * does nothing.
 */
package com.pelvirio.vhd_android_app;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLocker {
    private static PowerManager.WakeLock wakeLock;

    @SuppressWarnings("deprecation")
    public static void acquire(Context context) {
        if (wakeLock != null) wakeLock.release();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock =  pm.newWakeLock(
        		PowerManager.FULL_WAKE_LOCK | 
        		PowerManager.ACQUIRE_CAUSES_WAKEUP | 
        		PowerManager.ON_AFTER_RELEASE, "WakeLock");

        wakeLock.acquire();
    }

    @SuppressWarnings("deprecation")
    public static void release() {
        // The null assignment sits outside the if, so it runs even when no lock was held.
        if (wakeLock != null) wakeLock.release(); wakeLock = null;
    }

}
