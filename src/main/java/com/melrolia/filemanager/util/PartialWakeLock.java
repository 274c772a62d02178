/*
 * Keeps one process-wide partial wake lock, created lazily by the synchronized newInstance from
 * the application context. The mAcquired flag keeps acquire and release from nesting: a second
 * acquire only logs a warning, and one release undoes it. A release without a prior acquire also
 * just logs.
 */
package com.melrolia.filemanager.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * This is a Power singleton class
 *
 */
public final class PartialWakeLock {
    private static final String TAG = "PartialWakeLock";
    private static final String WAKELOCK_TAG = "_Filemanager_Power_";

    private static PartialWakeLock sInstance = null;

    private PowerManager.WakeLock mWakeLock = null;
    private boolean mAcquired = false;

    public static synchronized PartialWakeLock newInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PartialWakeLock(context.getApplicationContext());
        }
        return sInstance;
    }

    private PartialWakeLock(Context app) {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
    }

    public void acquireWakeLock() {
        LogTool.d(TAG, "acquireWakeLock");

        if (mAcquired) {
            LogTool.w(TAG, "Already acquire WakeLock");
        } else {
            mWakeLock.acquire();
            mAcquired = true;
        }
    }

    public void releaseWakeLock() {
        LogTool.d(TAG, "releaseWakeLock");

        if (!mAcquired) {
            LogTool.w(TAG, "release WakeLock not acquired");
        } else {
            mWakeLock.release();
            mAcquired = false;
        }
    }
}
