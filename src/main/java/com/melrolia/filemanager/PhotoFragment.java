/*
 * Lists the device's images from the MediaStore image table in a list or grid, and runs selection,
 * search, sort, copy, move, delete, compress, share and rename on them. initCustValues fixes the
 * query URI, columns and sort order. startQuery then sends an asynchronous query through
 * QueryHandler, and onQueryComplete hands the cursor to CustomAdapter, which binds each row in
 * setLocalViewItem. Selection is kept twice, as media IDs in mCheckedItems and as resolved holders
 * in mCheckItemViewHolderList, and the tap, long-press and checkbox paths each update both.
 * mOptionMenuState is 0 for the plain list, 1 while selecting and 2 while search results are
 * shown. Dialogs and worker threads mostly report back through the Handlers, so list and menu
 * changes happen on the main thread.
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
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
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
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.provider.FrequenceDBUtil;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Many members used below, such as strWhere, mCursor, mCheckedItems, mOptionMenuState and
 * bMultiSelectMode, are inherited from CustomFragment and shared with it.
 */
@SuppressLint({ "HandlerLeak", "NewApi" })
public class PhotoFragment extends CustomFragment{
    private static final String TAG = "PhotoFragment";
    private static final boolean DEBUG = true;
    private static final int REQUEST_CODE_RINGTONE_PICK_CONTACT = 0;
    private CustomAdapter mAdapter;
    // File of the single checked item. It is refreshed in myOptionsItemSelected and doShare when
    // exactly one item is checked, and is used by the shortcut, share and detail actions.
    private File mContextFile = new File("");

    // Stored sort choice. The value 2 (date modified, newest first) is also the default read from
    // preferences when nothing has been saved.
    private int m_iSortType = 2;
    private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
    // ORDER BY clause built from m_iSortType and passed to every query.
    private String strOrder = "";
    private ProgressBar myPrgBar;
    private QueryHandler mQueryHandler;
    // Static, so the flag from the last completed query is seen by all instances. When true, each
    // bound row title is highlighted with strQuery through fillColor.
    private static boolean mHighLightStrQuery = false;
    // Holder of the item that a single-item action works on. It is set on a long press made while
    // nothing is checked, and rebuilt from the one checked ID in myOptionsItemSelected and
    // doShare.
    private ViewHolder mCurHolder = null;
    
    private String mAppID = "";
    
    // Time and view of the last tap outside selection mode, used to drop a repeated tap on the
    // same item.
    private long mOldTime = 0;
    private View mOldView = null;
    // Chooses the branch taken in doNewPaste and whether the destination folder is opened after a
    // paste. It is set to COPY or MOVE before the folder picker starts.
    private CopyState mCopyState = CopyState.NORMAL;

    private Toast mNoPermissionToast = null;
    
    // Receives change notifications from the MediaContentObserver registered on the image URI and
    // turns a burst of them into one delayed reload.
    @SuppressLint("HandlerLeak")
    private Handler mCustomObserverHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            FileManagerMain fmmain = (FileManagerMain)getActivity();
            // Changes are ignored unless this fragment is the activity's top view, so a hidden
            // page does not requery.
            if(fmmain == null || !fmmain.isFragmentTopView(PhotoFragment.this)) {
                return;
            }
         
