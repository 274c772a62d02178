package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.myfavorite.FavoriteItem;
import com.melrolia.filemanager.myfavorite.ShowRemoveFavoriteDialog;
import com.melrolia.filemanager.myfavorite.StorageSourceDialog;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.util.AppInfo;
import com.melrolia.filemanager.util.AppTwinsUtils;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FileListFragment extends ListGridSwitchFragment {
    /**
     * The runtime class name is used, so subclasses log under their own name.
     */
    private final String TAG = this.getClass().getSimpleName();
    private Activity mActivity;
    /**
     * These paths are static, so they are shared by every instance and outlive a recreated
     * fragment. A later open resumes from the last path unless an intent overrides it.
     */
    private static String mCurrentPath = null;
    private static String mSdCardPath = null;
    private static String mCurrentPath_ID = null;
    private FihFile mFihFile;
    /**
     * The ordinal is passed to the count listener, so reordering or inserting constants changes
     * the numbers listeners receive.
     */
    public enum OptionMenuState {
        NORMAL,
        SELECTION,
        PASTE_COPY,
        PASTE_CUT,
        PASTE_UPLOAD,
        PASTE_DOWNLOAD,
        DISK
    }


    private int m_iIndex;
    private ArrayList<Integer> mIndexList;
    private ArrayList<String> mCheckItemPathList;
    private ArrayList<FihFile> mCheckItemFihFileList;
    private ArrayList<String> mFavoritePathList;
    private long mOldTime;
    private FihFile mOldFile;
    public boolean mIsSelectAll;
    private StorageSourceDialog mStorageSourceDialog;
    @SuppressLint("HandlerLeak")
    private Handler mUpdateFileListHandler;
    @SuppressLint("HandlerLeak")
    private Handler mSelectHandler;
    private Handler mShowAddPlayListHandler;
    private OptionMenuState mOptionMenuState;
	private CopyState mCopyState;

    public void initAndOpenCurrentPath(SpinnerListItem item) {

        setDataSourceType(item.type);
        mSdCardPath = item.root;
        if(((FileManagerApp) mActivity.getApplicationContext()).DEBUG){
            LogTool.d(TAG, "initAndOpenCurrentPath: item= " + item.toString());
        }
        Intent mIntent;
        String action;
        try{
            mIntent = getActivity().getIntent();
             action = mIntent.getAction();
            if(mIntent.getData()!=null&&"DownloadFolder".equals(mIntent.getData().getPath())){
                LogTool.d(TAG, "change uri for download");
                mIntent.setData(FileOperator.getContentUri(mActivity,Constants.DOWNLOAD_DIRECTORY));
            }
        }catch (NullPointerException e){
            LogTool.e(TAG,e.toString());
            e.printStackTrace();
            return;
        }
        // Only the shortcut and search-result actions override the current path. Any other action
        // keeps the previous static mCurrentPath.
        if (!TextUtils.isEmpty(action)) {
        	if (action.equals("com.melrolia.action.SHORTCUT_VIEW") || action.equals("com.melrolia.action.SEARCH_RESULT_VIEW")) {
                String fromwhere = mIntent.getStringExtra("FETCH_FOLDER_FROM");
                String mPath;
                // The downloader client passes the folder in the PATH extra. An empty extra keeps
                // the previous path.
                if(!TextUtils.isEmpty(fromwhere) && fromwhere.equals("com.fih.downloader.client")){
                    mPath = mIntent.getStringExtra("PATH");
                    if(!TextUtils.isEmpty(mPath))
                        mCurrentPath = mPath;
                    setPath(mCurrentPath);
                } else {
                    Uri uri = mIntent.getData();
                    if(uri != null){
                        uri.getPath();
                        // Content URIs are resolved through the provider, and any other scheme
                        // uses the URI path as is.
                        if (uri.toString().startsWith("content://")) {
                            mPath = FileOperator.getPathFromUri(getActivity(),uri);
                        } else {
                            mPath = uri.getPath();
                        }
                        // A missing or nonexistent path leaves mCurrentPath unchanged and only
                        // shows the toast.
                        if(!TextUtils.isEmpty(mPath) && new File(mPath).exists()){
                            mCurrentPath = getActualPathFromPath(mPath);
                        } else{
                            Toast.makeText(mActivity,R.string.invalid_shortcut_path,Toast.LENGTH_SHORT).show();
                        }
                    }
                    setPath(mCurrentPath);
                }
            }
        }

            // For local storage, a path outside the selected storage and outside app twins falls
            // back to the item's root.
            if(mDataSourceType == StorageType.TYPE_LOCAL) {
                if(!(isPathInStorage(mCurrentPath, mDataSourceType, mSdCardPath)|| isPathInAppTwins(mCurrentPath,mDataSourceType)))
                    mCurrentPath = item.root;
                // With "/" as separator this yields "/0/".
                mCurrentPath_ID = "/0".concat(File.separator);
            }
        m_iIndex = 0;
        mIndexList.clear();
        // Switching storage abandons any selection in progress.
        if(mOptionMenuState == OptionMenuState.SELECTION){
            setOptionMenuState(OptionMenuState.NORMAL);
            clearCheckedList();
        }
        setPath(mCurrentPath);
        // Refreshing, observer registration and dialog cleanup happen only while this fragment is
        // the visible one.
        if(((FileManagerMain) getActivity()).isCurrentVisible(this)){
            LogTool.d(TAG, "initAndOpenCurrentPath: mCurrentPath=" + mCurrentPath);
            if(mCurrentPath.contains(Constants.DOWNLOAD_DIRECTORY)){
                ((FileManagerMain) getActivity()).setToolBarTitle(9);
                ((FileManagerMain) getActivity()).ToolBarInit(FileManagerMain.TOOLBAR_MODE_CATEGORY_FILE_LIST);
            }
            if(mCurrentPath.contains("/storage/emulated/999")) {
                AppTwinsUtils.setInAppTwins(true);
            }
            beginRefreshTask();
            regContentObserver(item);
            removeStorageSourceDialog();
        }

    }

    /**
     * Counts are reported only when this fragment is the top view.
     */
    private void onItemSelectedChange(){
        FileManagerMain fileManager = (FileManagerMain) getActivity();
        if(fileManager != null && fileManager.isFragmentTopView(this)){
            int argcheckCount= mCheckItemPathList.size();
            int argfileCount = getFileListCount(
                    SpinnerList.getCurrentSpinnerItem());
            if (countListener != null) {
                // The state goes out as its ordinal, for example SELECTION is 1 and DISK is 6.
                countListener.onItemSelectedChange(argcheckCount,
                        argfileCount,mIsSelectAll,mOptionMenuState.ordinal());
            }
        }
    }
    private FragmentListener countListener;
    /**
     * On API 21 and above a themed wrapper is used. Below that, the action bar's themed context is
     * switched to the light device theme.
     */
    private void showShareDialog(final String shareLink) {
        Context ctx = null;
        if(getActivity() != null) {
            if (CDAUtils.getAndroidSDKVerdion() >= 21) {
                ctx = new ContextThemeWrapper(getActivity(),R.style.InLifeTheme);
            } else {
                ctx = getActivity().getActionBar().getThemedContext();
                ctx.setTheme(android
                        .R.style.Theme_DeviceDefault_Light);
            }
        }

        if(ctx != null){
            View view = View.inflate(ctx, R.layout.share_link_dialog, null);
            ListView mListView = (ListView) view.findViewById(R.id.list_view);
            final ShareLinkListAdapter linkListAdapter = new ShareLinkListAdapter(Utils.getShareAppList(getActivity()),getActivity());
            mListView.setAdapter(linkListAdapter);
            final Dialog dialog = new AlertDialog.Builder(ctx).setTitle(R.string.share_link_title).setView(view).create();
            dialog.show();
            // Outside taps do not close the dialog. The back key still can.
            dialog.setCanceledOnTouchOutside(false);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Entries other than the first launch ACTION_SEND on the chosen app's explicit
                    // component. The text is the toast string followed directly by the link, with
                    // no separator.
                    if(position != 0) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        AppInfo appInfo = (AppInfo) linkListAdapter.getItem(position);
                        shareIntent.setComponent(new ComponentName(appInfo.getAppPkgName(), appInfo.getAppLauncherClassName()));
                        shareIntent.setType("text/plain");
                        String share_link_toast = FileListFragment.this.getResources().getString(R.string.share_link_toast);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, share_link_toast + shareLink);
                        // NEW_TASK is set so the share target starts in its own task.
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(shareIntent);
                        dialog.dismiss();
                    }else{
                        // The first entry copies the link to the clipboard
                        ClipboardManager clip = (ClipboardManager)FileListFragment.this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clip.setText(shareLink);
                        dialog.dismiss();
                    }

                }
            });
        }
    }

    /**
     * The menu is cleared first so repeated openings do not stack items. Only SELECTION and DISK
     * inflate anything.
     */
    public void initPopupMenu(android.widget.PopupMenu popup, FihFile file){
        popup.getMenu().clear();
        Menu menu = popup.getMenu();
        switch (mOptionMenuState){
            case SELECTION:
                if (mCheckItemPathList != null) {
                    if (mCheckItemPathList.size() == 0) {
                        popup.getMenuInflater().inflate(
                                R.menu.select_mode_nothing, menu);
                    } else {
                        if (mCheckItemPathList.size() == 0 && mIsSelectAll) {
                            popup.getMenuInflater().inflate(
                                    R.menu.select_mode_nothing, menu);
                        } else {
                            popup.getMenuInflater().inflate(R.menu.selection_option_menu, menu);
                        }
                    }
                }
                break;
            case DISK:
                popup.getMenuInflater().inflate(R.menu.filelist_disk_meun, menu);
                break;
            default:
                LogTool.e(TAG, "invalid option menu state");
                break;
        }

        if(getActivity() != null){
            SpinnerListItem spinner = SpinnerList.getCurrentSpinnerItem();
            // && binds tighter than ||, so this reads as (description present and containing "usb"
            // or the framework OTG string) or (root present and containing "usb"). A null
            // description alone does not skip the check.
            if(spinner.description != null && (spinner.description.toLowerCase().contains("usb") || spinner.description.contains(FileManagerApp.mFrameworkOTGstr)) || spinner.root != null && spinner.root.toLowerCase().contains("usb")) {
                // Returns before any selection items are added and sends the user back to the main
                // page, so the popup stays with only what the switch above inflated.
                if(FileOperator.isBreakOtgOperation(getContext())){
                    ToastUtil.showToast(getActivity(),R.string.fih_file_browser_error_illegal_operation);
                    LogTool.d(TAG,"cancel onClick more because isBreakOtgOperation");
                    ((FileManagerMain)getActivity()).foreBackToMainPage();
                    return;
                }
                FileOperator.getOTGPermission(getActivity(), SpinnerList.getCurrentSpinnerItem().root);
            }
        }

        if( OptionMenuState.SELECTION == mOptionMenuState){
            if(mDataSourceType == StorageType.TYPE_LOCAL) {
                // The audio scan runs only for more than 10 selected items when select-all is off.
                // It stops at the first audio item and reports through mShowAddPlayListHandler
                // with message 4353.
                if( !mIsSelectAll && mCheckItemPathList != null && mCheckItemPathList.size() >10){
                    new Thread(){
                        @Override
                        public void run() {
                            boolean showAddPlayList = false;
                            for(int i=0;i<mCheckItemPathList.size();i++){
                                showAddPlayList = isAudioItem(getActivity(),mCheckItemPathList.get(i));
                                if(showAddPlayList) break;
                            }
                            if(showAddPlayList){
                                mShowAddPlayListHandler.sendEmptyMessage(4353);
                            }
                        }
                    }.start();
                }
                // The menu is built immediately. Any add-to-playlist result from the background
                // scan arrives later through the handler.
                MenuHelper.SelectMode_Local_All(getActivity(), menu, mCurrentPath, mIsSelectAll, mCheckItemPathList, mCheckItemFihFileList, mDataSourceType);
            }else if(mDataSourceType == StorageType.TYPE_FAVORITE) {
                MenuHelper.SelectMode_MyFavorite_All(getActivity(), menu, mIsSelectAll, mFavoritePathList, mCheckItemFihFileList);
            }
        }
    }
    public void initAppBarOptionMenu(android.widget.PopupMenu popup, FihFile file){
        popup.getMenu().clear();
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.option_menu_right_top, menu);
        MenuHelper.NoSelectMode_Main_Page_AppBar(getActivity(), menu);
    }
    @Override
    public void OnItemLongClick(View v, int position, long id) {
        // A long click always enters selection mode, even when the click is then ignored as a
        // repeat.
        mOptionMenuState = OptionMenuState.SELECTION;
        FihFile file = (FihFile) getAdapter().getItem(position);
        if (mCheckItemPathList != null) {
            // Only the first selected item is refreshed and kept in mFihFile.
            if (mCheckItemPathList.size() == 0) {
                mFihFile = (FihFile) getAdapter().getItem(position);
                mFihFile = getRefreshFileInfo(mFihFile);
            }
        }

        long currenttime = System.currentTimeMillis();
        // Ignore repeated long clicks on the same item within 500 ms
        if (mOldFile != null && file.toString().equals(mOldFile.toString()) && currenttime - mOldTime < 500) {
            // The time and file are still updated on a skipped click. A steady stream of repeats
            // on one item, each under 500 ms apart, keeps being ignored.
            mOldFile = file;
            mOldTime = currenttime;
            return;
        }

        mOldFile = file;
        mOldTime = currenttime;

        String path = null;
        SpinnerListItem curItem = SpinnerList.getCurrentSpinnerItem();
        // The selection key is the file path for local storage and the favorite ID for favorites.
        // Any other type leaves it null.
        if (curItem.type == StorageType.TYPE_LOCAL )
            path = file.mPath;
        else if(curItem.type == StorageType.TYPE_FAVORITE) {
            path = String.valueOf(file.mCustFileColumns.mFavoriteID);
        }
        // A long click toggles the item in or out of the selection.
        boolean isExist = containIDinCheckIDList(path);
        if ( isExist) {
            removeItemFromCheckList(path, file);
        } else {
            addItemToCheckItemIDList(path, file);
            // Select-all is set once the selection covers every adapter entry, for example 12 of
            // 12.
            if(getAdapter().getCount() == mCheckItemPathList.size()){
                mIsSelectAll = true;
            }
        }
        ((FilesAdapter)getAdapter()).setAdapterOptionMenuState(mOptionMenuState);
        onItemSelectedChange();
        changeMenuState();
    }

	public void copyFile() {
        // Favorites span storages, so the spinner is pointed at the first selected item's storage
        // before a destination is chosen.
        if (this.mDataSourceType == StorageType.TYPE_FAVORITE) {
            setSpinnerCurFileItem();
        }
		mCopyState = CopyState.COPY;
		selectPath(1, 1);
	}

	public void deleteFile() {
        SpinnerListItem spinner = SpinnerList.getCurrentSpinnerItem();
        // doDelete works on a snapshot, so later changes to the checked list do not affect it.
        ArrayList<String> checkedList = new ArrayList<String>(getCheckedList());
        if(getActivity() != null){
            if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                //Delete my favorite files
                doDelete(spinner, getFavoriteCheckedList());
            } else {
                doDelete(spinner, checkedList);
            }
        }
	}
	private void setSpinnerCurFileItem() {
		// Only the first selected favorite decides which storage becomes current. An empty
		// selection leaves it unchanged.
		ArrayList<String> selectedList = new ArrayList<String>(getSelectedFileList());
        FavoriteItem firstfavoriteItem = null;
        if(selectedList.size() > 0){
    		firstfavoriteItem = FavoriteDBUtil.MyFavorite.getFileListCheckID(getActivity(), selectedList.get(0));
        }
		if(firstfavoriteItem != null)
			Utils.setCurrentItemTo(firstfavoriteItem.mFType, firstfavoriteItem.mFName);
	}

    public void changeMenuState(){
        if(getActivity() != null) {
            if (OptionMenuState.NORMAL == mOptionMenuState) {
                if (mDataSourceType == StorageType.TYPE_LOCAL) {

                } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    if (mCheckItemPathList != null) {
                    }
                }
            }
            if (OptionMenuState.SELECTION == mOptionMenuState) {
                if (mDataSourceType == StorageType.TYPE_LOCAL) {
                    if (mCheckItemPathList != null) {
                        boolean isNeedShowShareMenu = true;
                        // Share is offered only when every selected entry is an existing
                        // non-directory. An empty selection leaves the flag true.
                        if (mCheckItemPathList != null && mCheckItemPathList.size() > 0) {
                            for (int i = 0; i < mCheckItemPathList.size(); i++) {
                                File f = new File(mCheckItemPathList.get(i));
                                // Relies on mCheckItemFihFileList being index-aligned with
                                // mCheckItemPathList. Index i must describe the same item in both
                                // lists. An mIsExists of 0 hides Share.
                                if (f.isDirectory() || mCheckItemFihFileList.get(i).mCustFileColumns.mIsExists == 0) {
                                    isNeedShowShareMenu = false;
                                    break;
                                }
                            }
                        }
                        ((FileManagerMain) getActivity()).setMenuForLocalSelection(isNeedShowShareMenu);
                    }
                } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    if (mFavoritePathList != null) {
                        boolean isNeedShowShareMenu = true;
                        if (mFavoritePathList != null && mFavoritePathList.size() > 0) {
                            for (int i = 0; i < mFavoritePathList.size(); i++) {
                                File f = new File(mFavoritePathList.get(i));
                                // For favorites only directories hide Share. Existence is not
                                // checked here.
                                if (f.isDirectory()) {
                                    isNeedShowShareMenu = false;
                                    break;
                                }
                            }
                        }
                        ((FileManagerMain) getActivity()).setMenuForLocalFavoriteSelection(isNeedShowShareMenu, MenuHelper.isSameVolumeAndExists(getActivity(), mCheckItemFihFileList));
                    }
                }
            }
        }
    }
    public void initOptionMenu(Menu menu) {
        if(getActivity() != null) {
            if (OptionMenuState.NORMAL == mOptionMenuState) {
                if (mDataSourceType == StorageType.TYPE_LOCAL) {
                    MenuHelper.NoSelectMode_Local_All(getActivity(), menu,
                            getListGridMode());
                } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    MenuHelper.NoSelectMode_MyFavorite_All(getActivity(), menu);
                }
            }
            if (OptionMenuState.SELECTION == mOptionMenuState) {
                if (mDataSourceType == StorageType.TYPE_LOCAL) {
                    if (!mIsSelectAll && mCheckItemPathList != null && mCheckItemPathList.size() > 10) {
                        new Thread() {
                            @Override
                            public void run() {
                                boolean showAddPlayList = false;
                                for (int i = 0; i < mCheckItemPathList.size(); i++) {
                                    showAddPlayList = isAudioItem(getActivity(), mCheckItemPathList.get(i));
                                    if (showAddPlayList) break;
                                }
                                if (showAddPlayList) {
                                    mShowAddPlayListHandler.sendEmptyMessage(4353);
                                }
                            }
                        }.start();
                    }
                    MenuHelper.SelectMode_Local_All(getActivity(), menu, mCurrentPath, mIsSelectAll, mCheckItemPathList, mCheckItemFihFileList, mDataSourceType);
                } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    MenuHelper.SelectMode_MyFavorite_All(getActivity(), menu, mIsSelectAll, mFavoritePathList, mCheckItemFihFileList);
                }
            }
        }
    }
    public void setDataSourceType(StorageType sourceType) {
        LogTool.d(TAG, "setDataSourceType: sourceType=" + sourceType);
        mDataSourceType = sourceType;
    }
    public StorageType getDataSourceType() {
        return mDataSourceType;
    }


    // Clears the dialog's private mShowing flag so the following dismiss() leaves it open
    private void show(DialogInterface dialog){
        Field field = null;
        try {
            // The field is looked up on the dialog's direct superclass only, so the dialog must
            // directly extend the class that declares mShowing. Otherwise NoSuchFieldException is
            // caught and printed, and dismiss() is never reached.
            field = dialog.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, false);
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // Restores the dialog's private mShowing flag so dismiss() really closes it
    private void dismiss(DialogInterface dialog){
        Field field = null;
        try {
            field = dialog.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, true);
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void addToPlayList(ArrayList<String> listPath){
        Intent playlistChooser = new Intent();
        playlistChooser.setClass(getActivity(), PlayListChooserActivity.class);
        playlistChooser.putStringArrayListExtra("PLAYLISTS_SOURCE_PATH", listPath);
        // The result comes back to onActivityResult with request code 8729.
        startActivityForResult(playlistChooser, 8729);
    }
    private void showStorageSourceDialog(){

        // Only local storages are offered as sources.
        List<SpinnerListItem> spinnerList = new ArrayList<SpinnerListItem>();
        List<SpinnerListItem> spinnerListItems = SpinnerList.getSpinnerListItems();
        spinnerList.clear();
        for(int i = 0; i < spinnerListItems.size(); i++){
            SpinnerListItem item = spinnerListItems.get(i);
            if (item.type == StorageType.TYPE_LOCAL) {
                spinnerList.add(item);
            }
        }
        // Each call builds a new dialog. removeStorageSourceDialog dismisses only the most recent
        // one.
        mStorageSourceDialog = new StorageSourceDialog(getActivity());
        mStorageSourceDialog.addSourceDialog(mSelectHandler, spinnerList);
    }
    private void removeStorageSourceDialog(){
        if(mStorageSourceDialog != null) {
            mStorageSourceDialog.dismissSourceDialog();
        }
    }
    private void showRemoveFavoriteDialog(Context context,FihFile fihfile){
        ShowRemoveFavoriteDialog dialog = new ShowRemoveFavoriteDialog(getActivity());
        dialog.showRemoveDialog(mUpdateFileListHandler, fihfile);
    }
    /**
     * Items pinned with SHOW_AS_ACTION_ALWAYS stay on the action bar: delete, move and share in
     * selection, and sort, search, copy and delete in normal mode.
     */
    public void myCreateOptionsMenu(Menu menu, MenuInflater inflater){
        switch (mOptionMenuState) {
		case SELECTION:
			if (mCheckItemPathList != null) {
			    if (mCheckItemPathList.size() == 0) {
					inflater.inflate(R.menu.select_mode_nothing, menu);
			    } else {
			        if (mCheckItemPathList.size() == 0 && mIsSelectAll) {
						inflater.inflate(R.menu.select_mode_nothing, menu);
			        } else {
						inflater.inflate(R.menu.selection_option_menu,menu);
						for (int j = 0; j < menu.size(); j++) {
				            MenuItem item = menu.getItem(j);
				            if(item.getItemId() == R.id.delete
				                || item.getItemId() == R.id.move
				                || item.getItemId() == R.id.share){
				                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
				            }
				        }
			        }
			    }
			}
			break;
		case NORMAL:
			inflater.inflate(R.menu.normal_option_menu, menu);
            for (int j = 0; j < menu.size(); j++) {
                MenuItem item = menu.getItem(j);
                if((item.getItemId() == R.id.sort
                        ||item.getItemId() == R.id.search
                        ||item.getItemId() == R.id.copy
                        || item.getItemId() == R.id.delete
                        )){
                    item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }

			break;
		default:
			LogTool.e(TAG, "invalid option menu state");
			break;
		}

        // This runs for every state, even those that inflated nothing, so state-specific items are
        // adjusted after inflation.
        initOptionMenu(menu);

    }
    /**
     * Always true, so the menu is always shown.
     */
    public boolean myPrepareOptionsMenu(Menu menu){
        return true;
    }
}
