/*
 * Lets the user browse storage folders and pick one as a destination, which is handed back to the
 * calling activity as a result. Navigation goes through openDirectory, which records the path,
 * calls setPath and, if the fragment is visible, starts a LocalRefreshTask on the serial executor;
 * the task lists non-hidden entries off the main thread and endRefreshTask fills, sorts and
 * scrolls the FilesAdapter using the positions stacked in mIndexList. A spinner broadcast re-roots
 * the view through initAndOpenCurrentPath, while the media-store observer and onResume's
 * RefreshFileListTask request reloads through UpdateFileListHandler. selectFiles turns the current
 * folder and the storage permission types into a result Intent, and may first send the user to a
 * document-tree picker whose answer arrives in onActivityResult. The current path is a static
 * field, so every instance shares it.
 */
package com.melrolia.filemanager.selectpath;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.filemanager.DeleteDialog;
import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.FileOperator;
import com.melrolia.filemanager.FragmentListener;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.SelectPathSpinnerList;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.filescanner.FileDataBase;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileSortHelper;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.MimeTypeResource;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.filemanager.widget.CustomDialog;
import com.melrolia.lanclient.LanDeviceUtil;
import com.melrolia.lanclient.LanStorageInfo;
import com.melrolia.log.MyLog;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance takes its index and operation type from its arguments in onAttach; mFileOptionType
 * decides whether the new-folder item shows (values of 1 or more) and which branch selectFiles
 * uses to build its result.
 */
public class SelectPathFragment extends ListFragment {
    // ===========================================================
    // Constants
    // ===========================================================

    private static final String TAG = "SelectPathFragment";

    // ===========================================================
    // Fields
    // ===========================================================
    
    private final String SAVED_INDEX_ARRAY_KEY = "SAVED_INDEX";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onActivityCreated; the menu
     * state is stored under the literal key SAVED_OPTION_STATE instead.
     */
    private final String SAVED_CUR_PATH_KEY = "SAVED_CUR_PATH";
    private final String SAVED_CHECKID_KEY = "SAVED_CHECKID_LIST";
    
    /**
     * Read from FRAGMENT_INDEX_KEY in onAttach, staying 0 when there are no arguments, and passed
     * to the FragmentListener on both attach and detach so the activity can match the two calls.
     */
    private int mFragmentIndex = 0;
    private FileOperator mFileOperator;
    private FileSortHelper mFileSortHelper;
    private MediaContentObserver mFileContentObserver;
    private ProgressDialog mFileLoaderPrgDialog;
    private Activity mActivity;
    /**
     * Message codes handled by UpdateFileListHandler; FILELIST_MSG_SHOW_PROGRESS is sent by
     * showLoaderDialogTsk one second after a load starts.
     */
    private FileManagerApp mMyAP;
    public static final int FILELIST_MSG_UPDATE = 1;
    public static final int FILELIST_MSG_SHOW_PROGRESS = 2;
    private Handler mUpdateFileListHandler;
    private Locale mLocale;
    /**
     * List position to scroll to after the next load finishes: set to 0 when a folder is entered,
     * and restored from mIndexList when going back up or jumping to an ancestor.
     */
    private int m_iIndex = 0;
    /**
     * Stack of clicked positions, one entry per folder level entered below the storage root.
     * Clicking position 3 at the root and then position 5 in that folder gives [3, 5]; pressing
     * back pops 5, so the parent list reopens scrolled to its fifth item.
     */
    private ArrayList<Integer> mIndexList = new ArrayList<Integer>();
    /**
     * Static, so the value outlives this fragment and is seen by any other instance; onCreate
     * resets it to an empty string so a path left by an earlier instance is not reused.
     */
    private static String mCurrentPath = null;
    /**
     * Passed back as FETCH_FOLDER_FETCH_PATH_KEY2 in the result and used as the parent id when a
     * cloud folder is created.
     */
    private static long mCurrentPath_ID = 0;
    /**
     * Root of the current storage entry; onBackPressed stops climbing when the current path equals
     * it.
     */
    private static String mSdCardPath = null;
    /**
     * Paths of the checked items. All access goes through the helpers below, which synchronize on
     * this list object, and its contents are saved and restored with the instance state.
     */
    private ArrayList<String> mCheckItemPathList = new ArrayList<String>();
    private StorageType mDataSourceType =  StorageType.TYPE_LOCAL;
    
    /**
     * True from showLoaderProgressDialogThread until dismissLoaderProgressDialog; while it is set,
     * onBackPressed returns false without moving, and the delayed progress dialog is only shown if
     * it is still set.
     */
    private boolean m_bFilesLoading = false;
    /**
     * Name of a folder just created; endRefreshTask looks for it in the new list, scrolls there
     * and then resets it along with newFilePosition.
     */
    private String mNewFileName = null;//for create new file
    private int newFilePosition = -1;

    /**
     * 0 returns the folder itself as a Uri; 1 and 4 check only the destination's permission; 2
     * checks the source and then the destination. Values of 1 or more also make the new-folder
     * menu item visible.
     */
    private int mFileOptionType = 0;
    /**
     * onActivityResult forwards an OK result carrying data under this request code straight to the
     * caller and finishes the activity.
     */
    private final int REQ_CODE_CROP_IMG = 1;
    /**
     * Created once on first use and reused, so repeated taps re-show the same toast instead of
     * stacking new ones.
     */
    private Toast mNoPermissionToast = null;
    
	/**
	 * Receives PATH_SELECT_SPINNER_ITEM_SELECTED_CHANGE through LocalBroadcastManager when the
	 * user picks another storage entry; it is registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast can arrive after the fragment has lost its activity; then it is only
            // logged, since clearAdapter and the reload need the activity and views.
            if(getActivity() == null){
            	LogTool.e(TAG, "FileSelectFragment has been destroyed when received DataSource Broadcast!!");
            }else {
                //delete all the cache & view
                int spinnerCurPos = -1;
                SpinnerListItem item = null;
                
                // Emptying the adapter first keeps the old storage's entries from showing while
                // the new one loads.
                clearAdapter();

                Bundle extras = intent.getExtras();
                if(extras != null){
                    spinnerCurPos = extras.getInt("SPINNERLIST_CUR_POSITION");
                    // The position from extras is used only when it lies in the list's range.
                    // Bundle.getInt returns 0 for a missing key, so extras without
                    // SPINNERLIST_CUR_POSITION select item 0 when the list is not empty; an
                    // out-of-range value such as -1 falls back to the current item.
                    if( spinnerCurPos >= 0 && spinnerCurPos < SelectPathSpinnerList.getCount()){
                        item = SelectPathSpinnerList.getSpinnerListItem(spinnerCurPos);
                    }else{
                        item = SelectPathSpinnerList.getCurrentSpinnerItem();
                    }
                }else{
                    item = SelectPathSpinnerList.getCurrentSpinnerItem();
                }
                // Re-roots the fragment on the chosen storage and starts a fresh load and observer
                // registration.
                initAndOpenCurrentPath(item);
            }
            
        }
        
    };

    /**
     * Only DISK_COPY inflates a menu resource; SELECTION is dropped back to NORMAL whenever the
     * folder changes, and the state is saved by its ordinal.
     */
    private static enum OptionMenuState{
    	NORMAL,
        SELECTION,
        DISK_COPY,
    };

	private OptionMenuState mOptionMenuState = OptionMenuState.NORMAL;
	
	/**
	 * Set in RefreshFileListTask's constructor on the main thread and cleared when the task
	 * finishes or is cancelled, so startRefreshTask never queues a second change check while one
	 * is pending.
	 */
	private boolean m_bDoRefreshTask = false;
    CustomDialog mNoPermissionTip = null;

