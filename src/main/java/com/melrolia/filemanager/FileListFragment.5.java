package com.melrolia.filemanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Contacts;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SelectPathSpinnerList;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.provider.FrequenceDBUtil;
import com.melrolia.filemanager.util.AppTwinsUtils;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileSortHelper;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileListFragment extends ListGridSwitchFragment {
    private final String TAG = getClass().getSimpleName();

    /**
     * These fields are static, so every instance of this fragment shares the current path, its ID
     * and the SD card path.
     */
    private static String mCurrentPath = null;
    private static String mCurrentPath_ID = null;
    private static String mSdCardPath = null;

    /**
     * Holds one saved list position per folder level opened, deepest last.
     */
    private ArrayList<Integer> mIndexList;
    private int m_iIndex;

    private Activity mActivity;
    private boolean m_bFilesLoading;
    private long mOldTime;
    private FihFile mOldFile;

    private ArrayList<String> mSelectedFileList;
    public boolean mIsSelectAll;
    @SuppressLint("HandlerLeak")
    private Handler mUpdateFileListHandler;

    private OptionMenuState mOptionMenuState;
    private static FileSortHelper mFileSortHelper;
    public enum OptionMenuState {
        /** Default state */
        NORMAL,
        /** Selection state */
        SELECTION,
        /** Paste state */
        PASTE_COPY,
        /** Paste state */
        PASTE_CUT,
        /** Paste state */
        PASTE_UPLOAD,
        /** Paste state */
        PASTE_DOWNLOAD,
        /** Disk state */
        DISK
    }
    private FileOperator mFileOperator;
    private CopyState mCopyState;
    private SpinnerListItem mPasteFromSpinner;
    private SpinnerListItem mPasteToSpinner;
    private Intent mPasteIntent;

    private ArrayList<String> mCheckItemPathList;
    private FihFile mFihFile;

    /**
     * Reads under the list's own lock, the same object used elsewhere to guard it.
     */
    private boolean isSelectedFileListEmpty() {
        synchronized(mCheckItemPathList) {
            return mCheckItemPathList.isEmpty();
        }
    }

    public ArrayList<String> getSelectedFileList() {
        return getCheckedList();
    }

    /**
     * Marks every file in getAllFiles as checked, then rebuilds the checked FihFile list from the
     * adapter items.
     */
    public void selectAll() {
        if(((FileManagerApp)mActivity.getApplicationContext()).DEBUG) Log.d("gengqiang","selectAll()");
        ArrayList<String> strFiles = getAllFiles();
        addList2CheckedList(strFiles);
        clearCheckedFihFileList();

        for(int i=0; i < getAdapter().getCount(); i++) {
            FihFile f = (FihFile)getAdapter().getItem(i);
            addItemToCheckItemFihFileList(f);
        }
    }

    /**
     * Clear the selection
     */
    public void clearSelection() {
        clearCheckedList();
    }

    /**
     * Returns true when the item becomes checked and false when it is unchecked. Select-all is set
     * once the checked count reaches the adapter count.
     */
    public boolean onCheckItem(FihFile f, View v) {
        boolean isCheck = true;
        String path = null;
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        if (item.type == StorageType.TYPE_LOCAL) {
            path = f.mCustFileColumns.mPath;
        } else if (item.type == StorageType.TYPE_FAVORITE) {
            path = String.valueOf(f.mCustFileColumns.mFavoriteID);
        }
        if (containIDinCheckIDList(path)) {
            removeItemFromCheckList(path,f);
            isCheck = false;
        } else {
            addItemToCheckItemIDList(path,f);
            if(getAdapter().getCount() == mCheckItemPathList.size()) {
                mIsSelectAll = true;
            }
        }

        return isCheck;
    }

    // Returns the current level for the given media path
    private int getPathLevel(String path) {
        int level = 0;
        if (TextUtils.isEmpty(path)) {
            return level;
        }

        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        if (item == null) {
            return level;
        }

        String root = item.root;
        if (root == null) {
            return level;
        }

        String ends = path.substring(root.length());
        if (ends == null) {
            return level;
        }

        // A path equal to the root is level 0.
        if (ends.isEmpty()) {
            return level;
        }

        // The relative part starts with a separator, so the first split element is empty and the
        // level is the element count minus one. For example, root "/storage/emulated/0" and path
        // "/storage/emulated/0/DCIM/Camera" give "/DCIM/Camera", then ["", "DCIM", "Camera"], then
        // level 2.
        String[] tmpStr = ends.split(File.separator);
        if (tmpStr != null) {
            level = tmpStr.length - 1;
        }

        return level;
    }

    @Override
    public void onPathChanged(String path) {
        LogTool.e(TAG, "path = " + path);

        if (AppTwinsUtils.isInAppTwins()) {
            // Inside app twins, the external storage prefix is replaced by the
            // "/storage/emulated/999" tree before the level is computed.
            path = path.replaceFirst(Environment.getExternalStorageDirectory().getAbsolutePath(), "/storage/emulated/999");
            Log.d(TAG, "Change path " + path);
        }

        // A trailing separator is stripped so the level count and openDirectory see one form, but
        // "/" alone is kept.
        if (path.endsWith(File.separator) && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }

        int iLevel = getPathLevel(path);

        // Entries deeper than the new level are dropped, then the entry at the new level is popped
        // into m_iIndex to restore that folder's position. For example, [3, 7, 12] at level 1
        // becomes [3] with m_iIndex 7. If the list is shorter than the level, the position starts
        // at 0.
        if (iLevel >= 0) {
            if (mIndexList != null && mIndexList.size() > 0) {
                for (int i = mIndexList.size() - 1; i > iLevel; --i) {
                    mIndexList.remove(i);
                }

                if (iLevel < mIndexList.size()) {
                    m_iIndex = mIndexList.remove(iLevel);
                } else {
                    mIndexList.clear();
                    m_iIndex = 0;
                }
            }
        } else {
            mIndexList.clear();
            m_iIndex = 0;
        }

        openDirectory(path);
    }

    @Override
    public boolean onBackPressed() {
        LogTool.d(TAG, "onBackPressed() mCurrentPath " + mCurrentPath);
        if (m_bFilesLoading) {
            return false;
        }

        if (mOptionMenuState == OptionMenuState.SELECTION) {
            doCancel();
            ((FilesAdapter)getAdapter()).setAdapterOptionMenuState(mOptionMenuState);
            Statistics.pageEnd(getActivity(), "file_select_view", 138);
            Statistics.pageStatistics(getActivity(), "file_list_all_view", 131);
            return false;
        }

        if (!isRoot(mCurrentPath) && mCurrentPath != null && !mCurrentPath.equals(mSdCardPath)) {
            // Restore the list position of the parent folder
            if (!mIndexList.isEmpty()) {
                // Pops the position saved when this folder was entered, so the parent list returns
                // to where it was.
                m_iIndex = mIndexList.remove(mIndexList.size() - 1);
            } else {
                m_iIndex = 0;
            }

            if (mCurrentPath_ID == null) {
                mCurrentPath_ID = "/0".concat(File.separator);
            } else {
                new File(mCurrentPath_ID).getParent();
            }
            openDirectory(new File(mCurrentPath).getParent());
            return false;
        }

        return true;
    }

    @Override
    public void onListItemClick(View v, int position, long id) {
        FihFile file = (FihFile) getAdapter().getItem(position);

        // mFihFile is captured only while nothing is checked. It is the file later used by the
        // rename path in onActivityResult.
        if (mCheckItemPathList != null && mCheckItemPathList.size() == 0) {
            mFihFile = (FihFile) getAdapter().getItem(position);
            mFihFile = getRefreshFileInfo(mFihFile);
        }

        if (mOptionMenuState != OptionMenuState.SELECTION) {
            // Outside selection mode, a second click on the same file within 500 ms is ignored.
            // The timestamp is refreshed even on ignored clicks, so a rapid series stays ignored
            // until a 500 ms gap occurs.
            long currenttime = System.currentTimeMillis();
            if (mOldFile != null && file.toString().equals(mOldFile.toString())) {
                long diff = currenttime - mOldTime;
                if (diff < 500) {
                    //Actually, it is for over click
                    mOldFile = file;
                    mOldTime = currenttime;
                    return;
                }
            }

            mOldFile = file;
            mOldTime = currenttime;
        }

        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        if (mOptionMenuState == OptionMenuState.SELECTION) {
            // The selection key is the file path for local storage and the favorite ID for
            // favorites. This matches onCheckItem, so both entry points toggle the same entries.
            String path = null;
            if (item.type == StorageType.TYPE_LOCAL) {
                path = file.mPath;
            } else if (item.type == StorageType.TYPE_FAVORITE) {
                path = String.valueOf(file.mCustFileColumns.mFavoriteID);
            }
            if (containIDinCheckIDList(path)) {
                removeItemFromCheckList(path,file);
            } else {
                addItemToCheckItemIDList(path,file);
                if(getAdapter().getCount() == mCheckItemPathList.size()) {
                    mIsSelectAll = true;
                }
            }

            if (isSelectedFileListEmpty()) {
            }

            ((FilesAdapter)getAdapter()).setAdapterOptionMenuState(mOptionMenuState);
            onItemSelectedChange();

            // With exactly one checked entry, the popup menu is built for the adapter item whose
            // path equals that entry.
            if (mCheckItemPathList != null && mCheckItemPathList.size() == 1) {
                for (int i = 0; i < ((FilesAdapter)getAdapter()).getCount(); i++) {
                    path = ((FihFile)((FilesAdapter)getAdapter()).getItem(i)).mPath;
                    if (mCheckItemPathList.get(0).equals(path)) {
                        initPopupMenu(((FileManagerMain) getActivity()).getPopup(), (FihFile) getAdapter().getItem(i));
                    }
                }
            }
            changeMenuState();
        } else if (!file.mIsFolder && !file.mIsDisk) {
            LogTool.d(TAG, "onListItemClick->open pos " + position + " file " + file.mPath);
            ArrayList<FihFile> mFihFileList = new ArrayList<FihFile>();
            mFihFileList.add(mFihFile);
            if (item.type == StorageType.TYPE_LOCAL) {
                mFileOperator.openFile(new File(file.mPath), mFileSortHelper.getSortMethodType(), file.mCustFileColumns.mMIMEType);
            } else if (item.type == StorageType.TYPE_FAVORITE) {
                if (file.mCustFileColumns.mIsExists == 1) {
                    SpinnerListItem getCurrentItem = Utils.getCurrentItem(file.mCustFileColumns.mFavoriteType, file.mCustFileColumns.mFavoriteName);
                    if (getCurrentItem != null) {
                        if (getCurrentItem.type == StorageType.TYPE_LOCAL) {
                            mFileOperator.openFile(new File(file.mPath), mFileSortHelper.getSortMethodType(), file.mCustFileColumns.mMIMEType);
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.fih_file_browser_error_file_not_exists_txt, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showRemoveFavoriteDialog(getActivity(), file);
                }
            }
        } else {
            LogTool.d(TAG, "onListItemClick->open pos " + position + " folder " + file.mPath);
            // The clicked position is pushed so going back can restore it, and the opened folder
            // starts at the top.
            m_iIndex = 0;
            mIndexList.add(Integer.valueOf(position));

            if (mCurrentPath_ID == null) {
                mCurrentPath_ID = "/0".concat(File.separator);
            }
            if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                // A favorite whose target no longer exists offers removal instead of opening.
                if (file.mCustFileColumns.mIsExists == 1) {
                    SpinnerListItem getCurrentItem = Utils.setCurrentItemTo(file.mCustFileColumns.mFavoriteType, file.mCustFileColumns.mFavoriteName);
                    if (getCurrentItem != null) {
                        openFavoriteDirectory(getCurrentItem, file.mPath);
                        if (getCurrentItem.type == StorageType.TYPE_LOCAL) {
                            FrequenceDBUtil.Frequence.updateFrequence(getActivity(), file);
                        }
                    }
                } else {
                    showRemoveFavoriteDialog(getActivity(), file);
                }
            } else {
                openDirectory(file.mPath);
                // Open frequency is recorded only for local storage.
                if (item.type == StorageType.TYPE_LOCAL) {
                    FrequenceDBUtil.Frequence.updateFrequence(getActivity(), file);
                }
            }
        }
    }

    private void pickContanct(int resultCode, Intent result) {
        byte[] b = null;
        if (result != null) {
            try {
                InputStream is = new FileInputStream(result.getStringExtra("item"));
                File f = new File(result.getStringExtra("item"));
                // The buffer is sized to the file length reported by File.length().
                b = new byte[Integer.parseInt(String.valueOf(f.length()))];
                while (is.read(b) > 0) {
                    ;
                }
                is.close();
            } catch (FileNotFoundException e) {
                MyLog.custException(TAG, "", e);
            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
            }
            Contacts.People.setPhotoData(getActivity().getApplicationContext().getContentResolver(), result.getData(), b);
            // popup toast to notice user
            Toast.makeText(getActivity().getApplicationContext(), R.string.fih_file_browser_icon_changed_txt, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
        case 3:
            Log.d("myfavorite", "REQUST_MYFAVORITE_SELECT");
            if (resultCode == Activity.RESULT_OK) {
                FileListResetLoader();
            }
            break;
        case 0:
            pickContanct(resultCode, result);
            break;
        case 8711:
            if (resultCode == Activity.RESULT_OK) {
                if (Intent.ACTION_SEARCH.equals(result.getAction())) {
                    String strQuery = result.getStringExtra("keywords");

                    DoSearch(strQuery, result.getExtras());
                }
            }
            break;
        case 1:
            int permissionCheck1 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS);
            if (permissionCheck1 == PackageManager.PERMISSION_GRANTED) {
                try {
                    if (result != null) {
                        FileOperator.setContactRingtone(getActivity(), result, true);
                    }
                } catch (NullPointerException e) {
                    ;// user click animation to cancel
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.m_permission_additional_tip3, getString(R.string.m_permission_granting_contacts)), Toast.LENGTH_SHORT).show();
            }
            break;
        case 2:
            if (resultCode == Activity.RESULT_OK) {
                String appId = result.getStringExtra("FETCH_FOLDER_APPID_KEY");
                // Source and target start as the same item. When no app ID is returned, the target
                // is re-read after openPasteDirectory, which may have switched the current storage
                // item.
                SpinnerListItem fromSpinnerItem = SpinnerList.getCurrentSpinnerItem();
                SpinnerListItem toSpinnerItem = fromSpinnerItem;
                ArrayList<String> selectedFileList = new ArrayList<String>();
                if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    selectedFileList.addAll(getFavoriteCheckedList());
                } else {
                    selectedFileList.addAll(getSelectedFileList());
                }
                mPasteIntent = result;
                mPasteFromSpinner = fromSpinnerItem;
                mPasteToSpinner = toSpinnerItem;
                // The selection is copied into mSelectedFileList and the local list before
                // clearSelection empties the checked state.
                mSelectedFileList.clear();
                mSelectedFileList.addAll(selectedFileList);
                clearSelection();

                if (mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE) {
                    openPasteDirectory(fromSpinnerItem, result, mCopyState, appId);
                }

                if (TextUtils.isEmpty(appId)) {
                    toSpinnerItem = SpinnerList.getCurrentSpinnerItem();
                    doNewPaste(result, fromSpinnerItem, toSpinnerItem, selectedFileList);
                }
            } else {
                doCancel();
                if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    Utils.setSpinnerFavoriteItem();
                }
            }
            break;
        case 8722:
            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = result.getData();
                String CmpUriStr = treeUri.getPath().substring(treeUri.getPath().length() - 1);
                if (!":".equals(CmpUriStr) || treeUri.getPath().contains("primary")) {
                    DeleteDialog deleteDialog = new DeleteDialog();
                    deleteDialog.getDocumentFileUriDialog(mActivity, this, 8722, Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
                } else {
                    // The granted URI is stored before the pending rename resumes, so doRename
                    // runs with the grant in place. For favorites, the storage item is looked up
                    // from the favorite's type and name, not from the current spinner.
                    Utils.setOTGUriPreferences(mActivity, treeUri.toString());
                    if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                        SpinnerListItem getCurrentItem = Utils.getCurrentItem(mFihFile.mCustFileColumns.mFavoriteType, mFihFile.mCustFileColumns.mFavoriteName);
                        doRename(getCurrentItem, mFihFile);
                    } else {
                        doRename(SpinnerList.getCurrentSpinnerItem(), mFihFile);
                    }
                }
            }
            break;
        case 8721:
            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = result.getData();
                String CmpUriStr = treeUri.getPath().substring(treeUri.getPath().length() - 1);
                if (!":".equals(CmpUriStr) || treeUri.getPath().contains("primary")) {
                    DeleteDialog deleteDialog = new DeleteDialog();
                    deleteDialog.getDocumentFileUriDialog(mActivity, this, 8721, Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
                } else {
                    Utils.setOTGUriPreferences(mActivity, treeUri.toString());
                    doNewFolder();
                }
            }
            break;
        case 8720:
            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = result.getData();
                String CmpUriStr = treeUri.getPath().substring(treeUri.getPath().length() - 1);
                if (!":".equals(CmpUriStr) || treeUri.getPath().contains("primary")) {
                    DeleteDialog deleteDialog = new DeleteDialog();
                    deleteDialog.getDocumentFileUriDialog(mActivity, this, 8720, Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
                } else {
                    Utils.setOTGUriPreferences(mActivity, treeUri.toString());
                    FileOperator.getOTGPermission(getActivity(), SpinnerList.getCurrentSpinnerItem().root);
                    // The copy is taken before clearCheckedList runs, so the list handed to
                    // doDelete keeps the selection.
                    ArrayList<String> list = (ArrayList<String>) getSelectedFileList().clone();
                    doDelete(SpinnerList.getCurrentSpinnerItem(), list);
                    clearCheckedList();
                }
            }
            break;
        case 8724:
            mUpdateFileListHandler.sendEmptyMessage(7);
            break;
        case 8729:
            doCancel();
            changeMenuState();
            break;
        case 8718: {
            // Records the cloud directory's ID and path as the current location. 8719 does the
            // same.
            if (resultCode == Activity.RESULT_OK) {
                String pathid = result.getStringExtra("CloudDirId");
                String path = result.getStringExtra("CloudDir");
                setPath(path);
                mCurrentPath_ID = pathid;
                mCurrentPath = path;
            }
        }
        break;
        case 8719: {
            if (resultCode == Activity.RESULT_OK) {
                String pathid = result.getStringExtra("CloudDirId");
                String path = result.getStringExtra("CloudDir");
                setPath(path);
                mCurrentPath_ID = pathid;
                mCurrentPath = path;
            }
        }
        break;
        default:
            break;
        }
    }

    public void openUniversalSearchResult(Intent intent) {
        if (intent.getData() != null) {
            String pathid = "/0";
            String path = intent.getData().getPath();

            List<SpinnerListItem> allSpinner = SpinnerList.getSpinnerListItems();
            for (int i = 0; i < allSpinner.size(); i++) {
                // Every storage item whose root occurs in the path is selected in turn, so the
                // last match in list order wins.
                if (path.contains(allSpinner.get(i).root)) {
                    SpinnerList.setCurrentSelection(i);
                }
            }

            ((FileManagerMain) getActivity()).refreshCurrentTabMenu();
            ((FileManagerMain) getActivity()).setToolBarTitle(0);
            setPath(path);
            // Search results use "/0" as the path ID.
            mCurrentPath_ID = pathid;
            mCurrentPath = path;
            beginRefreshTask();
        } else {
            Log.d(TAG, "UniversalSearchResult Exception!");
        }
    }

    public void openPasteDirectory(SpinnerListItem fromspinneritem, Intent result, CopyState state, String appid) {
        LogTool.d(TAG, "openPasteDirectory: fromspinneritem=" + fromspinneritem + ", result=" + result + ", state=" + state + ", appid=" + appid);
        String toPath = null;
        SpinnerListItem targetItem = SelectPathSpinnerList.getCurrentSpinnerItem();
        // Permissions are requested before the target path is resolved. A move needs the SD card
        // grant under request code 2, and a copy into USB or OTG storage needs the OTG grant.
        if (getActivity() != null && SpinnerList.getCurrentSpinnerItem() != null && targetItem != null) {
            if (state == CopyState.MOVE) {
                FileOperator.getSdCardPermission(getActivity(), fromspinneritem, targetItem, 2);
            } else if (state == CopyState.COPY && targetItem != null && (targetItem.description.toLowerCase().contains("usb") || targetItem.description.contains(FileManagerApp.mFrameworkOTGstr))) {
                FileOperator.getOTGPermission(getActivity(), targetItem.root);
            }
        }
        switch (state) {
        case COPY:
            Uri uri = ((Uri) result.getParcelableExtra("DOWNLOAD_PATH"));
            // A copy resolves a target only when the chosen target storage is local; otherwise
            // toPath stays null and the method returns below.
            if (SelectPathSpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_LOCAL) {
                if (SelectPathSpinnerList.getCurrentSpinnerItem().description != null && (SelectPathSpinnerList.getCurrentSpinnerItem().description.toLowerCase().contains("usb") || SelectPathSpinnerList.getCurrentSpinnerItem().description.contains(FileManagerApp.mFrameworkOTGstr))) {
                    // On USB or OTG targets, the path comes from the DOWNLOAD_PATH URI in FILE
                    // mode and from FETCH_FOLDER_FETCH_PATH_KEY in DOCUMENTFILE mode. If neither
                    // mode is set, toPath stays null.
                    if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
                        toPath = uri.getPath();
                    } else if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE) {
                        toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                    }
                } else {
                    toPath = uri.getPath();
                }
            }
            break;
        case DOWNLOAD:
        // Downloads and uploads open no directory here.
        case UPLOAD:
            return;
        case MOVE:
            uri = ((Uri) result.getParcelableExtra("DOWNLOAD_PATH"));
            if (SelectPathSpinnerList.getCurrentSpinnerItem().description != null && (SelectPathSpinnerList.getCurrentSpinnerItem().description.toLowerCase().contains("usb") || SelectPathSpinnerList.getCurrentSpinnerItem().description.contains(FileManagerApp.mFrameworkOTGstr))) {
                if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
                    toPath = uri.getPath();
                } else if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE) {
                    toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                }
            } else {
                toPath = uri.getPath();
            }
            break;
        default:
            break;
        }

        if (TextUtils.isEmpty(toPath)) {
            return;
        }
        if (TextUtils.isEmpty(appid)) {
            // The separator is appended so a target equal to the source root still counts as
            // inside it when the root carries a trailing separator. Only a target outside the
            // source root switches the storage item before opening.
            if (!(toPath + File.separator).startsWith(fromspinneritem.root)) {
                SpinnerListItem item = setSpinnerItem(toPath);
                if (item != null) {
                    initAndOpenCurrentPath(item);
                }
            }
        }
        openDirectory(toPath);
    }

}
