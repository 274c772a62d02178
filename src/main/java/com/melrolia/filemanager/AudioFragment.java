/*
 * Shows the audio files from the MediaStore external audio table in a list or a grid. An
 * AsyncQueryHandler runs each query off the UI thread and passes the cursor to a BaseAdapter,
 * while serial AsyncTasks decode thumbnails into an app-wide cache. The query inputs (strWhere,
 * strShowHide, strOrder) are fields shared with the CustomFragment base, so search, sort, back
 * press and data-source broadcasts all end by calling startQuery again. Selection lives in
 * mCheckedItems, mCheckItemViewHolderList, bMultiSelectMode and mOptionMenuState; state 1 is
 * selecting, and 2 is used whenever strWhere holds a filter. File operations start from menu items
 * and report back as messages to mUpdateContentHandler, which resets the selection and often
 * requeries. onAttach must run before onCreate, because initCustValues reads the preferences that
 * onAttach loads.
 */
package com.melrolia.filemanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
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
import com.melrolia.filemanager.provider.FrequenceDBUtil;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.filemanager.widget.CustomDialog;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"HandlerLeak","NewApi"})
public class AudioFragment extends CustomFragment{
    private static final String TAG = "AudioFragment";
    
    private static final boolean DEBUG = true;
    
    // The file that single-item actions (detail, set contact, ringtone, alarm, single share) work
    // on. myOptionsItemSelected and doShare refresh it only when exactly one item is checked, so
    // otherwise it keeps its last value.
    private File mContextFile = new File("");

    // Created in onCreate. Every startQuery variant dereferences it, so no query may start before
    // onCreate has run.
    private QueryHandler mQueryHandler; 

    // Set in initCustValues to the MediaStore album-ID column name; it is not part of the query
    // projection.
    private String m_strQuery_ALBUM_ID;

    // Found in onCreateView and hidden when a query completes. onQueryComplete checks it for null
    // because a query can finish before the view exists.
    private ProgressBar myPrgBar;

    // Last search keywords. They are used to format the search-results title and to highlight
    // matching display names when mHighLightStrQuery is set.
    private String strQuery;

    // Index into the four sort orders built in initCustValues and setSortType. Its default of 2
    // selects modified date, newest first, and it is persisted under m_strSortPrefsKey.
    private int m_iSortType = 2;

    // initCustValues replaces this initial value with the audio key before any read, so the image
    // key is never used for lookups.
    private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";

    // ORDER BY clause passed unchanged to every query. It is rebuilt only by initCustValues and
    // setSortType.
    private String strOrder = "";

    // Created in onCreate and bound to whichever of the list or grid view is active. It owns the
    // current cursor and closes the old one on each change.
    private CustomAdapter mAdapter;
    
    // Holder that single-item operations act on. It is set by a long press on an empty selection,
    // and by myOptionsItemSelected or doShare when exactly one ID is checked; it can be null
    // before any of these run.
    private CustomFragment.ViewHolder mCurHolder = null;
    
    private String mAppID = "";
    
    // mOldTime and mOldView hold the time and view of the last plain tap, so a fast repeat on the
    // same row can be ignored.
    private long mOldTime = 0;
    private View mOldView = null;
    
    // Request code 0 for the contact picker started by set_contact. onActivityResult tells it
    // apart from the paste-destination result, which arrives with code 1.
    private static final int REQUEST_CODE_RINGTONE_PICK_CONTACT = 0;
    // Set to COPY or MOVE by the menu before a destination is picked. doNewPaste and handler
    // message 0 read it to decide between copy, move and download.
    private CopyState mCopyState = CopyState.NORMAL;

    private Toast mNoPermissionToast = null;
    
    // Built on the first set_audio selection and reused after that, so its menu items are inflated
    // only once.
    private android.widget.PopupMenu setAudioPopup;

