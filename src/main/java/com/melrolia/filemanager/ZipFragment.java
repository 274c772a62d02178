/*
 * Lists the compressed files from the MediaStore external files table in a list or a grid, and
 * lets the user search, sort, select, compress, uncompress, copy, move, delete, share and favorite
 * them. initCustValues fixes the columns, sort order and view mode for the current spinner item.
 * startQuery joins strWhere, strShowHide and strZipWhere into one selection and runs it on
 * QueryHandler, whose onQueryComplete passes the cursor to CustomAdapter.changeCursor; getView
 * then binds rows and starts DecodeBitmapThread for thumbnails. File operations, dialogs and
 * broadcasts report back through the Handler fields, which reset the shared selection lists and
 * mOptionMenuState and then query again. mOptionMenuState is 1 while selecting; otherwise it is 0
 * when strWhere is empty and 2 when a search filter is active.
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
import com.melrolia.zip.ZipHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class ZipFragment extends CustomFragment {

    // Turns on the extra Log.d output in the exception paths of matrixCursorFromCursor and
    // initFileFormatValue.
    private static final boolean DEBUG = true;
    private static final String TAG = "ZipFragment";
    private static final int REQUEST_CODE_RINGTONE_PICK_CONTACT = 0;

    // Created in onCreate. Every MediaStore query in this fragment goes through it under
    // QUERY_TOKEN, so the no-argument startQuery can cancel a query still pending with the same
    // token.
    private QueryHandler mQueryHandler;
    // Name of the MediaStore format column, read by initFileFormatValue through reflection. If
    // that lookup fails the field keeps its previous value, which is null on the first call.
    private String m_strQuery_FORMAT;
    // Sort choice index from 0 to 3, persisted under m_strSortPrefsKey. Both switches that build
    // strOrder treat 2 and any unknown value as modified date, newest first.
    private int m_iSortType = 2;
    // Overwritten with the zip key in initCustValues, so the initial value is only used if
    // setSortType runs before initCustValues.
    private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
    private CustomAdapter mAdapter;
    // ORDER BY clause passed to every query. It is rebuilt from m_iSortType in both initCustValues
    // and setSortType, and those two switches must stay identical.
    private String strOrder = "";
    // Zip-only part of the WHERE clause. doZipQuery rebuilds it before each query because its
    // leading " AND " depends on whether strWhere or strShowHide is empty.
    private String strZipWhere = "";

    // Keyword returned by the search filter screen. It is used for the search result title and for
    // highlighting matching names in setLocalViewItem.
    private String strQuery;
    // When non-empty, changeCursor narrows every new cursor in memory to the rows whose file name
    // contains this text. onCustomPageSelected, the search back action and onBackPressed clear it.
    private String strKeyWhere = "";
    // Static, so all instances share one highlight flag. onQueryComplete sets it from the
    // handler's isSearch flag each time a result arrives.
    private static boolean mHighLightStrQuery = false;
    // File behind the single checked item. myOptionsItemSelected and doShare refresh it when
    // exactly one id is checked, and share, detail, shortcut and uncompress act on it.
    private File mContextFile = new File("");
    // Holder of the item the single-item actions use. A long press sets it only when nothing is
    // checked yet, and it is rebuilt from the id whenever exactly one item is checked.
    private ViewHolder mCurHolder = null;
    private ProgressBar myPrgBar;
    private String m_strQuery_TITLE;

    private String mAppID = "";

    // mOldTime and mOldView form a double-tap guard in mOnItemClickListener: a second click on the
    // same row within 500 ms does not open the file again.
    private long mOldTime = 0;
    private View mOldView = null;

    // Set to COPY or MOVE before selectPath opens the destination picker. onActivityResult,
    // doNewPaste and mUpdateContentHandler case 0 read it later to decide which paste path to
    // take.
    private CopyState mCopyState = CopyState.NORMAL;
    private Toast mNoPermissionToast = null;

    // Receives the messages of the MediaContentObserver built in onAttach. Each 8704 message
    // removes any pending 2201 and schedules a new one 1000 ms later, so a burst of 8704 messages
    // less than a second apart ends in a single requery one second after the last.
    @SuppressLint("HandlerLeak")
    private Handler mCustomObserverHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while another fragment is on top are dropped, not queued. The
            // list is refreshed again when onCustomPageSelected runs startQuery.
            FileManagerMain fileManager = ((FileManagerMain) getActivity());
            // 判断Fragment是否在对外显示
            if (null == fileManager || !fileManager.isFragmentTopView(ZipFragment.this)) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case 8704: {
                    removeMessages(2201);
                    sendEmptyMessageDelayed(2201, 1000);
                }
                    break;
                case 2201: {
                    LogTool.d(TAG, "MSG_MEDIA_CONTENT_CHANGED_FINISH");
                    if (null != getActivity()) {
                        resetLoader();
                    }
                }
                    break;
                default:
                    break;
            }
        }

    };

    // SortDialog reports the chosen row index as msg.what. setSortType stores it and requeries
    // only when it differs from the stored value, and the choice is also recorded through
    // Statistics.
    private Handler mSortHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            setSortType(msg.what);
            Statistics.eventStatistics(getActivity(), R.id.sort_img, Statistics.fihPageType[m_iFragmentType],
                    msg.what);
        }
    };

    // Central callback for work started here: delete dialogs, pastes, compression, favorites,
    // downloads and dialogs that post results. Most cases leave selection mode, redraw, and then
    // either return to state 0 with a requery when no search filter is set or stay in state 2.
    private Handler mUpdateContentHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // After a rename or copy result, the new file name is stored in the static
                // FileListFragment.mNewFileName. For COPY or MOVE, the activity then opens the
                // paste destination using the spinner position and app id saved in mPasteIntent.
                case 0:
                    if (msg.obj != null) {
                        FileListFragment.mNewFileName = msg.obj.toString();
                    }
                    if ((mCopyState == CopyState.COPY)
                            || (mCopyState == CopyState.MOVE)) {
                        String appid = mPasteIntent.getStringExtra("FETCH_FOLDER_APPID_KEY");
                        int pos = mPasteIntent.getIntExtra("FETCH_FOLDER_SPINNER_POSITION", 0);
                        if (getActivity() != null) {
                            ((FileManagerMain) getActivity()).setCurrentSpinner(pos);
                            ((FileManagerMain) getActivity()).openPasteDirectory(
                                    mPasteFromSpinner,
                                    mPasteIntent, mCopyState, appid);
                        }
                    }
                    break;
                case 1:
                    startQuery();
                    break;
                case 7:
                    doCancel();
                    break;
                // Leaves selection mode. The activity's wait dialog is dismissed and a requery
                // runs only without a search filter; with a filter the current result list is kept
                // and the state becomes 2.
                case 16:
                {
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
                }
                    break;
                // Unlike case 16, this case also closes the fragment's own wait dialog and ends
                // with onItemSelectedChange and doCancel, so the menus and selection count are
                // refreshed after the delete.
                case Constants.FRAGMENT_MSG_DELETE_FINISH: {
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
                }
                    break;
                case Constants.FRAGMENT_MSG_LOCAL_DELETE_CONFIRM_CANCEL:
                    doCancel();
                    break;
                case Constants.FRAGMENT_MSG_CLOUD_DELETE_CONFIRM_OK:
                    // With an empty selection the single long-pressed item in mCurHolder is
                    // deleted; otherwise every checked id is copied into a new list before
                    // doCloudDelete receives it.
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
                    break;
                case Constants.FRAGMENT_MSG_CLOUD_DELETE_CONFIRM_CANCEL:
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
                case Constants.FRAGMENT_MSG_REFRESH:
                    if (getActivity() != null) {
                        startQuery();
                    }
                    break;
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
                // Message 8192 only signs out; the selection and the list stay as they are.
                case 8192: {
                    doSignOut();
                }
                    break;
                case Constants.MSG_SHOW_MOVE_FAIL_TOAST: {
                    Toast.makeText(mActivity, R.string.fih_file_browser_move_fail,
                            Toast.LENGTH_SHORT).show();
                }
                    break;
                case Constants.MSG_SHOW_MOVE_SUCCESS_TOAST: {
                    Toast.makeText(mActivity, R.string.fih_file_browser_move_success,
                            Toast.LENGTH_SHORT).show();
                }
                    break;
                case Constants.MSG_SHOW_COPYING_TOAST: {
                    Toast.makeText(mActivity, R.string.fih_file_browser_copy_upload,
                            Toast.LENGTH_LONG).show();
                    doCancel();
                }
                    break;
                // Message 8718 runs the same steps as the local delete finish case.
                case 8718:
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
                case Constants.MSG_PASTE_SAME_FILE: {
                    // showPasteModeDialog calls getString and getResources, which throw
                    // IllegalStateException once the fragment is detached. Catching it stops a
                    // message that arrives late from ending the process.
                    try {
						showPasteModeDialog();
					} catch (IllegalStateException e) {
						Log.e(TAG,"showPasteModeDialog ERRO="+e.toString());
					}
                }
                    break;
                case Constants.MSG_SHOW_HAVE_SAME_FILE_TOAST:
                    showToast(R.string.fih_file_compress_file_exsit_txt, 0);
                    break;
                default:
                    break;
            }
        }

    };

    // Requeries on every media mount, unmount, eject or scanner broadcast registered in
    // registerSdcardReceiver, so the list follows storage being added, removed or rescanned.
    private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            startQuery();
        }
    };

    // Handles the in-process SPINNER_ITEM_SELECTED_CHANGE broadcast, which means another storage
    // source was picked. It resolves the spinner position and then rebuilds the query settings on
    // the UI thread.
    private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Zip--mDataSourceMonitor");
			if (getActivity() == null) {
				LogTool.e(TAG,"ZipFragment has been destroyed when received DataSource Broadcast!!");
				return ;
			}
            Bundle extras = intent.getExtras();
            int curPos = -1;
            if (extras != null) {
                // getInt returns 0 when the key is absent. An out-of-range position falls back to
                // the current selection: with 3 entries, a value of -1 or 3 uses
                // SpinnerList.getCurrentSelection().
                curPos = extras.getInt("SPINNERLIST_CUR_POSITION");
                if (curPos < 0 || curPos >= SpinnerList.getCount()) {
                    curPos = SpinnerList.getCurrentSelection();
                }
            } else {
                curPos = SpinnerList.getCurrentSelection();
            }
            final int spinnerPos = curPos;
            // initCustValues must run before startQuery, because startQuery compares
            // mDataSourceType with the current spinner type and skips the query when they differ.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initCustValues(spinnerPos);
                    clearOptionStatusStorageChanged();
                    clearCursorAdapter();
                    startQuery();
                    if (getActivity() != null) {
                        ((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
                        getActivity().invalidateOptionsMenu();
                    }
                }
            });

        }
    };

    // In multi-select mode a tap toggles the row's id in mCheckedItems and, separately, toggles a
    // holder rebuilt from the row's URI in mCheckItemViewHolderList. The two lists are kept in
    // step because compress and favorites read the holder list while delete and share read the
    // ids.
    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mSelectedPosition = position;
            ViewHolder holder = (ViewHolder) view.getTag();
            if (bMultiSelectMode) {

                if (isContainInSelectedList(holder.fileID)) {
                    removeSelectedItem(holder.fileID);
                    mIsSelectAll = false;
                    if (isSelectedListEmpty()) {
                    }
                } else {
                    add2SelectedList(holder.fileID);
                    // Select-all is flagged when every row in the adapter is checked, for example
                    // 12 checked out of 12 rows.
                    if (mCustView.getAdapter().getCount() == mCheckedItems.size()) {
                        mIsSelectAll = true;
                    }
                    mOptionMenuState = 1;
                    bMultiSelectMode = true;
                }

                // add to CheckItemarraylist
                ViewHolder currectHolder = new ViewHolder();
                // A fresh holder is built from the content URI instead of reusing the recycled row
                // holder. getHolderFromUri fills it from the current spinner item.
                currectHolder.type = mDataSourceType;
                Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,
                        Long.toString(holder.fileID));
                currectHolder = getHolderFromUri(currectHolder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
                if (isContainInSelectedViewHolderList(currectHolder)) {
                    removeSelectedViewHolderItem(currectHolder);
                } else {
                    add2SelectedViewHolderList(currectHolder);
                }
                mActivity.invalidateOptionsMenu();
                // End add
                mAdapter.notifyDataSetChanged();
                onItemSelectedChange();
                changeMenuState();
            } else {
                // Outside selection mode, the timestamp and view are updated even when the tap is
                // ignored. Taps at 0, 300 and 700 ms on one row therefore open the file only once,
                // because each gap is under 500 ms.
                final long currenttime = System.currentTimeMillis();
                if ((mOldView != null) && (view.equals(mOldView))
                        && (currenttime - mOldTime < 500)) {
                    mOldView = view;
                    mOldTime = currenttime;
                } else {
                    mOldView = view;
                    mOldTime = currenttime;
                    // viewItem throws when no app can open the file or when the holder has no MIME
                    // type. Each such failure becomes the "application not available" toast.
                    try {
                    	ZipFragment.this.viewItem(holder);
    				} catch (Exception e) {
    					Toast.makeText(ZipFragment.this.getActivity(), R.string.fih_file_browser_application_not_available_txt,
								Toast.LENGTH_SHORT).show();
    				}
                }

            }
        }
    };

    private int mSelectedPosition = 0;

    // Stores the scroll state in m_iMyViewState, which getView and DecodeBitmapThread check so
    // that thumbnails are decoded only while the list is idle.
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // If scroll view, don't update UI for performance.
            m_iMyViewState = scrollState;
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                    // Only fragment type 6 decodes the visible thumbnails when scrolling stops.
                    if (m_iFragmentType == 6) {
                        AbsListView myView = getMyView();
                        int iFirst = view.getFirstVisiblePosition();
                        int iLast = view.getLastVisiblePosition();
                        // Guards against positions reported for an empty or changing adapter,
                        // which would make getChildAt return null.
                        if (iFirst < 0 || iLast < 0 || iFirst >= myView.getCount()
                                || iLast >= myView.getCount()) {
                            break;
                        }
                        int iMin, iMax;
                        iMin = iFirst < iLast ? iFirst : iLast;
                        iMax = iFirst < iLast ? iLast : iFirst;

                        ArrayList<ViewHolder> holderList = new ArrayList<ViewHolder>();
                        // The loop runs i from iMax down to iMin while the child index iMax - i
                        // counts up from 0. With first 10 and last 14 it reads children 0 to 4, so
                        // the holders are collected in on-screen order.
                        for (int i = iMax; i >= iMin; i--) {
                            View item = myView.getChildAt(iMax - i);
                            ViewHolder holder = (ViewHolder) item.getTag();
                            if (holder != null) {
                                holderList.add(holder);
                            }
                        }
                        if (holderList.size() > 0) {
                            // Passing true gives the task a new id in mGlobalTaskID. Any earlier
                            // task that can be stopped then quits at its next check, so only the
                            // latest scroll keeps decoding.
                            new DecodeBitmapThread(getActivity(), holderList, true).executeOnExecutor(
                                    AsyncTask.SERIAL_EXECUTOR);
                        }

                    }

                }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {

        }
    };

    // A long press always enters selection mode (state 1) and toggles the pressed item the same
    // way a tap does in that mode.
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            bMultiSelectMode = true;
            mOptionMenuState = 1;
            ViewHolder holder = (ViewHolder) view.getTag();
            // The first item pressed becomes mCurHolder; later presses leave it alone while the
            // selection is non-empty.
            if (mCheckedItems != null) {
                if (mCheckedItems.size() == 0) {
                    mCurHolder = holder;
                }
            }

            if (bMultiSelectMode) {
                if (isContainInSelectedList(holder.fileID)) {
                    removeSelectedItem(holder.fileID);
                    if (isSelectedListEmpty()) {
                    }
                } else {
                    add2SelectedList(holder.fileID);
                    if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
                        mIsSelectAll = true;
                    }
                    mOptionMenuState = 1;
                    bMultiSelectMode = true;
                }

                // add to CheckItemarraylist
                ViewHolder currectHolder = new ViewHolder();
                currectHolder.type = mDataSourceType;
                Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,
                        Long.toString(holder.fileID));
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
                // End add

                mAdapter.setOptionMenuState(mOptionMenuState);
                onItemSelectedChange();
                changeMenuState();
            }

            // Returns true so the long press is consumed and no item click follows it.
            return true;
        }
    };

    // Handles the rename flow. Message 257 records whether a folder or a file was renamed,
    // defaulting to folder when the bundle lacks the key. Message 261 requeries, and the rename
    // toast picks its text from that flag and then leaves selection mode.
    @SuppressLint("HandlerLeak")
    private Handler mSkyDriveCommonHandler = new Handler() {

        @Override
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
                        showToast(R.string.folder_renamed, 0);
                    } else {
                        showToast(R.string.file_renamed, 0);
                    }
                    doCancel();
                    break;
                default:
                    break;
            }
        }
    };

    // Asks how a name clash during paste should be resolved. The chosen index from 0 to 3 goes
    // into Constants.PASTE_MODE, and doNewPaste is called again with the paste context saved in
    // onActivityResult. Constants.PausePosition gives the position of the clashing file in
    // mSelectedFileList.
    private void showPasteModeDialog() {
        final String[] items = { getString(R.string.copy_this_item),
                getString(R.string.copy_all_items),
                getString(R.string.replace_this_item),
                getString(R.string.replace_all_items)
        };
        ArrayList<String> list = DeleteDialog.getFilePathArrayFromID(
                getActivity(), mSelectedFileList, m_iFragmentType);
        // When fewer paths than ids come back, PausePosition empty strings are inserted at the
        // front. With PausePosition 2 and paths [a, b], the list becomes ["", "", a, b], so get(2)
        // returns a.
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
                // Stored globally so that the paste code can apply the chosen mode to the clashing
                // file, or to all remaining ones.
                Constants.PASTE_MODE = which;
                doNewPaste(mPasteIntent, mPasteFromSpinner, mPasteToSpinner, mSelectedFileList);
            }

        });
        // Cancel and the back key both reset PASTE_MODE to -1 and PausePosition to 0 and clear
        // mSelectedFileList, which drops the rest of the paste.
        dialog.setOnCancelListener(new Dialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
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
                // Returning false leaves the key to the dialog's default handling, so back still
                // cancels it after the reset.
                return false;
            }
        });

    }

    // Registered in onCreate and removed in onDestroy.
    private void registerSdcardReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: data URI. A filter with actions but no data scheme does
        // not match intents that have data, so without this line none of these actions would
        // arrive.
        filter.addDataScheme("file");
        getActivity().registerReceiver(mSDcardMonitor, filter);
    }

    private void unregisterSdcardReceiver() {
        getActivity().unregisterReceiver(mSDcardMonitor);
    }

    // After the base class clears the cursor, the adapter is told to redraw so no rows from the
    // old source remain on screen.
    protected void clearCursorAdapter() {
        super.clearCursorAdapter();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    // Uses LocalBroadcastManager, so only broadcasts sent inside this process reach
    // mDataSourceMonitor.
    private void regDataSourceChangedReceiver() {
        IntentFilter filter = new IntentFilter("SPINNER_ITEM_SELECTED_CHANGE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDataSourceMonitor, filter);
    }

    private void unregDataSourceChangedReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDataSourceMonitor);
    }
    
    // Runs the MediaStore query on a worker thread and delivers onQueryComplete on the thread that
    // created it, here the UI thread from onCreate.
    private final class QueryHandler extends AsyncQueryHandler {

        /**
         * Set by startQuery(boolean) and cleared by onBackPressed and onCustomPageSelected. When
         * true, a result also formats the search title and turns on name highlighting.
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
            // A result that arrives after the fragment has lost its activity is closed at once,
            // because no adapter will take it.
            if (getActivity() == null && cursor != null) {
                cursor.close();
            }
            if (getActivity() != null) {
                int iCurCount = 0;

                // For fragment type 5 the progress bar stays visible while the application still
                // needs an APK scan; every other type hides it as soon as any result arrives.
                if (m_iFragmentType == 5) {
                    if (mAP != null) {
                        if (!mAP.isNeedScanApk()) {
                            if (myPrgBar != null) {
                                myPrgBar.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                } else {
                    if (myPrgBar != null) {
                        myPrgBar.setVisibility(View.INVISIBLE);
                    }
                }

                if (cursor != null) {
                    iCurCount = cursor.getCount();
                    LogTool.d(TAG, "onQueryComplete count = " + iCurCount);
                }
                // changeCursor takes ownership and closes the previous cursor. When the fragment
                // is not added, the new cursor is closed here instead.
                if(isAdded()) {
                    mAdapter.changeCursor(cursor);
                    alignPosition();
                    if(isSearch) {
                        ((FileManagerMain) mActivity).formatSearchTitle(mAdapter.getCount(), strQuery);
                        mHighLightStrQuery = true;

                    } else {
                        mHighLightStrQuery = false;
                    }
                } else {
                   if (cursor != null) {
                       cursor.close();
                   }
                }
                // Check if count changed
                if (m_iMyItemsCount != iCurCount) {
                    m_iMyItemsCount = iCurCount;
                    postHandlerCheckItemTask();
                }
                
            }
        }

    }

    // Both a grid and a list are inflated and share one empty view. mViewMode 0 shows the list and
    // any other value the grid, and mCustView points at the visible one; adapter, listeners and
    // context menu are attached to that view only.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogTool.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.gridview_4x, null, false);

        View emptyView = view.findViewById(R.id.media_empty_content);
        mGridView = (GridView) view.findViewById(R.id.grid_view);
        mGridView.setLayoutParams(getGridViewLayoutParams(4));
        mGridView.setEmptyView(emptyView);
        mListView = (ListView) view.findViewById(R.id.list_view);
        mListView.setEmptyView(emptyView);

        if (mViewMode == 0) {
            mGridView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mCustView = mListView;
        } else {
            mGridView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mCustView = mGridView;
        }


        myPrgBar = (ProgressBar) view.findViewById(R.id.prgbar);
        ImageView emptyImage = (ImageView) view.findViewById(R.id.media_empty_image);
        TextView emptyText = (TextView) view.findViewById(R.id.media_empty_text);

        emptyImage.setImageResource(R.drawable.no_files);
        emptyText.setText(R.string.no_zip);

        mCustView.setAdapter(mAdapter);
        mCustView.setOnItemClickListener(mOnItemClickListener);
        mCustView.setOnItemLongClickListener(onItemLongClickListener);
        mCustView.setOnScrollListener(onScrollListener);

        registerForContextMenu(mCustView);

        // mFileOperator exists only after the view is created. Menu actions such as share,
        // compress and detail depend on it.
        mFileOperator = new FileOperator(getActivity());
        return view;
    }

    // onAttach has already set mSharedPFS, which initCustValues reads for the sort and view-mode
    // preferences.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogTool.d(TAG, "onCreate");
        // An IllegalStateException while reading the spinner is only logged, leaving the default
        // column and sort settings.
        try {
            int icurPos = SpinnerList.getCurrentSelection();
            initCustValues(icurPos);
        } catch (IllegalStateException e) {
            MyLog.custException(TAG, "", e);
        }
        if (savedInstanceState != null) {
            strWhere = savedInstanceState.getString("SAVED_QUERY");
            mOptionMenuState = savedInstanceState.getInt("SAVED_OPTION_STATE");
            m_iMyItemsCount = savedInstanceState.getInt("SAVED_ITEM_COUNT");
            // A saved selection is restored only when the saved storage root matches the current
            // spinner root; otherwise the checked ids may refer to another source, so the state
            // drops back to 0.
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
        // The query handler and adapter are created before the receivers are registered, because
        // both receivers call startQuery, which uses them.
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

        // Reports this fragment's index to the activity each time it resumes.
        countListener.onFragmentResume(this, mFragmentIndex);

    }

    @Override
    public void onDestroy() {        
        // Removes both receivers registered in onCreate; getActivity must still be non-null at
        // this point.
        unregisterSdcardReceiver();
        unregDataSourceChangedReceiver();

        super.onDestroy();
    }

    /**
     * called firstly when user enter Activity Fragment: attached ---> view
     * created ---> activity created ---> started ---> resumed
     */
    @Override
    public void onAttach(Activity activity) {
        // The arguments give the page index and the fragment type, which later picks thumbnail
        // decoding, progress bar and statistics behavior. The activity must implement
        // FragmentListener, or the cast throws ClassCastException.
        super.onAttach(activity);
        mActivity = activity;
        mAP = (FileManagerApp) activity.getApplication();
        Bundle bundle = getArguments();
        if (bundle != null) {
            mFragmentIndex = bundle.getInt("FRAGMENT_INDEX_KEY");
            m_iFragmentType = bundle.getInt("FRAGMENT_TYPE_KEY");
        }

        // The observer is built here with mCustomObserverHandler, and initCustContentObserver
        // registers it later.
        mCustomContentObserver = new MediaContentObserver(mCustomObserverHandler);
        mSharedPFS = PreferenceManager.getDefaultSharedPreferences(mActivity);
        ((FragmentListener) activity).onFragmentAttach(this, mFragmentIndex);
        countListener = (FragmentListener) activity;
        LogTool.d(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        LogTool.d(TAG, "onDetach");
        // Removes a pending checkItemRunnable so it does not run after the fragment has left its
        // activity.
        mUpdateContentHandler.removeCallbacks(checkItemRunnable);

        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogTool.d(TAG, "onDestroyView");
    }

    // Filters the list to one source folder, runs the query as a search and switches to state 2 so
    // back returns to the full list.
    public void DoSourceSearch(String source) {
        strWhere = getAppSourceDirQuery("", source);
        resetLoader(true);
        mOptionMenuState = 2;
        getActivity().invalidateOptionsMenu();
        mAdapter.notifyDataSetChanged();
    }

    // Builds the search selection in strWhere and also stores the keyword in strKeyWhere. The LIKE
    // clause matches anywhere in the full path, including folder names, and changeCursor then
    // keeps only rows whose file name contains the keyword. An empty keyword leaves strWhere as it
    // was but still runs as a search in state 2.
    public void DoSearch(String strQuery, Bundle bundle) {
        strKeyWhere = strQuery;
        String startdate = bundle.getString("startdate");
        String enddate = bundle.getString("enddate");
        long startsize = bundle.getLong("startsize", -1);
        long endsize = bundle.getLong("endsize", -1);
        String MODIFY_DATE = m_strQuery_MODIFY_DATE;
        String SIZE = m_strQuery_SIZE;

        if (!TextUtils.isEmpty(strQuery)) {
            MODIFY_DATE = m_strQuery_MODIFY_DATE;
            SIZE = m_strQuery_SIZE;
            // For these fragment types each date string loses its last three characters, so
            // 1500000000000 becomes 1500000000; MediaStore DATE_MODIFIED counts seconds.
            if (m_iFragmentType == 1 ||
                    m_iFragmentType == 3 ||
                    m_iFragmentType == 2 ||
                    m_iFragmentType == 4 ||
                    m_iFragmentType == 6) {
                if (!TextUtils.isEmpty(startdate)) {
                    startdate = startdate.substring(0, startdate.length() - 3);
                }
                if (!TextUtils.isEmpty(enddate)) {
                    enddate = enddate.substring(0, enddate.length() - 3);
                }
            }

            // The keyword passes through Utils.strQueryFilter before it enters the pattern. For
            // keyword abc and a 1024 minimum size the result is _data LIKE '%abc%' escape '\' and
            // _size >= 1024.
            strWhere = m_strQuery_DATA
                    + " LIKE '%"
                    + Utils.strQueryFilter(strQuery) + "%' escape '\\'";
            if (!TextUtils.isEmpty(startdate)) {
                String temp = strWhere;
                if (TextUtils.isEmpty(temp))
                    temp = "";
                strWhere = temp + " and " + MODIFY_DATE + " >= " + startdate;
            }
            if (!TextUtils.isEmpty(enddate)) {
                strWhere = strWhere + " and " + MODIFY_DATE + " <= " + enddate;
            }
            // -1 is the bundle default and means the size bound was not given.
            if (startsize != -1) {
                strWhere = strWhere + " and " + SIZE + " >= " + startsize;
            }
            if (endsize != -1) {
                strWhere = strWhere + " and " + SIZE + " <= " + endsize;
            }

        }
        resetLoader(true);
        mOptionMenuState = 2;
        getActivity().invalidateOptionsMenu();
        mAdapter.notifyDataSetChanged();
    }

    // Both overloads only start a query; the boolean one also marks the result as a search.
    private void resetLoader() {
        startQuery();
    }
    
    private void resetLoader(boolean isSearch) {
        startQuery(isSearch);
    }


    private void initCustContentObserver() {
        if (mCustomContentObserver != null && mActivity != null) {
            mActivity.getContentResolver().unregisterContentObserver(mCustomContentObserver);
            mActivity.getContentResolver().registerContentObserver(
                    Uri.parse("content://media/"), true,
                    mCustomContentObserver);
        }
    }

    // Sets up the query for the spinner item at the given position: the MediaStore Files external
    // URI, its column names, the query token, and the sort order and view mode read from
    // preferences under the zip keys.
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
        m_strQuery_TITLE = MediaStore.Audio.Media.TITLE;

        // The current value is passed in and returned unchanged when reflection fails, so an
        // earlier successful lookup survives a later failure.
        m_strQuery_FORMAT = initFileFormatValue(m_strQuery_FORMAT);
        QUERY_TOKEN = 39;

        m_strSortPrefsKey = "FRAGMENT_ZIP_SORT_PREFS_KEY";
        m_strViewModeKey = "FRAGMENT_ZIP_VIEWMODE_KEY";
        m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);
        mViewMode = mSharedPFS.getInt(m_strViewModeKey, 0);

        // With stored sort type 1, strOrder becomes _size DESC; with 0 it sorts by the audio TITLE
        // column in ascending order.
        switch (m_iSortType) {
            case 0:
                strOrder = m_strQuery_TITLE + " ASC";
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
        // Only runs when this fragment's data source type matches the selected spinner item;
        // otherwise the query is skipped and the list keeps its old cursor.
        if (mDataSourceType == SpinnerList.getCurrentSpinnerItemType()) {
            if (mCheckItemTask != null) {
                mCheckItemTask.cancel(true);
                mCheckItemTask = null;
            }
            // doCusShowHideQuery must run before doZipQuery, because doZipQuery decides on its
            // leading " AND " by whether strShowHide is empty.
            doCusShowHideQuery(getActivity());
            doZipQuery();
            // Any query still pending under the same token is cancelled so its result cannot
            // replace this newer one.
            mQueryHandler.cancelOperation(QUERY_TOKEN);
            LogTool.d(TAG, "strWhere + strShowHide + strZipWhere=" + strWhere + strShowHide
                    + strZipWhere);
            // The projection holds id, display name, MIME type and path, the four columns that
            // setLocalViewItem and getAllItemId read.
            mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI, new String[] {
                    m_strQuery_ID, m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE, m_strQuery_DATA
            }, strWhere + strShowHide + strZipWhere, null, strOrder);
        }
    }
    
    // Same query as startQuery but also sets the handler's search flag. A query still pending
    // under the token is not cancelled here.
    private void startQuery(boolean isSearch) {
        if (mDataSourceType == SpinnerList.getCurrentSpinnerItemType()) {
            if (mCheckItemTask != null) {
                mCheckItemTask.cancel(true);
                mCheckItemTask = null;
            }
            doCusShowHideQuery(getActivity());
            doZipQuery();
            mQueryHandler.setSearch(isSearch);
            LogTool.d(TAG, "strWhere + strShowHide + strZipWhere2=" + strWhere + strShowHide
                    + strZipWhere);
            mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI, new String[] {
                    m_strQuery_ID, m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE, m_strQuery_DATA
            }, strWhere + strShowHide + strZipWhere, null, strOrder);
        }
    }

    // Does nothing when no item is checked. Otherwise the check runs 200 ms later on
    // mUpdateContentHandler, and onDetach removes it.
    private void postHandlerCheckItemTask() {
        if (!isSelectedListEmpty()) {
            mUpdateContentHandler.postDelayed(checkItemRunnable,
                    200);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Result of the destination picker. The paste context and a copy of the selected ids
            // are saved before doCancel clears the selection, so showPasteModeDialog can resume
            // the paste later.
            case 1: {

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

                    // An empty app id means a local destination. For copy or move the spinner is
                    // first switched to the returned position (default 2), and the spinner item
                    // that is then current becomes the destination.
                    if (TextUtils.isEmpty(appid)) { // 判断是否是cloud或者其他
                        if ((mCopyState == CopyState.COPY)
                                || (mCopyState == CopyState.MOVE)) {
                            int pos = data.getIntExtra("FETCH_FOLDER_SPINNER_POSITION", 2);
                            filemanager.setCurrentSpinner(pos);
                        }
                        toSpinnerItem = SpinnerList.getCurrentSpinnerItem();
                        doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
                    }
                    else {
                        // With an app id the destination directory is opened first, and a move
                        // also shows the wait dialog.
                        if (mCopyState == CopyState.COPY) {
                            filemanager.openPasteDirectory(fromSpinnerItem,
                                    data, mCopyState, appid);
                        } else if (mCopyState == CopyState.MOVE) {
                            filemanager.openPasteDirectory(fromSpinnerItem,
                                    data, mCopyState, appid);
                            showWaitDialog();
                        }
                        
                        // Finds the spinner item with the returned app id. An entry with a null
                        // app id reached before a match ends the paste with an error toast: with
                        // items [A (null id), B ("x")] and appid "x", A stops the search.
                        List<SpinnerListItem> spinnerListItems = SpinnerList.getSpinnerListItems();
                        for (int i = 0; i < spinnerListItems.size(); i++) {
                            if (spinnerListItems.get(i).appid == null) {
                                ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
                                return;
                            }
                            if (spinnerListItems.get(i).appid.equals(appid)) { // 获到对应的数据
                                toSpinnerItem = spinnerListItems.get(i);
                                break;
                            }
                        }

                        doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
                    }

                } else {
                    doCancel();
                }
            }
                break;
            // Only an OK result whose action is ACTION_SEARCH is used; the keyword and the date
            // and size bounds come from the same extras bundle.
            case Constants.FIH_SEARCH_FILTER: {
                if ((resultCode == Activity.RESULT_OK) && Intent.ACTION_SEARCH.equals(data.getAction())) {
                    strQuery = data.getStringExtra("keywords");
                    DoSearch(strQuery, data.getExtras());
                    changeMenuState();
                }
            }
                break;
            // Returning from a multi-file share always leaves selection mode.
            case Constants.REQ_MULTI_SHARE: {
                doCancel();
            }
                break;
            default:
                break;
        }
    }

    // Handles the options and selection menus. When exactly one id is checked, mCurHolder and
    // mContextFile are rebuilt from it first, so every single-item action acts on that file.
    // Always returns false.
    public boolean myOptionsItemSelected(MenuItem item) {
        ViewHolder holder = new ViewHolder();
        holder.type = mDataSourceType;

        if (mCheckedItems != null && mCheckedItems.size() == 1) {
            Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,
                    Long.toString(mCheckedItems.get(0)));
            mCurHolder = getHolderFromUri(holder, currentUri, m_iFragmentType ,SpinnerList.getCurrentSpinnerItem());
            mContextFile = new File(getAbsolutePathFromUri(currentUri));
        }

        // The menu item id is recorded through Statistics before the action runs.
        Statistics.eventStatistics(getActivity(), item.getItemId(), Statistics.fihPageType[m_iFragmentType], -1);
        switch (item.getItemId()) {

            // With more than one checked item the shortcut is built from all their paths;
            // otherwise from mContextFile.
            case R.id.shortcut:
                if(mCheckedItems.size()>1){
                   ArrayList<String> fileListPath = DeleteDialog.getFilePathArrayFromID(getActivity(), mCheckedItems, m_iFragmentType);
                   addShortcut(SpinnerList.getCurrentSpinnerItem(), fileListPath, mCurHolder);
                }else{
                    addShortcut(SpinnerList.getCurrentSpinnerItem(), mContextFile, mCurHolder);
                }

                break;
            case R.id.about: {

                Intent about = new Intent();
                about.setClass(getActivity(), About.class);
                startActivity(about);
            }
                break;
            case R.id.refresh:
                resetLoader();
                break;

            case R.id.sort: {
                doSort();
            }
                break;
            // Reads the paths from the holder list, not from the ids. After select all, that list
            // is only complete once the worker thread has finished.
            case R.id.compress: {
                ArrayList<String> selectedFileList = new ArrayList<String>();
                if(mCheckItemViewHolderList != null && mCheckItemViewHolderList.size()>0 ){
                    for(int i = 0; i<mCheckItemViewHolderList.size();i++){
                        selectedFileList.add(mCheckItemViewHolderList.get(i).strPath);
                    }
                }
                doZip(selectedFileList);
                break;
            }
            case R.id.delete: {
                ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
                if (getActivity() != null) {
                    doDelete(IDList);
                }
                onItemSelectedChange();

            }
                break;
            // mCopyState is set before the picker opens because onActivityResult reads it to
            // choose the paste path.
            case R.id.move:
                mCopyState = CopyState.MOVE;
                selectPath(1, 2);
                break;
            // More than 500 checked items are refused with a toast that shows the count; one item
            // is sent with its MIME type, several by path.
            case R.id.share:
                if(mCheckedItems.size()>500){
                    Toast.makeText(getContext(), String.format(String.valueOf(getText(R.string.dialog_select_file_limitataion_description)),mCheckedItems.size()), Toast.LENGTH_LONG).show();
                }else if(mCheckedItems != null){
                    if (mCheckedItems.size() > 1) {
                        ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(
                                getActivity(), mCheckedItems, m_iFragmentType);
                        mFileOperator.sendFile(fileListArray, this);
                    } else {
                        mFileOperator.sendFile(mContextFile, mCurHolder.mimeType, this);
                    }
                }
                break;
            case R.id.list_grid_switcher:
                switchViewMode(null);
                break;
            case R.id.select_item:
                bMultiSelectMode = true;
                mOptionMenuState = 1;
                ((CustomAdapter) mCustView.getAdapter()).setOptionMenuState(mOptionMenuState);
                if (getActivity() != null) {
                    ((FileManagerMain) getActivity()).updateSelectionText(mCheckedItems.size());
                }
                ((FileManagerMain) getActivity()).refreshOptionsMenu();
				
                break;

            case R.id.search:
                doSearch();
                break;

            // Flips the stored show-hidden preference and requeries. The options menu is redrawn
            // 500 ms later.
            case R.id.show_hide:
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
                break;

            // Leaves search results: clears both filters, returns to state 0 and reloads the full
            // list.
            case R.id.btn_search_back: {
                mOptionMenuState = 0;
                strWhere = "";
                strKeyWhere = "";
                resetLoader();
                getActivity().invalidateOptionsMenu();
                mAdapter.notifyDataSetChanged();
            }
                break;

  
             case R.id.select_all:
                   selectAll();
                break;
            case R.id.copy:
                mCopyState = CopyState.COPY;
                selectPath(1, 1);
                break;
            case R.id.menu_cancel: {
                doCancel();
                Statistics.pageEnd(getActivity(), "file_select_view", 0x8a);
                Statistics.pageStatistics(getActivity(), Statistics.customType[m_iFragmentType],
                        Statistics.fihPageType[m_iFragmentType]);
            }
                break;
            // doCancel clears the selection and doSelectItemMode re-enters selection mode, so the
            // user stays in that mode with nothing checked.
            case R.id.unselect_all:
                doCancel();
                doSelectItemMode();
                break;
            case R.id.remove_from_my_favorite:
            {
                SpinnerListItem curitem = SpinnerList.getCurrentSpinnerItem();
                // A copy of the holder list is handed to the favorites worker, so the worker's
                // list is separate from the fragment's own list.
                ArrayList<ViewHolder> holderlist = new ArrayList<ViewHolder>(mCheckItemViewHolderList);
                if(mFileOperator!= null){
                    mFileOperator.FavoriteOpeCusRemoveThread(holderlist, curitem, getActivity(), mUpdateContentHandler);
                }
                doCancel();
                
            }
                break;
            case R.id.add_to_my_favorite:
            {
                SpinnerListItem getCurrentItem = SpinnerList.getCurrentSpinnerItem();
                if(getCurrentItem != null){
                    ArrayList<ViewHolder> holderlist = new ArrayList<ViewHolder>(mCheckItemViewHolderList);
                    if(mFileOperator!= null){
                        mFileOperator.FavoriteOpeCusAddThread(holderlist, getCurrentItem, getActivity(), mUpdateContentHandler);
                    }
                    
                }
                doCancel();
            }
                break;
            // Acts on mContextFile, which is set only when exactly one item is checked.
            case R.id.uncompress: {
                doUnzip(mContextFile);
            }
                break;
            case R.id.rename: {
                SpinnerListItem spitem = SpinnerList.getCurrentSpinnerItem();
                if (getActivity() != null) {
                    doRename(getActivity(), mCurHolder, mSkyDriveCommonHandler, spitem);
                }

            }
                break;
            case R.id.detail: {
                mFileOperator.getDetails(mContextFile, mCurHolder.mimeType);
                doCancel();
            }
                break;
            // Shows the wait dialog and leaves selection mode.
            case R.id.sharelink:
            {
                 showWaitDialog();                 
                 doCancel();
            }
             break;
            default:
                break;
        }

        return false;
    }

    // Returns true when the activity may handle back itself and false when this fragment consumed
    // it. In state 1 back leaves selection; in state 2 it clears the search, unless the activity's
    // source mode is 3; in state 0 it never consumes back.
    public boolean onBackPressed() {
        boolean isExited = true;

        if (mOptionMenuState == 1) {
            String curPageID = null;
            short fihcurpageid = 132;
            // Leaving selection returns to search results (state 2) when a filter is active, and
            // to the plain list otherwise.
            if (TextUtils.isEmpty(strWhere)) {
                mOptionMenuState = 0;
            } else {
                mOptionMenuState = 2;
                ((FileManagerMain) getActivity()).mIsSelectAll = false;
            }
            if (getActivity() != null
                    && mOptionMenuState == 2) {
                ((FileManagerMain) mActivity).formatSearchTitle(
                        mAdapter.getCount(), strQuery);
            }
            doCancel();
            ((CustomAdapter) mCustView.getAdapter()).setOptionMenuState(mOptionMenuState);

            curPageID = null;
            fihcurpageid = 132;
            Statistics.pageEnd(getActivity(), "file_select_view", 0x8a);
            switch (m_iFragmentType) {
                case 6:
                    curPageID = "file_list_zip_view";
                    fihcurpageid = 0x8c;
                    break;
                default:
                    break;
            }
            if (curPageID != null) {
                Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
            }
            isExited = false;
        } else if (mOptionMenuState == 2) {
            // In source mode 3 the search state is kept and back goes to the activity.
            boolean mainIsolation = ((FileManagerMain) getActivity()).getSourceMode() == 3;
            if (mainIsolation) {
                isExited = true;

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
                isExited = false;
            }
        }

        return isExited;
    }

    // The stored value is read again first, so choosing the current sort type does nothing. A new
    // type is saved, strOrder is rebuilt and the list requeried; for example, choosing 3 sorts by
    // MIME type in ascending order.
    private void setSortType(int iSortType) {
        m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);
        if (m_iSortType != iSortType) {
            m_iSortType = iSortType;
            SharedPreferences.Editor editor = mSharedPFS.edit();
            editor.putInt(m_strSortPrefsKey, m_iSortType);
            editor.commit();

            switch (m_iSortType) {
                case 0:
                    strOrder = m_strQuery_TITLE + " ASC";
                    break;
                case 1:
                    strOrder = m_strQuery_SIZE + " DESC";
                    break;
                case 2:
                    strOrder =  m_strQuery_MODIFY_DATE + " DESC";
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
    }

    @Override
    protected void switchViewMode(LinearLayout ll) {
        super.switchViewModeMain(ll);

        // The base class swaps mCustView between grid and list, so the adapter and all three
        // listeners must be attached again to the newly visible view.
        mCustView.setAdapter(mAdapter);
        mCustView.setOnItemClickListener(mOnItemClickListener);
        mCustView.setOnItemLongClickListener(onItemLongClickListener);
        mCustView.setOnScrollListener(onScrollListener);
        mAdapter.notifyDataSetChanged();
    }

    // DeleteDialog asks for confirmation and reports the outcome through mUpdateContentHandler.
    private void doDelete(List<Long> IDs) {
        // Local delete.
        DeleteDialog deleteDialog = new DeleteDialog();
        deleteDialog.addCustomDeleteDialog(mActivity, this, IDs, mFileOperator, mUpdateContentHandler,m_iFragmentType );
    }

    // On returning to this page the keyword filter and search flag are cleared before the requery.
    // strWhere itself is kept.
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

    // Adapter over the inherited mCursor, showing grid or list rows depending on mViewMode.
    // getItem and getItemId both return the position, so ids for selection are read from the
    // cursor instead.
    private class CustomAdapter extends BaseAdapter {

        private int mCount;
        private LayoutInflater mInflater;
        private Context mContext;

        public CustomAdapter(Context cxt) {
            // Rows are inflated with a fixed light theme, independent of the activity's theme.
            Context context = new ContextThemeWrapper(cxt, R.style.Theme_DeviceDefault_Light);
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Writes the fragment's mOptionMenuState and redraws, so every visible row shows or hides
         * its checkbox.
         */
        public void setOptionMenuState(int OptionMenuState) {
            mOptionMenuState = OptionMenuState;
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
         * Walks the whole cursor collecting the id column and then moves back to the original
         * position so row binding is not disturbed. An empty cursor gives an empty list.
         */
        public ArrayList<Long> getAllItemId() {
            ArrayList<Long> ids = new ArrayList<Long>();
            if (mCursor != null) {
                int iCurPostion = mCursor.getPosition();

                final int iColumnIndex = mCursor.getColumnIndex(m_strQuery_ID);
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
         * The same cursor passed twice is ignored. The old cursor is always closed.
         */
        public void changeCursor(Cursor cursor) {
            if (cursor != mCursor) {
                if (mCursor != null) {
                    mCursor.close();
                }
                mCursor = cursor;
                // matrixCursorFromCursor closes the raw cursor, so with a keyword set mCursor
                // becomes the filtered in-memory copy.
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
            v.setImageResource(mViewMode == 1 ?
                    R.drawable.ic_type_zip : R.drawable.ic_type_zip_l);
        }

        /**
         * Binds a row, then shows a thumbnail from the memory cache, keyed by path, modification
         * time and length, so a changed file misses the cache. On a miss an idle list starts a
         * one-row decode task, and a scrolling list only shows the default icon.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
            // A set FILEMANAGER_PREFS_DB_CHANGE_KEY flag is cleared once and cancels the
            // selection, since the checked ids may no longer match the database.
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
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder != null) {
                if (!TextUtils.isEmpty(holder.strPath)) {
                    File curFile = new File(holder.strPath);
                    final Bitmap cacheBmp = mAP.getBitmapFromMemCache(holder.strPath,
                            curFile.lastModified(), curFile.length());
                    if (cacheBmp != null) {
                        holder.image.setImageBitmap(cacheBmp);
                    } else if (m_iMyViewState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // This single-row task is created with false, so a newer scroll task does
                        // not stop it.
                        setDefaultImage(holder.image);

                        ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
                        list.add(holder);
                        new DecodeBitmapThread(getActivity(), list, false).executeOnExecutor(
                                AsyncTask.SERIAL_EXECUTOR);
                    } else {
                        setDefaultImage(holder.image);
                    }
                }
            }

            return view;
        }

        /**
         * Grid rows reuse the holder stored as the view's tag. Grid holders have no time or size
         * views, which is why setLocalViewItem null-checks them.
         */
        private View getGridView(int position, View convertView, ViewGroup parent) {
            final Cursor cursor = mCursor;
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.chinaui_fragment_grid_item_4x, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.icon);
                holder.check = (CheckBox) convertView.findViewById(R.id.check_icon);
                holder.checkBox_deco_normal_layer = (RelativeLayout) convertView.findViewById(R.id.check_box_decoration_normal_layer);
                holder.checkBox_deco_selected_layer = (RelativeLayout) convertView.findViewById(R.id.check_box_decoration_selected_layer);
                holder.title = (TextView) convertView.findViewById(R.id.name);
                holder.iconVolumeG = (ImageView) convertView.findViewById(R.id.icon_volume_g);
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
         * List rows are inflated into the parent without attaching; a new holder is created only
         * when no view is recycled.
         */
        private View getListView(int position, View convertView, ViewGroup parent) {
            final Cursor cursor = mCursor;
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
         * Fills the holder from the cursor row at the given position. When moveToPosition fails,
         * the recycled view keeps its old content.
         */
        private void setLocalViewItem(ViewHolder holder, final int position, Cursor cursor) {
            if (cursor.moveToPosition(position)) {
                int dataIdx = cursor.getColumnIndex(m_strQuery_DATA);

                File curFile = new File(cursor.getString(dataIdx));
                curFile.getName();
                int idIdx = cursor.getColumnIndex(m_strQuery_ID);

                // Every row is marked as home storage, whatever the spinner source is.
                holder.type = StorageType.TYPE_HOME;
                holder.title.setText(mHighLightStrQuery ? fillColor(curFile.getName(), strQuery)
                        : curFile.getName());


                holder.uri = Uri.withAppendedPath(m_uriQuery_URI,
                        Long.toString(cursor.getLong(idIdx)));
                holder.position = position;

                holder.fileID = cursor.getLong(cursor
                        .getColumnIndex(m_strQuery_ID));
                holder.mimeType = cursor.getString(cursor.getColumnIndex(m_strQuery_MIME_TYPE));
                // An empty MIME type from MediaStore is replaced by one guessed from the file
                // path.
                if (TextUtils.isEmpty(holder.mimeType))
                    holder.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromPath(curFile.getAbsolutePath());
                holder.strPath = cursor.getString(cursor.getColumnIndex(m_strQuery_DATA));
                File file = new File(holder.strPath);
                if (holder.time != null) {
                    holder.time.setText(Utils.getFileModifyTime(getActivity(), file.getPath()));
                }
                if (holder.fileSize != null) {
                    holder.fileSize.setText(Utils.formatSize(file.length(), getContext()));
                }
                updateMultiSelectModeViewholder(holder);

                // In selection mode the checkbox replaces the size text.
                if (mOptionMenuState == 1) {
                    holder.check.setVisibility(View.VISIBLE);
                    if (holder.fileSize != null) {
                        holder.fileSize.setVisibility(View.GONE);
                    }
                } else {
                    holder.check.setVisibility(View.GONE);
                    if (holder.fileSize != null) {
                        holder.fileSize.setVisibility(View.VISIBLE);
                    }
                }

                // The id is stored on the checkbox because the listener created for this binding
                // may outlive the recycled holder.
                holder.check.setTag(Long.valueOf(holder.fileID));
                // A checkbox click toggles the item like a tap in selection mode. Unchecking the
                // last item ends the selection statistics page, and the first check made outside
                // state 1 starts it.
                holder.check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox check = (CheckBox) v;

                        assert (check != null && check.getTag() != null);

                        long fileId = ((Long) check.getTag()).longValue();
                        String curPageID = null;
                        short fihcurpageid = 132;
                        if (isContainInSelectedList(fileId)) {
                            removeSelectedItem(fileId);

                            if (isSelectedListEmpty()) {
                                Statistics.pageEnd(getActivity(), "file_select_view",
                                        0x8a);
                                switch (m_iFragmentType) {
                                    case 6:
                                        curPageID = "file_list_zip_view";
                                        fihcurpageid = 0x8c;
                                        break;
                                    default:
                                        break;
                                }
                                if (curPageID != null) {
                                    Statistics.pageStatistics(getActivity(), curPageID,
                                            fihcurpageid);
                                }
                            }
                        }

                        else {
                            add2SelectedList(fileId);
                            if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
                                mIsSelectAll = true;
                            }
                            if (mOptionMenuState != 1) {
                                curPageID = null;
                                fihcurpageid = 132;
                                switch (m_iFragmentType) {
                                    case 6:
                                        curPageID = "file_list_zip_view";
                                        fihcurpageid = 0x8c;
                                        break;
                                    default:
                                        break;
                                }
                                if (curPageID != null) {
                                    Statistics.pageEnd(getActivity(),
                                            curPageID, fihcurpageid);
                                }
                                Statistics.pageStatistics(getActivity(),
                                        "file_select_view", 0x8a);
                            }
                            mOptionMenuState = 1;
                            bMultiSelectMode = true;
                        }

                        // begin
                        ViewHolder currectHolder = new ViewHolder();
                        // The holder list is toggled with a holder rebuilt from the URI, so it
                        // matches what the item click listeners add.
                        currectHolder.type = mDataSourceType;
                        Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,
                                Long.toString(holder.fileID));
                        currectHolder = getHolderFromUri(currectHolder, currentUri, m_iFragmentType ,SpinnerList.getCurrentSpinnerItem());
                        if (isContainInSelectedViewHolderList(currectHolder)) {
                            removeSelectedViewHolderItem(currectHolder);
                        } else {
                            add2SelectedViewHolderList(currectHolder);
                            if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
                                mIsSelectAll = true;
                            }
                        }
                        // end
                        mActivity.invalidateOptionsMenu();
                        mAdapter.notifyDataSetChanged();

                        onItemSelectedChange();

                        changeMenuState();
                    }
                });

                // Only grid rows have this icon, and it is always hidden here.
                if (holder.iconVolumeG != null) {
                    holder.iconVolumeG.setVisibility(View.GONE);
                }
            }

        }
    }

    // Decodes thumbnails for a list of holders in the background, publishing each index as its
    // bitmap is ready so onProgressUpdate can set it on the UI thread. The loop stops when the
    // pager moves to another page, the list starts scrolling, or a newer stoppable task replaces
    // mGlobalTaskID.
    private class DecodeBitmapThread extends AsyncTask<Void, Integer, Void> {

        FileManagerApp mAP;
        Context mContext;
        ArrayList<ViewHolder> mHolderList;
        Bitmap[] mBitmap;
        private int mCurFragmentIndex;

        // For list view need stop task.
        private boolean mIsNeedStop;
        /**
         * Current time at creation, used as the task id when stopping is enabled.
         */
        private long myTaskID;

        public DecodeBitmapThread(Activity activity, ArrayList<ViewHolder> holders, boolean isNeedStop) {
            mContext = activity.getApplicationContext();
            mHolderList = holders;
            mAP = (FileManagerApp) activity.getApplication();
            mBitmap = new Bitmap[mHolderList.size()];
            mCurFragmentIndex = FileManagerMain.getCurPageIndex();

            mIsNeedStop = isNeedStop;
            // Writing mGlobalTaskID makes older stoppable tasks quit: task A with id 1000 stops at
            // its next check once task B sets 1200.
            if (mIsNeedStop) {
                myTaskID = System.currentTimeMillis();
                mGlobalTaskID = myTaskID;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            for (int i = 0; i < mHolderList.size(); i++) {
                final String currentpath =  mHolderList.get(i).strPath;
                // Checked before each item, so a task started on another page or during a fling
                // stops within one item.
                if (FileManagerMain.getCurPageIndex() != mCurFragmentIndex
                        || m_iMyViewState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        || (mIsNeedStop && mGlobalTaskID != myTaskID)) {
                    break;
                }
                ViewHolder holder = mHolderList.get(i);
                if (holder.strPath != null) {
                    File tmpFile = new File(holder.strPath);
                    if (tmpFile.exists()) {
                        // Cache lookups are keyed by path, modification time and length. A decoded
                        // bitmap is stored so later rows and later scrolls hit the memory cache.
                        Bitmap bitmap = mAP.getBitmapFromCache(holder.strPath,
                                tmpFile.lastModified(), tmpFile.length());
                        if (bitmap == null) {
                            bitmap = Utils.getDocsThumbnial(getActivity(), holder.strPath, holder.mimeType,0);
                            if (bitmap != null) {
                                mAP.AddBitmap2Cache(holder.strPath, bitmap, tmpFile.lastModified(), tmpFile.length());
                            }
                        }
                        
                        // The path read at the start of the iteration is compared with the
                        // holder's path now, because the holder may have been rebound to another
                        // row while decoding.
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
            // updategridicon
            if (mBitmap[values[0]] != null) {
                // Rows carry their holder as the view tag. If no view still carries this holder,
                // the row has scrolled away and the bitmap is not set.
                View view = getMyView().findViewWithTag(mHolderList.get(values[0]));
                if (view != null) {
                    mHolderList.get(values[0]).image.setImageBitmap(mBitmap[values[0]]);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Releases the bitmaps and holders once the task ends.
            mBitmap = null;
            mHolderList = null;
        }
    }
    // Adds the zip conditions: the format column must differ from 12289, and the text from
    // Utils.zipQueryWhere follows the opening parenthesis.
    private void doZipQuery() {
        // With no other clause the fragment starts with the format column; otherwise it begins
        // with " AND ". For example, an empty strWhere and strShowHide give format != 12289 AND (
        // ... as the whole selection.
        if (TextUtils.isEmpty(strWhere) && TextUtils.isEmpty(strShowHide)) {
            strZipWhere = m_strQuery_FORMAT + " != "
                    + 12289
                    + " AND ( " + Utils.zipQueryWhere();
        } else {
            strZipWhere = " AND "
                    + m_strQuery_FORMAT
                    + " != "
                    + 12289
                    + " AND ( " + Utils.zipQueryWhere();
        }
    }

    // Opens the file in another app and records the access in the frequency database. From API 24
    // file URIs cannot be handed to other apps, so a FileProvider content URI is used; older
    // versions use the MediaStore URI. A null MIME type makes toLowerCase throw, which the caller
    // turns into a toast.
    private void viewItem(ViewHolder holder) {
        ArrayList<ViewHolder> mViewHolderList = new ArrayList<ViewHolder>();
        mViewHolderList.add(holder);
        File file = new File(holder.strPath);
        FrequenceDBUtil.Frequence.updateFrequence(getActivity(), file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (holder.strPath != null) {
            if (CDAUtils.getAndroidSDKVerdion() >= 24){ // N(24)
                Uri targetUri = FileProvider.getUriForFile(getActivity(), FileOperator.getFileProviderAuthority(getActivity()), file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(targetUri, holder.mimeType.toLowerCase());
                // Grant access to the content URI to every activity that can handle the intent.
                List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(intent, 64);
                // Read and write access to the content URI is granted to every package whose
                // activity resolved the intent.
                for (ResolveInfo resolveInfo : resInfos) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, targetUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                            |Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }else{
                intent.setDataAndType(holder.uri, holder.mimeType.toLowerCase());

            }
            startActivity(intent);
            // When the app shortcut option is enabled in resources, the opened file is added to
            // the recent-files shortcut.
            if (getResources().getBoolean(R.bool.config_enableAppShortCut)) {
                AppShortCutManager
                        .getInstance(getContext())
                        .updateRecentFile(file.getName(), intent);
            }
        }
    }

    // Leaves selection mode. Without a search filter it returns to state 0 and records the page
    // switch in statistics; with one it goes to state 2.
    private void clearOptionStatus() {
        bMultiSelectMode = false;
        clearSelectedList();
        if (strWhere != null && TextUtils.isEmpty(strWhere)) {
            mOptionMenuState = 0;
            String curPageID = null;
            short fihcurpageid = 132;
            Statistics.pageEnd(getActivity(), "file_select_view", 0x8a);
            switch (m_iFragmentType) {
                case 6:
                    curPageID = "file_list_zip_view";
                    fihcurpageid = 0x8c;
                    break;
                default:
                    break;
            }
            if (curPageID != null) {
                Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
            }
        } else {
            mOptionMenuState = 2;
        }
    }

    // The base class cancels the selection; the redraw hides the checkboxes.
    public void doCancel() {
        super.doCancel();
        mAdapter.notifyDataSetChanged();
    }

    // Pastes the selected ids according to mCopyState. DOWNLOAD downloads to the picked path, and
    // MOVE and COPY use the destination spinner item to choose between a DocumentFile tree and a
    // plain path. Any other state shows an error toast.
    private void doNewPaste(Intent result, SpinnerListItem fromSpinnerItem, SpinnerListItem toSpinnerItem,
            List<Long> selectedFileList) {
        Uri uri = null;
        String toPath = null;
        switch (mCopyState) {
            case DOWNLOAD:
                uri = (Uri) result.getParcelableExtra("DOWNLOAD_PATH");
                toPath = uri.getPath();
                doDownloadAsync(toPath, fromSpinnerItem, selectedFileList);
                doCancel();
                break;
            case MOVE:
                uri = (Uri) result.getParcelableExtra("DOWNLOAD_PATH");

                // USB or OTG storage is detected from the destination's description.
                // Constants.mOTGPermission then decides between DocumentFile access through the
                // tree URI and plain file paths.
                if (toSpinnerItem.description != null
                        && (toSpinnerItem.description.toLowerCase().contains("usb")
                                || toSpinnerItem.description.contains(FileManagerApp.mFrameworkOTGstr))) {
                    if (uri != null) {
                        if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE) {
                            if (getActivity() != null) {
                                toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                                DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
                                // Tells the paste whether the source files must be deleted through
                                // an SD card URI after moving.
                                boolean isNeedDelSdCardFile = FileOperator.getIsNeedSdCardUri(fromSpinnerItem);
                                doLocalPaste(toPath, pickedDir, isNeedDelSdCardFile, true, selectedFileList,
                                        mUpdateContentHandler, fromSpinnerItem, toSpinnerItem);
                            }
                        } else if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
                            toPath = uri.getPath();
                            doLocalPaste(toPath, true, selectedFileList, mUpdateContentHandler, fromSpinnerItem,
                                    toSpinnerItem);
                        }
                    } else {
                        Toast.makeText(mActivity, R.string.fih_file_browser_uri_null,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (uri != null) {
                        toPath = uri.getPath();
                        doLocalPaste(toPath, true, selectedFileList, mUpdateContentHandler, fromSpinnerItem,
                                toSpinnerItem);
                    } else {
                        Toast.makeText(mActivity, R.string.fih_file_browser_uri_null,
                                Toast.LENGTH_SHORT).show();
                    }
                }

                // Only MOVE leaves selection mode here; COPY leaves the selection in place.
                clearOptionStatus();
                break;
            case COPY:

                uri = (Uri) result.getParcelableExtra("DOWNLOAD_PATH");
                if (toSpinnerItem.description != null
                        && (toSpinnerItem.description.toLowerCase().contains("usb")
                                || toSpinnerItem.description.contains(FileManagerApp.mFrameworkOTGstr))) {
                    if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
                        toPath = uri.getPath();
                        doLocalPaste(toPath, false, selectedFileList, mUpdateContentHandler, fromSpinnerItem,
                                toSpinnerItem);
                    } else if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE) {
                        toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
                        doLocalPaste(toPath, pickedDir, false, false, selectedFileList, mUpdateContentHandler,
                                fromSpinnerItem, toSpinnerItem);
                    }
                } else if (uri != null) {
                    toPath = uri.getPath();
                    doLocalPaste(toPath, false, selectedFileList, mUpdateContentHandler, fromSpinnerItem,
                            toSpinnerItem);
                } else {
                    Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
                doCancel();
                break;
        }
    }

    // Runs on a plain thread because the cloud service call is blocking. The ids are copied into a
    // long array for the call. DOWNLOAD_FINISH is sent even after a RemoteException, so the UI
    // always leaves selection mode.
    private void doDownloadAsync(final String toPath, final SpinnerListItem fromSpinnerItem,
            final List<Long> selectedFileList) {
        new Thread() {
            public void run() {
                long[] transformedList = new long[selectedFileList.size()];
                for (int i = 0; i < selectedFileList.size(); i++) {
                    transformedList[i] = selectedFileList.get(i);
                }
                try {
                    Log.e("dev_user", "doDownloadAsync appid="+fromSpinnerItem.appid);
                    new CloudServiceProxy(getActivity().getApplicationContext()).reqDownloadMultiFiles(
                            fromSpinnerItem.appid, transformedList,
                            toPath, true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    ToastUtil.showToast(FileManagerApp.getApp(), R.string.fih_file_browser_error_gen_operation);
                }
                mUpdateContentHandler.sendEmptyMessage(Constants.FRAGMENT_MSG_DOWNLOAD_FINISH);
            };
        }.start();
    }

    // Shows the wait dialog and, when no select-all worker is running, starts one. While a worker
    // is running, a second call only shows the dialog again.
    public void selectAll() {
        showWaitDialog();
        if (QueryViewHolderListThread == null) {
            // The cursor and the selection lists belong to the UI thread, so the ids are read
            // here. The worker only builds the holders.
            addList2SelectedList(mAdapter.getAllItemId());
            QueryViewHolderListThread = new Thread(QueryViewHolderListRunnable);
            QueryViewHolderListThread.start();
        }
    }

    // Builds the holder list off the UI thread and then posts FILEMANAGER_QUERY_HOLDER_LIST, which
    // QueryViewHolderListHandler uses to reset the thread field and finish select all.
    Runnable QueryViewHolderListRunnable = new Runnable() {

        @Override
        public void run() {
            // With long running api call;
              SelectAllViewHolderList(mCheckedItems);
            Message msg = new Message();
            msg.what = Constants.FILEMANAGER_QUERY_HOLDER_LIST;
            QueryViewHolderListHandler.sendMessage(msg);
        }

    };

    // Rebuilds mCheckItemViewHolderList from the given ids. A null or empty list leaves it
    // unchanged, and the first id whose holder cannot be resolved stops the loop, leaving the ids
    // before it.
    protected void SelectAllViewHolderList(List<Long> mCheckedItems) {
        if (mCheckedItems != null && mCheckedItems.size() > 0) {
            mCheckItemViewHolderList.clear();
            for (int i = 0; i < mCheckedItems.size(); i++) {
                ViewHolder holder = new ViewHolder();
                holder.type = mDataSourceType;
                holder.mAppID = SpinnerList.getCurrentSpinnerItem().appid;
                holder.fileID = mCheckedItems.get(i);
               Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,
                        Long.toString(mCheckedItems.get(i)));
  				holder = getHolderFromUri(holder, currentUri, m_iFragmentType ,SpinnerList.getCurrentSpinnerItem());
                if (holder == null) {
                    return;
                }
                mCheckItemViewHolderList.add(holder);
            }
        }

    }

    @Override
    public void doSelectAll() {
        super.doSelectAll();
    }

    protected Handler QueryViewHolderListHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.FILEMANAGER_QUERY_HOLDER_LIST:
                {
					// Cleared first so a later select all can start a new worker even when this
					// fragment is no longer current.
					QueryViewHolderListThread = null;
					if (null != getActivity()) {
						Fragment fragment = ((FileManagerMain) getActivity()).getCurrentFragment();
						// The select-all steps finish only if this fragment is still the current
						// page; when the activity is gone, an aborted toast is shown.
						if (null != fragment && fragment instanceof ZipFragment) {
							if (getSelectedSize() > 0) {
							   mAdapter.notifyDataSetChanged();
							}
							doSelectAll();
						}
					} else {
						Log.d(TAG, "ZipFragment getActivity is null!");
						Toast.makeText(
								FileManagerApp.getApp()
										.getApplicationContext(),
								R.string.fih_file_browser_operation_aborted,
								Toast.LENGTH_SHORT).show();
					}
					}
                    break;
                default:
                    break;
            }
        }

    };

    // Filters a cursor in memory to the rows whose name, from Utils.getNameFromPath on the DATA
    // column, contains the keyword. Both are upper-cased with Locale.US, so "zip" matches "ZIP".
    // Every column is copied as a string. The input cursor is always closed, and after an
    // exception the rows collected so far are returned.
    public MatrixCursor matrixCursorFromCursor(Cursor cursor, String keyword) {
        if (cursor == null) {
            return null;
        }
        // A fixed locale keeps the case comparison independent of the device language.
        keyword = keyword.toUpperCase(Locale.US);
        String[] columnNames = cursor.getColumnNames();
        if (columnNames == null) {
            columnNames = new String[] {};
        }
        MatrixCursor newCursor = new MatrixCursor(columnNames);
        int numColumns = cursor.getColumnCount();
        String data = null;
        String[] rowdata = new String[numColumns];
        try {
            // Rewinding to -1 lets the loop visit the first row even if the cursor was already
            // moved.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                data = cursor.getString(cursor.getColumnIndex(m_strQuery_DATA));
                if (Utils.getNameFromPath(data).toUpperCase(Locale.US).contains(keyword)) {
                    for (int i = 0; i < numColumns; ++i) {
                        rowdata[i] = cursor.getString(i);
                    }
                    newCursor.addRow(rowdata);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (DEBUG)
                Log.d(TAG, "zip cursor exception!");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return newCursor;
    }

    // Reads the FORMAT constant of MediaStore.Files.FileColumns by reflection. It is static, so
    // get ignores its argument. On any failure the input value is returned unchanged.
    private String initFileFormatValue(String format) {
        try {
            Field filed = MediaStore.Files.FileColumns.class.getDeclaredField("FORMAT");
            format = (String) filed.get(MediaStore.Files.FileColumns.class);
        } catch (NoSuchFieldException e) {
            if (DEBUG)
                Log.d(TAG, "FORMAT Columns Exception: " + e);
        } catch (IllegalArgumentException e) {
            if (DEBUG)
                Log.d(TAG, "FORMAT Columns Exception: " + e);
        } catch (IllegalAccessException e) {
            if (DEBUG)
                Log.d(TAG, "FORMAT Columns Exception: " + e);
        }
        return format;
    }


    // Fills the popup menu for the current state: the normal menu in state 0, an empty selection
    // menu or the selection menu in state 1, and nothing in state 2. MenuHelper then adjusts the
    // items for states 0 and 1.
    public void initPopupMenu(android.widget.PopupMenu popup) {
        popup.getMenu().clear();

		Menu menu= popup.getMenu();
        if(mOptionMenuState== 0){

            popup.getMenuInflater().inflate(R.menu.fragment_option_menu, menu);
        }else if(1 == mOptionMenuState){
            
            if(mCheckedItems != null){
                if(mCheckedItems.size() == 0){
                    popup.getMenuInflater().inflate(R.menu.select_mode_nothing, menu);
                }else if(mCheckedItems.size() == 0 && mIsSelectAll){
                    popup.getMenuInflater().inflate(R.menu.select_mode_nothing, menu);
                }else{
                    popup.getMenuInflater().inflate(R.menu.selection_option_menu, menu);
                }
            }
        }else if(2 == mOptionMenuState){
            popup.getMenu().clear();
        }
        
        LogTool.d(TAG, "myPrepareOptionsMenu");
        
        if (mOptionMenuState == 0) {
            MenuHelper.NoSelectMode_Local_Others(getActivity(), menu, mViewMode);
        } else if (mOptionMenuState == 1) {
            MenuHelper.SelectMode_Local_zip(getActivity(), menu, mIsSelectAll,
                    mCheckedItems, mCheckItemViewHolderList);
        }
    }
    
    // Same as the copy menu action: marks the state and opens the destination picker.
    public void copyFile() {

        mCopyState = CopyState.COPY;
        selectPath(1, 1);
    }

    // Shows the compress dialog for the given paths. The password fields stay hidden until the
    // password box is checked, and the positive button runs mFileOperator.zip with the password,
    // or with null when no password was asked for.
    public void doZip(ArrayList<String> files) {
        Context ctx;

        // From API 21 the dialog uses the app's own theme; older versions take the action bar's
        // themed context and force the light device theme.
        if (CDAUtils.getAndroidSDKVerdion() >= 21) {
            ctx = new ContextThemeWrapper(getActivity(), R.style.InLifeTheme);
        } else {
            ctx = getActivity().getActionBar().getThemedContext();
            ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
        }

        View view = View
                .inflate(ctx, R.layout.zip_dialog, null);
        final CheckBox check_btn = (CheckBox) view
                .findViewById(R.id.compass_btn);
        final EditText pw = (EditText) view
                .findViewById(R.id.compass_pw);
        final EditText pw_again = (EditText) view
                .findViewById(R.id.compass_pw_again);
        ArrayList<String> zipfiles = files;
        pw.setVisibility(View.GONE);
        pw_again.setVisibility(View.GONE);

        pw.setTypeface(Typeface.DEFAULT);
        pw.setTransformationMethod(new PasswordTransformationMethod());

        pw_again.setTypeface(Typeface.DEFAULT);
        pw_again.setTransformationMethod(new PasswordTransformationMethod());

        final CheckBox show_pw = (CheckBox) view
                .findViewById(R.id.compass_show_pw);
        final Dialog zip_pw = new AlertDialog.Builder(ctx)
                .setTitle(R.string.fih_file_browser_compress_title)
                .setView(view)
                .setPositiveButton(R.string.fih_file_browser_compressbtn_txt, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        InputMethodManager inputMethodManager = (InputMethodManager) mActivity
                                .getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.
                                hideSoftInputFromWindow(pw.getWindowToken(), 0);

                        String password = null;
                        String passwordagain = null;
                        if (check_btn.isChecked()) {
                            password = pw.getText().toString();
                            passwordagain = pw_again.getText().toString();
                        }
                        // A password is used only when both fields match. A mismatch shows an
                        // error and calls show(dialog) instead of dismiss(dialog), so the user can
                        // correct it.
                        if (password != null) {
                            if (password != null && !password.equals(passwordagain)) {
                                ToastUtil.showToast(mActivity, R.string.compress_pw_errorlog);
                                show(dialog);
                            } else {
                                mFileOperator.zip(zipfiles, password, mUpdateContentHandler);
                                dismiss(dialog);
                            }
                        } else {
                            mFileOperator.zip(zipfiles, password, mUpdateContentHandler);
                            dismiss(dialog);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                        dismiss(dialog);
                    }
                }).create();
        // Back dismisses the dialog and consumes the key. Touching outside does not close it.
        zip_pw.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog,
                    int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss(dialog);
                    return true;
                }
                return false;
            }

        });
        zip_pw.setCanceledOnTouchOutside(false);

        zip_pw.show();

        // Checking the box hides the box itself and shows both fields and the show-password
        // toggle. The positive button stays disabled while the first field is empty.
        check_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
        InputMethodManager inputMethodManager = (InputMethodManager) mActivity
                                .getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (check_btn.isChecked()) {
                    LogTool.d(TAG, "Password dialog is visible.");
                    check_btn.setVisibility(View.GONE);
                    pw.setVisibility(View.VISIBLE);
                    pw.requestFocus();
                    show_pw.setVisibility(View.VISIBLE);
        inputMethodManager.
                                showSoftInput(pw, 0);
                    if(pw.getText().length() == 0){
                        ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                    else{
                        ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                    pw_again.setVisibility(View.VISIBLE);
                } else {
                    pw.setVisibility(View.GONE);
                    pw_again.setVisibility(View.GONE);
                    LogTool.d(TAG, "Password dialog is gone.");
                    inputMethodManager.
                            hideSoftInputFromWindow(pw.getWindowToken(), 0);
                    ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });

        // Enables the positive button only while both fields hold non-blank text. Each deletion
        // inside afterTextChanged triggers the watcher again, so a text of only blanks is removed
        // one character at a time.
        pw.addTextChangedListener(new TextWatcher() {
           @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                              }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

          @Override
          public void afterTextChanged(Editable s) {
              if(s.length() == 0){
                  ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
              }else if(s.toString().trim().length() == 0){
                  s.delete(0,1);
                  ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
              }else{
                  if(pw_again.getText().toString().trim().length() > 0){
                      ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                  }else{
                      ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                  }
                  // When trimming changes the length, the last character is removed. Typing "ab "
                  // therefore drops the trailing space, and "ab" remains.
                  if(s.toString().trim().length() != s.length()){
                      int pos = s.length()-1;
                      s.delete(pos, pos+1);
                  }
              }
           }
           });
        // Same rules as the first field, with the roles of the two fields swapped.
        pw_again.addTextChangedListener(new TextWatcher() {
            @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }

        @Override
        public void afterTextChanged(Editable s) {
            if(s.length() == 0){
                    ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }else if(s.toString().trim().length() == 0){
                s.delete(0,1);
                ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }else{
                if(pw.getText().toString().trim().length() > 0){
                    ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }else{
                    ((AlertDialog)zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
                if(s.toString().trim().length() != s.length()){
                    int pos = s.length()-1;
                    s.delete(pos, pos+1);
                }
            }
        }
         });
        // Shows or hides both fields' text together.
        show_pw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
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
    
    // Applies the MenuHelper rules for states 0 and 1 to the activity's options menu, as
    // initPopupMenu does for the popup.
    public void initOptionMenu(Menu menu) {
        if (mOptionMenuState == 0) {
            MenuHelper.NoSelectMode_Local_Others(getActivity(), menu, mViewMode);
        } else if (mOptionMenuState == 1) {
            MenuHelper.SelectMode_Local_zip(getActivity(), menu, mIsSelectAll,
                    mCheckedItems, mCheckItemViewHolderList);
        }
    }

    // Uncompresses a regular file by its extension, compared without case: .rar and unencrypted
    // .zip go straight to mFileOperator.unzip, encrypted .zip first asks for a password, and other
    // extensions are only logged.
    private void doUnzip(final File file) {
        if (!file.isFile()) {
            return;
        }
        final String path = file.getAbsolutePath();
        final String extension;
        // The extension is taken from the last dot in the whole path. "/a/b.ZIP" yields ".ZIP",
        // which is accepted; "/a.b/file" yields ".b/file", which is logged as unsupported.
        final int dotIndex = path.lastIndexOf('.');
        if (dotIndex >= 0) {
            extension = path.substring(dotIndex, path.length());
        } else {
            return;
        }

        if (".rar".equalsIgnoreCase(extension)) {
            mFileOperator.unzip(file, null, mUpdateContentHandler, null,
                    ZipHelper.UnCompressType.NORMAL);
        } else if (".zip".equalsIgnoreCase(extension)) {
            try {
                // zip4j reads the headers here to learn whether the archive is encrypted. A
                // damaged file throws ZipException before any dialog is shown.
                ZipFile zipFile = new ZipFile(path);
                boolean isNeedPassword = zipFile.isEncrypted();
                if (isNeedPassword) {

                    Context ctx = new ContextThemeWrapper(getActivity(), R.style.Theme_DeviceDefault_Light);

                    View view = View.inflate(ctx,
                            R.layout.unzip_dialog, null);
                    final EditText pw = (EditText) view
                            .findViewById(R.id.uncompass_pw);
                    final File Unzipfile = file;
                    Dialog zip_pw = new AlertDialog.Builder(ctx)
                            .setTitle(getString(R.string.fih_file_browser_uncompress_title))
                            .setView(view)
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            dismiss(dialog);
                                        }
                                    })
                            .setPositiveButton(R.string.fih_file_browser_uncompressbtn_txt,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {

                                            InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getApplicationContext().
                                                getSystemService(Context.
                                                        INPUT_METHOD_SERVICE);
                                            inputMethodManager.
                                            hideSoftInputFromWindow(pw.getWindowToken(), 0);

                                            // The password is passed as typed; a wrong password is
                                            // handled by the unzip operation, not by this dialog.
                                            String password = pw.getText()
                                                    .toString();
                                            mFileOperator.unzip(Unzipfile,
                                                    password,
                                                    mUpdateContentHandler, null, ZipHelper.UnCompressType.NORMAL);

                                        }
                                    })
                            .setOnKeyListener(new DialogInterface.OnKeyListener() {

                                @Override
                                public boolean onKey(DialogInterface dialog,
                                        int keyCode, KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        dismiss(dialog);
                                        return true;
                                    }
                                    return false;
                                }

                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dismiss(dialog);
                                }

                            })
                            .create();

                    zip_pw.show();
                    // Keeps the password free of blanks in the same way as the compress dialog,
                    // clearing the hint once the field is empty or blank.
                    pw.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence s,
                                int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s,
                                int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (s.length() == 0) {
                                pw.setHint(null);
                            } else if (s.toString().trim().length() == 0) {
                                s.delete(0, 1);
                                pw.setHint(null);
                            } else if (s.toString().trim().length() != s.length()) {
                                int pos = s.length() - 1;
                                s.delete(pos, pos + 1);
                            }
                        }
                    });
                } else {
                    mFileOperator.unzip(file, null, mUpdateContentHandler, null,
                            ZipHelper.UnCompressType.NORMAL);
                }
            } catch (ZipException e) {
                MyLog.custException(TAG, "", e);
                Log.e(TAG, "ZipException-unzip_error: " + e.getMessage());
                // String.valueOf turns a null message into the text "null", so indexOf cannot
                // throw. Only the missing headers case shows the invalid file toast; other
                // ZipExceptions are only logged.
                if (String.valueOf(e.getMessage()).indexOf("zip headers not found") != -1) {
                    LogTool.e(TAG, "invalid compressed file");
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.fih_file_browser_error_invalid_compress_file,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                // Any other failure while opening the archive shows a general error toast when the
                // activity is still present.
                MyLog.custException(TAG, "", e);
                Log.e(TAG, "Exception-unzip_error: " + e.getMessage());
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.fih_file_browser_error_gen_operation,
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Log.e(TAG, "Unsupport file format");
        }
    }

    // Shows the sort dialog with the current choice marked and returns to state 0. Fragment type 5
    // offers three choices and every other type four, the fourth being sort by type.
    @Override
    public void doSort() {
        mOptionMenuState = 0;
        String[] items;
        if (m_iFragmentType == 5) {
            items = new String[]{getString(R.string.fih_file_browser_sort_name_menu_txt),
                    getString(R.string.fih_file_browser_sort_size_menu_txt),
                    getString(R.string.sort_lastmodify)
            };
        } 
        else {
            items = new String[]{getString(R.string.fih_file_browser_sort_name_menu_txt),
                    getString(R.string.fih_file_browser_sort_size_menu_txt),
                    getString(R.string.sort_lastmodify),
                    getString(R.string.fih_file_browser_sort_type_menu_txt)
                };
        }
        
        SortDialog sortDialog = new SortDialog(mActivity);
        sortDialog.addSortDialog(getString(R.string.sort_label), items, m_iSortType, mSortHandler);
    }

    // The search filter screen reports back to onActivityResult under FIH_SEARCH_FILTER.
    @Override
    public void doSearch() {
        Intent searchFilter = new Intent (getActivity().getApplicationContext(), FileSearchFilter.class);
        searchFilter.putExtra("IS_FROM_CUSTOMFRAGMENT", true);
        startActivityForResult(searchFilter, Constants.FIH_SEARCH_FILTER);
    }
    // Shares the checked files directly. More than 500 items are refused with a toast. For one
    // item the holder and file are resolved from its id first, so the MIME type is known.
    public void doShare(){
        if(mCheckedItems.size()>500){
            Toast.makeText(getContext(), String.format(String.valueOf(getText(R.string.dialog_select_file_limitataion_description)),mCheckedItems.size()), Toast.LENGTH_LONG).show();
            return;
        }
        if(mCheckedItems != null && !mCheckedItems.isEmpty()){
            if (mCheckedItems.size() > 1) {
                ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(
                        getActivity(), mCheckedItems, m_iFragmentType);
                mFileOperator.sendFile(fileListArray, this);
            } else {
                Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,
                        Long.toString(mCheckedItems.get(0)));
                mContextFile = new File(getAbsolutePathFromUri(currentUri));
                ViewHolder holder = new ViewHolder();
                holder.type = mDataSourceType;
                mCurHolder = getHolderFromUri(holder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
                mFileOperator.sendFile(mContextFile, mCurHolder.mimeType, this);
            }
        }
    }
    // Marks a move and opens the destination picker, the same as the move menu action.
    public void doMoveFile(){
        mCopyState = CopyState.MOVE;
        selectPath(1, 2);
    }
    // Copies the checked ids before the delete dialog starts, so later changes to the selection do
    // not affect the dialog.
    public void doDeleteFile(){
        ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
        if (getActivity() != null) {
            doDelete(IDList);
        }
        onItemSelectedChange();
    }
    // Enters selection mode with the current count shown and hides the activity's other menu items
    // through setMenuAllGone.
    public void doSelectItemMode(){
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

}