    // ===========================================================
    // Methods
    // ===========================================================
    @Override
    public void onListItemClick(View v, int position, long id) {       
        // Only folders and disks open; taps on plain files do nothing here.
        FihFile f = (FihFile) getAdapter().getItem(position);
        if (f.mIsFolder || f.mIsDisk) {
            // The folder being entered opens scrolled to the top, while the tapped position is
            // pushed so back can return to it.
            m_iIndex = 0;
            mIndexList.add(position);
            openDirectory(f.mPath);
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean ret = true;
        // While a load is running back is swallowed and the path stays as it is, so a second load
        // cannot start on top of the first.
        if (m_bFilesLoading) {
            ret = false;
        }else if ((!StorageVolumeUtil.isMountPoint(mCurrentPath) && mCurrentPath != null && (!mCurrentPath.equals(mSdCardPath)))) {
            if (!mIndexList.isEmpty()) {
                // The stack can be empty, for example after a jump through onPathChanged; m_iIndex
                // then keeps its old value.
                m_iIndex = mIndexList.remove(mIndexList.size() - 1);
            }
            // For "/a/b/c" the parent is "/a/b"; a null parent makes openDirectory fall back to
            // the storage root.
            String path = new File(mCurrentPath).getParent();
            openDirectory(path);
            ret = false;
        }
        return ret;
    }

    @Override
    public void onPathChanged(String path) {
    	LogTool.d(TAG, "onPathChanged path = "+path);
		// A trailing separator is stripped except from "/" itself, so "/a/b/" becomes "/a/b" and
		// level counting in getPathLevel is not thrown off.
		if(path.endsWith(File.separator) && path.length()>1){
			path = path.substring(0, path.length()-1);
		}
		// The stack is trimmed to the target depth and the entry at that depth becomes the scroll
		// position. With [3, 5, 7] and a path one level below the root, index 2 is removed, then
		// m_iIndex takes 5 and the stack is [3]; jumping to the root from [3, 5, 7] leaves [] and
		// scrolls to 3.
		int iLevel = getPathLevel(path);
		if(iLevel >= 0){
			if(mIndexList!=null && mIndexList.size() > 0){
				for(int i=mIndexList.size()-1;i>iLevel;i--){
					mIndexList.remove(i);
				}
				if(iLevel < mIndexList.size()){
					m_iIndex = mIndexList.remove(iLevel);
				}else{
					// The stack is shorter than the target level, so no saved position exists and
					// the folder opens at the top.
					mIndexList.clear();
					m_iIndex = 0;
				}					
			}			
		}else{
			// A negative level gives no usable position, so both stack and index are reset.
			mIndexList.clear();
			m_iIndex = 0;
		}
        openDirectory(path);
    }
    

    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
        Bundle args = getArguments();
        // Kept for the thumbnail memory cache used by FilesAdapter.
        mMyAP = (FileManagerApp) activity.getApplication();
        if (args != null) {
            mFragmentIndex = args.getInt("FRAGMENT_INDEX_KEY");
            mFileOptionType = args.getInt("FRAGMENT_FILE_OPERATION_TYPE_KEY");
        }
        
        // The host activity must implement FragmentListener or this cast throws
        // ClassCastException.
        FragmentListener listener = (FragmentListener) activity;
        listener.onFragmentAttach(this, mFragmentIndex);
        initFragment(activity);
        // The handler holds only a weak reference to the activity, and the media observer posts
        // its change messages through it.
        mUpdateFileListHandler = new UpdateFileListHandler(getActivity());
        mFileContentObserver = new MediaContentObserver(mUpdateFileListHandler);
    }
        
