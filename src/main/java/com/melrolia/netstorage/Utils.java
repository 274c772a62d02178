/*
 * Network-storage helpers: formatSize and isHaveNetworkConnected pass straight to the file
 * manager's Utils, and canViewFile asks the PackageManager.
 */
package com.melrolia.netstorage;

import android.content.Context;
import android.content.Intent;

public class Utils {
	public static String formatSize(long size, Context context) {
		return com.melrolia.filemanager.util.Utils.formatSize(size, context);
	}

	public static boolean isHaveNetworkConnected(Context context) {
		return com.melrolia.filemanager.util.Utils.isNetworkConnected(context);
	}

	/**
	 * Whether some activity views files of this MIME type.
	 */
	public static boolean canViewFile(Context context, String mimeType) {
		// The intent carries a type but no data; flags 0 also match activities without the default
		// category.
		Intent intent = new Intent(Intent.ACTION_VIEW).setType(mimeType);
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}
}
