/*
 * Builds and immediately shows a name-entry dialog for creating a folder or renaming an item, then
 * sends the trimmed name back through the given Handler. While the user types, a text watcher
 * keeps the save button disabled for blank input. The same watcher runs the name through Utils
 * checks for illegal characters and length, editing the text and warning with toasts. Callers only
 * construct it, because there is no separate show call.
 */
package com.melrolia.netstorage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.melrolia.filemanager.util.Utils;
import com.nbc.filemanager.R;

/**
 * Handle event when user select "New folder" to create or rename.
 * 
 */

public class CreateFolderDialog {
	private Handler mHandler;
	private Constants mType;
	private Activity mActivity;
	private boolean mIsFolder;
	private String IS_RENAME_FOLDER_KEY = "IS_RENAME_FOLDER_KEY";

	public CreateFolderDialog(Activity activity, Handler handler,
			Constants type, String oldName, boolean isFolder) {
		mHandler = handler;
		mType = type;
		mActivity = activity;
		mIsFolder = isFolder;
		// The layout is inflated and the dialog is built with the action bar's themed context,
		// switched here to the light DeviceDefault theme.
		Context ctx = mActivity.getActionBar().getThemedContext();
		ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
		View view = View.inflate(ctx, R.layout.skydrive_create_folder, null);
		final EditText name = (EditText) view.findViewById(R.id.nameEditText);
		String title = activity.getString(R.string.skydrive_menu_create_folder);
		if (mType == Constants.NEWFOLDER_RENAME) {
			title = activity.getString(R.string.skydrive_rename);			
			if(oldName!=null){
				name.setText(oldName);

				// Selects only the part before the last dot, so "report.pdf" selects "report". A
				// name like ".hidden" has its dot at 0, so the whole name is selected.
				int iDot = oldName.lastIndexOf('.');
				if(iDot>0){
					name.setSelection(0, iDot);
				}else{
					name.setSelection(0, oldName.length());
				}
			}
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					if(mActivity != null) {
						InputMethodManager imm = (InputMethodManager) mActivity
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
					}
					
					String strNewName = name.getText().toString().trim();
					// A blank name gets a toast and no message; the dialog still closes, as a
					// positive button does by default.
					if(strNewName.equals("")){
						Toast.makeText(mActivity, R.string.fih_file_browser_error_empty_folder_txt, Toast.LENGTH_SHORT).show();
						break;
					}
					
					// send msg to activity.
					Message msg = mHandler.obtainMessage();
					// Any type other than NEWFOLDER_CREATE is sent as a rename, which also carries
					// mIsFolder in the bundle under IS_RENAME_FOLDER_KEY; both kinds put the name
					// in obj.
					if (mType == Constants.NEWFOLDER_CREATE) {
						msg.what = CommonMsg.MSG_COMMON_CREATE_FOLDER;
					} else {
						msg.what = CommonMsg.MSG_COMMON_RENAME_FOLDER;

						Bundle bundle = new Bundle();
						bundle.putBoolean(IS_RENAME_FOLDER_KEY, mIsFolder);

						msg.setData(bundle);
					}

					msg.obj = strNewName;
					mHandler.sendMessage(msg);
					break;
				}
			}
		};
		final AlertDialog new_folder = new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setView(view)
				.setNegativeButton(android.R.string.cancel, listener)
				.setPositiveButton(R.string.str_netstorage_text_save, listener)
				.create();

		new_folder.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		new_folder.show();
		// Buttons can only be fetched after show(), so the first disable happens here; a
		// pre-filled rename name leaves the button enabled.
		if (name.getText().length() == 0) {
			((AlertDialog) new_folder).getButton(DialogInterface.BUTTON_POSITIVE)
					.setEnabled(false);
		}
		name.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				if(s == null) {
					((AlertDialog) new_folder).getButton(DialogInterface.BUTTON_POSITIVE)
					.setEnabled(false);
				} else if((s.toString().length()==0) || (s.toString().trim().length()==0)) {
					((AlertDialog) new_folder).getButton(DialogInterface.BUTTON_POSITIVE)
					.setEnabled(false);
				} else {
					((AlertDialog) new_folder).getButton(DialogInterface.BUTTON_POSITIVE)
					.setEnabled(true);
				}
				// This second pass re-reads the field after the enable step. Editing s here makes
				// the watcher run again for the new text.
				if (name.getText().toString().trim().length() == 0) {
					((AlertDialog) new_folder).getButton(
							DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				} else {
					boolean containDot = false;
					if (!Utils.checkCloudNameValid(name.getText().toString()
							.trim())) {
						// The flag is true for files and false for folders, the same value the
						// length correction below passes.
						Utils.correctFileName(s,!mIsFolder);
						Toast.makeText(
								mActivity,
								mActivity
										.getString(
												R.string.fih_file_browser_cannot_contain_characters,
												Utils.getCloudIllegalString()),
								Toast.LENGTH_LONG).show();
						Vibrator vibrator=(Vibrator)mActivity.getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(50);
					}

					int maxValue = Utils.isMaxFileName(name.getText()
							.toString().trim());

					if (maxValue > 0) {
						Utils.correctFileName(s,mIsFolder?false:true);
						containDot =true;
					}

					maxValue = Utils.isMaxFileName(name.getText().toString()
							.trim());

					// The toast shows when the recheck returns 0 and no correction was made, or
					// returns a negative value after a correction.
					if ((maxValue == 0 && !containDot)
							|| (maxValue < 0 && containDot)) {
						Toast.makeText(mActivity,
								R.string.toast_reach_max_characters,
								Toast.LENGTH_SHORT).show();
					}

				}
			}
		});
	}
}
