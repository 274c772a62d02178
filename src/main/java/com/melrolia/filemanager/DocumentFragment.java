/*
 * Shows the device's document files from the MediaStore external Files table in a list or grid,
 * and carries out selection, search, sort, share, compress, delete, copy, move and download on
 * them. Each load goes through startQuery, which joins the search clause strWhere, the hidden-file
 * clause strShowHide and the document clause strDocuWhere. QueryHandler then hands the resulting
 * cursor to CustomAdapter, which may narrow it again by file name. mOptionMenuState is shared by
 * every part: 0 for plain browsing, 1 while items are selected, 2 while search results are shown.
 * Handlers, broadcast receivers and a media content observer turn finished operations and storage
 * changes into fresh queries.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.mimetype.MimeTypeMap;
import com.melrolia.filemanager.provider.FrequenceDBUtil;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint({"HandlerLeak", "NewApi"})
public class DocumentFragment extends CustomFragment {
    private static final String TAG = "DocumentFragment";
    private static final boolean DEBUG = true;
    // Static, so every instance sees one value. onQueryComplete sets it true after a search query
    // and false otherwise, and setLocalViewItem then passes row titles through fillColor with
    // strQuery.
    private static boolean mHighLightStrQuery = false;
    
    private static final int REQUEST_CODE_RINGTONE_PICK_CONTACT = 0;
    
    // File of the single checked item. myOptionsItemSelected and doShare fill it in when exactly
    // one ID is checked, and the shortcut, share and detail actions read it. Until then it holds
    // an empty path.
    private File mContextFile = new File("");
    // Sort choice: 0 title ascending, 1 size descending, 2 date modified descending, 3 MIME type
    // ascending. Any other value is treated like 2. initCustValues reloads it from preferences.
    private int m_iSortType = 2;
    // Preference key for the sort choice. initCustValues replaces this initial value with the
    // document key before the key is read.
    private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";

    private String m_strQuery_TITLE;
    // Name of the MediaStore format column, resolved by reflection in initFileFormatValue. It
    // stays null if the field can't be read.
    private String m_strQuery_FORMAT;
    
    // ORDER BY text passed to every query. initCustValues and setSortType rebuild it from
    // m_iSortType.
    private String strOrder = "";
    // Raw keyword from the search screen. It is used for the search title and for title
    // highlighting, not for building the SQL.
    private String strQuery;
    // Document-only clause. doDocumentQuery builds it just before each query, and it is appended
    // last to the selection.
    private String strDocuWhere = "";
    // Keyword for in-memory filtering: when it is non-empty, CustomAdapter.changeCursor keeps only
    // rows whose file name contains it. It is cleared when a search ends or the page is selected
    // again.
    private String strKeyWhere = "";
    
    // Holder of the item that a single-item action works on. It is set from the one checked ID or
    // from the first long-pressed item, and the cloud delete confirmation reads it when nothing is
    // selected.
    private CustomFragment.ViewHolder mCurHolder = null;
    private String mAppID = "";
    
    private QueryHandler mQueryHandler;
    private CustomAdapter mAdapter;
    
    private ProgressBar myPrgBar;
    
    // Time and row view of the last plain click, used to drop a second click on the same row
    // within 500 ms.
    private long mOldTime= 0;
    private View mOldView= null;
    // Whether the pending folder pick is for a copy or a move. doNewPaste and the paste messages
    // branch on it.
    private CopyState mCopyState = CopyState.NORMAL;
    
    private Toast mNoPermissionToast = null;

    
    // Reacts to media changes only while this fragment is the top view of FileManagerMain. The
    // MediaContentObserver created in onAttach is bound to this handler.
    @SuppressLint("HandlerLeak")
	private Handler mCustomObserverHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	FileManagerMain fileManager = (FileManagerMain)getActivity();
    		if (null == fileManager || !fileManager.isFragmentTopView(DocumentFragment.this)) {
    			return;
    		}
            super.handleMessage(msg);
            switch (msg.what) {
                // Each 8704 removes any waiting 2201 and schedules a new one 1000 ms out. So 8704
                // messages at 0, 300 and 600 ms lead to a single reload near 1600 ms.
                case 8704 :
                    // Collapse bursts of media changes into one delayed reload.
                    removeMessages(2201);
                    sendEmptyMessageDelayed(2201, 1000);
                    break;
                case 2201 :// update media Content.
                    if (DEBUG)
                        LogTool.d(TAG, "MSG_MEDIA_CONTENT_CHANGED_FINISH");
                    if (getActivity() != null)// Received broadcast but fragment is not in resume with null activity
                        resetLoader();
                    break;
                default :
                    break;
            }
        }
    };
    
    // msg.what is taken as the chosen sort index. This handler is passed to SortDialog in doSort,
    // and the statistics event records the same index.
    private Handler mSortHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            setSortType(msg.what);

            Statistics.eventStatistics(getActivity(), R.id.sort_img, Statistics.fihPageType[m_iFragmentType], msg.what);
        }
    };
    
    // Receives results from the dialogs and file operations it is passed to: delete, paste, zip,
    // favorites and downloads. Most completion cases leave multi-select and clear the selection.
    // They then re-query when no search is active, or stay in search state 2.
    private Handler mUpdateContentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Records a created file name, if there is one. After a copy or move it switches
                // the spinner to the saved target and opens the paste directory, using
                // mPasteIntent and mPasteFromSpinner as stored in onActivityResult.
                case 0 :
                    if (msg.obj != null)
                        FileListFragment.mNewFileName = msg.obj.toString();
                    if (mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE) {
                        String appid = mPasteIntent.getStringExtra("FETCH_FOLDER_APPID_KEY");
                        int pos = mPasteIntent.getIntExtra("FETCH_FOLDER_SPINNER_POSITION", 0);
                        if (getActivity() != null) {
                            ((FileManagerMain) getActivity()).setCurrentSpinner(pos);
                            ((FileManagerMain)getActivity()).openPasteDirectory(mPasteFromSpinner, mPasteIntent, mCopyState, appid);
                        }
                    }
                    break;
                case 1 :
                    startQuery();
                    break;
                case 7 :
                    doCancel();
                    break;
                case 16 :
                case Constants.FRAGMENT_MSG_DOWNLOAD_FINISH :
                    bMultiSelectMode = false;
                    clearSelectedList();
                    mAdapter.notifyDataSetChanged();
                    // strWhere being non-null and empty means no search is active, so the loader
                    // dialog closes and the list reloads. A null or non-empty strWhere keeps state
                    // 2 and the current rows.
                    if (strWhere != null && TextUtils.isEmpty(strWhere)) {
                        mOptionMenuState = 0;
                        if (getActivity() != null) {
                            ((FileManagerMain)getActivity()).dismissLoaderWaitDlg();
                            startQuery();
                        }
                    } else {
                        mOptionMenuState = 2;
                    }
                    break;
                case 8192 :
                    doSignOut();
                    break;
                // After a delete the wait dialog is dismissed too. The list reloads when no search
                // is active, and doCancel runs last to reset the selection UI.
                case Constants.FRAGMENT_MSG_DELETE_FINISH :
                case 8718 :
                    bMultiSelectMode = false;
                    clearSelectedList();
                    mAdapter.notifyDataSetChanged();
                    dissmissWaitDialog();
                    if (TextUtils.isEmpty(strWhere)) {
                        mOptionMenuState = 0;
                        startQuery();
                    } else {
                        mOptionMenuState = 2;
                    }
                    onItemSelectedChange();
                    doCancel();
                    break;
                case Constants.FRAGMENT_MSG_LOCAL_DELETE_CONFIRM_CANCEL :
                    doCancel();
                    break;
                // With nothing selected, only mCurHolder's file is deleted. Otherwise a new list
                // holding the selected IDs is passed, so later changes to the selection don't
                // reach the running delete.
                case Constants.FRAGMENT_MSG_CLOUD_DELETE_CONFIRM_OK : {
                    if (isSelectedListEmpty() && mCurHolder != null) {
                        ArrayList<Long> IDs = new ArrayList<Long>();
                        IDs.add(mCurHolder.fileID);
                        doCloudDelete(IDs);
                    } else {
                        ArrayList<Long> IDList = new ArrayList<Long>();
                        IDList.addAll(getSelectedList());
                        doCloudDelete(IDList);
                    }
                    onItemSelectedChange();
                }
                break;
                case Constants.FRAGMENT_MSG_REFRESH :
                    if (getActivity() != null) {
                        startQuery();
                    }
                    break;
                // A name clash during paste asks the user how to continue. An
                // IllegalStateException from showing the dialog is logged and the message is
                // dropped.
                case Constants.MSG_PASTE_SAME_FILE :
                try{
                    showPasteModeDialog();
               }catch (IllegalStateException e) {
                   Log.e("DocumentFragment", "showPasteModeDialog ERRO=" + e.toString() );
               }
                    break;
                case Constants.MSG_SHOW_MOVE_SUCCESS_TOAST :
                    Toast.makeText(mActivity, R.string.fih_file_browser_move_success, Toast.LENGTH_SHORT).show();
                    break;
                case Constants.MSG_SHOW_MOVE_FAIL_TOAST :
                    Toast.makeText(mActivity, R.string.fih_file_browser_move_fail, Toast.LENGTH_SHORT).show();
                    break;
                // Paste completion leaves select mode but does not re-query. The menu state still
                // follows whether a search is active.
                case Constants.FRAGMENT_MSG_PASTE_FINISH :
                    bMultiSelectMode = false;
                    clearSelectedList();
                    mAdapter.notifyDataSetChanged();
                    if (strWhere != null && TextUtils.isEmpty(strWhere)) {
                        mOptionMenuState = 0;
                    } else {
                        mOptionMenuState = 2;
                    }
                    break;
                // Upload completion is handled like the download case, followed by doCancel.
                case Constants.FRAGMENT_MSG_UPLOAD_FINISH :
                    bMultiSelectMode = false;
                    clearSelectedList();
                    mAdapter.notifyDataSetChanged();
                    if (strWhere != null && TextUtils.isEmpty(strWhere)) {
                        mOptionMenuState = 0;
                        if (getActivity() != null) {
                            ((FileManagerMain)getActivity()).dismissLoaderWaitDlg();
                            startQuery();
                        }
                    } else {
                        mOptionMenuState = 2;
                    }
                    doCancel();
                    break;
                // Shows a long toast while copying and resets the selection at once. No query
                // follows.
                case Constants.MSG_SHOW_COPYING_TOAST :
                    Toast.makeText(mActivity, R.string.fih_file_browser_copy_upload, Toast.LENGTH_LONG).show();
                    doCancel();
                    break;
                case Constants.MSG_SHOW_HAVE_SAME_FILE_TOAST :
                	showToast(R.string.fih_file_compress_file_exsit_txt, Toast.LENGTH_SHORT);
                break;
                // Cloud delete cancelled: the selection is dropped and the menu state returns to 0
                // or 2 without a reload.
                case Constants.FRAGMENT_MSG_CLOUD_DELETE_CONFIRM_CANCEL :
                    doCancel();
                    bMultiSelectMode = false;
                    clearSelectedList();
                    mAdapter.notifyDataSetChanged();
                    if (strWhere != null && TextUtils.isEmpty(strWhere)) {
                        mOptionMenuState = 0;
                    } else {
                        mOptionMenuState = 2;
                    }
                    break;
                default :
                    break;
            }
        }
    };

    // Any storage or media scanner event reloads the list. The receiver is registered in onCreate
    // and removed in onDestroy.
    private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            startQuery();
        }
    };
    
    // Notifies the adapter after the base class clears the cursor, so the visible rows are redrawn
    // from the new state.
    @Override
    protected void clearCursorAdapter() {
    	super.clearCursorAdapter();
    	if (mAdapter != null) {
    		mAdapter.notifyDataSetChanged();
    	}
    }

    // Handles the local spinner-change broadcast. The position comes from
    // SPINNERLIST_CUR_POSITION, and a value outside 0..count-1 falls back to the current
    // selection. For example, with 4 items an extra of 7 uses the current one. A bundle without
    // the key yields 0 from getInt.
    private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        	Log.d("document", "Document--mDataSourceMonitor");
            int spinnerPos ;
    		// Broadcasts can arrive after the fragment has lost its activity, and nothing is done
    		// then.
    		if (getActivity() == null) {
    			LogTool.e(TAG, "DocumentFragment has been destroyed when received DataSource Broadcast!!");
    			return;
    		}
            Bundle extras = intent.getExtras();
            if (extras != null) {
                spinnerPos = extras.getInt("SPINNERLIST_CUR_POSITION");
                if (spinnerPos < 0 || spinnerPos >= SpinnerList.getCount())
                    spinnerPos = SpinnerList.getCurrentSelection();
            } else
                spinnerPos = SpinnerList.getCurrentSelection();
            final int iSpinnerPos = spinnerPos;
            // Values, cursor and query are reset on the UI thread in this order. initCustValues
            // goes first so that startQuery sees the new data source type and columns.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initCustValues(iSpinnerPos);
                    clearOptionStatusStorageChanged();
                    clearCursorAdapter();
                    startQuery();
                    if (getActivity() != null) {
                        ((FileManagerMain)getActivity()).dismissLoaderWaitDlg();
                        getActivity().invalidateOptionsMenu();
                    }
                }
            });
        }
    };
    
	// Asks how to handle a file that already exists at the paste target. The choice index, 0 to 3
	// in the order of items, goes to Constants.PASTE_MODE. The paste then runs again with the
	// inputs saved in onActivityResult.
	private void showPasteModeDialog() {
		String[] items = new String[]{
				getString(R.string.copy_this_item),
				getString(R.string.copy_all_items),
				getString(R.string.replace_this_item),
				getString(R.string.replace_all_items)
		};
		ArrayList<String> list = DeleteDialog.getFilePathArrayFromID(getActivity(), mSelectedFileList, m_iFragmentType);
		
		// When fewer paths than IDs resolve, PausePosition empty strings are inserted at the
		// front, so index PausePosition lands on the first resolved path. With PausePosition 2 and
		// paths [a, b], the list becomes ['', '', a, b] and get(2) returns a.
		if (list.size() != mSelectedFileList.size()) {
			for (int i=0; i<Constants.PausePosition; i++) {
				list.add(i, "");
			}
		}
		
		File fromfile = new File(list.get(Constants.PausePosition));
		String file = fromfile.getName();
		RadioButtonDialog dialog = new RadioButtonDialog(mActivity);
		final String title = getResources().getString(R.string.have_same_items) + "\n" + file;
		dialog.addDialog(items, 0, title);
		dialog.setOnRadioButtonClickListener(new RadioButtonDialog.radioButtonClickListener() {

			@Override
			public void onClickRadioButton(int which) {
				Constants.PASTE_MODE = which;
				doNewPaste(mPasteIntent, mPasteFromSpinner, mPasteToSpinner, mSelectedFileList);
			}

		});
		
		// Cancelling resets the paste mode to -1, the pause position to 0 and clears the saved
		// IDs, so no paste resumes later.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		
			@Override
			public void onCancel(DialogInterface dialog) {
				Constants.PASTE_MODE = -1;
				Constants.PausePosition = 0;
				mSelectedFileList.clear();
			}
			
		});
		
		// Back does the same reset. Returning false leaves the key to the dialog's own handling.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                	Constants.PASTE_MODE = -1;
    				Constants.PausePosition = 0;
    				mSelectedFileList.clear();
                }
                return false;
            }
        });
	}

    // The media actions carry file: data URIs, so the filter needs the file scheme or these
    // intents would not match it.
    private void registerSdcardReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");
        getActivity().registerReceiver(mSDcardMonitor, filter);
    }

    // Pairs with registerSdcardReceiver in onCreate. It is called from onDestroy while the
    // activity is still attached.
    private void unregisterSdcardReceiver() {
        getActivity().unregisterReceiver(mSDcardMonitor);
    }
    
    // Registered with LocalBroadcastManager, so only broadcasts sent through it inside this app
    // reach mDataSourceMonitor.
    private void regDataSourceChangedReceiver() {
        IntentFilter filter = new IntentFilter("SPINNER_ITEM_SELECTED_CHANGE");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDataSourceMonitor, filter);
    }

    private void unregDataSourceChangedReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDataSourceMonitor);
    }

    // Both the grid and the list are inflated. mViewMode 0 shows the list and any other value
    // shows the grid, and mCustView points at the visible one. mAdapter already exists here
    // because onCreate runs before onCreateView.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogTool.d(TAG, "onCreateView");
        final View view = inflater.inflate(R.layout.gridview_4x,null, false);
        View emptyView = view.findViewById(R.id.media_empty_content);
        mGridView = (GridView)view.findViewById(R.id.grid_view);
        mGridView.setLayoutParams(getGridViewLayoutParams(4));
        mGridView.setEmptyView((View)emptyView);
        mListView = (ListView)view.findViewById(R.id.list_view);
        mListView.setEmptyView((View)emptyView);
        if (mViewMode == 0) {
            mGridView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mCustView = mListView;
        } else {
            mGridView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mCustView = mGridView;
        }
		myPrgBar = (ProgressBar)view.findViewById(R.id.prgbar);
		ImageView emptyImage = (ImageView)view.findViewById(R.id.media_empty_image);
		TextView emptyText = (TextView)view.findViewById(R.id.media_empty_text);
		emptyImage.setImageResource(R.drawable.no_files);
		emptyText.setText(R.string.no_docs);
        mCustView.setAdapter(mAdapter);
        mCustView.setOnItemClickListener(mOnItemClickListener);
        mCustView.setOnItemLongClickListener(onItemLongClickListener);
        mCustView.setOnScrollListener(onScrollListener);
        // The context menu and listeners go on the visible view only. switchViewMode rebinds them
        // when the mode changes.
        registerForContextMenu(mCustView);
        // mFileOperator is created here, so actions that use it need the view to exist.
        mFileOperator = new FileOperator(getActivity());
    	return view;
    }     
    
    // Loads query settings for the current spinner item, then restores search text, menu state and
    // item count from the saved bundle. mSharedPFS, which initCustValues reads, is already set in
    // onAttach.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogTool.d(TAG, "onCreate");
        int icurPos = 0;
        try{
             icurPos = SpinnerList.getCurrentSelection();
             initCustValues(icurPos);
         }catch (IllegalStateException e) {
             MyLog.custException(TAG, "", e);
         }
        
        if (savedInstanceState != null) {
            strWhere = savedInstanceState.getString("SAVED_QUERY");
            mOptionMenuState = savedInstanceState.getInt("SAVED_OPTION_STATE");
            m_iMyItemsCount = savedInstanceState.getInt("SAVED_ITEM_COUNT");
            // A saved selection is restored only when the saved root equals the current spinner
            // root; otherwise the state drops to 0. For example, a saved root /storage/a with
            // current root /storage/b gives state 0 and no checked items.
            if (mOptionMenuState == 1) {
                String savedRoot = savedInstanceState.getString("SAVED_CUR_ROOT");
                String root = SpinnerList.getCurrentSpinnerItem().root;
                if(TextUtils.isEmpty(savedRoot) || !savedRoot.equals(root)) {
                    mOptionMenuState = 0;
                } else {
                    bMultiSelectMode = true;
                    long[] tempArray = savedInstanceState.getLongArray("SAVED_CHECK_LIST");
                    ArrayList<Long> tmpList = new ArrayList<Long>();
                    for (int i = 0; i < tempArray.length; i++) {
                        tmpList.add(tempArray[i]);
                    }
                    addList2SelectedList(tmpList);
                    
                }
            }
        }
        
        // The handler and adapter are created before the receivers are registered, because both
        // receivers call startQuery, which needs mQueryHandler.
        mQueryHandler = new QueryHandler(mActivity);
        mAdapter = new CustomAdapter(mActivity);
        
        registerSdcardReceiver();
    	regDataSourceChangedReceiver();

        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        LogTool.d(TAG, "onPause");
    }
    
    @Override
    public void onStart() {
        LogTool.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        LogTool.d(TAG, "onStop");
        super.onStop();
    }
    
    // Reports the resume, with this fragment's index, to the FragmentListener saved in onAttach.
    @Override
    public void onResume() {
    	super.onResume();
        LogTool.d(TAG, "onResume");
        countListener.onFragmentResume(this, mFragmentIndex);
    }
    

    // Removes both receivers registered in onCreate.
    @Override
    public void onDestroy() {
        unregisterSdcardReceiver();
        unregDataSourceChangedReceiver();
        super.onDestroy();
    }

    // Reads the index and type from the arguments, binds the media observer to
    // mCustomObserverHandler and gets the default preferences. The activity must implement
    // FragmentListener, or the casts throw ClassCastException.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
        mAP = (FileManagerApp)activity.getApplication();
        Bundle bundle = getArguments();
        if (bundle != null) {
            mFragmentIndex = bundle.getInt("FRAGMENT_INDEX_KEY");
            m_iFragmentType = bundle.getInt("FRAGMENT_TYPE_KEY");
        }
        mCustomContentObserver = new MediaContentObserver(mCustomObserverHandler);
        mSharedPFS = PreferenceManager.getDefaultSharedPreferences(mActivity);
        
        ((FragmentListener)activity).onFragmentAttach(this, mFragmentIndex);
        countListener = (FragmentListener) activity;
        LogTool.d(TAG, "onAttach");
    }
    
    // Drops any checkItemRunnable still queued by postHandlerCheckItemTask.
    @Override
    public void onDetach() {
        LogTool.d(TAG, "onDetach");
        mUpdateContentHandler.removeCallbacks(checkItemRunnable);      
        super.onDetach();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogTool.d(TAG, "onDestroyView");
    }
    
    // Replaces the selection with a clause from getAppSourceDirQuery for the given source,
    // re-queries as a search and enters state 2.
    public void DoSourceSearch( String source ){
    	strWhere = getAppSourceDirQuery( "", source );
    	resetLoader( true );
    	mOptionMenuState = 2;
        getActivity().invalidateOptionsMenu();
    	mAdapter.notifyDataSetChanged();
    }
    
    // Builds strWhere from the keyword and the optional bounds, then re-queries as a search. The
    // path column must contain the keyword, matched with LIKE and a backslash escape, and each
    // bound that is present is joined with ' and '. Example: keyword rep with startsize 1024 gives
    // _data LIKE '%rep%' escape '\' and _size >= 1024.
    public void DoSearch( String strQuery, Bundle b) {
    	String MODIFY_DATE = m_strQuery_MODIFY_DATE;
    	String SIZE = m_strQuery_SIZE;

    	// strKeyWhere makes changeCursor filter the results again by file name. A row whose folder
    	// matches the keyword but whose name does not is dropped.
    	this.strKeyWhere = strQuery;
    	String startdate = b.getString("startdate");
    	String enddate = b.getString("enddate");
    	// Size bounds of -1, which is also the value when they are missing, mean no bound.
    	long startsize = b.getLong("startsize",-1);
    	long endsize = b.getLong("endsize",-1);
        // With an empty keyword, strWhere is left as it was, yet the search query still runs and
        // state 2 is set.
        if (!TextUtils.isEmpty(strQuery)) {
        	// Only for fragment types 1 to 4 do the date strings lose their last three characters
        	// before use.
        	if (m_iFragmentType == 1 || m_iFragmentType == 3 
					|| m_iFragmentType == 2 || m_iFragmentType == 4) {
				if(!TextUtils.isEmpty(startdate)){
					// Drop the milliseconds.
					startdate = startdate.substring(0, startdate.length() - 3);
				}
				if(!TextUtils.isEmpty(enddate)){
					// Drop the milliseconds.
					enddate = enddate.substring(0, enddate.length() - 3);
				}

        	}
			strWhere = m_strQuery_DATA + " LIKE '%" + Utils.strQueryFilter(strQuery) + "%' escape '\\'";
			if(!TextUtils.isEmpty(startdate)){
				strWhere = (TextUtils.isEmpty(strWhere))?(""):(strWhere + " and ")+ MODIFY_DATE + " >= " + startdate;
			}
			if(!TextUtils.isEmpty(enddate)){
				strWhere = (TextUtils.isEmpty(strWhere))?(""):(strWhere + " and ")+ MODIFY_DATE + " <= " + enddate;
			}
			if(startsize != -1){
				strWhere = (TextUtils.isEmpty(strWhere))?(""):(strWhere + " and ")+ SIZE + " >= " + startsize;
			}
			if(endsize != -1){
				strWhere = (TextUtils.isEmpty(strWhere))?(""):(strWhere + " and ")+ SIZE + " <= " + endsize;
			}
		}
		resetLoader( true );
        mOptionMenuState = 2;
        getActivity().invalidateOptionsMenu();
    	mAdapter.notifyDataSetChanged();
    }
    
    // Both resetLoader overloads only forward to the matching startQuery.
    private void resetLoader() {
        startQuery();
    }
    
    private void resetLoader(boolean isSearch) {
        startQuery(isSearch);
    }

    private void initCustContentObserver() {
        if (mCustomContentObserver != null && mActivity != null) {
            mActivity.getContentResolver().unregisterContentObserver(mCustomContentObserver);
            mActivity.getContentResolver().registerContentObserver(Uri.parse("content://media/"), true, mCustomContentObserver);
        }
    }

    // Points the fragment at the external Files table and sets column names, token and preference
    // keys. It then loads sort and view mode from preferences, with defaults 2 and 0, and
    // re-registers the media observer.
    private void initCustValues(int iCurSpinnerPos) {
        SpinnerListItem item = SpinnerList.getSpinnerListItem(iCurSpinnerPos);
        mDataSourceType = item.type;
        mCurSpinnerListItem = item;

        m_uriQuery_URI = MediaStore.Files.getContentUri("external");
        
        m_strQuery_ID = MediaStore.Files.FileColumns._ID;
        m_strQuery_DISPLAY_NAME = MediaStore.Files.FileColumns.DISPLAY_NAME;
        m_strQuery_MIME_TYPE = MediaStore.Files.FileColumns.MIME_TYPE;
        m_strQuery_DATA = MediaStore.Files.FileColumns.DATA;
        m_strQuery_SIZE = MediaStore.Files.FileColumns.SIZE;
        m_strQuery_MODIFY_DATE = MediaStore.Files.FileColumns.DATE_MODIFIED;
        m_strQuery_TITLE = MediaStore.Files.FileColumns.TITLE;
        // The format column name is read by reflection on each call. See initFileFormatValue for
        // the failure case.
        m_strQuery_FORMAT = initFileFormatValue(m_strQuery_FORMAT);
        QUERY_TOKEN = 38;

        m_strSortPrefsKey = "FRAGMENT_DOC_SORT_PREFS_KEY";
        m_strViewModeKey = "FRAGMENT_DOC_VIEWMODE_KEY";

        m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);
        mViewMode = mSharedPFS.getInt(m_strViewModeKey, 0);
        // Uses the same index-to-ORDER BY mapping as setSortType, so the two switches must stay in
        // step.
        switch (m_iSortType) {
            case 0 :
                strOrder = m_strQuery_TITLE + " ASC";
                break;
            case 1 :
                strOrder = m_strQuery_SIZE + " DESC";
                break;
            case 2 :
                strOrder = m_strQuery_MODIFY_DATE + " DESC";
                break;
            case 3 :
                strOrder = m_strQuery_MIME_TYPE + " ASC";
                break;
            default :
                strOrder = m_strQuery_MODIFY_DATE + " DESC";
        }
        initCustContentObserver();
    }

    // Runs only when this fragment's data source type equals the current spinner item type. It
    // stops a pending item check, rebuilds the hidden-file and document clauses, cancels a queued
    // query with the same token and starts the new one. The projection holds the four columns that
    // setLocalViewItem reads.
    @Override
    public void startQuery() {
        if (mDataSourceType == SpinnerList.getCurrentSpinnerItemType()) {
            if (mCheckItemTask != null) {
                mCheckItemTask.cancel(true);
                mCheckItemTask = null;
            }
            /*hidden file*/
            doCusShowHideQuery(getActivity());
            doDocumentQuery();
            mQueryHandler.cancelOperation(QUERY_TOKEN);
            LogTool.d(TAG, "strWhere + strShowHide + strDocuWhere=" + strWhere + strShowHide + strDocuWhere);
			mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI,
					new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE, m_strQuery_DATA},
					strWhere + strShowHide + strDocuWhere, null, strOrder);
        }
    }
    // Same as startQuery, but it first tells QueryHandler whether the result is a search, which
    // drives the search title and highlighting. It does not cancel a queued query.
    private void startQuery(boolean isSearch) {
        if (mDataSourceType == SpinnerList.getCurrentSpinnerItemType()) {
            if (mCheckItemTask != null) {
                mCheckItemTask.cancel(true);
                mCheckItemTask = null;
            }
            /*hidden file*/
            doCusShowHideQuery(getActivity());
            doDocumentQuery();
            mQueryHandler.setSearch(isSearch);
            LogTool.d(TAG, "strWhere + strShowHide + strDocuWhere2=" + strWhere + strShowHide + strDocuWhere);
			mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI,
					new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE, m_strQuery_DATA},
					strWhere + strShowHide + strDocuWhere, null, strOrder);
        }
    }

    // Schedules checkItemRunnable 200 ms later, and only while something is selected.
    // onQueryComplete calls this when the row count changes.
    private void postHandlerCheckItemTask() {
        if (!isSelectedListEmpty()) {
            mUpdateContentHandler.postDelayed(checkItemRunnable, 200);
        }
    }
   
    // Handles three results: the target folder pick (request 1) for copy or move, the search
    // filter, and the return from multi-share.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1 :
                if (resultCode == Activity.RESULT_OK) {
                    String appid = data.getStringExtra("FETCH_FOLDER_APPID_KEY");
                    int pos = 0;
                    SpinnerListItem fromSpinnerItem = SpinnerList.getCurrentSpinnerItem();
                    SpinnerListItem toSpinnerItem = fromSpinnerItem;
                    // The selection is copied into mSelectedFileList and the paste fields before
                    // doCancel runs. showPasteModeDialog and handler case 0 reuse these saved
                    // values later.
                    List<Long> selectedFileList = new ArrayList<Long>();
                    selectedFileList.addAll(getSelectedList());
                    
                    mPasteIntent = data;
                    mPasteFromSpinner = fromSpinnerItem;
                    mPasteToSpinner = toSpinnerItem;
                    
                    mSelectedFileList.clear();
                    mSelectedFileList.addAll(selectedFileList);
                    
                    doCancel();
                    
                    FileManagerMain filemanager = (FileManagerMain)getActivity();
                    
                    // No app ID means a local target. For copy or move, the spinner moves to the
                    // returned position (default 2), and the new current item becomes the target.
                    if (TextUtils.isEmpty(appid)) {
                    	if (mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE) {
                  		   pos = data.getIntExtra("FETCH_FOLDER_SPINNER_POSITION", 2);
                 		   filemanager.setCurrentSpinner(pos);
                  	   }
                	   toSpinnerItem = SpinnerList.getCurrentSpinnerItem();
                       doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
                       break;
                   }
                	   
                   if (mCopyState == CopyState.COPY) {
                       filemanager.openPasteDirectory(fromSpinnerItem, data, mCopyState, appid);
                   } else if (mCopyState == CopyState.MOVE) {
                       filemanager.openPasteDirectory(fromSpinnerItem, data, mCopyState, appid);
                       showWaitDialog();
                   }
                   // For a cloud target, the spinner item whose appid equals the returned one is
                   // used. If an item without an appid is met first, the method stops with an
                   // error toast and no paste. If none matches, the current item stays the target.
                   List<SpinnerListItem> spinnerListItems = SpinnerList.getSpinnerListItems();
                   for (int i = 0; i < spinnerListItems.size(); i++) {
                       if(spinnerListItems.get(i).appid == null) {
                           ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
                           return;
                       }
                       if (spinnerListItems.get(i).appid.equals(appid)) {
                           toSpinnerItem = spinnerListItems.get(i);
                           break;
                       }                       
                   }
                   doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
               } else {
            	   doCancel();
               }
               break;
            case Constants.FIH_SEARCH_FILTER:
    	            // Only a SEARCH action result starts a search. The keyword and all result
    	            // extras are passed along as bounds.
    	            if (resultCode == Activity.RESULT_OK && "android.intent.action.SEARCH".equals(data.getAction())) {
    	                strQuery = data.getStringExtra("keywords");
    	                DoSearch(strQuery, data.getExtras());    	                
    	                changeMenuState();    	                
    	            }
                break;
            case Constants.REQ_MULTI_SHARE :
                doCancel();
                break;

            default :
                break;
        }
    }

    // Menu dispatcher. With exactly one checked item, its holder and file are resolved first, so
    // single-item actions can read mCurHolder and mContextFile. Returns false in every case.
    public boolean myOptionsItemSelected(MenuItem item) {
        CustomFragment.ViewHolder holder = new CustomFragment.ViewHolder();
        holder.type = mDataSourceType;
        if (mCheckedItems != null && mCheckedItems.size() == 1) {
            Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(mCheckedItems.get(0)));
            mCurHolder = getHolderFromUri(holder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
            mContextFile = new File(getAbsolutePathFromUri(currentUri));
        }
        Statistics.eventStatistics(getActivity(), item.getItemId(), Statistics.fihPageType[m_iFragmentType], -1);
        switch (item.getItemId()) {
            case android.R.id.home :
            case R.id.menu_cancel :
                doCancel();
                Statistics.pageEnd(getActivity(), "file_select_view", 138);

                Statistics.pageStatistics(getActivity(), Statistics.customType[m_iFragmentType], Statistics.fihPageType[m_iFragmentType]);
                break;
            case R.id.shortcut:
                // With several items the shortcut is built from their paths; with one item it is
                // built from mContextFile.
                if ( mCheckedItems.size() > 1){
					ArrayList<String> fileListPath = DeleteDialog.getFilePathArrayFromID(
							getActivity(),
							mCheckedItems,
							m_iFragmentType);
					addShortcut(SpinnerList.getCurrentSpinnerItem(), fileListPath, mCurHolder);
                }else{
					addShortcut(SpinnerList.getCurrentSpinnerItem(), mContextFile, mCurHolder);
                }
                break;
            case R.id.about :
                Intent about = new Intent();
                about.setClass(getActivity(), About.class);
                startActivity(about);
                break;
            case R.id.refresh :
                resetLoader();
                break;
            case R.id.sort :
                doSort();
                break;

            // Compress takes its paths from the resolved holder list rather than from the checked
            // IDs.
            case R.id.compress:
            	ArrayList<String> selectedFileList = new ArrayList<String>();
            	if (mCheckItemViewHolderList != null && mCheckItemViewHolderList.size() > 0) {
            		for (int i=0; i<mCheckItemViewHolderList.size(); i++) {
            			selectedFileList.add(mCheckItemViewHolderList.get(i).strPath);
            		}
            	}
                doZip(selectedFileList);
                break;
                
            case R.id.delete  : {
                ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
				if (getActivity() != null) {
					doDelete(IDList);
				}
				onItemSelectedChange();
                }
                break;
            // Move and copy only set mCopyState and open the folder picker. The paste itself runs
            // from onActivityResult.
            case R.id.move :
            	mCopyState = CopyState.MOVE;
                selectPath(1, 2);
                break;
            case R.id.share:
            	// More than 500 checked items are refused with a toast that includes the count.
            	if(mCheckedItems.size() > 500) {
			        Toast.makeText(getContext(), 
			           String.format(String.valueOf(getText(R.string.dialog_select_file_limitataion_description)), 
			                   mCheckedItems.size()), Toast.LENGTH_LONG).show();
			    } else if (mCheckedItems != null) {
	    			if (mCheckedItems.size() > 1) {
		    			ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(), mCheckedItems, m_iFragmentType);
		    			mFileOperator.sendFile(fileListArray, this);
	    			} else {
	                    mFileOperator.sendFile(mContextFile, mCurHolder.mimeType, this);
	    			}
			    }
                break;
            case R.id.list_grid_switcher :
                switchViewMode(null);
                break;
            case R.id.select_item :
                bMultiSelectMode = true;
                mOptionMenuState = 1;
                ((CustomAdapter)mCustView.getAdapter()).setOptionMenuState(mOptionMenuState);
                if (getActivity() != null) {
                    ((FileManagerMain) getActivity()).updateSelectionText(mCheckedItems.size());
                }
                ((FileManagerMain)getActivity()).refreshOptionsMenu();
                break;
                
            case R.id.search :
                doSearch();
                
                break;
            // Flips the show-hidden preference, reloads, and refreshes the menu 500 ms later.
            case R.id.show_hide : {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean showHide = sp.getBoolean("pref_show_hide", false);
                sp.edit().putBoolean("pref_show_hide", !showHide).commit();
                startQuery();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().invalidateOptionsMenu();
                    }
                }, 500);
                }
                break;
            // Leaving search clears both the SQL clause and the name filter before reloading.
            case R.id.btn_search_back : // top search view back button
                mOptionMenuState = 0;
                strWhere = "";
                strKeyWhere = "";
                resetLoader();
                getActivity().invalidateOptionsMenu();
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.select_all :
                selectAll();
                break;
            case R.id.copy :
                mCopyState = CopyState.COPY;
                selectPath(1, 1);
                break;
            // Clears the selection, then re-enters selection mode, so the user stays there with
            // nothing checked.
            case R.id.unselect_all :
                doCancel();
                doSelectItemMode();
                break;
            // A new list holding the current holders is handed over, so later changes to
            // mCheckItemViewHolderList do not reach the favorites thread.
            case R.id.remove_from_my_favorite : {
                SpinnerListItem curitem = SpinnerList.getCurrentSpinnerItem();
                ArrayList<CustomFragment.ViewHolder> holderlist = new ArrayList<CustomFragment.ViewHolder>(mCheckItemViewHolderList);
                if (null != mFileOperator) {
                	mFileOperator.FavoriteOpeCusRemoveThread(holderlist, curitem, getActivity(),mUpdateContentHandler);
    			}
                doCancel();
                }
                break;
            case R.id.add_to_my_favorite : {
                SpinnerListItem getCurrentItem = SpinnerList.getCurrentSpinnerItem();
                if (getCurrentItem != null) {
                    ArrayList<CustomFragment.ViewHolder> holderlist = new ArrayList<CustomFragment.ViewHolder>(mCheckItemViewHolderList);
                    if (null != mFileOperator) {
                    	mFileOperator.FavoriteOpeCusAddThread(holderlist, getCurrentItem, getActivity(),mUpdateContentHandler);
        			}
                }
                doCancel();
                }
                break;
            case R.id.rename :
            	SpinnerListItem spitem = SpinnerList.getCurrentSpinnerItem();
            	if (getActivity() != null) {
            		doRename(getActivity(), mCurHolder, mSkyDriveCommonHandler, spitem);
            	}
                break;
           case R.id.detail :
				mFileOperator.getDetails(mContextFile, mCurHolder.mimeType);
				doCancel();
                break;
           case R.id.sharelink :
                showWaitDialog();
				doCancel();
                break;
            default :
                break;
        }
        return false;
    }

	// Returns false when it handled the press. In state 1 it leaves selection for state 0 or 2. In
	// state 2 it ends the search unless the source mode is 3. Returns true otherwise, for example
	// in state 0.
	public boolean onBackPressed(){
		boolean ret = true;
		if (mOptionMenuState == 1) {
			if(strWhere == null || TextUtils.isEmpty(strWhere)) {
				mOptionMenuState = 0;
			} else {
				mOptionMenuState = 2;
				((FileManagerMain) getActivity()).mIsSelectAll = false;
			}
			if (getActivity() != null) {
			    if (mOptionMenuState == 2) {
			        ((FileManagerMain)mActivity).formatSearchTitle(mAdapter.getCount(), strQuery);
			    }
            }
			doCancel();
			((CustomAdapter)mCustView.getAdapter()).setOptionMenuState(mOptionMenuState);
			// A page name is recorded only for fragment type 4. For other types curPageID stays
			// null and no page event is sent.
			String curPageID = null;
			short fihcurpageid = 132;
			Statistics.pageEnd(getActivity(), "file_select_view", 138);
			switch (m_iFragmentType) {
			
				case 4 :
					curPageID = "file_list_doc_view";
					fihcurpageid = 1312;
					break;
				default :
					break;
			}
			if (curPageID != null) {
				Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
			}
            ret = false;
		} else if (mOptionMenuState == 2) {
			if (((FileManagerMain) getActivity()).getSourceMode() == 3) {
                ret = true;
            } else {
        		((FileManagerMain) getActivity()).mIsSelectAll = false;
        		mOptionMenuState = 0;
        		strWhere = "";
        		strKeyWhere = "";
        		changeMenuState();
        		resetLoader();
        		getActivity().invalidateOptionsMenu();
        		mQueryHandler.setSearch(false);
    			mAdapter.notifyDataSetChanged();
        		
        		ret = false;
            }		
		}
		return ret;
	}

    // Re-reads the stored sort first. Only a different choice is saved, turned into strOrder and
    // reloaded, so picking the current sort does nothing.
    private void setSortType(int iSortType) {
        m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);
    	
        if (m_iSortType != iSortType) {
        	m_iSortType = iSortType;

        	SharedPreferences.Editor editor = mSharedPFS.edit();
        	editor.putInt(m_strSortPrefsKey, m_iSortType);
        	editor.commit();

            switch (m_iSortType) {
                case 0 :
                    strOrder = m_strQuery_TITLE + " ASC";
                    break;
                case 1 :
                    strOrder = m_strQuery_SIZE + " DESC";
                    break;
                case 2 :
                    strOrder = m_strQuery_MODIFY_DATE + " DESC";
                    break;
                case 3 :
                    strOrder = m_strQuery_MIME_TYPE + " ASC";
                    break;
                default :
                    strOrder = m_strQuery_MODIFY_DATE + " DESC";
            }
            resetLoader();
        }
    }
    
    // After the base class switches views, the adapter and listeners are bound to whatever
    // mCustView now refers to.
    @Override
    protected void switchViewMode(LinearLayout ll) {
    	super.switchViewModeMain(ll);
        mCustView.setAdapter(mAdapter);
        mCustView.setOnItemClickListener(mOnItemClickListener);
        mCustView.setOnItemLongClickListener(onItemLongClickListener);
        mCustView.setOnScrollListener(onScrollListener);
        mAdapter.notifyDataSetChanged();

    }

    // The delete dialog reports back through mUpdateContentHandler.
    private void doDelete(List<Long> IDs) {
        DeleteDialog deleteDialog = new DeleteDialog();
        deleteDialog.addCustomDeleteDialog(mActivity, DocumentFragment.this, IDs, mFileOperator,
                mUpdateContentHandler, m_iFragmentType);
    }

    // Returning to this page clears the search flag and the name filter, but not strWhere, and
    // then reloads.
    @Override
    public void onCustomPageSelected() {
        super.onCustomPageSelected();
        mQueryHandler.setSearch(false);
        strKeyWhere = "";
        startQuery(); 
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    
    // The three clauses are joined without separators, so this one starts with ' AND ' only when
    // the search or hidden-file clause comes before it. It excludes one format value and opens a
    // parenthesis before the text from Utils.documentQueryWhere().
    private void doDocumentQuery() {

    	if (TextUtils.isEmpty(strWhere) && TextUtils.isEmpty(strShowHide)) {
			
			strDocuWhere = m_strQuery_FORMAT + " != 12289 AND ( " + Utils.documentQueryWhere();		
		} else {
			
			strDocuWhere = " AND " + m_strQuery_FORMAT + " != 12289 AND ( " + Utils.documentQueryWhere();
		}

    }
    
    // Records the file's use, then opens it with ACTION_VIEW. On Android N and later it uses a
    // FileProvider content URI, sets the read-grant flag and grants read and write to every
    // package that resolves the intent. Earlier versions use the MediaStore URI in holder.uri. The
    // MIME type is lowercased.
    private void viewItem(ViewHolder holder) {
        ArrayList<CustomFragment.ViewHolder> mViewHolderList = new ArrayList<CustomFragment.ViewHolder>();
        mViewHolderList.add(holder);
		File file = new File(holder.strPath);
		FrequenceDBUtil.Frequence.updateFrequence(getActivity(),file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (holder.strPath != null ) {
        	if (CDAUtils.getAndroidSDKVerdion() >= Build.VERSION_CODES.N) {
        		Uri targetUri = FileProvider.getUriForFile(getActivity(), FileOperator.getFileProviderAuthority(getActivity()), file);
        		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        		intent.setDataAndType(targetUri, holder.mimeType.toLowerCase());
        		List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(intent, 64);
        		for(ResolveInfo resolveInfo : resInfos) {
        			String packageName = resolveInfo.activityInfo.packageName;
        			getActivity().grantUriPermission(packageName, targetUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        		}
        	} else {
        		intent.setDataAndType(holder.uri, holder.mimeType.toLowerCase());
        	}
        	startActivity(intent);
            // When the config flag is on, the file is also added to the recent app shortcuts.
            if (getResources().getBoolean(R.bool.config_enableAppShortCut)) {
                AppShortCutManager.getInstance(getContext()).updateRecentFile(file.getName(), intent);
            }
        }
    }
    
    // Leaves multi-select and sets state 0 or 2. In state 0 it also ends the selection statistics
    // page and, for type 4, records the list page.
    private void clearOptionStatus(){
        bMultiSelectMode = false;
        clearSelectedList();

        if (strWhere != null && TextUtils.isEmpty(strWhere)) {
            mOptionMenuState = 0;

            String curPageID = null;
            short fihcurpageid = 132;
            Statistics.pageEnd(getActivity(), "file_select_view", 138);
    		switch (m_iFragmentType) {

    			case 4 :
    				curPageID = "file_list_doc_view";
    				fihcurpageid = 1312;
    				break;
    			default :
    				break;
    		}
            if (curPageID != null) {
				Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
			}
        } else {
            mOptionMenuState = 2;
        }
    }
    
    // Redraws the rows after the base cancel so the check boxes reflect it.
    @Override
    public void doCancel() {
        super.doCancel();
        mAdapter.notifyDataSetChanged();
    }
    
    // Runs the paste chosen by mCopyState into the folder returned in DOWNLOAD_PATH. Targets whose
    // description contains usb or the framework OTG string use either a path or a DocumentFile
    // tree, depending on Constants.mOTGPermission. Other targets use the URI path. Copy passes
    // false and move passes true as the flag after the path.
    private void doNewPaste(Intent result, SpinnerListItem fromSpinnerItem, SpinnerListItem toSpinnerItem, List<Long> selectedFileList) {
    	String toPath;
 	   	switch (mCopyState) {
    	   case COPY:
			   Uri uri = result.getParcelableExtra("DOWNLOAD_PATH");
				if (toSpinnerItem.description != null
						&& (toSpinnerItem.description.toLowerCase().contains("usb")
								|| toSpinnerItem.description.contains(FileManagerApp.mFrameworkOTGstr))) {
	        	   if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
				   		toPath = uri.getPath();
				   		doLocalPaste(toPath, false, selectedFileList, mUpdateContentHandler, fromSpinnerItem, toSpinnerItem);
	           		} else if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE) {
	           			toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
	           			DocumentFile pickedDir;
	           			pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
				   		boolean isNeedDelSdCardFile = false;
			   			doLocalPaste(toPath, pickedDir, isNeedDelSdCardFile, false, selectedFileList, mUpdateContentHandler, fromSpinnerItem, toSpinnerItem);			   		
	           		}
	           	} else if (uri != null) {
	           		toPath = uri.getPath();
	           		doLocalPaste(toPath, false, selectedFileList, mUpdateContentHandler, fromSpinnerItem, toSpinnerItem);
	           	} else {
	           		Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
	           	}
		   	break;
		   case MOVE:
		   	uri = (Uri) result.getParcelableExtra("DOWNLOAD_PATH");
			if (toSpinnerItem.description != null
					&& (toSpinnerItem.description.toLowerCase().contains("usb")
							|| toSpinnerItem.description.contains(FileManagerApp.mFrameworkOTGstr))) {
	           	if (uri!=null) {
					if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE) {
						if (getActivity() != null) {
							toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
							DocumentFile pickedDir;
							pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
						    // A move to a tree target also asks whether the source spinner item
						    // needs SD card URI access.
						    boolean isNeedDelSdCardFile = FileOperator.getIsNeedSdCardUri(fromSpinnerItem);
						    doLocalPaste(toPath, pickedDir, isNeedDelSdCardFile, true, selectedFileList, mUpdateContentHandler, fromSpinnerItem, toSpinnerItem);
						}
					} else if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
						toPath = uri.getPath();
						doLocalPaste(toPath, true, selectedFileList, mUpdateContentHandler, fromSpinnerItem, toSpinnerItem);
					}
	           	} else {
	           		Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
	           	}
	        } else if (uri!=null) {
	           	toPath = uri.getPath();
	           	doLocalPaste(toPath, true, selectedFileList, mUpdateContentHandler, fromSpinnerItem, toSpinnerItem);
	        } else {
	           	Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
	        }
			// Only the move branch resets the selection through clearOptionStatus here.
			clearOptionStatus();
		   	break;
		   // Download hands the selected IDs to doDownloadAsync and resets the selection at once.
		   case DOWNLOAD:
		   	uri = (Uri) result.getParcelableExtra("DOWNLOAD_PATH");
		   	toPath = uri.getPath();
		   	doDownloadAsync(toPath, fromSpinnerItem, selectedFileList);
		   	doCancel();
		   	break;
       	
       default:
       	// Any other copy state is refused with a toast.
       	ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
       	doCancel();
    	   break;
       }
    }
    
    // On a worker thread, converts the IDs to a long[] and asks the cloud service proxy to
    // download them into toPath for the source app ID. DOWNLOAD_FINISH is sent whether or not the
    // call threw, so the UI leaves select mode either way.
    private void doDownloadAsync(final String toPath, final SpinnerListItem fromSpinnerItem, final List<Long> selectedFileList) {
        new Thread() {
            @Override
            public void run() {
                long[] transformedList = new long[selectedFileList.size()];
                for (int i = 0; i < selectedFileList.size(); i++) {
                    transformedList[i] = selectedFileList.get(i);
                }
                try {
                	Log.e("jdoe", "doDownloadAsync appid=" + fromSpinnerItem.appid);
                    new CloudServiceProxy(getActivity().getApplicationContext()).reqDownloadMultiFiles(fromSpinnerItem.appid, transformedList, toPath, true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    ToastUtil.showToast(FileManagerApp.getApp(), R.string.fih_file_browser_error_gen_operation);
                }
                mUpdateContentHandler.sendEmptyMessage(Constants.FRAGMENT_MSG_DOWNLOAD_FINISH);
            }
        }.start();
    }
    
    // Checks every cursor ID at once, then resolves their holders on a worker thread. While a
    // previous worker is still running, only the wait dialog is shown.
    public void selectAll() {
        showWaitDialog();
        if (QueryViewHolderListThread == null) {
            addList2SelectedList(mAdapter.getAllItemId());
            QueryViewHolderListThread = new Thread(QueryViewHolderListRunnable);
            QueryViewHolderListThread.start();
        }
    }
    
    // Resolves the holders, then posts FILEMANAGER_QUERY_HOLDER_LIST to the main-thread handler.
    Runnable QueryViewHolderListRunnable = new Runnable() {
        @Override
        public void run() {
            SelectAllViewHolderList(mCheckedItems); 
            Message msg = new Message();
            msg.what = Constants.FILEMANAGER_QUERY_HOLDER_LIST;
            QueryViewHolderListHandler.sendMessage(msg);
        }
    };
    
    // Rebuilds mCheckItemViewHolderList from the IDs. The first ID that doesn't resolve stops the
    // loop, leaving the holders found so far. A null or empty list leaves the old holders in
    // place.
    protected void SelectAllViewHolderList(List<Long> mCheckedItems) {
        if (mCheckedItems != null && mCheckedItems.size() > 0 ) {   
            mCheckItemViewHolderList.clear();
        for (int i = 0; i < mCheckedItems.size(); i++) {
            CustomFragment.ViewHolder holder = new CustomFragment.ViewHolder();
            holder.type = mDataSourceType;
            holder.mAppID = SpinnerList.getCurrentSpinnerItem().appid;
            holder.fileID = mCheckedItems.get(i);
            Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(mCheckedItems.get(i)));
            holder = getHolderFromUri(holder, currentUri, m_iFragmentType,
                    SpinnerList.getCurrentSpinnerItem());
            if (holder == null ) {
                return;
            }
            
            mCheckItemViewHolderList.add(holder);
        }
       }
    }
    
    // Clears the thread reference so selectAll can run again. It then applies the select-all UI
    // only if the current page is a DocumentFragment. Without an activity it shows an
    // operation-aborted toast.
    protected Handler QueryViewHolderListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.FILEMANAGER_QUERY_HOLDER_LIST : {
                    QueryViewHolderListThread = null;
                    if (getActivity()!= null) {
                        Fragment fragment = ((FileManagerMain) getActivity()).getCurrentFragment();
                        if (null != fragment &&  fragment instanceof DocumentFragment) {
                                if (getSelectedSize() > 0) {
                                    mAdapter.notifyDataSetChanged();
                                }
                                // doSelectAll runs only when this fragment is the current page.
                                doSelectAll();
                        }
                    } else {
                        Log.d("DocumentFragment", "DocumentFragment getActivity is null!");
                        Toast.makeText(FileManagerApp.getApp().getApplicationContext(), R.string.fih_file_browser_operation_aborted, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    };
    
    @Override
    public void doSelectAll() {
        super.doSelectAll();
    }
    
    // Copies into a MatrixCursor only the rows whose file name contains the keyword, ignoring case
    // by uppercasing both with Locale.US. Example: keyword pdf and path /docs/Report.PDF give
    // REPORT.PDF, which contains PDF, so the row is kept. The source cursor is closed in every
    // case, and on an exception the rows copied so far are returned.
    public MatrixCursor matrixCursorFromCursor(Cursor cursor, String keyword) {
        if (cursor == null)
            return null;

        final String KEY_WORD = keyword.toUpperCase(Locale.US);
        String[] columnNames = cursor.getColumnNames();
        if (columnNames == null) {
            columnNames = new String[0];
        }
        final MatrixCursor newCursor = new MatrixCursor(columnNames);
        final int numColumns = cursor.getColumnCount();
        final String[] rowdata = new String[numColumns];
        try{
            for (cursor.moveToPosition(-1); cursor.moveToNext();) {
               String data = cursor.getString(cursor.getColumnIndex(m_strQuery_DATA));
               if (Utils.getNameFromPath(data).toUpperCase(Locale.US).contains(KEY_WORD)) {
               	for (int i = 0; i < numColumns; i++)
               		rowdata[i] = cursor.getString(i);
               	newCursor.addRow(rowdata);
               }
            }
         }catch (Exception e) {
              e.printStackTrace();
              Log.d(TAG, "document cursor exception!");
              return newCursor;
          }finally{
                if(cursor != null)
                     cursor.close();
          }
        
        return newCursor;
    }
    
    // Reads the static FORMAT field of MediaStore.Files.FileColumns by reflection. If that fails,
    // the passed value comes back unchanged.
    private String initFileFormatValue(String format) {
	   try {
		Field filed;
		filed = MediaStore.Files.FileColumns.class.getDeclaredField("FORMAT");
		format = (String) filed.get(MediaStore.Files.FileColumns.class);
	   } catch (NoSuchFieldException e) {
		Log.d(TAG, "FORMAT Columns Exception: " + e);
	   } catch (IllegalArgumentException e) {
		Log.d(TAG, "FORMAT Columns Exception: " + e);
	   } catch (IllegalAccessException e) {
		Log.d(TAG, "FORMAT Columns Exception: " + e);
	   }
      return format;

    }
    
    // Fills the popup from the menu state. State 0 gets the normal menu. State 1 gets the
    // empty-selection menu when nothing is checked and the selection menu otherwise. State 2 gets
    // nothing. MenuHelper then adjusts the items for states 0 and 1.
    public void initPopupMenu(PopupMenu popup) {
        popup.getMenu().clear();
        Menu menu = popup.getMenu();
        if (mOptionMenuState == 0) {
            popup.getMenuInflater().inflate(R.menu.fragment_option_menu, menu);
        } else if (1 == mOptionMenuState) {
           if (mCheckedItems != null) {
               if (mCheckedItems.size() == 0) {
                   popup.getMenuInflater().inflate(R.menu.select_mode_nothing, menu);
               } else if (mCheckedItems.size() == 0 && mIsSelectAll){
                   popup.getMenuInflater().inflate(R.menu.select_mode_nothing, menu);
               }else {
                   popup.getMenuInflater().inflate(R.menu.selection_option_menu, menu);
               }
           }
        }else if(2 == mOptionMenuState){
            popup.getMenu().clear();
        }
        if (DEBUG)
            LogTool.d(TAG, "myPrepareOptionsMenu");
       if (mOptionMenuState == 0) {
            MenuHelper.NoSelectMode_Local_Others(getActivity(), menu, mViewMode);
        } else if (mOptionMenuState == 1) {
            MenuHelper.SelectMode_Local_Document(getActivity(), menu, mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
        }
    }

    public void copyFile(){
    	mCopyState = CopyState.COPY;
        selectPath(1, 1);
    }

    // Shows the compress dialog with an optional password, and zips the files through
    // mFileOperator, which reports to mUpdateContentHandler.
    public void doZip(final ArrayList<String> files){
    	Context ctx;
    	// API 21 and later use a themed wrapper; older versions re-theme the action bar's context.
    	if(CDAUtils.getAndroidSDKVerdion() >= 21){
    		ctx = new ContextThemeWrapper(getActivity(), R.style.InLifeTheme);
    	}else{
    		ctx = getActivity().getActionBar().getThemedContext();
    		ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
    	}
    	
    	final View view = View.inflate(ctx, R.layout.zip_dialog, null);
		final CheckBox check_btn = (CheckBox) view.findViewById(R.id.compass_btn);
		final EditText pw = (EditText) view.findViewById(R.id.compass_pw);
		final EditText pw_again = (EditText) view.findViewById(R.id.compass_pw_again);
		final CheckBox show_pw = (CheckBox) view.findViewById(R.id.compass_show_pw);
		
		// The password fields start hidden and masked. Checking the box reveals them.
		pw.setVisibility(View.GONE);
		pw_again.setVisibility(View.GONE);
		
		pw.setTypeface(Typeface.DEFAULT);
		pw.setTransformationMethod(new PasswordTransformationMethod());
		pw_again.setTypeface(Typeface.DEFAULT);
		pw_again.setTransformationMethod(new PasswordTransformationMethod());

    	final Dialog zip_pw = new AlertDialog.Builder(ctx)
    	.setTitle(R.string.fih_file_browser_compress_title)
    	.setView(view)
    	.setPositiveButton(R.string.fih_file_browser_compressbtn_txt, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
				// The password stays null when the box is unchecked, which zips without one. With
				// the box checked, the two entries must match; otherwise a toast is shown and
				// show(dialog) keeps the dialog up.
				String password = null;
				String passwordagain = null;
				if (check_btn.isChecked()) {
					password = pw.getText().toString();
					passwordagain = pw_again.getText().toString();
				}
				if (password != null) {	
					if (!password.equals(passwordagain)) {
				   		ToastUtil.showToast(mActivity, R.string.compress_pw_errorlog);
				   		show(dialog);
				   	} else {
						mFileOperator.zip(files, password, mUpdateContentHandler);
			            dismiss(dialog);
				   	}
				} else {
			   		mFileOperator.zip(files, password, mUpdateContentHandler);
		            dismiss(dialog);
				}
			}
    	})
    	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss(dialog);
            }
        })
        .create();
        
		// Back dismisses the dialog and consumes the key.
		zip_pw.setOnKeyListener(new DialogInterface.OnKeyListener() {
		
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
			    boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss(dialog);
					ret = true;
				}
				return ret;
			}
		});
		// Touching outside the dialog does not close it.
		zip_pw.setCanceledOnTouchOutside(false);
		zip_pw.show();

		// Checking hides the box itself, shows both fields and the show-password box, focuses the
		// first field, and keeps the positive button off until that field has text. Unchecking
		// hides the fields and enables the button.
		check_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    	if (check_btn.isChecked()) {
		    		if (DocumentFragment.DEBUG) LogTool.d(TAG, "Password dialog is visible.");
		    		
		    		check_btn.setVisibility(View.GONE);
		    		pw.setVisibility(View.VISIBLE);
		    		pw.requestFocus();
		    		show_pw.setVisibility(View.VISIBLE);
		    		inputMethodManager.showSoftInput(pw, 0);
		    		if (pw.getText().length() == 0) {
		    			((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		    		} else {
		    			((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		    		}
		    		pw_again.setVisibility(View.VISIBLE);
		    	} else {
		    		pw.setVisibility(View.GONE);
		    		pw_again.setVisibility(View.GONE);
		    		if (DocumentFragment.DEBUG) LogTool.d(TAG, "Password dialog is gone.");
		    		
		    		inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
		    		((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		    	}
		    }
		});

		// Empty text disables the button, and text of spaces only loses its first character.
		// Otherwise the button is on only when the second field also has non-blank text, and a
		// trailing space is removed as it is typed. For example, "ab " trims to length 2 against
		// 3, so the last character goes and ab remains.
		pw.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {
		    	if (s.length() == 0) {
		    		((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		    	} else if (s.toString().trim().length() == 0) {
                    s.delete(0, 1);
                    ((AlertDialog) zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
		    		if (pw_again.getText().toString().trim().length() > 0) {
		    			((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		    		} else {
		    			((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		    		}
		            if (s.toString().trim().length() != s.length()) {
                        int pos = s.length() - 1;
                        s.delete(pos, pos + 1);
                    }
                }
                    
		    }

		    public void beforeTextChanged(CharSequence s, int start,
		          int count, int after) {
		    }

		    public void onTextChanged(CharSequence s, int start,
		          int before, int count) {
		     }
		  });

		// Mirrors the first watcher, but checks the first field when deciding the button state.
		pw_again.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {
		    	if (s.length() == 0) {
		    		((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		    	} else if (s.toString().trim().length() == 0) {
                    s.delete(0, 1);
                    ((AlertDialog) zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
		    		if (pw.getText().toString().trim().length() > 0) {
		    			((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		    		} else {
                        ((AlertDialog) zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		    		}
		            if (s.toString().trim().length() != s.length()) {
                        int pos = s.length() - 1;
                        s.delete(pos, pos + 1);
                    }
                }
		    }

		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    }
		    
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		  });
		
		// Shows both passwords as plain text while checked.
		show_pw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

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
   
    // Re-runs the query as a search, so onQueryComplete refreshes the search title.
    public void updateSearchTitle(){
        startQuery(true);
    }
    
    // Applies the same MenuHelper adjustment as initPopupMenu for states 0 and 1.
    @Override
    public void initOptionMenu(Menu menu) {
        if (mOptionMenuState == 0) {
            MenuHelper.NoSelectMode_Local_Others(getActivity(), menu, mViewMode);
        } else if (mOptionMenuState == 1) {
            MenuHelper.SelectMode_Local_Document(getActivity(), menu, mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
        }
    }
    
    // Resets to state 0. Fragment type 5 gets three sort options; other types get four, adding
    // type. The items are listed in m_iSortType order, 0 to 3.
    @Override
    public void doSort() {
        mOptionMenuState = 0;
            String[] items = null;
            if (m_iFragmentType == 5) {
                items = new String[]{getString(R.string.fih_file_browser_sort_name_menu_txt), getString(R.string.fih_file_browser_sort_size_menu_txt),
                        getString(R.string.sort_lastmodify)};
            } else {
                items = new String[]{getString(R.string.fih_file_browser_sort_name_menu_txt), getString(R.string.fih_file_browser_sort_size_menu_txt),
                        getString(R.string.sort_lastmodify), getString(R.string.fih_file_browser_sort_type_menu_txt)};
            }

            SortDialog sortDialog = new SortDialog(mActivity);
            sortDialog.addSortDialog(getString(R.string.sort_label), items, m_iSortType, mSortHandler);
    }
    
    // The result comes back to onActivityResult under FIH_SEARCH_FILTER.
    @Override
    public void doSearch() {
    	Intent searchFilter = new Intent(getActivity().getApplicationContext(),FileSearchFilter.class);
    	searchFilter.putExtra("IS_FROM_CUSTOMFRAGMENT", true);
    	startActivityForResult(searchFilter, Constants.FIH_SEARCH_FILTER);
    }
    
    // Applies the same 500-item limit as the share menu item. A single item is resolved here
    // first, because this path does not go through myOptionsItemSelected.
    public void doShare() {       
        if(mCheckedItems.size() > 500) {
            Toast.makeText(getContext(), 
               String.format(String.valueOf(getText(R.string.dialog_select_file_limitataion_description)), 
                       mCheckedItems.size()), Toast.LENGTH_LONG).show();
        } else if (mCheckedItems != null) {
            if (mCheckedItems.isEmpty()) {
                // nothing to do
            } else if (mCheckedItems.size() > 1) {
                ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(), mCheckedItems, m_iFragmentType);
                mFileOperator.sendFile(fileListArray, this);
            } else {
                Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(mCheckedItems.get(0)));
                CustomFragment.ViewHolder holder = new CustomFragment.ViewHolder();
                holder.type = mDataSourceType;
                mCurHolder = getHolderFromUri(holder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
                mContextFile = new File(getAbsolutePathFromUri(currentUri));
                mFileOperator.sendFile(mContextFile, mCurHolder.mimeType, this);
            }
        }
    }
    
    public void doMoveFile() {
       	mCopyState = CopyState.MOVE;
        selectPath(1, 2);
    }
    
    // Deletes a new list holding the selected IDs through the delete dialog.
    public void doDeleteFile() {
        ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
		if (getActivity() != null) {
			doDelete(IDList);
		}
		onItemSelectedChange();
    }
    
    // Enters state 1, shows the check boxes, updates the selection count and hides the other menu
    // items.
    public void doSelectItemMode(){
        bMultiSelectMode = true;
        mOptionMenuState = 1;
        ((CustomAdapter)mCustView.getAdapter()).setOptionMenuState(mOptionMenuState);
        if (getActivity() != null) {
            ((FileManagerMain) getActivity()).updateSelectionText(mCheckedItems.size());
        }
        ((FileManagerMain)getActivity()).refreshOptionsMenu();
        ((FileManagerMain)getActivity()).setMenuAllGone();
        onItemSelectedChange();
    }
    
    // Adapter over the fragment's mCursor. Item and item ID are both the row position; the real
    // file ID lives in each row's holder.
    private class CustomAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;
        /**
         * Last count returned by getCount.
         */
        private int mCount;

        public CustomAdapter(Context cxt) {
        	Context context = new ContextThemeWrapper(cxt, R.style.Theme_DeviceDefault_Light);
            mInflater = LayoutInflater.from(context);
        }
        
        /**
         * Writes the fragment's menu state and redraws, since setLocalViewItem shows check boxes
         * only in state 1.
         */
        public void setOptionMenuState(int OptionMenuState) {
            mOptionMenuState = OptionMenuState;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (mCursor == null) {
                return mCount = 0;
            } else {
                return mCount = mCursor.getCount();
            }
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Collects _ID from every row, then moves the cursor back to where it was so positioning
         * in getView isn't disturbed. A row whose read throws IllegalStateException is skipped.
         */
        public ArrayList<Long> getAllItemId() {
            ArrayList<Long> ids = new ArrayList<Long>();
            if (mCursor != null) {
                int iCurPostion = mCursor.getPosition();
                int iColumnIndex = mCursor.getColumnIndex(m_strQuery_ID);
                if (mCursor.moveToFirst()) {
                    while (!mCursor.isAfterLast()) {
                       try {
                            ids.add(mCursor.getLong(iColumnIndex)); 
                        } catch (IllegalStateException e) {
                            Log.w(TAG, "Custom Adapter IllegalStateException" + e);
                        }
                        mCursor.moveToNext();
                    }
                    mCursor.moveToPosition(iCurPostion);
                }   
            }            
            return ids;
            
        }
        
        /**
         * Closes the previous cursor. When a name keyword is set, the new cursor is replaced by a
         * filtered copy, and matrixCursorFromCursor closes the original. A null result invalidates
         * the views.
         */
        public void changeCursor(Cursor cursor) {
            if (cursor != mCursor) {
                if (mCursor != null)
                    mCursor.close();
                mCursor = cursor;
                if (!TextUtils.isEmpty(strKeyWhere)) {
                    mCursor = matrixCursorFromCursor(mCursor, strKeyWhere);
                }
                if (mCursor != null) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
        
	    private void setDefaultImage(ImageView v) {
	        v.setImageResource((mViewMode == 1) ? R.drawable.ic_type_text :  R.drawable.ic_type_text_l);
	    }

        /**
         * A preference flag set to true cancels the selection once and resets the flag. Thumbnails
         * come from the memory cache. On a miss the default icon is shown, and a decode task runs
         * on the serial executor only while the view is idle. For fragment type 4, the scroll
         * listener decodes the visible rows once scrolling stops.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
			boolean selectFileIdChanged = sp.getBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false);
			if (selectFileIdChanged) {
				sp.edit().putBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false).commit();
				doCancel();
			}
            View view;
            if (mViewMode == 1) {
                view = getGridView(position, convertView, parent);
            } else {
                view = getListView(position, convertView, parent);
            }
            CustomFragment.ViewHolder holder = (CustomFragment.ViewHolder)view.getTag();
            if (holder != null && !TextUtils.isEmpty(holder.strPath)) {
        		File curFile = new File(holder.strPath);
        		Bitmap cacheBmp = mAP.getBitmapFromMemCache(holder.strPath, curFile.lastModified(), curFile.length());

        		if (cacheBmp != null) {
        			holder.image.setImageBitmap(cacheBmp);
        		} else if (m_iMyViewState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
        			setDefaultImage(holder.image);
        			ArrayList<CustomFragment.ViewHolder> list = new ArrayList<CustomFragment.ViewHolder>();
    				list.add(holder);
    				new DecodeBitmapThread(getActivity(), list, false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
        		} else {
        			setDefaultImage(holder.image);
        		}
            } 
            return view;
        }

        /**
         * Reuses the holder stored as the view tag. The grid layout has no time or size views, so
         * those fields stay null.
         */
        private View getGridView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            Cursor cursor = mCursor;
            if (view == null) {
                view = mInflater.inflate(R.layout.chinaui_fragment_grid_item_4x, null);
                holder = new ViewHolder();
                holder.image = (ImageView)view.findViewById(R.id.icon);
                holder.check = (CheckBox)view.findViewById(R.id.check_icon);
				holder.checkBox_deco_normal_layer  = (RelativeLayout)view.findViewById(R.id.check_box_decoration_normal_layer);				
				holder.checkBox_deco_selected_layer  = (RelativeLayout)view.findViewById(R.id.check_box_decoration_selected_layer);
			    holder.title = (TextView)view.findViewById(R.id.name);
                holder.iconVolumeG = (ImageView) view.findViewById(R.id.icon_volume_g);
                view.setTag(holder);
            } else {
        		holder = (ViewHolder)view.getTag();
            }

            if (cursor != null) {
				setLocalViewItem(holder, position, cursor);
            }
			return view;
        }

        /**
         * List rows add time and size views to the holder.
         */
        private View getListView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            Cursor cursor = mCursor;
            if (view == null) {
                view = mInflater.inflate(R.layout.chinaui_fragment_list_item, parent, false);
                holder = new ViewHolder();
                holder.check = (CheckBox)view.findViewById(R.id.check_icon);
                holder.image = (ImageView)view.findViewById(R.id.icon);
                holder.title = (TextView)view.findViewById(R.id.name);
                holder.time = (TextView)view.findViewById(R.id.modifytime);
                holder.fileSize = (TextView)view.findViewById(R.id.size);
                view.setTag(holder);
            } else {
            	holder = (ViewHolder)view.getTag();
            }

            if (cursor != null) {
				setLocalViewItem(holder, position, cursor);
            }
            return view;
        }
        
		/**
		 * Binds the row at this position to the holder: title (highlighted after a search),
		 * MediaStore URI, ID, MIME type with a path-based fallback, path, and time and size where
		 * the layout has them.
		 */
		private void setLocalViewItem(ViewHolder holder, int position, Cursor cursor) {
			if(cursor.moveToPosition(position)) {
				int dataIdx = cursor.getColumnIndex(m_strQuery_DATA);
				final File curFile = new File(cursor.getString(dataIdx));
				String strName = curFile.getName();
				int idIdx = cursor.getColumnIndex(m_strQuery_ID);
				holder.type = StorageType.TYPE_HOME;
				holder.title.setText(mHighLightStrQuery ? fillColor(curFile.getName(), strQuery): curFile.getName());
				holder.uri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(cursor.getLong(idIdx)));
				holder.position = position;
				holder.fileID = cursor.getLong(cursor.getColumnIndex(m_strQuery_ID));
				holder.mimeType = cursor.getString(cursor.getColumnIndex(m_strQuery_MIME_TYPE));
				if (TextUtils.isEmpty(holder.mimeType)) {
					holder.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromPath(curFile.getAbsolutePath());
				}
				holder.strPath = cursor.getString(cursor.getColumnIndex(m_strQuery_DATA));
				File file = new File(holder.strPath);
                if (holder.time != null) {
                    holder.time.setText(Utils.getFileModifyTime(getActivity(), file.getPath()));
                }
                if (holder.fileSize != null) {
                    holder.fileSize.setText(Utils.formatSize(file.length(), getContext()));
                }
                updateMultiSelectModeViewholder(holder);
                // In selection state, the check box takes the place of the size column.
                if (mOptionMenuState == 1) {
                    holder.check.setVisibility(View.VISIBLE);
                    if (holder.fileSize != null) {
                        holder.fileSize.setVisibility(View.GONE);
                    }
                } else {
                    holder.check.setVisibility(View.GONE);
                    if (holder.fileSize != null)  {
                        holder.fileSize.setVisibility(View.VISIBLE);
                    }
                } 
                // The tag holds the ID and is read at click time, so a recycled view acts on the
                // file it now shows.
                holder.check.setTag(Long.valueOf(holder.fileID));
                holder.check.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View arg0) {
                        CheckBox check = (CheckBox)arg0;
                        assert check != null && check.getTag() != null;
                        long fileId = (Long)check.getTag();
                        String curPageID = null;
                        short fihcurpageid = 132;
                        // Toggles the ID. When the last one is removed, the selection statistics
                        // page ends and type 4 records its list page again.
                        if (isContainInSelectedList(fileId)) {
                            removeSelectedItem(fileId);
                            if(isSelectedListEmpty()) {
                                Statistics.pageEnd(getActivity(), "file_select_view", 138);

        						switch (m_iFragmentType) {

        							case 4 :
        								curPageID = "file_list_doc_view";
        								fihcurpageid = 1312;
        								break;
        							default :
        								break;
        						}
                                if (curPageID != null) {
            						Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
                        		}
                            }
                        } else {
                            // Adding an item sets select-all when every row is checked and moves
                            // to state 1. It records the page change in statistics if the state
                            // was not already 1.
                            add2SelectedList(fileId);
                            if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
                                mIsSelectAll = true;
                            }
                            if (mOptionMenuState != 1) {
                            	switch (m_iFragmentType) {

                            		case 4 :
                            			curPageID = "file_list_doc_view";
                            			fihcurpageid = 1312;
                            			break;
                            		default :
                            			break;
                            	}
                            	if (curPageID != null) {
        					        Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
                            	}
        				        Statistics.pageStatistics(getActivity(), "file_select_view", 138);
                            }
                            mOptionMenuState = 1;
                            bMultiSelectMode = true;
                        }
                        // The holder list is toggled separately from the ID list, using a holder
                        // resolved through getHolderFromUri.
                        CustomFragment.ViewHolder currectHolder = new CustomFragment.ViewHolder();
                        currectHolder.type = mDataSourceType;
                        Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
                        currectHolder = getHolderFromUri(currectHolder, currentUri, m_iFragmentType,
                                SpinnerList.getCurrentSpinnerItem());
                        if (isContainInSelectedViewHolderList(currectHolder)) {
                            removeSelectedViewHolderItem(currectHolder);
                        } else {
                            add2SelectedViewHolderList(currectHolder);
                            if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
                                mIsSelectAll = true;
                            }
                        }
                        mActivity.invalidateOptionsMenu();
        			    mAdapter.notifyDataSetChanged();
        			    onItemSelectedChange();
        			    changeMenuState();
                    }
                    
                });

				// The extra icon is hidden for every document row.
				if (holder.iconVolumeG != null) {
					holder.iconVolumeG.setVisibility(View.GONE);
				}

			}
		}
    }

    // Runs the MediaStore queries off the UI thread and delivers the results here. isSearch is set
    // by startQuery(boolean), onBackPressed and onCustomPageSelected.
    private final class QueryHandler extends AsyncQueryHandler {
        private boolean isSearch = false;
        
        public void setSearch(boolean isSearch) {
            this.isSearch = isSearch;
        }

        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Without an activity, the result is ignored.
            if (getActivity() != null) {
                int iCurCount = 0;
                if (myPrgBar != null)
                    myPrgBar.setVisibility(View.INVISIBLE);
                if(cursor != null) {
                    iCurCount = cursor.getCount();
                    LogTool.d(TAG, "onQueryComplete count = " + iCurCount );
                } 
                // While attached, the adapter takes over the cursor; a fragment that is not added
                // closes it right away.
                if (isAdded()) {
                	mAdapter.changeCursor(cursor);
					alignPosition();
					if (isSearch) {
						((FileManagerMain)mActivity).formatSearchTitle(mAdapter.getCount(), strQuery);
						mHighLightStrQuery = true;
					} else {
						mHighLightStrQuery = false;
					}
				} else { 
					if (cursor != null) {
						cursor.close();
					}
				}
                // A changed row count schedules the delayed item check.
                if (m_iMyItemsCount != iCurCount) {
                    m_iMyItemsCount = iCurCount;
                    postHandlerCheckItemTask();
                }
                
            }
        }
    }
    
    // Decodes document thumbnails for a list of holders, checking before each one whether to stop.
    // It stops when the page index has changed, the view is no longer idle, or, for tasks created
    // with isNeedStop, a newer such task has replaced mGlobalTaskID.
    private class DecodeBitmapThread extends AsyncTask<Void, Integer, Void> {
    	private Context mContext;
        private ArrayList<CustomFragment.ViewHolder> mHolderList;
        private Bitmap[] mBitmap;
        private boolean mIsNeedStop;
        private long myTaskID;
        private int mCurFragmentIndex;
        private FileManagerApp mAP;


        public DecodeBitmapThread(Activity activity, ArrayList<CustomFragment.ViewHolder> holders, boolean isNeedStop) {
        	mContext = activity.getApplicationContext();
        	mHolderList = holders;
        	mAP = ((FileManagerApp)activity.getApplication());
	        mBitmap = new Bitmap[mHolderList.size()];
            mCurFragmentIndex = FileManagerMain.getCurPageIndex();
            mIsNeedStop = isNeedStop;
            // Only isNeedStop tasks take a new task ID. The latest one wins, and earlier ones stop
            // at their next loop step.
            if (mIsNeedStop) {
            	myTaskID = System.currentTimeMillis();
            	mGlobalTaskID = myTaskID;
            }
        }

		@Override
        protected Void doInBackground(Void...  arg0) {
			for(int i=0; i<mHolderList.size(); i++) {
                String currentpath = mHolderList.get(i).strPath;
            	if ((FileManagerMain.getCurPageIndex()  != mCurFragmentIndex) || m_iMyViewState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE || 
                    	(mIsNeedStop && mGlobalTaskID != myTaskID)) {// stop decode bitmap task
                	break;
                }
                final ViewHolder holder = mHolderList.get(i);
    			if (null == holder.strPath) {
    				continue;
    			}
    			File tmpFile = new File(holder.strPath);
        		if (!tmpFile.exists()) {
        			continue;
        		}
        		// Looks in the app cache first. A newly decoded thumbnail is added there, keyed by
        		// path, modified time and length, so a changed file gets a new entry.
        		Bitmap bitmap = mAP.getBitmapFromCache(holder.strPath, tmpFile.lastModified(), tmpFile.length());
        		
    			if (bitmap == null) {
					bitmap = Utils.getDocsThumbnial(getActivity(), holder.strPath,    
								    holder.mimeType, 0);
					if (bitmap != null) {
						mAP.AddBitmap2Cache(holder.strPath, bitmap, tmpFile.lastModified(), tmpFile.length());
					}
				}
                // The path read at the start of this step must still be the holder's, because
                // holders are reused when rows are rebound.
                if (null != bitmap && currentpath.equals(holder.strPath)) {
        			mBitmap[i] = bitmap;
            		publishProgress(i);
                }
			}
          return null;
        }
		
		/**
		 * Sets the bitmap only if a view tagged with that holder is still found under the list or
		 * grid.
		 */
		@Override
        protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
            if (mBitmap[values[0]] != null) {
                View view = getMyView().findViewWithTag(mHolderList.get(values[0]));
                if (view != null) {
                    mHolderList.get(values[0]).image.setImageBitmap(mBitmap[values[0]]);
                }
            }
        }

		/**
		 * Releases the arrays once the task is done.
		 */
		@Override
        protected void onPostExecute(Void  result) {
			super.onPostExecute(result);
			mBitmap = null;
			mHolderList= null;
        }

	   }

    // In multi-select a click toggles the item, as the check box does; otherwise it opens the
    // file.
    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
        	mSelectedPosition = position;
            ViewHolder holder = (ViewHolder)view.getTag();
            if (bMultiSelectMode) {
                if (isContainInSelectedList(holder.fileID)) {
                    removeSelectedItem(holder.fileID);
                    mIsSelectAll = false;
                } else {
                    add2SelectedList(holder.fileID);
                    if (mCustView.getAdapter().getCount() == mCheckedItems.size()) {
                        mIsSelectAll = true;
                    }
                    mOptionMenuState = 1;
                    bMultiSelectMode = true;
                }
                CustomFragment.ViewHolder currectHolder = new CustomFragment.ViewHolder();
                currectHolder.type = mDataSourceType;
                Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
                currectHolder = getHolderFromUri(currectHolder, currentUri, m_iFragmentType,
                        SpinnerList.getCurrentSpinnerItem());
                if (isContainInSelectedViewHolderList(currectHolder)) {
                    removeSelectedViewHolderItem(currectHolder);
                } else {
                    add2SelectedViewHolderList(currectHolder);
                }
                mActivity.invalidateOptionsMenu();
			    mAdapter.notifyDataSetChanged();
			    onItemSelectedChange();
			    changeMenuState();
            } else {
                // Example: clicks on the same row at 1000 and 1300 ms open the file once. A click
                // at 1600 ms is also dropped, because each dropped click resets the timer.
                long currenttime = System.currentTimeMillis();
                // Ignore a repeated click on the same item within 500 ms.
                if (mOldView != null && view.equals(mOldView) && currenttime-mOldTime < 500) {
                    mOldView = view;
                    mOldTime= currenttime;
                    return;
                } 
                mOldView = view;
                mOldTime = currenttime;
				// Any exception while opening shows an app-not-available toast.
				try {
					viewItem(holder);
				} catch (Exception e) {
					Toast.makeText(getActivity(), R.string.fih_file_browser_application_not_available_txt, Toast.LENGTH_SHORT).show();
				}
            }
        }
    };

    // Stores the scroll state that getView and the decode tasks read.
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        	m_iMyViewState = scrollState;
  		switch(scrollState) {
	  		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: 
	  			// On idle in fragment type 4, collects the holders of the visible rows and decodes
	  			// them with isNeedStop, which replaces any earlier scroll task.
	  			if (m_iFragmentType == 4) {
	        		AbsListView myView = getMyView();
	            	int iFirst = view.getFirstVisiblePosition();
	            	int iLast = view.getLastVisiblePosition();
	            	if (iFirst >= 0 && iLast >= 0 
	            			&& iFirst < myView.getCount() && iLast < myView.getCount()) {
	            		int iMin = (iFirst < iLast) ? iFirst : iLast;
	            		int iMax = (iFirst < iLast) ? iLast : iFirst;
	                    ArrayList<CustomFragment.ViewHolder> holderList = new ArrayList<CustomFragment.ViewHolder>();
		            	// The child index iMax - i runs from 0 upward, so rows are added top to
		            	// bottom. With first 10 and last 14, children 0 to 4 are read.
		            	for (int i = iMax; i >= iMin ; i--) {
		            		View item = myView.getChildAt(iMax - i);
		                    CustomFragment.ViewHolder holder = (CustomFragment.ViewHolder)item.getTag();
		                    if (holder != null) {
		                    	holderList.add(holder);
		                    }
		            	}

		            	if (holderList.size() > 0) {
		            		new DecodeBitmapThread(getActivity(), holderList, true).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
		            	}
	            	}

	        	}
				break;
	  		default:
				break;
  		}
        }
    };

    // A long press enters state 1 and toggles the row. If nothing was checked before, the row
    // becomes mCurHolder for single-item actions. Returns true, so no plain click follows.
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
            bMultiSelectMode = true;
            mOptionMenuState = 1;
            ViewHolder holder = (ViewHolder)view.getTag();
            if (mCheckedItems != null && mCheckedItems.size() == 0) {
                mCurHolder = holder;
            }
            if (bMultiSelectMode) {
                if (isContainInSelectedList(holder.fileID)) {
                    removeSelectedItem(holder.fileID);
                } else {
                    add2SelectedList(holder.fileID);
                    if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
                        mIsSelectAll = true;
                    }
                    mOptionMenuState = 1;
                    bMultiSelectMode = true;
                }
                CustomFragment.ViewHolder currectHolder = new CustomFragment.ViewHolder();
                currectHolder.type = mDataSourceType;
                Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
                currectHolder = getHolderFromUri(currectHolder, currentUri, m_iFragmentType,
                        SpinnerList.getCurrentSpinnerItem());
                if (isContainInSelectedViewHolderList(currectHolder)) {
                    removeSelectedViewHolderItem(currectHolder);
                } else {
                    add2SelectedViewHolderList(currectHolder);
                    if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
                        mIsSelectAll = true;
                    }
                }
                mActivity.invalidateOptionsMenu();
                mAdapter.setOptionMenuState(mOptionMenuState);
                onItemSelectedChange();
                changeMenuState();
            }
            return true;
        }
    };

    // Handles rename messages. 257 stores whether the target is a folder (default true), and 261
    // reloads. The rename toast picks its text from that flag, then resets the selection.
    @SuppressLint("HandlerLeak")
    private Handler mSkyDriveCommonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 257 :
                    isRenameFolder = msg.getData().getBoolean(IS_RENAME_FOLDER_KEY, true);
                    break;
                case 261 :
                    startQuery();
                    break;
                case Constants.MSG_SHOW_RENAME_TOAST :
                    if (isRenameFolder) {
                        showToast(R.string.folder_renamed, Toast.LENGTH_SHORT);
                    } else {
                        showToast(R.string.file_renamed, Toast.LENGTH_SHORT);
                    }
                    doCancel();
                    break;
                default :
                    break;
            }
        }
    };
    
    // Position of the last clicked row.
    private int mSelectedPosition = 0;
    
}