    @SuppressLint("HandlerLeak")
	private Handler mCustomObserverHandler = new Handler() {
        public void handleMessage(Message msg) {
            FileManagerMain fileManager = (FileManagerMain) getActivity();
            if (fileManager == null) {
                return;
            }
            boolean isTopView = fileManager.isFragmentTopView(AudioFragment.this);
            if (!isTopView) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
            // Removing and reposting 2201 collapses a burst into one reload. Example: 8704 at 0,
            // 300 and 700 ms leaves a single 2201 that fires at 1700 ms.
            case 8704:
                // Collapse bursts of content changes into one reload
                removeMessages(2201);
                sendEmptyMessageDelayed(2201, 1000);
                break;
            // The delayed message reloads through resetLoader, which does not touch the search
            // flag, so a search result list stays in search mode.
            case 2201:
                LogTool.d(TAG, "MSG_MEDIA_CONTENT_CHANGED_FINISH");
                if (getActivity() != null) {
                    resetLoader();
                }
                break;
            default:
                break;
            }
        }
    };

    // SortDialog is given this handler in doSort and sends the chosen index as msg.what. The index
    // is applied and persisted before the statistics event is logged with the same value.
    private Handler mSortHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            setSortType(msg.what);
            Statistics.eventStatistics(AudioFragment.this.getActivity(), R.id.sort_img,Statistics.fihPageType[m_iFragmentType], msg.what);
        }
    };

    // The callback channel for file operations. DeleteDialog, FileOperator zip and favorites,
    // doLocalPaste and the download thread all receive it, and checkItemRunnable is posted on it.
    // Most finish messages clear the selection and set mOptionMenuState to 0, or to 2 when a
    // filter is active.
    private Handler mUpdateContentHandler = new Handler() {
        
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            
            // Message 0 optionally records a new file name in FileListFragment.mNewFileName. For
            // copy or move it switches the activity to the spinner position saved in mPasteIntent
            // and opens the destination, so mPasteIntent must already have been set by the paste
            // branch of onActivityResult.
            case 0:
                if (msg.obj != null) {
                    FileListFragment.mNewFileName = msg.obj.toString();
                }
                if (mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE) {
                    String appid = mPasteIntent.getStringExtra("FETCH_FOLDER_APPID_KEY");
                    int pos = mPasteIntent.getIntExtra("FETCH_FOLDER_SPINNER_POSITION", 0);
                    if (getActivity() != null) {
                        ((FileManagerMain) getActivity()).setCurrentSpinner(pos);
                        ((FileManagerMain) getActivity()).openPasteDirectory(
                                mPasteFromSpinner, mPasteIntent, mCopyState,
                                appid);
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
                // Message 16 ends multi-select. Only a non-null, empty strWhere counts as no
                // filter here; a null strWhere goes to state 2 instead of requerying.
                bMultiSelectMode = false;
                clearSelectedList();
                mAdapter.notifyDataSetChanged();
                if (strWhere != null && TextUtils.isEmpty(strWhere)) {
                    mOptionMenuState = 0;
                    if (getActivity() != null) {
                        ((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
                        startQuery();
                    }
                } else {
                    mOptionMenuState = 2;
                }
                break;
            // Delete finish differs from message 16: it dismisses the wait dialog, treats a null
            // strWhere as empty through TextUtils.isEmpty, and then calls onItemSelectedChange and
            // doCancel so the menu matches the emptied selection.
            case Constants.FRAGMENT_MSG_DELETE_FINISH:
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
            case Constants.FRAGMENT_MSG_LOCAL_DELETE_CONFIRM_CANCEL:
                // For the recent data source the spinner's recent item is restored through Utils
                // before the selection is cancelled.
                if (mDataSourceType == StorageType.TYPE_RECENT) {
                    Utils.setSpinnerRecentItem();
                }
                if (mDataSourceType == StorageType.TYPE_RECENT) {
                    Utils.setSpinnerRecentItem();
                }
                doCancel();
              
                break;
            case Constants.FRAGMENT_MSG_CLOUD_DELETE_CONFIRM_OK:
                // With no checked IDs but a long-pressed holder, only that file is deleted.
                // Otherwise the recent source takes its IDs from getRecentIDList and other sources
                // take the checked IDs, copied into a new list before doCloudDelete.
                if (isSelectedListEmpty() && mCurHolder != null) {
                    ArrayList<Long> IDs = new ArrayList<Long>();
                    IDs.add(mCurHolder.fileID);
                    doCloudDelete(IDs);
                } else {
                    ArrayList<Long> IDList = new ArrayList<Long>();
                    if (mDataSourceType == StorageType.TYPE_RECENT) {
                        IDList.addAll(getRecentIDList());
                    } else {
                        IDList.addAll(getSelectedList());
                    }
                    doCloudDelete(IDList);
                }
                onItemSelectedChange();
                break;
            case Constants.FRAGMENT_MSG_CLOUD_DELETE_CONFIRM_CANCEL:
                if (mDataSourceType == StorageType.TYPE_RECENT) {
                    Utils.setSpinnerRecentItem();
                }
                if (mDataSourceType == StorageType.TYPE_RECENT) {
                    Utils.setSpinnerRecentItem();
                }
                
                // Cloud-delete cancel clears the selection and redraws without requerying, then
                // picks state 0 or 2 by the same non-null, empty strWhere test as message 16.
                bMultiSelectMode = false;
                clearSelectedList();
                doCancel();
                mAdapter.notifyDataSetChanged();
                if (strWhere != null && TextUtils.isEmpty(strWhere)) {
                    mOptionMenuState = 0;
                } else {
                    mOptionMenuState = 2;
                }
                break;
            case Constants.FRAGMENT_MSG_REFRESH:
                if (getActivity() != null) {
                    startQuery();
                }
                break;
            // Paste finish resets the selection and menu state but does not start a query.
            case Constants.FRAGMENT_MSG_PASTE_FINISH:
                bMultiSelectMode = false;
                clearSelectedList();
                mAdapter.notifyDataSetChanged();
                if (strWhere != null && TextUtils.isEmpty(strWhere)) {
                    mOptionMenuState = 0;
                } else {
                    mOptionMenuState = 2;
                }
                break;
            case Constants.FRAGMENT_MSG_DOWNLOAD_FINISH:
                bMultiSelectMode = false;
                clearSelectedList();
                mAdapter.notifyDataSetChanged();
                if (strWhere != null && TextUtils.isEmpty(strWhere)) {
                    mOptionMenuState = 0;
                    if (getActivity() != null) {
                        ((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
                        startQuery();
                    }
                } else {
                    mOptionMenuState = 2;
                }
                break;
            // Upload finish requeries only without a filter and with an attached activity, then
            // calls doCancel in every case.
            case Constants.FRAGMENT_MSG_UPLOAD_FINISH:
                bMultiSelectMode = false;
                clearSelectedList();
                mAdapter.notifyDataSetChanged();
                if (strWhere != null && TextUtils.isEmpty(strWhere)) {
                    mOptionMenuState = 0;
                    if (getActivity() != null) {
                        ((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
                        startQuery();
                    }
                } else {
                    mOptionMenuState = 2;
                }
                doCancel();
                break;

            case 8192:
                doSignOut();
                break;
            case Constants.MSG_SHOW_MOVE_FAIL_TOAST:
                Toast.makeText(mActivity,
                        R.string.fih_file_browser_move_fail,
                        Toast.LENGTH_SHORT).show();
                break;
            case Constants.MSG_SHOW_MOVE_SUCCESS_TOAST:
                Toast.makeText(mActivity,
                        R.string.fih_file_browser_move_success,
                        Toast.LENGTH_SHORT).show();
                break;
            // The copying toast is long, and the selection is cancelled at once rather than when
            // the copy ends.
            case Constants.MSG_SHOW_COPYING_TOAST:
                Toast.makeText(mActivity,
                        R.string.fih_file_browser_copy_upload,
                        Toast.LENGTH_LONG).show();
                doCancel();
                break;
            // Message 8718 behaves like delete finish but starts the query only while an activity
            // is attached.
            case 8718:
                bMultiSelectMode = false;
                clearSelectedList();
                mAdapter.notifyDataSetChanged();
                dissmissWaitDialog();
                if (TextUtils.isEmpty(strWhere)) {
                    mOptionMenuState = 0;
                    if (getActivity() != null) {
                        startQuery();
                    }
                } else {
                    mOptionMenuState = 2;
                }
                onItemSelectedChange();
                doCancel();
                break;
            case Constants.MSG_PASTE_SAME_FILE:
                // getString in showPasteModeDialog throws IllegalStateException when the fragment
                // is detached, and that case is logged instead of crashing.
                try {
                    showPasteModeDialog();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "showPasteModeDialog ERRO=" + e.toString());
                }
                break;
            case Constants.MSG_SHOW_HAVE_SAME_FILE_TOAST:
                showToast(R.string.fih_file_compress_file_exsit_txt, Toast.LENGTH_SHORT);
                break;
            default:
                break;
            }
        }
    };

    // Asks how to resolve a name clash during paste. The title names the source file at
    // Constants.PausePosition in the resolved path list, so that index must be inside the list.
    // The chosen index (0 copy this, 1 copy all, 2 replace this, 3 replace all, in item order) is
    // stored in Constants.PASTE_MODE, and the paste restarts with the saved intent, spinners and
    // IDs.
    private void showPasteModeDialog() {
        String[] items = { getString(R.string.copy_this_item), getString(R.string.copy_all_items),
                getString(R.string.replace_this_item), getString(R.string.replace_all_items) };
        ArrayList<String> list = DeleteDialog.getFilePathArrayFromID(getActivity(), mSelectedFileList, m_iFragmentType);
        File fromfile = new File(list.get(Constants.PausePosition));
        String name = fromfile.getName();
        RadioButtonDialog dialog = new RadioButtonDialog(mActivity);
        String title = getResources().getString(R.string.have_same_items) + "\n" + name;
        dialog.addDialog(items, 0, title);
        dialog.setOnRadioButtonClickListener(new RadioButtonDialog.radioButtonClickListener() {
            @Override
            public void onClickRadioButton(int which) {
                Constants.PASTE_MODE = which;
                doNewPaste(mPasteIntent, mPasteFromSpinner, mPasteToSpinner, mSelectedFileList);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling resets the shared paste state to mode -1 and position 0 and empties
                // the ID list, so the next paste starts fresh.
                Constants.PASTE_MODE = -1;
                Constants.PausePosition = 0;
                mSelectedFileList.clear();
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Constants.PASTE_MODE = -1;
                    Constants.PausePosition = 0;
                    mSelectedFileList.clear();
                }
                // Returning false leaves the key to the dialog's default handling, so a back press
                // also cancels the dialog and runs the same reset through onCancel.
                return false;
            }
        });
    }

    // Requeries on any storage mount, removal or scanner event from the filter below, whatever the
    // action is.
    private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            startQuery();
        }
    };

    private void registerSdcardReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: data URI, so without this scheme the filter would match
        // none of them.
        filter.addDataScheme("file");
        getActivity().registerReceiver(mSDcardMonitor, filter);
    }

    // Called from onDestroy and needs getActivity to be non-null at that point, matching the
    // registration in onCreate.
    private void unregisterSdcardReceiver() {
        getActivity().unregisterReceiver(mSDcardMonitor);
    }

    // After the base class clears the cursor, the adapter is notified so the views drop the old
    // rows.
    protected void clearCursorAdapter() {
        super.clearCursorAdapter();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {
        // Receives the local spinner-changed broadcast. The position comes from the extra and is
        // checked against SpinnerList.getCount; a bad value falls back to the current selection.
        // Example: with 5 items an extra of 7 or -1 uses getCurrentSelection. If extras exist but
        // the key is missing, getInt returns 0.
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null) {
                LogTool.e(TAG, "CustFragment has been destroyed when received DataSource Broadcast!!");
                return;
            }
            
            Bundle extras = intent.getExtras();
            int curPos;
            if (extras != null) {
                curPos = extras.getInt("SPINNERLIST_CUR_POSITION");
                if (curPos < 0 || curPos >= SpinnerList.getCount()) {
                    curPos = SpinnerList.getCurrentSelection();
                }
            } else {
                curPos = SpinnerList.getCurrentSelection();
            }
            
            final int spinnerPos = curPos;
            
            // Work is posted to the UI thread in a fixed order: load the column set and sort for
            // the new source, clear option state, clear the adapter, then query, so the new query
            // never runs against the previous source's fields.
            getActivity().runOnUiThread(new Runnable(){

                public void run() {
                    initCustValues(spinnerPos);
                    clearOptionStatusStorageChanged();
                    clearCursorAdapter();
                    startQuery();

                    // The activity is checked again because the runnable can run after the
                    // fragment has been detached.
                    if (getActivity() != null) {
                        ((FileManagerMain)getActivity()).dismissLoaderWaitDlg();
                        getActivity().invalidateOptionsMenu();
                    }
                }
            });
        }
    };

    private void regDataSourceChangedReceiver() {
        IntentFilter filter = new IntentFilter("SPINNER_ITEM_SELECTED_CHANGE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDataSourceMonitor, filter);
    }

    private void unregDataSourceChangedReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDataSourceMonitor);
    }

    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> arg0, View view, int position,
                long arg3) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (bMultiSelectMode) {

                // Removing any ID clears select-all. Adding sets it when every row is checked, for
                // example 12 adapter rows with 12 checked IDs.
                if (isContainInSelectedList(holder.fileID)) {
                    removeSelectedItem(holder.fileID);
                    mIsSelectAll = false;
                    if (isSelectedListEmpty()) {
                    }
                } else {
                    add2SelectedList(holder.fileID);
                    if (mCustView.getAdapter().getCount() == mCheckedItems
                            .size()) {
                        mIsSelectAll = true;
                    }
                    
                    mOptionMenuState = 1;
                    bMultiSelectMode = true;
                }

                CustomFragment.ViewHolder currectHolder = new CustomFragment.ViewHolder();
                currectHolder.type = mDataSourceType;

                // A full holder is rebuilt from the row's content URI, the audio table URI with
                // the ID appended (for ID 42 the URI ends in /42), so mCheckItemViewHolderList
                // stays in step with mCheckedItems.
                Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
                currectHolder = getHolderFromUri(currectHolder, currentUri, m_iFragmentType,SpinnerList.getCurrentSpinnerItem());

                if (isContainInSelectedViewHolderList(holder)) {
                    removeSelectedViewHolderItem(currectHolder);
                } else {
                    add2SelectedViewHolderList(currectHolder);
                    if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
                        mIsSelectAll = true;
                    }
                }
                // The menu, the row checkboxes and the selection listeners are refreshed in this
                // order after every toggle.
                mActivity.invalidateOptionsMenu();
                mAdapter.notifyDataSetChanged();
                onItemSelectedChange();
                changeMenuState();

            } else {
                long currenttime = System.currentTimeMillis();
                // Ignore a repeated click on the same item within 500 ms
                if (mOldView != null
                        && view.equals(mOldView)
                        && currenttime - mOldTime < 500) {
                    // The window restarts on each swallowed tap: taps on the same row at 0, 300
                    // and 700 ms open the file only once, since each gap is under 500 ms.
                    mOldView = view;
                    mOldTime = currenttime;
                    return;
                } else {
                    mOldView = view;
                    mOldTime = currenttime;
                    // Any exception from viewItem, including a null MIME type or no activity for
                    // the type, becomes the "application not available" toast.
                    try {
                        viewItem(holder);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.fih_file_browser_application_not_available_txt, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        

    };

    // Stores the scroll state in m_iMyViewState. getView and DecodeBitmapThread both read it, so
    // decoding is skipped or stopped while the list moves.
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            m_iMyViewState = scrollState;
            switch (scrollState) {
            case SCROLL_STATE_IDLE:
                // Only fragment type 3 batch-decodes the visible rows when scrolling stops; other
                // types rely on the per-row task started in getView.
                if (m_iFragmentType == 3) {
                    AbsListView myView = getMyView();
                    int iFirst = view.getFirstVisiblePosition();
                    int iLast = view.getLastVisiblePosition();
                    // Visible positions outside the current item count mean the view has not
                    // caught up with a new cursor, so nothing is decoded.
                    if (iFirst < 0 || iLast < 0 || iFirst >= myView.getCount() || iLast >= myView.getCount()) {
                        break;
                    }
                    int iMin = (iFirst < iLast) ? iFirst : iLast;
                    int iMax = (iFirst < iLast) ? iLast : iFirst;

                    ArrayList<ViewHolder> holderList = new ArrayList<ViewHolder>();
                    // Children are indexed from the first visible row, so iMax - i runs from 0 to
                    // iMax - iMin. Example: rows 10 to 14 map to children 0 to 4.
                    for (int i = iMax; i >= iMin; i--) {
                        View item = myView.getChildAt(iMax - i);
                        ViewHolder holder = (ViewHolder) item.getTag();
                        if (holder != null) {
                            holderList.add(holder);
                        }
                    }
                    if (holderList.size() > 0) {
                        // The true flag stamps this task as the newest batch, which makes an older
                        // batch still running stop at its next item.
                        new DecodeBitmapThread(getActivity(), holderList, true)
                                .executeOnExecutor(
                                        AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                    }
                }
                break;
            default:
                break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            
        }

    };

    // Loads thumbnails for a list of holders in the background. For each holder it tries the app
    // bitmap cache and then the MediaStore mini thumbnail by songID, caches a fresh result, and
    // publishes the index so the UI thread can set the image.
    private class DecodeBitmapThread extends AsyncTask<Void, Integer, Void> {
        private Context mContext;
        private ArrayList<ViewHolder> mHolderList;
        private FileManagerApp mAP;
        private Bitmap[] mBitmap;
        private int mCurFragmentIndex;
        private long myTaskID;
        private boolean mIsNeedStop;

        public DecodeBitmapThread(Activity activity,
                ArrayList<ViewHolder> holders, boolean isNeedStop) {
            mContext = activity.getApplicationContext();
            mHolderList = holders;
            mAP =  (FileManagerApp) activity.getApplication();
            mBitmap = new Bitmap[mHolderList.size()];
            mCurFragmentIndex = FileManagerMain.getCurPageIndex();
            mIsNeedStop = isNeedStop;
            // Only stamped tasks write the shared mGlobalTaskID. A later stamped task replaces it,
            // and older stamped tasks exit at the loop check. Per-row tasks from getView pass
            // false and never stop for this reason.
            if (mIsNeedStop) {
                myTaskID = System.currentTimeMillis();
                mGlobalTaskID = myTaskID;
            }
        }

        protected Void doInBackground(Void... arg0) {
            String currentpath;
            for (int i = 0; i < mHolderList.size(); i++) {
                currentpath = mHolderList.get(i).strPath;
                // Stop when the page changed, the list scrolls, or a newer task took over
                if (FileManagerMain.getCurPageIndex() != mCurFragmentIndex || m_iMyViewState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE || mIsNeedStop && mGlobalTaskID != myTaskID) {
                    break;
                }

                ViewHolder holder = mHolderList.get(i);
                if (holder.strPath != null) {
                    File tmpFile = new File(holder.strPath);
                    if (tmpFile.exists()) {
                        
                        // The cache key includes lastModified and length, so a file that changed
                        // on disk misses the cache and is decoded again.
                        Bitmap bitmap = mAP.getBitmapFromCache(holder.strPath, tmpFile.lastModified(), tmpFile.length());
                        if (bitmap == null) {
                            bitmap = Utils.getMusicMiniThumbnail(mContext.getContentResolver(), holder.songID);
                            if (bitmap != null) {
                                mAP.AddBitmap2Cache(holder.strPath, bitmap, tmpFile.lastModified(), tmpFile.length());
                            }
                        }
                        // currentpath was read at the top of this iteration. If the recycled
                        // holder was rebound to another file during decoding, its bitmap is
                        // dropped instead of being shown on the wrong row.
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
        protected void onProgressUpdate(final Integer... values) {
            super.onProgressUpdate(values);
            if (mBitmap[values[0]] != null) {
                View view = getMyView().findViewWithTag(mHolderList.get(values[0]));
                if (view != null) {
                    ((ImageView) (mHolderList.get(values[0]).image)).setImageBitmap(mBitmap[values[0]]);
                    if (mHolderList.get(values[0]).playIcon != null) {
                        mHolderList.get(values[0]).playIcon.setVisibility(View.VISIBLE);
                    }
                }
            }

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The arrays are released once the task ends so finished tasks do not keep bitmaps or
            // holders alive.
            mBitmap = null;
            mHolderList = null;
        }
    }

    // Every query uses the same token, and startQuery cancels that token first, so only the latest
    // query's cursor reaches onQueryComplete.
    private final class QueryHandler extends AsyncQueryHandler {
        
        /**
         * Set before a query starts. A completed search then formats the results title and turns
         * on name highlighting, while any other completion turns highlighting off.
         */
        private boolean isSearch = false;
        
        public QueryHandler(Context context) {
            // Context to access database
            super(context.getContentResolver());
        }

        public void setSearch(boolean isSearch){
            this.isSearch = isSearch;
        }
        
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (getActivity() == null) {
                return;
            }
            
            
            int iCurCount = 0;
            if (myPrgBar != null) {
                myPrgBar.setVisibility(ProgressBar.INVISIBLE);
            }
            if (cursor != null) {
                iCurCount = cursor.getCount();
                Log.d(TAG, "onQueryComplete count = " + iCurCount);
            }
            // When attached, the adapter takes ownership of the cursor and closes the previous
            // one. Otherwise the cursor is closed here so it does not leak.
            if(isAdded())
            {
                mAdapter.changeCursor(cursor);   
                alignPosition();
                
                if(isSearch)
                {
                    ((FileManagerMain)mActivity).formatSearchTitle(mAdapter.getCount(), strQuery);
                    mHighLightStrQuery = true;
                }
                else
                    mHighLightStrQuery = false;
            }
            else
            {
                if ( cursor != null ) cursor.close();
            }
            
            // When the row count changes and a selection exists, checkItemRunnable is posted 200
            // ms later to recheck the checked items. Example: going from 20 rows to 18 with 3
            // checked IDs schedules it.
            if (m_iMyItemsCount != iCurCount) {
                m_iMyItemsCount = iCurCount;
                postHandlerCheckItemTask();
            }
            
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LogTool.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.gridview_4x, null, false);
        View emptyView = view.findViewById(R.id.media_empty_content);
        mGridView = (GridView) view.findViewById(R.id.grid_view);
        mGridView.setLayoutParams(getGridViewLayoutParams(4));
        mGridView.setEmptyView(emptyView);

        mListView = ((ListView) view.findViewById(R.id.list_view));
        mListView.setEmptyView(emptyView);

        if (mViewMode == 0) {
            mGridView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mCustView = mListView;

        } else {
            // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE. In other orientations the
            // column width is half the screen plus 2 px, for example 542 px on a 1080 px wide
            // screen.
            if (getResources().getConfiguration().orientation != 2) {
                mGridView.setColumnWidth(Utils.getScreenPxWidth(getActivity()) / 2 + 2);
            }
            mGridView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mCustView = mGridView;
        }

        myPrgBar = (ProgressBar) view.findViewById(R.id.prgbar);

        ImageView emptyImage = (ImageView) view.findViewById(R.id.media_empty_image);
        TextView emptyText = (TextView) view.findViewById(R.id.media_empty_text);
        emptyImage.setImageResource(R.drawable.no_songs);
        emptyText.setText(R.string.no_audios);

        mCustView.setAdapter(mAdapter);
        mCustView.setOnItemClickListener(mOnItemClickListener);
        mCustView.setOnItemLongClickListener(onItemLongClickListener);
        mCustView.setOnScrollListener(onScrollListener);

        registerForContextMenu(mCustView);
        // FileOperator is created with the view, so menu actions that use it must come after
        // onCreateView.
        mFileOperator = new FileOperator(getActivity());
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogTool.d(TAG, "onCreate");
        try {
            int icurPos = SpinnerList.getCurrentSelection();
            initCustValues(icurPos);
        } catch (IllegalStateException e) {
            MyLog.custException(TAG, "", e);
        }
        
        if (savedInstanceState != null){
            strWhere = savedInstanceState.getString("SAVED_QUERY");
            mOptionMenuState = savedInstanceState.getInt("SAVED_OPTION_STATE");
            m_iMyItemsCount = savedInstanceState.getInt("SAVED_ITEM_COUNT");
            // A saved selection is restored only if the current spinner item's root equals the
            // saved root; otherwise the state falls back to 0, so IDs from another storage are
            // never restored.
            if (mOptionMenuState == 1) {
                String savedRoot = savedInstanceState.getString("SAVED_CUR_ROOT");
                String root = SpinnerList.getCurrentSpinnerItem().root;
                if (!TextUtils.isEmpty(savedRoot) && savedRoot.equals(root)) {
                    bMultiSelectMode = true;
                    long[] tempArray = savedInstanceState.getLongArray("SAVED_CHECK_LIST");
                    ArrayList<Long> tmpList = new ArrayList<Long>();
                    for (int i = 0; i < tempArray.length; i++) {
                        tmpList.add(tempArray[i]);
                    }
                    addList2SelectedList(tmpList);
                } else {
                    mOptionMenuState = 0;
                }
            }
        }
        
        // The query handler and adapter must exist before the receivers are registered, because
        // either broadcast can call startQuery. super.onCreate runs last.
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

        // The activity's listener is told which page resumed, using the index read from the
        // arguments in onAttach.
        countListener.onFragmentResume(this, mFragmentIndex);
    }

    @Override
    public void onDestroy() {
        // Unregisters both receivers registered in onCreate.
        unregisterSdcardReceiver();
        unregDataSourceChangedReceiver();
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mAP = (FileManagerApp) activity.getApplication();
        Bundle bundle = getArguments();
        if (bundle != null) {
            mFragmentIndex = bundle.getInt("FRAGMENT_INDEX_KEY");
            m_iFragmentType = bundle.getInt("FRAGMENT_TYPE_KEY");
        }
        

        LogTool.d(TAG, "FragmentType: [" + m_iFragmentType + "]");
        // The observer reports changes through mCustomObserverHandler, which
        // initCustContentObserver later registers on the audio URI.
        mCustomContentObserver = new MediaContentObserver(mCustomObserverHandler);
        mSharedPFS = PreferenceManager.getDefaultSharedPreferences(mActivity);

        ((FragmentListener) (activity)).onFragmentAttach(this, mFragmentIndex);
        countListener = (FragmentListener) activity;

        LogTool.d(TAG, "onAttach");

    }

    @Override
    public void onDetach() {
        LogTool.d(TAG, "onDetach");

        // Removes a pending checkItemRunnable so it cannot run after detach.
        mUpdateContentHandler.removeCallbacks(checkItemRunnable);
        super.onDetach();
    }

    public void onDestroyView() {
        super.onDestroyView();
        LogTool.d(TAG, "onDestroyView");
    }

    // Filters by an app's source directory and requeries in search mode, then switches to state 2
    // so back press clears the filter.
    public void DoSourceSearch(String source) {
        strWhere = getAppSourceDirQuery("", source);

        resetLoader(true);
        mOptionMenuState = 2;
        getActivity().invalidateOptionsMenu();
        mAdapter.notifyDataSetChanged();
    }

    // Builds a display-name LIKE filter with optional date and size bounds from the bundle, then
    // requeries in search mode. An empty keyword leaves strWhere unchanged but still enters state
    // 2.
    public void DoSearch(String strQuery, Bundle bundle) {

        String startdate = bundle.getString("startdate");
        String enddate = bundle.getString("enddate");
        long startsize = bundle.getLong("startsize", -1);
        long endsize = bundle.getLong("endsize", -1);

        if (!TextUtils.isEmpty(strQuery)) {
            String MODIFY_DATE = m_strQuery_MODIFY_DATE;
            String SIZE = m_strQuery_SIZE;

            if (!TextUtils.isEmpty(startdate)) {
                // The last three characters of each date string are dropped: "1234567" becomes
                // "1234".
                startdate = startdate.substring(0, startdate.length() - 3);
            }

            if (!TextUtils.isEmpty(enddate)) {
                enddate = enddate.substring(0, enddate.length() - 3);
            }

            // Example result: _display_name LIKE '%abc%' escape '\' and date_modified >= 1234 and
            // _size <= 500, with backslash as the LIKE escape character.
            strWhere = m_strQuery_DISPLAY_NAME + " LIKE '%"
                    + Utils.strQueryFilter(strQuery) + "%' escape '\\'";
            if (!TextUtils.isEmpty(startdate)) {
                strWhere += " and " + MODIFY_DATE + " >= " + startdate;
            }
            if (!TextUtils.isEmpty(enddate)) {
                strWhere += " and " + MODIFY_DATE + " <= " + enddate;
            }
            // -1 is the default given to getLong above, so it means no size bound.
            if (startsize != -1) {
                strWhere += " and " + SIZE + " >= " + startsize;
            }
            if (endsize != -1) {
                strWhere += " and " + SIZE + " <= " + endsize;
            }
        }
        resetLoader(true);
        mOptionMenuState = 2;
        getActivity().invalidateOptionsMenu();

        mAdapter.notifyDataSetChanged();

    }

    // Requeries without touching the query handler's search flag.
    private void resetLoader() {

        startQuery();
    }

    // Sets the search flag to the given value before requerying.
    private void resetLoader(boolean isSearch) {

        startQuery(isSearch);
    }

    // Static, so it is shared by every AudioFragment instance. It is set in onQueryComplete and
    // read when row titles are bound.
    private static boolean mHighLightStrQuery;
    
    // Unregisters and then registers the observer on the current query URI, descendants included,
    // so repeated calls keep a single registration. It does nothing before onAttach has created
    // the observer.
    private void initCustContentObserver() {
        if (mCustomContentObserver != null && mActivity != null) {
            mActivity.getContentResolver().unregisterContentObserver(
                    mCustomContentObserver);
            mActivity.getContentResolver().registerContentObserver(
                    m_uriQuery_URI, true, mCustomContentObserver);
        }
    }

    // Points every query field at the MediaStore audio columns and sets token 35. It loads the
    // audio sort and view-mode preferences, which needs mSharedPFS from onAttach, builds strOrder,
    // and re-registers the content observer.
    private void initCustValues(int iCurSpinnerPos) {
        SpinnerListItem item = SpinnerList.getSpinnerListItem(iCurSpinnerPos);
        mDataSourceType = item.type;
        mCurSpinnerListItem = item;
        m_uriQuery_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        m_strQuery_ID = MediaStore.Audio.Media._ID;
        m_strQuery_DISPLAY_NAME = MediaStore.Audio.Media.DISPLAY_NAME;
        m_strQuery_MIME_TYPE = MediaStore.Audio.Media.MIME_TYPE;
        m_strQuery_ALBUM_ID = MediaStore.Audio.Media.ALBUM_ID;
        m_strQuery_DATA = MediaStore.Audio.Media.DATA;
        m_strQuery_SIZE = MediaStore.Audio.Media.SIZE;
        m_strQuery_MODIFY_DATE = MediaStore.Audio.Media.DATE_MODIFIED;
        QUERY_TOKEN = 35;

        m_strSortPrefsKey = "FRAGMENT_AUDIO_SORT_PREFS_KEY";
        m_strViewModeKey = "FRAGMENT_AUDIO_VIEWMODE_KEY";
        m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);
        
        mViewMode = mSharedPFS.getInt(m_strViewModeKey, 0);

        // A stored value outside 0 to 3, for example 7, falls back to modified date, newest first,
        // as in case 2.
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

        initCustContentObserver();

    }

    @Override
    public void startQuery() {
        if (mDataSourceType != SpinnerList.getCurrentSpinnerItemType()) {
            return;
        }
        if (mCheckItemTask != null) {
            mCheckItemTask.cancel(true);
            mCheckItemTask = null;
        }
        mCurSpinnerListItem = SpinnerList.getCurrentSpinnerItem();
        doCusShowHideQuery(getActivity());
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        mQueryHandler.startQuery(
                QUERY_TOKEN,
                null,
                m_uriQuery_URI,
                new String[] { 
                        m_strQuery_ID, 
                        m_strQuery_DISPLAY_NAME,
                        m_strQuery_MIME_TYPE,
                        m_strQuery_DATA 
                }, strWhere + strShowHide, null,
                strOrder);
    }
    
    // Same steps as startQuery, but the search flag is set just before the query so its completion
    // formats the search title or not.
    private void startQuery(boolean isSearch) {
        if (mDataSourceType != SpinnerList.getCurrentSpinnerItemType()) {
            return;
        }
        if (mCheckItemTask != null) {
            mCheckItemTask.cancel(true);
            mCheckItemTask = null;
        }
        mCurSpinnerListItem = SpinnerList.getCurrentSpinnerItem();
        doCusShowHideQuery(getActivity());
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        mQueryHandler.setSearch(isSearch);
        mQueryHandler.startQuery(
                QUERY_TOKEN,
                null,
                m_uriQuery_URI,
                new String[] { 
                        m_strQuery_ID, 
                        m_strQuery_DISPLAY_NAME,
                        m_strQuery_MIME_TYPE,
                        m_strQuery_DATA 
                }, strWhere + strShowHide, null,
                strOrder);
    }

    // Only a non-empty selection needs checking after the row count changes; the 200 ms delay runs
    // on mUpdateContentHandler.
    private void postHandlerCheckItemTask() {
        if (!isSelectedListEmpty()) {
            mUpdateContentHandler.postDelayed(checkItemRunnable, 200);
        }
    }
    
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        // Always enters multi-select. It records the pressed row as mCurHolder when nothing was
        // checked yet, then toggles the row like a tap in select mode. Returning true consumes the
        // press so no click follows.
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            LogTool.d(TAG, "onItemLongClick: position=" + position + ", id="
                    + id);
            bMultiSelectMode = true;
            mOptionMenuState = 1;
            ViewHolder holder = (ViewHolder) view.getTag();
            if (mCheckedItems != null && mCheckedItems.size() == 0) {
                mCurHolder = holder;
            }
            if (bMultiSelectMode) {
                if (isContainInSelectedList(holder.fileID)) {
                    removeSelectedItem(holder.fileID);
                    if (isSelectedListEmpty()) {
                        LogTool.d(TAG, "isSelectedListEmpty");
                    }
                } else {
                    add2SelectedList(holder.fileID);
                    mOptionMenuState = 1;
                    bMultiSelectMode = true;
                }
                CustomFragment.ViewHolder currectHolder = new CustomFragment.ViewHolder();
                currectHolder.type = mDataSourceType;
                Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(holder.fileID));
                currectHolder = getHolderFromUri(currectHolder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
                if (isContainInSelectedViewHolderList(holder)) {
                    removeSelectedViewHolderItem(currectHolder);
                } else {
                    add2SelectedViewHolderList(currectHolder);
                    if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
                        mIsSelectAll = true;
                    }
                }

                mActivity.invalidateOptionsMenu();
                
                // setOptionMenuState also notifies the adapter, which makes the checkboxes appear
                // on every row.
                mAdapter.setOptionMenuState(mOptionMenuState);
                onItemSelectedChange();
                changeMenuState();
            }
            return true;
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler mSkyDriveCommonHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 257:
                isRenameFolder = msg.getData().getBoolean(IS_RENAME_FOLDER_KEY, true);
                break;
            case 261:
                startQuery();
                break;
            case Constants.MSG_SHOW_RENAME_TOAST:
                if (isRenameFolder) {
                    showToast(R.string.folder_renamed, Toast.LENGTH_SHORT);
                } else {
                    showToast(R.string.file_renamed, Toast.LENGTH_SHORT);
                }
                doCancel();
                break;
            default:
                break;
            }
        }
    };

    // The stored value is read again first, so choosing the current order neither writes nor
    // requeries. Otherwise the index is committed synchronously and strOrder rebuilt. Example:
    // stored 2 and chosen 0 gives "_display_name ASC" and a reload.
    private void setSortType(int iSortType) {
        m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);
        if (m_iSortType == iSortType) {
            return;
        }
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
            strOrder = m_strQuery_MIME_TYPE + " ASC";
            break;
        default:
            strOrder = m_strQuery_MODIFY_DATE + " DESC";
            break;
        }
        resetLoader();
    }

    @Override
    protected void switchViewMode(LinearLayout ll) {
        super.switchViewModeMain(ll);
        mCustView.setAdapter(mAdapter);
        mCustView.setOnItemClickListener(mOnItemClickListener);
        mCustView.setOnItemLongClickListener(onItemLongClickListener);
        mCustView.setOnScrollListener(onScrollListener);
        mAdapter.notifyDataSetChanged();
    }

    // Adapter backed by the cursor. getItem and getItemId return the position, so real file IDs
    // come from holder.fileID and never from getItemId.
    private class CustomAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        private Context mContext;

        private int mCount;

        public CustomAdapter(Context cxt) {
            // Rows are inflated with a light device-default theme whatever the activity theme is.
            Context context = new ContextThemeWrapper(cxt, R.style.Theme_DeviceDefault_Light);
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Writes the fragment's menu state and redraws, so checkbox visibility follows the new
         * state.
         */
        public void setOptionMenuState(int optionMenuState) {
            mOptionMenuState = optionMenuState;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (mCursor == null) {
                mCount = 0;
            } else {
                mCount = mCursor.getCount();
            }
            return mCount;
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
         * This walks the whole cursor and then returns to the saved position. It is called on
         * the UI thread by select-all. An empty cursor gives an empty list, and rows that throw
         * IllegalStateException are left out.
         */
        public ArrayList<Long> getAllItemId(){ 
            ArrayList<Long> ids = new ArrayList<Long>();
            if (mCursor != null) {
                int iCurPostion = mCursor.getPosition();
                int iColumnIndex = mCursor.getColumnIndex(m_strQuery_ID);
                if (mCursor.moveToFirst()) {
                    while (!mCursor.isAfterLast()) {
                        try{
                            ids.add(mCursor.getLong(iColumnIndex));
                        }
                        catch (IllegalStateException e)
                        {
                            Log.w(TAG, "Custom Adapter IllegalStateException"+e);
                        }
                        mCursor.moveToNext();
                    }
                    // The saved position is restored only when moveToFirst succeeded; an empty
                    // cursor is left where it was.
                    mCursor.moveToPosition(iCurPostion);
                }
            } 
            return ids;
            
        }

        /**
         * Passing the current cursor does nothing, so it is not closed under the views. A null
         * cursor closes the old one and invalidates the views, which then report zero rows.
         */
        public void changeCursor(Cursor cursor) {
            if (cursor != mCursor) {
                if (mCursor != null) {
                    mCursor.close();
                }
                mCursor = cursor;
                if (mCursor != null) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
        private void setDefaultImage(ImageView v) {
            
            // Grid mode (1) uses the plain music icon and list mode uses the _l variant.
            v.setImageResource(mViewMode == 1 ? R.drawable.ic_type_music : R.drawable.ic_type_music_l);
        }
        
        /**
         * If the shared "DB changed" preference flag is set, it is cleared and the selection is
         * cancelled before the row is built. A memory-cache hit shows the bitmap with the play
         * icon. A miss shows the default icon, and starts a one-row decode task only while the
         * list is idle.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
            boolean selectFileIdChanged = sp.getBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false);
            if (selectFileIdChanged) {
                sp.edit().putBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false).commit();
                doCancel();
            }
            if (mViewMode == 1) {
                view = getGridView(position, convertView, parent);
            } else {
                view = getListView(position, convertView, parent);
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder != null && !TextUtils.isEmpty(holder.strPath)) {
                File curFile = new File(holder.strPath);
                Bitmap cacheBmp = mAP.getBitmapFromMemCache(holder.strPath, curFile.lastModified(), curFile.length());

                if (cacheBmp != null) {
                    ((ImageView) (holder.image)).setImageBitmap(cacheBmp);
                    if (holder.playIcon != null) {
                        holder.playIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (holder.playIcon != null) {
                        holder.playIcon.setVisibility(View.GONE);
                    }
                    if (m_iMyViewState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        setDefaultImage((ImageView) holder.image);
                        ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
                        list.add(holder);
                        new DecodeBitmapThread(getActivity(), list, false)
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                                        (Void[]) null);
                    }  else {
                        setDefaultImage((ImageView) holder.image);
                    }
                }
            }

            return view;
        }

        /**
         * Grid cells get a holder, stored as the view tag, on first inflation. They have no time
         * or size fields, so setLocalViewItem must null-check those.
         */
        private View getGridView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Cursor cursor = mCursor;
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.chinaui_fragment_grid_item_4x, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.icon);
                holder.check = (CheckBox) convertView.findViewById(R.id.check_icon);
                holder.checkBox_deco_normal_layer = (RelativeLayout)convertView.findViewById(R.id.check_box_decoration_normal_layer);
                holder.checkBox_deco_selected_layer = (RelativeLayout)convertView.findViewById(R.id.check_box_decoration_selected_layer);
                holder.title = (TextView) convertView.findViewById(R.id.name);
                holder.playIcon  =  (ImageView) convertView.findViewById(R.id.play_icon);
                holder.playIcon.setImageResource(R.drawable.grid_center_audio_icon);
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
         * List rows add modification time and size fields and start with the overlay_cd icon until
         * a thumbnail arrives.
         */
        private View getListView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Cursor cursor = mCursor;
            if (convertView == null) {

                convertView = mInflater.inflate(R.layout.chinaui_fragment_list_item, parent, false);
                holder = new ViewHolder();
                holder.check = (CheckBox) convertView.findViewById(R.id.check_icon);
                holder.image = ((ImageView) convertView.findViewById(R.id.icon));
                ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(R.drawable.overlay_cd);
                holder.title = (TextView) convertView.findViewById(R.id.name);
                holder.time = (TextView) convertView.findViewById(R.id.modifytime);
                holder.fileSize = (TextView)convertView.findViewById((R.id.size));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (cursor != null) {
                setLocalViewItem(holder, position, cursor);
            }

            return convertView;
        }
       
        private void setLocalViewItem(final ViewHolder holder, int position, Cursor cursor) {

            // If the cursor cannot move to the position, the holder keeps its previous data.
            if (cursor.moveToPosition(position)) {
                int idIdx = cursor.getColumnIndex(m_strQuery_ID);
                int displayIdx = cursor.getColumnIndex(m_strQuery_DISPLAY_NAME);
                // Every row is marked TYPE_HOME whatever the spinner's source type is.
                holder.type = StorageType.TYPE_HOME;
                holder.title.setText(
                    mHighLightStrQuery ? fillColor(cursor.getString(displayIdx),strQuery) : cursor.getString(displayIdx));
                holder.uri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(cursor.getLong(idIdx)));
                holder.position = position;
                holder.fileID = cursor.getLong(cursor.getColumnIndex(m_strQuery_ID));
                holder.mimeType = cursor.getString(cursor.getColumnIndex(m_strQuery_MIME_TYPE));
                Long songId = cursor.getLong(idIdx);
                holder.strPath = cursor.getString(cursor.getColumnIndex(m_strQuery_DATA));
                // Time and size are read from the file system at bind time, not from the cursor,
                // so they reflect the file as it is now.
                File file = new File(holder.strPath);
                if (holder.time != null) {
                    holder.time.setText(Utils.getFileModifyTime(getActivity(), file.getPath()));
                }
                if (holder.fileSize != null) {
                    holder.fileSize.setText(Utils.formatSize(file.length(), getContext()));
                }
                holder.songID = songId;

                // Map non-standard MIME types to ones players understand
                if ( !TextUtils.isEmpty(holder.mimeType) )
                {
                    // Only "text/x-imelody" is compared ignoring case; "MP3" or "AAC" in capitals
                    // is left unchanged.
                    if ( holder.mimeType.equals("mp3") )
                        holder.mimeType = "audio/mpeg";
                    else if ( holder.mimeType.equalsIgnoreCase("text/x-imelody") )
                        holder.mimeType = "audio/imelody";
                    else if ( holder.mimeType.equals("aac") )
                        holder.mimeType = "audio/aac";
                }
                
                // The base class updates the checked look of the row before the checkbox
                // visibility is chosen below.
                updateMultiSelectModeViewholder(holder);

                // In select mode the checkbox replaces the size field, and outside it the size is
                // shown again.
                if (mOptionMenuState == 1) {
                    holder.check.setVisibility(View.VISIBLE);
                    if (holder.fileSize != null){
                        holder.fileSize.setVisibility(View.GONE);
                    }
                } else {
                    holder.check.setVisibility(View.GONE);
                    if (holder.fileSize != null){
                        holder.fileSize.setVisibility(View.VISIBLE);
                    }
                }
                
                // The tag carries the row's ID for the listener. The same listener also captures
                // this holder to build the full holder for the selection.
                holder.check.setTag(Long.valueOf(holder.fileID));
                holder.check.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View arg0) {
                        CheckBox check = (CheckBox)arg0;
                        assert check != null && check.getTag() != null;
                        long fileId = (Long)check.getTag();
                        // Page statistics switch back to the list page when the last ID is
                        // unchecked, and to the selection page only when the first check enters
                        // select mode.
                        if (isContainInSelectedList(fileId)) {
                            removeSelectedItem(fileId);
                            if (isSelectedListEmpty()) {
                                Statistics.pageEnd(getActivity(), "file_select_view", 138);
                                String curPageID = "file_list_audio_view";
                                short fihcurpageid = 136;
                                if (curPageID != null)
                                {
                                    Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
                                }
                            }
                        } else {
                            add2SelectedList(fileId);
                            if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
                                mIsSelectAll = true;
                            }
                            if (mOptionMenuState != 1) {
                                String curPageID = "file_list_audio_view";
                                short fihcurpageid = 136;
                                if (curPageID != null)
                                {
                                    Statistics.pageEnd(getActivity(), curPageID,fihcurpageid);
                                }
                                Statistics.pageStatistics(getActivity(), "file_select_view", 138);
                            }
                            mOptionMenuState = 1;
                            bMultiSelectMode = true;
                        }
                        
                        CustomFragment.ViewHolder currectHolder = new CustomFragment.ViewHolder();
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
                    }
                });
               
            }
        }
    

    }

    
    
    // Records a use of the file, then sends ACTION_VIEW with the content URI and the lowercased
    // MIME type. A null MIME type or a missing handler throws to the click listener, which shows a
    // toast. The recent-file shortcut is updated only when the config flag allows it.
    private void viewItem(CustomFragment.ViewHolder holder) {
        ArrayList<CustomFragment.ViewHolder> mViewHolderList = new ArrayList<CustomFragment.ViewHolder>();
        mViewHolderList.add(holder);
        
        LogTool.d(TAG, "viewItem " + holder.strPath);
        File file = new File(holder.strPath);
        FrequenceDBUtil.Frequence.updateFrequence(getActivity(), file);
        
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (holder.strPath != null) {
            intent.setDataAndType(holder.uri, holder.mimeType.toLowerCase());
            startActivity(intent);
            if (this.getResources().getBoolean(R.bool.config_enableAppShortCut))
                AppShortCutManager.getInstance(getContext()).updateRecentFile(file.getName(), intent);
        }
    }
    
    // Used after a move paste: clears the selection, then returns to state 0 with page statistics
    // only when strWhere is non-null and empty, otherwise to state 2.
    private void clearOptionStatus() {
        LogTool.d(TAG, "clearOptionStatus");
        bMultiSelectMode = false;
        clearSelectedList();
        if (strWhere != null && TextUtils.isEmpty(strWhere)) {
            LogTool.d(TAG, "clearOptionStatus => mOptionMenuState = Constants.FRAGMENT_OPTION_STATE_INIT");
            mOptionMenuState = 0;
            Statistics.pageEnd(getActivity(), "file_select_view", 138);
            String curPageID = "file_list_audio_view";
            short fihcurpageid = 136;
            if (curPageID != null)
            {
                Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
            }
        } else {
            mOptionMenuState = 2;
        }
    }

    @Override
    public void doCancel() {
        super.doCancel();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCustomPageSelected() {
        super.onCustomPageSelected();
        mQueryHandler.setSearch(false);
        startQuery();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_CODE_RINGTONE_PICK_CONTACT:
            // The contact ringtone is set only with WRITE_CONTACTS granted. A null result is
            // ignored, and a NullPointerException from FileOperator becomes a toast.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(),getString(R.string.m_permission_additional_tip3,getString(R.string.m_permission_granting_contacts)),Toast.LENGTH_SHORT).show();
            } else {
                try {
                    if (data != null) {
                        FileOperator.setContactRingtone(getActivity(), data, true);
                    }
                } catch (NullPointerException e) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.fih_file_browser_file_cannot_be_used_txt,
                            Toast.LENGTH_SHORT).show();
                }
            }
            break;
        case 1:
            // Paste destination result. The checked IDs are copied into a new list, and the intent
            // and spinners are saved for showPasteModeDialog, before doCancel runs.
            if (resultCode == Activity.RESULT_OK) {
                String appid = data.getStringExtra("FETCH_FOLDER_APPID_KEY");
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
                FileManagerMain filemanager = (FileManagerMain) getActivity();
                // An empty appid is a local destination. For copy or move the activity switches to
                // the returned spinner position (default 2), and that spinner becomes the
                // destination.
                if (TextUtils.isEmpty(appid)) { 
                    if (mCopyState == CopyState.COPY
                            || mCopyState == CopyState.MOVE) {
                        int pos = data.getIntExtra(
                                "FETCH_FOLDER_SPINNER_POSITION",
                                2);
                        filemanager.setCurrentSpinner(pos);
                    }
                    toSpinnerItem = SpinnerList.getCurrentSpinnerItem();
                    doNewPaste(data, fromSpinnerItem, toSpinnerItem,
                            selectedFileList);
                    return;
                }
                // If the operation is a cloud operation
                if (mCopyState == CopyState.COPY) {
                    filemanager.openPasteDirectory(fromSpinnerItem, data,
                            mCopyState, appid);
                } else if (mCopyState == CopyState.MOVE) {
                    filemanager.openPasteDirectory(fromSpinnerItem, data,
                            mCopyState, appid);
                    showWaitDialog();
                }
                // For a cloud destination the spinner item whose appid matches becomes the
                // destination. An item with a null appid reached before a match aborts with a
                // toast, and with no match the destination stays the source item.
                List<SpinnerListItem> spinnerListItems = SpinnerList
                        .getSpinnerListItems();
                for (int i = 0; i < spinnerListItems.size(); i++) {
                    if (spinnerListItems.get(i).appid == null) {
                        ToastUtil
                        .showToast(
                                getActivity(),
                                R.string.fih_file_browser_error_illegal_operation);
                        return;
                    }
                    if (spinnerListItems.get(i).appid.equals(appid)) {
                        toSpinnerItem = spinnerListItems.get(i);
                        break;
                    }
                }
                doNewPaste(data, fromSpinnerItem, toSpinnerItem,
                        selectedFileList);
            } else {
                doCancel();
            }
            break;
        case Constants.REQ_MULTI_SHARE:
            doCancel();
            break;
        case Constants.FIH_SEARCH_FILTER:
            // Only a RESULT_OK search action with keywords runs DoSearch, which also receives the
            // dates and sizes in the extras.
            if (resultCode == Activity.RESULT_OK) {
                // Here we can get the search keywords string
                if (Intent.ACTION_SEARCH.equals(data.getAction())) {
                    strQuery = data.getStringExtra("keywords");
                    DoSearch(strQuery, data.getExtras());
                    changeMenuState();
                }
            }
            break;
        case Constants.REQ_ADD_PLAYLIST:
            doCancel();
            changeMenuState();
            break;
        default:
            break;
        }
    }

    // Returns true when the back press is left to the activity.
    public boolean onBackPressed() {

        // From selection state the fragment returns to 0, or to 2 with the search title redrawn
        // when a filter is active. It returns false so the activity keeps the back press.
        if (mOptionMenuState == 1) {
            if (TextUtils.isEmpty(strWhere)) {
                mOptionMenuState = 0;
            } else {
                mOptionMenuState = 2;
                ((FileManagerMain) getActivity()).mIsSelectAll = false;
            }
            if (getActivity() != null && mOptionMenuState == 2) {
                ((FileManagerMain)mActivity).formatSearchTitle(mAdapter.getCount(), strQuery);
            }
            doCancel();

            ((CustomAdapter) mCustView.getAdapter()).setOptionMenuState(mOptionMenuState);
            Statistics.pageEnd(getActivity(), "file_select_view", 138);
            String curPageID = "file_list_audio_view";
            short fihcurpageid = 136;
            if (curPageID != null)
            {
                Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
            }
            return false;
            
        } else if (mOptionMenuState == 2) {
            // Source mode 3 leaves the back press to the activity. Otherwise the filter is
            // cleared, a non-search query reloads all rows, and false is returned.
            if (((FileManagerMain) getActivity()).getSourceMode() == 3) {
                return true;
            } else {
                ((FileManagerMain) getActivity()).mIsSelectAll = false;
                mOptionMenuState = 0;
                strWhere = "";

                changeMenuState();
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

    public boolean myOptionsItemSelected(MenuItem item) {
        // With exactly one checked ID, mCurHolder and mContextFile are resolved from it first, so
        // single-item actions below use the checked file. Every path returns false.
        ViewHolder holder = new ViewHolder();
        holder.type = mDataSourceType;
        
        if (mCheckedItems != null && mCheckedItems.size() == 1) {
            Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(mCheckedItems.get(0)));
            mCurHolder = getHolderFromUri(holder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
            mContextFile = new File(getAbsolutePathFromUri(currentUri));
        }
        
        Statistics.eventStatistics(getActivity(), item.getItemId(),Statistics.fihPageType[m_iFragmentType], -1);
        switch (item.getItemId()) {
        case R.id.shortcut: {
            // Several checked items are passed as paths resolved from their IDs; one item is
            // passed as mContextFile.
            if (mCheckedItems.size() > 1) {
                ArrayList<String> fileListPath = DeleteDialog.getFilePathArrayFromID(getActivity(), mCheckedItems, m_iFragmentType);
                addShortcut(SpinnerList.getCurrentSpinnerItem(), fileListPath, mCurHolder);
            } else {
                addShortcut(SpinnerList.getCurrentSpinnerItem(), mContextFile, mCurHolder);
            }
        }
            break;
        case R.id.list_grid_switcher: {
            switchViewMode(null);
            break;
        }
      
        case R.id.menu_cancel: {
            doCancel();
            Statistics.pageEnd(getActivity(), "file_select_view", 138);
            Statistics.pageStatistics(getActivity(), Statistics.customType[m_iFragmentType],
                    Statistics.fihPageType[m_iFragmentType]);
            break;
        }

        case R.id.search: {
            doSearch();
            break;
        }

        case R.id.refresh: {
            resetLoader();
            break;
        }

        case R.id.sort: {
            doSort();
            break;
        }

        case R.id.select_item: {
            bMultiSelectMode = true;
            mOptionMenuState = 1;
            ((CustomAdapter) mCustView.getAdapter()).setOptionMenuState(mOptionMenuState);
            if (getActivity() != null) {
                ((FileManagerMain) getActivity()).updateSelectionText(mCheckedItems.size());
            }
           
            ((FileManagerMain) getActivity()).refreshOptionsMenu();
            break;
        }

        case R.id.about: {
            Intent about = new Intent();
            about.setClass(getActivity(), com.melrolia.filemanager.About.class);
            startActivity(about);
            break;
        }
       
        case R.id.unselect_all: {
            doCancel();
            doSelectItemMode();
            break;
        }

        case R.id.select_all: {
            selectAll();
            break;
        }

        case R.id.show_hide: {
            // Flips the show-hidden preference and requeries. The options menu is invalidated 500
            // ms later on a new handler.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean showHide = sp.getBoolean("pref_show_hide",false);
            sp.edit().putBoolean("pref_show_hide", !showHide).commit();
            startQuery();
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    getActivity().invalidateOptionsMenu();
                }
            }, 500);
            break;
        }

        case R.id.btn_search_back: {
            mOptionMenuState = 0;
            strWhere = "";
            resetLoader();
            getActivity().invalidateOptionsMenu();
            mAdapter.notifyDataSetChanged();
            break;
        }

        case R.id.move: {
            // mCopyState set here is read when the destination result reaches onActivityResult and
            // doNewPaste.
            mCopyState = CopyState.MOVE;
            selectPath(1, 2);
            break;
        }
        case R.id.copy: {
            mCopyState = CopyState.COPY;
            selectPath(1, 1);
            break;
        }
        case R.id.sharelink: {
           
            showWaitDialog();
            doCancel();
            break;
        }
        case R.id.rename:
            SpinnerListItem spitem = SpinnerList.getCurrentSpinnerItem();
            if (getActivity() != null) {
                doRename(getActivity(), mCurHolder, mSkyDriveCommonHandler,spitem);
            }
            break;
        case R.id.delete: {
            ArrayList<Long> IDList = new ArrayList<Long>();
            IDList.addAll(getSelectedList());
            if (getActivity() != null) {
                doDelete(IDList);
            }
            onItemSelectedChange();
            break;
        }
        case R.id.compress: {
            ArrayList<String> selectedFileList = new ArrayList<String>();
            // Archive members come from the full holders, not from the ID list.
            if (mCheckItemViewHolderList != null && mCheckItemViewHolderList.size() > 0) {
                for (int i = 0; i < mCheckItemViewHolderList.size(); i++) {
                    selectedFileList.add(mCheckItemViewHolderList.get(i).strPath);
                }
            }
            doZip(selectedFileList);
            break;
        }
        case R.id.detail: {
           
            mFileOperator.getDetails(mContextFile,mCurHolder.mimeType);
            doCancel();
            break;
        }

        case R.id.set_contact: {
            // On API 23 and up without WRITE_CONTACTS, the permission is requested and the attach
            // intent is not sent.
            if (CDAUtils.getAndroidSDKVerdion() >= 23) {
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                    RequestSinglePermission(getActivity(),
                            Manifest.permission.WRITE_CONTACTS,
                            Constants.PERMISSIONS_REQUEST_GET_ACCOUNTS,
                            Constants.PERMISSIONS_REQUEST_GET_ACCOUNTS_AGAIN);
                    break;

                }
            }
            Intent ringIntent = new Intent(Intent.ACTION_ATTACH_DATA);
            ringIntent.putExtra("item", mContextFile.getAbsolutePath());
            ringIntent.setType("audio/*");
            try {
                startActivityForResult(ringIntent,
                        REQUEST_CODE_RINGTONE_PICK_CONTACT);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.share_not_available_txt, Toast.LENGTH_SHORT)
                        .show();
            }
            doCancel();
            break;
        }
        case R.id.share: {
            // More than 500 checked items only shows the limit toast, for example with 501 in the
            // message; nothing is sent.
            if (mCheckedItems.size() > 500) {
                Toast.makeText(getContext(),
                        String.format(String.valueOf(getText(R.string.dialog_select_file_limitataion_description)),mCheckedItems.size()), Toast.LENGTH_LONG).show();
            } else if (mCheckedItems != null) {
                if (mCheckedItems.size() > 1) {
                    ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(), mCheckedItems, m_iFragmentType);
                    mFileOperator.sendFile(fileListArray, this);
                } else {
                    mFileOperator.sendFile(mContextFile, mCurHolder.mimeType, this);
                }
            }
            break;
        }
        case R.id.remove_from_my_favorite: {
            SpinnerListItem curitem = SpinnerList.getCurrentSpinnerItem();
            // The holder list is copied before doCancel so the favorite thread works on a snapshot
            // of the selection.
            ArrayList<ViewHolder> holderlist = new ArrayList<ViewHolder>(mCheckItemViewHolderList);
            if (mFileOperator != null) {
                mFileOperator.FavoriteOpeCusRemoveThread(holderlist, curitem, getActivity(), mUpdateContentHandler);
            }
            doCancel();
            break;
        }
        case R.id.add_to_my_favorite:
            SpinnerListItem getCurrentItem;
            // For the recent source the spinner item is resolved from the first holder's type and
            // name, which needs at least one selected holder.
            if (mDataSourceType == StorageType.TYPE_RECENT) {
                CustomFragment.ViewHolder viewHolder = mCheckItemViewHolderList.get(0);
                getCurrentItem = Utils.getCurrentItem(viewHolder.fType, viewHolder.fName);
            } else {
                getCurrentItem = SpinnerList.getCurrentSpinnerItem();
            }
            if (getCurrentItem != null) {
                ArrayList<ViewHolder> holderlist = new ArrayList<ViewHolder>(mCheckItemViewHolderList);
                if (mFileOperator != null) {
                    mFileOperator.FavoriteOpeCusAddThread(holderlist,getCurrentItem, getActivity(),mUpdateContentHandler);
                }
            }
            doCancel();
            break;
        case R.id.add_playlist:
            ArrayList<String> listPath = new ArrayList<String>();
            for(int i = 0;i < mCheckItemViewHolderList.size();i++){
                CustomFragment.ViewHolder v = mCheckItemViewHolderList.get(i);
                File f = new File(getAbsolutePathFromUri(v.uri));
                listPath.add(f.getAbsolutePath());
            }
            addToPlayList(listPath);
            break;
        case R.id.set_audio:
            // The popup anchors to the activity's "more" view, and its item clicks come back into
            // this method. The alarm item is hidden when the app does not allow setting alarms.
            if(setAudioPopup == null){
                setAudioPopup = new android.widget.PopupMenu(getActivity(),getActivity().findViewById(R.id.more), Gravity.START, 0,R.style.zzz_set_audio_PopupMenu_Style);
                Menu menu= setAudioPopup.getMenu();
                setAudioPopup.getMenuInflater().inflate(R.menu.set_audio, menu);
                if(!FileManagerApp.getApp().IsUseSetAlarm())
                    menu.findItem(R.id.set_alarm).setVisible(false);
                setAudioPopup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return myOptionsItemSelected(item);
                    }
                });
            }
            setAudioPopup.show();
            break;
        case R.id.set_ringtone:
            try {
                // A NullPointerException while setting the ringtone becomes a toast, and the
                // selection is cancelled either way.
                FileOperator.setRingtone(mActivity,mContextFile.getAbsolutePath(), 100);
            } catch (NullPointerException e) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.fih_file_browser_file_cannot_be_used_txt,
                        Toast.LENGTH_SHORT).show();
            }
            doCancel();
            break;
        case R.id.set_alarm:
            try {
                Intent alarm_intent = new Intent();
                alarm_intent.setClass(
                        getActivity().getApplicationContext(),
                        AlarmClockListActivity.class);
                alarm_intent.setData(Uri.parse(mContextFile.getAbsolutePath()));
                startActivityForResult(alarm_intent,
                        8725);
            } catch (NullPointerException e) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.fih_file_browser_file_cannot_be_used_txt,
                        Toast.LENGTH_SHORT).show();
            }
            doCancel();
            break;
        default:
        }
        return false;
    }

    // Does nothing if the permission is granted. When the platform asks for a rationale, a
    // non-cancelable dialog requests with reqcode2 on OK; otherwise the request goes out at once
    // with reqcode1, so the two codes tell a first request from a repeat.
    private static void RequestSinglePermission(final Activity context, final String permission,
                                                int reqcode1, final int reqcode2) {
        if (ContextCompat.checkSelfPermission(context,
                permission)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            boolean shouldShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(context, permission);
            if (shouldShowRequest) {
                CustomDialog dialog = new CustomDialog.Builder(context)
                        .setTitle(R.string.app_name)
                        .setMessage(context.getString(R.string.m_permission_additional_tip1))
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        ActivityCompat.requestPermissions(context,
                                                new String[]{permission},
                                                reqcode2);
                                    }
                                }).create();
                dialog.setCancelable(false);
                dialog.show();


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(context,
                        new String[]{permission},
                        reqcode1);
            }
        }
    }

    @Override
    public void doSort() {
        // Fragment type 5 gets three options without sort by type. The current index is
        // preselected, and the choice arrives on mSortHandler.
        mOptionMenuState = 0;
        String[] items;
        
        if (m_iFragmentType == 5)
            items = new String[] {
               getString(R.string.fih_file_browser_sort_name_menu_txt), 
               getString(R.string.fih_file_browser_sort_size_menu_txt),
               getString(R.string.sort_lastmodify) 
            };
        else
            items = new String[] {
                getString(R.string.fih_file_browser_sort_name_menu_txt), 
                getString(R.string.fih_file_browser_sort_size_menu_txt),
                getString(R.string.sort_lastmodify), 
                getString(R.string.fih_file_browser_sort_type_menu_txt)
            };

        SortDialog sortDialog = new SortDialog(mActivity);
        sortDialog.addSortDialog(getString(R.string.sort_label), items, m_iSortType, this.mSortHandler);
    }

    @Override
    public void doSearch() {
        // The filter screen returns with Constants.FIH_SEARCH_FILTER, handled in onActivityResult.
        Intent searchFilter = new Intent(getActivity().getApplicationContext(),FileSearchFilter.class);
        searchFilter.putExtra("IS_FROM_CUSTOMFRAGMENT", true);
        startActivityForResult(searchFilter, Constants.FIH_SEARCH_FILTER);
    }

    private void doDelete(List<Long> IDs) {
        // The dialog reports back on mUpdateContentHandler, which gets the delete-finish messages.
        DeleteDialog deleteDialog = new DeleteDialog();
        deleteDialog.addCustomDeleteDialog(mActivity, this, IDs, mFileOperator,
                mUpdateContentHandler, m_iFragmentType);
    }
    
    private void doNewPaste(Intent result, SpinnerListItem fromSpinnerItem, SpinnerListItem toSpinnerItem, List<Long> selectedFileList) {
        // Routes a paste by mCopyState. A destination whose description contains the OTG framework
        // string or "usb" in any case (so "USB Drive" matches) is written as File or DocumentFile
        // according to Constants.mOTGPermission; other destinations use the path of the
        // DOWNLOAD_PATH URI. Move also passes the delete-source flag and then clears option
        // status.
        String toPath;
        switch (mCopyState) {
            case COPY:
                Uri uri = (Uri) result.getParcelableExtra("DOWNLOAD_PATH");
                if (toSpinnerItem.description!=null && (toSpinnerItem.description.contains(FileManagerApp.mFrameworkOTGstr) || toSpinnerItem.description.toLowerCase().contains("usb"))) {
                    if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
                        toPath = uri.getPath();
                        doLocalPaste(toPath, false, selectedFileList, mUpdateContentHandler, fromSpinnerItem, toSpinnerItem);
                    } else if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE){
                        toPath = result.getStringExtra(
                                "FETCH_FOLDER_FETCH_PATH_KEY");
                         DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
                         doLocalPaste(toPath, pickedDir, false,false, selectedFileList,mUpdateContentHandler,fromSpinnerItem,toSpinnerItem);
                    }
                } else if (uri != null) {
                    toPath = uri.getPath();
                    doLocalPaste(toPath, false, selectedFileList, mUpdateContentHandler, fromSpinnerItem, toSpinnerItem);
                } else {
                    // A null destination URI for a non-USB copy only shows a toast.
                    Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
                }
                break;
            case MOVE:
                Uri downloadUri = (Uri) result.getParcelableExtra("DOWNLOAD_PATH");
                if (toSpinnerItem.description!=null && (toSpinnerItem.description.toLowerCase().contains("usb") || toSpinnerItem.description.contains(FileManagerApp.mFrameworkOTGstr))) {
                    if (downloadUri != null) {
                        if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE) {
                            if (getActivity() != null) {
                                toPath = result.getStringExtra(
                                        "FETCH_FOLDER_FETCH_PATH_KEY");
                                DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), downloadUri);
                                // For a DocumentFile move, FileOperator decides from the source
                                // item whether the SD-card copy needs deleting.
                                boolean isNeedDelSdCardFile = FileOperator.getIsNeedSdCardUri(fromSpinnerItem);
                                doLocalPaste(toPath,pickedDir, isNeedDelSdCardFile, true,selectedFileList, mUpdateContentHandler,fromSpinnerItem, toSpinnerItem);
                            }
                        } else if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
                            toPath = downloadUri.getPath();
                            doLocalPaste(toPath, true, selectedFileList, mUpdateContentHandler, fromSpinnerItem, toSpinnerItem);
                        }
                    } else {
                        Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (downloadUri != null) {
                        toPath = downloadUri.getPath();
                        doLocalPaste(toPath, true, selectedFileList, mUpdateContentHandler, fromSpinnerItem,  toSpinnerItem);
                    } else {
                        Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
                    }
                }
                clearOptionStatus();
                break;
            case DOWNLOAD:
                uri = (Uri) result.getParcelableExtra("DOWNLOAD_PATH");
                // Download expects DOWNLOAD_PATH and starts the background request, then cancels
                // the selection at once.
                toPath = uri.getPath();
                doDownloadAsync(toPath, fromSpinnerItem, selectedFileList);
                doCancel();
                break;
            default:
                ToastUtil.showToast(getActivity(),
                        R.string.fih_file_browser_error_illegal_operation);
                doCancel();
            break;
        }
    }
    
    private void doDownloadAsync(final String toPath, final SpinnerListItem fromSpinnerItem, final List<Long> selectedFileList) {
        // Converts the IDs to a long array and calls the cloud service on a plain thread.
        // DOWNLOAD_FINISH is posted even when the call fails, so the selection is always reset.
        new Thread() {
            @Override
            public void run() {
                long[] transformedList = new long[selectedFileList.size()];
                for (int i = 0; i < selectedFileList.size(); i++) {
                    transformedList[i] = selectedFileList.get(i);
                }
                try {
                    Log.e("jdoe","doDownloadAsync appid="+fromSpinnerItem.appid);
                    new CloudServiceProxy(getActivity()
                            .getApplicationContext()).reqDownloadMultiFiles(
                            fromSpinnerItem.appid, transformedList, toPath, true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    ToastUtil.showToast(FileManagerApp.getApp(), R.string.fih_file_browser_error_gen_operation);
                }
                mUpdateContentHandler.sendEmptyMessage(Constants.FRAGMENT_MSG_DOWNLOAD_FINISH);
            }
        }.start();
    }

    public void doShare() {

        // Over 500 items shows the limit toast; an empty selection returns quietly. One item
        // resolves its holder and file, and several send their resolved paths.
        if (mCheckedItems.size() > 500) {
            Toast.makeText(getContext(),
                    String.format(String.valueOf(getText(R.string.dialog_select_file_limitataion_description)),mCheckedItems.size()), Toast.LENGTH_LONG).show();
            return;
        } else if (mCheckedItems == null || mCheckedItems.isEmpty()) {
            return;
        }

        if (mCheckedItems.size() > 1) {
            ArrayList<String> fileListArray = DeleteDialog
                    .getFilePathArrayFromID(getActivity(), mCheckedItems,
                            m_iFragmentType);
            mFileOperator.sendFile(fileListArray, this);
        } else {
            Uri currentUri = Uri.withAppendedPath(
                    m_uriQuery_URI,
                    Long.toString(mCheckedItems.get(0)));
            ViewHolder holder = new ViewHolder();
            holder.type = mDataSourceType;
            mCurHolder = getHolderFromUri(holder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
            mContextFile = new File(getAbsolutePathFromUri(currentUri));
            mFileOperator.sendFile(mContextFile, mCurHolder.mimeType, this);
        }

    }

    public void doMoveFile() {
        mCopyState = CopyState.MOVE;
        selectPath(1, 2);
    }

    public void doDeleteFile() {
        ArrayList<Long> IDList = new ArrayList<Long>();
        IDList.addAll(getSelectedList());
        if (getActivity() != null) {
            doDelete(IDList);
        }

        onItemSelectedChange();
    }

    // Enters select mode with the current count shown, refreshes the options menu, and hides all
    // menu items through the activity.
    public void doSelectItemMode() {
        bMultiSelectMode = true;
        mOptionMenuState = 1;
        ((CustomAdapter) mCustView.getAdapter()).setOptionMenuState(mOptionMenuState);
        if (getActivity() != null) {
            ((FileManagerMain) getActivity()).updateSelectionText(mCheckedItems.size());
        }
       
        ((FileManagerMain) getActivity()).refreshOptionsMenu();

        ((FileManagerMain) getActivity()).setMenuAllGone();
        onItemSelectedChange();
    }

    // Runs on the UI thread. It clears the thread field so selectAll can start again, and finishes
    // select-all only while the activity's current fragment is an AudioFragment; a detached
    // fragment shows an aborted toast.
    protected Handler QueryViewHolderListHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case Constants.FILEMANAGER_QUERY_HOLDER_LIST:
                QueryViewHolderListThread = null;
                if (getActivity() != null) {
                    Fragment fragment = ((FileManagerMain) getActivity()).getCurrentFragment();
                    if (fragment == null) {
                        return;
                    }

                    if (fragment instanceof AudioFragment) {
                        if (getSelectedSize() > 0) {
                           mAdapter.notifyDataSetChanged();
                        }
                        doSelectAll();
                    }
                    
                } else {
                    Log.d(TAG, "AudioFragment getActivity is null!");
                    Toast.makeText(FileManagerApp.getApp().getApplicationContext(),R.string.fih_file_browser_operation_aborted,
                            Toast.LENGTH_SHORT).show();
                }

                break;
            default:
                break;
            }
        }
    };

    Runnable QueryViewHolderListRunnable = new Runnable() {
        @Override
        public void run() {
            // This runs off the UI thread: it builds holders for the IDs already selected, then
            // hands off to the UI handler.
            SelectAllViewHolderList(mCheckedItems);

            Message msg = new Message();
            msg.what = Constants.FILEMANAGER_QUERY_HOLDER_LIST;
            QueryViewHolderListHandler.sendMessage(msg);
        }
    };

    // All IDs are added to the selection synchronously, and holders are then built off the UI
    // thread. While a build is running a new call only shows the wait dialog again.
    public void selectAll() {
        showWaitDialog();

        if (QueryViewHolderListThread == null) {
            addList2SelectedList(mAdapter.getAllItemId());
            QueryViewHolderListThread = new Thread(QueryViewHolderListRunnable);
            QueryViewHolderListThread.start();
        }

    }

    // Rebuilds the holder list from the IDs in order, one content-URI lookup each. An empty or
    // null ID list leaves the holder list unchanged.
    protected void SelectAllViewHolderList(List<Long> mCheckedItems) {

        if (mCheckedItems != null && mCheckedItems.size() > 0) {
            mCheckItemViewHolderList.clear();
            for (int i = 0; i < mCheckedItems.size(); i++) {
                ViewHolder holder = new ViewHolder();
                holder.type = mDataSourceType;
                holder.mAppID = SpinnerList.getCurrentSpinnerItem().appid;
                holder.fileID = mCheckedItems.get(i).longValue();
                Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(mCheckedItems.get(i)));
                holder = getHolderFromUri(holder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
                mCheckItemViewHolderList.add(holder);
            }
        }
    }

    @Override
    public void doSelectAll() {
        super.doSelectAll();
        
    }
    
    
    public void initPopupMenu(android.widget.PopupMenu popup) {
        popup.getMenu().clear();
        Menu menu = popup.getMenu();
        
        // State 0 inflates the browse menu and state 1 a selection menu chosen by the checked
        // count; state 2 leaves the popup empty. MenuHelper then adjusts item visibility for
        // states 0 and 1.
        if (mOptionMenuState == 0) {
            popup.getMenuInflater().inflate(R.menu.fragment_option_menu, menu);
        } else if(1 == mOptionMenuState){
            if (mCheckedItems != null) {
                if (mCheckedItems.size() == 0) {
                    popup.getMenuInflater().inflate(R.menu.select_mode_nothing, menu);
                } else if (mCheckedItems.size() == 0 && mIsSelectAll) {
                    popup.getMenuInflater().inflate(R.menu.select_mode_nothing, menu);
                } else {
                    popup.getMenuInflater().inflate(R.menu.selection_option_menu, menu);
                }
            }

        } else if (2 == mOptionMenuState){
            popup.getMenu().clear();
        }
        
        LogTool.d(TAG, "myPrepareOptionsMenu");
        if (mOptionMenuState == 0) {
            MenuHelper.NoSelectMode_Local_Others(getActivity(), menu, mViewMode);
        } else if (mOptionMenuState == 1) {
            MenuHelper.SelectMode_Local_Audio(getActivity(), menu, mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
        }
        
        
    }

    public void copyFile(){
        mCopyState = CopyState.COPY;
        selectPath(1, 1);
    }
    
    public void addToPlayList(ArrayList<String> listPath){
        // The result code REQ_ADD_PLAYLIST brings onActivityResult back to cancel the selection
        // and update the menu.
        Intent playlistChooser = new Intent();
        playlistChooser.setClass(getActivity(), PlayListChooserActivity.class);
        playlistChooser.putStringArrayListExtra("PLAYLISTS_SOURCE_PATH",listPath);
        startActivityForResult(playlistChooser, Constants.REQ_ADD_PLAYLIST);
    }
    
    @SuppressLint("InflateParams") 
    public void doZip(final ArrayList<String> files){
        Context ctx;
        // On Lollipop and later a themed wrapper is used; older versions set a light theme on the
        // action bar's context.
        if (CDAUtils.getAndroidSDKVerdion()>=Build.VERSION_CODES.LOLLIPOP){
            ctx = new ContextThemeWrapper(getActivity(), R.style.InLifeTheme);
        } else {
            ctx = getActivity().getActionBar().getThemedContext();
            ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
        }
        
        View view = View.inflate(ctx,R.layout.zip_dialog, null);
        final CheckBox check_btn = (CheckBox)view.findViewById(R.id.compass_btn);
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
        .setPositiveButton(R.string.fih_file_browser_compressbtn_txt, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // hide keyboard
                inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(),0);
                String password = null;
                String passwordagain = null;
                if (check_btn.isChecked()) {
                    password = pw.getText().toString();
                    passwordagain = pw_again.getText().toString();
                }
                // Example: "abc" with "abd" shows the error and the dialog again, while an
                // unchecked box leaves password null and zips.
                if(password != null && (password == null ||!password.equals(passwordagain ) ) ){
                    ToastUtil.showToast(mActivity, R.string.compress_pw_errorlog);
                    // prevent from dismissing dialog
                    show(dialog);
                }else{
                    mFileOperator.zip(zipfiles, password, mUpdateContentHandler);
                    dismiss(dialog);
                }
            }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss(dialog);
            }
        })
        .create();
        
        zip_pw.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    dismiss(dialog);
                    return true;
                }else{
                    return false;
                }
            }
        });
        zip_pw.setCanceledOnTouchOutside(false);
        zip_pw.show();
        check_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton arg0,boolean isChecked) {
                InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (check_btn.isChecked()) {
                    LogTool.d(TAG, "Password dialog is visible.");
                    // The checkbox hides itself once checked, and the OK button is disabled while
                    // the first field is empty.
                    check_btn.setVisibility(View.GONE);
                    pw.setVisibility(View.VISIBLE);
                    // Request the giving focus to password Edittext
                    // and popup keyboard for the input method.
                    pw.requestFocus();
                    show_pw.setVisibility(View.VISIBLE);
                    inputMethodManager.showSoftInput(pw, 0);
                    // Set OK button on AlertDialog initial disable
                    // for no password situation
                    if (pw.getText().length() == 0 ) {
                        ((AlertDialog)zip_pw).getButton(-1).setEnabled(false);
                    }else{
                        ((AlertDialog)zip_pw).getButton(-1).setEnabled(true);
                    }

                    pw_again.setVisibility(View.VISIBLE);
                } else {
                    pw.setVisibility(View.GONE);
                    pw_again.setVisibility(View.GONE);
                    LogTool.d(TAG, "Password dialog is gone.");
                    inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(),0);
                    ((AlertDialog)zip_pw).getButton(-1).setEnabled(true);
                }
            }
        });

        pw.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // An all-blank edit removes its first character, so " " becomes empty. Text with
                // surrounding blanks loses its last character; each delete triggers this watcher
                // again, so "ab  " ends as "ab".
                if (s.length() == 0) {
                    ((AlertDialog)zip_pw).getButton(-1).setEnabled(false);
                } else if (s.toString().trim().length() == 0) {
                    s.delete(0, 1);
                    ((AlertDialog)zip_pw).getButton(-1).setEnabled(false);
                } 
                else {
                    // OK is enabled only when the other field also has non-blank text.
                    if (pw_again.getText().toString().trim().length() >0 ) {
                        ((AlertDialog)zip_pw).getButton(-1).setEnabled(true);
                    }
                    else {
                        ((AlertDialog)zip_pw).getButton(-1).setEnabled(false);
                    }
                    if (s.toString().trim().length() != s.length()) {
                        int pos = s.length() - 1;
                        s.delete(pos, pos + 1);
                    }
                }
                
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

        });
        
      pw_again.addTextChangedListener(new TextWatcher() {
            

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {

                // Mirrors the first field's watcher, with the same trimming, and checks the first
                // field before enabling OK.
                if (s.length() == 0) {
                    ((AlertDialog)zip_pw).getButton(-1).setEnabled(false);
                } else if (s.toString().trim().length() == 0) {
                    s.delete(0, 1);
                    ((AlertDialog)zip_pw).getButton(-1).setEnabled(false);
                } 
                else {
                    if (pw.getText().toString().trim().length() >0 ) {
                        ((AlertDialog)zip_pw).getButton(-1).setEnabled(true);
                    }
                    else {
                        ((AlertDialog)zip_pw).getButton(-1).setEnabled(false);
                    }
                    if (s.toString().trim().length() != s.length()) {
                        int pos = s.length() - 1;
                        s.delete(pos, pos + 1);
                    }
                }
                
            }
        });

        show_pw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                // Turning off the transformation shows both passwords in plain text; unchecking
                // masks them again.
                if(show_pw.isChecked()){
                    pw.setTransformationMethod(null); 
                    pw_again.setTransformationMethod(null); 
                }
                else{
                    pw.setTransformationMethod(new PasswordTransformationMethod());
                    pw_again.setTransformationMethod(new PasswordTransformationMethod());
                }
                } 
        }); 
        
    }
    
    public void updateSearchTitle() {
        // Requeries with the search flag so the completion reformats the results title.
        startQuery(true);
    }

    @Override
    public void initOptionMenu(Menu menu) {
        if (mOptionMenuState == 0) {

            MenuHelper.NoSelectMode_Local_Others(getActivity(), menu, mViewMode);
        } else if (mOptionMenuState == 1) {
            MenuHelper.SelectMode_Local_Audio(getActivity(), menu, mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
        }
    }
    
}