    /**
     * mActivity is assigned before initLoaderProgressDialog, which builds nothing when mActivity
     * is null.
     */
    private void initFragment(Activity activity) {
        mActivity = activity;
        mFileOperator = new FileOperator(activity);
        mFileSortHelper = new FileSortHelper();
        initLoaderProgressDialog();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // The locale is read once and applied to every later sort in sortCurrentList.
        mLocale = getResources().getConfiguration().locale;
        // An empty path fails the root check in onActivityCreated (it becomes just the separator),
        // so a fresh start opens at the storage root unless saved state supplies a path.
        mCurrentPath = "";
		// Registered here and unregistered in onDestroy so the receiver lives as long as the
		// fragment.
		regDataSourceChangedReceiver();
		//check permission
		RequestStoragePermission();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // invoked.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
        // Saved state restores the stack, path, checked paths and menu state before the path is
        // validated below.
        if (savedInstanceState != null) {
            mIndexList = savedInstanceState.getIntegerArrayList(SAVED_INDEX_ARRAY_KEY);
            mCurrentPath = savedInstanceState.getString(SAVED_CUR_PATH_KEY);
            ArrayList<String> savedFilesList = savedInstanceState.getStringArrayList(SAVED_CHECKID_KEY);
            addList2CheckedList(savedFilesList);
			// Any non-NORMAL ordinal, DISK_COPY included, comes back as SELECTION, then drops to
			// NORMAL if no checked paths survived or if a saved root is present and differs from
			// the current storage root; a missing or empty saved root keeps the selection.
			int optindex = savedInstanceState.getInt("SAVED_OPTION_STATE");
			if(optindex == OptionMenuState.NORMAL.ordinal()){
				mOptionMenuState = OptionMenuState.NORMAL;
			}else{
				mOptionMenuState = OptionMenuState.SELECTION;
				if(isSelectedFileListEmpty()){
				    mOptionMenuState = OptionMenuState.NORMAL;
				}else {
				    // Failure to read the spinner item is only logged, leaving the restored state
				    // as it is.
				    try{
				        SpinnerListItem item = SelectPathSpinnerList.getCurrentSpinnerItem();
		                String root = item.root;
		                String savedRoot = savedInstanceState.getString("SAVED_CUR_ROOT");
		                if(!TextUtils.isEmpty(savedRoot)){
		                    if(!root.equals(savedRoot)){
		                        mOptionMenuState = OptionMenuState.NORMAL;
		                        clearCheckedList();
		                    }
		                }
				    }catch(Exception e){
				        MyLog.custException(TAG, "", e);
				    }
				}
			}
        }
        
        // The current storage entry sets the data source type and root; a restored path outside
        // that root is replaced by the root.
        try{
            SpinnerListItem item = SelectPathSpinnerList.getCurrentSpinnerItem();
            mDataSourceType = item.type;
            mSdCardPath = item.root;
            // mCurrentPath can be restored from the saved UI state
            if (mCurrentPath == null)
                mCurrentPath = item.root;
            //check mCurrentPath is invalid
            String strPath = mCurrentPath + File.separator;
            // Appending the separator to both sides makes the prefix test match whole folder
            // names: with root "/x/sd", "/x/sd/a/" passes and "/x/sd1/" does not.
            String rootPath = mSdCardPath + File.separator;
            if(!strPath.startsWith(rootPath)){
            	mCurrentPath = mSdCardPath;
            }
            // Any exception from the spinner lookup or path check is logged and leaves the
            // previous values in place.
            setPath(mCurrentPath,mFileOptionType);
        }catch(Exception e){
            MyLog.custException(TAG, "", e);
        }
        
        // The adapter must exist before clearAdapter, endRefreshTask or isFilesListChanged use it.
        FilesAdapter adapter = new FilesAdapter(mActivity);
        setAdapter(adapter);

        // With a single storage entry the list loads at once; otherwise the first load comes from
        // the spinner broadcast or from the change check started in onResume.
        if(SelectPathSpinnerList.getCount() == 1){
            initAndOpenCurrentPath(SelectPathSpinnerList.getCurrentSpinnerItem());
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved lists are the live field objects; they are restored in onActivityCreated under
        // the same keys.
        outState.putIntegerArrayList(SAVED_INDEX_ARRAY_KEY, mIndexList);
        outState.putString(SAVED_CUR_PATH_KEY, mCurrentPath);
        outState.putStringArrayList(SAVED_CHECKID_KEY, mCheckItemPathList);
        // Stored as an ordinal and decoded by comparing with NORMAL.ordinal() on restore.
        outState.putInt("SAVED_OPTION_STATE", mOptionMenuState.ordinal());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * On each resume with storage write permission granted, a background check decides whether the
     * list needs reloading, rather than reloading unconditionally.
     */
    @Override
    public void onResume() {
        super.onResume();
		//check permission
		if(ContextCompat.checkSelfPermission(mActivity,Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED){
			startRefreshTask();
		}
    }    

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    } 
    
    @Override
    public void onDestroy() {
        // The receiver is removed before super.onDestroy while getActivity is still used to reach
        // LocalBroadcastManager.
        unregDataSourceChangedReceiver();
        super.onDestroy();
    }    
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Detach tears down in order: observer, listener notification, progress dialog, and
        // finally the references and pending handler messages.
        unregContentObserver();
        FragmentListener listener = (FragmentListener)getActivity();
        listener.onFragmentDetach(this, mFragmentIndex);
        dismissLoaderProgressDialog();
        mActivity = null;
        mFileContentObserver = null;
        mListView = null;
        // Drops every queued message and runnable, including the one-second delayed reload and any
        // posted error toast, so none of them run after detach.
        mUpdateFileListHandler.removeCallbacksAndMessages(null);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// NORMAL and SELECTION inflate nothing here; onPrepareOptionsMenu therefore null-checks
    	// the new-folder item.
    	switch(mOptionMenuState){
    	case NORMAL:
    		break;
    	case DISK_COPY:
    		inflater.inflate(R.menu.filelist_disk_copy_meun, menu);
    		break;
    	default:
			break;
    	}
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	// The new-folder item is shown for operation types of 1 or more, except in DISK_COPY.
    	if( (OptionMenuState.DISK_COPY != mOptionMenuState)
    	        && mFileOptionType >= 1){
    		MenuItem item = menu.findItem(R.id.newFolder);
    		if(item != null)
    			item.setVisible(true);
    	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.newFolder:
            	// Any other item id returns true without action.
            	ret = handleNewFolder();
                break;
            default:
                break;
        }
        return ret;
    }
    
    /**
     * Returns false only when there is no current storage entry. Local USB or OTG storage needs
     * access granted first; if it is missing, a document-tree dialog is shown and onActivityResult
     * calls doNewFolder under REQ_ADD_OTG_FILE once a tree is picked.
     */
    public boolean handleNewFolder(){
        if (getActivity() == null) return true;
        if (mDataSourceType == StorageType.TYPE_LOCAL){
            SpinnerListItem spinerItem = SelectPathSpinnerList.getCurrentSpinnerItem();
            if(spinerItem == null){
                return false;
            }
            // An entry counts as USB storage when its description contains "usb" in any letter
            // case or the framework's OTG string.
            if (spinerItem.description != null && (spinerItem.description.toLowerCase().contains("usb")
                    || spinerItem.description.contains(FileManagerApp.mFrameworkOTGstr))) {
                if (FileOperator.getOTGPermission(getActivity(), spinerItem.root)) {
                    doNewFolder();
                } else {
                    DeleteDialog deleteDialog = new DeleteDialog();
                    deleteDialog.getDocumentFileUriDialog(mActivity, this,
                            Constants.REQ_ADD_OTG_FILE,
                            Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
                }
            }else{
                doNewFolder();
            }
        }else {
            doNewFolder();
        }
        return true;
    }
    
    /**
     * Public entry point for the host activity's confirm action.
     */
    public void doSelectFiles(){
        selectFiles();
    }
    
    /**
     * Resets the empty views and hides the progress view, then empties the adapter; the adapter
     * must already be set, as it is after onActivityCreated.
     */
    private void clearAdapter(){
        View v = getView();
        if(v != null){
            LinearLayout ll = (LinearLayout) v.findViewById(R.id.empty_filelist_select);
            v.findViewById(R.id.selectfile_no_sdcard);
            View spv = v.findViewById(R.id.selectfile_progress);
            spv.setVisibility(View.GONE);
            AbsListView list = (ListView) v.findViewById(R.id.selectfile_list_view);
            list.setEmptyView(ll);
            AbsListView grid = (GridView) v.findViewById(R.id.selectfile_grid_view);
            grid.setEmptyView(ll);
        }

        FilesAdapter adapter = (FilesAdapter) getAdapter();
        adapter.setData(null);
        adapter.notifyDataSetChanged(); 
    }
    
    /**
     * Each helper below locks the list itself, matching the lock resetOptionState takes on the
     * same object.
     */
    private boolean containIDinCheckIDList(String id){        
        synchronized (mCheckItemPathList) {
            return mCheckItemPathList.contains(id);
        }
    }
    
    private void addItemToCheckItemIDList(String id){
        synchronized (mCheckItemPathList) {
            mCheckItemPathList.add(id);
        }
    }
    
    private void removeItemFromCheckList(String id){
        synchronized (mCheckItemPathList) {
            mCheckItemPathList.remove(id);
        }
    }
    
    private void clearCheckedList(){
        synchronized (mCheckItemPathList) {
            mCheckItemPathList.clear();
        }
    }
    
    private int getCheckItemIDListSize(){
        synchronized (mCheckItemPathList) {
            return mCheckItemPathList.size();
        }
    }

	/**
	 * Hands out the field itself rather than a copy, so callers must lock it themselves before
	 * iterating, as resetOptionState does.
	 */
	private ArrayList<String> getCheckedList(){
		synchronized (mCheckItemPathList) {
            return mCheckItemPathList;
        }
	}
    
    /**
     * Replaces the whole selection; a null list leaves it empty.
     */
    private void addList2CheckedList(ArrayList<String> list){
        synchronized (mCheckItemPathList) {
            mCheckItemPathList.clear();
            if(list != null){
                mCheckItemPathList.addAll(list);
            }
        }
    }
    
    private boolean isSelectedFileListEmpty(){
        synchronized (mCheckItemPathList) {
            return mCheckItemPathList.isEmpty();
        }
    }
    
    /**
     * Same object as the internal list, so changes by the caller show up in this fragment's
     * selection.
     */
    public ArrayList<String> getSelectedFileList(){
        return getCheckedList();
    }
    
    public void clearSelection(){
        clearCheckedList();
    }
    
    /**
     * Toggles the item's path in the selection and returns the new state: true when it was just
     * added, false when removed.
     */
    public boolean onCheckItem(FihFile f, View v) {
        boolean checked = false;
        if (containIDinCheckIDList(f.mCustFileColumns.mPath)) {
            removeItemFromCheckList(f.mCustFileColumns.mPath);
            checked = false;
        } else {
            addItemToCheckItemIDList(f.mCustFileColumns.mPath);
            checked = true;
        }
        return checked;
    }
    
    /**
     * The menu is rebuilt only when the state really changes; an attached activity is required.
     */
    private void setOptionMenuState(OptionMenuState state){
    	if (mOptionMenuState != state){
    		mOptionMenuState = state;
    		getActivity().invalidateOptionsMenu();
    	}
    }

    /**
     * Skipped while an earlier check is pending; the check runs on the serial executor, the same
     * one the loads use.
     */
    private void startRefreshTask(){
        if(!m_bDoRefreshTask){
            new RefreshFileListTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, null);
        }
    }
    /**
     * Reload requests made while the fragment is not visible are dropped.
     */
    private void FileListResetLoader() {
    	if(isVisible()){
    		beginRefreshTask();
    	}
    }
    
    /**
     * The loading flag and delayed dialog start before the task; the task captures the current
     * storage entry and path at this moment, and the serial executor makes loads finish in the
     * order started.
     */
    private void beginRefreshTask() {
    	showLoaderProgressDialogThread();
        new LocalRefreshTask(SelectPathSpinnerList.getCurrentSpinnerItem(),getActivity())
        .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{mCurrentPath});
  }
    
