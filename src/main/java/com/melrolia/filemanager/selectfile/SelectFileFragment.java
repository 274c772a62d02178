/*
 * Lets the user browse one storage source at a time and pick files, then returns them to the
 * calling activity as its result. LocalRefreshTask lists the non-hidden entries of mCurrentPath on
 * a worker thread and filters or fills them by fetch type. endRefreshTask puts that listing into
 * FilesAdapter, sorts it and scrolls to the row kept in m_iIndex; mIndexList stores one row
 * position per folder level entered, so going back up restores the earlier scroll position.
 * Selections live in two parallel lists, the paths and the FihFile objects, and selectFiles turns
 * them into content, file or MediaStore URIs, a crop request or a cloud download. Reloads come
 * from onResume through RefreshFileListTask, from the media content observer and message codes
 * through mUpdateFileListHandler, and from the data-source broadcast.
 */
package com.melrolia.filemanager.selectfile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.FileOperator;
import com.melrolia.filemanager.FragmentListener;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.cropimage.CropImageActivity;
import com.melrolia.filemanager.data.SelectFileSpinnerList;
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
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelectFileFragment extends ListFragment {  
    private static final String TAG  = "SelectPathFragment";
    
    /**
     * FILELIST_MSG_UPDATE asks for a reload, which happens only while the fragment is visible;
     * FILELIST_MSG_SHOW_PROGRESS shows the loading dialog and is posted by showLoaderDialogTsk one
     * second after a load starts.
     */
    public static final int FILELIST_MSG_UPDATE = 1;
    public static final int FILELIST_MSG_SHOW_PROGRESS = 2;
    
    /**
     * Application object whose memory cache getListView reads row thumbnails from.
     */
    private FileManagerApp mMyAP = null; 
    
    /**
     * Configuration locale read in onCreate and handed to the sort helper before each sort.
     */
    private Locale mLocale = null;
    /**
     * Host activity, set in initFragment and cleared in onDetach; RefreshFileListTask and the
     * new-folder callbacks test it for null before touching it.
     */
    private Activity mActivity = null;
    
    /**
     * Built in onAttach around mUpdateFileListHandler and registered by regContentObserver for
     * local sources only.
     */
    private MediaContentObserver mFileContentObserver = null;
    /**
     * Bundle keys under which onSaveInstanceState stores the scroll-position stack, the current
     * path and the checked paths, read back in onActivityCreated; the option state and root use
     * literal keys instead.
     */
    private final String SAVED_INDEX_ARRAY_KEY = "SAVED_INDEX";
    private final String SAVED_CUR_PATH_KEY = "SAVED_CUR_PATH";
    private final String SAVED_CHECKID_KEY = "SAVED_CHECKID_LIST";
    // Which fragment is associated with this fragment;
    private int mFragmentIndex = 0;
    // Current Path
    private static String mCurrentPath = null;
    /**
     * Sent as the parent folder id when doNewFolder creates a folder on a cloud source.
     */
    private static long mCurrentPath_ID = 0;
    /**
     * Row that endRefreshTask scrolls to after the next load: 0 after entering a folder, the entry
     * popped from mIndexList after going up, or the row of a newly created folder.
     */
    private int m_iIndex = 0;
    
    // Index List
    private ArrayList<Integer> mIndexList = new ArrayList<Integer>();
    
 // Checked ID List
    private ArrayList<String> mCheckItemPathList = new ArrayList<String>();

    
    // Checked Item List
    private ArrayList<FihFile> mCheckItemList = new ArrayList<FihFile>();
    
    /**
     * Supplies the comparator that sortCurrentList applies to each freshly loaded listing.
     */
    private FileSortHelper mFileSortHelper;
    
    /**
     * Root path of the current spinner item; onBackPressed stops going up here and
     * onActivityCreated clamps mCurrentPath under it. Being static like mCurrentPath, it is shared
     * by every instance of the fragment.
     */
    private static String mSdCardPath = null;
    // Current data source type;
    private StorageType mDataSourceType = StorageType.TYPE_LOCAL;
    /**
     * Fills the extra columns of each listed FihFile in LocalRefreshTask and supplies the
     * FileProvider authority used in selectFiles.
     */
    private FileOperator mFileOperator = null;
    /**
     * Set from the start of a load until dismissLoaderProgressDialog; while it is set,
     * onBackPressed ignores the key and the delayed progress dialog is allowed to appear.
     */
    private boolean m_bFilesLoading = false;
    
    // check if need add a new folder to file system
    private String mNewFileName = null;
    // position which is created for new folder
    private int newFilePosition = -1;
    
    // for operation type
    private int mFileOptionType = 0;
    
    /**
     * Read from FETCH_FILE_MULTI_MODE. When it is false, a tap on a file returns that file at
     * once. When it is true, taps toggle checks and the result goes out through doSelectFiles.
     */
    private  boolean mMultiSelect = false;
    
    // Current fetch type
    private SelectFileActivity.FETCH_TYPE mFetchType = SelectFileActivity.FETCH_TYPE.FETCH_TYPE_ALL;
    
    // Crop Image Choice
    private boolean mCropImage = false;
    
    // for mimetype
    private String mFetchMimeType = "";
    /**
     * Filled from the arguments in onAttach. mFetchSpecialMimeType is used by FETCH_TYPE_SPECIAL,
     * and mFetchExtName by FETCH_TYPE_EXTNAME, which compares it against lower-cased file names.
     */
    private String mFetchSpecialMimeType = "";
    private String mFetchExtName = "";

    /**
     * Path and MIME type of the file last picked in single-select mode; cropImage reads both when
     * the caller asked for cropping.
     */
    private String mImagePath;
    private String mImgMIMEType;

    /**
     * Request code for CropImageActivity, matched in onActivityResult.
     */
    private final int REQ_CODE_CROP_IMG = 1;

    
    private Toast mNoPermissionToast = null;

    // show progress dialog
    private ProgressDialog mFileLoaderPrgDialog;
    /**
     * Accepts every entry that File.isHidden reports as visible; on Unix-like storage this drops
     * names that start with a dot. Both the loader and the change check use this filter, so they
     * count the same entries.
     */
    private static class FileShowFilter implements FilenameFilter {

    	public boolean accept(File dir, String filename) {		
    		// The entry is rebuilt from the directory's absolute path and the name so that
    		// isHidden can be asked about it.
    		File file = new File(dir.getAbsolutePath()+File.separator+filename);
    		if (file != null) {
    			if (!file.isHidden()) {
    				return true;
    			}
    		}
    		return false;
    	}
    }

    /**
     * Created on the thread that builds the fragment, so every branch runs there and may touch
     * views. Messages reach it from showLoaderDialogTsk, RefreshFileListTask, the new-folder error
     * path and, through its constructor, mFileContentObserver.
     */
    @SuppressLint("HandlerLeak")
	private Handler mUpdateFileListHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case FILELIST_MSG_UPDATE:
    			FileListResetLoader();
    			break;
    		case FILELIST_MSG_SHOW_PROGRESS:
    			showLoaderProgressDialog();
    			break;
    		case 8704:
                // postpone the refresh so that bursts of changes reload only once
                this.removeMessages(2201);
                sendEmptyMessageDelayed(2201, 1000);
                break;
    		// The delayed reload runs only in NORMAL state, so the listing is not reloaded
    		// underneath an active selection; FileListResetLoader also requires the fragment to be
    		// visible.
    		case 2201:
    		    if (mOptionMenuState == OptionMenuState.NORMAL) {
    		        FileListResetLoader();
    		    }                
                break;
            // The dialog is dismissed first, which also clears m_bFilesLoading, and the listing is
            // then reloaded.
            case 4101:    // Filescanner scanning end
    			dismissLoaderProgressDialog();
    			FileListResetLoader();
    			break;
    		}
    	}
    };
    
    /**
     * The host activity, told about changes in the selection count by updateSelectItemTitle; it is
     * null after onDetach.
     */
    private FragmentListener countListener;
    
    
    /**
     * Receives the PATH_SELECT_SPINNER_ITEM_SELECTED_CHANGE local broadcast. It is registered in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context arg0, Intent arg1) {
    	    // The receiver stays registered until onDestroy, so it can fire while the fragment has
    	    // no activity; returning early keeps clearAdapter and the loader away from views that
    	    // are gone.
    	    if (SelectFileFragment.this.getActivity() == null) {
    	        LogTool.e(TAG, "FileSelectFragment has been destroyed when received DataSource Broadcast!!");
    	        return;
    	    }
    	    
    		// Rows of the previous source are emptied before the new one loads, so they do not
    		// stay on screen during the load.
    		clearAdapter();
    		
    		Bundle bundle = arg1.getExtras();
    		SpinnerListItem item = null;
    		if (bundle != null) {
    		    // A missing key reads as 0. An index outside 0..count-1, such as 5 with three
    		    // items, falls back to the spinner's current item.
    		    int curPos = bundle.getInt("SPINNERLIST_CUR_POSITION");
    		    if (curPos >= 0 && curPos < SelectFileSpinnerList.getCount()) {
    		        item = SelectFileSpinnerList.getSpinnerListItem(curPos);
    		    } else {
    		        item = SelectFileSpinnerList.getCurrentSpinnerItem();
    		    }
    		} else {
    		    item = SelectFileSpinnerList.getCurrentSpinnerItem();
    		}
    		
    		initAndOpenCurrentPath(item);
    	}
    };
    
 // Current Option Menu State
    private enum OptionMenuState {
        NORMAL,
        SELECTION,
        DISK_COPY
    }
    /**
     * Chooses the menu inflated in onCreateOptionsMenu and gates delayed reloads. SELECTION is
     * entered by checking a file in multi-select mode; onActivityCreated restores any saved
     * non-NORMAL ordinal, DISK_COPY included, as SELECTION.
     */
    private OptionMenuState mOptionMenuState = OptionMenuState.NORMAL;
    
    /**
     * Set in RefreshFileListTask's constructor and cleared when that task finishes or is
     * cancelled; startRefreshTask starts no second check while it is set.
     */
    private boolean m_bDoRefreshTask = false;
    // Copy of the listing on screen, taken on the UI thread for the background change check.
    private ArrayList<FihFile> mShownFiles = null;
    // The most recent listing load. An older one still running is cancelled when a new one starts.
    private LocalRefreshTask mLocalRefreshTask = null;
    /**
     * Background check of whether the listing on screen is stale. startRefreshTask creates it on
     * the main thread, and when the listing is stale it rebuilds the menu and posts
     * FILELIST_MSG_UPDATE.
     */
    private class RefreshFileListTask extends AsyncTask<Void, Void, Boolean> {
    	private StorageType mRefreshDataSourceType;
    	public RefreshFileListTask() {
    		m_bDoRefreshTask = true;
    		// The source type at construction time; doInBackground returns false if the source was
    		// switched in the meantime.
    		mRefreshDataSourceType = mDataSourceType;
    		// The listing on screen is copied here on the UI thread, so the worker never reads
    		// the adapter.
    		mShownFiles = null;
    		if (getAdapter() != null) {
    			mShownFiles = new ArrayList<FihFile>();
    			for (int i = 0; i < getAdapter().getCount(); i++) {
    				mShownFiles.add((FihFile) getAdapter().getItem(i));
    			}
    		}
    	}
    	
    	@Override
    	protected Boolean doInBackground(Void... arg0) {
    		if (mDataSourceType != mRefreshDataSourceType) {
    			return false;
    		}
    		if (mActivity != null)
				return isFilesListChanged();
    		else
    			return false;
    	}

    	@Override
    	protected void onPostExecute(Boolean result) {
    		super.onPostExecute(result);
    		// The menu is rebuilt first, so a state reset done by resetOptionState shows even
    		// before the reload completes.
    		if (result) {
    			if (mActivity != null) {
    				mActivity.invalidateOptionsMenu();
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
     * Waits one second on a pool thread, then posts FILELIST_MSG_SHOW_PROGRESS.
     * showLoaderProgressDialog shows the dialog only if m_bFilesLoading is still set, so a load
     * that finishes in, say, 300 ms never shows the dialog.
     */
    private class showLoaderDialogTsk extends AsyncTask<Void, Void, Void> {
    	private Handler mHandler;
    	
    	public showLoaderDialogTsk(Handler handler) {
    		mHandler = handler;
    	}
    	
    	@Override
    	protected Void doInBackground(Void... arg0) {
    		try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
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
     * Loads the files of the given path in the background and hands them to
     * endRefreshTask, which:
     * 1. reset adapter value
     * 2. if empty view is on, off it.
     * 3. set adapter progressbar to OFF
     * 4. reset operation state.
     *
     */
    class LocalRefreshTask extends AsyncTask<String, Void, List<FihFile>> {
        private static final String TAG = "LocalRefreshTask-SelectPath";
        /**
         * The spinner item is only tested for null; the listing comes from the path passed to
         * execute.
         */
        private SpinnerListItem mItem = null;
        private WeakReference<Activity> mWeakRefActivity = null;
        
        public LocalRefreshTask(SpinnerListItem item, Activity activity) {
            mItem = item;
            mWeakRefActivity = new WeakReference<Activity>(activity);
        }
        
        @Override
        protected void onPreExecute() {
            
        }

        @Override
        protected List<FihFile> doInBackground(String ... params) {
            List<FihFile> fihFiles = null;
            // A null item, null parameters or a null path each yield an empty listing, which
            // endRefreshTask shows through the empty view.
            if (mItem == null) {
                return new ArrayList<FihFile>();
            }
            
            String currentPath;
            fihFiles= new ArrayList<FihFile>();
            if (params == null) {
                LogTool.e(TAG, "params == null");
                return fihFiles;
            }
            currentPath = params[0];
            if (currentPath == null) {
                LogTool.e(TAG, "currentPath == null");
                return fihFiles;
            }
            LogTool.d(TAG, "currentPath = " + currentPath);
            File[] files = null;
            
            // listFiles returns null when the path is not a directory or an I/O error occurs; that
            // case also ends as an empty listing.
            files = new File(currentPath).listFiles(new FileShowFilter());
            if (files == null) {
                LogTool.e(TAG, "files == null");
                return fihFiles;
            }
            
            for (int i = 0; i < files.length; i++) {
                FihFile entry = new FihFile(files[i]);
                fihFiles.add(entry);
            }
            
            // The outer fetch settings are read on this worker thread and are set in onAttach
            // before any load. Each media case gives the FileOperator its own type code together
            // with mFetchMimeType and false; FETCH_TYPE_SPECIAL passes -1 with the special MIME
            // type and true.
            switch (mFetchType) {
            case FETCH_TYPE_IMAGE:
                mFileOperator.setFileArrayFileColumnsWithType(currentPath, fihFiles, 
                        1, mFetchMimeType, false);
                break;
            case FETCH_TYPE_VIDEO:
                mFileOperator.setFileArrayFileColumnsWithType(currentPath, fihFiles, 
                        3, mFetchMimeType, false);
                break;
            case FETCH_TYPE_AUDIO:
                mFileOperator.setFileArrayFileColumnsWithType(currentPath, fihFiles, 
                        2, mFetchMimeType, false);
                break;
            case FETCH_TYPE_SPECIAL:
                mFileOperator.setFileArrayFileColumnsWithType(currentPath, fihFiles, 
                        -1, mFetchSpecialMimeType, true);
                break;
            // Folders and the files of the asked extension are listed, without their extra
            // columns filled.
            case FETCH_TYPE_EXTNAME:
                for (Iterator<FihFile> it = fihFiles.iterator(); it.hasNext();) {
                    FihFile f = it.next();
                    // Example with mFetchExtName "srt": "Movie.SRT" becomes "movie.srt", which
                    // ends with ".srt" and stays, while "movie.srt.txt" is removed. Locale.US
                    // keeps the lower-casing independent of the device language.
                    if (!f.mIsFolder && !f.mName.toLowerCase(Locale.US).endsWith("." + mFetchExtName)) {
                        it.remove();
                    }
                }
                break;
            case FETCH_TYPE_SUBTITLE:
            default:                    
                // FETCH_TYPE_SUBTITLE, FETCH_TYPE_ALL and any other type list every visible entry
                // with its columns filled.
                mFileOperator.setFileArrayFileColumns(currentPath, fihFiles);
                break;
            }
            
            return fihFiles;
        }
        
        
        @Override
        protected void onPostExecute(List<FihFile> result) {
            // This runs on the main thread. It is skipped when beginRefreshTask has cancelled the
            // task for a newer one, because a cancelled AsyncTask calls onCancelled instead, so an
            // older listing cannot overwrite a newer one.
            endRefreshTask(result);
        }
    }
    
	/**
	 * A folder row is entered: its position is pushed onto mIndexList and m_iIndex is reset to 0,
	 * so the child opens at the top, and onBackPressed later pops that position to scroll back to
	 * the row. A file row either toggles its check in multi-select mode or, in single mode,
	 * replaces the selection and is returned at once.
	 */
	@Override
	public void onListItemClick(View v, int position, long id) {
		FihFile file = (FihFile) getAdapter().getItem(position);
		
		if (file.mIsFolder) {
			m_iIndex = 0;
	        mIndexList.add(position);
	        openDirectory(file.mPath);
		} else {
		    // Add Select Item to select list
		    if (mMultiSelect) { 
		    	// Both parallel lists change together. Removing the last check returns to NORMAL,
		    	// and any check enters SELECTION; each change of state rebuilds the menu.
		    	if (containIDinCheckIDList(file.mPath)) {
			        removeItemFromCheckList(file.mPath);
			        removeItemFromCheckItemList(file);
			        if (isSelectedFileListEmpty()) {
			        	setOptionMenuState(OptionMenuState.NORMAL);
			        }
		    	} else {
			        addItemToCheckItemIDList(file.mPath);
			        addItemToCheckItemList(file);
			        setOptionMenuState(OptionMenuState.SELECTION);
		    	}
		        updateSelectItemTitle();
		        notifyAdapterChange();
		    } else {
		    	// In single mode both lists hold exactly this one file before selectFiles builds
		    	// the result, and mImagePath feeds cropImage when cropping was asked for.
		    	clearCheckedList();
		        clearCheckItemList();
		        addItemToCheckItemIDList(file.mPath);
		        addItemToCheckItemList(file); 
		        mImagePath = file.mPath;
		        mImgMIMEType = file.mCustFileColumns.mMIMEType;
				selectFiles();
		    }
		}
	}
	
	/**
	 * Reports to the host the number of checked paths, a fixed 0, the mode, and the state ordinal
	 * (0 NORMAL, 1 SELECTION, 2 DISK_COPY).
	 */
	private void updateSelectItemTitle() {
		if (countListener != null) {
			countListener.onItemSelectedChange(getCheckItemIDListSize(), 0, mMultiSelect, mOptionMenuState.ordinal());
		}
    }
    
    /**
     * Returns true when already at the top, meaning a mount point, no path, or the source root,
     * which leaves the key to the host; otherwise it goes up one level and returns false. Example:
     * in root/DCIM/Camera with mIndexList [4, 7], the pop sets m_iIndex to 7, and root/DCIM opens
     * scrolled to row 7, the Camera row.
     */
    @Override
    public boolean onBackPressed() {
    	if (m_bFilesLoading) {
    		// ignore back key while loading
    		return false;
    	}
    	
        if (StorageVolumeUtil.isMountPoint(mCurrentPath) || 
    			mCurrentPath == null  || mCurrentPath.equals(mSdCardPath)) {
            return true;
        } else {
            if (!mIndexList.isEmpty())
                m_iIndex = mIndexList.remove(mIndexList
                        .size() - 1);            
            openDirectory(new File(mCurrentPath).getParent());
            return false;
        }
    }
    
	/**
	 * Opens a path given by the host and trims mIndexList to that path's depth, restoring the
	 * scroll position saved at that level. Example with root R, mIndexList [4, 7, 1] and path
	 * R/DCIM/: the trailing separator is dropped and the level is 1, so index 2 is removed, then
	 * m_iIndex becomes 7 and the list becomes [4]. A level at or beyond the stack size clears the
	 * stack and opens at the top.
	 */
	@Override
	public void onPathChanged(String path) {
	    LogTool.e(TAG, "path = " + path);
		if (path.endsWith(File.separator) && path.length() > 1) {
			//remove last separator
			path = path.substring(0, path.length() - 1);
		}
		
		int iLevel = getPathLevel(path);
		if (iLevel >= 0) {
		    if (mIndexList != null && mIndexList.size() > 0) {
	            for (int i = mIndexList.size() - 1; i > iLevel; i--) {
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
	
    /**
     * Reads the caller's arguments, registers with the host and builds the helpers. The host must
     * implement FragmentListener, or the casts throw ClassCastException. initFragment runs before
     * anything that needs mActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        Bundle args = getArguments();
        mMyAP = (FileManagerApp)activity.getApplication();
        if (args != null)
        {
        	mFragmentIndex = args.getInt("FRAGMENT_INDEX_KEY");
        	mFileOptionType = args.getInt("FRAGMENT_FILE_OPERATION_TYPE_KEY");
        	
        	// An index out of range keeps FETCH_TYPE_ALL. With n fetch types, 0 through n-1 map to
        	// values()[i], while -1 or n leave the default unchanged.
        	int iTypeIndex = args.getInt("FETCH_FILE_TYPE");
        	if (iTypeIndex >= 0 && iTypeIndex < SelectFileActivity.FETCH_TYPE.values().length) {
        		mFetchType = SelectFileActivity.FETCH_TYPE.values()[iTypeIndex];
        	}
        	
        	// Missing string keys read as null and replace the empty-string defaults; missing
        	// booleans read as false.
        	mFetchSpecialMimeType = args.getString("FETCH_FILE_SPECIAL_MIMETYPE");
        	mFetchMimeType = args.getString("FETCH_FILE_MIMETYPE");
        	mFetchExtName = args.getString("FETCH_FILE_EXT_NAME");
        	mCropImage = args.getBoolean("FETCH_FILE_EXTRAS_CROP");        	
			mMultiSelect = args.getBoolean("FETCH_FILE_MULTI_MODE");
        }      
        
        FragmentListener listener = (FragmentListener) activity;
        listener.onFragmentAttach(this, mFragmentIndex);
        countListener=(FragmentListener) activity;
        
        initFragment(activity);
        
        // The observer receives mUpdateFileListHandler; regContentObserver registers it once a
        // local source is opened.
        mFileContentObserver = new MediaContentObserver(mUpdateFileListHandler);
    }
    
    
    /**
     * mActivity is stored first, because initLoaderProgressDialog builds no dialog while mActivity
     * is null.
     */
    private void initFragment(Activity activity) {
    	mActivity = activity;
    	
        mFileOperator = new FileOperator(activity);
        
        mFileSortHelper = new FileSortHelper();
            
        initLoaderProgressDialog();
    }
    
    /**
     * Sets the static path to an empty string, which onActivityCreated replaces with the source
     * root unless a saved path is restored. onAttach has already set mActivity, which the
     * permission check uses.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onCreate(savedInstanceState);
        mLocale = getResources().getConfiguration().locale;
        mCurrentPath = "";
        
        // The receiver is registered here and removed in onDestroy, so source changes arrive for
        // the whole fragment lifetime, including while the fragment is stopped.
        regDataSourceChangedReceiver();
        
        // Request the storage permission if it has not been granted yet
        RequestStoragePermission();
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
    	// Makes the host call onCreateOptionsMenu and onPrepareOptionsMenu for this fragment.
    	setHasOptionsMenu(true);
		return fragmentView;
	}
    
    /**
     * Restores navigation and selection state, clamps the path under the current source root, and
     * creates the adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Always call the superclass method first
        super.onActivityCreated(savedInstanceState);
        
        if (savedInstanceState != null)
        {
        	mIndexList = savedInstanceState.getIntegerArrayList(SAVED_INDEX_ARRAY_KEY);
            mCurrentPath = savedInstanceState.getString(SAVED_CUR_PATH_KEY);
            ArrayList<String> savedFilesList = savedInstanceState.getStringArrayList(SAVED_CHECKID_KEY);
            addList2CheckedList(savedFilesList);
            // A saved non-NORMAL state falls back to NORMAL when no checked paths survive, or when
            // the saved root differs from the current one, since those checks would belong to
            // another source.
            int optindex = savedInstanceState.getInt("SAVED_OPTION_STATE");
            if (optindex == OptionMenuState.NORMAL.ordinal()) {
                mOptionMenuState = OptionMenuState.NORMAL;
            } else {
                mOptionMenuState = OptionMenuState.SELECTION;
                if (isSelectedFileListEmpty()) {
                    mOptionMenuState = OptionMenuState.NORMAL;
                } else {
                    try {
                        // An exception here, for example from a null spinner item, is logged and
                        // the restored selection is kept.
                        String root = SelectFileSpinnerList.getCurrentSpinnerItem().root;
                        String savedRoot = savedInstanceState.getString("SAVED_CUR_ROOT");
                        if (!TextUtils.isEmpty(savedRoot) && !root.equals(savedRoot)) {
                            mOptionMenuState = OptionMenuState.NORMAL;
                            clearCheckedList();
                            clearCheckItemList();
                        }
                    } catch (Exception e) {
                        MyLog.custException(TAG, "", e);
                    }
                }
            }
        }
        
        try {
            SpinnerListItem item = SelectFileSpinnerList.getCurrentSpinnerItem();
            mDataSourceType = item.type;
            mSdCardPath = item.root;
            
            if (mCurrentPath == null) {
                mCurrentPath = item.root;
            }
            
            // A separator is appended to both sides so that a sibling sharing a prefix does not
            // count as inside. Example with root /storage/A: /storage/AB/x gives "/storage/AB/x/",
            // which does not start with "/storage/A/", so the path resets to the root, while
            // /storage/A/x is kept. The empty string set in onCreate also resets to the root.
            if (!(mCurrentPath+File.separator).startsWith(mSdCardPath+File.separator)) {
                mCurrentPath = mSdCardPath;
            }
            setPath(mCurrentPath, mFileOptionType);
        } catch (Exception e) {
            MyLog.custException(TAG, "", e);
        }
        
        FilesAdapter adapter = new FilesAdapter(mActivity);
        
        setAdapter(adapter);
        
        // With a single source, its path opens here; with more than one, opening is left to
        // mDataSourceMonitor.
        if (SelectFileSpinnerList.getCount() == 1) {
            SpinnerListItem item = SelectFileSpinnerList.getCurrentSpinnerItem();
            initAndOpenCurrentPath(item);
        }
        
    }
    
    /**
     * The root is saved so that onActivityCreated can discard checks made under a different
     * source.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList(SAVED_INDEX_ARRAY_KEY, mIndexList);
        outState.putString(SAVED_CUR_PATH_KEY, mCurrentPath);
        outState.putStringArrayList(SAVED_CHECKID_KEY, mCheckItemPathList);
        outState.putInt("SAVED_OPTION_STATE", mOptionMenuState.ordinal());
        outState.putString("SAVED_CUR_ROOT", mSdCardPath);
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    /**
     * The staleness check starts only when storage permission is granted; returning to the
     * fragment after files changed elsewhere can then trigger a reload.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        if (ContextCompat.checkSelfPermission(mActivity,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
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
    
    /**
     * Removes the receiver registered in onCreate; onDetach comes later, so getActivity still
     * returns the host here.
     */
    @Override
    public void onDestroy() {
    	unregDataSourceChangedReceiver();
    	super.onDestroy();
    }
    
    /**
     * Removes the content observer, tells the host, and drops mActivity and countListener. Running
     * tasks and callbacks test mActivity for null before they use it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        unregContentObserver();
        FragmentListener listener = (FragmentListener) getActivity();
        listener.onFragmentDetach(this, mFragmentIndex);
        dismissLoaderProgressDialog();
        mActivity = null;
        countListener=null;
    }

	/**
	 * SELECTION also falls through to the normal menu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		switch (mOptionMenuState) {
            case DISK_COPY:
                inflater.inflate(R.menu.filelist_disk_copy_meun, menu);
                break;
            case NORMAL:
            default:
                inflater.inflate(R.menu.select_path_normal_menu, menu);
                break;
        }
    }
    
    /**
     * The new-folder item is made visible for operation types of 1 or more, except in DISK_COPY
     * state.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);        
        if (!(OptionMenuState.DISK_COPY == mOptionMenuState) && mFileOptionType >= 1) {
            MenuItem item = menu.findItem(R.id.newFolder);
            if (item != null) {
                item.setVisible(true);
            }
        }
        
    }
    
    /**
     * Every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       switch (item.getItemId()) {
       default:
    	   break;
       }
           
       return true;
    }

    /**
     * Public entry to selectFiles for the host; it does nothing when no path is checked.
     */
    public void doSelectFiles() {
        selectFiles();
    }
    
    /**
     * Returns the screen to its empty state: hides the progress bar, points both the list and the
     * grid at the empty layout, and empties the adapter.
     */
    private void clearAdapter()
    {
        View root = getView();
        
        if (root != null) {
            LinearLayout emptyFile = (LinearLayout)root.findViewById(R.id.empty_filelist_select);
            TextView noSdcard = (TextView)root.findViewById(R.id.selectfile_no_sdcard);
            ProgressBar progressBar = (ProgressBar)root.findViewById(R.id.selectfile_progress); 
            progressBar.setVisibility(View.GONE);
            ListView list = (ListView)root.findViewById(R.id.selectfile_list_view);
            list.setEmptyView(emptyFile);
            GridView grid = (GridView)root.findViewById(R.id.selectfile_grid_view);
            grid.setEmptyView(emptyFile);
        }
        
        FilesAdapter adapter = (FilesAdapter) getAdapter();
        adapter.setData(null);
        adapter.notifyDataSetChanged();
    }
    
 // ===============CollectID================
    private boolean containIDinCheckIDList(String id) {
    	// Each accessor locks the path list itself, so code that gets the list from getCheckedList
    	// can lock the same object while iterating, as resetOptionState does.
    	boolean bret = false;
    	synchronized(mCheckItemPathList) {
    		bret = mCheckItemPathList.contains(id);
    	}
        return bret;
    }
    
    private void addItemToCheckItemIDList(String item) {
    	synchronized(mCheckItemPathList) {
    		// Duplicates are not rejected here. Multi-select callers test containIDinCheckIDList
    		// first, and single mode clears the list before adding.
    		mCheckItemPathList.add(item);
    	}
    }
    
    private void removeItemFromCheckList(String value) {
    	synchronized(mCheckItemPathList) {
    		mCheckItemPathList.remove(value);
    	}
    }
    
    private void clearCheckedList() {
    	synchronized(mCheckItemPathList) {
    		mCheckItemPathList.clear();
    	}
    }
    
    private int getCheckItemIDListSize() {
    	synchronized(mCheckItemPathList) {
    		return mCheckItemPathList.size();
    	}    	
    }
    
    /**
     * Returns the live list rather than a copy, so any change made through it changes the
     * selection.
     */
    private ArrayList<String> getCheckedList() {
	synchronized(mCheckItemPathList) {
        	return mCheckItemPathList;
    	}    	
    }
    
    /**
     * Replaces the contents; a null list leaves the selection empty.
     */
    private void addList2CheckedList(ArrayList<String> list) {
    	synchronized(mCheckItemPathList) {
    		mCheckItemPathList.clear();
    		if (list != null) {
    		    mCheckItemPathList.addAll(list);
    		}
    	}
    }
    
    private boolean isSelectedFileListEmpty() {
    	synchronized(mCheckItemPathList) {
    		return mCheckItemPathList.isEmpty();
    	}
    }
    
    public ArrayList<String> getSelectedFileList() {
        return getCheckedList();
    }
    
    // ==============CollectItem============
    private boolean containInCheckItemList(FihFile fihFile) {
    	// The FihFile selection kept beside the paths; selectFiles hands it over for cloud
    	// downloads. contains and remove depend on FihFile.equals.
    	boolean bret = false;
    	
    	synchronized (mCheckItemList) {
    		bret = mCheckItemList.contains(fihFile);
    	}
        return bret;
    }
    
    private void addItemToCheckItemList(FihFile item) {
    	synchronized (mCheckItemList) {
    		mCheckItemList.add(item);
    	}
    }
    
    private void removeItemFromCheckItemList(FihFile item) {
    	synchronized (mCheckItemList) {
    		mCheckItemList.remove(item);
    	}
    }
    
    private void clearCheckItemList() {
    	synchronized (mCheckItemList) {
    		mCheckItemList.clear();
    	}
    }
    
    private int getCheckItemListSize() {
    	synchronized (mCheckItemList) {
    		return mCheckItemList.size(); 
    	}
    }
    
    private ArrayList<FihFile> getCheckItemList() {
    	synchronized (mCheckItemList) {
    		return mCheckItemList;
    	}
    }
    
    private void addList2CheckItemList(ArrayList<FihFile> list) {
    	synchronized (mCheckItemList) {
    		mCheckItemList.clear();
    		if (list != null) {
    		    mCheckItemList.addAll(list);
    		}
    	}
    }
    
    private boolean isCheckItemListEmpty() {
    	synchronized (mCheckItemList) {
    		return mCheckItemList.isEmpty();
    	}
    }
    
    /**
     * Clears both lists; changing the menu state is left to the caller.
     */
    public void clearSelection() {
    	clearCheckedList();
    	clearCheckItemList();
    }
    
    /**
     * Toggles f, keyed by its column path, in both lists and returns true when f is now checked.
     * Example: an unchecked file returns true and is added; tapping it again returns false and
     * removes it.
     */
    public boolean onCheckItem(FihFile f, View v) {
        boolean checkSwitch = false;
        if (containIDinCheckIDList(f.mCustFileColumns.mPath)) {
            removeItemFromCheckList(f.mCustFileColumns.mPath);
            removeItemFromCheckItemList(f);
            checkSwitch = false;
        } else {
            addItemToCheckItemIDList(f.mCustFileColumns.mPath);
            addItemToCheckItemList(f);
            checkSwitch = true;
        }
        
        return checkSwitch;
    }
    
    /**
     * Rebuilds the menu only when the state actually changes; this needs an attached activity.
     */
    private void setOptionMenuState(OptionMenuState state) {
        if (mOptionMenuState != state) {
            mOptionMenuState = state;
            getActivity().invalidateOptionsMenu();
        }
    }
    
    /**
     * Returns early while a check is running, so repeated onResume calls run at most one check at
     * a time.
     */
    private void startRefreshTask() {
    	if (m_bDoRefreshTask) {
    		return;
    	}
    	new RefreshFileListTask().executeOnExecutor(Executors.newCachedThreadPool(), (Void[])null);
    }
      
    /**
     * Reloads only while the fragment is visible. initAndOpenCurrentPath calls beginRefreshTask
     * directly, so a source switch loads even when the fragment is hidden.
     */
    private void FileListResetLoader() {
        if (isVisible()) {
        	beginRefreshTask();
        }
    }

    /**
     * Marks the load as running and schedules the delayed dialog, then cancels any earlier load
     * without interrupting it, so only the newest task reaches endRefreshTask. The path is passed
     * at execute time, so later changes to mCurrentPath do not affect this task.
     */
    private void beginRefreshTask() {
        showLoaderProgressDialogThread();
        if (mLocalRefreshTask != null) {
            mLocalRefreshTask.cancel(false);
        }
        mLocalRefreshTask = new LocalRefreshTask(SelectFileSpinnerList.getCurrentSpinnerItem(), getActivity());
        mLocalRefreshTask.executeOnExecutor(Executors.newCachedThreadPool(), mCurrentPath);
    }
    
    /**
     * Runs on the main thread with the worker's listing, which may be empty.
     */
    private void endRefreshTask(List<FihFile> data) {
        dismissLoaderProgressDialog();
        
        View root = getView();
        
        if (root != null) {
            LinearLayout emptyFile = (LinearLayout)root.findViewById(R.id.empty_filelist_select);
            TextView noSdcard = (TextView)root.findViewById(R.id.selectfile_no_sdcard);
            ProgressBar progressBar = (ProgressBar)root.findViewById(R.id.selectfile_progress);
            
            progressBar.setVisibility(View.GONE);
            ListView list = (ListView)root.findViewById(R.id.selectfile_list_view);
            list.setEmptyView(emptyFile);
            
            GridView grid = (GridView)root.findViewById(R.id.selectfile_grid_view);
            grid.setEmptyView(emptyFile);
        }
        
        
        if (getActivity() != null) {
           // A finished load always leaves the state at NORMAL.
           mOptionMenuState = OptionMenuState.NORMAL;
           setOptionMenuState(mOptionMenuState);
        }
        
        // Sorting happens after the data is set and before the change is announced, so the list
        // draws once, already in sorted order.
        FilesAdapter adapter = (FilesAdapter) getAdapter();
        
        if (adapter != null) {
            adapter.setData(data);
            
            sortCurrentList(mFileSortHelper);
            adapter.notifyDataSetChanged();
            setPosition(m_iIndex);
        }
        
        // After a folder is created, its row in the sorted list is found by name; if several rows
        // match, the last one wins.
        if (mNewFileName != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
               if (mNewFileName.equals(adapter.getItem(i).mName)) {
                  newFilePosition = i;
               }
            }
        }
        // The new folder's row is scrolled into view and becomes m_iIndex, and both markers are
        // reset so that later loads use the normal position.
        if (newFilePosition != -1) {
            // new folder position into screen
            setPosition(newFilePosition);
            m_iIndex = newFilePosition;
            mNewFileName = null;
            newFilePosition = -1;
        } else {
            setPosition(m_iIndex);
        }
        
        if (getActivity() != null) {
        	getActivity().invalidateOptionsMenu();
        }
    }

	/**
	 * Gives the helper the locale read in onCreate before taking its comparator; when no locale
	 * was read, the helper keeps its own setting.
	 */
	public void sortCurrentList(FileSortHelper sort) {
		FilesAdapter adpter = (FilesAdapter) getAdapter();
		if (adpter != null){
			if (mLocale != null) {
				sort.setCurLocale(mLocale);
			}
			adpter.sort(sort.getComparator());
		}
	}
	
    
   
    /**
     * A touch outside does not cancel the dialog. The back key still can, and the empty cancel
     * listener leaves the load itself running.
     */
    private void initLoaderProgressDialog() {
	    if (mActivity != null) {
    		mFileLoaderPrgDialog = new ProgressDialog(mActivity, R.style.CustomProgressDialogTheme);
    		mFileLoaderPrgDialog.setMessage(mActivity.getString(R.string.fih_file_browser_waiting_txt));
    		
    		// touch outside ,wont cancel
    		mFileLoaderPrgDialog.setCanceledOnTouchOutside(false);
    		mFileLoaderPrgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
    	}
    }
    
    /**
     * Shows the dialog whatever the value of m_bFilesLoading; doNewFolder uses it while a cloud
     * folder is being created.
     */
    private void forceShowLoaderProgressDialog() {
    	if (mFileLoaderPrgDialog != null)
    		mFileLoaderPrgDialog.show();
    }
    
    private void showLoaderProgressDialog() {
    	if (m_bFilesLoading && mFileLoaderPrgDialog != null)
    		mFileLoaderPrgDialog.show();
    }
    
    /**
     * The flag is set before the timer starts, so the delayed show sees it.
     */
    private void showLoaderProgressDialogThread() {
    	m_bFilesLoading = true;
    	new showLoaderDialogTsk(mUpdateFileListHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }
    
    /**
     * Clearing the flag first turns a still-pending delayed show into a no-op.
     */
    private void dismissLoaderProgressDialog() {
    	m_bFilesLoading = false;
    	Utils.DismissMyDialog(mFileLoaderPrgDialog);
    }
    
    /**
     * Support DataSource check files and remove files are not exist.
     * 1. Check if the collect is null or empty(for local filescan support.)
     * 2. Check if there is some change when change back.
     * @return
     */
    private boolean resetOptionState() {
        boolean bret = false;
        // Runs on RefreshFileListTask's worker. tmpList ends up holding only the checked paths
        // that no longer exist, and those are removed from the shared list. Example: checks [a, b]
        // with b deleted give tmpList [b], leaving [a]. If both are deleted the list empties, a
        // non-NORMAL state becomes NORMAL, and true asks for a reload.
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            if (!isSelectedFileListEmpty()) {
                ArrayList<String> checkList = getCheckedList();
                // The list is copied under its lock and the copy is iterated. Only the missing
                // paths are then removed from the shared list under the lock, so changes made
                // meanwhile are kept.
                ArrayList<String> tmpList;
                synchronized (checkList) {
                    tmpList = new ArrayList<String>(checkList);
                }
                OptionMenuState orgState = mOptionMenuState;
                if (mDataSourceType == StorageType.TYPE_LOCAL) {
                    for (Iterator<String> it = tmpList.iterator(); it.hasNext();) {
                        String str = it.next();
                        if (new File(str).exists()) {
                            it.remove();
                        }
                    }
                    synchronized (checkList) {
                        checkList.removeAll(tmpList);
                    }
                    if (isSelectedFileListEmpty() && orgState != OptionMenuState.NORMAL) {
                        mOptionMenuState = OptionMenuState.NORMAL;
                        bret = true;
                    }
                }
            }
        }
        
       return bret; 
    }
    
    /**
     * return if should refresh the fragment.
     * @return
     */
    private boolean isFilesListChanged() {
    	// Compares against mShownFiles, the snapshot taken on the main thread, and does not read
    	// the adapter. A state reset from resetOptionState counts as a change by itself.
    	boolean bret = false;
    	
    	if (true == resetOptionState()) {
    	    return true;
    	}
    	// check if we have to refresh list.
    	if(mDataSourceType == StorageType.TYPE_LOCAL) {
			if (mCurrentPath == null) {
				return false;
			}
			File curFile = new File(mCurrentPath);
			if (curFile != null )
			{
    			// A directory that has vanished counts as changed; the reload then finds no
    			// entries and shows the empty view.
    			if (!curFile.exists()) {
    				return true;
    			}
    			// Example: five rows shown and six entries on disk return true at the count test.
    			// With equal counts, a renamed file is still caught because its shown path no
    			// longer exists. Without a snapshot, only the directory's existence is checked.
    			File[] files = curFile.listFiles(new FileShowFilter());
				
    			if (files != null) {
    				if (mShownFiles != null) {
						// compare the file count.
						if (files.length != mShownFiles.size()) {
							return true;
						}
						
						int LoopCount = mShownFiles.size();
						FihFile fihFile;
						for (int i = 0; i < LoopCount; i++) {
							fihFile = mShownFiles.get(i);
							if (!new File(fihFile.mPath).exists()) {
								return true;
							}
						}
					}
				}				
			}
    	} 
    	
    	return bret;
    }
    
    public void notifyAdapterChange() {
    	FilesAdapter adapter = (FilesAdapter) getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * A null path, as returned by getParent at the file system root, opens the source root, or
     * external storage if that lookup throws. Entering a directory ends any selection, because the
     * checks belong to the listing being left.
     */
    private void openDirectory(String path) {
    	LogTool.d(TAG, "Open DIR: [" + path + "]" );
    	if (path == null) {
    	    try {
                mCurrentPath = SelectFileSpinnerList.getCurrentSpinnerItem().root;
            } catch (Exception e) {
                MyLog.custException(TAG, "", e);
                LogTool.e(TAG, "Get Spinner Root Failed!!");
                mCurrentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }    	    
    	} else {
    	    mCurrentPath = path;
    	}
    	
    	setPath(mCurrentPath, mFileOptionType);
        
    	if (mOptionMenuState == OptionMenuState.SELECTION) {
    		setOptionMenuState(OptionMenuState.NORMAL);
    		clearSelection();
    	}
        
        FileListResetLoader();
    }

    private void cancelSelectFiles() {
    	// Cancel select Operation
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
    }
    
    // to return selected path to source activity.
    @SuppressLint("NewApi")
	private void selectFiles()
    {
        // Builds the activity result from the checked paths and finishes the activity; an empty
        // selection does nothing.
        if (isSelectedFileListEmpty())
        	return;
        
        SpinnerListItem listItem = SelectFileSpinnerList.getCurrentSpinnerItem();
        
        switch (listItem.type) {
        case TYPE_LOCAL:
        	// Cropping uses mImagePath, which only the single-select paths set.
        	if (mCropImage) {
            	cropImage(new File(mImagePath));
            } else {            
                // create new responsing intent
               if (mMultiSelect) { 
            	   ArrayList<String> fileList = getSelectedFileList();
                   Intent data = new Intent();
                   ArrayList<Uri> uris;
                   // Media and special fetches return MediaStore URIs from getUrisFromPath,
                   // leaving out paths without a database id. Other fetches return FileProvider
                   // content URIs from API 24 on, with the read grant flag, and file URIs before
                   // that.
                   switch (mFetchType) {
                   case FETCH_TYPE_IMAGE:
                   case FETCH_TYPE_VIDEO:
                   case FETCH_TYPE_AUDIO:
                   case FETCH_TYPE_SPECIAL:
                       uris = getUrisFromPath(fileList);
                       break;
                   default:
                	   uris = new ArrayList<Uri>();
                	   if (CDAUtils.getAndroidSDKVerdion() >= 24) {
                		   for (String file : fileList) {
                			   Uri contentURI = FileProvider.getUriForFile(getActivity(), FileOperator.
                					   getFileProviderAuthority(getActivity()),
                						              new File(file));
                			   uris.add(contentURI);
                		   }
                   	       	data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                   	   } else {
                	       for (String file : fileList) {
                		          uris.add(Uri.fromFile(new File(file)));
                	        }
                   	   }
                	   break;
                   }
                   // The first URI builds the clip, with label "text/uri-list" and mFetchMimeType
                   // as its MIME type, and the rest are appended in order, so three paths give a
                   // three-item clip. An empty list leaves the clip null, which is still returned
                   // with RESULT_OK.
                   ClipData clipData = null;
                   if (uris != null && !uris.isEmpty()) {
                       ClipData.Item item = new ClipData.Item(uris.remove(0));
                       clipData = new ClipData(new ClipDescription("text/uri-list",
                               new String[] {mFetchMimeType}), item);
                       while (!uris.isEmpty()) {
                           clipData.addItem(new ClipData.Item(uris.remove(0)));
                       }
                   }
                   data.setClipData(clipData);
                   getActivity().setResult(Activity.RESULT_OK, data);
                   getActivity().finish();
               } else {
                   ArrayList<String> fileList = getSelectedFileList();
                   Intent data = new Intent();
                   // Single-select returns the first checked path as the intent data.
                   switch (mFetchType) {
                   case FETCH_TYPE_IMAGE:
                   case FETCH_TYPE_VIDEO:
                   case FETCH_TYPE_AUDIO:
                   case FETCH_TYPE_SPECIAL:
                	   
                	   // From API 24 on, a FileProvider URI is used, since passing a file URI to
                	   // another app there raises FileUriExposedException.
                	   if (CDAUtils.getAndroidSDKVerdion() >= 24) {
                    	   Uri contentURI = FileProvider.getUriForFile(getActivity(), FileOperator.
                    			   getFileProviderAuthority(getActivity()),
                						              new File(fileList.get(0)));
                    	   data.setData(contentURI);
                    	   data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    	   // Every activity that resolves the data intent is granted read
                    	   // access to the content URI, in addition to the read flag carried
                    	   // by the intent itself.
                    	   List<ResolveInfo> ris = getActivity().getPackageManager()
                    		        .queryIntentActivities(data,
                    		        PackageManager.GET_RESOLVED_FILTER);
                    	   for (ResolveInfo ri : ris) {
                    		   final String packageName = ri.activityInfo.packageName;
                    		   getActivity().grantUriPermission(packageName,contentURI,
                    		              Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    		}
                       } else {
                           // Before API 24, the MediaStore URI is used; a file with no database id
                           // leaves the data unset, and RESULT_OK is still returned.
                           ArrayList<Uri> uris = getUrisFromPath(fileList);
                           if (!uris.isEmpty()) {
                               data.setData(uris.get(0));
                           }
                       }
                       break;
                   case FETCH_TYPE_EXTNAME:
                   case FETCH_TYPE_SUBTITLE:
                	   if (CDAUtils.getAndroidSDKVerdion() >= 24) {
                    	   Uri contentURI = FileProvider.getUriForFile(getActivity(), FileOperator.
                    			   getFileProviderAuthority(getActivity()),
                						              new File(fileList.get(0)));
                    	   data.setData(contentURI);
                    	   data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    	   List<ResolveInfo> ris = getActivity().getPackageManager()
                    		        .queryIntentActivities(data,
                    		        PackageManager.GET_RESOLVED_FILTER);
                    	   for (ResolveInfo ri : ris) {
                    		   final String packageName = ri.activityInfo.packageName;
                    		   getActivity().grantUriPermission(packageName,contentURI,
                    		              Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    		}
                       } else {
                           SpinnerListItem item = SelectFileSpinnerList.getCurrentSpinnerItem();
                           data.setData(Uri.fromFile(new File(fileList.get(0))));
                       }
                	   break;
                   case FETCH_TYPE_ALL:
                   default:
                	   if (CDAUtils.getAndroidSDKVerdion() >= 24) {
                    	   Uri contentURI = FileProvider.getUriForFile(getActivity(), FileOperator.
                    			   getFileProviderAuthority(getActivity()),
                						              new File(fileList.get(0)));
                    	   data.setData(contentURI);
                    	   data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    	   List<ResolveInfo> ris = getActivity().getPackageManager()
                    		        .queryIntentActivities(data,
                    		        PackageManager.GET_RESOLVED_FILTER);
                    	   for (ResolveInfo ri : ris) {
                    		   final String packageName = ri.activityInfo.packageName;
                    		   getActivity().grantUriPermission(packageName,contentURI,
                    		              Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    		}
                       } else {
                    	   data.setData(Uri.fromFile(new File(fileList.get(0))));
                       }
                       break;
                   }
                   getActivity().setResult(Activity.RESULT_OK, data);
                   getActivity().finish();
               }            
            }
           break;
        case TYPE_CLOUD:
            // Cloud picks hand the FihFile list to the activity, which downloads the files;
            // without a network, a toast appears and the picker stays open.
            ArrayList<FihFile> fileList = getCheckItemList();
            
            if (Utils.isNetworkConnected(getActivity()) == false) {
                ToastUtil.showToast(getActivity(), R.string.no_network_connection);
                return;
            }
            //Download the file to local and return the result path to the request. 
            ((SelectFileActivity)getActivity()).downloadCloudFileForUse(fileList, mFetchType, listItem.appid);
            break;
        default:
            break;
        }
    }
    
    /**
     * Starts CropImageActivity with every extra the caller gave this activity, plus the image path
     * and MIME type; onActivityResult forwards its result. A missing file shows a toast, an
     * ActivityNotFoundException is only printed, and any other exception shows the not-available
     * toast.
     */
    private void cropImage(File aFile) {
    	if (!aFile.exists()) {
    		Toast.makeText(getActivity().getApplicationContext(), 
    				R.string.fih_file_browser_error_file_not_exists_txt, Toast.LENGTH_SHORT).show();
        } else {
        	try {
        		Intent intent = new Intent();
	            Bundle myExtras = getActivity().getIntent().getExtras();
	            intent.setClass(getActivity().getApplicationContext(), CropImageActivity.class);
	            intent.putExtras(myExtras);
	            intent.putExtra("FETCH_FILE_EXTRAS_IMG_PATH", aFile.getAbsolutePath());
            	intent.putExtra("FETCH_FILE_EXTRAS_IMG_TYPE", mImgMIMEType);
            	try {
            		startActivityForResult(intent, REQ_CODE_CROP_IMG);
            	} catch (android.content.ActivityNotFoundException e) {
            		 e.printStackTrace();
            	}
	        } catch (Exception e) {
	        	Toast.makeText(getActivity().getApplicationContext(), R.string.fih_file_browser_application_not_available_txt,
	                    Toast.LENGTH_SHORT).show();
	        }        	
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
            long id = ((FilesAdapter)getAdapter()).getItemDBId(path);
            if (id > 0) {
                uris.add(Uri.withAppendedPath(baseUri, Long.toString(id)));
            }
        }
        
        return uris;
    }
    

    /**
     * Counts directory levels below the current root from the text that follows it, and expects
     * the path to start with the root. Example with root /storage/R: /storage/R/DCIM/Camera leaves
     * "/DCIM/Camera", which splits into "", "DCIM" and "Camera", giving level 2; the root itself
     * gives 0.
     */
    private int getPathLevel(String path) {
       int iLevel = 0;
       
       SpinnerListItem item = SelectFileSpinnerList.getCurrentSpinnerItem();
       
       if (item != null) {
           String root = item.root;
           if (root != null) {
               String ends = path.substring(root.length());
               if (ends != null && !ends.isEmpty()) {
                   String[] tmpStr = ends.split(File.separator);
                   if (tmpStr != null) {
                       iLevel = tmpStr.length - 1;
                   }
               }
           }           
       }
       
       return iLevel;
    }
    
    /**
     * A LocalBroadcastManager registration receives only broadcasts sent inside this process.
     */
    private void regDataSourceChangedReceiver() {
    	IntentFilter filter = new IntentFilter("PATH_SELECT_SPINNER_ITEM_SELECTED_CHANGE");
    	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDataSourceMonitor, filter);
    }
    
    private void unregDataSourceChangedReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDataSourceMonitor);
    }
    
    /**
     * A successful crop that returns data ends the picker with the crop's intent as the result; a
     * cancelled crop returns to the listing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
    	super.onActivityResult(requestCode, resultCode, result);
    	switch (requestCode) {
    	case REQ_CODE_CROP_IMG:
    		if(result != null && resultCode == Activity.RESULT_OK) {
    			getActivity().setResult(Activity.RESULT_OK, result);
    			getActivity().finish();
    		}
        	break;
    	default:
    		break;
    	}
    }
   
    /**
     * Builds a where clause for the children of path in the provider at uri. An empty path or the
     * root gives "parent = 0". Otherwise the row whose _data equals path supplies its _id, so 17
     * gives "parent = 17". No matching row, or an activity that has been collected, gives an empty
     * string.
     */
    private String getQueryStringForLan(WeakReference<Activity> refActivity, SpinnerListItem item, String path, Uri uri){
    	String where = "";
    	long parentId = -1;
    	
    	if(TextUtils.isEmpty(path) || path.equals(item.root)){
    		parentId = 0;
    	}
    	else {
    		if (refActivity == null) return where;
    		Activity activity = refActivity.get();
    		if (activity == null) return where;

    		// when pathFilter is not empty, we should get parentId to compose "where"
    		Cursor cursor = activity.getContentResolver().query(uri, LanStorageInfo.Lan_Context_Projection,
    				"_data = ?",
    				new String[]{path}, null);
    		if (cursor != null) {
    			if (cursor.moveToFirst()) {
    				parentId = cursor.getLong(cursor.getColumnIndex("_id"));
    			}
    			cursor.close();
    		}
    	}
    	
    	if (parentId != -1) {
    		where = "parent = " + parentId;
    	}
    	
    	return where;
    }
    
    /****************** new folder menu *****************/
    private void doNewFolder() {
        // Shows a dialog that creates a folder in mCurrentPath. The field is prefilled with a free
        // name and fully selected, so typing replaces it.
        Context ctx;
        // From API 21 on, the dialog is themed through a wrapper; before that, the action bar's
        // themed context is switched to the light theme.
        if (CDAUtils.getAndroidSDKVerdion() >= 21) {
            ctx = new ContextThemeWrapper(getActivity(), R.style.InLifeTheme);
        } else {
            ctx = getActivity().getActionBar().getThemedContext();
            ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
        }
        View view = View.inflate(ctx, R.layout.newfolderview, null);
        final EditText name = (EditText)view.findViewById(R.id.folder_name);
        TextView path = (TextView)view.findViewById(R.id.path);
        final TextView error = (TextView)view.findViewById(R.id.error_log);

        // Local paths are labelled with the storage description. For other sources, the root
        // prefix is replaced by the item's description, or the description is put in front of the
        // path on the LAN disk root.
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            path.setText("(" + StorageVolumeUtil.getDescriptionPath(mCurrentPath) + ")");
        } else {
            final SpinnerListItem item = SelectFileSpinnerList.getCurrentSpinnerItem();
            if (item.root.equals(LanDeviceUtil.LAN_DISK_ROOT_PATH)) {
                path.setText("(" + item.description + mCurrentPath + ")");
            } else {
                // quote and quoteReplacement make the root match, and the description insert,
                // literally, so characters such as $ or ( are not read as regex syntax.
                path.setText("(" + mCurrentPath.replaceFirst(Pattern.quote(item.root), Matcher.quoteReplacement(item.description)) + ")");
            }
        }
        
        name.setText(getNewFolderName(mCurrentPath, getString(R.string.fih_filebrowser_new_folder_name)));
        name.setSelection(0, name.getText().length());
        
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The checks run in order: an empty name, invalid characters, then a
                // case-insensitive clash with an existing entry; each failure shows a toast.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // new folder button
                    String folder_name = name.getText().toString().trim();
                    if (folder_name.equals("")) {
                        Toast.makeText(getActivity(), R.string.fih_file_browser_error_empty_folder_txt, Toast.LENGTH_SHORT).show();
                    } else if (!Utils.checkFilenameValid(folder_name)) {
                        // invalid filename
                        Toast.makeText(getActivity(), R.string.fih_file_browser_error_invalid_folder_txt, Toast.LENGTH_SHORT).show();
                    } else if (checkFilenameExist(mCurrentPath, folder_name)) {
                        Toast.makeText(getActivity(), R.string.fih_file_browser_file_folder_exsit,Toast.LENGTH_SHORT).show();
                    } else {
                        if (mActivity != null) {
                            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
                        }
                        // create new folder
                        final StorageType type = SelectFileSpinnerList.getCurrentSpinnerItemType();
                        if (type == StorageType.TYPE_LOCAL) {
                            File folder = new File(mCurrentPath, folder_name);
                            boolean scanfile = false;
                            if (folder.mkdir()){
                                scanfile = true;
                            }
                            // Remembering the name lets endRefreshTask scroll to the new folder's
                            // row after the reload.
                            mNewFileName = folder_name;
                            
                            boolean isNotFindFile = false;
                            if (scanfile) {
                                FileDataBase.ScanFolder(folder.getAbsolutePath());
                                FileListResetLoader();
                            } else {
                                if(isNotFindFile){
                                    Toast.makeText(getActivity(), R.string.fih_file_browser_error_not_find_file, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), R.string.fih_file_browser_error_create_folder_txt, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else if (type == StorageType.TYPE_CLOUD) {
                            forceShowLoaderProgressDialog();
                            final SpinnerListItem item = SelectFileSpinnerList.getCurrentSpinnerItem();
                            final String folderName = folder_name;
                            final long parentFolderId = mCurrentPath_ID;
                            new Thread(){
		                              public void run(){
                    	                 try {
                    		                  new CloudServiceProxy((getActivity().getApplicationContext())).reqCreateFolder(item.appid, parentFolderId, folderName);
                    	                 } catch (RemoteException e) {
                    		                  e.printStackTrace();
                    		                  mUpdateFileListHandler.post(new Runnable() {
                    		                      @Override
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
                .setNegativeButton(android.R.string.cancel, listener)
                .create();
        // Shows the keyboard together with the dialog and keeps the window from resizing around
        // it.
        new_folder.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // The keyboard is requested again 300 ms after scheduling, provided the fragment still has
        // an activity.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mActivity != null) {
                    InputMethodManager inputmanager = (InputMethodManager)mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanager.showSoftInput(name, 0);
                }
            }
            
        }, 300);
        
        new_folder.show();

        // Validates while typing. An empty name disables OK and shows an error. Invalid characters
        // are corrected in place, with a toast naming the illegal ones and a 50 ms vibration;
        // editing s inside afterTextChanged makes the watcher run again on the corrected text.
        name.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                if (name.getText().toString().trim().length() == 0) {
                    ((AlertDialog) new_folder).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    error.setText(R.string.fih_file_browser_error_empty_folder_txt);
                }
                else {
                    if (!Utils.checkFilenameValid(name.getText().toString().trim())) {
                        Utils.correctFileName(s,false);
                        Toast.makeText(getActivity(), getString(R.string.fih_file_browser_cannot_contain_characters,getIllegalString()), Toast.LENGTH_LONG).show();
                        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(50);
                    } else {
                        error.setText(null);
                        ((AlertDialog) new_folder).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);    
                    }
                    
                    // A positive isMaxFileName result triggers a second correction with the true
                    // flag. The maximum-length message appears on a result of 0 without that
                    // correction, or on a negative result after it.
                    boolean bCorrect = false;
                    if (Utils.isMaxFileName(name.getText().toString().trim()) > 0) {
                        Utils.correctFileName(s,true);
                        bCorrect = true;
                    }
                    
                    if (Utils.isMaxFileName(name.getText().toString().trim()) == 0 && !bCorrect || Utils.isMaxFileName(name.getText().toString().trim()) < 0 && bCorrect) {
                        error.setText(R.string.fih_file_browser_reach_max_characters);
                    }
                }
            }
            
        });
    }
    
    /**
     * Appends 1, 2, and so on to the base name until no entry of that name exists. Example: with
     * "New folder" and "New folder1" present, it returns "New folder2". An empty path gives an
     * empty name.
     */
    private String getNewFolderName(String path, String oldName) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        
        String newName = oldName;
        int i = 1;
        while (new File(path + newName).exists()) {
            newName = oldName + (i++);
        }
        return newName;
    }
    
    
    
    /**
     * The comparison ignores case, so "Photos" clashes with an existing "photos"; a directory that
     * cannot be listed reports no clash.
     */
    private static boolean checkFilenameExist(String path, String name) {
        File pathFile = new File(path);
        if (pathFile != null) {
            String[] filelist  = pathFile.list();
            if (filelist != null) {
                for (String filename : filelist) {
                    if (filename.equalsIgnoreCase(name)) {
                        return true;
                    }
                }
                
            }
        }
        return false;
    }
    
    /**
     * Text for the toast that names the forbidden characters: only "/" on emulated storage, the
     * longer list elsewhere.
     */
    private  String getIllegalString() {
        return StorageVolumeUtil.isCurStorageEmulated(mCurrentPath) ? "/" : "/ \\ : * ? \" < > |";
    }

    /**
     * Switches to a data source. The current path is kept if it lies under the new root and
     * otherwise starts at the root; scroll history and any selection are reset. It then loads
     * directly, even while hidden, and registers the media observer for local sources.
     */
    private void initAndOpenCurrentPath(SpinnerListItem item) {
    	mDataSourceType = item.type;
    	mSdCardPath = item.root;
    	// if current path is not in the new dataSource, then init to dataSource
	    if (!isPathInStorage(mCurrentPath, mDataSourceType, mSdCardPath)) {
	    	mCurrentPath = item.root;
	    }

	    m_iIndex = 0;
		mIndexList.clear();

	    if (mOptionMenuState == OptionMenuState.SELECTION) {
	    	setOptionMenuState(OptionMenuState.NORMAL);
			clearCheckedList();
			clearCheckItemList();
		}

        setPath(mCurrentPath, mFileOptionType);
        
        beginRefreshTask();
        regContentObserver(item);
    }

    /**
     * Uses the same separator-appended prefix test as onActivityCreated; an empty or null path
     * counts as outside.
     */
    private boolean isPathInStorage(String path, StorageType type, String root) {
    	return !TextUtils.isEmpty(path) && (path + File.separator).startsWith(root + File.separator);
    }
    private void regContentObserver(SpinnerListItem item) {
        unregContentObserver();
        switch (item.type) {
        case TYPE_LOCAL:
            getActivity().getContentResolver().registerContentObserver(Uri.parse("content://media/"), true,
                    mFileContentObserver);
            break;
        default:
            break;
        }
    }
    private void unregContentObserver() {
        if (mFileContentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mFileContentObserver);
        }
    }
    
    /********************** thumbnail *****************************/
    public void updateThumbnail(String path, Bitmap bmp) {
        // Puts a decoded thumbnail into the row tagged with path, if that row is on screen and
        // getMyViewState returns 0; null arguments are ignored.
        if (path == null || bmp == null) {
            return;
        }
        AbsListView absListView = getMyView();
        if (absListView != null && getMyViewState() == 0) {
            View view = absListView.findViewWithTag(path);
            if (view != null) {
                ImageView icon = (ImageView)view.findViewById(R.id.selectfile_icon);
                    
                BitmapDrawable bitmap = new BitmapDrawable(bmp);
                    
                icon.setImageDrawable(bitmap);                    
            }
        }
    }

    /**
     * Adapter for the listing. Each row is tagged with its file path, or its id on cloud sources,
     * so updateThumbnail can find the row.
     */
    private class FilesAdapter extends ArrayAdapter<FihFile> {

        private final LayoutInflater mInflater;

        public FilesAdapter(Context context) {
            super(context, R.layout.selectfile_list_item);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Replaces every row, and null empties the adapter; sorting is left to sortCurrentList.
         */
        public void setData(List<FihFile> data) {
            clear();
            if (data != null) {
                addAll(data);
            }
        }
        
        /*
         * get id in database
         */
        public long getItemDBId(String path) {
            // Searches the listing linearly by path and returns 0 when the path is not listed,
            // which getUrisFromPath skips.
            long mFileID = 0;
            int count = getCount();
            for (int i = 0; i < count; i++) {
                FihFile fihFile = getItem(i);
                if (fihFile.mPath.equals(path)) {
                    return fihFile.mCustFileColumns.mFileID;
                }
            }
            return mFileID;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getListView(position, convertView, parent);
        }

        /**
         * Reuses convertView when one is given, so only the row's contents are rebound.
         */
        private View getListView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.selectfile_list_item, parent, false);
            } else {
                view = convertView;
            }

            final FihFile item = getItem(position);
            final String path ;
            
            final SpinnerListItem listItem = SelectFileSpinnerList.getCurrentSpinnerItem();
            if (listItem.type == StorageType.TYPE_CLOUD) {
                path = String.valueOf(item.mID);
            } else {
                path = item.mCustFileColumns.mPath;
            }
            
            if (item != null) {
                view.setTag(path);
            }

            ImageView icon = (ImageView) view.findViewById(R.id.selectfile_icon);
            TextView name = (TextView) view.findViewById(R.id.selectfile_name);
            final CheckBox check = (CheckBox) view.findViewById(R.id.check_icon);
            
            // In multi-select mode every row shows a checkbox, checked when the row's column path
            // is among the checked paths.
            if (mMultiSelect) { // Display Checkbox
                if (getCheckItemIDListSize() > 0 && containIDinCheckIDList(item.mCustFileColumns.mPath)) {
                        check.setChecked(true);
                        check.setVisibility(View.VISIBLE);
                } else {
                    check.setChecked(false);
                    check.setVisibility(View.VISIBLE);
                }
                
            } else {
                // Hide the Check button
                check.setVisibility(View.GONE);
            }

            check.setTag(item);
            // Tapping the box toggles the file through onCheckItem. In single mode the file then
            // replaces the selection and is returned at once, as a tap on the row would do.
            check.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    CheckBox check = (CheckBox)v;
                    assert check != null && check.getTag() != null;
                    FihFile tag = (FihFile)check.getTag();
                    if (onCheckItem(tag, v)) {
                        check.setChecked(true);
                    } else {
                        check.setChecked(false);
                    }
                    
                    if (!mMultiSelect) {
                		clearCheckedList();
                        clearCheckItemList();
                        addItemToCheckItemIDList(item.mPath);
                        addItemToCheckItemList(item); 
                        mImagePath = item.mPath;
                        mImgMIMEType = item.mCustFileColumns.mMIMEType;
                		selectFiles();
                    }
                    
                    notifyDataSetChanged();
                    updateSelectItemTitle();
                }
            });
            view.setBackgroundColor(Color.TRANSPARENT);
            
            // The icon is chosen from disk, then folder, then the MIME type and extension; image,
            // video and APK files can then switch to a thumbnail.
            if (item.mIsDisk) {
                icon.setImageResource(R.drawable.ic_type_disc);
            } else if (item.mIsFolder) {

                icon.setImageResource(R.drawable.ic_type_folder_l);

            } else {

                String mime_type = item.mCustFileColumns.mMIMEType;
                String extension = FileUtils.getExtFromFilename(item.mPath);
                int resource_id = MimeTypeResource.getResourceId(mime_type, extension, 0);
                icon.setImageResource(resource_id);

                Bitmap cacheBMP = null;
                if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
                }
                ArrayList<FihFile> filegroup = null;
                // Thumbnails come from the app's memory cache, looked up by path, modification
                // time and size. On a miss, when getMyViewState returns 0, a SetImageBitmapThread
                // is queued on the serial executor, which runs these loads one at a time.
                switch (item.mCustFileColumns.mMediaType) {
                case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                    cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath, item.mModified, item.mSize);
                    if (cacheBMP != null) {
                        icon.setImageBitmap(cacheBMP);
                    } else {
                        if (getMyViewState() == 0) {
                            filegroup = new ArrayList<FihFile>();
                            filegroup.add(item);
                            new SetImageBitmapThread(getActivity(), filegroup, false)
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
                        }
                    }
                    
                    break;

                case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                    cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath, item.mModified, item.mSize);
                    if (cacheBMP != null) {
                        icon.setImageBitmap(cacheBMP);
                    } else {
                        if (getMyViewState() == 0) {
                        	filegroup = new ArrayList<FihFile>();
                        	filegroup.add(item);
                        	new SetImageBitmapThread(getActivity(), filegroup, false)
                        	.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);                          	
                        }
                    }

                    break;

                // When the media type is neither image nor video, the MIME type decides. Image
                // types load as above, and video types too but for local sources only. An APK,
                // known by MIME type or by an extension such as "Game.APK", has its MIME type set
                // to the package archive type before its icon is loaded.
                default:
                    if (mime_type != null) {
                        if (mime_type.toLowerCase(Locale.US)
                                .startsWith("image/")) {

                            cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath, item.mModified, item.mSize);
                            if (cacheBMP != null) {
                                icon.setImageBitmap(cacheBMP);
                            } else {
                                if (getMyViewState() == 0) {
                                	filegroup = new ArrayList<FihFile>();
                                	filegroup.add(item);
                                	new SetImageBitmapThread(getActivity(), filegroup, false)
                                	.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);                                       

                                }
                            }
                            
                        } else if (mime_type.toLowerCase(Locale.US)
                                .startsWith("video/")) {
                            cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath, item.mModified, item.mSize );
                            if (cacheBMP != null) {
                                icon.setImageBitmap(cacheBMP);
                            } else {
                                if (getMyViewState() == 0 && mDataSourceType == StorageType.TYPE_LOCAL) {
                                	filegroup = new ArrayList<FihFile>();
                                	filegroup.add(item);
                                	new SetImageBitmapThread(getActivity(), filegroup, false)
                                	.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);                                                                                               
                                }

                            }
                        } else if (mime_type
                                .equalsIgnoreCase("application/vnd.android.package-archive")
                                || extension.equalsIgnoreCase("apk")) {

                            item.mCustFileColumns.mMIMEType = "application/vnd.android.package-archive";

                            cacheBMP = mMyAP.getBitmapFromMemCache(item.mCustFileColumns.mPath, item.mModified, item.mSize);
                            if (cacheBMP != null) 
                            {
                                icon.setImageBitmap(cacheBMP);
                                
                            }
                            else
                            {
                                if (getMyViewState() == 0 && mDataSourceType == StorageType.TYPE_LOCAL) {
                                	filegroup = new ArrayList<FihFile>();
                                	filegroup.add(item);
                                	new SetImageBitmapThread(getActivity(), filegroup, false)
                                	.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);                                             
                                }
                            }
                        }
                    }
            }
            }
            name.setText(item.mName);
            return view;
        }
    }

	CustomDialog mNoPermissionTip = null;
	/**
	 * Builds a non-cancelable tip whose OK button asks for the storage permission again with the
	 * AGAIN request code. It is not shown when the context is null or its activity is finishing,
	 * nor while it is already showing.
	 */
	private void showNoPermissionTip(Context context) {
	    Context ctx;
        if (CDAUtils.getAndroidSDKVerdion() >= 21) {
            ctx = new ContextThemeWrapper(context, R.style.InLifeTheme);
        } else {
            ctx = mActivity.getActionBar().getThemedContext();
            ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
        }

	    View view1 = View.inflate(context, R.layout.dialog_no_permission_tip, null);
		mNoPermissionTip = new CustomDialog.Builder(ctx)
           .setTitle(getString(R.string.app_name))
           .setMessage(getString(R.string.m_permission_additional_tip1))
           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   ActivityCompat.requestPermissions(mActivity,
                           new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                           Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_AGAIN);
               }
           }).create();
       mNoPermissionTip.setCancelable(false);
       if (context == null || ((Activity)context).isFinishing()) {
           Log.d(TAG, "Activity Exception stop!");
       } else if (mNoPermissionTip != null && !mNoPermissionTip.isShowing()) {
           mNoPermissionTip.show();
       }
	}
	
	/**
	 * Called from onCreate. When the system advises a rationale, the tip is shown first; otherwise
	 * the permission is requested directly. onResume starts the change check only once the
	 * permission is granted.
	 */
	private void RequestStoragePermission() {
	    if (ContextCompat.checkSelfPermission(mActivity,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(
                  mActivity,
                  android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequest) {
                showNoPermissionTip(mActivity);
            } else {
                ActivityCompat.requestPermissions(mActivity,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            
            }
        }
	}
}
