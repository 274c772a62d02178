/*
 * Lists the device's external-storage videos from the MediaStore as a list or a grid, and lets the
 * user sort, search and select them, then share, copy, move, delete, zip, favourite, rename or
 * download them. Queries run through QueryHandler, an AsyncQueryHandler whose completion hands the
 * cursor to CustomAdapter, which binds each row from the cursor and from the file on disk and
 * loads thumbnails with Glide. File operations and dialogs report back as messages to
 * mUpdateContentHandler, which leaves selection mode and restarts the query, while
 * mCustomObserverHandler folds bursts of media-store changes into one refresh. onAttach must run
 * before onCreate because initCustValues reads the preferences it opens, and startQuery relies on
 * the URI, column names and sort order that initCustValues sets. Two broadcast receivers,
 * registered in onCreate and released in onDestroy, restart the query when storage or the selected
 * data source changes.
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
import android.media.MediaMetadataRetriever;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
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
import com.melrolia.filemanager.util.MusicUtils;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// Custom Fragment
@SuppressLint({ "HandlerLeak", "NewApi" })
public class VideoFragment extends CustomFragment {

    private static final boolean DEBUG = true;
    private static final String TAG = "VideoFragment";

    private static final int REQUEST_CODE_RINGTONE_PICK_CONTACT = 0;
    // The file behind the single checked item. myOptionsItemSelected and doShare rebuild it from
    // the item's content URI, and it is then used for sharing, shortcuts and details; until then
    // it holds an empty path.
    private File mContextFile = new File("");
    // Sort code shared with the sort dialog: 0 name ascending, 1 size descending, 2 modification
    // date descending, 3 MIME type ascending. 2 is also the default when no preference is stored.
    private int m_iSortType = 2;
    // Preference key for the sort code. initCustValues replaces it with the video key, so this
    // starting value is read only if a sort happens before that.
    private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
    // Keyword from the last search filter result; it feeds the search title and the highlighting
    // of row titles.
    private String strQuery;
    // Static, so every instance shares it. onQueryComplete sets it true after a search query and
    // false after any other, and setLocalViewItem then colours the matching part of each title.
    private static boolean mHighLightStrQuery;
    // ORDER BY clause passed to every query, rebuilt from m_iSortType by initCustValues and
    // setSortType.
    private String strOrder = "";
    private CustomAdapter mAdapter;
    // Holder for the item a single-item action works on: the first long-pressed item when nothing
    // was checked, or a holder rebuilt from the only checked ID.
    private CustomFragment.ViewHolder mCurHolder = null;
    private String mAppID = "";
    private QueryHandler mQueryHandler;
    // Time in milliseconds of the last normal tap, paired with mOldView to drop quick repeated
    // taps on the same row.
    private long mOldTime = 0;
    private View mOldView = null;
    // Whether the pending path pick is for a copy or a move; set before selectPath and read when
    // the picker returns and when message 0 arrives.
    private CopyState mCopyState = CopyState.NORMAL;
    private Toast mNoPermissionToast = null;
    private ProgressBar myPrgBar;

    // Receives the messages of the MediaContentObserver built in onAttach and registered in
    // initCustContentObserver. Message 8704 cancels any pending 2201 and queues a new one 1000 ms
    // later, so changes at 0, 300 and 700 ms lead to a single query at about 1700 ms.
    @SuppressLint("HandlerLeak")
    private Handler mCustomObserverHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            FileManagerMain fileManager = (FileManagerMain) getActivity();
            // Messages that arrive while another fragment is on top are dropped, including a
            // queued 2201, so a change seen while hidden does not trigger a query here.
            if (fileManager == null || !fileManager.isFragmentTopView(VideoFragment.this)) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
            case 8704:
                // media content changed: coalesce into one delayed refresh
                removeMessages(2201);
                sendEmptyMessageDelayed(2201, 1000);
                break;
            case 2201:
                LogTool.d(TAG, "MSG_MEDIA_CONTENT_CHANGED_FINISH");
                if (VideoFragment.this.getActivity() != null) {
                    resetLoader();
                }
                break;
            default:
                break;
            }
        }
    };

    // The sort dialog sends the picked row index as msg.what. Because the item arrays in doSort
    // are ordered like the sort codes, that index can go straight to setSortType before the choice
    // is recorded for statistics.
    private Handler mSortHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            setSortType(msg.what);
            Statistics.eventStatistics(getActivity(), R.id.sort_img, Statistics.fihPageType[m_iFragmentType], msg.what);
        }

    };

    // Main sink for the results of file operations, dialogs, zip, favourites and the download
    // thread. The Handler is bound to the looper of the thread that creates the fragment, so its
    // cases may touch views. Most finishing cases leave selection mode and clear the selection.
    // With no filter active they go back to state 0 with a new query; otherwise they go to state 2
    // to keep the search results.
    private Handler mUpdateContentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
                // The message object carries the name of a newly created file, stored in
                // FileListFragment's static field. A pending copy or move then switches the
                // spinner to the destination (position 0 if the extra is missing) and opens that
                // directory.
                if (msg.obj != null)
                    FileListFragment.mNewFileName = msg.obj.toString();
                if (mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE) {
                    String appid = mPasteIntent.getStringExtra("FETCH_FOLDER_APPID_KEY");
                    int pos = mPasteIntent.getIntExtra("FETCH_FOLDER_SPINNER_POSITION", 0);
                    if (getActivity() != null) {
                        ((FileManagerMain) getActivity()).setCurrentSpinner(pos);
                        ((FileManagerMain) getActivity()).openPasteDirectory(mPasteFromSpinner, mPasteIntent, mCopyState,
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
            // Unlike the delete case below, a null strWhere here counts as an active filter and
            // leads to state 2, because the null check comes before isEmpty.
            case 16:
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
            // TextUtils.isEmpty treats null as empty, so here a null filter also returns to state
            // 0 and requeries. onItemSelectedChange and doCancel then refresh the selection count
            // and the menu.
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
                doCancel();
                break;
            case Constants.FRAGMENT_MSG_REFRESH:
                if (getActivity() != null) {
                    startQuery();
                }
                break;
            // A finished paste only leaves selection mode; it neither dismisses the loader dialog
            // nor starts a query.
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
            // Same steps as a finished download, followed by doCancel to reset the selection state
            // kept in the base class.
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
                Toast.makeText(mActivity, R.string.fih_file_browser_move_fail, Toast.LENGTH_SHORT).show();
                break;
            case Constants.MSG_SHOW_MOVE_SUCCESS_TOAST:
                Toast.makeText(mActivity, R.string.fih_file_browser_move_success, Toast.LENGTH_SHORT).show();
                break;
            case Constants.MSG_SHOW_COPYING_TOAST:
                Toast.makeText(mActivity, R.string.fih_file_browser_copy_upload, Toast.LENGTH_LONG).show();
                doCancel();
                break;
            // Follows the same path as a finished delete, except that the wait dialog is dismissed
            // after the query has been started.
            case 8718:
                bMultiSelectMode = false;
                clearSelectedList();
                mAdapter.notifyDataSetChanged();
                if (TextUtils.isEmpty(strWhere)) {
                    mOptionMenuState = 0;
                    startQuery();
                } else {
                    mOptionMenuState = 2;
                }
                dissmissWaitDialog();
                onItemSelectedChange();
                doCancel();
                break;
            // With nothing checked but a current holder, only that holder's file ID is deleted.
            // Otherwise the checked IDs are copied into a new list so doCloudDelete gets a list of
            // its own.
            case Constants.FRAGMENT_MSG_CLOUD_DELETE_CONFIRM_OK:
                if (isSelectedListEmpty() && mCurHolder != null) {
                    ArrayList<Long> IDs = new ArrayList<Long>();
                    IDs.add((long) mCurHolder.fileID);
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
            case Constants.MSG_PASTE_SAME_FILE:
                // The dialog reads strings and resources from the fragment, which throws
                // IllegalStateException when the fragment is no longer attached; the exception is
                // logged so the handler keeps working.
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

    // Any storage mount, unmount, removal, eject, or media-scanner start or finish restarts the
    // query, so the list matches what is mounted.
    private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startQuery();
        }
    };

    // Local broadcast sent when the user picks another spinner entry. The position extra is
    // checked against the spinner range: with 4 entries, an extra of 7 or -1 falls back to the
    // current selection. When extras exist but lack the key, getInt returns 0, so entry 0 is used.
    private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null) { // CustFragment has been destroyed when
                                         // received DataSource Broadcast!!
                LogTool.e(TAG, "CustFragment has been destroyed when received DataSource Broadcast!!");
            } else {
                int curPos = 0;
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    curPos = extras.getInt("SPINNERLIST_CUR_POSITION");
                    if (curPos < 0 || curPos >= SpinnerList.getCount())
                        curPos = SpinnerList.getCurrentSelection();
                } else {
                    curPos = SpinnerList.getCurrentSelection();
                }
                final int spinnerPos = curPos;
                getActivity().runOnUiThread(new Runnable() {
                    // initCustValues sets mDataSourceType from the new entry before startQuery
                    // runs, and startQuery only queries when that type equals the current spinner
                    // item's type. The old cursor is cleared first so rows of the previous source
                    // are not shown while loading.
                    public void run() {
                        initCustValues(spinnerPos);
                        clearOptionStatusStorageChanged(); // Clear before reset
                                                           // loader
                        clearCursorAdapter();
                        startQuery(); // Restart loader
                        if (getActivity() != null) {
                            ((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
                            getActivity().invalidateOptionsMenu();
                        }
                    }
                });
            }
        }

    };

    // The stored value, not the field, is compared with the choice, so picking the sort already
    // saved does nothing. Otherwise the code is saved with a synchronous commit, the ORDER BY
    // clause is rebuilt and the query restarted. For example, picking 1 gives SIZE DESC, and any
    // code outside 0 to 3 falls back to date descending.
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
                strOrder = m_strQuery_MIME_TYPE + " ASC";
                break;
            default:
                strOrder = m_strQuery_MODIFY_DATE + " DESC";
                break;
            }
            resetLoader();
        }
    }

    private void regDataSourceChangedReceiver() {
        // Registered with LocalBroadcastManager, so only broadcasts sent inside the app through
        // the same manager reach it.
        IntentFilter filter = new IntentFilter("SPINNER_ITEM_SELECTED_CHANGE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDataSourceMonitor, filter);
    }

    private void unregDataSourceChangedReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDataSourceMonitor);
    }

    private void registerSdcardReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // The media broadcasts carry a file: URI as data, and an intent with data only matches a
        // filter that declares a matching scheme. Without this line none of the actions would be
        // delivered.
        filter.addDataScheme("file");
        getActivity().registerReceiver(mSDcardMonitor, filter);
    }

    private void unregisterSdcardReceiver() {
        // Must pair with registerSdcardReceiver; it runs in onDestroy while getActivity() still
        // returns the activity.
        getActivity().unregisterReceiver(mSDcardMonitor);
    }

    @Override
    protected void clearCursorAdapter() {
        super.clearCursorAdapter();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout holds a grid and a list that share one empty view. Only the one chosen by
        // mViewMode is shown (0 list, anything else grid), and mCustView points to it, so every
        // later adapter and listener call goes through the visible view.
        View view = inflater.inflate(R.layout.gridview_3x, null, false);
        View emptyView = view.findViewById(R.id.media_empty_content);
        mGridView = (GridView) view.findViewById(R.id.grid_view);
        // When the computed gap for three columns is under 12, the grid gets fixed 6-pixel margins
        // on the sides and top; otherwise the base class supplies layout params for three columns.
        if (Utils.getGridViewColumnGap(getContext(), 3) < 12) {
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            fl.setMargins(6, 6, 6, 0);
            mGridView.setLayoutParams(fl);
        } else {
            mGridView.setLayoutParams(getGridViewLayoutParams(3));
        }

        mGridView.setEmptyView(emptyView);

        mListView = (ListView) view.findViewById(R.id.list_view);
        mListView.setEmptyView(emptyView);

        if (mViewMode == 0) {
            mGridView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mCustView = mListView;
        } else {
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                // In portrait each grid column is half the screen width plus 2 pixels, e.g. 542
                // pixels on a 1080-pixel-wide screen.
                mGridView.setColumnWidth(Utils.getScreenPxWidth(getActivity()) / 2 + 2);
            }
            mGridView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mCustView = mGridView;
        }

        myPrgBar = (ProgressBar) view.findViewById(R.id.prgbar);
        ImageView emptyImage = (ImageView) view.findViewById(R.id.media_empty_image);
        TextView emptyText = (TextView) view.findViewById(R.id.media_empty_text);
        emptyImage.setImageResource(R.drawable.no_videos);
        emptyText.setText(R.string.no_videos);

        // The same adapter instance serves both the list and the grid, so switching view mode only
        // needs to reattach it.
        mCustView.setAdapter(mAdapter);
        mCustView.setOnItemClickListener(mOnItemClickListener);
        mCustView.setOnItemLongClickListener(onItemLongClickListener);
        mCustView.setOnScrollListener(onScrollListener);
        registerForContextMenu(mCustView);

        // The FileOperator is bound to the current activity and used for sharing, zipping, details
        // and favourites.
        mFileOperator = new FileOperator(getActivity());

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Relies on mSharedPFS, which onAttach opened. An IllegalStateException while reading the
        // spinner is logged, and creation goes on with the field defaults.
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

            // A saved selection is restored only when the saved root equals the current spinner
            // root. For any other source the IDs would not match, so the state falls back to 0.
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
        // The query handler and the adapter exist only from here on, so startQuery and adapter
        // calls need onCreate to have run.
        mQueryHandler = new QueryHandler(mActivity);
        mAdapter = new CustomAdapter(mActivity);
        // Both receivers are registered here and released in onDestroy, so they stay active while
        // the fragment's view is destroyed and recreated.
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
        // Tells the activity this page is visible again, passing the index read from the arguments
        // in onAttach.
        countListener.onFragmentResume(this, mFragmentIndex);
    }

    @Override
    public void onDestroy() {
        unregisterSdcardReceiver();
        unregDataSourceChangedReceiver();
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {

        // Runs before onCreate and sets up what onCreate needs: the activity, the application, the
        // fragment index and type from the arguments, the preferences used by initCustValues, and
        // the media observer wrapping mCustomObserverHandler. The activity must implement
        // FragmentListener, or the cast throws ClassCastException.
        super.onAttach(activity);
        mActivity = activity;
        mAP = (FileManagerApp) activity.getApplication();
        Bundle bundle = getArguments();
        if (bundle != null) {
            mFragmentIndex = bundle.getInt("FRAGMENT_INDEX_KEY");
            m_iFragmentType = bundle.getInt("FRAGMENT_TYPE_KEY");

        }

        mCustomContentObserver = new MediaContentObserver(mCustomObserverHandler);
        mSharedPFS = PreferenceManager.getDefaultSharedPreferences(mActivity);
        ((FragmentListener) activity).onFragmentAttach(VideoFragment.this, mFragmentIndex);
        countListener = (FragmentListener) activity;
        LogTool.d(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        LogTool.d(TAG, "onDetach");
        // Removes a pending checkItemRunnable posted by postHandlerCheckItemTask, so it cannot run
        // after the fragment has left its activity.
        mUpdateContentHandler.removeCallbacks(checkItemRunnable);
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogTool.d(TAG, "onDestroyView");
    }

    public void DoSourceSearch(String source) {
        // Filters the list by the folder query the base class builds for the given source, reloads
        // in search mode and switches to menu state 2.
        strWhere = getAppSourceDirQuery("", source);
        resetLoader(true);
        mOptionMenuState = 2;
        getActivity().invalidateOptionsMenu();
        mAdapter.notifyDataSetChanged();
    }

    public void DoSearch(String strQuery, Bundle bundle) {
        // Builds strWhere from the keyword and optional bounds, reloads in search mode and shows
        // state 2. A size bound of -1 means no bound. An empty keyword leaves strWhere as it was,
        // so the reload only re-runs the current filter as a search.
        String startdate = bundle.getString("startdate");
        String enddate = bundle.getString("enddate");
        long startsize = bundle.getLong("startsize", -1);
        long endsize = bundle.getLong("endsize", -1);
        if (!TextUtils.isEmpty(strQuery)) {
            final String MODIFY_DATE = m_strQuery_MODIFY_DATE;
            final String SIZE = m_strQuery_SIZE;

            // The last three characters of each date string are cut, so "1500000000123" becomes
            // "1500000000"; MediaStore keeps DATE_MODIFIED in seconds.
            if (!TextUtils.isEmpty(startdate))
                startdate = startdate.substring(0, startdate.length() - 3);
            if (!TextUtils.isEmpty(enddate))
                enddate = enddate.substring(0, enddate.length() - 3);

            // The keyword goes through Utils.strQueryFilter and is matched with LIKE and a
            // backslash escape. The keyword "cat" with a minimum size of 1024 gives _display_name
            // LIKE '%cat%' escape '\' and _size >= 1024.
            strWhere = m_strQuery_DISPLAY_NAME + " LIKE '%"
                    + Utils.strQueryFilter(strQuery) + "%' escape '\\'";
            if (!TextUtils.isEmpty(startdate))
                strWhere += " and " + MODIFY_DATE + " >= " + startdate;

            if (!TextUtils.isEmpty(enddate))
                strWhere += " and " + MODIFY_DATE + " <= " + enddate;

            if (startsize != -1)
                strWhere += " and " + SIZE + " >= " + startsize;

            if (endsize != -1)
                strWhere += " and " + SIZE + " <= " + endsize;
        }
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

    private void initCustContentObserver() {
        // Unregistering before registering keeps a single registration however often
        // initCustValues runs (in onCreate and on every data-source broadcast).
        // notifyForDescendants set to true makes changes to single-item URIs count too.
        if (mCustomContentObserver != null) {
            if (mActivity != null) {
                mActivity.getContentResolver().unregisterContentObserver(mCustomContentObserver);
                mActivity.getContentResolver().registerContentObserver(m_uriQuery_URI, true, mCustomContentObserver);
            }
        }
    }

    private void initCustValues(int iCurSpinnerPos) {
        // Points the fragment at the MediaStore's external video table whatever the spinner entry
        // is, and loads the video sort code and view mode from preferences. With nothing saved,
        // the sort code is 2 (date descending) and the view mode 0 (list). QUERY_TOKEN identifies
        // this fragment's query so a newer one can cancel the pending one.
        SpinnerListItem item = SpinnerList.getSpinnerListItem(iCurSpinnerPos);
        mDataSourceType = item.type;
        mCurSpinnerListItem = item;

        m_uriQuery_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        m_strQuery_ID = MediaStore.Video.Media._ID;
        m_strQuery_DISPLAY_NAME = MediaStore.Video.Media.DISPLAY_NAME;
        m_strQuery_MIME_TYPE = MediaStore.Video.Media.MIME_TYPE;
        m_strQuery_DATA = MediaStore.Video.Media.DATA;
        m_strQuery_SIZE = MediaStore.Video.Media.SIZE;
        m_strQuery_Duration = MediaStore.Video.Media.DURATION;
        m_strQuery_MODIFY_DATE = MediaStore.Video.Media.DATE_MODIFIED;

        QUERY_TOKEN = 0x24;
        m_strSortPrefsKey = "FRAGMENT_VIDEO_SORT_PREFS_KEY";
        m_strViewModeKey = "FRAGMENT_VIDEO_VIEWMODE_KEY";

        m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);
        mViewMode = mSharedPFS.getInt(m_strViewModeKey, 0);
        switch (m_iSortType) {
        case 0:
            strOrder = MediaStore.Video.Media.DISPLAY_NAME + " ASC";
            break;
        case 1:
            strOrder = MediaStore.Video.Media.SIZE + " DESC";
            break;
        case 2:
            strOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";
            break;
        case 3:
            strOrder = MediaStore.Video.Media.MIME_TYPE + " ASC";
            break;
        default:
            strOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";
            break;
        }
        initCustContentObserver();
    }

    @Override
    public void startQuery() {
        // Queries only when this fragment's source type matches the current spinner entry. Any
        // running check-item task is cancelled, the hidden-file clause is rebuilt, and a pending
        // query with the same token is cancelled so only the newest result reaches
        // onQueryComplete. The selection is strWhere with strShowHide appended. Size and date are
        // not queried because rows read them from the file.
        if (mDataSourceType == SpinnerList.getCurrentSpinnerItemType()) {
            if (mCheckItemTask != null) {
                mCheckItemTask.cancel(true);
                mCheckItemTask = null;
            }
            mCurSpinnerListItem = SpinnerList.getCurrentSpinnerItem();
            doCusShowHideQuery(getActivity());
            mQueryHandler.cancelOperation(QUERY_TOKEN);
            mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI, new String[] { m_strQuery_ID,
                    m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE, m_strQuery_DATA, m_strQuery_Duration }, strWhere
                    + strShowHide, null, strOrder);
        }
    }

    private void startQuery(boolean isSearch) {
        // Same as startQuery but sets the search flag first. The plain version keeps whatever flag
        // was last set, which is why onBackPressed clears it before reloading.
        if (mDataSourceType == SpinnerList.getCurrentSpinnerItemType()) {
            if (mCheckItemTask != null) {
                mCheckItemTask.cancel(true);
                mCheckItemTask = null;
            }
            mCurSpinnerListItem = SpinnerList.getCurrentSpinnerItem();
            doCusShowHideQuery(getActivity());
            mQueryHandler.cancelOperation(QUERY_TOKEN);
            mQueryHandler.setSearch(isSearch);
            mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI, new String[] { m_strQuery_ID,
                    m_strQuery_DISPLAY_NAME, m_strQuery_MIME_TYPE, m_strQuery_DATA, m_strQuery_Duration }, strWhere
                    + strShowHide, null, strOrder);
        }
    }

    private void postHandlerCheckItemTask() {
        // Only when something is selected, checkItemRunnable is posted 200 ms later on
        // mUpdateContentHandler; onDetach removes it.
        if (!isSelectedListEmpty()) {
            mUpdateContentHandler.postDelayed(checkItemRunnable, 200);
        }
    }

    private final class QueryHandler extends AsyncQueryHandler {
        /**
         * Runs the MediaStore query off the UI thread and delivers the cursor on the thread that
         * created it. isSearch decides whether the result updates the search title and the
         * highlighting.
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
            // Results that arrive after the fragment has lost its activity are ignored. If the
            // activity is still there but the fragment is not added, the cursor is closed, since
            // no adapter will own it.
            if (VideoFragment.this.getActivity() != null) {
                int iCurCount = 0;
                if (myPrgBar != null) {
                    myPrgBar.setVisibility(ProgressBar.INVISIBLE);
                }
                if (cursor != null)
                    iCurCount = cursor.getCount();
                if (isAdded()) {
                    // The adapter takes ownership and closes the previous cursor, so code must not
                    // keep using an older cursor after this call.
                    mAdapter.changeCursor(cursor);
                    alignPosition();
                    if (isSearch) {
                        ((FileManagerMain) mActivity).formatSearchTitle(mAdapter.getCount(), strQuery);
                        mHighLightStrQuery = true;
                    } else {
                        mHighLightStrQuery = false;
                    }
                }
                else {
                    if(cursor != null)
                        cursor.close();
                }
                // A change in row count, say from 10 to 8 after files were deleted elsewhere, is
                // stored and triggers the delayed check of the selection.
                if (m_iMyItemsCount != iCurCount) {
                    m_iMyItemsCount = iCurCount;
                    postHandlerCheckItemTask();
                }
            }
        }
    }

    public void updateSearchTitle() {
        resetLoader(true);
    }

    @Override
    public void initOptionMenu(Menu menu) {
        // State 0 gets the normal menu and state 1 the selection menu; state 2 (search results)
        // adds nothing here.
        if (mOptionMenuState == 0) {
            MenuHelper.NoSelectMode_Local_Others(getActivity(), menu, mViewMode);
        } else if (mOptionMenuState == 1) {
            MenuHelper.SelectMode_Local_Video(getActivity(), menu, mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
        }
    }

    @Override
    public void doSort() {
        mOptionMenuState = 0;
        String[] items;
        // Fragment type 5 gets no MIME type option. The index of each label equals its sort code,
        // which mSortHandler depends on, so reordering the arrays would change which order is
        // applied.
        if (m_iFragmentType == 5) {
            items = new String[] { getString(R.string.fih_file_browser_sort_name_menu_txt),
                    getString(R.string.fih_file_browser_sort_size_menu_txt),
                    getString(R.string.sort_lastmodify) };
        } else {
            items = new String[] { getString(R.string.fih_file_browser_sort_name_menu_txt),
                    getString(R.string.fih_file_browser_sort_size_menu_txt),
                    getString(R.string.sort_lastmodify),
                    getString(R.string.fih_file_browser_sort_type_menu_txt) };
        }
        SortDialog sortDialog = new SortDialog(mActivity);
        sortDialog.addSortDialog(getString(R.string.sort_label), items, m_iSortType, mSortHandler);
    }

    @Override
    public void doSearch() {
        Intent searchFilter = new Intent(getActivity().getApplicationContext(), FileSearchFilter.class);
        searchFilter.putExtra("IS_FROM_CUSTOMFRAGMENT", true);
        startActivityForResult(searchFilter, Constants.FIH_SEARCH_FILTER);
    }

    public void doShare() {
        // More than 500 checked items only shows a toast with the count, so 501 items send
        // nothing. Several items are shared as a list of paths looked up from their IDs; a single
        // item is shared as its file with its MIME type.
        if (mCheckedItems.size() > 500) {
            Toast.makeText(
                            getContext(),
                            String.format(
                                    String.valueOf(getText(R.string.dialog_select_file_limitataion_description)),
                                    mCheckedItems.size()), Toast.LENGTH_LONG).show();
        }
        else if (mCheckedItems != null && !mCheckedItems.isEmpty()) {
            if (mCheckedItems.size() > 1) {
                ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(), mCheckedItems,
                        m_iFragmentType);
                mFileOperator.sendFile(fileListArray, this);
            } else {
                // A single item is shared by its file path, with the MIME type taken from
                // mCurHolder, refreshed from the checked item.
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
        // Request code 1 is handled in onActivityResult; the second argument is 2 for a move and 1
        // for a copy.
        mCopyState = CopyState.MOVE;
        selectPath(1, 2);
    }

    public void doDeleteFile() {
        // The selected IDs are copied so the delete dialog works on a fixed list; the dialog
        // reports its result through mUpdateContentHandler.
        ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
        if (getActivity() != null) {
            doDelete(IDList);
        }
        onItemSelectedChange();
    }

    public void doSelectItemMode() {
        // Enters selection state 1. The adapter call redraws rows with checkboxes, and the
        // activity updates the selection count and the menus.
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

    @Override
    protected void switchViewMode(LinearLayout ll) {
        // The base class swaps which view is visible and updates mCustView, so the adapter and all
        // three listeners are attached again to the newly visible view.
        super.switchViewModeMain(ll);
        mCustView.setAdapter(mAdapter);
        mCustView.setOnItemClickListener(mOnItemClickListener);
        mCustView.setOnItemLongClickListener(onItemLongClickListener);
        mCustView.setOnScrollListener(onScrollListener);
        mAdapter.notifyDataSetChanged();
    }

    // Adapter over the outer mCursor. getItem and getItemId return the position, not the media ID;
    // a row's ID is in its ViewHolder's fileID. Rows are inflated with a light-theme wrapper
    // around the given context.
    private class CustomAdapter extends BaseAdapter {

        public CustomAdapter(Context cxt) {
            Context context = new ContextThemeWrapper(cxt, R.style.Theme_DeviceDefault_Light);
            mInflater = LayoutInflater.from(context);
        }

        private LayoutInflater mInflater;
        private int mCount;
        private Context mContext;

        public void setOptionMenuState(int OptionMenuState) {
            mOptionMenuState = OptionMenuState;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Zero rows when no cursor is set, so the empty view shows before the first query
            // completes.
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

        public ArrayList<Long> getAllItemId() {
            // Walks the whole cursor collecting the ID column, then puts the cursor back where it
            // was, because getView moves the same cursor while binding. A row that throws
            // IllegalStateException is logged and skipped; an empty cursor yields an empty list.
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

        public void changeCursor(Cursor cursor) {
            // Passing the cursor already held does nothing; a new one closes the old one. A null
            // cursor invalidates the data set so the views drop their rows.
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
            v.setImageResource(mViewMode == 1 ? R.drawable.ic_type_video : R.drawable.ic_type_video_l);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // FILEMANAGER_PREFS_DB_CHANGE_KEY works as a one-shot flag: the first row bound after
            // it is set clears it and cancels the current selection.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
            boolean selectFileIdChanged = sp.getBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false);
            if (selectFileIdChanged) {
                sp.edit().putBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false).commit();
                doCancel();
            }
            View view;
            if (mViewMode == 1) {
                view = getGridView(position, convertView, parent);
                // Same gap test as in onCreateView: narrow grids get 6-pixel side padding on each
                // cell.
                if (Utils.getGridViewColumnGap(getContext(), 3) < 12) {
                    view.setPadding(6, 0, 6, 0);
                }
            } else {
                view = getListView(position, convertView, parent);
            }
            // The holder was attached in getGridView or getListView. Glide loads the file path
            // with the video icon as placeholder, and the listener hides the play overlay when
            // loading fails and shows it once an image is ready.
            final CustomFragment.ViewHolder holder = (CustomFragment.ViewHolder) view.getTag();
            Glide.with(getContext()).load(holder.strPath).placeholder(R.drawable.ic_type_video).listener(new RequestListener<String, GlideDrawable>(){
                @Override
                public boolean onException(Exception e, String s, Target<GlideDrawable> glideDrawableTarget, boolean b) {
                    holder.playIcon.setVisibility(View.GONE);
                    return false; // false: continue show
                }

                @Override
                public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> glideDrawableTarget, boolean b1, boolean b2) {
                    holder.playIcon.setVisibility(View.VISIBLE);
                    return false; // false: continue show
                }
            }).into(holder.image);
            return view;
        }

        private View getGridView(int position, View convertView, ViewGroup parent) {
            CustomFragment.ViewHolder holder;
            Cursor cursor = mCursor;
            // A new cell is inflated only when no recycled view is given; recycled cells keep
            // their holder in the tag. Grid holders have no time or size views, which
            // setLocalViewItem skips by null checks.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.chinaui_fragment_grid_item_3x, null);
                holder = new CustomFragment.ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.icon);
                holder.check = (CheckBox) convertView.findViewById(R.id.check_icon);
                holder.checkBox_deco_normal_layer = (RelativeLayout) convertView
                        .findViewById(R.id.check_box_decoration_normal_layer);
                holder.checkBox_deco_selected_layer = (RelativeLayout) convertView
                        .findViewById(R.id.check_box_decoration_selected_layer);
                holder.title = (TextView) convertView.findViewById(R.id.name);
                holder.playIcon = (ImageView) convertView.findViewById(R.id.play_icon);
                holder.playIcon.setImageResource(R.drawable.grid_center_video_icon);

                convertView.setTag(holder);
            } else {
                holder = (CustomFragment.ViewHolder) convertView.getTag();
            }
            if (cursor != null) {
                setLocalViewItem(holder, position, cursor);
            }

            return convertView;
        }

        private View getListView(int position, View convertView, ViewGroup parent) {
            CustomFragment.ViewHolder holder;
            Cursor cursor = mCursor;
            if (convertView == null) {
                // Inflating with the parent and false applies the row's layout params without
                // adding the row to the list.
                convertView = mInflater.inflate(R.layout.chinaui_fragment_list_item, parent, false);
                holder = new CustomFragment.ViewHolder();
                holder.check = (CheckBox) convertView.findViewById(R.id.check_icon);
                holder.image = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.name);
                holder.playIcon = (ImageView) convertView.findViewById(R.id.play_icon);
                holder.playIcon.setImageResource(R.drawable.grid_center_video_icon);
                holder.time = (TextView) convertView.findViewById(R.id.modifytime);
                holder.fileSize = (TextView) convertView.findViewById(R.id.size);
                convertView.setTag(holder);
            }

            else {
                holder = (CustomFragment.ViewHolder) convertView.getTag();
            }
            if (cursor != null) {
                setLocalViewItem(holder, position, cursor);
            }

            return convertView;
        }

        private void setLocalViewItem(final CustomFragment.ViewHolder holder, int position, Cursor cursor) {
            // If the cursor cannot move to the position, the row keeps its earlier content. The
            // content URI is built from the row ID, so ID 42 becomes EXTERNAL_CONTENT_URI/42;
            // viewItem opens this URI.
            if (cursor.moveToPosition(position)) {
                int idIdx = cursor.getColumnIndex(m_strQuery_ID);

                int displayIdx = cursor.getColumnIndex(m_strQuery_DISPLAY_NAME);

                holder.type = StorageType.TYPE_HOME;
                holder.title.setText(mHighLightStrQuery ? fillColor(cursor.getString(displayIdx), strQuery)
                        : cursor.getString(displayIdx));
                holder.uri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(cursor.getLong(idIdx)));
                holder.position = position;
                holder.fileID = cursor.getLong(cursor.getColumnIndex(m_strQuery_ID));
                holder.mimeType = cursor.getString(cursor.getColumnIndex(m_strQuery_MIME_TYPE));
                holder.strPath = cursor.getString(cursor.getColumnIndex(m_strQuery_DATA));
                // Modification time and size come from the file on disk because the query does not
                // fetch those columns; a missing file gives a length of 0.
                File file = new File(holder.strPath);
                if (holder.time != null) {
                    holder.time.setText(Utils.getFileModifyTime(getActivity(), file.getPath()));
                }
                if (holder.fileSize != null) {
                holder.fileSize.setText(Utils.formatSize(file.length(),getContext()));
                }

                updateMultiSelectModeViewholder(holder);
                // In selection state 1 the checkbox replaces the size; in other states the
                // checkbox is hidden.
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
                // The ID is stored on the checkbox so the click reads the ID of the row the
                // recycled view currently shows.
                holder.check.setTag(holder.fileID);
                holder.check.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Toggles the row's ID in the selected list, and toggles the matching
                        // holder, rebuilt from the content URI, in the parallel holder list. The
                        // first check moves the page into state 1 and records a page change;
                        // unchecking the last item records the return to the list page. When the
                        // holder list reaches the adapter count, e.g. 12 of 12, select-all is set.
                        CheckBox check = (CheckBox) arg0;
                        assert (check != null && check.getTag() != null);
                        long fileId = (Long) check.getTag();
                        String curPageID;
                        short fihcurpageid;
                        if (isContainInSelectedList(fileId)) {
                            removeSelectedItem(fileId);
                            if (isSelectedListEmpty()) {
                                Statistics.pageEnd(getActivity(), "file_select_view", 138);
                                curPageID = "file_list_video_view";
                                fihcurpageid = 135;
                                if (curPageID != null) {
                                    Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
                                }
                            }
                        } else {
                            add2SelectedList(fileId);
                            if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
                                mIsSelectAll = true;
                            }
                            if (mOptionMenuState != 1) {
                                curPageID = "file_list_video_view";
                                fihcurpageid = 135;
                                if (curPageID != null) {
                                    Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
                                }
                                Statistics.pageStatistics(getActivity(), "file_select_view", 138);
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
                        mAdapter.notifyDataSetChanged();
                        onItemSelectedChange();
                        changeMenuState();
                    }
                });
                long secs = cursor.getLong(cursor.getColumnIndex(m_strQuery_Duration)) / 1000;
                MusicUtils.makeTimeString(getActivity(), secs);
                if (secs == 0) {
                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    try {
                        metaRetriever.setDataSource(holder.strPath);
                        String tmpDuration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (tmpDuration != null) {
                            long lDuraton = Long.valueOf(tmpDuration);
                            lDuraton /= 1000;
                            MusicUtils.makeTimeString(mContext, lDuraton);
                        }
                    } catch (Exception e) {
                        MyLog.custException(TAG, "", e);
                    } finally {
                        try {
                            metaRetriever.release();
                        } catch (Exception e) {
                            MyLog.custException(TAG, "", e);
                        }
                    }
                }
            }
        }
    }

    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
            // In selection mode a tap toggles the row just as its checkbox does, though the first
            // select-all test here compares against mCheckedItems; otherwise the item is opened.
            CustomFragment.ViewHolder holder = (CustomFragment.ViewHolder) view.getTag();
            if (bMultiSelectMode) {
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
            } else {
                long currenttime = System.currentTimeMillis();
                // An ignored tap also updates mOldTime, so taps on one row at 1000, 1300 and 1600
                // ms open the item only once, since each later tap comes within 500 ms of the one
                // before.
                if (mOldView != null && view.equals(mOldView)) {
                    // ignore a repeated click on the same item within 500 ms
                    if (currenttime - mOldTime < 500) {
                        mOldView = view;
                        mOldTime = currenttime;
                        return;
                    } else {
                        mOldView = view;
                        mOldTime = currenttime;
                    }
                } else {
                    mOldView = view;
                    mOldTime = currenttime;
                }

                try {
                    // startActivity throws ActivityNotFoundException when no app handles the type;
                    // any exception here is reported with a toast.
                    viewItem(holder);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.fih_file_browser_application_not_available_txt,
                            Toast.LENGTH_SHORT).show();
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
            // Scroll state read by updateCloudThumbnail, which only updates thumbnails while
            // scrolling is idle.
            m_iMyViewState = scrollState;
        }
    };

    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press always enters state 1 and returns true, so no tap follows it.
            // mCurHolder is set only when nothing was checked yet. Because the flag is set just
            // above, the toggle branch below always runs.
            bMultiSelectMode = true;
            mOptionMenuState = 1;
            CustomFragment.ViewHolder holder = (CustomFragment.ViewHolder) view.getTag();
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
                // setOptionMenuState stores the state and redraws, so checkboxes appear on every
                // row.
                mAdapter.setOptionMenuState(mOptionMenuState);
                onItemSelectedChange();
                changeMenuState();
            }
            return true;
        }
    };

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

    private void showPasteModeDialog() {
        // Asks how to handle a name clash during a paste. The chosen option index is stored in the
        // global Constants.PASTE_MODE, and the paste is run again with the arguments saved in
        // onActivityResult. The title shows the name of the file at Constants.PausePosition.
        String[] items = new String[] { getString(R.string.copy_this_item), getString(R.string.copy_all_items),
                getString(R.string.replace_this_item), getString(R.string.replace_all_items) };
        ArrayList<String> list = DeleteDialog.getFilePathArrayFromID(getActivity(), mSelectedFileList, m_iFragmentType);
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
                Constants.PASTE_MODE = which;
                doNewPaste(mPasteIntent, mPasteFromSpinner, mPasteToSpinner, mSelectedFileList);
            }
        });

        // Cancelling resets the global paste mode to -1 and the pause position to 0, and forgets
        // the saved IDs, so a later paste starts clean.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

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
                // Returning false lets the dialog handle back as usual, so the normal cancel still
                // follows the reset.
                return false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // Request 1 is the path picker opened by selectPath. The paste arguments are kept in
        // fields so showPasteModeDialog can run the paste again after a clash, and the selected
        // IDs are copied before doCancel clears the selection.
        case 1:
            if (resultCode == Activity.RESULT_OK) {
                String appid;
                appid = data.getStringExtra("FETCH_FOLDER_APPID_KEY");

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
                // An empty appid means a local folder. For a copy or move the spinner is switched
                // to the destination (position 2 if the extra is missing), and the then-current
                // entry becomes the target.
                if (TextUtils.isEmpty(appid)) { // Local Fetch
                    if (mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE) {
                        int pos = data.getIntExtra("FETCH_FOLDER_SPINNER_POSITION", 2);
                        filemanager.setCurrentSpinner(pos);
                    }
                    toSpinnerItem = SpinnerList.getCurrentSpinnerItem();
                    doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
                } else { // CDA Fetch
                    if (mCopyState == CopyState.COPY) {
                        filemanager.openPasteDirectory(fromSpinnerItem, data, mCopyState, appid);
                    } else if (mCopyState == CopyState.MOVE) {
                        filemanager.openPasteDirectory(fromSpinnerItem, data, mCopyState, appid);
                        showWaitDialog();
                    }

                    // For a cloud folder the target is the spinner entry with the same appid. If
                    // none matches, the source entry stays the target.
                    List<SpinnerListItem> spinnerListItems = SpinnerList.getSpinnerListItems();
                    int i = 0;
                    for (i = 0; i < spinnerListItems.size(); i++) {
                        // defense for appid be null and cause abnormal!
                        if (spinnerListItems.get(i).appid == null) {
                            ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
                            return;
                        }
                        if (spinnerListItems.get(i).appid.equals(appid)) {
                            toSpinnerItem = spinnerListItems.get(i);
                            break;
                        }
                    }
                    doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
                }

            } else {
                doCancel();
            }
            break;
        case Constants.FIH_SEARCH_FILTER:
            // A search filter result with ACTION_SEARCH carries the keyword, and DoSearch reads
            // the date and size bounds from the same extras.
            if (resultCode == Activity.RESULT_OK) {
                if (Intent.ACTION_SEARCH.equals(data.getAction())) {
                    strQuery = data.getStringExtra("keywords");
                    DoSearch(strQuery, data.getExtras());
                    changeMenuState();
                }
            }
            break;
        case Constants.REQ_MULTI_SHARE:
            doCancel();
            break;
        default:
            break;
        }
    }

    public boolean myOptionsItemSelected(MenuItem item) {
        ViewHolder mViewHolder = new ViewHolder();
        mViewHolder.type = mDataSourceType;
        // With exactly one checked item, mCurHolder and mContextFile are rebuilt first, so
        // single-item actions such as shortcut, share, rename and detail act on that item. The
        // method always returns false.
        if (mCheckedItems != null && mCheckedItems.size() == 1) {
            Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI, Long.toString(mCheckedItems.get(0)));
            mCurHolder = getHolderFromUri(mViewHolder, currentUri, m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
            mContextFile = new File(getAbsolutePathFromUri(currentUri));
        }
        Statistics.eventStatistics(getActivity(), item.getItemId(), Statistics.fihPageType[m_iFragmentType], -1);
        switch (item.getItemId()) {
        case android.R.id.home:
        case R.id.menu_cancel:
            doCancel();
            Statistics.pageEnd(getActivity(), "file_select_view", 138);
            Statistics.pageStatistics(getActivity(), Statistics.customType[m_iFragmentType],
                    Statistics.fihPageType[m_iFragmentType]);
            break;
        case R.id.shortcut:
            // Several checked items are passed as paths; one item is passed as its file with the
            // current holder.
            if (mCheckedItems.size() > 1) {
                ArrayList<String> fileListPath = DeleteDialog.getFilePathArrayFromID(getActivity(), mCheckedItems,
                        m_iFragmentType);
                addShortcut(SpinnerList.getCurrentSpinnerItem(), fileListPath, mCurHolder);
            } else {
                addShortcut(SpinnerList.getCurrentSpinnerItem(), mContextFile, mCurHolder);
            }
            break;
        case R.id.about: {
            Intent about = new Intent();
            about.setClass(getActivity(), About.class);
            startActivity(about);
            break;
        }
        case R.id.refresh:
            resetLoader();
            break;
        case R.id.sort:
            doSort();
            break;
        case R.id.compress:
            // Paths come from the holder list, which selectAll rebuilds in the background from the
            // checked IDs.
            ArrayList<String> selectedFileList = new ArrayList<String>();
            if (mCheckItemViewHolderList != null && mCheckItemViewHolderList.size() > 0) {
                for (int i = 0; i < mCheckItemViewHolderList.size(); i++) {
                    selectedFileList.add(mCheckItemViewHolderList.get(i).strPath);
                }
            }
            doZip(selectedFileList);
            break;
        case R.id.delete:
            ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
            if (getActivity() != null) {
                doDelete(IDList);
            }
            onItemSelectedChange();
            break;
        case R.id.move:
            mCopyState = CopyState.MOVE;
            selectPath(1, 2);
            break;
        case R.id.share:
            // Same 500-item limit as doShare, but a single item is sent as the file and holder
            // prepared at the top of this method.
            if (mCheckedItems.size() > 500) {
                Toast.makeText(
                        getActivity().getBaseContext(),
                        String.format(
                                String.valueOf(getText(R.string.dialog_select_file_limitataion_description)),
                                mCheckedItems.size()), Toast.LENGTH_LONG).show();
            } else {
                if (mCheckedItems != null) {
                    if (mCheckedItems.size() > 1) {
                        ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(),
                                mCheckedItems, m_iFragmentType);
                        mFileOperator.sendFile(fileListArray, this);
                    } else {
                        mFileOperator.sendFile(mContextFile, mCurHolder.mimeType, this);
                    }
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
        case R.id.search: {
            Intent searchFilter = new Intent(getActivity().getApplicationContext(), FileSearchFilter.class);
            searchFilter.putExtra("IS_FROM_CUSTOMFRAGMENT", true);
            startActivityForResult(searchFilter, Constants.FIH_SEARCH_FILTER);
            break;
        }
        case R.id.show_hide: {
            // The preference is flipped and committed before startQuery, which rebuilds its
            // hidden-file clause.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean showHide = sp.getBoolean("pref_show_hide", false);
            sp.edit().putBoolean("pref_show_hide", !showHide).commit();
            startQuery();
            new Handler().postDelayed(new Runnable() { // wait for the show/hide
                                                       // setting to be applied
                    @Override
                    public void run() {
                        getActivity().invalidateOptionsMenu();
                    }
                }, 500);
            break;
        }
        case R.id.btn_search_back:

            // Leaves search results: clears the filter and reloads everything in state 0.
            mOptionMenuState = 0;
            strWhere = "";
            resetLoader();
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
        case R.id.unselect_all:
            // Clears the selection and enters selection mode again with nothing checked.
            doCancel();
            doSelectItemMode();
            break;
        case R.id.remove_from_my_favorite:
            SpinnerListItem curitem = SpinnerList.getCurrentSpinnerItem();
            // The holder list is copied because doCancel clears it right after the favourite
            // operation has been started.
            ArrayList<CustomFragment.ViewHolder> holderlist = new ArrayList<CustomFragment.ViewHolder>(
                    mCheckItemViewHolderList);
            if (mFileOperator != null) {
                mFileOperator.FavoriteOpeCusRemoveThread(holderlist, curitem, getActivity(), mUpdateContentHandler);
            }
            doCancel();
            break;
        case R.id.add_to_my_favorite:
            SpinnerListItem getCurrentItem = SpinnerList.getCurrentSpinnerItem();
            if (getCurrentItem != null) {
                ArrayList<CustomFragment.ViewHolder> holderlists = new ArrayList<CustomFragment.ViewHolder>(
                        mCheckItemViewHolderList);
                if (mFileOperator != null) {
                    mFileOperator.FavoriteOpeCusAddThread(holderlists, getCurrentItem, getActivity(),
                            mUpdateContentHandler);
                }
            }
            doCancel();
            break;
        case R.id.rename: {
            SpinnerListItem spitem = SpinnerList.getCurrentSpinnerItem();
            if (getActivity() != null) {
                // Rename works on mCurHolder, and its results come back through
                // mSkyDriveCommonHandler.
                doRename(getActivity(), mCurHolder, mSkyDriveCommonHandler, spitem);
            }

            break;
        }
        case R.id.detail:
            // Shows details of the single item prepared at the top, then leaves selection mode.
            mFileOperator.getDetails(mContextFile, mCurHolder.mimeType);
            doCancel();
            break;
        case R.id.sharelink:
            showWaitDialog();
            doCancel();
            break;
        default:
            break;
        }
        return false;
    }

    public void copyFile() {
        mCopyState = CopyState.COPY;
        selectPath(1, 1);
    }

    // Asks whether to protect the archive with a password, then zips the given paths. On API 21
    // and later the dialog uses the app theme; older versions use the action bar's themed context
    // with the light device theme. The password fields stay hidden until the checkbox is ticked,
    // and the zip result is reported through mUpdateContentHandler.
    public void doZip(ArrayList<String> files) {
        Context ctx;
        if (CDAUtils.getAndroidSDKVerdion() >= 21) {
            ctx = new ContextThemeWrapper(getActivity(), R.style.InLifeTheme);
        } else {
        ctx = getActivity().getActionBar().getThemedContext();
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
                .setPositiveButton(R.string.fih_file_browser_compressbtn_txt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
                                String password = null;
                                String passwordagain = null;
                                // The password stays null when protection is off, so the archive
                                // is made without one.
                                if (check_btn.isChecked()) {
                                    password = pw.getText().toString();
                                    passwordagain = pw_again.getText().toString();
                                }
                                // When protection is on and the two entries differ, a toast is
                                // shown and show(dialog) keeps the dialog open.
                                if (password != null && (password == null || !password.equals(passwordagain))) {
                                    ToastUtil.showToast(mActivity, R.string.compress_pw_errorlog);
                                    show(dialog);
                                } else {
                                    mFileOperator.zip(zipfiles, password, mUpdateContentHandler);
                                    dismiss(dialog);
                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss(dialog);
                            }
                        }).create();
        // Back dismisses the dialog and consumes the key, and touches outside the dialog do not
        // cancel it.
        zip_pw.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss(dialog);
                    return true;
                } else
                    return false;
            }
        });
        zip_pw.setCanceledOnTouchOutside(false);

        // The dialog is shown before the listeners below call getButton, because AlertDialog sets
        // up its buttons only when it is created.
        zip_pw.show();
        check_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Once ticked, the checkbox hides itself and the password fields appear with the
                // keyboard. The compress button stays disabled while the first field is empty.
                if (check_btn.isChecked()) {
                    LogTool.d(TAG, "Password dialog is visible.");
                    check_btn.setVisibility(View.GONE);
                    pw.setVisibility(View.VISIBLE);
                    pw.requestFocus();
                    show_pw.setVisibility(View.VISIBLE);
                    inputMethodManager.showSoftInput(pw, 0);
                    if (pw.getText().length() == 0) {
                        ((AlertDialog) zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    } else
                        ((AlertDialog) zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

                    pw_again.setVisibility(View.VISIBLE);
                } else {
                    pw.setVisibility(View.GONE);
                    pw_again.setVisibility(View.GONE);
                    LogTool.d(TAG, "Password dialog is gone.");
                    inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
                    ((AlertDialog) zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
        pw.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Edits made inside afterTextChanged trigger the watcher again. Whitespace-only
                // text loses its first character until it is empty, and text with outer whitespace
                // loses its last character, so "abc " becomes "abc". The button is enabled only
                // when both fields hold non-blank text.
                if (s.length() == 0) {
                    ((AlertDialog) zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else if (s.toString().trim().length() == 0) {
                    s.delete(0, 1);
                    ((AlertDialog) zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    if (pw_again.getText().toString().trim().length() > 0) {
                        ((AlertDialog) zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    } else {
                        ((AlertDialog) zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                    if (s.toString().trim().length() != s.length()) {
                        int pos = s.length() - 1;
                        s.delete(pos, pos + 1);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

        });

        pw_again.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the watcher on the first field, checking that field before enabling the
                // button.
                if (s.length() == 0) {
                    ((AlertDialog) zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else if (s.toString().trim().length() == 0) {
                    s.delete(0, 1);
                    ((AlertDialog) zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    if (pw.getText().toString().trim().length() > 0) {
                        ((AlertDialog) zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    } else {
                        ((AlertDialog) zip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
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
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A null transformation shows both fields in plain text; unticking masks them
                // again.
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

    private void doDelete(final List<Long> IDs) {

        // The delete dialog confirms the deletion and reports its outcome through
        // mUpdateContentHandler.
        DeleteDialog deleteDialog = new DeleteDialog();
        deleteDialog.addCustomDeleteDialog(mActivity, this, IDs, mFileOperator, this.mUpdateContentHandler,
                m_iFragmentType);

    }

    // Returns true when back is not handled here. In state 1 it leaves selection mode for state 0,
    // or for state 2 with the search title refreshed when a filter is active. In state 2 it clears
    // the search and reloads, unless getSourceMode() is 3, in which case back is passed on.
    public boolean onBackPressed() {
        boolean backRet = false;
        if (mOptionMenuState == 1) {

            if (TextUtils.isEmpty(strWhere)) {
                mOptionMenuState = 0;
            } else {
                mOptionMenuState = 2;
                ((FileManagerMain) getActivity()).mIsSelectAll = false;
            }
            if (getActivity() != null && mOptionMenuState == 2) {
                ((FileManagerMain) mActivity).formatSearchTitle(mAdapter.getCount(), strQuery);
            }
            doCancel();
            ((CustomAdapter) mCustView.getAdapter()).setOptionMenuState(mOptionMenuState);

            Statistics.pageEnd(getActivity(), "file_select_view", 138);
            String curPageID = "file_list_video_view";
            short fihcurpageid = 135;
            if (curPageID != null) {
                Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
            }

        } else if (mOptionMenuState == 2) {
            if (((FileManagerMain) getActivity()).getSourceMode() == 3) {

                backRet = true;
            } else {
                ((FileManagerMain) getActivity()).mIsSelectAll = false;
                mOptionMenuState = 0;
                strWhere = "";
                changeMenuState();
                // The search flag is cleared before reloading because resetLoader() keeps the flag
                // last set.
                mQueryHandler.setSearch(false);
                resetLoader();
                onItemSelectedChange();
                getActivity().invalidateOptionsMenu();
                mAdapter.notifyDataSetChanged();

            }
        } else {
            backRet = true;
        }

        return backRet;
    }

    @Override
    public void onCustomPageSelected() {
        super.onCustomPageSelected();
        // The page came into view, so the list is reloaded as a normal, non-search query.
        mQueryHandler.setSearch(false);
        startQuery();
    }

    private void viewItem(CustomFragment.ViewHolder holder) {
        ArrayList<CustomFragment.ViewHolder> mViewHolderList = new ArrayList<CustomFragment.ViewHolder>();
        mViewHolderList.add(holder);
        File file = new File(holder.strPath);
        // Records the open in the frequency database, then opens the content URI with the
        // lowercased MIME type. When enabled in config, the file is also added to the app's
        // recent-file shortcuts.
        FrequenceDBUtil.Frequence.updateFrequence(getActivity(), file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (holder.strPath != null) {
            intent.setDataAndType(holder.uri, holder.mimeType.toLowerCase());
            startActivity(intent);
            if (getResources().getBoolean(R.bool.config_enableAppShortCut)) {
                AppShortCutManager.getInstance(getContext()).updateRecentFile(file.getName(), intent);
            }
        }

    }

    private void clearOptionStatus() {
        // Leaves selection mode after a move: state 0 with a page change recorded when no filter
        // is active, otherwise state 2. A null filter counts as active here.
        bMultiSelectMode = false;
        clearSelectedList();
        if (strWhere != null && TextUtils.isEmpty(strWhere)) {
            mOptionMenuState = 0;
            Statistics.pageEnd(getActivity(), "file_select_view", 138);
            String curPageID = "file_list_video_view";
            short fihcurpageid = 135;
            if (curPageID != null) {
                Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
            }
        } else {
            mOptionMenuState = 2;
        }
    }

    public void updateCloudThumbnail(String path, Bitmap b) {
        // Sets a thumbnail on the visible row whose path matches, but only while scrolling is idle
        // and the visible range lies within the view's count. Child 0 is the first visible row, so
        // for visible positions 10 to 14, i = 14 reads child 0 and i = 10 reads child 4.
        if (path == null || b == null)
            return;
        AbsListView absCustView = getMyView();
        if (absCustView == null || m_iMyViewState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            return;
        int iFirst = absCustView.getFirstVisiblePosition();
        int iLast = absCustView.getLastVisiblePosition();
        if (iFirst < 0 || iLast < 0 || iFirst >= absCustView.getCount() || iLast >= absCustView.getCount())
            return;
        View item = null;
        CustomFragment.ViewHolder holder = null;
        int iMin = iFirst < iLast ? iFirst : iLast;
        int iMax = iFirst < iLast ? iLast : iFirst;
        for (int i = iMax; i >= iMin; i--) {
            item = absCustView.getChildAt(iMax - i);
            holder = (CustomFragment.ViewHolder) item.getTag();
            if (holder == null || holder.strPath == null)
                continue;
            if (holder.strPath.equals(path))
            {
                holder.image.setImageBitmap(b);
                break;
            }
        }
    }

    /**
     * Video thumbnail decode task
     */
    private class DecodeBitmapThread extends AsyncTask<Void, Integer, Void> {

        private Context mContext;
        private FileManagerApp mAP;
        private ArrayList<CustomFragment.ViewHolder> mHolderList;
        private Bitmap[] mBitmap;
        private long myTaskID;
        private boolean mIsNeedStop;
        private int mCurFragmentIndex;

        public DecodeBitmapThread(Activity act, ArrayList<CustomFragment.ViewHolder> holders, boolean isNeedStop) {
            mContext = act.getApplicationContext();
            mHolderList = holders;
            mAP = (FileManagerApp) act.getApplication();
            mBitmap = new Bitmap[mHolderList.size()];
            mCurFragmentIndex = FileManagerMain.getCurPageIndex();
            mIsNeedStop = isNeedStop;
            if (mIsNeedStop) {
                myTaskID = System.currentTimeMillis();
                mGlobalTaskID = myTaskID;
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            int i = 0;
            for (i = 0; i < mHolderList.size(); i++) {
                String currentpath = mHolderList.get(i).strPath;
                if (FileManagerMain.getCurPageIndex() != mCurFragmentIndex
                        || m_iMyViewState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        || (mIsNeedStop && mGlobalTaskID != myTaskID)) {
                    break;
                }

                ViewHolder holder = mHolderList.get(i);
                if (holder.strPath != null) {
                    File tmpFile = new File(holder.strPath);
                    if (tmpFile.exists()) {
                        Bitmap bitmap = mAP.getBitmapFromCache(
                                holder.strPath, tmpFile.lastModified(),
                                tmpFile.length());
                        if (bitmap == null) {
                            bitmap = Utils.myCreateVideoThumbnial(holder.strPath);
                            if(bitmap != null) {
                                mAP.AddBitmap2Cache(
                                        holder.strPath, bitmap,
                                        tmpFile.lastModified(), tmpFile.length());
                            }
                        }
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
                View view = getMyView().findViewWithTag(mHolderList.get(values[0]));
                if (view != null) {
                    mHolderList.get(values[0]).image.setImageBitmap(mBitmap[values[0]]);
                    if (mHolderList.get(values[0]).playIcon != null)
                        mHolderList.get(values[0]).playIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mBitmap = null;
            mHolderList = null;
        }

    }

    @Override
    public void doCancel() {
        // The base class clears the selection; the redraw then hides the checkboxes.
        super.doCancel();
        mAdapter.notifyDataSetChanged();
    }

    private void doNewPaste(Intent result, SpinnerListItem fromSpinnerItem, SpinnerListItem toSpinnerItem,
            List<Long> selectedFileList) {
        // Runs a paste according to mCopyState, using the folder picked in the result. A target
        // whose description contains "usb" in any case, or the framework OTG string, is treated as
        // OTG storage: with FILE permission the URI path is used, with DOCUMENTFILE a tree
        // DocumentFile plus the fetch path. Other targets use the URI path, and a null URI shows a
        // toast.
        String toPath;
        switch (mCopyState) {
        case COPY:
            Uri uri = result.getParcelableExtra("DOWNLOAD_PATH");
            if (toSpinnerItem.description != null
                    && (toSpinnerItem.description.toLowerCase().contains("usb")
                        || toSpinnerItem.description.contains(FileManagerApp.mFrameworkOTGstr))) { // paste to
                // OTG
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
            } else if (uri != null) { // paste to sdcard
                toPath = uri.getPath();
                doLocalPaste(toPath, false, selectedFileList, mUpdateContentHandler, fromSpinnerItem, toSpinnerItem);
            } else {
                Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
            }
            break;
        case MOVE:
            Uri uriMove = null;
            uriMove = result.getParcelableExtra("DOWNLOAD_PATH");
            if (toSpinnerItem.description != null
                    && (toSpinnerItem.description.toLowerCase().contains("usb")
                        || toSpinnerItem.description.contains(FileManagerApp.mFrameworkOTGstr))) {// usb
                // move
                if (uriMove != null) {
                    if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE) {
                        if (getActivity() != null) {
                            toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                            DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uriMove);
                            boolean isNeedDelSdCardFile = FileOperator
                                    .getIsNeedSdCardUri(fromSpinnerItem);
                            doLocalPaste(toPath, pickedDir, isNeedDelSdCardFile, true, selectedFileList, mUpdateContentHandler,
                                    fromSpinnerItem, toSpinnerItem);
                        }
                    } else if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
                        toPath = uriMove.getPath();
                        doLocalPaste(toPath, true, selectedFileList, mUpdateContentHandler, fromSpinnerItem,
                                toSpinnerItem);
                    }

                } else {
                    Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
                }
            }

            else {
                if (uriMove != null) {
                    toPath = uriMove.getPath();
                    doLocalPaste(toPath, true, selectedFileList, mUpdateContentHandler, fromSpinnerItem,
                            toSpinnerItem);
                }

                else {
                    Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
                }
            }
            // After any move the selection is cleared and the menu state chosen as in
            // clearOptionStatus.
            clearOptionStatus();
            break;
        case DOWNLOAD:
            // Downloads start in the background, and the selection is cancelled at once.
            Uri dnuri = result.getParcelableExtra("DOWNLOAD_PATH");
            toPath = dnuri.getPath();
            doDownloadAsync(toPath, fromSpinnerItem, selectedFileList);
            doCancel();
            break;
        default:
            // Any other state, such as NORMAL when no copy or move was chosen, shows an
            // illegal-operation toast.
            ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
            doCancel();
            break;
        }
    }

    private void doDownloadAsync(final String toPath,
            final SpinnerListItem fromSpinnerItem,
            final List<Long> selectedFileList) {
        new Thread() {
            public void run() {
                // The Long IDs are unboxed into the long array that the cloud proxy takes.
                long[] transformedList = new long[selectedFileList.size()];
                for (int i = 0; i < selectedFileList.size(); i++) {
                    transformedList[i] = selectedFileList.get(i);

                }
                try {
                    Log.e("devuser","doDownloadAsync appid="+fromSpinnerItem.appid);
                    // The download runs on a plain thread. A RemoteException is printed and shown as a toast.
                    new CloudServiceProxy(getActivity().getApplicationContext()).reqDownloadMultiFiles(fromSpinnerItem.appid,
                            transformedList, toPath, true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    ToastUtil.showToast(FileManagerApp.getApp(), R.string.fih_file_browser_error_gen_operation);
                }
                // The finish message is sent whether or not the request failed, so the UI always
                // leaves selection mode.
                mUpdateContentHandler.sendEmptyMessage(Constants.FRAGMENT_MSG_DOWNLOAD_FINISH);
            }

        }.start();
    }

    // Receives the end of the background holder rebuild started by selectAll.
    protected Handler QueryViewHolderListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case Constants.FILEMANAGER_QUERY_HOLDER_LIST:
                // Clearing the thread reference lets selectAll start again.
                QueryViewHolderListThread = null;
                if (getActivity() != null) {
                    Fragment fragment = ((FileManagerMain) getActivity()).getCurrentFragment();
                    if (fragment != null && fragment instanceof VideoFragment) {
                        // The follow-up runs only if the video page is still current.
                        if (getSelectedSize() > 0)
                            mAdapter.notifyDataSetChanged();
                        doSelectAll();
                    }
                } else {
                    Log.d("VideoFragment", "VideoFragment getActivity is null!");
                    Toast.makeText(FileManagerApp.getApp().getApplicationContext(),
                            R.string.fih_file_browser_operation_aborted, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
            }
        }
    };

    /*
     * thread of Query view holder list and dismiss wait dialog
     */
    public void selectAll() {
        // The wait dialog is always shown, but a new rebuild starts only when none is running. All
        // IDs in the cursor are added on the UI thread first, and the thread then rebuilds the
        // holder list from them.
        showWaitDialog();
        if (QueryViewHolderListThread == null) {
            addList2SelectedList(mAdapter.getAllItemId());
            QueryViewHolderListThread = new Thread(QueryViewHolderListRunnable);
            QueryViewHolderListThread.start();
        }
    }

    /*
     * QueryViewHolder list thread, get mCheckItemViewHolderList and send msg
     */
    Runnable QueryViewHolderListRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs off the UI thread, after selectAll has filled the lists from the cursor; then
            // 8738 finishes the work on the handler's thread.
            SelectAllViewHolderList(mCheckedItems);
            Message msg = new Message();
            msg.what = Constants.FILEMANAGER_QUERY_HOLDER_LIST;
            QueryViewHolderListHandler.sendMessage(msg);
        }
    };

    /*
     * rebuild mCheckItemViewHolderList from the given checked IDs
     */
    protected void SelectAllViewHolderList(List<Long> mCheckedItems) {
        // The parameter shadows the field. A null or empty list leaves the holder list untouched.
        // Otherwise the list is cleared and refilled with one holder per ID, in order, each built
        // from the video's content URI and tagged with the current spinner entry's appid.
        if (mCheckedItems != null && mCheckedItems.size() > 0) {
            mCheckItemViewHolderList.clear();
            for (int i = 0; i < mCheckedItems.size(); i++) {
                CustomFragment.ViewHolder holder = new CustomFragment.ViewHolder();
                holder.type = mDataSourceType;
                holder.mAppID = SpinnerList.getCurrentSpinnerItem().appid;
                holder.fileID = mCheckedItems.get(i);
                Uri currentUri = Uri.withAppendedPath(m_uriQuery_URI,
                        Long.toString(mCheckedItems.get(i)));
                holder = getHolderFromUri(holder, currentUri, m_iFragmentType,
                        SpinnerList.getCurrentSpinnerItem());
                mCheckItemViewHolderList.add(holder);
            }
        }
    }

    @Override
    public void doSelectAll() {
        // Delegates to the base class; the handler above calls it once the holder list is ready.
        super.doSelectAll();
    }

    public void initPopupMenu(android.widget.PopupMenu popup) {
        // Fills the popup by state: state 0 gets the normal menu, state 1 gets the selection menu
        // (or the empty-selection menu when nothing is checked), and state 2 stays empty.
        // MenuHelper then adjusts the items just as initOptionMenu does.
        popup.getMenu().clear();
        Menu menu = popup.getMenu();
        if (mOptionMenuState == 0) {
            popup.getMenuInflater().inflate(R.menu.fragment_option_menu, menu);
        } else if (1 == mOptionMenuState) {
            if (mCheckedItems != null) {
                if (mCheckedItems.size() == 0) {
                    popup.getMenuInflater().inflate(R.menu.select_mode_nothing, menu);
                } else if (mCheckedItems.size() == 0 && mIsSelectAll == true) {
                    popup.getMenuInflater().inflate(R.menu.select_mode_nothing, menu);
                } else
                    popup.getMenuInflater().inflate(R.menu.selection_option_menu, menu);
            }
        } else if (2 == mOptionMenuState) {
            popup.getMenu().clear();
        }
        LogTool.d(TAG, "myPrepareOptionsMenu");
        if (mOptionMenuState == 0) {
            MenuHelper.NoSelectMode_Local_Others(getActivity(), menu, mViewMode);
        } else if (mOptionMenuState == 1) {
            MenuHelper.SelectMode_Local_Video(getActivity(), menu, mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
        }
    }
}
