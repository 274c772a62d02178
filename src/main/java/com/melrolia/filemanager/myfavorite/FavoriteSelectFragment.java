/*
 * Lets the user browse folders under the storage root chosen in FavoriteSelectList and pick one or
 * several files, which are then returned to the calling activity as a result, cropped first, or
 * added as favorites. Opening a folder stores its path in static fields and starts a
 * LocalRefreshTask on the serial AsyncTask executor; the task lists and filters the folder in the
 * background, and endRefreshTask sorts the entries into FilesAdapter. A second task shows a
 * progress dialog after one second if loading is still running. Selection lives in
 * mCheckItemPathList and mOptionMenuState, and each change is reported to the host, which must be
 * a FavoriteSelectActivity that also implements FragmentListener and OnSelectListener. mIndexList
 * keeps one clicked row position per folder level, so moving back up can hand the earlier row to
 * setPosition.
 */
package com.melrolia.filemanager.myfavorite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.FileOperator;
import com.melrolia.filemanager.FragmentListener;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.cropimage.CropImageActivity;
import com.melrolia.filemanager.data.FavoriteSelectList;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileSortHelper;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.MimeTypeResource;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FavoriteSelectFragment extends ListFragment{
    /**
     * Static, so every instance of this fragment shares the same current folder; null means the
     * next setup starts at the root of the current storage item, and destroyParameters resets it
     * to null in onDestroy.
     */
    private static String mCurrentPath                = null;
    /**
     * Reset to "/0" plus a separator whenever the source is local or the value is still null; it
     * does not affect which folder is listed.
     */
    private static String mCurrentPath_ID             = null;
    /**
     * Root of the current storage item; onBackPressed does not move above it, and restored or
     * current paths outside it are pulled back to it.
     */
    private static String mSdCardPath                 = null;
    
    /**
     * Bundle keys for the folder-position stack, the current path and the selected paths, written
     * in onSaveInstanceState and read back in onActivityCreated.
     */
    private final String SAVED_INDEX_ARRAY_KEY        = "SAVED_INDEX";
    private final String SAVED_CUR_PATH_KEY           = "SAVED_CUR_PATH";
    private final String SAVED_CHECKID_KEY            = "SAVED_CHECKID_LIST";
    /**
     * Read from the "FRAGMENT_INDEX_KEY" argument and passed to FragmentListener on attach and on
     * detach.
     */
    private int mFragmentIndex = 0;
	
	/**
	 * Replaced in onAttach by the "FETCH_FILE_TYPE" ordinal when it lies in range. It decides the
	 * filter in FileShowFilter, the column lookup in LocalRefreshTask and the kind of URI that
	 * selectFiles returns.
	 */
	private FavoriteSelectActivity.FETCH_TYPE mFetchType = FavoriteSelectActivity.FETCH_TYPE.FETCH_TYPE_ALL;
    /**
     * When true, tapping a file toggles it in the selection; when false, a tap selects that one
     * file and calls selectFiles straight away.
     */
    private boolean mMultiSelect = false;
    /**
     * When true, selectFiles opens CropImageActivity on mImagePath instead of returning the
     * selection.
     */
    private boolean mCropImage = false;
    private String mFetchMimeType = "";
    private String mFetchExtName = "";
    /**
     * Set together with mImagePath whenever a single file is picked, and passed to the crop screen
     * as "FETCH_FILE_EXTRAS_IMG_TYPE".
     */
    private String mImgMIMEType;
    private String mImagePath;

    /**
     * Row handed to setPosition after the next listing finishes; set to 0 when descending into a
     * folder and to a popped stack value when going back.
     */
    private int m_iIndex = 0;
    /**
     * Stack of clicked row positions, one per folder level below the root: index 0 holds the row
     * picked at the root, index 1 the row picked one level down, and so on.
     */
    private ArrayList<Integer> mIndexList = new ArrayList<Integer>();
        
    /**
     * Absolute paths of the selected files. The helper methods below synchronize on this list
     * object, which is never reassigned in this class.
     */
    private ArrayList<String> mCheckItemPathList   = new ArrayList<String>();
    private StorageType mDataSourceType            = StorageType.TYPE_LOCAL;
    /**
     * True from showLoaderProgressDialogThread until dismissLoaderProgressDialog; while true, back
     * presses are swallowed and the delayed dialog is allowed to appear.
     */
    private boolean m_bFilesLoading                = false;
    
	/**
	 * Request code for CropImageActivity; onActivityResult only forwards results that carry this
	 * code.
	 */
	private final int REQ_CODE_CROP_IMG            = 1;
    private WeakReference<Activity> mRefActivity   = null;
	
	/**
	 * SELECTION shows the bottom layout and the favorite_add menu item; NORMAL hides both.
	 */
	private enum OptionMenuState {
		NORMAL, SELECTION,
	}

	private OptionMenuState mOptionMenuState = OptionMenuState.NORMAL;

	private Locale mLocale;
	private FileSortHelper mFileSortHelper;
    private AlertDialog mFavoriteAddDialog                = null;

    private FileOperator mFileOperator;
    /**
     * Message codes for mUpdateFileListHandler: 1 reloads the folder listing, 2 shows the loading
     * dialog.
     */
    public static final int FILELIST_MSG_UPDATE         = 1;
    public static final int FILELIST_MSG_SHOW_PROGRESS  = 2;
    
    /**
     * Counts that tell one existing favorite from several, matching the 1 and greater-than-1
     * branches in showAddFavoriteTip.
     */
    public static final int FAVORITE_SELECT_ADD_EXISTS_ONE  = 1;
    public static final int FAVORITE_SELECT_ADD_EXISTS_MORE = 2;
    
    @SuppressLint("HandlerLeak")
    private Handler mUpdateFileListHandler  = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case FILELIST_MSG_UPDATE:
                // Reloads only while the fragment is visible; see FileListResetLoader.
                FileListResetLoader();
                break;
            case FILELIST_MSG_SHOW_PROGRESS:
                // Shows the dialog only if loading has not finished during the delay.
                showLoaderProgressDialog();
                break;
            }
        }
    };

    /**
     * Application object whose bitmap memory cache supplies thumbnails, keyed by path, modified
     * time and size.
     */
    private FileManagerApp mMyAP;
    
    private final static String TAG = "FileSelectFragment";
    
    /**
     * The host activity is cast to this interface in onAttach, so it must implement it. The
     * callback fires whenever selection mode is left through back, a path change or cancel.
     */
    public interface OnSelectListener {
        /**
         * Callback method which is called when user cancel the selection operation
         */
        public void notifyCancelAction();
    }

    private OnSelectListener mListener  = null;

    /**
     * Set the listener for monitoring the user
     * @param l
     */
    public void setOnSelectListener(OnSelectListener l) {
        mListener = l;
    }

    @Override
	public void onListItemClick(View v, int position, long id) {
        LogTool.d(TAG, "onListItemClick: mOptionMenuState=" + mOptionMenuState);
		FihFile file        = (FihFile) getAdapter().getItem(position);
        if (mOptionMenuState == OptionMenuState.SELECTION) {
            if (containIDinCheckIDList(file.mPath)) {
                removeItemFromCheckList(file.mPath);
                // Example: with 5 rows all selected, removing one leaves 4 paths, 4 differs from
                // 5, so the select-all flag clears.
                if (getAdapter().getCount() != mCheckItemPathList.size()) {
                    mIsSelectAll =false;
                }
            } else {
                addItemToCheckItemIDList(file.mPath);
                // The flag becomes true only when the selected count equals the number of rows in
                // the current listing.
                if (getAdapter().getCount() == mCheckItemPathList.size()) {
                    mIsSelectAll =true;
                }
            }

            if (!isSelectedFileListEmpty()) {
                
                ((FavoriteSelectActivity) getActivity()).ToolBarSelect(getCheckItemIDListSize(), mIsSelectAll);
                updateSelectItemTitle();
                notifyAdapterChange();

            } else {
                setOptionMenuState(OptionMenuState.NORMAL);
                ((FavoriteSelectActivity) getActivity()).setBottomLayoutVisible(false);
                ((FavoriteSelectActivity) getActivity()).ToolBarInit();
                notifyAdapterChange();
            }
        } else {
            if (file.mIsFolder) {
            	// The new folder opens at row 0, and the clicked row is pushed so that going back
            	// can return to it.
            	m_iIndex = 0;
                mIndexList.add(Integer.valueOf(position));
                openDirectory(file.mPath);
            } else {
                if (mMultiSelect) {
                    if (containIDinCheckIDList(file.mPath)) {
                        removeItemFromCheckList(file.mPath);
                        if (isSelectedFileListEmpty()) {
                            setOptionMenuState(OptionMenuState.NORMAL);
                        }
                    } else {
                        addItemToCheckItemIDList(file.mPath);
                        setOptionMenuState(OptionMenuState.SELECTION);
                    }
                    updateSelectItemTitle();
                    notifyAdapterChange();
                } else {
                    // Clearing first makes the selection exactly this one path, which selectFiles
                    // reads as fileList.get(0) in single mode.
                    clearCheckedList();
                    addItemToCheckItemIDList(file.mPath);
        			// Recorded for cropImage, which works on this path rather than on the
        			// selection list.
        			mImagePath = file.mPath;
                    mImgMIMEType = file.mCustFileColumns.mMIMEType;
                    selectFiles();                    
                }
                ((FavoriteSelectActivity) getActivity()).ToolBarSelect(getCheckItemIDListSize(), mIsSelectAll);
            }
        }
	}
    
    @Override
    public boolean onBackPressed() {
        boolean ret = true;

        if (m_bFilesLoading) {
            ret = false;
        }
        else if (mOptionMenuState == OptionMenuState.SELECTION) {
            setOptionMenuState(OptionMenuState.NORMAL);
            clearSelection();
            notifyAdapterChange();
            
            ((FavoriteSelectActivity) getActivity()).setBottomLayoutVisible(false);
            ((FavoriteSelectActivity) getActivity()).ToolBarInit();

            // Tells the host that selection was cancelled; the listener set in onAttach must be
            // present.
            mListener.notifyCancelAction();

            ret = false;
        }
        else {
            // Moves up only when the current folder is neither a mount point nor the storage root.
            if (!StorageVolumeUtil.isMountPoint(mCurrentPath) && mCurrentPath != null) {
                if (mCurrentPath.equals(mSdCardPath) == false) {
                    if (!mIndexList.isEmpty()) {
                        // Pops the row that was clicked to enter this folder, so the parent
                        // listing can return to it.
                        Integer integer = mIndexList.remove(mIndexList.size()-1);
                        m_iIndex = integer.intValue();
                    }

                    if( mCurrentPath_ID == null) {
                        mCurrentPath_ID = "/0".concat(File.separator);
                    } else {
                        File file = new File(mCurrentPath_ID);
                        file.getParent();
                    }
                    
                    // openDirectory also leaves selection mode and starts the reload of the parent
                    // folder.
                    openDirectory(new File(mCurrentPath).getParent());
                    
                    ret = false;
                }
            }
        }
        
        return ret;
    }

    @Override
    public void onPathChanged(String path) {
    	LogTool.e(TAG,"path = "+path);
    	
    	setOptionMenuState(OptionMenuState.NORMAL);
        clearSelection();
        
        notifyAdapterChange();
        mListener.notifyCancelAction();
        
        // Drops one trailing separator so getPathLevel does not count an empty last segment; a
        // bare "/" is kept because its length is 1.
        if (path.endsWith(File.separator) && path.length() > 1) {
        	path = path.substring(0, path.length() - 1);
        }
        int iLevel = getPathLevel(path);

        if (iLevel >= 0) {
        	if (mIndexList != null && mIndexList.size() > 0) {
        		for (int i=mIndexList.size()-1;i>iLevel;i--) {
                	mIndexList.remove(i);
                }
        		if (iLevel < mIndexList.size()) {
        			m_iIndex = mIndexList.remove(iLevel).intValue();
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
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        Bundle args = getArguments();
        if (args != null) {
            mFragmentIndex = args.getInt("FRAGMENT_INDEX_KEY");
            int iTypeIndex = args.getInt("FETCH_FILE_TYPE");
            // An ordinal outside the enum range leaves the FETCH_TYPE_ALL default in place instead
            // of throwing.
            if(iTypeIndex >=0 && iTypeIndex < FavoriteSelectActivity.FETCH_TYPE.values().length) {
                mFetchType = FavoriteSelectActivity.FETCH_TYPE.values()[iTypeIndex];
            }
            mFetchMimeType = args.getString("FETCH_FILE_SPECIAL_MIMETYPE");
            mFetchExtName  = args.getString("FETCH_FILE_EXT_NAME");
            mCropImage = args.getBoolean("FETCH_FILE_EXTRAS_CROP");
            mMultiSelect = args.getBoolean("FETCH_FILE_MULTI_MODE");
        }
        
        FragmentListener listener = (FragmentListener)activity;
        listener.onFragmentAttach(this, mFragmentIndex);
        countListener =(FragmentListener) activity;
        initFragment(activity);
        this.setOnSelectListener((OnSelectListener) activity);
    }
    
    /**
     * Must run before any loading: it creates the FileOperator used by LocalRefreshTask and the
     * progress dialog, which needs mActivity to be set.
     */
    private void initFragment(Activity activity) {
    	mMyAP = (FileManagerApp) activity.getApplication();
    	
        mActivity = activity;
        mFileOperator = new FileOperator(activity);
        mFileSortHelper = new FileSortHelper();
        initLoaderProgressDialog();
    }
    
    /**
     * Set in initFragment and cleared in onDetach; RefreshFileListTask checks it for null before
     * and after its background work.
     */
    private Activity mActivity  = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mLocale = getResources().getConfiguration().locale;
        
        regDataSourceChangedReceiver();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onPrepareOptionsMenu is called to toggle the favorite_add item.
        setHasOptionsMenu(true);
    	
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        if(savedInstanceState !=null){
            mIndexList = savedInstanceState.getIntegerArrayList(SAVED_INDEX_ARRAY_KEY);
            mCurrentPath = savedInstanceState.getString(SAVED_CUR_PATH_KEY);
            ArrayList<String> savedFilesList = savedInstanceState.getStringArrayList(SAVED_CHECKID_KEY);
            // Replaces the current selection with the saved paths; a missing list leaves it empty.
            addList2CheckedList(savedFilesList);
            
            int optindex = savedInstanceState.getInt("SAVED_OPTION_STATE");
            if( optindex == OptionMenuState.NORMAL.ordinal()){
                mOptionMenuState = OptionMenuState.NORMAL;
            } else {
                mOptionMenuState = OptionMenuState.SELECTION;
                if (isSelectedFileListEmpty()) {
                    mOptionMenuState = OptionMenuState.NORMAL;
                } else {
                    try{
                        String root = FavoriteSelectList.getCurrentSpinnerItem().root;
                        String savedRoot = savedInstanceState.getString("SAVED_CUR_ROOT");
                        // When the bundle has no non-empty "SAVED_CUR_ROOT", the root comparison
                        // is skipped and the restored selection is kept.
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

        try {
            SpinnerListItem item = FavoriteSelectList.getCurrentSpinnerItem();
            mDataSourceType = item.type;
            mSdCardPath = item.root;
            if( mCurrentPath == null){
                mCurrentPath = item.root;
            }   
            // A separator is appended to both sides so that sibling folders sharing a prefix do
            // not match: with root "/storage/sdcard1", the path "/storage/sdcard10/x" gives
            // "/storage/sdcard10/x/", which does not start with "/storage/sdcard1/", so the path
            // is reset to the root.
            if(!(mCurrentPath + File.separator).startsWith(mSdCardPath + File.separator)){
                mCurrentPath = mSdCardPath;
            }
            setPath(mCurrentPath);
            if (mCurrentPath_ID == null) {
                mCurrentPath_ID = "/0".concat(File.separator);
            }
        } catch (Exception e) {
            MyLog.custException(TAG, "", e);
        }
        // The adapter starts empty; rows arrive only when a LocalRefreshTask finishes and
        // endRefreshTask fills it.
        FilesAdapter adapter = new FilesAdapter(mActivity);
        setAdapter(adapter);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The stack and selection lists are put into the bundle as they are, and the menu state is
        // stored as an ordinal that onActivityCreated compares with NORMAL.
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList(SAVED_INDEX_ARRAY_KEY,mIndexList);
        outState.putString(SAVED_CUR_PATH_KEY, mCurrentPath);
        outState.putStringArrayList(SAVED_CHECKID_KEY,mCheckItemPathList);
        outState.putInt("SAVED_OPTION_STATE", mOptionMenuState.ordinal());

    }

    @Override
    public void onStart() {
        super.onStart();
    }

	@Override
	public void onResume() {
		super.onResume();
		
		startRefreshTask();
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
        
        unregDataSourceChangedReceiver();

        destroyParameters();
        if (mFavoriteAddDialog != null) {
            mFavoriteAddDialog.dismiss();
        }
        
        super.onDestroy();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        
        FragmentListener listener = (FragmentListener)getActivity();
        listener.onFragmentDetach(this, mFragmentIndex);
        dismissLoaderProgressDialog();
        mActivity = null;
        countListener = null;
    }
    /**
     * Sends the selected count and the menu-state ordinal to the host; does nothing once detached.
     */
    private void updateSelectItemTitle() {
        if(countListener!=null){
            countListener.onItemSelectedChange(getCheckItemIDListSize(), 0, false , mOptionMenuState.ordinal());
        }
    }
    
    private FragmentListener countListener;
    @Override   
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }
    
    @Override
	public void onPrepareOptionsMenu(final Menu menu){
    	 MenuItem myfavorite_add_menu = menu.findItem(R.id.favorite_add);
         if (mOptionMenuState == OptionMenuState.SELECTION) {
             if (myfavorite_add_menu != null) {
            	 myfavorite_add_menu.setVisible(true);
             }
         } else {
             if (myfavorite_add_menu != null) {
             	myfavorite_add_menu.setVisible(false);
             }
         }

			
		super.onPrepareOptionsMenu(menu);
	}
    
    @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
         switch (item.getItemId()) {

         case R.id.cancel:
             cancelSelectFiles();
             break;
         case R.id.favorite_add:
             selectFiles();
             break;
         default:
             break;
         }
         return true;
	 }
   
    /**
     * Used when the storage source changes: it hides the loading indicator, points both the list
     * and the grid at the empty-folder view, and empties the adapter before the new source loads.
     */
    private void clearAdapter() {
        View root = getView();
        if (root != null) {
            LinearLayout emptyFile = (LinearLayout)root.findViewById(R.id.empty_filelist_select);
            View noSdcard = root.findViewById(R.id.selectfile_no_sdcard);
            View loadingProgress = root.findViewById(R.id.selectfile_progress);
            loadingProgress.setVisibility(View.GONE);
            
            ListView list = (ListView)root.findViewById(R.id.selectfile_list_view);
            list.setEmptyView(emptyFile);
            
            GridView grid = (GridView)root.findViewById(R.id.selectfile_grid_view);
            grid.setEmptyView(emptyFile);
        }
        
        FilesAdapter adapter = (FilesAdapter)getAdapter();
        adapter.setData(null);
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Each helper below holds the list's own lock for its single operation, so calls from the
     * background check in resetOptionState do not interleave with UI changes.
     */
    private boolean containIDinCheckIDList(String path) {
        synchronized (mCheckItemPathList) {
            return mCheckItemPathList.contains(path);
        }
    }
    /**
     * No duplicate check here; callers test containIDinCheckIDList first or clear the list just
     * before adding.
     */
    private void addItemToCheckItemIDList(String path) {
        synchronized (mCheckItemPathList) {
            mCheckItemPathList.add(path);
        }
    }
    private void removeItemFromCheckList(String path) {
        synchronized (mCheckItemPathList) {
            mCheckItemPathList.remove(path);
        }
    }
    private void clearCheckedList() {
        synchronized (mCheckItemPathList) {
            mCheckItemPathList.clear();
        }
    }
    public int getCheckItemIDListSize() {
        synchronized (mCheckItemPathList) {
            int listSize = mCheckItemPathList.size();
            
            return listSize;
        }
    }
    /**
     * Returns the live list, not a copy; resetOptionState copies it under the lock before
     * iterating.
     */
    private ArrayList<String> getCheckedList() {
        synchronized (mCheckItemPathList) {
            return mCheckItemPathList;
        }
    }
    /**
     * Replaces the whole selection; a null argument leaves it empty.
     */
    private void addList2CheckedList(ArrayList<String> list) {
        synchronized (mCheckItemPathList) {
            mCheckItemPathList.clear();
            if (list != null) {
                mCheckItemPathList.addAll(list);
            }
        }
    }
    private boolean isSelectedFileListEmpty() {
        synchronized (mCheckItemPathList) {
            return mCheckItemPathList.isEmpty();
        }
    }
    
    /**
     * Exposes the live selection list; selectFiles reads it directly.
     */
    public ArrayList<String> getSelectedFileList() {
        return getCheckedList();
    }
    
    public void clearSelection() {
        clearCheckedList();
        mIsSelectAll = false;
    }
    
    /**
     * Toggles the file's path in the selection and returns true if it was added, false if it was
     * removed.
     */
    public boolean onCheckItem(FihFile f, View v) {
        boolean added = false;
        if (containIDinCheckIDList(f.mCustFileColumns.mPath)) {
            removeItemFromCheckList(f.mCustFileColumns.mPath);
            added = false;
        } else {
            addItemToCheckItemIDList(f.mCustFileColumns.mPath);
            added = true;
        }
        return added;
    }
    /**
     * Adapter of FihFile rows for the current folder. Each row shows an icon, a name and a
     * checkbox, and also gives getUrisFromPath access to media database ids.
     */
    private class FilesAdapter extends ArrayAdapter<FihFile> {
        private final LayoutInflater mInflater;
        
        public FilesAdapter(Context context) {
            super(context, R.layout.list_item_icon_text);
            mInflater = (LayoutInflater) 
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);                      
        }
        
        /**
         * Replaces all rows; null leaves the adapter empty. The caller must call
         * notifyDataSetChanged.
         */
        public void setData(List<FihFile> data) {
            clear();
            if (data != null) {
                addAll(data);
            }
        }
		/**
		 * Linear search over the current rows by path; returns 0 when the path is not listed, and
		 * getUrisFromPath skips ids that are not positive.
		 */
		public long getItemDBId(String path) {
        	int count = getCount();
        	long mFileID = 0;
        	for (int i = 0; i < count; i++) {
        		FihFile fihFile = ((FihFile) getItem(i));
        		if (fihFile.mPath.equals(path)) {
        			mFileID = fihFile.mCustFileColumns.mFileID;
        			break;
        		}
        	}
        	return mFileID;
        }
        
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getListView(position, convertView, parent);

	   }
		/**
		 * Reuses convertView when given and tags the row with the file path. It then sets the
		 * checkbox from the selection (in multi-select mode only), wires the checkbox to toggle
		 * selection, and chooses the icon, replacing it with a cached thumbnail when one exists.
		 */
		private View getListView(int position, View convertView, ViewGroup parent) {
		    View view;
		    if (convertView == null) {
		        view = mInflater.inflate(R.layout.selectfile_list_item, parent, false);
		    } else {
		        view = convertView;
		    }
		
		    FihFile item = getItem(position);
		    if (item != null) {
		        view.setTag(item.mCustFileColumns.mPath);
		    }
		
		    ImageView icon = (ImageView)view.findViewById(R.id.selectfile_icon);
		    TextView name = (TextView)view.findViewById(R.id.selectfile_name);
		    CheckBox check = (CheckBox)view.findViewById(R.id.check_icon);
		    if (mMultiSelect) {
		        if (getCheckItemIDListSize() > 0 && containIDinCheckIDList(item.mCustFileColumns.mPath)) {
		            check.setChecked(true);
		        } else {
		            check.setChecked(false);
		        }
		    }
		    // The checkbox carries its own FihFile, so the click handler works on the row it was
		    // bound to even after views are recycled.
		    check.setTag(item);
		    check.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            CheckBox check = (CheckBox) v;
		            assert ((check != null) && (check.getTag() != null));
		            FihFile tag = (FihFile) check.getTag();
		            boolean checked = onCheckItem(tag, v);
		            if (checked) {
		                check.setChecked(true);
		                // 全选
		                if (getAdapter().getCount() == mCheckItemPathList.size()) {
		                    mIsSelectAll =true;
		                }
		                setOptionMenuState(OptionMenuState.SELECTION);
		            } else {
		                check.setChecked(false);
		                if (getAdapter().getCount() != mCheckItemPathList.size()) {
		                    mIsSelectAll =false;
		                }
		                // Unticking the last box returns to NORMAL, hides the bottom bar and
		                // returns early, skipping the toolbar update below.
		                if (isSelectedFileListEmpty()) {
		                    setOptionMenuState(OptionMenuState.NORMAL);
		                    ((FavoriteSelectActivity) getActivity()).setBottomLayoutVisible(false);
		                    ((FavoriteSelectActivity) getActivity()).ToolBarInit();
		                    notifyDataSetChanged();
		                    return;
		                }
		            }
		                
		            // In single-select mode ticking a box selects only this row and delivers it
		            // immediately, the same as tapping the row.
		            if (!mMultiSelect) {
		                clearCheckedList();
		                addItemToCheckItemIDList(item.mPath);
		    			mImagePath = item.mPath;
		    			mImgMIMEType = item.mCustFileColumns.mMIMEType;
		                selectFiles();
		            }
		            ((FavoriteSelectActivity) getActivity()).ToolBarSelect(getCheckItemIDListSize(), mIsSelectAll);
		            notifyDataSetChanged();
		               updateSelectItemTitle();
		        }
		    });
		
		    check.setVisibility(View.VISIBLE);
		
		    // Folders get the folder icon. Files first get the generic icon for their MIME type
		    // and extension; for images, videos and APKs that icon is swapped for a cached bitmap,
		    // or a SetImageBitmapThread is queued for this item alone when the cache misses and
		    // getMyViewState() returns 0.
		    if (item.mIsFolder) {
		        icon.setImageResource(R.drawable.ic_type_folder_l);
		    } else {
		        String mime_type = item.mCustFileColumns.mMIMEType;
		        String extension = FileUtils.getExtFromFilename(
		                item.mPath);
		        int resource_id = MimeTypeResource.getResourceId(mime_type, extension, 0);
		        icon.setImageResource(resource_id);
		        
		        Bitmap cacheBMP = null;
		        // The media-store type is checked before the MIME prefix. A file whose media type
		        // is neither image nor video but whose MIME type is "image/png" is handled by the
		        // third branch.
		        if (item.mCustFileColumns.mMediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE){
		        	cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath, item.mModified, item.mSize);
		        	if(cacheBMP != null){
		        		icon.setImageBitmap(cacheBMP);
		        	} else {
		        		if(getMyViewState() == 0){
		            		ArrayList<FihFile> array = new ArrayList<FihFile>();
		            		array.add(item);
		            		new SetImageBitmapThread(getActivity(),array,false)
		            		.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
		        		}
		        	}
		        }else if (item.mCustFileColumns.mMediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO){
		        	cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath, item.mModified, item.mSize);
		        	if(cacheBMP != null){
		        		icon.setImageBitmap(cacheBMP);
		        	} else {
		        		if(getMyViewState() == 0){
		            		ArrayList<FihFile> array = new ArrayList<FihFile>();
		            		array.add(item);
		            		new SetImageBitmapThread(getActivity(),array,false)
		            		.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
		        		}
		        	}
		        }
		        else if (item.mCustFileColumns.mMIMEType.
		                toLowerCase(Locale.US).startsWith("image/")) {
		            cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath, item.mModified, item.mSize);
		            if (cacheBMP != null) {
		        		icon.setImageBitmap(cacheBMP);
		        	} else {
		        		if(getMyViewState() == 0){
		            		ArrayList<FihFile> array = new ArrayList<FihFile>();
		            		array.add(item);
		            		new SetImageBitmapThread(getActivity(),array,false)
		            		.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
		        		}
		        	}
		        }
		        else if (item.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("video/")) {
		            
		            cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath, item.mModified, item.mSize);
		            if (cacheBMP != null) {
		        		icon.setImageBitmap(cacheBMP);
		        	} else {
		        		if(getMyViewState() == 0) {
		                    // Thumbnails for video matched by MIME type, and for APKs below, are
		                    // only generated when the source is local storage.
		                    if(mDataSourceType == StorageType.TYPE_LOCAL) {
		                		ArrayList<FihFile> array = new ArrayList<FihFile>();
		                		array.add(item);
		                		new SetImageBitmapThread(getActivity(),array,false)
		                		.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
		                    }
		        		}
		        	}
		        }
		    	else if(item.mCustFileColumns.mMIMEType.equalsIgnoreCase("application/vnd.android.package-archive")){
		    		cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath, item.mModified, item.mSize);
		        	if(cacheBMP != null){
		        		icon.setImageBitmap(cacheBMP);
		        	} else {
		        		if(getMyViewState() == 0) {
		                    if(mDataSourceType == StorageType.TYPE_LOCAL) {
		                		ArrayList<FihFile> array = new ArrayList<FihFile>();
		                		array.add(item);
		                		new SetImageBitmapThread(getActivity(),array,false)
		                		.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
		                    }
		        		}
		        	}
		    	}
		    	else{
		    		// the common item icon had be set
		    	}
		    }
		
		    name.setText(item.mName);
		    
		    return view;
		
		}
    }
    /**
     * True when every row in the current listing is selected; passed to the host's ToolBarSelect.
     */
    public boolean mIsSelectAll = false;
	/**
	 * Replaces the selection with every listed path and sets the flag even if the folder is empty;
	 * menu state changes to SELECTION and the list redraws only if at least one path was selected.
	 */
	public void doSelectAll() {
        selectAll();
        mIsSelectAll = true;
        if(getCheckItemIDListSize()> 0){
            setOptionMenuState(OptionMenuState.SELECTION);
            
            FilesAdapter adapter = (FilesAdapter) getAdapter();
            adapter.notifyDataSetChanged();   
        }
    }
    public void selectAll() {
        ArrayList<String> strFiles = getAllFiles();
        addList2CheckedList(strFiles);
    }
    /**
     * Paths of all rows in adapter order. Used for select-all and as the snapshot that
     * RefreshFileListTask compares against the disk.
     */
    public ArrayList<String> getAllFiles() {
        FilesAdapter adapter = (FilesAdapter) getAdapter();
        
        ArrayList<String> files = new ArrayList<String>();
        for(int i=0; i<adapter.getCount(); i++) {
            FihFile file = (FihFile) adapter.getItem(i);
                files.add(file.mPath);
        }
        
        return files;
    }
    /**
     * Clears the selection and returns to NORMAL without notifying the OnSelectListener, unlike
     * cancelSelectFiles.
     */
    public void doCancel() {
        clearSelection();
        mIsSelectAll = false;
        setOptionMenuState(OptionMenuState.NORMAL);
        notifyAdapterChange();
    }
    /**
     * Stores the state and shows the host's bottom layout only in SELECTION; when detached, only
     * the field changes.
     */
    private void setOptionMenuState(OptionMenuState state) {
        LogTool.d(TAG, "setOptionMenuState: state=" + state);
        mOptionMenuState    = state;

        if (getActivity() != null) {
            if (mOptionMenuState == OptionMenuState.SELECTION) {
                ((FavoriteSelectActivity) getActivity()).setBottomLayoutVisible(true);
            }
            else {
                ((FavoriteSelectActivity) getActivity()).setBottomLayoutVisible(false);
            }
        }
    }
	
    
    /**
     * Checks in the background whether the shown folder differs from the disk and, if so, asks the
     * handler to reload it. The constructor runs on the calling thread and takes snapshots of the
     * source type and adapter paths; m_bDoRefreshTask stays true until post-execute or cancel, so
     * startRefreshTask never runs two checks at once.
     */
    private class RefreshFileListTask extends AsyncTask<Void, Void, Boolean> {
        private StorageType mRefreshDataSourceType;
        
        public RefreshFileListTask() {
            m_bDoRefreshTask = true;
            mRefreshDataSourceType = mDataSourceType;
            // No snapshot is taken while no adapter is installed, and isFilesListChanged then
            // skips the per-file comparison.
            mRefreshAdapterPaths = (getAdapter() != null) ? getAllFiles() : null;
        }
        
        @Override
        protected Boolean doInBackground(Void... arg0) {
            // If the source was switched between construction and the background run, the task
            // reports no change, because the receiver already reloads for the new source.
            if (mDataSourceType != mRefreshDataSourceType) {
                return false;
            }
            if(FavoriteSelectFragment.this.mActivity != null){
                boolean ret = isFilesListChanged();
                if (ret) {
                    return true;
                }
            }

            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                // If resetOptionState emptied the selection, the state is set back to NORMAL
                // directly before the menu is rebuilt.
                if (isSelectedFileListEmpty() && mOptionMenuState != OptionMenuState.NORMAL) {
                    mOptionMenuState = OptionMenuState.NORMAL;
                }
                if(mActivity != null){
                    mActivity.invalidateOptionsMenu();
                    // The reload goes through the handler, which reloads only if the fragment is
                    // visible.
                    mUpdateFileListHandler.sendEmptyMessage(FILELIST_MSG_UPDATE);
                }
            }
            m_bDoRefreshTask = false;
        }
        
        @Override
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
            
            m_bDoRefreshTask = false;
        }
    }
    
    /**
     * A check already running suppresses a new one.
     */
    private void startRefreshTask() {
        if (!m_bDoRefreshTask) {
            RefreshFileListTask task = new RefreshFileListTask();
            
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
        }
    }
    /**
     * Reloads only while the fragment is visible; when it is not, the adapter keeps its old rows.
     */
    private void FileListResetLoader(){
        if(this.isVisible()){
            beginRefreshTask();
        }
    }
    private MenuItem mSelectMenu = null;
    private boolean m_bDoRefreshTask = false;
    private List<String> mRefreshAdapterPaths = null;
	/**
	 * Schedules the delayed loading dialog, then lists the folder on the serial executor. For a
	 * non-local source the parameter stays null, so LocalRefreshTask returns an empty list.
	 */
	private void beginRefreshTask() {
        showLoaderProgressDialogThread();
        
        String param = null;
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            param = mCurrentPath;
        }
       
        new LocalRefreshTask(FavoriteSelectList.getCurrentSpinnerItem(), getActivity())
            .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, param);
	}
	        
    /**
     * Like beginRefreshTask, but it takes the storage item from SpinnerList, always passes the
     * current path, and skips the loading dialog while FileOperator reports the file system as
     * busy.
     */
    private void beginRefreshTask2() {
        LogTool.e(TAG, "-------------->beginRefreshTask");
        if (!FileOperator.getFileSystemBusyFlg()) {
            showLoaderProgressDialogThread();
        }
        
        String param = mCurrentPath;
        new LocalRefreshTask(SpinnerList.getCurrentSpinnerItem(), getActivity())
            .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, param);
    }
    
    /**
     * Runs on the main thread with the listed files. It clears the loading flag and dialog, sets
     * the empty views, then fills, sorts and redraws the adapter before restoring the remembered
     * row, so the row index applies to the sorted order. A null list empties the adapter.
     */
    private void endRefreshTask(List<FihFile> data) {
    	dismissLoaderProgressDialog();
        
        View root = getView();
        if (root != null) {
            LinearLayout emptyFile = (LinearLayout)root.findViewById(R.id.empty_filelist_select);
            View noSdcard = root.findViewById(R.id.selectfile_no_sdcard);
            View loadingProgress = root.findViewById(R.id.selectfile_progress);
            loadingProgress.setVisibility(View.GONE);
            
            ListView list = (ListView)root.findViewById(R.id.selectfile_list_view);
            list.setEmptyView(emptyFile);
            
            GridView grid = (GridView)root.findViewById(R.id.selectfile_grid_view);
            grid.setEmptyView(emptyFile);
        }
    	
    	FilesAdapter adapter = (FilesAdapter)getAdapter();
        if (adapter != null) {
            adapter.setData(data);
            sortCurrentList(mFileSortHelper);
            adapter.notifyDataSetChanged();
            setPosition(m_iIndex);
        }
        
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }
    
    /**
     * Sorts the adapter rows in place with the helper's comparator, using the configuration locale
     * captured in onCreate when it is available.
     */
    public void sortCurrentList(FileSortHelper sort) {
        FilesAdapter adapter = (FilesAdapter) getAdapter();
        if (adapter != null) {
            if (mLocale != null) {
                sort.setCurLocale(mLocale);
            }
            adapter.sort(sort.getComparator());
        }
    }

    /**
     * Hides hidden entries. In extension mode it keeps every folder but only files whose name ends
     * with "." plus the extension, compared case-sensitively: with extension "srt", "a.srt" and
     * any folder pass, while "a.SRT" and "a.txt" do not.
     */
    private class FileShowFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            boolean accepted = false;
            File file = new File(dir.getAbsolutePath() + File.separator + filename);
            if (mFetchType == FavoriteSelectActivity.FETCH_TYPE.FETCH_TYPE_EXTNAME) {
                if (file != null && !file.isHidden() 
                		&& (!file.isFile() || filename.endsWith("." + mFetchExtName))) {
                    accepted = true;
                }
            } else {
                if (file != null && !file.isHidden()) {
                    accepted = true;
                }
            }
            return accepted;
        }
    }

    /**
     * Background listing of one folder. It reads mDataSourceType, mFetchType, mFetchMimeType and
     * mFileOperator from the fragment on the worker thread and returns the FihFile list to
     * endRefreshTask.
     */
    class LocalRefreshTask extends AsyncTask<String, Void, List<FihFile>> {
       private final static String TAG                = "LocalRefreshTask";
       private SpinnerListItem mItem                  = null;
       private WeakReference<Activity> mRefActivity   = null;

       public LocalRefreshTask(SpinnerListItem item, Activity activity) {
           mItem = item;
           mRefActivity = new WeakReference<Activity>(activity);
       }

       @Override
       protected void onPreExecute() {
           LogTool.d(TAG, "onPreExecute");
       }

       @Override
       protected List<FihFile> doInBackground(String... params) {

           List<FihFile> fihFiles = new ArrayList<FihFile>();
           // A null item, parameter array or path yields an empty list, which endRefreshTask shows
           // as an empty folder.
           if (mItem == null) {
               return fihFiles;
           }

           fihFiles = new ArrayList<FihFile>();
           if (params == null) {
               LogTool.e(TAG, "params == null");
               return fihFiles;
           }

           String currentPath = params[0];
           if (currentPath == null) {
               LogTool.e(TAG, "currentPath == null");
               return fihFiles;
           }
           LogTool.d(TAG, "currentPath = " + currentPath);

           fihFiles.clear();
           // Only local storage is listed; any other source returns an empty list.
           if (mDataSourceType == StorageType.TYPE_LOCAL) {
               File[] files = new File(currentPath)
                       .listFiles(new FileShowFilter());

              // File.listFiles returns null when the path is not a readable directory.
              if (files == null) {
            	  LogTool.e(TAG,"files == null");
            	  return fihFiles;
              }
             for (int i = 0; i < files.length; i++) {
                 FihFile fihFile = new FihFile(files[i]);
                 fihFiles.add(fihFile);
             }
             // Fills each file's column data through FileOperator, restricted to the fetched media
             // type or special MIME type. Extension mode skips the lookup and keeps the entries as
             // FihFile built them.
             switch (mFetchType) {
             case FETCH_TYPE_IMAGE:
                 {
                     mFileOperator.setFileArrayFileColumnsWithType(
                             currentPath, fihFiles, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                             mFetchMimeType, false);
                 }
                 break;
             case FETCH_TYPE_VIDEO:
                 {
                     mFileOperator.setFileArrayFileColumnsWithType(
                             currentPath, fihFiles, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                             mFetchMimeType, false);
                 }
                 break;
             case FETCH_TYPE_AUDIO:
                 {
                     mFileOperator.setFileArrayFileColumnsWithType(
                             currentPath, fihFiles, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO,
                             mFetchMimeType, false);
                 }
                 break;
             case FETCH_TYPE_SPECIAL:
                 {
                     mFileOperator.setFileArrayFileColumnsWithType(
                             currentPath, fihFiles, -1, mFetchMimeType, true);
                 }
                 break;
             case FETCH_TYPE_EXTNAME:
                 break;
            default:
                 mFileOperator.setFileArrayFileColumns(
                         currentPath, fihFiles);
                 break;
             }
           }
           
           return fihFiles;
       }
       
       @Override
       protected void onPostExecute(List<FihFile> result) {
           LogTool.d(TAG, "onPreExecute");
           endRefreshTask(result);
       }
    }

    /**
     * Makes a path the current folder and reloads it. A null path falls back to the SpinnerList
     * item's root, and to external storage if reading that root throws. Any selection is dropped,
     * because the checked paths belong to the folder being left.
     */
    private void openDirectory(String path) {
    	LogTool.d(TAG, "Open DIR: [" + path + "]");
    	SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            mCurrentPath_ID = "/0".concat(File.separator);
        }
        
        if(path == null) {
            try {
                mCurrentPath = item.root;
            } catch (Exception e) {
                MyLog.custException(TAG, "", e);
                LogTool.e(TAG, "Get Spinner Root Failed!!");
                mCurrentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        } else {
            mCurrentPath = path;
        }

        setPath(mCurrentPath);
        if (mOptionMenuState == OptionMenuState.SELECTION) {
            setOptionMenuState(OptionMenuState.NORMAL);
            clearSelection();
        }

        
        FileListResetLoader();
    }

    /**
     * The first call leaves selection mode and notifies the listener; a call outside selection
     * mode finishes the activity with RESULT_CANCELED.
     */
    public void cancelSelectFiles() {
        if (mOptionMenuState == OptionMenuState.SELECTION) {
            setOptionMenuState(OptionMenuState.NORMAL);
            clearSelection();
            notifyAdapterChange();
            mListener.notifyCancelAction();
        } else {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }
    }
    
    @SuppressLint("NewApi")
    public void selectFiles() {
        if (!isSelectedFileListEmpty()) {
            if (mCropImage) {
                cropImage(new File(mImagePath));
            } else {
                if(mMultiSelect) {
                    ArrayList<String> fileList = getSelectedFileList();
                    Intent data = new Intent();
                    ArrayList<Uri> uris = null;
                    switch (mFetchType) {
                    case FETCH_TYPE_IMAGE:
                    case FETCH_TYPE_VIDEO:
                    case FETCH_TYPE_AUDIO:
                    case FETCH_TYPE_SPECIAL:
                    {
                        // Media fetch types use content URIs built from database ids; selected
                        // paths without an id are left out.
                        uris = getUrisFromPath(fileList);
                    }
                    break;
                    default:
                    	// Other fetch types get one file URI per selected path.
                    	uris = new ArrayList<Uri>();
                        for (String file : fileList) {
                        	uris.add(Uri.fromFile(new File(file)));
                        }                 
                        break;
                    }
                    
                    SpinnerListItem item = FavoriteSelectList.getCurrentSpinnerItem();
                    
                    ArrayList<FihFile> FihFileList = new ArrayList<FihFile>();
                    for (String s : fileList) {
                        FihFileList.add(new FihFile(new File(s)));
                    }
                    
                    if (mFileOperator != null) {
                        mFileOperator.FavoriteOpeAddThread(FihFileList, item, getActivity(), mUpdateFileListHandler);
                    }
                }
                else {
                    ArrayList<String> fileList = getSelectedFileList();
                    Intent data = new Intent();
                    
                    switch (mFetchType) {
                    case FETCH_TYPE_IMAGE:
                    case FETCH_TYPE_VIDEO:
                    case FETCH_TYPE_AUDIO:
                    case FETCH_TYPE_SPECIAL:
                        {
                            ArrayList<Uri> uris = getUrisFromPath(fileList);

                            // If no database id was found, the result carries no data but is still
                            // RESULT_OK.
                            if (!uris.isEmpty()) {
                                data.setData(uris.get(0));
                            }                         
                        }
                        break;
                    case FETCH_TYPE_EXTNAME:
                    case FETCH_TYPE_SUBTITLE:
                        {
                            // For extension and subtitle fetches, a file URI is set only when the
                            // storage item is local.
                            SpinnerListItem item = FavoriteSelectList.getCurrentSpinnerItem();
                            switch (item.type) {
                            case TYPE_LOCAL:
                                data.setData(Uri.fromFile(new File(fileList.get(0))));
                                break;
                            default:
                                break;
                            }
                        }
                        break;
                    default:
                        data.setData(Uri.fromFile(new File(fileList.get(0))));
                        break;
                    }
                    
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
            }
        }
    }
 
    /**
     * Shows a toast if the file is gone; otherwise opens CropImageActivity with the caller's
     * extras plus the image path and MIME type. The crop result comes back through
     * onActivityResult, and other exceptions while building the request show the not-available
     * toast.
     */
    private void cropImage(File aFile) {
        if (!aFile.exists()) {
            Toast.makeText(getActivity().getApplicationContext(), 
                    R.string.fih_file_browser_error_file_not_exists_txt, Toast.LENGTH_SHORT).show();
        } else {
            try {
                Intent intent = new Intent();
                Bundle extras = getActivity().getIntent().getExtras();
                intent.setClass(getActivity().getApplicationContext(), CropImageActivity.class);
                intent.putExtras(extras);
                intent.putExtra("FETCH_FILE_EXTRAS_IMG_PATH", aFile.getAbsolutePath());
                intent.putExtra("FETCH_FILE_EXTRAS_IMG_TYPE", mImgMIMEType);
                try{
                    startActivityForResult(intent, REQ_CODE_CROP_IMG);
                } catch(ActivityNotFoundException e){
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                Toast.makeText(getActivity().getApplicationContext(), 
                        R.string.fih_file_browser_application_not_available_txt, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Counts folder levels below the storage root, returning 0 at the root or when the path, item
     * or root is missing. Example with root "/storage/emulated/0": the path
     * "/storage/emulated/0/DCIM" leaves "/DCIM", split gives ["", "DCIM"], and the level is 1.
     */
    private int getPathLevel(String path) {
    	int i = 0;
    	if (!TextUtils.isEmpty(path)) {
        	SpinnerListItem item = FavoriteSelectList.getCurrentSpinnerItem();
        	if (item != null) {
        		String root = item.root;
        		if (root != null) {
        			String ends = path.substring(root.length());
        			
        			if (ends != null && !ends.isEmpty()) {
        				String[] tmpStr = ends.split(File.separator);
        				if (tmpStr != null) {
        					i = tmpStr.length-1;
        				}
                	}
        		}
        	} 
    		
    	}
    	
    	return i;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode == REQ_CODE_CROP_IMG && result != null && resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        }
    }

    private ArrayList<Uri> getUrisFromPath(ArrayList<String> paths) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        Uri baseUri;
        switch (mFetchType) {
        case FETCH_TYPE_IMAGE:
            baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            break;
        case FETCH_TYPE_VIDEO:
            baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            break;
        case FETCH_TYPE_AUDIO:
            baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            break;
        default:
            baseUri = MediaStore.Files.getContentUri("external");
            break;
        }
        for (String path : paths) {
            long id = ((FilesAdapter) getAdapter()).getItemDBId(path);
            if (id > 0) {
                uris.add(Uri.withAppendedPath(baseUri, Long.toString(id)));
            }
        }
        return uris;
    }

    private ProgressDialog mFileLoaderPrgDialog = null;
    /**
     * Built once per attach; it cannot be dismissed by touching outside, and its cancel listener
     * adds no behaviour.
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
     * Shows the dialog regardless of the loading flag.
     */
    private void forceShowLoaderProgressDialog() {
        if (mFileLoaderPrgDialog != null) {
            mFileLoaderPrgDialog.show();
        }
    }
    /**
     * The flag test means a load that ended within the one-second delay never shows the dialog.
     */
    private void showLoaderProgressDialog() {
        if(m_bFilesLoading && mFileLoaderPrgDialog != null) {
            mFileLoaderPrgDialog.show();
        }
    }
    /**
     * The delay task runs on the thread pool rather than the serial executor, so it is not queued
     * behind the folder listing it waits on.
     */
    private void showLoaderProgressDialogThread() {
        m_bFilesLoading = true;
        
        showLoaderDialogTsk ntt = new showLoaderDialogTsk(mUpdateFileListHandler);
    	ntt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }
    /**
     * Clearing the flag first keeps a late show message from reopening the dialog.
     */
    private void dismissLoaderProgressDialog() {
        m_bFilesLoading = false;

        Utils.DismissMyDialog(mFileLoaderPrgDialog);
    }
    /**
     * Called on the background thread from isFilesListChanged. For local storage it drops every
     * selected path whose file no longer exists, iterating a copy taken under the lock, and
     * returns true only if that emptied a selection made while not in NORMAL.
     */
    private boolean resetOptionState() {
    	boolean reset = false;
        if(mDataSourceType == StorageType.TYPE_LOCAL){
            if(!isSelectedFileListEmpty()){
                ArrayList<String> checkList = getCheckedList();
                ArrayList<String> tmpList;
                synchronized (mCheckItemPathList) {
                    tmpList = new ArrayList<String>(checkList);
                }
                OptionMenuState orgState = mOptionMenuState;
                if(mDataSourceType == StorageType.TYPE_LOCAL){
                    Iterator<String> it = tmpList.iterator();
                    while (it.hasNext()) {
                        String path = it.next();
                        File file = new File(path);
                        if(file.exists() == false){
                            removeItemFromCheckList(path);
                        }
                    }
                    if(isSelectedFileListEmpty()){
                        if(orgState!=OptionMenuState.NORMAL){
                            reset = true;
                    	}
                    }
                }
            }
        }
        return reset;
	}
    /**
     * Reports a change when resetOptionState emptied the selection, when the current folder no
     * longer exists, when the filtered entry count differs from the adapter snapshot, or when any
     * snapshot path is gone. A cloud source always counts as changed. Example: a snapshot of 3
     * paths against 4 files on disk returns true.
     */
    private boolean isFilesListChanged() {
        boolean changed = true;
      
        if(true == resetOptionState()){
            return changed;
        }
        
        if(mDataSourceType == StorageType.TYPE_LOCAL){
            if(mCurrentPath != null) {
                File curFile = new File(mCurrentPath);
                if(curFile != null) {
                    if(!curFile.exists()) {
                        return changed;
                    }
                    
                    File[] files = curFile.listFiles(new FileShowFilter());
                    List<String> adapterPaths = mRefreshAdapterPaths;
                    if(files!=null && adapterPaths != null) {
                        if(files.length != adapterPaths.size()) {
                            return changed;
                        } else  {
                            int LoopCount = adapterPaths.size();
                            for(int i=0; i<LoopCount; i++) {
                                if(!new File(adapterPaths.get(i)).exists())  {
                                    return changed;
                                }
                            }
                        }
                    }
                }
            }
        } else if(mDataSourceType == StorageType.TYPE_CLOUD){
            return changed;
        }
        changed = false;
        
        return changed;
    }
	/**
	 * Redraws the rows, for example after the checked paths change, and does nothing before the
	 * adapter exists.
	 */
	public void notifyAdapterChange() {
		FilesAdapter adapter         = (FilesAdapter)getAdapter();
		
		if (adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	}

    /**
     * Waits a moment in the background, then asks the handler to show the
     * progress dialog if loading is still running.
     */
    private class showLoaderDialogTsk extends AsyncTask<Void, Void, Void> {
        private Handler mHandler;
        
        public showLoaderDialogTsk(Handler handler) {
            mHandler = handler;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // One second is the threshold below which a load shows no dialog.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
               MyLog.custException(TAG, "", e);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            // The show request goes through the handler, where showLoaderProgressDialog checks
            // whether loading is still running.
            Message msg = mHandler.obtainMessage(FILELIST_MSG_SHOW_PROGRESS);
            msg.sendToTarget();
        }
    }
    /**
     * Listens on the local broadcast for storage-item changes; it is registered in onCreate and
     * removed in onDestroy.
     */
    private void regDataSourceChangedReceiver() {
        IntentFilter filter = new IntentFilter("FILE_SELECT_SPINNER_ITEM_SELECTED_CHANGE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDataSourceMonitor, filter);
    }
    private void unregDataSourceChangedReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDataSourceMonitor);
    }
    
    /**
     * When the storage item changes, clears the list and takes the item at
     * "SPINNERLIST_CUR_POSITION" if that index is in range, or the current item otherwise. It then
     * updates the source type and root, pulls the path under the new root, resets the position
     * stack, drops any selection and reloads.
     */
    private BroadcastReceiver mDataSourceMonitor  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(getActivity() == null){
                LogTool.e(TAG, "FileSelectFragment has been destroyed when received DataSource Broadcast!!");
            } else {
                clearAdapter();
                
                SpinnerListItem item = null; 
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    int curPos = bundle.getInt("SPINNERLIST_CUR_POSITION");
                    if (curPos>=0 && curPos<FavoriteSelectList.getCount()) {
                    item = FavoriteSelectList.getSpinnerListItem(curPos);
                    } else {
                        item = FavoriteSelectList.getCurrentSpinnerItem();
                    }
                } else {
                    item = FavoriteSelectList.getCurrentSpinnerItem();
                }    
                mDataSourceType = item.type;
                mSdCardPath = item.root;
                
                if( mCurrentPath == null ) {
                    mCurrentPath = item.root;
                } else {
                    if (!(mCurrentPath + File.separator).startsWith(item.root + File.separator)) {
                        mCurrentPath = item.root;
                    }
                }

                // Saved row positions refer to the old source, so they are discarded.
                m_iIndex = 0;
                mIndexList.clear();
                
                if (mOptionMenuState == OptionMenuState.SELECTION) {
                    setOptionMenuState(OptionMenuState.NORMAL);
                    clearCheckedList();
                }
                
                setPath(mCurrentPath);
                
                beginRefreshTask();
            }
        }
    };  
    
    /**
     * Clears the static path fields shared by all instances, so a later fragment starts at the
     * root.
     */
    private void destroyParameters(){
        mCurrentPath                        = null;
        mCurrentPath_ID                     = null;
    }
    
    @SuppressWarnings("unused")
	private String getParentStringWithFileSeperator(String in){
		String result                   = "";
		if(!TextUtils.isEmpty(in) && in.indexOf(File.separator)!= -1){
			int last                    = in.lastIndexOf(File.separator);
			if (last == in.length()) {
				String copyIn = in.substring(0, last-1);
				if (copyIn.indexOf(File.separator) == -1) {
					result = copyIn;
				} else {
					result = copyIn.substring(0, copyIn.lastIndexOf(File.separator));
				}
			} else {
				result                  = in.substring(0, last);
			}
		}
		return result;
	}
	/**
	 * Builds a confirmation dialog that names the first file and, when number is greater than 1,
	 * the count. Any number other than 1 or more leaves the message empty. Pressing OK adds the
	 * files to favorites through FavoriteDBUtil, then sets RESULT_OK with the given data and
	 * finishes.
	 */
	private void showAddFavoriteTip(final Intent data, final SpinnerListItem item, final ArrayList<FihFile> favoriteList, final int number) {
		
    	Context ctx;
        // Themes the dialog with the app theme on Lollipop and later, and with the device default
        // light theme before that.
        if (CDAUtils.getAndroidSDKVerdion()>= Build.VERSION_CODES.LOLLIPOP) {
            ctx = new ContextThemeWrapper(this.getActivity(), R.style.InLifeTheme);
        } else {
            ctx = new ContextThemeWrapper(this.getActivity(), android.R.style.Theme_DeviceDefault_Light);
        }

    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.fih_file_browser_popmenu_add_to_myfavorite);

        String message = "";
        if (1 == number) {
            message = this.getResources().getString(R.string.fih_favorite_select_add_tip_exists_one, favoriteList.get(0).mName);
        } else if (1 < number) {
            message = this.getResources().getString(R.string.fih_favorite_select_add_tip_exists_more, favoriteList.get(0).mName, number);
        }
        
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	FavoriteDBUtil.MyFavorite.addToFavorite(getActivity(), item, favoriteList);
            	
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();

            }
        });
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        
        // The dialog is kept so onDestroy can dismiss it, and it is shown only if the activity is
        // not finishing and the dialog is not already on screen.
        mFavoriteAddDialog = builder.create();
        if (!getActivity().isFinishing() && !mFavoriteAddDialog.isShowing()) {
            mFavoriteAddDialog.show();
        }
    }
}
