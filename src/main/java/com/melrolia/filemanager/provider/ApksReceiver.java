/*
 * Reacts to three broadcasts by resetting or refreshing the APK table. Every broadcast first marks
 * the app as needing an APK scan, then the action decides whether the table is wiped before a
 * background scan starts. Wiping goes straight through the database helper rather than
 * ApksProvider, so no content change is announced for it.
 */
package com.melrolia.filemanager.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.LogTool;

/**
 * Clears the APK cache and starts a rescan on a locale change, or when this app's package is
 * replaced; starts a scan when the home page asks for one.
 */
public class ApksReceiver extends BroadcastReceiver {
    private String TAG = getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        FileManagerApp mApp = FileManagerApp.getApp();
        // The application object may be absent; then no flag is set and startLocalApkScan also
        // starts nothing.
        if (mApp != null){
            LogTool.d(TAG, "setScanApkFlg(true)  2");
            mApp.setScanApkFlg(true);
        }
        if (intent.getAction().equals(
                Intent.ACTION_LOCALE_CHANGED)) {
            Log.e("Receiver", "Language change");
            clearData(context);
            startLocalApkScan(mApp, context);
        }else if(intent.getAction().equals("android.intent.action.PACKAGE_REPLACED")){            
            // For package broadcasts the data URI has the form package:<name>, so the
            // scheme-specific part is the package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            Log.e("Receiver", "packageName "+packageName);
            if(packageName.equals("com.melrolia.filemanager")
                    || packageName.equals("com.siui.android.filemanager")){
                clearData(context);
                startLocalApkScan(mApp, context);
            }
        }else if(intent.getAction().equals(Constants.APK_SCANER_BROADCAST_INTENT_START_SCAN)){
            startLocalApkScan(mApp, context);
        }
    }

    protected void startLocalApkScan(FileManagerApp mApp, Context mContext) {
        // The scan runs on a new thread; ApksScaner itself drops the run if another scan is marked
        // as running.
        if (mApp != null && mApp.isNeedScanApk()) {
            new Thread(new ApksScaner(mContext)).start();
        }
    }

    public void clearData(Context context) {
        DatabaseHelper mDatabaseHelper;
        mDatabaseHelper = new DatabaseHelper(context);
        try {
            // Deletes every row of the apks table; the finally block closes the helper even when
            // the delete throws.
            mDatabaseHelper.getWritableDatabase().execSQL("delete from " + ApksProvider.APKS_TABLE);
        } finally {
            mDatabaseHelper.close();
        }
    }
}