    /**
     * Runs on the main thread with the loaded entries; the adapter must be filled and sorted
     * before any scroll position is applied.
     */
    private void endRefreshTask(List<FihFile> data){
        
        // Also clears m_bFilesLoading, so a pending delayed dialog will not appear.
        dismissLoaderProgressDialog();

        View v = getView();
        if(v != null){
            LinearLayout ll = (LinearLayout) v.findViewById(R.id.empty_filelist_select);
            v.findViewById(R.id.selectfile_no_sdcard);
            View spv = v.findViewById(R.id.selectfile_progress);
            spv.setVisibility(View.GONE);
            ListView list = (ListView) v.findViewById(R.id.selectfile_list_view);
            list.setEmptyView(ll);
            GridView grid = (GridView) v.findViewById(R.id.selectfile_grid_view);
            grid.setEmptyView(ll);
        }
        
        if(getActivity() != null){
        	// Because the field is set first, setOptionMenuState sees no change; the menu is
        	// rebuilt by the invalidateOptionsMenu call at the end instead.
        	mOptionMenuState = OptionMenuState.NORMAL;
            setOptionMenuState(mOptionMenuState);
        }
        FilesAdapter adapter = (FilesAdapter) getAdapter();
        if(adapter != null){
            adapter.setData(data);
            sortCurrentList(mFileSortHelper);
            adapter.notifyDataSetChanged();
            setPosition(m_iIndex);
        }
        // The name match is exact and case-sensitive, and the last match wins.
        if(mNewFileName != null){
            for(int i = 0; i < adapter.getCount(); i++){
                if(mNewFileName.equals(adapter.getItem(i).mName)){
                    newFilePosition = i;
                }
            }
        }
        // If "New folder1" sorts to position 4, the list scrolls to 4, that becomes the remembered
        // index, and the marker is reset so later loads use m_iIndex again.
        if(newFilePosition != -1){
            setPosition(newFilePosition);
            m_iIndex = newFilePosition;
            mNewFileName = null;
            newFilePosition = -1;
        }else{
            setPosition(m_iIndex);
        }
        if(getActivity() != null){
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * The locale is applied before the comparator is taken so name order follows the device
     * language; ArrayAdapter.sort also notifies the list.
     */
    public void sortCurrentList(FileSortHelper sort){
        FilesAdapter adapter = (FilesAdapter) getAdapter();
        if(adapter != null){
            if(mLocale != null){
                sort.setCurLocale(mLocale);
            }
            adapter.sort(sort.getComparator());
        }
    }
    
    /**
     * Built once per attach; touches outside do not dismiss it, and its cancel listener does
     * nothing, so cancelling only hides the dialog while the load carries on.
     */
    private void initLoaderProgressDialog() {
        if(mActivity != null){
            mFileLoaderPrgDialog = new ProgressDialog(mActivity, R.style.CustomProgressDialogTheme);
            mFileLoaderPrgDialog.setMessage(mActivity.getString(R.string.fih_file_browser_waiting_txt));
            mFileLoaderPrgDialog.setCanceledOnTouchOutside(false);
            mFileLoaderPrgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {  
                  
                @Override  
                public void onCancel(DialogInterface dialog) {                      
                }  
            });
        }
    }

    /**
     * Shows the dialog at once, ignoring the loading flag; used for cloud folder creation.
     */
    private void forceShowLoaderProgressDialog() {
        if(mFileLoaderPrgDialog != null){
            mFileLoaderPrgDialog.show();
        }
    }

    /**
     * Loads that finish within the one-second delay never show the dialog, because
     * dismissLoaderProgressDialog has already cleared the flag.
     */
    private void showLoaderProgressDialog() {
        if(m_bFilesLoading && mFileLoaderPrgDialog != null){
            mFileLoaderPrgDialog.show();
        }
    }

    /**
     * The one-second wait runs on the thread pool so it does not queue behind loads on the serial
     * executor.
     */
    private void showLoaderProgressDialogThread(){
        m_bFilesLoading = true;
        new showLoaderDialogTsk(mUpdateFileListHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }
    
    /**
     * The flag is cleared before dismissal so a show message still in the queue is ignored.
     */
    private void dismissLoaderProgressDialog() {
        m_bFilesLoading = false;
        Utils.DismissMyDialog(mFileLoaderPrgDialog);
    }

    /**
     * Drops checked paths whose files no longer exist and returns true only when that empties the
     * selection while the menu was not NORMAL, switching it to NORMAL. Only local storage is
     * checked.
     */
    private boolean resetOptionState(){
        boolean ret = false;
        if(mDataSourceType == StorageType.TYPE_LOCAL && !isSelectedFileListEmpty()) {
            ArrayList<String> checkList = getCheckedList();
            ArrayList<String> tmpList;
            synchronized (checkList) {
                tmpList = new ArrayList<String>(checkList);
            }
            // Captured before pruning so the return value reflects whether the selection had been
            // active.
            OptionMenuState orgState = mOptionMenuState;

            if(mDataSourceType == StorageType.TYPE_LOCAL){
                // The loop keeps only missing paths in the copy: with [a, b] checked and b
                // deleted, the copy ends as [b] and the selection as [a].
                Iterator <String> it = tmpList.iterator();
                while(it.hasNext()){
                    String str = it.next();
                    if (!new File(str).exists()) continue;
                    it.remove();
                }   
                // The live list is changed under its lock; the copy was iterated without it.
                synchronized (checkList) {
                    checkList.removeAll(tmpList);
                }
                if(isSelectedFileListEmpty() && orgState != OptionMenuState.NORMAL){
                    mOptionMenuState = OptionMenuState.NORMAL;
                    ret = true;
                }
            }                 
        }
        return ret;
    }
    
    /**
     * Called on a background thread; true means the list should be reloaded. True when the
     * selection was reset, the folder is gone, the number of non-hidden entries differs from the
     * adapter count, or any listed item's file has vanished; false otherwise.
     */
    private boolean isFilesListChanged(){
        boolean ret = true;
        
        if(true == resetOptionState()){
            return ret;
        }else if (mDataSourceType == StorageType.TYPE_LOCAL && mCurrentPath != null) {
            File curFile = new File(mCurrentPath);
            if (curFile != null) {
                //if current path not exist, need refresh listfragment
                if(!curFile.exists()){
                    return ret;
                }else{
                    //check files count
                    File[] listFiles = curFile.listFiles(new FileShowFilter());
                    // listFiles returns null for an unreadable folder or one that is not a
                    // directory, and then no change is reported.
                    if(listFiles != null && getAdapter() != null){
                        if(listFiles.length != getAdapter().getCount()){
                            return ret;
                        }else{
                            //check files is existed
                            int LoopCount = getAdapter().getCount();
                            for(int i = 0; i < LoopCount; i++){
                                // The adapter can change on the main thread during this loop; a
                                // change in size or an index error ends the check with false,
                                // leaving it to the next check.
                                if(LoopCount != getAdapter().getCount()){
                                    return false;
                                }
                                FihFile fihFile;
                                try {
                                    fihFile = (FihFile) getAdapter().getItem(i);
                                } catch (IndexOutOfBoundsException e) {
                                    return false;
                                }
                                if(!new File(fihFile.mPath).exists()){
                                    return ret;
                                }
                            }
                        }
                    }
                }
            }
        }
        ret = false;
        return ret;        
    }
        
    /**
     * Redraws rows, for example after a checked state changes, without reloading.
     */
    public void notifyAdapterChange() {
        FilesAdapter adapter = (FilesAdapter) getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * A null path falls back to the current storage root, or to the external storage directory if
     * that lookup throws.
     */
    private void openDirectory(String path) {
        LogTool.d(TAG, "Open DIR: ["+path+"]");
        if (path == null) {
        	try {
        		mCurrentPath = SelectPathSpinnerList.getCurrentSpinnerItem().root;
        	} catch(Exception e) {
        		MyLog.custException(TAG, "", e);
        		LogTool.e(TAG, "Get Spinner Root Failed!!");
        		mCurrentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        	}
        } else {
            mCurrentPath = path;
        }
        setPath(mCurrentPath,mFileOptionType);
        // Checked items belong to the folder being left, so SELECTION is ended and the selection
        // cleared.
        if (mOptionMenuState == OptionMenuState.SELECTION){
        	setOptionMenuState(OptionMenuState.NORMAL);
            clearSelection();
        }
        FileListResetLoader();
    }
        
	/**
	 * Ends the picker with RESULT_CANCELED and no data.
	 */
	private void cancelSelectFiles() {
	    getActivity().setResult(Activity.RESULT_CANCELED);
		getActivity().finish();
	}
	
	/**
	 * Returns the chosen folder to the caller and finishes the activity. Operation type 0 returns
	 * the folder itself: a FileProvider content Uri from Android N on, set as the result's data with
	 * read and write granted to the caller, and a file Uri before that. Types 1 and 4 check
	 * only the destination's permission type. Type 2 checks the source first, then the
	 * destination. Permission type 5 ends without a result: it shows a toast, or asks for a
	 * document tree under request code 8723, and onActivityResult then calls this method again.
	 * Any other combination leaves the Uri null but still returns RESULT_OK.
	 */
	@SuppressLint("NewApi") 
	private void selectFiles() {
		Intent intent = new Intent();
		Uri uri = null;
        // from is read from SpinnerList and to from SelectPathSpinnerList; only operation type 2
        // consults from.
        SpinnerListItem from = SpinnerList.getCurrentSpinnerItem();
		SpinnerListItem to = SelectPathSpinnerList.getCurrentSpinnerItem();
		if(mFileOptionType == 0){
	        if( CDAUtils.getAndroidSDKVerdion() >= Build.VERSION_CODES.N){
	            uri = FileProvider.getUriForFile(getActivity(), FileOperator.getFileProviderAuthority(getActivity()), new File(mCurrentPath));
	            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	            // Each resolved package is granted read and write access to the content Uri as
	            // well as the flags set on the intent.
	            List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
	            for (ResolveInfo resolveInfo : resInfos) {
	                String packageName = resolveInfo.activityInfo.packageName;
	                getActivity().grantUriPermission(packageName, uri,
	                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
	                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
	            }
	            intent.setData(uri);
	        }else{
	            uri = Uri.fromFile(new File(mCurrentPath));
	        }
        }else{
			switch (to.type) {
			case TYPE_LOCAL:
				// Permission types 0 and 3 give a file Uri for the path, left null for an empty
				// path; type 4 gives the stored OTG Uri when the host was opened from the file
				// manager, otherwise a file Uri.
				if(mFileOptionType == 1
						|| mFileOptionType == 4){
				    switch(FileOperator.getPermissionType(getActivity(), to)){
				    case 0:
				    case 3:
                        if(!TextUtils.isEmpty(mCurrentPath)){
                            uri = Uri.fromFile(new File(mCurrentPath));
                        }
                        break;
                    case 4:
                        // The host activity must be a SelectPathActivity for this cast and for
                        // getSpinnerPosition below.
                        if(((SelectPathActivity)mActivity).isFromFileManager){
                            uri = Uri.parse(Utils.OTG_URI);
                        }else if(!TextUtils.isEmpty(mCurrentPath)){
                            uri = Uri.fromFile(new File(mCurrentPath));
                        }
                        break;
                    case 5:
                        // On that device check the user only gets a toast and stays on the picker;
                        // otherwise a document-tree dialog opens and the answer comes back under
                        // REQ_PICK_OTG_PATH.
                        if(FileOperator.getIsFihPhoneAndCarryKitKat()){
                            if(mNoPermissionToast == null){
                                mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
                            }
                            mNoPermissionToast.show();
                            return;
                        }
                        DeleteDialog deleteDialog = new DeleteDialog();
                        deleteDialog.getDocumentFileUriDialog(mActivity, this, Constants.REQ_PICK_OTG_PATH, Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
                        return;
                    }
				}else if(mFileOptionType == 2) {
                    // The source is checked first; a source of type 5 leads to the same toast or
                    // dialog before the destination is considered.
                    switch(FileOperator.getPermissionType(getActivity(), from)){
	                case 0:
	                case 3:
	                case 4:
                        switch(FileOperator.getPermissionType(getActivity(), to)){
                        case 0:
                        case 3:
                            if(!TextUtils.isEmpty(mCurrentPath)){
                                uri = Uri.fromFile(new File(mCurrentPath));
                            }
                            break;
                        case 4:
                            if(((SelectPathActivity)mActivity).isFromFileManager){
                                uri = Uri.parse(Utils.OTG_URI);
                            }else if(!TextUtils.isEmpty(mCurrentPath)){
                                uri = Uri.fromFile(new File(mCurrentPath));
                            }
                            break;
                        case 5:
                            if(FileOperator.getIsFihPhoneAndCarryKitKat()){
                                if(mNoPermissionToast == null){
                                    mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
                                }
                                mNoPermissionToast.show();
                                return;
                            }
                            DeleteDialog deleteDialog = new DeleteDialog();
                            deleteDialog.getDocumentFileUriDialog(mActivity, this, Constants.REQ_PICK_OTG_PATH, Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
                            return;
                        }
                        break;
                    case 5:
                        if(FileOperator.getIsFihPhoneAndCarryKitKat()){
                            if(mNoPermissionToast == null){
                                mNoPermissionToast = Toast.makeText(getActivity(), R.string.fih_file_browser_error_operation_sdcard, Toast.LENGTH_LONG);
                            }
                            mNoPermissionToast.show();
                            return;
                        }
                        DeleteDialog deleteDialog = new DeleteDialog();
                        deleteDialog.getDocumentFileUriDialog(mActivity, this, Constants.REQ_PICK_OTG_PATH, Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
                        return;
                    }
				}
				break;
			default:
				break;
			}
		}
		// Extras carry the Uri, the destination's app id, the path, the path id and the spinner
		// position, so the caller gets the folder in several forms.
		int pos = ((SelectPathActivity)getActivity()).getSpinnerPosition();
		intent.putExtra("DOWNLOAD_PATH", uri);
		intent.putExtra("FETCH_FOLDER_APPID_KEY", to.appid);
        intent.putExtra("FETCH_FOLDER_FETCH_PATH_KEY", mCurrentPath);
        intent.putExtra("FETCH_FOLDER_FETCH_PATH_KEY2", mCurrentPath_ID);
        intent.putExtra("FETCH_FOLDER_SPINNER_POSITION", pos);
        // Debug logging of the values just put into the result.
        Log.d("tester", "uri = "+uri);
        Log.d("tester", "appid = "+to.appid+", mCurrentPath= "+mCurrentPath+", mCurrentPath_ID="+mCurrentPath_ID+", spinner_pos="+pos);
		getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
	}

	
	/**
	 * Counts folder levels below the storage root. With root "/r", "/r/a/b" leaves "/a/b", which
	 * splits into ["", "a", "b"] and gives level 2; the root itself gives 0. The path must be at
	 * least as long as the root, or substring throws.
	 */
	private int getPathLevel(String path){
		int iLevel = 0;
		
		SpinnerListItem item = SelectPathSpinnerList.getCurrentSpinnerItem();
		if (item != null) {
			String root = item.root;
			if (root != null) {
				String ends = path.substring(root.length());
				if ((ends != null) && (!ends.isEmpty())) {
					String[] tmpStr = ends.split(File.separator);
					if(tmpStr != null){
						iLevel = tmpStr.length-1;
					}
				}
			}
		}
		
		return iLevel;
	}
	
    /**
     * Registered with LocalBroadcastManager, so only broadcasts from inside the app reach this
     * receiver.
     */
    private void regDataSourceChangedReceiver() {
        IntentFilter filter = new IntentFilter("PATH_SELECT_SPINNER_ITEM_SELECTED_CHANGE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDataSourceMonitor, filter);
    }

    private void unregDataSourceChangedReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDataSourceMonitor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Forwards an OK crop result with data to the caller and finishes; a cancelled one is
        // ignored.
        if(requestCode == REQ_CODE_CROP_IMG){
            if(result != null && resultCode == Activity.RESULT_OK){
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
            }
        }else if(requestCode == Constants.REQ_ADD_OTG_FILE){
            if(resultCode == Activity.RESULT_OK){
                // A cancelled picker returns RESULT_CANCELED and is skipped by the check above, so
                // no folder is created.
                Uri treeUri = result.getData();
                //only the root of a non-primary volume is accepted
                if(":".equals(treeUri.getPath().substring(treeUri.getPath().length() - 1))
                        && !treeUri.getPath().contains("primary")){
                    Utils.setOTGUriPreferences(mActivity, treeUri.toString());
                    doNewFolder();
                }else{
                    // A tree that is not accepted reopens the dialog so the user can pick again.
                    DeleteDialog deleteDialog = new DeleteDialog();
                    deleteDialog.getDocumentFileUriDialog(mActivity, Constants.REQ_ADD_OTG_FILE, Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
                }
            }
        }else if(requestCode == Constants.REQ_PICK_OTG_PATH && resultCode == Activity.RESULT_OK){
            // After the tree Uri is stored, selectFiles runs again and now finds the destination's
            // permission settled.
            Uri treeUri = result.getData();
            if(":".equals(treeUri.getPath().substring(treeUri.getPath().length() - 1))
                    && !treeUri.getPath().contains("primary")){
                Utils.setOTGUriPreferences(mActivity, treeUri.toString());
                selectFiles();
            }else{
                // A tree that is not accepted reopens the picker with the same request code.
                DeleteDialog deleteDialog = new DeleteDialog();
                deleteDialog.getDocumentFileUriDialog(mActivity, this, Constants.REQ_PICK_OTG_PATH, Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
            }
        }
    }
    
    /**
     * Checks in the background whether the shown list is stale and, if so, asks the handler to
     * reload instead of loading itself.
     */
    private class RefreshFileListTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Snapshot of the data source when the task was created; a switch before doInBackground
         * runs makes the check return false.
         */
        private StorageType mRefreshDataSourceType;

        /**
         * The constructor runs on the calling main thread, so the flag is set before
         * startRefreshTask can be called again.
         */
        public RefreshFileListTask(){
            m_bDoRefreshTask = true;
            mRefreshDataSourceType = mDataSourceType;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            if(mDataSourceType != mRefreshDataSourceType){
                return false;
            }
            // A null activity means the fragment has detached, so nothing is compared.
            if(mActivity != null){
                return isFilesListChanged();
            }else{
                return false;
            }
            
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result && mActivity != null){
            	mActivity.invalidateOptionsMenu();
                // The reload goes through FileListResetLoader, so it is skipped if the fragment is
                // not visible.
                mUpdateFileListHandler.sendEmptyMessage(FILELIST_MSG_UPDATE);
            }
            m_bDoRefreshTask = false;
        }

        /**
         * Clears the flag on cancellation too, otherwise no later check could start.
         */
        @Override
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
            m_bDoRefreshTask = false;
        }
    }
    
    /**
     * Holds the entries of the current folder; one row layout is used for all items.
     */
    private class FilesAdapter extends ArrayAdapter<FihFile> {

        private final LayoutInflater mInflater;

        public FilesAdapter(Context context) {
            super(context, R.layout.selectfile_list_item);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Replaces all entries; null leaves the adapter empty.
         */
        public void setData(List<FihFile> data) {
            clear();
            if (data != null) {
                addAll(data);
            }
        }
        
        /**
         * Linear search by path returning the entry's file id, or 0 when the path is not listed.
         */
        public long getItemDBId(String path){
            final int count = getCount();
            for (int i = 0; i < count; i++) {
                FihFile fihFile = getItem(i);
                if(fihFile.mPath.equals(path)){
                    return fihFile.mCustFileColumns.mFileID;
                }
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getListView(position, convertView, parent);
        }

        private View getListView(int position, View convertView, ViewGroup parent) {
            View view;

            // Recycled rows are reused as they are, so every field the row shows is set again
            // below.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.selectfile_list_item, parent, false);
            } else {
                view = convertView;
            }

            FihFile item = getItem(position);
            // The row tag is the item id for cloud storage and the path otherwise; updateThumbnail
            // finds rows by this tag.
            String path = "";
            if(SelectPathSpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD){
            	path = String.valueOf(item.mID);
            }else{
            	path = item.mCustFileColumns.mPath;
            }
            if (item != null) {
                view.setTag(path);
            }

            ImageView icon = (ImageView) view.findViewById(R.id.selectfile_icon);
            TextView name = (TextView) view.findViewById(R.id.selectfile_name);
            // Resets the background a recycled row may carry from before.
            view.setBackgroundColor(0);
            if (item.mIsDisk) {
                icon.setImageResource(R.drawable.ic_type_disc);
            } else if (item.mIsFolder) {
                icon.setImageResource(R.drawable.ic_type_folder_l);
            } else {
                String mime_type = item.mCustFileColumns.mMIMEType;
                String extension = FileUtils.getExtFromFilename(item.mPath);
                // The type icon is set first so a recycled row never keeps another file's
                // thumbnail while a new one loads.
                int resource_id = MimeTypeResource.getResourceId(mime_type, extension, 0);
                icon.setImageResource(resource_id);
                Bitmap cacheBMP = null;
                if(((FileManagerApp)mActivity.getApplicationContext()).DEBUG){
                }
                // media type 1: image, 3: video
                switch(item.mCustFileColumns.mMediaType){
                // Image and video media types show a cached thumbnail keyed by path, modification
                // time and size, so a changed file misses the cache. On a miss, a one-item
                // SetImageBitmapThread is queued only when getMyViewState() returns 0.
                case 1:
                    cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath,item.mModified,item.mSize);
                    if (cacheBMP != null) {
                    	icon.setImageBitmap(cacheBMP);
                    }else if(getMyViewState() == 0){
                        ArrayList<FihFile> array = new ArrayList<FihFile>();
                        array.add(item);
                        new SetImageBitmapThread(getActivity(), array, false)
                        .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
                    }
                    break;
                case 3:
                    cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath,item.mModified,item.mSize);
                    if (cacheBMP != null) {
                    	icon.setImageBitmap(cacheBMP);
                    }else if(getMyViewState() == 0){
                        ArrayList<FihFile> array = new ArrayList<FihFile>();
                        array.add(item);
                        new SetImageBitmapThread(getActivity(), array, false)
                        .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
                    }
                    break;
                default:
                    // Without a media type, the MIME prefix decides; video and APK thumbnails are
                    // only requested for local storage.
                    if (mime_type != null) {
                        if (mime_type.toLowerCase(Locale.US).startsWith("image/")) {
                            cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath,item.mModified,item.mSize);
                            if (cacheBMP != null) {
                            	icon.setImageBitmap(cacheBMP);
                            }else if(getMyViewState() == 0){
                                ArrayList<FihFile> array = new ArrayList<FihFile>();
                                array.add(item);
                                new SetImageBitmapThread(getActivity(), array, false)
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
                            }
                        } else if (mime_type.toLowerCase(Locale.US).startsWith("video/")){
                            cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath,item.mModified,item.mSize);
                            if (cacheBMP != null) {
                            	icon.setImageBitmap(cacheBMP);
                            } else if((getMyViewState() == 0)
                                    && (mDataSourceType == StorageType.TYPE_LOCAL)){
                                ArrayList<FihFile> array = new ArrayList<FihFile>();
                                array.add(item);
                                new SetImageBitmapThread(getActivity(), array, false)
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
                            }
                        } else if(mime_type.equalsIgnoreCase("application/vnd.android.package-archive") 
                        		|| extension.equalsIgnoreCase("apk")){
                            // The MIME type is normalised for files matched only by the apk
                            // extension, so later code sees the package type.
                            item.mCustFileColumns.mMIMEType = "application/vnd.android.package-archive";
                            cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath,item.mModified,item.mSize);
                            if (cacheBMP != null) {
                                icon.setImageBitmap(cacheBMP);
                            }else if((getMyViewState() == 0)
                                    && (mDataSourceType == StorageType.TYPE_LOCAL)){
                                ArrayList<FihFile> array = new ArrayList<FihFile>();
                                array.add(item);
                                new SetImageBitmapThread(getActivity(), array, false)
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
                            }
                        }
                    }
                    break;
                }
            }
            name.setText(item.mName);
            return view;
        }
    }
    
    /**
     * Runs on the main thread; messages are dropped once the weakly held activity is gone.
     */
    private class UpdateFileListHandler extends Handler {
        private WeakReference<Context> reference = null;

        public UpdateFileListHandler(Context context) {
            reference = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity reference must be a SelectPathActivity or this cast throws.
            SelectPathActivity fileManagerHomeActivity = (SelectPathActivity) reference.get();
            if (fileManagerHomeActivity == null) {
                return;
            }
            switch (msg.what) {
                case FILELIST_MSG_UPDATE:{
                    FileListResetLoader();
                    break;
                }
                case FILELIST_MSG_SHOW_PROGRESS:                
                    showLoaderProgressDialog();
                    break;
                // Each change removes the pending 2201 before sending a new one, so three changes
                // within a second give a single reload one second after the last.
                case 8704:
                    // media store changed: refresh after a short delay
                    this.removeMessages(2201);
                    this.sendEmptyMessageDelayed(2201, 1000L);
                    break;
                case 2201:
                    // The delayed reload is skipped outside NORMAL so an active selection is not
                    // lost.
                    if(mOptionMenuState == OptionMenuState.NORMAL){                        
                        FileListResetLoader();
                    }
                    break;
                // Message 4101 hides the progress dialog and then reloads.
                case 4101:
                    dismissLoaderProgressDialog();
                	FileListResetLoader();
                	break;
            }
        }
    }
        
    /**
     * Waits one second off the main thread, then posts FILELIST_MSG_SHOW_PROGRESS;
     * showLoaderProgressDialog shows the dialog only if loading is still in progress by then.
     */
    private class showLoaderDialogTsk extends AsyncTask<Void, Void, Void> {

        private Handler mHandler;
        
        public showLoaderDialogTsk(Handler handler){
            mHandler = handler;
        }
        
        @Override
        protected Void doInBackground(Void... arg0) {
            try{
                // An interrupted sleep is logged and the message is still sent.
                Thread.sleep(1000);
            }
            catch(InterruptedException e){
                MyLog.custException(TAG, "", e);
            }                        
            return null;
        }        
     
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Message msg = mHandler.obtainMessage(FILELIST_MSG_SHOW_PROGRESS);
            msg.sendToTarget();            
        }        
    }
	
    /**
     * Excludes hidden entries; both the loader and isFilesListChanged use this filter, so their
     * counts are comparable.
     */
    private static class FileShowFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            File file = new File(dir.getAbsolutePath() + File.separator + filename);
            return (file != null && !file.isHidden());
        }
    };    
    
    /**
     * Lists a folder off the main thread and passes the result to endRefreshTask; the activity is
     * held only weakly.
     */
    class LocalRefreshTask extends AsyncTask<String, Void, List<FihFile>> {
    	
    	private static final String TAG = "LocalRefreshTask"+"-"+"SelectPath";
    	private SpinnerListItem mItem = null;
    	private WeakReference<Activity> mWeakRefActivity = null;
    	
        public LocalRefreshTask(SpinnerListItem item,Activity activity) {
            mItem = item;
            mWeakRefActivity = new WeakReference<Activity>(activity);
        }
        
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<FihFile> doInBackground(String... params) {
            // With no storage entry an empty list is returned, and endRefreshTask shows the empty
            // view.
            if(mItem == null){
                return new ArrayList<FihFile>();
            }
            List<FihFile> listResult = new ArrayList<FihFile>();
            
            if(params == null){
                LogTool.e(TAG, "params == null");
                return listResult;
            }
            String currentPath = params[0];
            if(currentPath == null){
                LogTool.e(TAG, "currentPath == null");
                return listResult;
            }
            LogTool.d(TAG, "currentPath = "+currentPath);
            // listFiles returns null for a missing or unreadable folder; the empty result then
            // shows as an empty folder.
            File[] internalFiles = (new File(currentPath)).listFiles(new FileShowFilter());
            if(internalFiles == null){
                LogTool.e(TAG, "files == null");
                return listResult;
            }
            for (int i = 0; i < internalFiles.length; i++) {
                FihFile fihFile = new FihFile(internalFiles[i]);
                listResult.add(fihFile);
            }
            // Fills each entry's column data, which getView reads for paths, MIME and media types.
            mFileOperator.setFileArrayFileColumns(currentPath, listResult);
            return listResult;
        }

        @Override
        protected void onPostExecute(List<FihFile> result) {
            // Runs on the main thread, where the adapter and views may be touched.
            endRefreshTask(result);
        }
    };


    /**
     * Swaps a loaded thumbnail into its row if that row is on screen; null arguments, no list view
     * or a view state other than 0 leave the row unchanged.
     */
    public void updateThumbnail(String path, Bitmap bmp) {
        if (path != null && bmp != null) {
            AbsListView a = getMyView();
            
            if(a == null || getMyViewState() != 0){
                return;
            }
            
            // The tag set in getListView identifies the row; a row scrolled out of view is not
            // found and nothing changes.
            View v = a.findViewWithTag(path); 
            if (v != null) {
                ImageView iv = (ImageView) v.findViewById(R.id.selectfile_icon);
                iv.setImageDrawable(new BitmapDrawable(bmp));
            }
        }
    }
    
    /**
     * Builds a "parent = <id>" selection for a query. An empty path or the storage root gives
     * "parent = 0"; otherwise the _id of the row whose _data equals the path is used. With no
     * matching row, or no activity left, it returns an empty string.
     */
    private String getQueryStringForLan(WeakReference<Activity> refActivity,SpinnerListItem item,String path,Uri uri) {
    	String result = "";
    	long lParent = -1;
		if (TextUtils.isEmpty(path)){
			lParent = 0;
		}else{
			if (path.equals(item.root)) {
				lParent = 0;
			} else {
				if (refActivity == null)return result;
		    	Activity act = refActivity.get();
		    	if (act == null)return result;
				// The cursor is closed after reading the first row, whether or not one was found.
				Cursor c = act.getContentResolver().query(uri,
						LanStorageInfo.Lan_Context_Projection, "_data = ?",
						new String[] { path }, null);
				if (c != null) {
					if (c.moveToFirst()) {
						lParent = c.getLong(c
								.getColumnIndex("_id"));
					}
		        	c.close();
				}
			}
		}
    	if(lParent != -1){
    		result = "parent" + " = " + lParent;
    	}
		return result;
    }
    
    /**
     * Shows the new-folder dialog with a suggested free name and a path label in which the storage
     * root is replaced by a readable storage name.
     */
    private void doNewFolder(){
        Context ctx = new ContextThemeWrapper(getActivity(),
                R.style.Theme_DeviceDefault_Light);
        View view = View.inflate(ctx, R.layout.newfolderview, null);
        final EditText name = (EditText)view.findViewById(R.id.folder_name);
        final TextView path = (TextView)view.findViewById(R.id.path);
        final TextView error = (TextView)view.findViewById(R.id.error_log);
        SpinnerListItem item = SelectPathSpinnerList.getCurrentSpinnerItem();
        // Local storage picks the label by removability and USB markers in the root or
        // description; other storage types use their description.
        if(item.type == StorageType.TYPE_LOCAL){
            if(item.isRemovable){
                if((item.root != null && item.root.toLowerCase().contains("usb"))
                        || (item.description != null && (item.description.contains(FileManagerApp.mFrameworkOTGstr) || item.description.toLowerCase().contains("usb")))){
                    path.setText("("+mCurrentPath.replaceFirst(item.root, getString(R.string.mainpage_OTG_storage))+")");
                }else{
                    path.setText("("+mCurrentPath.replaceFirst(item.root, getString(R.string.mainpage_sdcard_storage))+")");
                }
            }else{
                path.setText("("+mCurrentPath.replaceFirst(item.root, getString(R.string.mainpage_phone_storage))+")");
            }
        }else if(item.root.equals(LanDeviceUtil.LAN_DISK_ROOT_PATH)){
            path.setText("("+item.description+mCurrentPath+")");
        }else{
            // Pattern.quote and quoteReplacement make the root and the description match and
            // insert literally, even when they contain regex characters.
            path.setText("("+mCurrentPath.replaceFirst(Pattern.quote(item.root), Matcher.quoteReplacement(item.description))+")");
        }

        // The whole suggested name is selected so typing replaces it.
        name.setText(getNewFolderName(mCurrentPath,getString(R.string.fih_filebrowser_new_folder_name)));
        name.setSelection(0, name.getText().length());
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checks run in order: empty, invalid characters, name already present in any
                // letter case; each failure is reported only by a toast.
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    String folder_name = name.getText().toString().trim();
                    if (folder_name.equals("")) {
                        Toast.makeText(getActivity(), R.string.fih_file_browser_error_empty_folder_txt, Toast.LENGTH_SHORT).show();
                    } else if (!Utils.checkFilenameValid(folder_name)) {
                        Toast.makeText(getActivity(), R.string.fih_file_browser_error_invalid_folder_txt, Toast.LENGTH_SHORT).show();                                 
                    } else if (checkFilenameExist(mCurrentPath, folder_name)) {
                        Toast.makeText(getActivity(), R.string.fih_file_browser_file_folder_exsit, Toast.LENGTH_SHORT).show();
                    } else {
                        if (mActivity != null) {
                            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
                        }
                        // The storage entry is read again when OK is pressed, since it may have
                        // changed while the dialog was open.
                        SpinnerListItem currentSpinner = SelectPathSpinnerList.getCurrentSpinnerItem();
                        StorageType type = SelectPathSpinnerList.getCurrentSpinnerItemType();
                        if (type == StorageType.TYPE_LOCAL) {
                                File folder = new File(mCurrentPath, folder_name);
                                boolean result = false;
                                boolean isNotFindFile = false;
                                // USB or OTG storage uses either plain File.mkdir or
                                // DocumentFile.createDirectory under the stored OTG tree Uri, as
                                // getOTGPermission decides.
                                if (currentSpinner != null && currentSpinner.description != null
                                        && (currentSpinner.description.contains(FileManagerApp.mFrameworkOTGstr) ||
                                                currentSpinner.description.toLowerCase().contains("usb"))){
                                    FileOperator.getOTGPermission(getActivity(), currentSpinner.root);
                                    if(Constants.mOTGPermission == Constants.OTGPermissionType.FILE){
                                        result = folder.mkdir();
                                    }else if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE) {
                                        Uri uri = Uri.parse(Utils.OTG_URI);
                                        DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
                                        // When the current path cannot be mapped to a document in
                                        // the tree, creation fails with the not-found message.
                                        if(FileOperator.getDocumentFilePath(getActivity(), currentSpinner, mCurrentPath, pickedDir) == null){
                                            result = false;
                                            isNotFindFile = true;
                                        }else{
                                            DocumentFile documentFile = FileOperator.getDocumentFilePath(getActivity(), currentSpinner, mCurrentPath, pickedDir).createDirectory(folder_name);
                                            result = documentFile != null && documentFile.exists();
                                        }
                                    }
                                }else{
                                    result = folder.mkdir();
                                }
                                // The name is recorded so the next load scrolls to the new folder.
                                mNewFileName = folder_name;
                                // On success the folder is scanned into the file database and the
                                // list reloaded; on failure a not-found or create-failed toast is
                                // shown.
                                if (result) {
                                    FileDataBase.ScanFolder(folder.getAbsolutePath());
                                    FileListResetLoader();
                                } else {
                                    if (isNotFindFile) {
                                        Toast.makeText(getActivity(), R.string.fih_file_browser_error_not_find_file, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getActivity(), R.string.fih_file_browser_error_create_folder_txt, Toast.LENGTH_SHORT).show();                                       
                                    }
                                }
                            
                        } else if (type == StorageType.TYPE_CLOUD) {
                            // The cloud request runs on its own thread; only a RemoteException is
                            // handled here, posted back to the main thread to hide the dialog and
                            // show a toast.
                            forceShowLoaderProgressDialog();
                            SpinnerListItem item = SelectPathSpinnerList.getCurrentSpinnerItem();
                            final String folderName = folder_name;
                            // Captured before the thread starts so later changes to
                            // mCurrentPath_ID do not affect this request.
                            final long parentFolderId = mCurrentPath_ID;
                            new Thread() {
                                public void run() {
                                    try {
                                        new CloudServiceProxy(getActivity().getApplicationContext()).reqCreateFolder(item.appid, parentFolderId, folderName);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                        mUpdateFileListHandler.post(new Runnable() {
                                            public void run() {
                                                dismissLoaderProgressDialog();
                                                if (mActivity != null) {
                                                    Toast.makeText(mActivity, R.string.fih_file_browser_error_create_folder_txt, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                }

                            }.start();
                        }
                    }

                }
            }
        };

        final AlertDialog new_folder = new AlertDialog.Builder(ctx)
                .setTitle(R.string.add_new_folder_menu)
                .setView(view)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).create();
        // The keyboard is requested visible and the window is not resized for it.
        new_folder.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		// The keyboard is requested 300 ms later so the dialog's input field can take focus first.
		new Handler().postDelayed(new Runnable(){   
			public void run() {
				if(mActivity != null){
					InputMethodManager inputmanager = (InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputmanager.showSoftInput(name, 0);
				}
			}   
		}, 300);
		new_folder.show();
        // Validates on every edit after the dialog is shown, so the OK button exists for
        // getButton.
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                int iMax = 0;

                // An empty or all-space name disables OK and shows the empty-name error.
                if (name.getText().toString().trim().length() == 0) {
                    new_folder.getButton(
                            AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    error.setText(R.string.fih_file_browser_error_empty_folder_txt);
                } else {
                    // Invalid characters are corrected in place; a toast lists the characters not
                    // allowed here and the phone vibrates for 50 ms.
                    if (!Utils.checkFilenameValid(name.getText().toString().trim())) {
                        Utils.correctFileName(s, false);
                        Toast.makeText(getActivity(), getString(R.string.fih_file_browser_cannot_contain_characters,getIllegalString()),
                                Toast.LENGTH_LONG).show();
                        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(50);
                    } else {
                        error.setText(null);                                   
                        new_folder.getButton(
                                AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }

                    // Utils.correctFileName runs again when isMaxFileName returns a positive
                    // value; the max-length message shows when the value is 0 without a
                    // correction, or negative after one.
                    boolean bCorrect = false;
                    iMax = Utils.isMaxFileName(name.getText().toString().trim());
                    if (iMax > 0) {
                        Utils.correctFileName(s, true);
                        bCorrect = true;
                    }

                    iMax = Utils.isMaxFileName(name.getText().toString().trim());
                    if ((iMax == 0 && !bCorrect)
                            || (iMax < 0 && bCorrect)) {
                        error.setText(R.string.fih_file_browser_reach_max_characters);
                    }
                }
            }
        });
    }
    /**
     * Appends a rising number until no entry with that name exists: with "New folder" and "New
     * folder1" present, it returns "New folder2". An empty path returns "".
     */
    private String getNewFolderName(String path, String oldName) {
        if (TextUtils.isEmpty(path)) return "";
        // A separator is added only when missing, so both "/a" and "/a/" give "/a/" as the prefix.
        String tmpPath = path.endsWith(File.separator) ? path : path + File.separator;
        String newName = oldName;
        int i=1;
        //append a number until the name is not taken
        while (new File(tmpPath+newName).exists()) {
            newName = oldName + i++;
        }
        return newName;
    }
    
    /**
     * Compares names ignoring case, so "Docs" counts as taken when "docs" exists; an unreadable
     * folder gives no entries and returns false.
     */
    private static boolean checkFilenameExist(String path, String name) {
        String files[] = new File(path).list();
        if (files != null) {
            for (String file : files) {
                if (file.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * On emulated storage only "/" is listed as forbidden; elsewhere the full set of reserved
     * characters is shown.
     */
    private String getIllegalString(){
        return StorageVolumeUtil.isCurStorageEmulated(mCurrentPath) ? "/" : "/ \\ : * ? \" < > |";
    }
    
    /**
     * Switches to a storage entry. The current path is kept if it lies under the new root,
     * otherwise the root is used; the scroll stack is reset and any selection cleared before the
     * load and observer registration.
     */
    private void initAndOpenCurrentPath(SpinnerListItem item){
        mDataSourceType = item.type;
        mSdCardPath = item.root;
        if(!isPathInStorage(mCurrentPath, mDataSourceType, mSdCardPath)){
            mCurrentPath = item.root;
        }
        m_iIndex = 0;
        mIndexList.clear();
        if(mOptionMenuState == OptionMenuState.SELECTION){
            setOptionMenuState(OptionMenuState.NORMAL);
            clearCheckedList();
        }
        setPath(mCurrentPath,mFileOptionType);
        beginRefreshTask();
        // Registered after the load starts, so changes made from then on trigger reloads.
        regContentObserver(item);
    }
    
    /**
     * True only when the path is non-empty and lies under the root by whole folder names: with
     * root "/s", "/s" and "/s/a" pass while "/s1" fails.
     */
    private boolean isPathInStorage(String path, StorageType type, String root){
        if(TextUtils.isEmpty(path)){
            return false;
        }


        String strPath = path + File.separator;
        String rootPath = root + File.separator;

        if(!strPath.startsWith(rootPath)){
            return false;
        }
        return true;
    }
    
    /**
     * Any earlier registration is removed first so the observer is never registered twice; only
     * local storage watches the media provider, including its descendants.
     */
    private void regContentObserver(SpinnerListItem item){
        unregContentObserver();
        switch(item.type){
        case TYPE_LOCAL:
            getActivity().getContentResolver().registerContentObserver(Uri.parse("content://media/"), true, mFileContentObserver);
            break;
        case TYPE_CLOUD:
            break;
        default:
            break;
        }
    }
    
    /**
     * Safe to call when nothing is registered; it needs the activity, so it runs before mActivity
     * is cleared in onDetach.
     */
    private void unregContentObserver(){
        if(mFileContentObserver != null){
            getActivity().getContentResolver().unregisterContentObserver(mFileContentObserver);
        }
    }
    
    /**
     * Explains why storage permission is needed; pressing OK requests it again under the second
     * request code. It cannot be cancelled and is shown only while the activity is not finishing.
     */
    private void showNoPermissionTip(Context context) {
        Context mCtx = null;
        // From API 21 a themed wrapper is used; older versions take the action bar's themed
        // context.
        if (CDAUtils.getAndroidSDKVerdion() >= 21) {
            mCtx = new android.view.ContextThemeWrapper(context,R.style.InLifeTheme);
        }else {
            mCtx = mActivity.getActionBar().getThemedContext();
            mCtx.setTheme(android.R.style.Theme_DeviceDefault_Light);
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dialog_no_permission_tip, null);
        mNoPermissionTip = new CustomDialog.Builder(mCtx)
                              .setTitle(getString(R.string.app_name))
                              .setMessage(getString(R.string.m_permission_additional_tip1))
                              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     ActivityCompat.requestPermissions(mActivity,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                         Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_AGAIN);
                                }
                             })
                              .create();
        mNoPermissionTip.setCancelable(false);
        // The context is cast to Activity, so a non-activity context would throw here.
        if (context != null && !((Activity)context).isFinishing()) {
            if (mNoPermissionTip != null && !mNoPermissionTip.isShowing())
                mNoPermissionTip.show();
        } else {
            Log.d(TAG, "Activity Exception stop!");
        }
    }
    
    /**
     * Does nothing when write permission is granted. Otherwise it shows the tip dialog if a
     * rationale should be shown, or requests the permission directly. It needs mActivity, which
     * onAttach sets before onCreate calls this.
     */
    private void RequestStoragePermission(){
    	//check permission
    	if(ContextCompat.checkSelfPermission(mActivity,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    			!= PackageManager.PERMISSION_GRANTED){
    		boolean bRet = ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
    				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    		if(bRet){
                showNoPermissionTip(mActivity);
    		}else {
    			ActivityCompat.requestPermissions(mActivity,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
    					Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    		}
    	} 
    }

}
