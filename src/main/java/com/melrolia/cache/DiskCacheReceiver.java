/*
 * Reacts to storage broadcasts by toggling the file scanner flag and clearing cached data.
 * Unmounting enables scanning and clears the disk cache; low storage clears the disk cache and
 * also empties the zip temp directory recursively. Mounting disables scanning until the media
 * scanner finishes, which enables it again. Intents with no action, or with any other action, are
 * ignored.
 */
package com.melrolia.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.filescanner.FileScanThread;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.zip.ZipHelper;

public class DiskCacheReceiver extends BroadcastReceiver {
	private final String TAG = "DiskCacheReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if ((intent != null) && (intent.getAction() != null)) {
			String intentAction = intent.getAction();
			LogTool.d(TAG, "Received:" + intentAction);
			if ((intentAction.equals(Intent.ACTION_MEDIA_UNMOUNTED))) {

				// The cast assumes the application object is a FileManagerApp; any other
				// application class throws ClassCastException here.
				FileManagerApp application = (FileManagerApp) context.getApplicationContext();

				FileScanThread.setScanEnbale(true);
				application.clearDiskCache();
			} else if (intentAction.equals(Intent.ACTION_DEVICE_STORAGE_LOW)) {
				FileManagerApp application = (FileManagerApp) context.getApplicationContext();
				application.clearDiskCache();
				FileUtils.ClearDirs_Recursive(ZipHelper.FileManager_Temp_Dir);
			}else if (intentAction.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				// Scanning stays off from mount until ACTION_MEDIA_SCANNER_FINISHED arrives.
				FileScanThread.setScanEnbale(false);
			} else if (intentAction.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				FileScanThread.setScanEnbale(true);
			}
		}
	}
}
