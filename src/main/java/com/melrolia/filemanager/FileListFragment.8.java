package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileSortHelper;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.filemanager.widget.FloatingActionButton;
import com.melrolia.log.MyLog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files of the storage picked in the spinner (local, favorite or cloud ids) and runs
 * paste, delete, hidden-file toggling and list refreshes for it.
 */
public class FileListFragment extends ListGridSwitchFragment {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * These fields are static, so every instance of this fragment shares one current path, sort
     * helper and hidden-file flag.
     */
    private static FileSortHelper mFileSortHelper;
    private Activity mActivity;
    private static String mCurrentPath = null;
    private static String mCurrentPath_ID = null;
    private static String mSdCardPath = null;
    private FileOperator mFileOperator;
    private FragmentListener countListener;

    private ProgressDialog mFileLoaderPrgDialog;
    private static boolean m_bShowHiden = false;
    private int m_iIndex;
    private boolean m_bFilesLoading;
    private boolean isOpeningCloudFile;
    private ArrayList<String> mCheckItemPathList;

    // help to insert a new file into list view
    private int mNewFilePosition;
    public static String mNewFileName = null;

    public boolean mIsSelectAll;
    private CopyState mCopyState;

    public enum OptionMenuState {
        NORMAL, SELECTION, PASTE_COPY, PASTE_CUT, PASTE_UPLOAD, PASTE_DOWNLOAD, DISK,
    }

    private OptionMenuState mOptionMenuState;

    private MediaContentObserver mFileContentObserver;

    @SuppressLint("HandlerLeak") private Handler mUpdateFileListHandler;

    private void doLocalPaste(String text, boolean status, ArrayList<String> selectedfilelist,
            SpinnerListItem spinnerListItem_Receive, SpinnerListItem spinnerListItem_Current) {
        // Move state must be set before PasteThread, which reads it back through isMoveState().
        mFileOperator.SetMove(status);
        mFileOperator.copyFileList(selectedfilelist);
        mFileOperator.PasteThread(text, mFileOperator.isMoveState(), mUpdateFileListHandler,
                spinnerListItem_Receive, spinnerListItem_Current);
        notifyAdapterChange();
        // The menu returns to NORMAL as soon as the paste thread starts, not when it finishes.
        setOptionMenuState(OptionMenuState.NORMAL);
    }

    private void doLocalPaste(String text, DocumentFile pickedDir, boolean fromSpinnerNeedSdCardUri, boolean status,
            ArrayList<String> selectedfilelist, SpinnerListItem spinnerListItem_Receive,
            SpinnerListItem spinnerListItem_Current) {

        mFileOperator.SetMove(status);
        mFileOperator.copyFileList(selectedfilelist);
        mFileOperator.PasteThread(text, pickedDir, fromSpinnerNeedSdCardUri, mFileOperator.isMoveState(),
                mUpdateFileListHandler, spinnerListItem_Receive, spinnerListItem_Current);
        notifyAdapterChange();
        setOptionMenuState(OptionMenuState.NORMAL);
    }

    private ArrayList<String> mSelectedFileList;