            super.handleMessage(msg);
            switch (msg.what) {

                // media content changed: reload once the changes have settled
                case 8704:
                    // Every change message cancels the pending reload and starts a new 1000 ms
                    // wait. For changes at 0, 300 and 600 ms, only one reload runs, at 1600 ms.
                    removeMessages(2201);
                    sendEmptyMessageDelayed(2201, 1000);
                    break;
                case 2201:
                    LogTool.d(TAG, "MSG_MEDIA_CONTENT_CHANGED_FINISH");
                    if (getActivity() == null) {
                        return;
                    }
                    resetLoader();
                    break;
                default:
            }
        }

    };

    // The SortDialog sends the index of the chosen option as msg.what. It is applied through
    // setSortType and reported to statistics.
    private Handler mSortHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            setSortType(msg.what);
            Statistics.eventStatistics(getActivity(),R.id.sort_img,Statistics.fihPageType[m_iFragmentType], msg.what);
        }
    };

    // Main-thread sink for results from dialogs, file operations and worker threads. Most cases
    // leave selection mode, then either requery the plain list or keep search state 2.
    private Handler mUpdateContentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
            case 0:
                {
                    // When the message carries a new file name, it is published through
                    // FileListFragment.mNewFileName.
                    if(msg.obj != null)
                        FileListFragment.mNewFileName = msg.obj.toString();
                    
                    // After a copy or move, the spinner and folder the user picked (saved in
                    // mPasteIntent) are opened so the result is visible.
                    if(mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE) {
                        String appid = mPasteIntent.getStringExtra("FETCH_FOLDER_APPID_KEY");
                        int pos = mPasteIntent.getIntExtra("FETCH_FOLDER_SPINNER_POSITION", 0);
                        if(getActivity() != null) {
                            ((FileManagerMain)getActivity()).setCurrentSpinner(pos);
                            ((FileManagerMain)getActivity())
                            .openPasteDirectory(mPasteFromSpinner, mPasteIntent, mCopyState, appid);
                        }
                      }
                }
                break;
            case 1:
                startQuery(); 
                break;
            case 7:
                doCancel();
                break;
            case 16:
                bMultiSelectMode = false;
                clearSelectedList();
                mAdapter.notifyDataSetChanged();
                // Only a non-null, empty strWhere counts as no search. Otherwise the fragment
                // stays in state 2 and does not requery.
                if(strWhere != null && TextUtils.isEmpty(strWhere)) {
                    mOptionMenuState = 0;
                    if(getActivity() != null) {
                        ((FileManagerMain)getActivity()).dismissLoaderWaitDlg();
                        startQuery();
                    }
                } else {
                    mOptionMenuState = 2;
                }
                break;
            // Delete finished: the selection is cleared, the wait dialog is closed, a requery runs
            // only when no filter is set, and then onItemSelectedChange and doCancel follow.
            case Constants.FRAGMENT_MSG_DELETE_FINISH:
                bMultiSelectMode = false;
                clearSelectedList();
                mAdapter.notifyDataSetChanged();
                dissmissWaitDialog();
                if(TextUtils.isEmpty(strWhere)) {
                    mOptionMenuState = 0;
                    startQuery();
                } else {
                    mOptionMenuState = 2;
                }
                onItemSelectedChange();
                doCancel();
                break;
            case Constants.FRAGMENT_MSG_LOCAL_DELETE_CONFIRM_CANCEL:
                doCancel();
                break;
            case Constants.FRAGMENT_MSG_REFRESH: 
            	if(getActivity() != null){
                    startQuery();                
                }
            	break;
            // Paste finished: only the selection and the menu state are reset here, and no requery
            // is started.
            case Constants.FRAGMENT_MSG_PASTE_FINISH:
                bMultiSelectMode = false;
                clearSelectedList();
                mAdapter.notifyDataSetChanged();
                if(strWhere != null && TextUtils.isEmpty(strWhere)) {
                    mOptionMenuState = 0;
                } else {
                    mOptionMenuState = 2;
                }
                break; 
            case Constants.MSG_SHOW_MOVE_FAIL_TOAST:
                Toast.makeText(mActivity, R.string.fih_file_browser_move_fail, Toast.LENGTH_SHORT).show();
                break;   
            case Constants.MSG_SHOW_MOVE_SUCCESS_TOAST:
                Toast.makeText(mActivity, R.string.fih_file_browser_move_success, Toast.LENGTH_SHORT).show();
                break;   
            case Constants.MSG_SHOW_COPYING_TOAST:
                Toast.makeText(mActivity, R.string.fih_file_browser_copy_upload, Toast.LENGTH_LONG).show();
                doCancel();
                break;
            // Same steps as the delete-finished case, except that the requery also needs an
            // attached activity.
            case 8718:
                bMultiSelectMode = false;
                clearSelectedList();
                mAdapter.notifyDataSetChanged();
                dissmissWaitDialog();
                if(TextUtils.isEmpty(strWhere)) {
                    mOptionMenuState = 0;
                    if(getActivity() != null) {
                        startQuery();
                    }
                } else {
                    mOptionMenuState = 2;
                }
                onItemSelectedChange();
                doCancel();
                break;
            // Building the dialog needs resources from an attached fragment, so an
            // IllegalStateException here is logged instead of crashing.
            case Constants.MSG_PASTE_SAME_FILE:
                try {
                    showPasteModeDialog();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "showPasteModeDialog ERRO=" + e.toString());
                }
                break;  
            case Constants.MSG_SHOW_HAVE_SAME_FILE_TOAST:
                {
                    showToast(R.string.fih_file_compress_file_exsit_txt, Toast.LENGTH_SHORT);
                }
                break;    
            default:
                break;
            }
        }
    };

    // Any media mount, unmount, share, removal, eject, or scanner start or finish broadcast
    // requeries the list.
    private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startQuery();
        }
    };
    
    // Handles the local broadcast sent when the storage spinner selection changes, and rebuilds
    // the query for the new item.
    private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(getActivity() == null) {
                LogTool.e(TAG,"CustFragment has been destroyed when received DataSource Broadcast!!");
                return;
            }
            
            Bundle data = intent.getExtras();
            int curPos = 0;
            if (data!=null)
            {
                // Bundle.getInt yields 0 when the key is missing. An out-of-range value, such as 4
                // when there are 4 items, falls back to the spinner's current selection.
                curPos = data.getInt("SPINNERLIST_CUR_POSITION");
                if (curPos < 0 || curPos >= SpinnerList.getCount())
                {
                    curPos = SpinnerList.getCurrentSelection();
                }
            }
            else
            {
                curPos = SpinnerList.getCurrentSelection();         
            }
            final int spinnerPos = curPos;
            
            // Order matters here: initCustValues resets the URI, columns and sort first, then the
            // selection and old cursor are cleared, and only then does the new query start.
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    initCustValues(spinnerPos);
                    clearOptionStatusStorageChanged();
                    clearCursorAdapter();
                    startQuery();
                    
                    if(null != getActivity()) {
                        ((FileManagerMain)getActivity()).dismissLoaderWaitDlg();
                        getActivity().invalidateOptionsMenu();
                        
                    }
                }
            });
        }
        
    };

    // In selection mode a tap toggles the item; otherwise the tap opens it.
    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (bMultiSelectMode) {
                // The ID list and the holder list are toggled separately. mIsSelectAll turns true
                // when the checked count reaches the adapter count, and false when an item is
                // removed.
                if (isContainInSelectedList(holder.fileID)) {
                    removeSelectedItem(holder.fileID);
                    mIsSelectAll = false;
                    if (isSelectedListEmpty()) {
                    }
                } else {
                    add2SelectedList(holder.fileID);
                    if (mCustView.getAdapter().getCount() == mCheckedItems.size()) {
                        mIsSelectAll = true;
                    }
                    mOptionMenuState = 1;
                    bMultiSelectMode = true;
                }

                // A fresh holder is resolved from the media URI instead of keeping the row's
                // holder. The row's holder belongs to a recycled view, and setLocalViewItem
                // overwrites it when that view is rebound.
                ViewHolder currectHolder = new ViewHolder();
                currectHolder.type = mDataSourceType;
                Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
                currectHolder = getHolderFromUri(currectHolder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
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
            } else {
                long currenttime = System.currentTimeMillis();
                // ignore a repeated tap on the same item within 500 ms
                if (mOldView != null && view.equals(mOldView) && currenttime - mOldTime < 500) {
                    mOldView = view;
                    mOldTime = currenttime;
                } else {
                    mOldView = view;
                    mOldTime = currenttime;
                    // Any failure while opening, such as no app for the MIME type, ends in a toast
                    // instead of a crash.
                    try {
                        viewItem(holder);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.fih_file_browser_application_not_available_txt, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Kept so that thumbnail work in updateCloudThumbnail and DecodeBitmapThread runs only
            // while the list is idle.
            m_iMyViewState = scrollState;
        }
    };

    // A long press enters selection mode (state 1) and toggles the pressed item, like a tap in
    // that mode. Returning true consumes the press, so no click follows.
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            bMultiSelectMode = true;
            mOptionMenuState = 1;
            ViewHolder holder = (ViewHolder) view.getTag();
            // The first item long-pressed while nothing is checked becomes mCurHolder for
            // single-item actions.
            if (mCheckedItems != null && mCheckedItems.size() == 0) {
                mCurHolder = holder;
            }
            if (bMultiSelectMode) {
                if (isContainInSelectedList(holder.fileID)) {
                    removeSelectedItem(holder.fileID);
                    if (isSelectedListEmpty()) {
                    }
                } else {
                    add2SelectedList(holder.fileID);
                    if (mCustView.getAdapter().getCount() == mCheckedItems.size()) {
                        mIsSelectAll = true;
                    }
                    mOptionMenuState = 1;
                    bMultiSelectMode = true;
                }

                ViewHolder currectHolder = new ViewHolder();
                currectHolder.type = mDataSourceType;
                Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
                currectHolder = getHolderFromUri(currectHolder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
                if (isContainInSelectedViewHolderList(currectHolder)) {
                    removeSelectedViewHolderItem(currectHolder);
                } else {
                    add2SelectedViewHolderList(currectHolder);
                    if (mCustView.getAdapter().getCount() == mCheckedItems.size()) {
                        mIsSelectAll = true;
                    }
                }
                mActivity.invalidateOptionsMenu();
                // setOptionMenuState also redraws the adapter, so checkboxes appear on every row.
                mAdapter.setOptionMenuState(mOptionMenuState);
                onItemSelectedChange();
                changeMenuState();
            }
            return true;
        }
    };

    // Handles the rename flow: 257 stores whether a folder was renamed, 261 requeries, and the
    // rename toast wording follows the stored flag.
    @SuppressLint("HandlerLeak")
    private Handler mSkyDriveCommonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 257:
                // Defaults to true when the message carries no flag.
                isRenameFolder = msg.getData().getBoolean(IS_RENAME_FOLDER_KEY, true);
                break;
            case 261:
                startQuery();
                break;
            case Constants.MSG_SHOW_RENAME_TOAST:
                if(isRenameFolder) 
                    showToast(R.string.folder_renamed, Toast.LENGTH_SHORT);
                else 
                    showToast(R.string.file_renamed, Toast.LENGTH_SHORT);
                doCancel();
                break;
            default:
                break;
            }
        }
    };
    
    // Asks how to handle a name clash during a paste, then restarts the paste with the chosen
    // mode.
    private void showPasteModeDialog() {
        String[] items = new String[] { getString(R.string.copy_this_item), getString(R.string.copy_all_items), getString(R.string.replace_this_item),
                getString(R.string.replace_all_items) };

        ArrayList<String> list = DeleteDialog.getFilePathArrayFromID(getActivity(), mSelectedFileList, m_iFragmentType);
        // When fewer paths than IDs resolve, empty strings are inserted at the front so that
        // list.get(PausePosition) still lands on a path. With PausePosition 2 and paths [a, b],
        // the list becomes ["", "", a, b] and a is shown.
        if (list.size() != mSelectedFileList.size()) {
            for (int i = 0; i < Constants.PausePosition; i++) {
                list.add(i, "");
            }
        }
        File fromfile = new File(list.get(Constants.PausePosition));
        String name = fromfile.getName();

        RadioButtonDialog dialog = new RadioButtonDialog(mActivity);
        String title = getResources().getString(R.string.have_same_items) + "\n" + name;
        dialog.addDialog(items, 0, title);

        dialog.setOnRadioButtonClickListener(new RadioButtonDialog.radioButtonClickListener() {
            @Override
            public void onClickRadioButton(int which) {
                // The choice goes into the global Constants.PASTE_MODE. The paste is then rerun
                // with the intent, spinners and IDs saved in onActivityResult.
                Constants.PASTE_MODE = which;
                doNewPaste(mPasteIntent, mPasteFromSpinner, mPasteToSpinner, mSelectedFileList);
            }
        });
        // Cancelling resets the global paste mode to -1 and the pause position to 0, and drops the
        // pending IDs, so a later paste starts fresh.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                Constants.PASTE_MODE = -1;
                Constants.PausePosition = 0;
                mSelectedFileList.clear();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                     Constants.PASTE_MODE = -1;
                     Constants.PausePosition = 0;                     
                     mSelectedFileList.clear();
                }
                // Returning false after the reset lets the default back handling still close the
                // dialog.
                return false;
            }
        });

    }

    // Registers mSDcardMonitor for storage and media-scanner broadcasts. It is paired with
    // unregisterSdcardReceiver in onDestroy.
    private void registerSdcardReceiver() {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        iFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // These broadcasts carry a file: data URI, and a filter without a data scheme would not
        // match them.
        iFilter.addDataScheme("file");

        getActivity().registerReceiver(mSDcardMonitor, iFilter);
    }

    private void unregisterSdcardReceiver() {
        getActivity().unregisterReceiver(mSDcardMonitor);
    }


    @Override
    protected void clearCursorAdapter() {
        super.clearCursorAdapter();
        if(mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    // Listens through LocalBroadcastManager, so only broadcasts sent inside this app's process
    // arrive. The registration is undone in onDestroy.
    private void regDataSourceChangedReceiver() {
        IntentFilter iFilter = new IntentFilter("SPINNER_ITEM_SELECTED_CHANGE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDataSourceMonitor, iFilter);
    }

    private void unregDataSourceChangedReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDataSourceMonitor);
    }

    
    // Inflates a layout that holds both a grid and a list, shows the one chosen by mViewMode (0
    // for list, otherwise grid), and makes it mCustView.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogTool.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.gridview_3x, null, false);
        View emptyView = view.findViewById(R.id.media_empty_content);
        mGridView = (GridView) view.findViewById(R.id.grid_view);
        // When the computed column gap is under 12, fixed 6-pixel side margins are used instead of
        // the helper's layout params. getView pads the grid cells to match.
        if(Utils.getGridViewColumnGap(getContext(), 3) < 12){
        	FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        	fl.setMargins(6, 6, 6, 0);
        	mGridView.setLayoutParams(fl);
        }else{
        	mGridView.setLayoutParams(getGridViewLayoutParams(3));
        }
        mGridView.setEmptyView(emptyView);
        
        mListView = (ListView) view.findViewById(R.id.list_view);
        mListView.setEmptyView(emptyView);
        
        if(mViewMode == 0) {
            mGridView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mCustView = mListView;
        } else {
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                // In portrait, the grid column width is half the screen width plus 2 pixels.
                mGridView.setColumnWidth(Utils.getScreenPxWidth(getActivity()) / 2 + 2);
            }
            mGridView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mCustView = mGridView;
        }
        myPrgBar = (ProgressBar) view.findViewById(R.id.prgbar);
        
        ImageView emptyImage = (ImageView) view.findViewById(R.id.media_empty_image);
        TextView emptyText = (TextView) view.findViewById(R.id.media_empty_text);
        emptyImage.setImageResource(R.drawable.no_photos);
        emptyText.setText(R.string.no_photos);
        
        // mAdapter already exists at this point, because onCreate runs before onCreateView.
        mCustView.setAdapter(mAdapter);
        mCustView.setOnItemClickListener(mOnItemClickListener);
        mCustView.setOnItemLongClickListener(onItemLongClickListener);
        mCustView.setOnScrollListener(onScrollListener);
        registerForContextMenu(mCustView);
        mFileOperator = new FileOperator(getActivity());
        return view;
    }
    
    // Sets up the query for the current spinner item and restores search and selection from a
    // saved state. It then creates the query handler and adapter and registers both receivers.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogTool.d(TAG, "onCreate");        
        int icurPos = 0;
        try {
             // initCustValues reads mSharedPFS, which onAttach set earlier in the lifecycle.
             icurPos = SpinnerList.getCurrentSelection();
            initCustValues(icurPos);
            
        } catch (IllegalStateException e) {
            MyLog.custException(TAG, "", e);
        }
        if(savedInstanceState != null) {
            strWhere = savedInstanceState.getString("SAVED_QUERY");
            mOptionMenuState = savedInstanceState.getInt("SAVED_OPTION_STATE");
            m_iMyItemsCount = savedInstanceState.getInt("SAVED_ITEM_COUNT");
            // A saved selection is restored only when the saved storage root equals the current
            // one. Otherwise the fragment falls back to the plain list state.
            if(mOptionMenuState == 1) {
                String savedRoot = savedInstanceState.getString("SAVED_CUR_ROOT");
                String root = SpinnerList.getCurrentSpinnerItem().root;
                if(!TextUtils.isEmpty(savedRoot) && savedRoot.equals(root)) {
                    bMultiSelectMode = true;

                    long[] tempArray = savedInstanceState.getLongArray("SAVED_CHECK_LIST");
                    ArrayList<Long> tmpList = new ArrayList<Long>();
                    for(int i=0; i<tempArray.length; i++) {
                        tmpList.add(tempArray[i]);

                    }
                    addList2SelectedList(tmpList);
                } else {
                    mOptionMenuState = 0;
                }
            }
        }
        // The handler and adapter are created before the receivers are registered, since both
        // receivers end in startQuery, which uses mQueryHandler.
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
 
    @Override
    public void onResume() {
        super.onResume();
        LogTool.d(TAG, "onResume");
        // Tells the activity, through its FragmentListener, that this page resumed.
        countListener.onFragmentResume(this, mFragmentIndex);
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations made in onCreate and clears the search flag.
        unregisterSdcardReceiver();
        unregDataSourceChangedReceiver();
        mQueryHandler.setSearch(false);
        super.onDestroy();
    }
 
    // Stores the activity and app and reads this page's index and type from the arguments. It also
    // prepares the content observer and preferences before onCreate needs them.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    	mAP = (FileManagerApp)activity.getApplication();
        
        Bundle bundle = getArguments();
        if(bundle != null) {
            mFragmentIndex = bundle.getInt("FRAGMENT_INDEX_KEY");
            m_iFragmentType = bundle.getInt("FRAGMENT_TYPE_KEY");
        }
        LogTool.d(TAG, "FragmentType: [" + m_iFragmentType + "]");

        // The observer posts to mCustomObserverHandler. It is registered on the query URI later,
        // by initCustContentObserver.
        mCustomContentObserver = new MediaContentObserver(mCustomObserverHandler);
        mSharedPFS = PreferenceManager.getDefaultSharedPreferences(mActivity);
        ((FragmentListener) activity).onFragmentAttach(this, mFragmentIndex);
        // The activity must implement FragmentListener; otherwise these casts throw
        // ClassCastException.
        countListener = (FragmentListener)activity;
    }    

    @Override
    public void onDetach() {
        LogTool.d(TAG, "onDetach");
        // Removes a checkItemRunnable still waiting from postHandlerCheckItemTask, so it cannot
        // run after detach.
        mUpdateContentHandler.removeCallbacks(checkItemRunnable);
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogTool.d(TAG, "onDestroyView");
    }

    // Filters the list with the directory query built for the given source, runs it as a search,
    // and enters state 2.
    public void DoSourceSearch(String source) {
        strWhere = getAppSourceDirQuery("", source);
        resetLoader(true);
        mOptionMenuState = 2;
        getActivity().invalidateOptionsMenu();
        mAdapter.notifyDataSetChanged();
    }

    // Builds strWhere from the keyword plus optional date and size bounds taken from the bundle.
    // It then runs the result as a search query and enters state 2.
    public void DoSearch(String strQuery, Bundle bundle) {
        String startdate = bundle.getString("startdate");
        String enddate = bundle.getString("enddate");
        long startsize = bundle.getLong("startsize", -1);
        long endsize = bundle.getLong("endsize", -1);
        if(!TextUtils.isEmpty(strQuery)) {
            String MODIFY_DATE = m_strQuery_MODIFY_DATE;
            String SIZE = m_strQuery_SIZE;
            // the date filters are stored in milliseconds, the column in seconds
            if(!TextUtils.isEmpty(startdate)) {
                // Cutting the last three digits divides the milliseconds by 1000; for example,
                // "123456789" becomes "123456".
                startdate = startdate.substring(0, startdate.length() - 3);
            }
            if(!TextUtils.isEmpty(enddate)) {
                enddate = enddate.substring(0, enddate.length() - 3);
            }
            // The keyword goes through Utils.strQueryFilter and is wrapped in % for a substring
            // match. The escape clause makes backslash the LIKE escape character.
            strWhere = m_strQuery_DISPLAY_NAME + " LIKE '%" + Utils.strQueryFilter(strQuery) + "%' escape '\\'";
            if(!TextUtils.isEmpty(startdate)) {
                strWhere = strWhere + " and " + MODIFY_DATE + " >= " + startdate;
            }
            if(!TextUtils.isEmpty(enddate)) {
                strWhere = strWhere + " and " + MODIFY_DATE + " <= " + enddate;
            }
            // Bundle.getLong returns the -1 default for a missing size, which leaves that bound
            // out.
            if(startsize != -1) {
                strWhere = strWhere + " and " + SIZE + " >= " + startsize;
            }
            if(endsize != -1) {
                strWhere = strWhere + " and " + SIZE + " <= " + endsize;
            }
        }
        // With an empty keyword, strWhere is left unchanged, so the previous filter runs again as
        // a search.
        resetLoader(true);
        mOptionMenuState = 2;
        getActivity().invalidateOptionsMenu();
        mAdapter.notifyDataSetChanged();
    }

    private void resetLoader() {
        startQuery();
    }

    private void resetLoader(boolean isSearch) {
        startQuery(isSearch);
    }

    // Unregistering first keeps repeated calls from stacking observers. Passing true for
    // descendants also reports changes to single-item URIs under the image table.
    private void initCustContentObserver() {
	    if(mCustomContentObserver != null) {
            if(mActivity != null) {
                mActivity.getContentResolver().unregisterContentObserver(mCustomContentObserver);
                mActivity.getContentResolver().registerContentObserver(m_uriQuery_URI, true, mCustomContentObserver);
            }
        }
	}

	// Points the query at the external MediaStore image table with its ID, name, MIME, path, size
	// and date columns. It also loads the saved sort order and view mode.
	private void initCustValues(int iCurSpinnerPos) {

        // Only the data source type and the spinner item depend on the chosen position. The image
        // URI and columns are the same for every position.
        SpinnerListItem item = SpinnerList.getSpinnerListItem(iCurSpinnerPos);
        mDataSourceType = item.type;
        mCurSpinnerListItem = item;
        

            m_uriQuery_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            m_strQuery_ID = MediaStore.Images.Media._ID;
            m_strQuery_DISPLAY_NAME = MediaStore.Images.Media.DISPLAY_NAME;
            m_strQuery_MIME_TYPE = MediaStore.Images.Media.MIME_TYPE;
            m_strQuery_DATA = MediaStore.Images.Media.DATA;
            m_strQuery_SIZE = MediaStore.Images.Media.SIZE;
            m_strQuery_MODIFY_DATE = MediaStore.Images.Media.DATE_MODIFIED;
            // Token shared by startQuery and cancelOperation, so a new query can replace a pending
            // one.
            QUERY_TOKEN = 34;

            m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
            m_strViewModeKey = "FRAGMENT_IMAGE_VIEWMODE_KEY";
            
            // sort types: 0 name, 1 size, 2 date modified, 3 type
            m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);
            // View mode 0 means list and 1 means grid; the default is list.
            mViewMode = mSharedPFS.getInt(m_strViewModeKey, 0);
            switch (m_iSortType) {
                 case 0:
                      strOrder = m_strQuery_DISPLAY_NAME + " ASC";
                         break;
                 case 1:
                          strOrder = m_strQuery_SIZE + " DESC";
                         break;
                 case 2:
                         strOrder = m_strQuery_MODIFY_DATE + " DESC";
                        break;
                 case 3:
                     strOrder = m_strQuery_MIME_TYPE + " ASC";
                     break;
                 default:
                      strOrder = m_strQuery_MODIFY_DATE + " DESC";
                         break;
            }
            
            // Re-registers the observer on the image URI each time these values are reset.
            initCustContentObserver();
	}
	

    // Starts an asynchronous query for ID, name, MIME type and path with the current filter and
    // order. The result arrives in QueryHandler.onQueryComplete.
    @Override
    public void startQuery() {
        // Does nothing when the current spinner item is of another data source type, so this page
        // does not query for a source it is not showing.
        if(mDataSourceType != SpinnerList.getCurrentSpinnerItemType())
        	return;
        if(mCheckItemTask != null) {
            mCheckItemTask.cancel(true);
            mCheckItemTask = null;
        }

        mCurSpinnerListItem = SpinnerList.getCurrentSpinnerItem();
        // doCusShowHideQuery fills strShowHide, which is appended to strWhere in the selection
        // below.
        doCusShowHideQuery(getActivity());
        // An older query still pending under the same token is cancelled before the new one is
        // sent.
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        // This overload leaves the handler's search flag as it was. Callers that leave a search
        // therefore call setSearch(false) themselves.
        mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI, new String[] {
                m_strQuery_ID, m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE, m_strQuery_DATA
        }, strWhere + strShowHide, null, strOrder);

    }

    // Same query as startQuery(), except that it first records whether the result should be shown
    // as a search result.
    private void startQuery(boolean isSearch) {
        if(mDataSourceType != SpinnerList.getCurrentSpinnerItemType()) {
        	return;
        }
   	
        if(mCheckItemTask != null) {
            mCheckItemTask.cancel(true);
            mCheckItemTask = null;
        }
        
        mCurSpinnerListItem = SpinnerList.getCurrentSpinnerItem();
        doCusShowHideQuery(getActivity());
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        mQueryHandler.setSearch(isSearch);
        LogTool.d(TAG, "strWhere + strShowHide=" + strWhere + strShowHide);
        mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI, new String[] {
                m_strQuery_ID, m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE, m_strQuery_DATA
        }, strWhere + strShowHide, null, strOrder);

    }

    // Posts checkItemRunnable after 200 ms, but only while some item is selected. It is called
    // when a query returns a different row count.
    private void postHandlerCheckItemTask() {
        if(!isSelectedListEmpty()) {
            mUpdateContentHandler.postDelayed(checkItemRunnable, 200);
        }
    }
    // Request 1 returns the destination picked for a copy or move. The search filter returns
    // keywords, and the multi-share request only ends selection mode.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogTool.d(TAG, "onActivityResult requestCode=" + requestCode);
        switch (requestCode) {

        case 1:
            if (resultCode == Activity.RESULT_OK) {
                // The source and target spinner items, the intent and the selected IDs are saved
                // in members. This lets showPasteModeDialog rerun the paste after a name clash.
                SpinnerListItem fromSpinnerItem = SpinnerList.getCurrentSpinnerItem();
                SpinnerListItem toSpinnerItem = fromSpinnerItem;
                List<Long> selectedFileList = new ArrayList<Long>();
                selectedFileList.addAll(getSelectedList());              
                
                mPasteIntent = data;
                mPasteFromSpinner = fromSpinnerItem;
                mPasteToSpinner = toSpinnerItem;
                
                mSelectedFileList.clear();
                mSelectedFileList.addAll(selectedFileList);
                
                doCancel();
                
                FileManagerMain filemanager = (FileManagerMain)getActivity();
                // For copy and move, the spinner is switched to the picked one first, so the
                // toSpinnerItem read afterwards is the destination.
                if(mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE) {
                    int pos = data.getIntExtra("FETCH_FOLDER_SPINNER_POSITION", 0);
                    filemanager.setCurrentSpinner(pos);
                }
                
                toSpinnerItem = SpinnerList.getCurrentSpinnerItem();
                doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
            } else {
                doCancel();
                
            }
            break;
            
        case Constants.FIH_SEARCH_FILTER:
            if (resultCode == Activity.RESULT_OK
                    && Intent.ACTION_SEARCH.equals(data.getAction())) {

                strQuery = data.getStringExtra("keywords");

                // The whole extras bundle is passed on, so DoSearch can read the date and size
                // bounds.
                DoSearch(strQuery, data.getExtras());
                changeMenuState();
            }
            break;
            
        case Constants.REQ_MULTI_SHARE:
            doCancel();
            break;
        default:
            break;
        }
    }
 
     
    // When exactly one item is checked, mCurHolder and mContextFile are first rebuilt from its ID
    // so single-item actions use it. With more items checked, both keep their earlier values. The
    // method always returns false.
    public boolean myOptionsItemSelected(MenuItem item) {
        LogTool.d(TAG, "myOptionsItemSelected item.getItemId()="+item.getItemId());
        
        ViewHolder holder = new ViewHolder();
        holder.type = mDataSourceType;
        holder.mAppID = SpinnerList.getCurrentSpinnerItem().appid;
        if (mCheckedItems != null && mCheckedItems.size() == 1) {
            holder.fileID = mCheckedItems.get(0);

            Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(mCheckedItems.get(0)));
            mCurHolder = getHolderFromUri(holder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
            mContextFile = new File(getAbsolutePathFromUri(currentUri));
        }    

        Statistics.eventStatistics(getActivity(),item.getItemId(), Statistics.fihPageType[m_iFragmentType], -1);
        switch (item.getItemId()) {
        
        case R.id.shortcut:
            // With several items checked, the shortcut is made from their resolved paths;
            // otherwise it is made from mContextFile.
            if(mCheckedItems.size() > 1 ) {
                ArrayList<String> fileListPath = DeleteDialog.getFilePathArrayFromID(getActivity(), mCheckedItems, m_iFragmentType);
                addShortcut(SpinnerList.getCurrentSpinnerItem(), fileListPath, mCurHolder);
            } else {
                addShortcut(SpinnerList.getCurrentSpinnerItem(), mContextFile, mCurHolder);
            }
            break;
        case R.id.about:
            Intent about = new Intent();
            about.setClass(getActivity(), About.class);
            startActivity(about);
            break;
        case R.id.refresh:
            resetLoader();
            break;
        case R.id.sort:
            doSort();
            break;
        // Compression uses the paths of the resolved holders, not the ID list.
        case R.id.compress:
            ArrayList<String> selectedFileList = new ArrayList<String>();
            if(mCheckItemViewHolderList != null && mCheckItemViewHolderList.size() > 0) {
                for(int i=0; i<mCheckItemViewHolderList.size(); i++) {
                    selectedFileList.add(mCheckItemViewHolderList.get(i).strPath);
                }
            }
            doZip(selectedFileList);
            break;
        case R.id.delete:
            // A copy of the selection is handed to the dialog, so later changes to the selection
            // do not alter its list.
            ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());

            if(getActivity() != null) {
                doDelete(IDList);
            }
            onItemSelectedChange();
            break;
        // Move and copy differ here only in mCopyState and the second selectPath argument: 2 for
        // move and 1 for copy.
        case R.id.move:
            mCopyState = CopyState.MOVE;           
            selectPath(1, 2);
            break;
        case R.id.share:
            // More than 500 checked items are refused with a toast that shows the count.
            if(mCheckedItems.size() > 500){
            	Toast.makeText(getContext(), String.format(String.valueOf(getText(R.string.dialog_select_file_limitataion_description)), mCheckedItems.size()), Toast.LENGTH_LONG).show();
            	break;
            }
            // Several items are sent as a list of paths. A single item is sent as mContextFile
            // with mCurHolder's MIME type.
            if (mCheckedItems != null) {  
                if(mCheckedItems.size() > 1 ) {
                    ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(), mCheckedItems, m_iFragmentType);
                    mFileOperator.sendFile(fileListArray, this);
        
                } else {
                    mFileOperator.sendFile(mContextFile, mCurHolder.mimeType, this);
                }
            }
            break;
        case R.id.list_grid_switcher:
            switchViewMode(null);
            break;
        // Enters selection mode without checking anything, and shows the current checked count.
        case R.id.select_item:
            bMultiSelectMode = true;
            mOptionMenuState = 1;
            ((CustomAdapter)mCustView.getAdapter()).setOptionMenuState(mOptionMenuState);
            if(getActivity() != null) {
                ((FileManagerMain) getActivity()).updateSelectionText(mCheckedItems.size());
            }
            ((FileManagerMain)getActivity()).refreshOptionsMenu();
            break;
        case R.id.search:
            LogTool.d(TAG, "myOptionsItemSelected search");
            doSearch();
            break;
        // Flips the stored show-hidden preference, requeries, and rebuilds the menu 500 ms later.
        case R.id.show_hide:
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean showHide = sp.getBoolean("pref_show_hide", false);
            sp.edit().putBoolean("pref_show_hide", !showHide).commit();
            startQuery();
            new Handler().postDelayed(new Runnable() {
                 public void run() {
                    getActivity().invalidateOptionsMenu();
                 }
            }, 500);
            break;
        // Leaves search results: clears the filter, requeries the full list, and returns to state
        // 0.
        case R.id.btn_search_back: 
            mOptionMenuState = 0;
            strWhere = "";
            resetLoader();
            doCancel();
            getActivity().invalidateOptionsMenu();
            mAdapter.notifyDataSetChanged();
            break;
        case R.id.select_all:
            selectAll();
            break;
        case R.id.copy:
            mCopyState = CopyState.COPY; 
            selectPath(1, 1);
            break;
        case R.id.menu_cancel:
            doCancel();
            Statistics.pageEnd(getActivity(), "file_select_view", 138);
            Statistics.pageStatistics(getActivity(), Statistics.customType[m_iFragmentType], Statistics.fihPageType[m_iFragmentType]);
            break;
        // Clears the selection but stays in selection mode.
        case R.id.unselect_all:
            doCancel();
            doSelectItemMode();
            break;
        // The favorite operations get a copy of the holder list and report to
        // mUpdateContentHandler. The selection is cancelled right away.
        case R.id.remove_from_my_favorite:
            SpinnerListItem curitem = SpinnerList.getCurrentSpinnerItem();
            ArrayList<ViewHolder> holderlist = new ArrayList<ViewHolder>(mCheckItemViewHolderList);
            if(mFileOperator != null) {
                mFileOperator.FavoriteOpeCusRemoveThread(holderlist, curitem, getActivity(), mUpdateContentHandler);
            }
            doCancel();
            break;
        case R.id.add_to_my_favorite :
            SpinnerListItem getCurrentItem = SpinnerList.getCurrentSpinnerItem();
            if (getCurrentItem != null) {
                holderlist = new ArrayList<ViewHolder>(mCheckItemViewHolderList);
                if(mFileOperator != null) {
                    mFileOperator.FavoriteOpeCusAddThread(holderlist, getCurrentItem, getActivity(),mUpdateContentHandler);
                }
            }
            doCancel();
            break;
       case R.id.set_wallpaper:
           
            doCancel();
            // Offers apps that accept the image through ACTION_ATTACH_DATA, and grants them read
            // access to its content URI.
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(mCurHolder.uri,"image/*");
            intent.putExtra("mimeType", "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(Intent.createChooser(intent,getText(R.string.fih_file_browser_set_image_txt)),
                                        8725); 
           break;
        case R.id.rename:
            SpinnerListItem spitem = SpinnerList.getCurrentSpinnerItem();
            if(getActivity() != null) {
                doRename(getActivity(), mCurHolder, mSkyDriveCommonHandler, spitem);
            }
            break;
        case R.id.detail:
            mFileOperator.getDetails(mContextFile, mCurHolder.mimeType);
            doCancel();
            break;
        // Only shows the wait dialog and leaves selection mode.
        case R.id.sharelink:
            showWaitDialog();
            doCancel();
            break;
        default:
            break;
        }
        return false;
    }


    // Dismisses the activity popup, then undoes selection or search. It returns false when it
    // changed state, and true when nothing was undone here.
    public boolean onBackPressed() {
        if(getActivity() != null) {
            ((FileManagerMain)getActivity()).getPopup().dismiss();
        }
        
        // Selection mode falls back to search results when a filter is set, and to the plain list
        // otherwise.
        if(mOptionMenuState  == 1) {   
                if(TextUtils.isEmpty(strWhere)) {
                    mOptionMenuState = 0;
                }
                else
                {
                    mOptionMenuState = 2;
                    ((FileManagerMain)getActivity()).mIsSelectAll = false;
                }
                doCancel();
                ((CustomAdapter)mCustView.getAdapter()).setOptionMenuState(mOptionMenuState);
                Statistics.pageEnd(getActivity(), "file_select_view", 138);
                String curPageID = "file_list_photo_view";
                short fihcurpageid = 132;
                if (curPageID != null) {
                    Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
                }     
                return false;
        } else if (mOptionMenuState == 2) {
            
            
            // In source mode 3, the search state is left as it is and true is returned.
            if(((FileManagerMain)getActivity()).getSourceMode() == 3) {
                return true;
            } else {
                ((FileManagerMain)getActivity()).mIsSelectAll = false;
                mOptionMenuState = 0;
                strWhere = "";
                changeMenuState();
                // The search flag is cleared before resetLoader, because startQuery() does not
                // change it.
                mQueryHandler.setSearch(false);
                resetLoader();
                onItemSelectedChange();
                getActivity().invalidateOptionsMenu();
                mAdapter.notifyDataSetChanged();
                return false;
                }
        } else {
            return true;
        }

    }

    // Re-reads the stored sort type and acts only when the new choice differs: it saves the
    // choice, rebuilds strOrder and requeries. For example, a stored 2 with a choice of 0 gives
    // "_display_name ASC".
    private void setSortType(int iSortType) {
        m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);
        if (m_iSortType != iSortType) {
            m_iSortType = iSortType;

            SharedPreferences.Editor editor = mSharedPFS.edit();
            editor.putInt(m_strSortPrefsKey, m_iSortType);
            editor.commit();

            switch (m_iSortType) {
            case 0:
                strOrder = m_strQuery_DISPLAY_NAME + " ASC";
                break;
            case 1:
                strOrder = m_strQuery_SIZE + " DESC";
                break;
            case 2:
                strOrder = m_strQuery_MODIFY_DATE + " DESC";
                break;
            case 3:
                strOrder = m_strQuery_MIME_TYPE +" ASC";
                break;
            default:
                strOrder = m_strQuery_MODIFY_DATE + " DESC";
                break;
            }
            resetLoader();
        }
    }

    
    // The base call switches mCustView between grid and list. The adapter and all three listeners
    // are then attached to the view now shown.
    @Override
    protected void switchViewMode(LinearLayout ll) {
        super.switchViewModeMain(ll);
        mCustView.setAdapter(mAdapter);
        mCustView.setOnItemClickListener(mOnItemClickListener);
        mCustView.setOnItemLongClickListener(onItemLongClickListener);
        mCustView.setOnScrollListener(onScrollListener);
        mAdapter.notifyDataSetChanged();
    }

    // Shows the delete confirmation for the given IDs. The dialog reports back through
    // mUpdateContentHandler.
    private void doDelete(List<Long> IDs) {
        DeleteDialog deleteDialog = new DeleteDialog();
        deleteDialog.addCustomDeleteDialog(mActivity, this, IDs, mFileOperator, mUpdateContentHandler, m_iFragmentType);
    }

    // Requeries as a plain list whenever this page becomes the selected page.
    @Override
    public void onCustomPageSelected() {
        super.onCustomPageSelected();
        mQueryHandler.setSearch(false);
        startQuery();  
       
    }

    
    // Counts the open in the frequency table, then opens the item with ACTION_VIEW using its
    // content URI and lower-cased MIME type. Failures propagate to the click handler.
    private void viewItem(ViewHolder holder) {
        ArrayList<ViewHolder> mViewHolderList = new ArrayList<ViewHolder>();
        mViewHolderList.add(holder);
        File file = new File(holder.strPath);
        FrequenceDBUtil.Frequence.updateFrequence(getActivity(), file);		
        Intent intent = new Intent(Intent.ACTION_VIEW);        
            if (holder.strPath != null)
            {
                intent.setDataAndType(holder.uri, holder.mimeType.toLowerCase());
                startActivity(intent);
                // When the app-shortcut config flag is on, the open is also recorded as a recent
                // file.
                if(getResources().getBoolean(R.bool.config_enableAppShortCut))
                    AppShortCutManager.getInstance(getContext()).updateRecentFile(file.getName(), intent);

                return;
            }
 
    }


    // Leaves selection mode. It returns to the plain list state (with statistics) when no filter
    // is set, or to the search state when one is.
    private void clearOptionStatus() {
        bMultiSelectMode = false;
        clearSelectedList();
        if(strWhere != null && TextUtils.isEmpty(strWhere)) {
            mOptionMenuState = 0;
            Statistics.pageEnd(getActivity(), "file_select_view", 138);
            String curPageID = "file_list_photo_view";
            short fihcurpageid = 132;
            if (curPageID != null) {
                Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
            } 
        } else {
            mOptionMenuState = 2;
        }
        
    }
    
    // Sets a downloaded thumbnail on the visible row whose path matches. This happens only while
    // the list is idle and the visible range lies inside the item count.
    public void updateCloudThumbnail(String path, Bitmap bmp) {
        if(path == null || bmp == null)
            return;
        AbsListView absCustView = getMyView();
        if(absCustView == null || m_iMyViewState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            return;

        int iFirst = absCustView.getFirstVisiblePosition();
        int iLast = absCustView.getLastVisiblePosition();

        if (iFirst < 0 || iLast < 0)
            return;
        if (iFirst >= absCustView.getCount() || iLast >= absCustView.getCount())
            return;

        int iMin = (iFirst < iLast) ? iFirst : iLast;
        int iMax = (iFirst < iLast) ? iLast : iFirst;

        // Child views are indexed from the first visible row, so i running from iMax down to iMin
        // gives child indexes 0 up to iMax - iMin. With rows 10 to 14, children 0 to 4 are
        // checked, and the loop stops at the first match.
        for (int i = iMax; i >= iMin; --i) {
            View item = absCustView.getChildAt(iMax - i);
            ViewHolder holder = (ViewHolder) item.getTag();
            if(holder != null && holder.strPath!= null && holder.strPath.equals(path)) {
                holder.image.setImageBitmap(bmp);
                return;
            }  
        }
    }
    

    @Override
    public void doCancel() {
        super.doCancel();
        mAdapter.notifyDataSetChanged();
    }
    
    // Like doCancel, but also drops the search filter and requeries as a plain list. The flag can
    // be cleared after the call because the query result is handled later, on the main thread.
    public void doCancel2() {
        strWhere = "";
        super.doCancel();
        resetLoader();
        mQueryHandler.setSearch(false);
        mAdapter.notifyDataSetChanged();
    }
    
    // On a new thread, turns the IDs into paths and asks the cloud service to upload them to the
    // destination given by toPath, parsed as a long. Message 7 then cancels the selection on the
    // main thread whatever the outcome.
    private void doCloudPaste(final String appid, final List<Long> selectedfilelist, final String toPath) {
        new Thread() {
            @Override
            public void run() {
                try {
                    
                    final ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(), selectedfilelist, m_iFragmentType);
                    String[] fileLists = new String[fileListArray.size()];
                    for (int i = 0; i < fileListArray.size(); i++) {
                        fileLists[i] = fileListArray.get(i);
                    }
                    CloudServiceProxy proxy = new CloudServiceProxy(getActivity().getApplicationContext());
                    // toPath must be a decimal number; otherwise NumberFormatException skips the
                    // upload and the copying toast.
                    proxy.reqUploadMultiFiles(appid, fileLists, Long.parseLong(toPath), true);
                    mUpdateContentHandler.sendEmptyMessage(Constants.MSG_SHOW_COPYING_TOAST);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mUpdateContentHandler.sendEmptyMessage(7);

            }
        }.start();
    }
    
        
    // Runs the paste chosen by mCopyState: a local copy or move (possibly to a USB drive) or a
    // cloud download. The selection is cancelled at the end in every case.
    private void doNewPaste(Intent result, SpinnerListItem fromSpinnerItem, SpinnerListItem toSpinnerItem, List<Long> selectedFileList){
        Uri uri;
        String toPath;
        switch(mCopyState) {
            case COPY:
                uri = result.getParcelableExtra("DOWNLOAD_PATH");
                // A destination counts as USB when its description contains "usb" in any case or
                // contains the framework's OTG string. Constants.mOTGPermission then picks plain
                // file paths or a DocumentFile tree.
                if((toSpinnerItem.description != null)
                        && (toSpinnerItem.description.toLowerCase().contains("usb") || 
                        toSpinnerItem.description.contains(FileManagerApp.mFrameworkOTGstr))) {
                    // If the permission type is neither FILE nor DOCUMENTFILE, nothing is copied.
                    if(Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
                        toPath = uri.getPath();
                        doLocalPaste(toPath, false, selectedFileList, mUpdateContentHandler, fromSpinnerItem, toSpinnerItem); 
                    }else if(Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE) {
                        toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
                        doLocalPaste(toPath, pickedDir, false, false, selectedFileList, mUpdateContentHandler, fromSpinnerItem, toSpinnerItem);
                    }
                }else if(uri != null){
                    toPath = uri.getPath();
                    doLocalPaste(toPath, false, selectedFileList, mUpdateContentHandler, fromSpinnerItem, toSpinnerItem); 
                }else{
                    Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
                }
                break;
            case MOVE:
            	
                uri = result.getParcelableExtra("DOWNLOAD_PATH");
                if((toSpinnerItem.description != null)
                        && (toSpinnerItem.description.toLowerCase().contains("usb") || 
                        toSpinnerItem.description.contains(FileManagerApp.mFrameworkOTGstr))) {
                	
                	if(uri != null ){
	                    if(Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE){
	                    	
	                    	if(getActivity() != null) {
	                    		
	                        	toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
	                        	DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
	                        	// Whether source files are deleted through the SD card URI depends
	                        	// on the source spinner item.
	                        	boolean isNeedDelSdCardFile = FileOperator.getIsNeedSdCardUri(fromSpinnerItem);
	                            doLocalPaste(toPath, pickedDir, isNeedDelSdCardFile, true, selectedFileList, mUpdateContentHandler, fromSpinnerItem, toSpinnerItem);
	                    	}
	                    }else if(Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
	                        toPath = uri.getPath();
	                        doLocalPaste(toPath, true, selectedFileList, mUpdateContentHandler, fromSpinnerItem, toSpinnerItem); 
	                    }
                	} else{
                		Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
                	}
                }else{
                	if(uri != null){
                		toPath = uri.getPath();
                		doLocalPaste(toPath, true, selectedFileList,  mUpdateContentHandler, fromSpinnerItem, toSpinnerItem);
                	} else {
                		Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
                	}
                }
                // After a move, the selection and the menu state are reset as well.
                clearOptionStatus();
                break;
            // Downloads the selected cloud items into the picked local folder.
            case DOWNLOAD:
                uri = result.getParcelableExtra("DOWNLOAD_PATH");
                toPath = uri.getPath();
                doDownloadAsync(toPath,fromSpinnerItem, selectedFileList);
                doCancel();
                break;
            default: 
                ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
                doCancel();
                break;
        }
        doCancel();
        return;
    }
    
    // On a new thread, converts the IDs to a long array and requests the download from the cloud
    // service. A RemoteException shows an error toast, and the finish message is sent either way.
    private void doDownloadAsync(final String toPath,final  SpinnerListItem fromSpinnerItem, final List<Long> selectedFileList) {      
        new Thread(){
           @Override
           public void run() {
               
               long transformedList[] = new long[selectedFileList.size()];
               for(int i=0; i<selectedFileList.size(); i++) {
                   transformedList[i] = selectedFileList.get(i);
               }
               try {
                   Log.e("jdoe","doDownloadAsync appid=" + fromSpinnerItem.appid);
                   CloudServiceProxy proxy = new CloudServiceProxy(getActivity().getApplicationContext());
                   proxy.reqDownloadMultiFiles(fromSpinnerItem.appid, transformedList, toPath, true);
               } catch (RemoteException e) {
                   e.printStackTrace();
                   ToastUtil.showToast(FileManagerApp.getApp(), R.string.fih_file_browser_error_gen_operation);
               }
               mUpdateContentHandler.sendEmptyMessage(Constants.FRAGMENT_MSG_DOWNLOAD_FINISH);
           }
       }.start();
    }
    // Shows the wait dialog, adds every cursor ID to the selection, and resolves their holders on
    // a worker thread. While a worker is still running, only the dialog is shown.
    public void selectAll() {
        showWaitDialog();
        
        if(QueryViewHolderListThread == null) {
            addList2SelectedList(mAdapter.getAllItemId());
            QueryViewHolderListThread = new Thread(QueryViewHolderListRunnable); 
            QueryViewHolderListThread.start();
        }
    }
    
    Runnable QueryViewHolderListRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the worker thread: resolves a holder for each ID that selectAll read from
            // the cursor.
            SelectAllViewHolderList(mCheckedItems);
            
            // The result goes to QueryViewHolderListHandler, so the adapter and menus are updated
            // on the main thread.
            Message msg = new Message();
            msg.what = Constants.FILEMANAGER_QUERY_HOLDER_LIST;
            QueryViewHolderListHandler.sendMessage(msg);
        }
    };
    
    // Replaces mCheckItemViewHolderList with one provider-resolved holder per ID, in ID order.
    // With no IDs, the holder list is left untouched.
    protected void SelectAllViewHolderList(List<Long> mCheckedItems) {
        if(mCheckedItems != null && mCheckedItems.size() > 0) {
            mCheckItemViewHolderList.clear();
            for(int i=0; i<mCheckedItems.size(); i++) {
                ViewHolder holder = new ViewHolder();
                holder.type = mDataSourceType;
                holder.mAppID = SpinnerList.getCurrentSpinnerItem().appid;
                holder.fileID = mCheckedItems.get(i);
                Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(mCheckedItems.get(i)));
                holder = getHolderFromUri(holder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
                mCheckItemViewHolderList.add(holder);
            }
        }
    }
    
        // Finishes select-all. It clears the thread reference so selectAll can start again, and
        // applies select-all only if a PhotoFragment is still current. When detached, it shows an
        // aborted toast.
        protected Handler QueryViewHolderListHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                switch(msg.what) 
                {
                // select-all worker finished
                case Constants.FILEMANAGER_QUERY_HOLDER_LIST:
                     QueryViewHolderListThread = null;
                	
                     if(getActivity() != null) 
                     {
                         Fragment fragment = ((FileManagerMain) getActivity()).getCurrentFragment();
                         if(fragment != null && fragment instanceof  PhotoFragment) {
                             if(getSelectedSize()>0) {
                                 mAdapter.notifyDataSetChanged();
                             }
                             doSelectAll();
                         }
                     } 
                     else 
                     {
                         Log.d(TAG, "PhotoFragment getActivity is null!");
                         Toast toast = Toast.makeText(FileManagerApp.getApp().getApplicationContext(), R.string.fih_file_browser_operation_aborted, Toast.LENGTH_SHORT);
                         toast.show();
                     }
                    break;
                 default: 
                	break;
               }
            }
            
        };
    
    @Override
    public void doSelectAll() {
        super.doSelectAll();
    }
    
    @Override
    public void changeMenuState() {
        super.changeMenuState();
    }


    // Fills the popup. In selection mode it inflates the empty-selection menu or the selection
    // menu, depending on the checked count, and lets MenuHelper adjust it. In search state the
    // popup stays empty.
    public void initPopupMenu(final PopupMenu popup){
    	
		popup.getMenu().clear();
		Menu menu = popup.getMenu();
    	if (1 == mOptionMenuState){
    		if(mCheckedItems != null){
    	   		  if(mCheckedItems.size() == 0){
    	   		     
    	            popup.getMenuInflater().inflate(R.menu.select_mode_nothing, menu);
    	          
    	        } else if(mCheckedItems.size() == 0 && mIsSelectAll){  
    	            
    	            popup.getMenuInflater().inflate(R.menu.select_mode_nothing, menu);
    	           
    	        } else { 
    	            
    	            popup.getMenuInflater().inflate(R.menu.selection_option_menu, menu);
    	        }
    		 }
    	}else if (2 == mOptionMenuState){
    		popup.getMenu().clear();
    	}
    	
    	LogTool.d(TAG, "myPrepareOptionsMenu");
        
        if (mOptionMenuState == 1) {
        	
        	MenuHelper.SelectMode_Local_Photo(getActivity(), menu, mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);

        }
    
    }
 
     
    public void copyFile( ) {
        mCopyState = CopyState.COPY;
        selectPath(1, 1);
	}
    // Shows the compress dialog with an optional password, and starts the zip through
    // mFileOperator, which reports to mUpdateContentHandler.
    public void doZip(ArrayList<String> files) {

    	Context ctx;
		// From SDK level 21, a fixed app theme wraps the activity; older levels use the action
		// bar's themed context.
		if (CDAUtils.getAndroidSDKVerdion() >= 21) {
			ctx = new ContextThemeWrapper(getActivity(), R.style.InLifeTheme);
	    } else{
		    ctx = getActivity().getActionBar().getThemedContext() ;
	    	ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
        }
        View view = View.inflate(ctx, R.layout.zip_dialog, null);
        final CheckBox check_btn = (CheckBox) view.findViewById(R.id.compass_btn);
        final EditText pw = (EditText) view.findViewById(R.id.compass_pw);
        final EditText pw_again = (EditText) view.findViewById(R.id.compass_pw_again);
        final CheckBox show_pw = (CheckBox) view.findViewById(R.id.compass_show_pw);
        final ArrayList<String> zipfiles = files;
        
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
                        	InputMethodManager inputMethodManager=(InputMethodManager)  mActivity.getApplicationContext()
                                      .getSystemService(Activity.INPUT_METHOD_SERVICE);
                     	    inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
                             String password = null;
                             String passwordagain = null;
                             // The password stays null unless the password box is checked, so an
                             // unprotected archive gets a null password.
                             if (check_btn.isChecked()) {
                                 password = pw.getText().toString();
                                 passwordagain = pw_again.getText().toString();                             		
                             }
                             // When the two entries differ, an error is shown and show(dialog) is
                             // called instead of starting the zip.
                             if((password != null)&&(!password.equals(passwordagain))){
                             		ToastUtil.showToast(mActivity, R.string.compress_pw_errorlog);
                             		show(dialog);
                             	}else{
                             		mFileOperator.zip(zipfiles,password,mUpdateContentHandler);
                             		dismiss(dialog);
                             	}
                           
                     	}
                    })
                 .setNegativeButton(android.R.string.cancel, 
                             new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                          dismiss(dialog);
                        }})
               .create(); 
        
        // Back dismisses the dialog and consumes the key, and touches outside the dialog do not
        // cancel it.
        zip_pw.setOnKeyListener(new DialogInterface.OnKeyListener() {
            
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss(dialog);
                    return true;
                }
                return false;
            }
        });
        
        zip_pw.setCanceledOnTouchOutside(false);
        zip_pw.show();
        // Checking the box hides it, shows both password fields and the show-password toggle, and
        // opens the keyboard. The compress button stays disabled until the first field has text.
        check_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
               public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                      InputMethodManager inputMethodManager=(InputMethodManager)  mActivity.getApplicationContext()
                              .getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if(check_btn.isChecked() == true){
                        LogTool.d(TAG, "Password dialog is visible.");
                        check_btn.setVisibility(View.GONE);
                        pw.setVisibility(View.VISIBLE);
                        pw.requestFocus();
                        show_pw.setVisibility(View.VISIBLE);
                        inputMethodManager.showSoftInput(pw, 0);
                        if (pw.getText().length() == 0){
                            ((AlertDialog)zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);              	                
                        }else{
                            ((AlertDialog)zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        }
                        pw_again.setVisibility(View.VISIBLE);
                    }else{
                        pw.setVisibility(View.GONE);
                        pw_again.setVisibility(View.GONE);
                        LogTool.d(TAG, "Password dialog is gone.");
                        inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
                        ((AlertDialog)zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);  
                    } 
                }
         });
         // The compress button is enabled only when both fields hold non-blank text. Each edit
         // here calls this watcher again, so a field of only spaces is cut from the front down to
         // empty, and a trailing space is removed, turning "ab " into "ab".
         pw.addTextChangedListener(new TextWatcher(){
		
		 public void afterTextChanged(Editable s){
			 if(s.length() == 0){
				 ((AlertDialog)zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			 }
			 else if(s.toString().trim().length() == 0){
				 s.delete(0, 1);
				 ((AlertDialog)zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			 }
			 else{
			     if(pw_again.getText().toString().trim().length() > 0){
				     ((AlertDialog)zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			     }
			     else{
				     ((AlertDialog)zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			     }
				 if(s.toString().trim().length() != s.length()){
					 int pos = s.length() - 1;
					 s.delete(pos, pos + 1);
				 }
			}
		 }
		
		 public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		 }
		
		 @Override
		 public void onTextChanged(CharSequence s, int start, int before, int count) {
		 }
       });
         
         // Same rules as the first field, with the button enabled only when the first field is
         // also non-blank.
         pw_again.addTextChangedListener(new TextWatcher(){
			
			 public void afterTextChanged(Editable s){
				 if(s.length() == 0){
					 ((AlertDialog)zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				 }
				 else if(s.toString().trim().length() == 0){
					 s.delete(0, 1);
					 ((AlertDialog)zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				 }
				 else{
				     if(pw.getText().toString().trim().length() > 0){
					     ((AlertDialog)zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				     }
				     else{
					     ((AlertDialog)zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				     }
					 if(s.toString().trim().length() != s.length()){
						 int pos = s.length() - 1;
						 s.delete(pos, pos + 1);
					 }
				}
			 }
			
			 public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			 }
			
			 @Override
			 public void onTextChanged(CharSequence s, int start, int before, int count) {
			 }
	       });
         
         // Clearing the transformation shows both passwords as plain text, and a new
         // PasswordTransformationMethod masks them again.
         show_pw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                
              @Override
              public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	
                   if (show_pw.isChecked()){  
                       pw.setTransformationMethod(null);  
                       pw_again.setTransformationMethod(null);
                   }else{  
                       pw.setTransformationMethod(new PasswordTransformationMethod());
                       pw_again.setTransformationMethod(new PasswordTransformationMethod());
                   }
              }
          });
    }

    // Requeries as a search, so onQueryComplete refreshes the search title with the new count.
    public void updateSearchTitle(){
        startQuery(true);
    }

    // The plain list gets the normal menu and selection mode gets the photo selection menu; the
    // search state adds nothing here.
    @Override
	public void initOptionMenu(Menu menu){
    	if(mOptionMenuState == 0){
    		MenuHelper.NoSelectMode_Local_Others(getActivity(), menu, mViewMode);    		
    	}else if(mOptionMenuState ==1){
    		MenuHelper.SelectMode_Local_Photo(getActivity(), menu, mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
		}
	}
    
    // Resets to the plain list state and shows the sort choices, leaving out the type option for
    // fragment type 5. The pick arrives in mSortHandler.
    @Override
    public void doSort(){
    	mOptionMenuState = 0;
        String[] items;
        if(m_iFragmentType == 5){
            items = new String[] { getString(R.string.fih_file_browser_sort_name_menu_txt), getString(R.string.fih_file_browser_sort_size_menu_txt),
                    getString(R.string.sort_lastmodify) };
        }else{
            items = new String[] { getString(R.string.fih_file_browser_sort_name_menu_txt), getString(R.string.fih_file_browser_sort_size_menu_txt),
                    getString(R.string.sort_lastmodify), getString(R.string.fih_file_browser_sort_type_menu_txt) };
        }
        

        SortDialog sortDialog = new SortDialog(mActivity);
        sortDialog.addSortDialog(getString(R.string.sort_label), items, m_iSortType, mSortHandler);
    }

    // Opens the search filter screen. Its keywords come back in onActivityResult under
    // FIH_SEARCH_FILTER.
    @Override
    public void doSearch(){
        Intent searchFilter = new Intent(getActivity().getApplicationContext(),FileSearchFilter.class);
        
        searchFilter.putExtra("IS_FROM_CUSTOMFRAGMENT", true);
        startActivityForResult(searchFilter, Constants.FIH_SEARCH_FILTER);           
    }
    

    // Shares the checked items, refusing more than 500 with a toast.
    public void doShare(){
        if(mCheckedItems.size() > 500){
        	Toast.makeText(getContext(), String.format(String.valueOf(getText(R.string.dialog_select_file_limitataion_description)), mCheckedItems.size()), Toast.LENGTH_LONG).show();
        }else if (mCheckedItems != null && !mCheckedItems.isEmpty()) { 
            if(mCheckedItems.size() > 1 ) {
                ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(), mCheckedItems, m_iFragmentType);
                mFileOperator.sendFile(fileListArray, this);
    
            } else {

                // A single item is shared using mCurHolder's MIME type, refreshed from the checked
                // item.
                Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(mCheckedItems.get(0)));
                ViewHolder holder = new ViewHolder();
                holder.type = mDataSourceType;
                mCurHolder = getHolderFromUri(holder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
                mContextFile = new File(getAbsolutePathFromUri(currentUri));
                mFileOperator.sendFile(mContextFile, mCurHolder.mimeType, this);
            }
        }
    }
    
    public void doMoveFile(){
        mCopyState = CopyState.MOVE;           
        selectPath(1, 2);
    }
    
    public void doDeleteFile(){
        ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
        if(getActivity() != null) {
            doDelete(IDList);
        }
        onItemSelectedChange();
    }
    
    // Enters selection mode (state 1) and redraws the rows with checkboxes. It then refreshes the
    // activity's count text and options menu.
    public void doSelectItemMode(){
        bMultiSelectMode = true;
        mOptionMenuState = 1;
        ((CustomAdapter)mCustView.getAdapter()).setOptionMenuState(mOptionMenuState);
        if(getActivity() != null) {
            ((FileManagerMain) getActivity()).updateSelectionText(mCheckedItems.size());
        }
        ((FileManagerMain)getActivity()).refreshOptionsMenu();
        ((FileManagerMain)getActivity()).setMenuAllGone();
        onItemSelectedChange();
    }

    // Decodes thumbnails for a list of holders in the background, using the app's bitmap cache,
    // and sets each one on its row as soon as it is ready.
    private class DecodeBitmapThread extends AsyncTask<Void, Integer, Void> {
        private Context mContext;
        private ArrayList<ViewHolder> mHolderList;
        private FileManagerApp mAP;
        private Bitmap[] mBitmap;
        private int mCurFragmentIndex;
        private boolean mIsNeedStop;
        private long myTaskID;

        public DecodeBitmapThread(Activity activity, ArrayList<ViewHolder> holders, boolean isNeedStop) {
            mContext = activity.getApplicationContext();
            mHolderList = holders;
            mAP = (FileManagerApp) activity.getApplication();
            mBitmap = new Bitmap[mHolderList.size()];
            mCurFragmentIndex = FileManagerMain.getCurPageIndex();
            mIsNeedStop = isNeedStop;
            if (mIsNeedStop) {
                // a newer task replaces the global id and stops this one
                myTaskID = System.currentTimeMillis();
                // mGlobalTaskID is shared by all tasks, and only tasks created with isNeedStop
                // check it.
                mGlobalTaskID = myTaskID;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < mHolderList.size(); i++) {
                String currentpath = mHolderList.get(i).strPath;
                // The loop stops when the visible page changes, the list starts scrolling, or a
                // newer stoppable task has taken over.
                if (FileManagerMain.getCurPageIndex() != mCurFragmentIndex || m_iMyViewState != 0
                        || (mIsNeedStop && mGlobalTaskID != myTaskID)) {
                    break;
                }
                ViewHolder holder = mHolderList.get(i);
                if (holder.strPath != null) {
                    File tmpFile = new File(holder.strPath);
                    if (tmpFile.exists()) {
                        // The cache key includes modification time and length, so a changed file
                        // misses the cache and is decoded again.
                        Bitmap bitmap = mAP.getBitmapFromCache(holder.strPath, tmpFile.lastModified(), tmpFile.length());
                        if (bitmap == null) {
                            bitmap = Utils.myCreateImageThumbnal(holder.strPath);
                            if (bitmap != null) {
                                mAP.AddBitmap2Cache(holder.strPath, bitmap, tmpFile.lastModified(), tmpFile.length());
                            }
                        }
                        // currentpath was read at the start of this step. If the holder was
                        // rebound to another row in the meantime, the bitmap is not published for
                        // it.
                        if (bitmap != null && currentpath.equals(holder.strPath)) {
                            mBitmap[i] = bitmap;
                            publishProgress(i);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (mBitmap[values[0]] != null) {
                // The bitmap is set only if a view tagged with this holder is still in the list.
                View view = getMyView().findViewWithTag(mHolderList.get(values[0]));
                if (view != null) {
                    mHolderList.get(values[0]).image.setImageBitmap(mBitmap[values[0]]);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dropping the arrays releases the bitmaps once the task ends.
            mBitmap = null;
            mHolderList = null;
        }
    }
    
    // Adapter over the inherited mCursor. QueryHandler swaps cursors in through changeCursor, and
    // each row is bound from the cursor at its position.
    private class CustomAdapter extends BaseAdapter {
        private int mCount;
        private Context mContext;

        private LayoutInflater mInflater;
        public CustomAdapter(Context cxt) {
            Context context = new ContextThemeWrapper(cxt, R.style.Theme_DeviceDefault_Light);
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Writes the fragment's menu state and redraws, so checkboxes show or hide on all rows.
         */
        public void setOptionMenuState(int op){
        	mOptionMenuState = op;
        	notifyDataSetChanged();
        }
        
        public int getCount() {
            if (mCursor == null) {
                mCount = 0;
            }
            else {
                mCount = mCursor.getCount();
            }
            return mCount;
        }

        /**
         * Returns the whole cursor, and getItemId returns the position. A row's media ID is read
         * from its holder's fileID instead.
         */
        public Object getItem(int position) {
            return mCursor;
        }
        
        public long getItemId(int position) {
            
            return position;
        }
        

        /**
         * Collects the ID of every row, then moves the cursor back to where it was. An empty
         * cursor gives an empty list.
         */
        public ArrayList<Long> getAllItemId(){
            ArrayList<Long> Ids = new ArrayList<Long>();
            if (mCursor != null) {

                int iCurPostion = mCursor.getPosition();
                int iColumnIndex = mCursor.getColumnIndex(m_strQuery_ID);
                if (!mCursor.moveToFirst())
                    return Ids;


                while (!mCursor.isAfterLast()) {
                    try {
                        Ids.add(mCursor.getLong(iColumnIndex));

                    } catch (IllegalStateException stateException) {
                        Log.w(TAG,"Custom Adapter IllegalStateException" + stateException);
                    }
                    
                    mCursor.moveToNext();
                }

                mCursor.moveToPosition(iCurPostion);

            }
            return Ids;
            
        }

        /**
         * The old cursor is closed when it is replaced. Passing the same cursor again is ignored,
         * so it is not closed while in use, and a null cursor invalidates the views.
         */
        public void changeCursor(Cursor cursor) {
            if (cursor == mCursor) {
                return;
            }
            if (mCursor != null) {
                mCursor.close();
            }
            mCursor = cursor;
            if (mCursor != null) {
                notifyDataSetChanged();
            }
            else {
                notifyDataSetInvalidated();
            }
        }
        private void setDefaultImage(ImageView v) {
            v.setImageResource(mViewMode == 1 ? R.drawable.ic_type_image : R.drawable.ic_type_image_l);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Before binding, a set FILEMANAGER_PREFS_DB_CHANGE_KEY flag is cleared and the
            // selection is cancelled, so this happens once each time the flag is set.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
            boolean selectFileIdChanged = sp.getBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false);
            if(selectFileIdChanged) {
                sp.edit().putBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false).commit();
                doCancel();
            }
            
            
            View view = null;
            if(mViewMode == 1) {
            	view = getGridView(position,convertView,parent);
            	if(Utils.getGridViewColumnGap(getContext(), 3) < 12){
            	      view.setPadding(6, 0, 6, 0);  
            	}	
            } else { 
                view =  getListView(position,convertView,parent);
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            // Glide then loads the image at the row's path into the icon, with a placeholder shown
            // until it arrives.
            Glide.with(getContext())
            	.load(holder.strPath)
            	.placeholder(R.drawable.ic_type_image)
            	.into(holder.image);
            return view;
        }

        /**
         * Grid cells have no time or size views, so those holder fields stay null and
         * setLocalViewItem skips them.
         */
        private View getGridView(int position, View convertView, ViewGroup parent) {
            Cursor cursor = mCursor;
            ViewHolder holder;

            if (convertView == null) {
               
                convertView = mInflater.inflate(R.layout.chinaui_fragment_grid_item_3x, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.icon);
                holder.check = (CheckBox) convertView.findViewById(R.id.check_icon);
	            holder.checkBox_deco_normal_layer = (RelativeLayout) convertView.findViewById(R.id.check_box_decoration_normal_layer);
	            holder.checkBox_deco_selected_layer = (RelativeLayout) convertView.findViewById(R.id.check_box_decoration_selected_layer);
                holder.title = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (cursor != null) {
                    setLocalViewItem(holder, position, cursor);
            }

            return convertView;
        }
        
        
        /**
         * List rows also carry views for modification time and size.
         */
        private View getListView(int position, View convertView, ViewGroup parent) {
            Cursor cursor = mCursor;
            ViewHolder holder;

            if (convertView == null) {
               

                    convertView = mInflater.inflate(R.layout.chinaui_fragment_list_item, parent, false);
                    holder = new ViewHolder();
                    holder.check = (CheckBox) convertView.findViewById(R.id.check_icon);
                    holder.image = (ImageView) convertView.findViewById(R.id.icon);
                    holder.title = (TextView) convertView.findViewById(R.id.name);
                    holder.time = (TextView) convertView.findViewById(R.id.modifytime);
                    holder.fileSize = (TextView) convertView.findViewById(R.id.size);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (cursor != null) {
                    setLocalViewItem(holder, position, cursor);
            }
            return convertView;
        }
        

        /**
         * Fills the holder from the cursor row. If any of the four columns is missing, the holder
         * keeps its old values.
         */
        private void setLocalViewItem(final ViewHolder holder, int position, Cursor cursor) {
            if (cursor.moveToPosition(position)) {
                int idIdx = cursor.getColumnIndex(m_strQuery_ID);
                int displayIdx = cursor.getColumnIndex(m_strQuery_DISPLAY_NAME);
                int nameIdx = cursor.getColumnIndex(m_strQuery_MIME_TYPE);
                int dataIdx = cursor.getColumnIndex(m_strQuery_DATA);
                if (idIdx == -1 || displayIdx == -1 || nameIdx == -1 || dataIdx == -1)
                    return;
                
                holder.type = StorageType.TYPE_HOME;
                // While search results are shown, the title is highlighted with the keyword.
                holder.title.setText(mHighLightStrQuery ? fillColor(cursor.getString(displayIdx), strQuery) : cursor.getString(displayIdx));
                holder.uri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(cursor.getLong(idIdx)));
                holder.position = position;
                holder.fileID = cursor.getLong(idIdx);
                holder.mimeType = cursor.getString(nameIdx);
                holder.strPath = cursor.getString(dataIdx);

                File file = new File(holder.strPath);
                
                // Time and size are read from the file on disk, not from the cursor.
                if(holder.time != null)
                    holder.time.setText(Utils.getFileModifyTime(getActivity(), file.getPath()));
                if(holder.fileSize != null)
                    holder.fileSize.setText(Utils.formatSize(file.length(), getContext()));

                updateMultiSelectModeViewholder(holder);

	    		// In selection mode, the checkbox replaces the size text.
	    		if (mOptionMenuState == 1) {
	    			 holder.check.setVisibility(View.VISIBLE);
	    			 if(holder.fileSize != null)
	    			     holder.fileSize.setVisibility(View.GONE);
	    		} else {
	    			 holder.check.setVisibility(View.GONE);
	    			 if(holder.fileSize != null)
	    			     holder.fileSize.setVisibility(View.VISIBLE);
                }

    			
                // The row's media ID is stored as the checkbox tag and read back in the click
                // listener.
                holder.check.setTag(holder.fileID);
                holder.check.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CheckBox check = (CheckBox) v;
                        assert check != null && check.getTag() != null;
                        long fileId = (Long) check.getTag();

                        // Toggles both selection lists, like a tap in selection mode. Unchecking
                        // the last item or checking the first one switches the page statistics
                        // between the list view and the selection view.
                        if (isContainInSelectedList(fileId)) {
                            removeSelectedItem(fileId);
                            if(isSelectedListEmpty()) {
                                Statistics.pageEnd(getActivity(), "file_select_view", 138);
                                String curPageID = "file_list_photo_view";
                                short fihcurpageid = 132;
                                if (curPageID != null) {
                                    Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
                                }
                            }
                        }
                        else {
                            add2SelectedList(fileId);
                            if(mCustView.getAdapter().getCount()==mCheckItemViewHolderList.size())
                            {
                                mIsSelectAll = true;
                            }
                            if(mOptionMenuState != 1) {
                                String curPageID = "file_list_photo_view";
                                short fihcurpageid = 132;
                                if (curPageID != null) {
                                    Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
                                }
                                Statistics.pageStatistics(getActivity(), "file_select_view", 138);
                            }
                      
                            mOptionMenuState = 1;
                            bMultiSelectMode = true;
                        }

                        ViewHolder currectHolder = new ViewHolder();
                        currectHolder.type = mDataSourceType;
                        Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
                        currectHolder = getHolderFromUri(currectHolder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
                        if(isContainInSelectedViewHolderList(currectHolder))
                        {
                            removeSelectedViewHolderItem(currectHolder);
                        }
                        else
                        {
                            add2SelectedViewHolderList(currectHolder);
                            if(mCustView.getAdapter().getCount()==mCheckItemViewHolderList.size())
                            {
                                 mIsSelectAll = true;
                            }
                        }
                        mActivity.invalidateOptionsMenu();
                        mAdapter.notifyDataSetChanged();
                        onItemSelectedChange();
                        changeMenuState();
                    }

                });


            }
       }
        
        
    }

    // Runs the image queries off the main thread. onQueryComplete is delivered on the thread that
    // created the handler, which is the main thread in onCreate.
    private final class QueryHandler extends AsyncQueryHandler {
        /**
         * Set by startQuery(boolean), and read when the result arrives to decide whether it is
         * shown as a search.
         */
        private boolean isSearch = false;
        public QueryHandler(Context context) {
            super(context.getContentResolver());

        }

        public void setSearch(boolean isSearch) {
            this.isSearch = isSearch;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A result that arrives after detach is closed and dropped.
            if (getActivity() == null) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            int iCurCount = 0; 
            if (myPrgBar != null) {
                myPrgBar.setVisibility(View.INVISIBLE);
            }
            if (cursor != null) {
                iCurCount = cursor.getCount();
            }

            // When attached, the new cursor replaces the adapter's. A search result updates the
            // title and turns highlighting on, while a plain result reruns select-all if the
            // activity's select-all flag is set.
            if(isAdded()) {
                CustomAdapter CustomAdapter = mAdapter;
                CustomAdapter.changeCursor(cursor);
                alignPosition();
                if(isSearch) {
                    ((FileManagerMain)mActivity).formatSearchTitle(mAdapter.getCount(), strQuery);
                    mHighLightStrQuery = true;
                } else {
                    mHighLightStrQuery = false;
                    if(((FileManagerMain)getActivity()).mIsSelectAll){
                		selectAll();
                	}
                }

            }
            else
            {
                // The fragment is not added, so no adapter takes the cursor and it is closed.
                if (cursor != null) {
                    cursor.close();
                }
            }
            

            // A change in row count, such as from 10 to 9 after a delete, schedules the check of
            // the selected items.
            if (m_iMyItemsCount != iCurCount) {
                m_iMyItemsCount = iCurCount;
                postHandlerCheckItemTask();
            }
        }
    }
}
