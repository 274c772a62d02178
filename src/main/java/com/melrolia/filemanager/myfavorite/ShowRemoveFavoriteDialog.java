/*
 * Confirmation dialog for removing one file from favorites. On OK it asks FavoriteDBUtil to remove
 * that file for the current spinner item and then sends message 10 to the caller's handler; Cancel
 * does nothing.
 */
package com.melrolia.filemanager.myfavorite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.ContextThemeWrapper;

import com.melrolia.filemanager.R;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.FihFile;

import java.util.ArrayList;

public class ShowRemoveFavoriteDialog extends AlertDialog {
	private Context ctx;
	private Activity mActivity;

	public ShowRemoveFavoriteDialog(Activity ac) {
		super(ac);
		// At SDK level 21 and above, the activity is wrapped in the app theme; below that, the
		// action bar's themed context is used with a light device-default theme.
		if (CDAUtils.getAndroidSDKVerdion() >= 21) {
			this.ctx = new ContextThemeWrapper(ac, R.style.SortInlifeTheme);
		} else {
			this.ctx = ac.getActionBar().getThemedContext();
			ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
		}
		mActivity = ac;
	}

	public void showRemoveDialog(final Handler handler, final FihFile fihfile) {
		// Nothing is shown when no context was set up.
		if (ctx != null) {
			// Each call wraps the stored context again and keeps the result.
			ctx = new ContextThemeWrapper(ctx, R.style.Theme_DeviceDefault_Light);
			Dialog removeFromfavoriteDialog = new AlertDialog.Builder(ctx)
					.setTitle(R.string.fih_file_browser_popmenu_remove_from_myfavorite)
					.setMessage(
							fihfile.mName
									+ mActivity.getResources().getString(
											R.string.fih_favorite_remove_tip_no_exists))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							ArrayList<FihFile> selectlist = new ArrayList<FihFile>();
							selectlist.add(fihfile);
							// The handler is passed to the removal, and message 10 is sent to it
							// right after the call returns.
							FavoriteDBUtil.MyFavorite.RemoveFromFavorite(mActivity, handler, SpinnerList.getCurrentSpinnerItem(),
									selectlist);
							handler.sendEmptyMessage(10);
						}

					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
			removeFromfavoriteDialog.show();
		}
	}
}