    private void doDelete(SpinnerListItem item, ArrayList<String> delList) {
        LogTool.d(TAG, "doDelete");
        // When the OTG operation has been broken, the delete is refused and the app returns to the
        // main page.
        if (FileOperator.isBreakOtgOperation(getContext())) {
            ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
            LogTool.d(TAG, "cancel doDelete because isBreakOtgOperation");
            ((FileManagerMain)getActivity()).foreBackToMainPage();
        } else {
            // deleting on OTG storage needs a document file permission first
            SpinnerListItem currentItem = SpinnerList.getCurrentSpinnerItem();
            // The "usb" check ignores case, but the framework OTG string must match exactly.
            if (currentItem.description != null && (currentItem.description.toLowerCase().contains("usb")
                    || currentItem.description.contains(FileManagerApp.mFrameworkOTGstr))) {

                // Without permission it asks for a document file URI and returns. The delete is
                // not resumed by this method.
                if (!FileOperator.getOTGPermission(getActivity(),
                        SpinnerList.getCurrentSpinnerItem().root)) {
                    DeleteDialog deleteDialog = new DeleteDialog();
                    deleteDialog.getDocumentFileUriDialog(mActivity, this,
                            8720,
                            Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
                    return;
                }
            }
            StorageType type = item.type;
            DeleteDialog delete = new DeleteDialog();
            delete.addFileListDeleteDialog(mActivity, this, item, delList, getMyFileOperator(),
                    mUpdateFileListHandler);
        }
    }

    private void doCloudDelete(ArrayList<String> delList) {
        if (delList != null && !delList.isEmpty()) {
            forceShowLoaderProgressDialog();
            // Ids are the mID values written as strings. A non-numeric id makes Long.parseLong
            // throw here, on the calling thread, after the dialog is already shown.
            long[] transformedList = new long[delList.size()];
            for (int i = 0; i < delList.size(); i++) {
                transformedList[i] = Long.parseLong(delList.get(i));
            }

            // The service call runs off the calling thread. A RemoteException is only printed, and
            // nothing here reports the result or dismisses the dialog.
            new Thread() {
                public void run() {
                    try {
                        CloudServiceProxy cloudServiceProxy = new CloudServiceProxy(
                                getActivity().getApplicationContext());
                        cloudServiceProxy.reqDeleteFile(
                                SpinnerList.getCurrentSpinnerItem().appid,
                                transformedList);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                };
            }.start();
        }
    }

    private void doShowHide() {

        LogTool.d(TAG, "doShowHide");
        if (FileOperator.isBreakOtgOperation(getContext())) {
            ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
            LogTool.d(TAG, "cancel doShowHide because isBreakOtgOperation");
            ((FileManagerMain)getActivity()).foreBackToMainPage();
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean showHide = sp.getBoolean("pref_show_hide", false);
            // commit() writes synchronously, so the new value is stored before the list reloads.
            sp.edit().putBoolean("pref_show_hide", !showHide).commit();

            // The in-memory flag mirrors the stored one, which has just been inverted.
            m_bShowHiden = !showHide;
            FileListResetLoader();
        }
    }

    public void doCancel() {
        clearSelection();
        mIsSelectAll = false;
        setOptionMenuState(OptionMenuState.NORMAL);
        mCopyState = CopyState.NORMAL;
        notifyAdapterChange();
        onItemSelectedChange();
        changeMenuState();
    }

    public void FileListResetLoader() {
        LogTool.d(TAG, "FileListResetLoader");
        // only the visible fragment reloads its list
        if (isVisible()) {
            beginRefreshTask();
        }
    }

    private void initLoaderProgressDialog() {
        mFileLoaderPrgDialog = new ProgressDialog(mActivity, R.style.CustomProgressDialogTheme);
        mFileLoaderPrgDialog.setMessage(mActivity
                .getString(R.string.fih_file_browser_waiting_txt));
        mFileLoaderPrgDialog.setCanceledOnTouchOutside(false);
        mFileLoaderPrgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling clears the cloud-open flag only when a cloud file was being opened.
                if (isOpeningCloudFile) {
                    isOpeningCloudFile = false;
                    mFileLoaderPrgDialog.dismiss();
                }
            }
        });
    }

    /**
     * Unlike showLoaderProgressDialog, this shows the dialog whether or not a load is flagged.
     */
    private void forceShowLoaderProgressDialog() {
        if (mFileLoaderPrgDialog != null) {
            mFileLoaderPrgDialog.show();
        }
    }

    /**
     * Shows the dialog only while a load is flagged, so a dismiss that runs before the delayed
     * show keeps the dialog hidden.
     */
    private void showLoaderProgressDialog() {
        if (m_bFilesLoading) {
            if (mFileLoaderPrgDialog != null) {
                mFileLoaderPrgDialog.show();
            }
        }
    }

    private void showLoaderProgressDialogThread() {
        // The flag is set before the message is queued, so dismissLoaderProgressDialog can still
        // clear it first.
        m_bFilesLoading = true;
        mUpdateFileListHandler.sendEmptyMessageDelayed(2, 0);
    }

    public void dismissLoaderProgressDialog() {
        m_bFilesLoading = false;
        Utils.DismissMyDialog(mFileLoaderPrgDialog);
    }

    private String getIllegalString() {
        // Internal storage forbids only "/" in names, while other storage forbids the whole listed
        // set.
        return Utils.isCurrentInteralSdCard() ? "/" : "/ \\ : * ? \" < > |";
    }

    public void onFilesPageSelected() {
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            // For local storage the path id is reset before reloading.
            mCurrentPath_ID = "/0" + File.separator;
        }
        beginRefreshTask();
    }

    /**
     * Returns the path with the casing it has on disk, for example "/sdcard/download" becomes
     * "/sdcard/Download". Returns null for null input, for an unlistable parent, or when nothing
     * matches.
     */
    public static String getActualPathFromPath(String pathName) {
        String fixPath = null;
        if (pathName != null) {
            File file = new File(pathName);
            final String fileName = file.getName();

            // find the entry in the parent directory whose name matches ignoring case
            FilenameFilter nameFilter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    return filename != null && filename.equalsIgnoreCase(fileName);
                }
            };
            File[] files = file.getParentFile().listFiles(nameFilter);
            if (files != null) {
                for (File tmpFile : files) {
                    // The whole absolute path is compared ignoring case, and the first listed
                    // match is kept.
                    if (tmpFile.getAbsolutePath().equalsIgnoreCase(pathName)) {
                        fixPath = tmpFile.getAbsolutePath();
                        break;
                    }
                }
            }
        }
        return fixPath;
    }

    public void beginRefreshTask() {
        // The waiting dialog is skipped while the file system is busy, but the refresh still runs.
        if (!FileOperator.getFileSystemBusyFlg()) {
            showLoaderProgressDialogThread();
        }
        String param = "";
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            param = mCurrentPath;
        } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            param = "#";
        }
        Log.d(TAG, "beginRefreshTask param = " + param);
        // SERIAL_EXECUTOR runs refreshes one at a time in order, so results are applied in request
        // order. Local passes the current path, favorite passes "#", and any other type passes an
        // empty string.
        new LocalRefreshTask(SpinnerList.getCurrentSpinnerItem(), getActivity())
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, param);
    }

    private void endRefreshTask(List<FihFile> result, SpinnerListItem item, String mPath) {
        dismissLoaderProgressDialog();
        View rootView = getView();
        LinearLayout emptyview = null;
        // View work is skipped once the view is gone, but the adapter and selection are still
        // updated.
        if (rootView != null) {
            emptyview = (LinearLayout)getView().findViewById(R.id.empty_filelist);
            TextView noSdcard = (TextView)rootView.findViewById(R.id.no_sdcard);
            if (getActivity() != null) {

                if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    noSdcard.setText(R.string.fih_favorite_empty_add_tip);
                } else {
                    noSdcard.setText(R.string.no_sdcard);
                }
            }
            rootView.findViewById(R.id.progress).setVisibility(View.GONE);
            ListView list = (ListView)rootView.findViewById(R.id.list_view);
            list.setEmptyView(emptyview);
            GridView grid = (GridView)rootView.findViewById(R.id.grid_view);
            grid.setEmptyView(emptyview);
            FloatingActionButton fabView = (FloatingActionButton)rootView.findViewById(R.id.fab);
            fabView.setVisibility(View.VISIBLE);
            fabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                        doCancel();
                        showStorageSourceDialog();
                    } else {
                        doAddNewFolder();
                    }
                }
            });
        }
        // Leaving the DISK menu state happens only while attached to an activity.
        if (getActivity() != null && mOptionMenuState == OptionMenuState.DISK) {
            setOptionMenuState(OptionMenuState.NORMAL);
        }

        FilesAdapter adapter = (FilesAdapter)getAdapter();

        if (adapter != null) {
            adapter.setData(result);
            sortCurrentList(mFileSortHelper);

            if (Constants.DOWNLOAD_DIRECTORY.equals(mPath)) {
                File yybFile = new File(Constants.QQ_BROWSER_DOWNLOAD_DIRECTORY);
                // File.length() is 0 when the file does not exist, so the extra entry goes to the
                // top only when it is present and not empty.
                if (yybFile.length() != 0) {
                    adapter.insert(new FihFile(yybFile), 0);
                }
            }

            adapter.notifyDataSetChanged();
            ArrayList<String> mCheckItemPath = new ArrayList<String>();

            if (item.type == StorageType.TYPE_LOCAL) {
                @SuppressWarnings("unchecked")
                List<FihFile> tmp = result;
                for (FihFile file : tmp) {
                    mCheckItemPath.add(file.mPath);
                }
            } else {
                @SuppressWarnings("unchecked")
                List<FihFile> tmp = result;
                for (FihFile file : tmp) {
                    mCheckItemPath.add(Long.toString(file.mID));
                }
            }
            // Keeps only the checked entries still in the new list, so a deleted or moved file
            // cannot stay selected. Local entries are keyed by path and the others by mID as a
            // string.
            mCheckItemPathList.retainAll(mCheckItemPath);
            // Below code help to resume a insert list view operation
            if (mNewFileName != null) {
                // There is no break, so if several entries have the new name, the last one wins.
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (mNewFileName.equals(((FihFile)adapter.getItem(i)).mName)) {
                        mNewFilePosition = i;
                    }
                }
            }
            // Once used, mNewFilePosition goes back to -1, so later refreshes restore the scroll
            // position from m_iIndex instead.
            if (mNewFilePosition != -1) {
                setPosition(mNewFilePosition);
                m_iIndex = mNewFilePosition;
                mNewFileName = null;
                mNewFilePosition = -1;
            } else {
                setPosition(m_iIndex);
            }
            // Above code help to resume a insert list view operation
        }
        if (getActivity() != null) {
            ((FileManagerMain)getActivity()).dismissLoaderWaitDlg();
            getActivity().invalidateOptionsMenu();
        }

        onItemSelectedChange();
    }

    protected void openDirectory(String path) {
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        LogTool.d(TAG, "openDirectory: [" + path + "], item.type=" + item.type);
        setDataSourceType(item.type);
        if (path == null) {
            try {
                // A null path opens the spinner root. If reading the root throws, it falls back to
                // external storage.
                mCurrentPath = item.root;
            } catch (Exception ex) {
                MyLog.custException(TAG, "", ex);
                LogTool.e(TAG, "Get Spinner Root Failed!!");
                mCurrentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        } else {
            mCurrentPath = path;
        }

        setPath(mCurrentPath);
        // Selection paths belong to the previous directory, so they are cleared when another one
        // opens.
        if (mOptionMenuState == OptionMenuState.SELECTION) {
            setOptionMenuState(OptionMenuState.NORMAL);
            clearSelection();
        }

        FileListResetLoader();
    }

    protected void openFavoriteDirectory(SpinnerListItem item, String path) {
        LogTool.d(TAG, "openFavoriteDirectory: [" + path + "], item.type=" + item.type);
        // item favorite storage path
        mSdCardPath = item.root;
        if (path == null) {
            try {
                mCurrentPath = item.root;

            } catch (Exception ex) {
                MyLog.custException(TAG, "", ex);
                LogTool.e(TAG, "Get Spinner Root Failed!!");
                mCurrentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        } else {
            // For other source types, a non-null path leaves mCurrentPath unchanged.
            if (mDataSourceType == StorageType.TYPE_LOCAL
                    || mDataSourceType == StorageType.TYPE_HOME)
                mCurrentPath = path;
            else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                mCurrentPath = path;
            }
        }

        if (item.type == StorageType.TYPE_LOCAL) {
            // Only local items notify the listener, and they pass the path as given, which may be
            // null.
            countListener.onOpenTargetPath(SpinnerList.getCurrentSelection(), path);
        }
        setPath(mCurrentPath);
        if (mOptionMenuState == OptionMenuState.SELECTION) {
            setOptionMenuState(OptionMenuState.NORMAL);
            clearSelection();
        }

        FileListResetLoader();
    }

    // toggles the debug log flag when the secret code is entered
    private void switchFileManagerDebugStatus(String str) {
        Activity activity = getActivity();
        if (activity == null || TextUtils.isEmpty(str)) {
            return;
        }

        // Only this exact, case-sensitive code toggles the stored debug flag and the log status.
        if (str.equals("*#*#FiLeMaNaGeR_DeBuG_SwItCh#*#*")) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity
                    .getApplicationContext());
            if (sp != null) {
                boolean isDebugOn = sp.getBoolean("FILEMANAGER_DEBUG_STAUTS", false);
                isDebugOn = isDebugOn == false ? true : false;
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("FILEMANAGER_DEBUG_STAUTS", isDebugOn);
                editor.commit();
                MyLog.setDebugLogStatus(isDebugOn);
            }
        }
    }

    @Override
    public void indexChanged(int index) {
        m_iIndex = index;

    }

    private boolean isPathInStorage(String str, StorageType type, String root) {
        boolean isSubdir = false;
        if (!TextUtils.isEmpty(str)) {

            // Adding a separator to both sides stops "/storage/sdcard1" from matching root
            // "/storage/sdcard", while the root itself still matches. Empty input is never inside.
            String storagePath = root + File.separator;

            if ((str + File.separator).startsWith(storagePath)) {
                isSubdir = true;
            }
        }
        return isSubdir;
    }

    private boolean isPathInAppTwins(String path, StorageType type) {
        boolean isSubdir = false;
        if (!TextUtils.isEmpty(path)) {
            // the separator keeps "/storage/emulated/9990" from matching
            String storagePath = "/storage/emulated/999" + File.separator;
            // The twin root itself matches as well, because both sides end in the separator.
            isSubdir = (path + File.separator).startsWith(storagePath);
        }
        return isSubdir;
    }

    private void selectPath(int fetchFolderType, int receivePasteMode) {
        // The current spinner root and its removable flag go along with the request so the picker
        // starts on the same storage.
        Intent copyIntent = new Intent("com.melrolia.filemanager.DOWNLOAD_LOCATION");
        copyIntent.putExtra("FETCH_FOLDER_FROM", getActivity().getPackageName());

        copyIntent.putExtra("FETCH_FOLDER_TYPE", fetchFolderType);
        copyIntent.putExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY", receivePasteMode);

        copyIntent.putExtra("SPINNER_CURRENT_ITEM_ISREMOVABLE", SpinnerList
                .getCurrentSpinnerItem().isRemovable);
        copyIntent.putExtra("IS_FROM_FILEMANAGER", true);

        copyIntent.putExtra("SPINNERITEM_ROOT", SpinnerList.getCurrentSpinnerItem().root);
        startActivityForResult(copyIntent, 2);
    }

    private void doNewPaste(Intent data, SpinnerListItem spinnerListItem_Receive,
            SpinnerListItem spinnerListItem_Current, ArrayList<String> selectedFileList) {
        String text;
        Uri uri;

        // COPY pastes with move false and MOVE with move true. On OTG storage, DOCUMENTFILE
        // permission pastes through a tree DocumentFile with the path from the extras, and FILE
        // permission uses the URI path. With any other permission value nothing is pasted.
        switch (mCopyState) {
            case COPY:
                uri = data.getParcelableExtra("DOWNLOAD_PATH");

                // Judge the destination path, is otg?
                if (spinnerListItem_Current.description != null
                        && (spinnerListItem_Current.description.toLowerCase().contains("usb") || spinnerListItem_Current.description
                                .contains(FileManagerApp.mFrameworkOTGstr))) {
                    if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
                        text = uri.getPath();
                        doLocalPaste(text, false, selectedFileList, spinnerListItem_Receive,
                                spinnerListItem_Current);
                    } else if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE) {
                        text = data.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
                        doLocalPaste(text, pickedDir, false, false, selectedFileList,
                                spinnerListItem_Receive, spinnerListItem_Current);

                    }
                } else {
                    text = uri.getPath();
                    doLocalPaste(text, false, selectedFileList, spinnerListItem_Receive,
                            spinnerListItem_Current);
                }

                break;
            case MOVE:
                uri = data.getParcelableExtra("DOWNLOAD_PATH");

                // If otg path,then,by document file uri
                if (spinnerListItem_Current.description != null
                        && (spinnerListItem_Current.description.toLowerCase().contains("usb") || spinnerListItem_Current.description
                                .contains(FileManagerApp.mFrameworkOTGstr))) {
                    // The MOVE document-file paste is dropped if the fragment has been detached.
                    if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE) {
                        if (getActivity() != null) {
                            Uri tmpuri = uri;
                            DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(),
                                    tmpuri);
                            text = data.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                            // COPY always passes false here, while MOVE asks whether the source
                            // storage needs an SD card URI.
                            boolean fromSpinnerNeedSdCardUri = FileOperator
                                    .getIsNeedSdCardUri(spinnerListItem_Receive);
                            doLocalPaste(text, pickedDir, fromSpinnerNeedSdCardUri, true,
                                    selectedFileList, spinnerListItem_Receive,
                                    spinnerListItem_Current);
                        }
                    } else if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {

                        text = uri.getPath();
                        doLocalPaste(text, true, selectedFileList, spinnerListItem_Receive,
                                spinnerListItem_Current);
                    }
                } else {
                    text = uri.getPath();
                    doLocalPaste(text, true, selectedFileList, spinnerListItem_Receive,
                            spinnerListItem_Current);
                }
                break;
            case DOWNLOAD:
                uri = data.getParcelableExtra("DOWNLOAD_PATH");
                text = uri.getPath();
                doDownloadAsync(text, spinnerListItem_Receive, selectedFileList);
                if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    Utils.setSpinnerFavoriteItem();
                }
                break;

            default:
                // An unknown copy state clears the pending paste position and selection before
                // cancelling.
                Constants.PASTE_MODE = -1;
                Constants.PausePosition = 0;
                mSelectedFileList.clear();
                ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
                doCancel();
                break;
        }

    }

    private void regContentObserver(SpinnerListItem item) {

        // Unregistering first keeps the observer from being registered twice. Types other than
        // local and favorite end up with no observer.
        unregContentObserver();
        switch (item.type) {
            case TYPE_LOCAL:
                getActivity().getContentResolver().registerContentObserver(
                        Uri.parse("content://media/"), true, mFileContentObserver);
                break;
            case TYPE_FAVORITE:
                getActivity()
                        .getContentResolver()
                        .registerContentObserver(FavoriteDBUtil.MyFavorite.CONTENT_URI, true,
                                mFileContentObserver);
                break;

        }

    }

    private void unregContentObserver() {
        if (mFileContentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mFileContentObserver);
        }
    }
};
