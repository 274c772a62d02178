package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.zip.ZipHelper;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * File list fragment that runs rename, zip, unzip, select-all and cloud download from the list.
 * Results reach the UI through mUpdateFileListHandler or a reload.
 */
public class FileListFragment extends ListGridSwitchFragment {
    private final String TAG = this.getClass().getSimpleName();
    private String replaceAll;
    private Activity mActivity;
    private File mContextFile;
    /**
     * Set to true by doSelectAll.
     */
    public boolean mIsSelectAll;

    private FileOperator mFileOperator;

    /**
     * File list state of option menu
     */
    public enum OptionMenuState {
        NORMAL, SELECTION, PASTE_COPY, PASTE_CUT, PASTE_UPLOAD, PASTE_DOWNLOAD, DISK
    }

    /**
     * Handle the file operation (refresh UI)
     */
    @SuppressLint("HandlerLeak")
    private Handler mUpdateFileListHandler;



    /**
     * Shows the rename dialog for one entry. On a successful rename it updates the favorite record
     * if needed, toasts and reloads the list.
     */
    private void doRename(final SpinnerListItem item, final FihFile fihfile) {
        // While another file operation holds the busy flag, no dialog is built.
        if (FileOperator.getFileSystemBusyFlg()) {
            Toast
                    .makeText(
                            getActivity(),
                            R.string.fih_file_browser_error_filesystem_busy,
                            Toast.LENGTH_SHORT)
                    .show();
        } else {
            final Context ctx = new ContextThemeWrapper(getActivity(),
                    R.style.Theme_DeviceDefault_Light);
            final View renameView = View.inflate(ctx, R.layout.newfolderview, null);

            final EditText editName = (EditText) renameView.findViewById(R.id.folder_name);
            final TextView tvPath = (TextView) renameView.findViewById(R.id.path);
            final TextView tvError = (TextView) renameView.findViewById(R.id.error_log);
            final String oldFileName = fihfile.mName;

            editName.setText(oldFileName);
            if (item.type == StorageType.TYPE_LOCAL) {
                tvPath.setText("("
                        + StorageVolumeUtil.getDescriptionPath(new File(fihfile.mPath).getAbsolutePath())
                        + ")");
            }
            // Decided once when the dialog opens. It drives the selection range, the extension
            // check, the toast text and correctFileName.
            final boolean isFile = new File(fihfile.mPath).isFile();
            if (isFile) {
                // Select only the base name so typing replaces it and keeps the extension. For
                // "report.pdf" the last dot is at 6, so "report" is selected. With no dot the
                // whole name is selected, and a leading-dot name like ".nomedia" gets an empty
                // selection.
                int stop = oldFileName.lastIndexOf(".");
                if (stop < 0) {
                    stop = oldFileName.length();
                }
                editName.setSelection(0, stop);
            } else {
                editName.setSelection(0, oldFileName.length());
            }
            // Confirmation dialog for an extension change. Its OK button reads the field again and
            // repeats the validity check and rename on its own, because the rename dialog has
            // already returned by then.
            final Dialog alertDialog_filename_extention_check = new AlertDialog.Builder(ctx)
                    .setMessage(R.string.change_file_name_extension_warning)
                    .setPositiveButton(android.R.string.ok, new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String newName = editName.getText().toString().trim()
                                    .replaceAll("\n", " ");
                            if (!Utils.checkFilenameValid(newName)) {
                                Toast.makeText(getActivity(),
                                        R.string.fih_file_browser_error_rename_txt, Toast.LENGTH_SHORT)
                                        .show();
                            } else if (oldFileName.equals(editName.getText().toString())) {
                                // do nothing
                            } else {
                                File tempFile = new File(new File(
                                        mContextFile.getAbsolutePath()).getParentFile(), newName);
                                String newPath = tempFile.getPath();
                                if (mFileOperator.doRename(getActivity(), item,
                                        mContextFile.getAbsolutePath(), newName)) {
                                    if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                                        FavoriteDBUtil.MyFavorite.renameFavoriteInfo(
                                                getActivity(),
                                                fihfile.mCustFileColumns.mFavoriteID,
                                                newPath,
                                                newName);
                                    }
                                    LogTool.e(TAG, "rename success");
                                    if (isFile) {
                                        Toast.makeText(getActivity(),
                                                R.string.file_renamed,
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getActivity(),
                                                R.string.folder_renamed,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    FileListResetLoader();
                                }
                            }
                            doCancel();
                        }
                    }).setNegativeButton(android.R.string.cancel, new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            doCancel();
                        }
                    }).create();

            final Dialog alertDialog = new AlertDialog.Builder(ctx)
                    .setTitle(R.string.fih_file_browser_rename_menu_txt)
                    .setView(renameView)
                    .setPositiveButton(android.R.string.ok, new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String newName = editName.getText().toString().trim()
                                    .replaceAll("\n", " ");
                            if (isFile) {
                                String oldNameExtension = Utils.getFileNameExtension(oldFileName);
                                LogTool.d(TAG, "oldFileName extension: " + oldNameExtension);
                                String newNameExtension = Utils.getFileNameExtension(newName);
                                LogTool.d(TAG, "newNameExtension extension: " + newNameExtension);
                                // A file whose extension would change, or whose new name equals
                                // its own extension as returned by getFileNameExtension, goes
                                // through the confirmation dialog first. Returning here keeps the
                                // rename dialog's own flow from running.
                                if (!oldNameExtension.equals(newNameExtension)
                                        || newName.equals(newNameExtension)) {
                                    alertDialog_filename_extention_check.show();
                                    return;
                                }
                            }
                            if (!Utils.checkFilenameValid(newName)) {
                                Toast.makeText(getActivity(),
                                        R.string.fih_file_browser_error_rename_txt, Toast.LENGTH_SHORT)
                                        .show();
                            } else if (oldFileName.equals(editName.getText().toString())) {
                                // do nothing
                            } else {
                                boolean result = false;
                                // The target path is built in the parent of mContextFile, not of
                                // fihfile.mPath. The favorite record gets this path when the
                                // source is the favorites list.
                                File tempFile = new File(new File(
                                        mContextFile.getAbsolutePath()).getParentFile(), newName);
                                String newPath = tempFile.getPath();
                                // With no attached activity the rename is not attempted, result
                                // stays false, and only doCancel runs.
                                if (getActivity() != null) {
                                    result = mFileOperator.doRename(getActivity(), item,
                                            mContextFile.getAbsolutePath(), newName);

                                }
                                if (result) {
                                    if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                                        FavoriteDBUtil.MyFavorite.renameFavoriteInfo(
                                                getActivity(),
                                                fihfile.mCustFileColumns.mFavoriteID,
                                                newPath,
                                                newName);
                                    }
                                    LogTool.e(TAG, "rename success");
                                    if (isFile) {
                                        Toast.makeText(getActivity(),
                                                R.string.file_renamed,
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getActivity(),
                                                R.string.folder_renamed,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    FileListResetLoader();
                                }
                            }
                            // doCancel runs on every outcome, including an invalid name that only
                            // produced a toast.
                            doCancel();
                        }
                    }).setNegativeButton(android.R.string.cancel, new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            doCancel();
                        }
                    }).create();

            // Touching outside must not close the dialog, so the typed name is not lost by
            // accident.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            // The keyboard request is delayed 300 ms so it comes after the dialog window shown
            // below.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager inputmanager = (InputMethodManager) mActivity
                            .getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanager.showSoftInput(editName, 0);
                }
            }, 300);
            alertDialog.show();
            // Added after show() because getButton on an AlertDialog is null until the dialog has
            // been shown.
            editName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // An empty or blank name disables OK and shows the empty-name error instead of
                    // a hint.
                    if (editName.getText().toString().trim().length() == 0) {
                        ((AlertDialog) alertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
                                .setEnabled(false);
                        editName.setHint(null);
                        tvError.setText(R.string.fih_file_browser_error_empty_name_txt);
                    } else {
                        boolean bValidName = Utils.checkFilenameValid(editName.getText().toString()
                                .trim());
                        // correctFileName edits the Editable in place, which fires this watcher
                        // again with the corrected text. getString needs an attached fragment,
                        // hence isAdded().
                        if (!bValidName) {
                            // Correct the entered file name.
                            Utils.correctFileName(s, isFile);
                            if (isAdded()) {
                                showToast(getString(
                                        R.string.fih_file_browser_cannot_contain_characters,
                                        getIllegalString()));
                            }
                            Vibrator vibrator = (Vibrator) mActivity
                                    .getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(50);
                        } else {
                            tvError.setText(null);
                            ((AlertDialog) alertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setEnabled(true);
                        }
                        // A positive result from isMaxFileName triggers a correction, then the
                        // length is checked again. The limit message shows when the result is 0
                        // with no correction, or negative after one.
                        int iMax = Utils.isMaxFileName(editName.getText().toString().trim());
                        boolean bCorrect = false;
                        if (iMax > 0) {
                            Utils.correctFileName(s, isFile);
                            bCorrect = true;

                        }
                        iMax = Utils.isMaxFileName(editName.getText().toString().trim());
                        if ((iMax == 0 && !bCorrect)
                                || (iMax < 0 && bCorrect)) {
                            tvError.setText(R.string.fih_file_browser_reach_max_characters);
                        }
                    }
                }
            });
        }
    }

    /**
     * Asks for optional password protection, then zips the given paths through the file operator.
     * The list handler is passed on for the refresh.
     */
    private void doZip(final ArrayList<String> files) {
        final Context ctx = new ContextThemeWrapper(getActivity(),
                R.style.Theme_DeviceDefault_Light);
        final View view = View.inflate(ctx, R.layout.zip_dialog, null);

        final CheckBox check_btn = (CheckBox) view.findViewById(R.id.compass_btn);
        final EditText pw = (EditText) view.findViewById(R.id.compass_pw);
        final EditText pw_again = (EditText) view.findViewById(R.id.compass_pw_again);
        final CheckBox show_pw = (CheckBox) view.findViewById(R.id.compass_show_pw);
        final ArrayList<String> zipfiles = files;

        // The password fields start hidden and masked, and appear only after the encrypt checkbox
        // is checked.
        pw.setVisibility(View.GONE);
        pw_again.setVisibility(View.GONE);
        pw.setTypeface(Typeface.DEFAULT);
        pw.setTransformationMethod(new PasswordTransformationMethod());

        pw_again.setTypeface(Typeface.DEFAULT);
        pw_again.setTransformationMethod(new PasswordTransformationMethod());

        final Dialog zip_pw = new AlertDialog.Builder(ctx)
                .setTitle(getString(R.string.fih_file_browser_compress_title))
                .setView(view)
                .setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismiss(dialog);
                    }
                })
                .setPositiveButton(R.string.fih_file_browser_compressbtn_txt,
                        new OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                InputMethodManager inputMethodManager = (InputMethodManager) mActivity
                                        .getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(),
                                        0
                                );
                                String password = null;
                                String passwordagain = null;
                                if (check_btn.isChecked()) {
                                    password = pw.getText().toString();
                                    passwordagain = pw_again.getText().toString();
                                }

                                // A null password means no encryption was requested and the
                                // archive is made without one. On a mismatch the dialog is shown
                                // again with the typed text kept.
                                if (password == null
                                        || (password != null && password.equals(passwordagain))) {
                                    mFileOperator.zip(zipfiles, password, mUpdateFileListHandler);
                                    dismiss(dialog);
                                } else {
                                    ToastUtil.showToast(mActivity, R.string.compress_pw_errorlog);
                                    show(dialog);
                                }
                            }
                        }).setOnKeyListener(new OnKeyListener() {
                    // Back closes the dialog and consumes the key.
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean result = false;
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dismiss(dialog);
                            result = true;
                        }
                        return result;
                    }
                })
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismiss(dialog);
                    }
                }).create();

        zip_pw.show();
        // Listeners are attached after show() so getButton returns the real OK button.
        check_btn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                InputMethodManager inputMethodManager = (InputMethodManager) mActivity
                        .getApplicationContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                // Once checked, the checkbox hides itself. The unchecked branch below runs only if
                // its state is changed some other way.
                if (check_btn.isChecked()) {
                    LogTool.d(TAG, "Password dialog is visible.");
                    check_btn.setVisibility(android.view.View.GONE);
                    pw.setVisibility(android.view.View.VISIBLE);
                    pw.requestFocus();
                    show_pw.setVisibility(android.view.View.VISIBLE);
                    inputMethodManager.showSoftInput(pw, 0);
                    // Checking starts with OK disabled unless the first password field already has
                    // text.
                    if (pw.getText().length() == 0) {
                        ((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE)
                                .setEnabled(false);
                    } else {
                        ((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE)
                                .setEnabled(true);
                    }
                    pw_again.setVisibility(android.view.View.VISIBLE);
                } else {
                    pw.setVisibility(android.view.View.GONE);
                    pw_again.setVisibility(android.view.View.GONE);
                    LogTool.d(TAG, "Password dialog is gone.");
                    inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
                    ((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                            true);
                }
            }
        });

        pw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    ((AlertDialog) zip_pw)
                            .getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    // A blank entry has its first character removed, so a single typed space
                    // becomes empty again, and OK is disabled.
                    if (s.toString().trim().length() == 0) {
                        s.delete(0, 1);
                        ((AlertDialog) zip_pw)
                                .getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        // OK is enabled only while both password fields hold non-blank text.
                        // Whether they match is checked only when OK is pressed.
                        if (pw_again.getText().toString().trim().length() > 0) {
                            ((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setEnabled(true);
                        } else {
                            ((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setEnabled(false);
                        }
                        // Leading or trailing whitespace makes the trimmed length differ, and then
                        // the last character is removed. Typing a space after "abc" leaves "abc".
                        // The deletion fires this watcher again.
                        if (s.toString().trim().length() != s.length()) {
                            int pos = s.length() - 1;
                            s.delete(pos, pos + 1);
                        }
                    }
                }
            }
        });

        pw_again.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    ((AlertDialog) zip_pw)
                            .getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    if (s.toString().trim().length() == 0) {
                        s.delete(0, 1);
                        ((AlertDialog) zip_pw)
                                .getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        if (pw.getText().toString().trim().length() > 0) {
                            ((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setEnabled(true);
                        } else {
                            ((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setEnabled(false);
                        }
                        if (s.toString().trim().length() != s.length()) {
                            int pos = s.length() - 1;
                            s.delete(pos, pos + 1);
                        }
                    }
                }
            }
        });

        show_pw.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (show_pw.isChecked()) {
                    pw.setTransformationMethod(null);
                    pw_again.setTransformationMethod(null);
                } else {
                    pw.setTransformationMethod(new PasswordTransformationMethod());
                    pw_again.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });

    }

    /**
     * Extracts a .rar or .zip file, asking for a password first only for encrypted zip archives.
     * Directories and names without a dot are ignored.
     */
    private void doUnzip(final File file) {
        if (file.isFile()) {
            String path = file.getAbsolutePath();
            // 46 is the char code of '.'. The search runs over the whole path. If a directory name
            // has a dot but the file has none, the "extension" contains a slash, matches neither
            // type and is logged as unsupported.
            int dotIndex = path.lastIndexOf(46);
            if (dotIndex >= 0) {
                String extension = path.substring(dotIndex, path.length());
                // RAR archives skip the encryption check and are extracted with a null password.
                if (".rar".equalsIgnoreCase(extension)) {
                    mFileOperator.unzip(file, null, mUpdateFileListHandler, null,
                            ZipHelper.UnCompressType.NORMAL);
                } else if (".zip".equalsIgnoreCase(extension)) {
                    try {
                        // Opening the archive and reading isEncrypted can throw ZipException. That
                        // is handled below, and nothing is extracted then.
                        ZipFile zipFile = new ZipFile(path);
                        boolean isEncrypted = zipFile.isEncrypted();
                        if (isEncrypted) {
                            final Context ctx = new ContextThemeWrapper(getActivity(),
                                    R.style.Theme_DeviceDefault_Light);
                            final View view = View.inflate(ctx, R.layout.unzip_dialog,
                                    null);
                            final EditText pw = (EditText) view.findViewById(R.id.uncompass_pw);
                            final File Unzipfile = file;
                            new AlertDialog.Builder(ctx)
                                    .setTitle(getString(R.string.fih_file_browser_uncompress_title))
                                    .setView(view)
                                    .setNegativeButton(android.R.string.cancel,
                                            new OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {
                                                    dismiss(dialog);
                                                }
                                            })
                                    .setPositiveButton(R.string.fih_file_browser_uncompressbtn_txt,
                                            new OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {
                                                    InputMethodManager inputMethodManager = (InputMethodManager) mActivity
                                                            .getApplicationContext()
                                                            .getSystemService(
                                                                    Context.INPUT_METHOD_SERVICE);
                                                    inputMethodManager.hideSoftInputFromWindow(
                                                            pw.getWindowToken(), 0);
                                                    // The password is passed exactly as typed, and may
                                                    // be empty, since this dialog never disables OK.
                                                    String password = pw.getText().toString();
                                                    mFileOperator.unzip(Unzipfile, password,
                                                            mUpdateFileListHandler,
                                                            null, ZipHelper.UnCompressType.NORMAL);
                                                    dismiss(dialog);
                                                }
                                            })
                                    .setOnKeyListener(new OnKeyListener() {
                                        @Override
                                        public boolean onKey(DialogInterface dialog, int keyCode,
                                                             KeyEvent event) {
                                            boolean result = false;
                                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                                dismiss(dialog);
                                                result = true;
                                            }
                                            return result;
                                        }
                                    })
                                    .setOnCancelListener(new OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            dismiss(dialog);
                                        }
                                    }).create().show();
                            pw.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count,
                                                              int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before,
                                                          int count) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // The watcher only strips whitespace the same way as the zip
                                    // dialog. It does not enable or disable any button.
                                    if (s.length() == 0) {
                                        pw.setHint(null);
                                    } else if (s.toString().trim().length() == 0) {
                                        s.delete(0, 1);
                                        pw.setHint(null);
                                    } else if (s.toString().trim().length() != s
                                            .length()) {
                                        int pos = s.length() - 1;
                                        s.delete(pos, pos + 1);
                                    }
                                }
                            });

                        } else {
                            mFileOperator.unzip(file, null, mUpdateFileListHandler, null,
                                    ZipHelper.UnCompressType.NORMAL);
                        }
                    } catch (ZipException e) {
                        MyLog.custException(TAG, "",e);
                        Log.e(TAG, "ZipException-unzip_error: " + e.getMessage());
                        // Only a missing-header error gets the invalid-archive toast. Other
                        // ZipExceptions are only logged.
                        if (e.getMessage().indexOf("zip headers not found") != -1) {
                            LogTool.e(TAG, "invalid compressed file");
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(),
                                        R.string.fih_file_browser_error_invalid_compress_file,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        MyLog.custException(TAG, "",e);
                        Log.e(TAG, "Exception-unzip_error: " + e.getMessage());
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.fih_file_browser_error_gen_operation,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    LogTool.e(TAG, "Unsupport file format");
                }
            }
        }
    }



    /**
     * Do currently view select all
     */
    public void doSelectAll() {
        selectAll();
        if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
            Log.d("devlog", "doSelectAll()->checked_item_size= " + getCheckItemIDListSize());
        }
        // The state switches to SELECTION only if something was checked. mIsSelectAll is set and
        // the menu updated either way.
        if (getCheckItemIDListSize() > 0) {
            setOptionMenuState(FileListFragment.OptionMenuState.SELECTION);
            notifyAdapterChange();
        }
        mIsSelectAll = true;
        onItemSelectedChange();
        changeMenuState();
    }

    /**
     * Runs the cloud download request off the UI thread, then notifies the list handler.
     */
    private void doDownloadAsync(final String toPath, final SpinnerListItem fromSpinnerItem,
                                 final ArrayList<String> selectedFileList) {
        new Thread() {
            @Override
            public void run() {
                // Selected entries are parsed as numeric IDs for the download request.
                long[] transformedList = new long[selectedFileList.size()];
                for (int i = 0; i < selectedFileList.size(); i++) {
                    transformedList[i] = Long.parseLong(selectedFileList.get(i));
                }

                try {
                    CloudServiceProxy proxy = new CloudServiceProxy(getActivity()
                            .getApplicationContext());
                    proxy.reqDownloadMultiFiles(fromSpinnerItem.appid, transformedList, toPath,
                            true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Message 7 is sent once the request returns or fails with RemoteException, so the
                // list refreshes in both cases.
                mUpdateFileListHandler.sendEmptyMessage(7);
            }
        }.start();
    }
}
