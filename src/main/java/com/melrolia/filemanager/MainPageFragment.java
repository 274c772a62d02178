/*
 * Builds and maintains the file manager's home screen: a three-column grid of category tiles, rows
 * for frequently used apps' folders, and storage cards, each tile showing a file count. initData
 * fills the item list that MainPageRecyAdapter renders. updateData then starts one asynchronous
 * MediaStore or provider query per media category, plus an UpdateCountTask for the favorite,
 * Bluetooth and download counts, and each result is written back to its row position. A content
 * observer on media and favorite URIs posts messages to mUpdateFileListHandler, which collapses
 * bursts into one refreshData call that rebuilds the storage cards and requeries every count. Tile
 * taps are turned into page switches or activity launches on the hosting FileManagerMain, and the
 * option menus are built and handled here for that activity.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.filescanner.FileDataBase;
import com.melrolia.filemanager.myfavorite.FavoriteClient;
import com.melrolia.filemanager.myfavorite.StorageSourceDialog;
import com.melrolia.filemanager.provider.ApksProvider;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileSortHelper;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.filemanager.widget.FloatingActionButton;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainPageFragment extends Fragment {
    private static final String TAG = "MainPageFragment";

    /**
     * Static and public, so other classes reach the grid through the class itself; each
     * onCreateView replaces both with the newest instance's adapter and view.
     */
    public static MainPageRecyAdapter mRecyAdapter;
    public static RecyclerView mRecyclerView;
    private GridLayoutManager mGridLayoutManager;

    private Activity mActivity;
    private FragmentManager manager;
    private FragmentTransaction ft;

    /**
     * Static: onActivityCreated sets it to the root of the current spinner item, and
     * getCurrentPath and doNewFolder read it without an instance.
     */
    private static String mCurrentPath = null;
    private static String mCurrentPath_ID = null;
    private static String mSdCardPath = null;

    private MediaContentObserver mFileContentObserver;
    private boolean m_bFilesLoading = false;
    /**
     * Static because the static FileShowFilter reads it; the show_hide menu actions keep it in
     * step with the "pref_show_hide" preference.
     */
    private static boolean m_bShowHiden = false;
    public static String mNewFileName = null;
    private long mFileID;
    private String mFileName;
    private FihFile mFihFile;
    private File mContextFile = new File("");
    private FileOperator mFileOperator;

    public static final int REQUST_MYFAVORITE_SELECT = 3;

    public static final int FILELIST_MSG_NEWFILENAME_UPDATE = 0;
    public static final int FILELIST_MSG_UPDATE = 1;
    public static final int FILELIST_MSG_SHOW_PROGRESS = 2;
    public static final int FILELIST_MSG_ZIP_FINISH = 3;
    public static final int FILELIST_OPERATOR_COMPRESS = 4;
    public static final int FILELIST_OPERATOR_UNCOMPRESS = 5;
    public static final int FILELIST_MSG_UNCOMPRESS_AGAIN = 6;
    public static final int FILELIST_MSG_CLEAR_OPTION = 7;
    public static final int FILELIST_MSG_MOVE_TO_ORIGINAL_PATH = 8;

    private static final int MAX_CHECK_ITEM = 200;

    private static FileSortHelper mFileSortHelper;

    public boolean mIsSelectAll = false;

    private Locale mLocale;

    private ProgressDialog mFileLoaderPrgDialog;

    /**
     * Backing list for mRecyAdapter. Positions in it are used as adapter positions by
     * startQueryCountItems, updateFileCount and the storage-card click offset, so any change to
     * its order in initData moves those positions too.
     */
    private ArrayList<MainPageCategoryItem> mMainPageCategoryItems = new ArrayList<MainPageCategoryItem>();

    private FileManagerApp mMyAP;

    /**
     * Same object as the attached activity, kept so onItemSelectedChange can report counts;
     * onDetach sets it to null, which makes that report a no-op.
     */
    private FragmentListener countListener;
    private Toast mToast;

    private OptionMenuState mOptionMenuState = OptionMenuState.NORMAL;
    private CopyState mCopyState = CopyState.NORMAL;
    private int mFileListCloudCount = 0;
    private int mFileListLocalCount = 0;

    private final String SAVED_INDEX_ARRAY_KEY = "SAVED_INDEX";
    private final String SAVED_CUR_PATH_KEY = "SAVED_CUR_PATH";
    private final String SAVED_VIEW_MODE = "SAVED_VIEW_MODE";
    private final String SAVED_CUR_FILE_KEY = "SAVED_CUR_FILE";
    private final String SAVED_CUR_APPID_KEY = "SAVED_CUR_APPID";
    private final String SAVED_CUR_PATH_ID_KEY = "SAVED_CUR_PATH_ID";
    private final String SAVED_PRE_APPID_KEY = "SAVED_PRE_APPID";

    private WeakReference<Activity> mRefActivity;

    private int m_iIndex = 0;
    private ArrayList<Integer> mIndexList = new ArrayList<Integer>();

    private ArrayList<String> mCheckItemPathList = new ArrayList<String>();
    private ArrayList<FihFile> mCheckItemFihFileList = new ArrayList<FihFile>();
    private ArrayList<String> mFavoritePathList = new ArrayList<String>();
    private ArrayList<String> mRecentPathList = new ArrayList<String>();

    private static final int TYPE_LIST = 0;
    private static final int TYPE_GRID = 1;
    private static final int TYPE_SHORTCUT = 2;
    private android.widget.PopupMenu setAudioPopup;
    private static final int MSG_POPUPMENU_SHOW_ADD_PLAYLIST = 0x1101;
    private SharedPreferences mSharedPFS = null;
    String mCurFilter;

    private SpinnerListItem mPasteFromSpinner;
    private Intent mPasteIntent;
    private SpinnerListItem mPasteToSpinner;

    private String mCurFilePath = null;

    private boolean isOpeningCloudFile = false;
    private int mFragmentIndex = 0;
    private long mOldTime = 0;
    private int mNewFilePosition = -1;
    private FihFile mOldFile = null;
    private boolean isRenameFolder = true;
    private String IS_RENAME_FOLDER_KEY = "IS_RENAME_FOLDER_KEY";
    private short fihpageid = 0x83;

    private Toast mNoPermissionToast=null;

    public static final int FIH_FILE_BROWER_LISTFILE_FAIL = 9;

    public static final int FIH_FILE_MSG_FAVORITE_FILELIST_UPDATE = 0X0A;
    public static final int FIH_FILE_MSG_FAVORITE_ADD_FINISH = 0X0B;
    public static final int FIH_FILE_MSG_FAVORITE_REMOVE_FINISH = 0X0C;

    private String mPreAppid = null;

    private ArrayList<String> mSelectedFileList = new ArrayList<String>();


    private final static boolean DEBUG=true;

    /**
     * Pairs with unregisterApkScannerReceiver in onDestroy; the receiver listens for the apk
     * scanner's broadcast action and refreshes only the APK count.
     */
    private void registerApkScannerReceiver(){
        IntentFilter filter = new IntentFilter("com.melrolia.filemanager.apkscaner");
        mActivity.registerReceiver(myBroadcastReceiver, filter);
    }

    private void unregisterApkScannerReceiver(){
        mActivity.unregisterReceiver(myBroadcastReceiver);
    }

    /**
     * Exposes the handler that the content observer and FileOperator post to, so other code can
     * drive the same debounced refresh.
     */
    public Handler getHandler() {
        return mUpdateFileListHandler;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle args = getArguments();
        if (args != null) {
            mFragmentIndex = args.getInt("FRAGMENT_INDEX_KEY");
        }
        mActivity = activity;
        // mIsNeedQurery is true while attached and false after onDetach.
        mIsNeedQurery = true;

        mMyAP = (FileManagerApp) activity.getApplication();
        FragmentListener listener = (FragmentListener) activity;
        listener.onFragmentAttach(this, mFragmentIndex);

        mLocale = getResources().getConfiguration().locale;

        copyThis = getString(R.string.copy_this_item);
        copyAll = getString(R.string.copy_all_items);
        replaceThis = getString(R.string.replace_this_item);
        replaceAll = getString(R.string.replace_all_items);
        sameItem = getString(R.string.have_same_items);

        mFileContentObserver = new MediaContentObserver(mUpdateFileListHandler);

        countListener = (FragmentListener) activity;
        // regContentObserver unregisters first, so the second call in onCreateView does not
        // register the observer twice.
        regContentObserver();

        // Either asks for a fresh APK scan by broadcast or only sets the app's scan flag; in both
        // cases the receiver below is registered so a finished scan can update the APK tile.
        if (FileManagerApp.getApp().isNeedScanApk()) {
            Intent i = new Intent("APK_SCANER_BROADCAST_INTENT_START_SCAN");
            getActivity().sendBroadcast(i);
        } else {
            FileManagerApp.getApp().setScanApkFlg(true);
        }
        registerApkScannerReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the up arrow, because this fragment is the top level of the activity's navigation.
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
        manager = getFragmentManager();

    }
    /**
     * Filled by initData from Utils.getApkUsageStats; only its first three entries become grid
     * rows.
     */
    private List<ApkUsageStats> apkUsageStatsList = new ArrayList<ApkUsageStats>();
    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reruns only the APK provider count query (token 37) instead of a full refreshData.
            if (intent.getAction().equals("com.melrolia.filemanager.apkscaner")) {
                updateApkCount();
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler mUpdateFileListHandler = new Handler() {
        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {
            if (getActivity() != null
                    && ((FileManagerMain) getActivity()).isFragmentTopView(MainPageFragment.this)) {
            }
            switch (msg.what) {
                // media content changed: coalesce bursts into one refresh after a second
                case 8704: {
                    this.removeMessages(2201);
                    this.sendEmptyMessageDelayed(2201, 1000);
                    break;
                }
                // Runs the full rebuild: storage cards, adapter notify, and every count query.
                case 2201: {
                    LogTool.d(TAG, "MSG_MEDIA_CONTENT_CHANGED_FINISH");
                    refreshData();
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the grid layout, builds the item list, and then wires adapter, layout manager
        // and click handling before the first count queries run in updateData.
        View view = inflater.inflate(R.layout.main_page_gridview_3x, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.addItemDecoration(new CardDecoration(getResources()));
        initData();
        mRecyAdapter = new MainPageRecyAdapter(mMainPageCategoryItems, getActivity());
        // Three columns: a single-span tile takes a third of a row, so the nine category tiles
        // form three full rows.
        mGridLayoutManager = new GridLayoutManager(getActivity(), 3);
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view types 0 and 2 take one column, all others the full row
                int span = 1;
                switch (mRecyAdapter.getItemViewType(position)) {
                    case 0:
                    case 2:
                        break;
                    default:
                        span = 3;
                        break;
                }
                return span;
            }
        });
        // Turning off change animations stops each count refresh from making its tile flash with a
        // cross-fade.
        RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.setAdapter(mRecyAdapter);
        mRecyAdapter.setOnItemClickLitener(new MainPageRecyAdapter.OnItemClickLitener() {
            @Override
            public void OnItemClick(View view, int position, int type) {
                LogTool.d(TAG, "OnItemClick: position=" + position + ", type=" + type);
                if (type == 0) {
                    // Category tiles start at position 1 after the spacer row, and
                    // onCategoryItemClick maps that position straight to a ViewPager page.
                    onCategoryItemClick(view, position);
                } else if (type == 1) {
                    // Storage cards are indexed from the first item whose category type is 1.
                    // initData puts 11 items and any source rows before the storage cards; with no
                    // source rows the first card sits at position 11 and tapping position 12 passes 1. If no storage item is found,
                    // the offset stays 0.
                    int firstStorage = 0;
                    for (int i = 0; i < mMainPageCategoryItems.size(); i++) {
                        if (mMainPageCategoryItems.get(i).getCategoryType() == 1) {
                            firstStorage = i;
                            break;
                        }
                    }
                    FileManagerMain fileManagerMain = (FileManagerMain) getActivity();
                    fileManagerMain.listViewOnItemClick(position - firstStorage);
                    // The offset position becomes the index passed to the activity's storage list
                    // handler, and the toolbar then switches to storage mode.
                    fileManagerMain.ToolBarInit(FileManagerMain.TOOLBAR_MODE_STORAGE);
                } else if (type == 4) {
                    Intent intent = new Intent(getActivity(), SourceListActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void OnItemClick(View view, int positon, int type, String path, String appName) {
                if (type == 2) {
                    Intent intent = new Intent(getActivity(), SourceCategoryActivity.class);
                    intent.putExtra("PATH", path);
                    intent.putExtra("AppName", appName);
                    startActivity(intent);
                }
            }

            @Override
            public void OnItemLongClick(View view, int position) {
            }
        });
        regContentObserver();
        // The FileOperator posts its updates to the same handler as the content observer.
        mFileOperator = new FileOperator(getActivity());
        mFileOperator.setUpdateHandler(mUpdateFileListHandler);
        // Starts the count queries once the adapter is set, because each query result is written
        // back through mRecyclerView's adapter.
        updateData();
        return view;
    }


    /**
     * Reuses one Toast, so a new message replaces the text of the one on screen instead of
     * queueing another toast behind it.
     */
    public void showToast(String msg) {
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
        } else {
            mToast.setText(msg);
        }
        mToast.show();
    }

    public void DoSearch(String strQuery, Bundle extra) {
        searchFiles(strQuery, extra);
    }

    /**
     * Starts FileSearchActivity with the keyword, any filter extras, the root of every spinner
     * storage, and the current show-hidden flag. CLEAR_TOP brings back an existing search screen
     * instead of stacking a new one.
     */
    protected void searchFiles(String query, Bundle extra) {
        LogTool.d(TAG, "searchFiles: mEntryPath = " + mSdCardPath);
        LogTool.d(TAG, "searchFiles: query = " + query);
        Intent startSearch = new Intent(getActivity().getApplicationContext(), FileSearchActivity.class);
        startSearch.putExtra("keyword", query);
        if (null != extra) {
            startSearch.putExtras(extra);
        }
        startSearch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        List<SpinnerListItem> spinnerListItems = SpinnerList.getSpinnerListItems();
        ArrayList<String> searchPath = new ArrayList<String>();
        for (int i = 0; i < spinnerListItems.size(); i++) {
            searchPath.add(spinnerListItems.get(i).root);
        }
        // The extra path is searched only when File.length reports a nonzero size for it; length
        // returns 0 for a path that does not exist.
        File appTwins = new File("/storage/emulated/999");
        if (appTwins.length() != 0) {
            searchPath.add("/storage/emulated/999");
        }
        startSearch.putStringArrayListExtra("searchPathList", searchPath);
        startSearch.putExtra("isshowhiden", m_bShowHiden);
        startActivity(startSearch);
    }


    /**
     * Returns true, letting the back press proceed, only while no file load is in progress.
     */
    public boolean onBackPressed() {
        if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
            Log.d("fmdebug", "onBackPressed()");
        }
        return !m_bFilesLoading;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogTool.d(TAG, "onActivityCreated");
        // Takes the current spinner item's root as the path used by getCurrentPath.
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        mCurrentPath = item.root;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FileManagerMain) getActivity()).setMenuForMainPage();
        // Clears the launch intent's action, so an action that was already handled is not acted on
        // again on a later resume.
        getActivity().getIntent().setAction("");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Both unregister calls are needed: the receiver is registered on the activity in
        // onAttach, and the observer on its content resolver.
        unregContentObserver();
        unregisterApkScannerReceiver();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mIsNeedQurery = false;
        // Unregistering again is harmless: unregContentObserver is also called from onDestroy and
        // only skips when the observer was never created.
        unregContentObserver();
        FragmentListener listener = (FragmentListener) getActivity();
        listener.onFragmentDetach(this, mFragmentIndex);
        countListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the menu state as its enum ordinal, so reordering OptionMenuState changes what a
        // restored value means.
        outState.putIntegerArrayList(SAVED_INDEX_ARRAY_KEY, mIndexList);
        outState.putString(SAVED_CUR_PATH_KEY, mCurrentPath);
        outState.putInt("SAVED_OPTION_STATE", mOptionMenuState.ordinal());
        outState.putString(SAVED_CUR_FILE_KEY, mCurFilePath);
        outState.putString("SAVED_CUR_ROOT", SpinnerList.getCurrentSpinnerItem().root);
        outState.putString(SAVED_CUR_APPID_KEY, SpinnerList.getCurrentSpinnerItem().appid);
        outState.putString(SAVED_CUR_PATH_ID_KEY, mCurrentPath_ID);
        outState.putString(SAVED_PRE_APPID_KEY, mPreAppid);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public FileOperator getMyFileOperator() {
        return this.mFileOperator;
    }

    /**
     * Invalidates the activity menu only on a real change, so myCreateOptionsMenu runs again only
     * when the inflated menu would differ.
     */
    public void setOptionMenuState(OptionMenuState state) {
        if (mOptionMenuState != state) {
            mOptionMenuState = state;
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    @Override
    @TargetApi(21)
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Results come back here for the favorite picker, the search filter, the OTG folder grant,
        // and the playlist add.
        switch (requestCode) {
            case REQUST_MYFAVORITE_SELECT:
                Log.d("myfavorite", "REQUST_MYFAVORITE_SELECT");
                if (resultCode == Activity.RESULT_OK) {
                    FileListResetLoader();
                }
                break;
            case Constants.FIH_SEARCH_FILTER:
                // The filter screen must send back ACTION_SEARCH; its "keywords" extra and all its
                // extras are passed on to searchFiles.
                if (resultCode == Activity.RESULT_OK && Intent.ACTION_SEARCH.equals(result.getAction())) {
                    String strQuery = result.getStringExtra("keywords");
                    DoSearch(strQuery, result.getExtras());
                }
                break;
            case Constants.REQ_ADD_OTG_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    // For example, a tree path of "/tree/1234-ABCD:" is stored as the OTG URI and
                    // the new-folder view follows, while "/tree/primary:" or a subfolder path such
                    // as "/tree/1234-ABCD:Music" sends the user back to the grant dialog.
                    Uri treeUri = result.getData();
                    // only a non-primary volume root (path ending with ':') is accepted as the OTG tree
                    if (":".equals(treeUri.getPath().substring(treeUri.getPath().length() - 1))
                            && !treeUri.getPath().contains("primary")) {
                        Utils.setOTGUriPreferences(mActivity, treeUri.toString());
                        doNewFolder();
                    } else {
                        DeleteDialog delete = new DeleteDialog();
                        delete.getDocumentFileUriDialog(mActivity, this, Constants.REQ_ADD_OTG_FILE,
                                Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
                    }
                }
                break;
            case Constants.REQ_ADD_PLAYLIST:
                // Whatever the result code, returning from the playlist screen leaves selection
                // mode.
                doCancel();
                break;
            default:
                break;
        }
    }

    /**
     * Lists path through FileShowFilter and wraps each entry in a FihFile, returning an empty list
     * for an empty path or an unreadable directory. Side effect: mFileListLocalCount is set to the
     * size, including when UpdateCountTask calls this on its background thread.
     */
    private List<FihFile> getFilesFromLocal(String path) {
        List<FihFile> fihFiles = new ArrayList<FihFile>();
        if (TextUtils.isEmpty(path)) {
            LogTool.e(TAG, "path == null");
            return fihFiles;
        }

        File[] files = new File(path).listFiles(new FileShowFilter());
        if (files == null) {
            LogTool.e(TAG, "files == null");
            return fihFiles;
        }

        for (int i = 0; i < files.length; i++) {
            FihFile entry = new FihFile(files[i]);
            fihFiles.add(entry);
        }

        // Lets FileOperator fill in the column data it keeps for each entry of this folder before
        // the list is returned.
        getMyFileOperator().setFileArrayFileColumns(path, fihFiles);

        mFileListLocalCount = fihFiles.size();
        return fihFiles;
    }

    /**
     * Cloud and local counts are kept apart; any other storage type counts as 0.
     */
    public int getFileListCount(SpinnerListItem item) {
        if (item.type == StorageType.TYPE_LOCAL) {
            return mFileListLocalCount;
        } else if (item.type == StorageType.TYPE_CLOUD) {
            return mFileListCloudCount;
        }
        return 0;
    }

    public static String getCurrentPath() {
        return mCurrentPath;
    }



    /**
     * Loads one folder or the favorites list off the main thread and hands the result to
     * endRefreshTask. It keeps the activity in a WeakReference for FavoriteClient.
     */
    class LocalRefreshTask extends AsyncTask<String, Void, List<FihFile>> {
        private static final String TAG = "MainPageFragment.LocalRefreshTask";

        private SpinnerListItem mItem = null;
        private WeakReference<Activity> mRefActivity = null;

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

            LogTool.d(TAG, "Open:" + params[0]);
            List<FihFile> result = null;
            // A missing spinner item or a storage type other than local or favorite yields an
            // empty list rather than null, so endRefreshTask always receives a list.
            if (mItem == null) {
                LogTool.e(TAG, "SpinnerListItem is NULL!");
                result = new ArrayList<FihFile>();
            } else {
                switch (mItem.type) {
                    case TYPE_LOCAL:
                        if (params == null) {
                            result = new ArrayList<FihFile>();
                        } else {
                            result = getFilesFromLocal(params[0]);
                        }
                        break;
                    case TYPE_FAVORITE:
                        result = FavoriteClient.getFilesFromFavorite(getActivity(), mRefActivity);
                        break;
                    default:
                        result = new ArrayList<FihFile>();
                        break;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<FihFile> result) {
            if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG)
                Log.i("fmtrace", "LocalRefreshTask->onPostExecute");
            LogTool.d(TAG, "onPostExecute");
            endRefreshTask(result, mItem);
        }
    }

    /**
     * Puts the view into its loaded state: hides the progress view, sets the empty view on both
     * the list and the grid, and hides the floating button. Every lookup is skipped when the
     * fragment has no view.
     */
    private void endRefreshTask(List<FihFile> data, final SpinnerListItem item) {
        final View root = getView();
        if (root != null) {
            LinearLayout emptyFile = (LinearLayout) root.findViewById(R.id.empty_filelist);
            TextView empty = (TextView) root.findViewById(R.id.no_sdcard);
            if (getActivity() != null && empty != null) {
                empty.setText(R.string.no_sdcard);
            }
            View progress = root.findViewById(R.id.progress);
            progress.setVisibility(View.GONE);

            ListView list = (ListView) root.findViewById(R.id.list_view);
            list.setEmptyView(emptyFile);

            GridView grid = (GridView) root.findViewById(R.id.grid_view);
            grid.setEmptyView(emptyFile);

            final FloatingActionButton fab = (FloatingActionButton) root.findViewById(R.id.fab);
            fab.setVisibility(View.GONE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        // A DISK menu is only kept while loading; once the data is in, the menu falls back to
        // NORMAL.
        if (getActivity() != null && mOptionMenuState == OptionMenuState.DISK) {
            setOptionMenuState(OptionMenuState.NORMAL);
        }

        if (getActivity() != null) {
            ((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
            getActivity().invalidateOptionsMenu();
        }
        // Reports the new totals so the host's selection display matches the loaded list.
        onItemSelectedChange();
    }

    /**
     * Returns a folder name that does not exist yet in path. For example, if "New folder" and "New
     * folder 1" exist, the loop tries " 1" and then " 2" and returns "New folder 2". A null path
     * probes "/sdcard/", and non-local storage returns oldName without checking.
     */
    private String getNewFolderName(String path, String oldName, StorageType type, String appid) {
        String folderPath = "/sdcard/";
        if (path != null) {
            if (path.endsWith(File.separator)) {
                folderPath = path;
            } else {
                folderPath = path + File.separator;
            }
        }

        String newName = oldName;
        int i = 1;
        switch (type) {
            case TYPE_LOCAL:
                while ((new File(folderPath + newName)).exists()) {
                    newName = oldName + " " + i++;
                }
                break;
            default:
                break;
        }
        return newName;
    }

    /**
     * Fills the new-folder view for the current spinner storage: the path label shows the current
     * path with its root replaced by a readable storage name, and the name field holds a unique
     * default name.
     */
    private void doNewFolder() {
        View view = View.inflate(new ContextThemeWrapper(getActivity(), R.style.InLifeTheme), R.layout.newfolderview, null);
        final EditText name = (EditText) view.findViewById(R.id.folder_name);
        final TextView path = (TextView) view.findViewById(R.id.path);
        final TextView view1 = (TextView) view.findViewById(R.id.error_log);
        final SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        if (item.root != null) {
            if (item.type == StorageType.TYPE_LOCAL) {
                if (item.isRemovable) {
                    // A removable volume counts as OTG when its root or description contains
                    // "usb", in any case, or its description contains the framework's OTG label;
                    // any other removable volume is shown as the SD card.
                    if ((item.root != null && item.root.toLowerCase().contains("usb"))
                            || (item.description != null && (item.description.contains(FileManagerApp.mFrameworkOTGstr) || item.description.toLowerCase().contains("usb"))))
                        path.setText("(" + getCurrentPath().replaceFirst(item.root, this.getString(R.string.mainpage_OTG_storage)) + ")");
                    else
                        path.setText("(" + getCurrentPath().replaceFirst(item.root, this.getString(R.string.mainpage_sdcard_storage)) + ")");
                } else {
                    path.setText("(" + getCurrentPath().replaceFirst(item.root, this.getString(R.string.mainpage_phone_storage)) + ")");
                }
            }

            name.setText(getNewFolderName(getCurrentPath(), this.getString(R.string.fih_filebrowser_new_folder_name), item.type, item.appid));
            // Selecting the whole default name lets the first keystroke replace it.
            name.setSelection(0, name.getText().length());
            // The keyboard is requested 300 ms later, after the view has had time to attach,
            // because showSoftInput on a field that is not yet shown has no effect.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputmanager = (InputMethodManager) mActivity
                            .getApplicationContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);

                    inputmanager.showSoftInput(name, 0);
                }
            }, 300);
        }
    }

    boolean mIsNeedQurery = true;


     /**
      * With hidden files shown, everything except ".nomedia" passes; otherwise File.isHidden drops
      * entries, which on Android are the names starting with a dot.
      */
     public static class FileShowFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            File file = new File(dir.getAbsolutePath() + File.separator + filename);
            if (m_bShowHiden) {
                return ((file == null) || (filename.equals(".nomedia"))) ? false : true;
            } else {
                return ((file == null) || file.isHidden()) ? false : true;
            }
        }
    }

    private enum OptionMenuState {
        NORMAL,
        SELECTION,
        PASTE_COPY,
        PASTE_CUT,
        PASTE_UPLOAD,
        PASTE_DOWNLOAD,
        DISK,
    }



    private StorageSourceDialog mStorageSourceDialog = null;


    /**
     * Reports only while this fragment is the activity's top view, so another page's counts are
     * not overwritten.
     */
    private void onItemSelectedChange() {
        FileManagerMain fileManager = ((FileManagerMain) getActivity());
        if (fileManager != null && fileManager.isFragmentTopView(this)) {
            int argcheckCount = mCheckItemPathList.size();
            int argfileCount = getFileListCount(SpinnerList.getCurrentSpinnerItem());
            if (countListener != null) {
                countListener.onItemSelectedChange(argcheckCount, argfileCount, mIsSelectAll, mOptionMenuState.ordinal());
            }

        }
    }



    private String replaceThis = "";
    private String replaceAll = "";
    private String copyThis = "";
    private String copyAll = "";
    private String sameItem = "";


    /**
     * Leaves selection or paste mode: clears select-all, resets the menu and copy state, and
     * reports the new counts.
     */
    public void doCancel() {
        mIsSelectAll = false;
        setOptionMenuState(OptionMenuState.NORMAL);
        mCopyState = CopyState.NORMAL;
        onItemSelectedChange();
    }

    public void FileListResetLoader() {
        if (!isVisible()) {
        }
    }

    /**
     * Inflates the menu that matches mOptionMenuState; other states log an error and add nothing.
     * In NORMAL, sort, search, copy and delete are forced onto the action bar, and MenuHelper then
     * sets visibility for the home page.
     */
    public void myCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        switch (mOptionMenuState) {
            case NORMAL:
                inflater.inflate(R.menu.normal_option_menu, menu);
                for(int j=0;j<menu.size();j++) {
                    MenuItem item = menu.getItem(j);
                    if(item.getItemId() == R.id.sort || item.getItemId() == R.id.search
                            ||item.getItemId() == R.id.copy||item.getItemId() == R.id.delete ){
                        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                }
                break;

            case DISK:
                inflater.inflate(R.menu.filelist_disk_meun, menu);
                break;

            default:
                LogTool.e(TAG, "invalid option menu state");
                break;
        }

        if (getActivity() != null) {
            SpinnerListItem spinner = SpinnerList.getCurrentSpinnerItem();
            // The same USB/OTG test as addStorageItem: on such a volume, FileOperator is asked for
            // access to its root each time the menu is built.
            if (spinner.description != null && spinner.description.toLowerCase().contains("usb")
                    ||(spinner.description != null && spinner.description.contains(FileManagerApp.mFrameworkOTGstr))
                    || (spinner.root != null && spinner.root.toLowerCase().contains("usb"))) {
                FileOperator.getOTGPermission(getActivity(), SpinnerList.getCurrentSpinnerItem().root);
            }
        }

        if (OptionMenuState.NORMAL==mOptionMenuState) {
            MenuHelper.NoSelectMode_Main_Page(getActivity(), menu);
        }
    }

    /**
     * Builds the same menu as myCreateOptionsMenu into a PopupMenu, clearing it first so repeated
     * calls do not add items twice, but without forcing any item onto the action bar.
     */
    public void initPopupMenu(android.widget.PopupMenu popup, FihFile file) {
        popup.getMenu().clear();

        Menu menu = popup.getMenu();
        switch (mOptionMenuState) {
            case NORMAL:
                popup.getMenuInflater().inflate(R.menu.normal_option_menu, menu);
                break;

            case DISK:
                popup.getMenuInflater().inflate(R.menu.filelist_disk_meun, menu);
                break;

            default:
                LogTool.e(TAG, "invalid option menu state");
                break;
        }

        if (getActivity() != null) {
            SpinnerListItem spinner = SpinnerList.getCurrentSpinnerItem();
            if (spinner.description != null && spinner.description.toLowerCase().contains("usb")
                    ||(spinner.description != null && spinner.description.contains(FileManagerApp.mFrameworkOTGstr))
                    || (spinner.root != null && spinner.root.toLowerCase().contains("usb"))) {
                FileOperator.getOTGPermission(getActivity(), SpinnerList.getCurrentSpinnerItem().root);
            }
        }

        if (OptionMenuState.NORMAL == mOptionMenuState) {
            MenuHelper.NoSelectMode_Main_Page(getActivity(), menu);
        }
    }

    /**
     * The top-right popup always uses a single menu, whatever mOptionMenuState is.
     */
    public void initAppBarOptionMenu(android.widget.PopupMenu popup, FihFile file) {
        popup.getMenu().clear();

        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.option_menu_right_top, menu);

        MenuHelper.NoSelectMode_Main_Page_AppBar(getActivity(), menu);
    }

    public boolean myOptionsItemSelected(MenuItem item) {
        // With exactly one checked item, that item becomes the context file whose name, id and
        // path the actions use; otherwise the previous context file is kept.
        if (mCheckItemFihFileList != null && mCheckItemFihFileList.size() == 1) {

                mFihFile = mCheckItemFihFileList.get(0);
                mFileName = mFihFile.mName;
                mFileID = mFihFile.mID;

            mContextFile = new File(mFihFile.mPath);
            mCurFilePath = mContextFile.getAbsolutePath();
        }

        // Records the menu id against the first page type before any action runs.
        Statistics.eventStatistics(getActivity(), item.getItemId(), Statistics.fihPageType[0], -1);

        switch (item.getItemId()) {
            //normal actions
            case R.id.refresh:
                LogTool.d(TAG, "refresh clicked");
                refreshData();
                break;
            case R.id.show_hide:
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean showHide = sp.getBoolean("pref_show_hide", false);
                // Flips the stored preference and mirrors the new value into m_bShowHiden before
                // refreshData, so the filter and the where clauses see the same setting.
                sp.edit().putBoolean("pref_show_hide", !showHide).commit();
                m_bShowHiden = showHide ? false : true;
                refreshData();
                // Invalidated half a second later so the menu title shows the new state after the
                // refresh has started.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().invalidateOptionsMenu();
                    }
                }, 500);
                break;
            case R.id.search:
                doSearch();
                break;
            case R.id.about:
                Intent about = new Intent();
                about.setClass(getActivity(), About.class);
                startActivity(about);
                break;
            default:
                break;
        }
        // Always returns false, even for an action it handled.
        return false;
    }

    /**
     * The app-bar popup version of myOptionsItemSelected: the same context-file caching and
     * actions, with no search entry and no delayed menu invalidation.
     */
    public boolean mAppBarOptionsItemSelected(MenuItem item) {
        if (mCheckItemFihFileList != null && mCheckItemFihFileList.size() == 1) {

            mFihFile = mCheckItemFihFileList.get(0);
            mFileName = mFihFile.mName;
            mFileID = mFihFile.mID;

            mContextFile = new File(mFihFile.mPath);
            mCurFilePath = mContextFile.getAbsolutePath();
        }

        Statistics.eventStatistics(getActivity(), item.getItemId(), Statistics.fihPageType[0], -1);

        switch (item.getItemId()) {
            //normal actions
            case R.id.refresh:
                refreshData();
                break;
            case R.id.show_hide:
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean showHide = sp.getBoolean("pref_show_hide", false);
                sp.edit().putBoolean("pref_show_hide", !showHide).commit();
                m_bShowHiden = showHide ? false : true;
                refreshData();
                break;
            case R.id.about:
                Intent about = new Intent();
                about.setClass(getActivity(), About.class);
                startActivity(about);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Rebuilds the list in display order: spacer, nine category tiles whose second argument (1 to
     * 9) is the itemType that count queries look up, the optional source block, the storage title,
     * and then the storage cards. With no source rows the storage title is at position 10; with
     * three rows it moves to 14.
     */
    private void initData() {
        mMainPageCategoryItems.clear();

        MainPageCategoryItem gridSpaceCategory = new MainPageCategoryItem(5, 10);
        mMainPageCategoryItems.add(gridSpaceCategory);

        MainPageCategoryItem audiosCategory = new MainPageCategoryItem(0, 3,
                                                                        getString(R.string.tabs_title_audios), R.drawable.home_audio_category);
        mMainPageCategoryItems.add(audiosCategory);

        MainPageCategoryItem videosCategory = new MainPageCategoryItem(0, 2,
                                                                       getString(R.string.tabs_title_videos), R.drawable.home_video_category);
        mMainPageCategoryItems.add(videosCategory);

        MainPageCategoryItem imagesCategory = new MainPageCategoryItem(0, 1,
                                                                       getString(R.string.tabs_title_photos), R.drawable.home_image_category);
        mMainPageCategoryItems.add(imagesCategory);

        MainPageCategoryItem docsCategory = new MainPageCategoryItem(0, 4,
                                                                     getString(R.string.tabs_title_docs), R.drawable.home_doc_category);
        mMainPageCategoryItems.add(docsCategory);

        MainPageCategoryItem zipCategory = new MainPageCategoryItem(0, 5,
                                                                    getString(R.string.tabs_title_zips), R.drawable.home_zip_category);
        mMainPageCategoryItems.add(zipCategory);

        MainPageCategoryItem apkCategory = new MainPageCategoryItem(0, 6,
                                                                    getString(R.string.tabs_title_apks), R.drawable.home_app_category);
        mMainPageCategoryItems.add(apkCategory);

        MainPageCategoryItem favoriteCategory = new MainPageCategoryItem(0, 7,
                                                                        getString(R.string.tabs_title_favorite), R.drawable.home_favorite_category);
        mMainPageCategoryItems.add(favoriteCategory);

        MainPageCategoryItem bluetoothCategory = new MainPageCategoryItem(0, 8,
                                                                        getString(R.string.tabs_title_bluetooth), R.drawable.home_bluetooth_category);
        mMainPageCategoryItems.add(bluetoothCategory);

        MainPageCategoryItem downloadCategory = new MainPageCategoryItem(0, 9,
                                                                        getString(R.string.tabs_title_download), R.drawable.home_download_category);
        mMainPageCategoryItems.add(downloadCategory);

        // The three most used apps with a known folder, under a title whose "more" lists them all.
        apkUsageStatsList = Utils.getApkUsageStats(getActivity());
        if (!apkUsageStatsList.isEmpty()) {
            mMainPageCategoryItems.add(new MainPageCategoryItem(4, 10, getString(R.string.mainpage_source_title)));
            for (int i = 0; i < apkUsageStatsList.size() && i < 3; i++) {
                // Each row keeps its index in the usage list, so at most three rows follow the
                // title.
                mMainPageCategoryItems.add(new MainPageCategoryItem(2, 10, apkUsageStatsList.get(i), i));
            }
        }

        MainPageCategoryItem storageTitleCategory = new MainPageCategoryItem(3, 10,
                                                                             getString(R.string.mainpage_storage_title));
        mMainPageCategoryItems.add(storageTitleCategory);

        addStorageItem();
    }

    /**
     * Starts all count refreshes: six asynchronous queries keyed by itemType and token, then one
     * UpdateCountTask for the counts with no content URI. Does nothing while the fragment is
     * detached, because each query needs a context.
     */
    private void updateData() {
        LogTool.d(TAG, "updateData");
        if (getContext() == null || getActivity() == null) {
            Log.w(TAG,"updateData getContext " + getContext() +
                    " getActivity " + getActivity());
            return;
        }

        String where;
        int query_token;

        query_token = 35;
        where = getQueryWhereSql(3);
        startQueryCountItems(getContext(), 3, query_token,
                                                 MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where);

        query_token = 36;
        where = getQueryWhereSql(2);
        startQueryCountItems(getContext(), 2, query_token,
                                                 MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where);

        query_token = 34;
        where = getQueryWhereSql(1);
        startQueryCountItems(getContext(), 1, query_token,
                                                 MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where);

        query_token = 38;
        where = getQueryWhereSql(4);
        startQueryCountItems(getContext(), 4, query_token,
                                                 MediaStore.Files.getContentUri("external"), where);

        query_token = 39;
        where = getQueryWhereSql(5);
        startQueryCountItems(getContext(), 5, query_token,
                                                 MediaStore.Files.getContentUri("external"), where);

        query_token = 37;
        Uri uri = ApksProvider.getContentUri();
        where = getQueryWhereSql(6);
        startQueryCountItems(getContext(), 6, query_token, uri, where);

        // The serial executor runs this task after any other queued AsyncTasks rather than
        // alongside them.
        new UpdateCountTask(getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void updateApkCount() {
        int query_token;
        query_token = 37;
        Uri uri = ApksProvider.getContentUri();
        String where = getQueryWhereSql(6);
        startQueryCountItems(getContext(), 6, query_token, uri, where);
    }

    /**
     * Builds the selection for one category count. Images, video and audio use no filter of their
     * own; documents and zips exclude one format value and add the clause from Utils; APKs return
     * at once with no filter. When hidden files are off, "_data NOT LIKE '%/.%'" is put in front,
     * so an audio query becomes only that clause and a document query becomes that clause, " AND
     * ", and the format test.
     */
    private String getQueryWhereSql(int itemType) {
        String where = "";
        String m_Query_FORMAT = initFileFormatValue("");
        switch (itemType) {
            case 1: {
                where = "";
                break;
            }
            case 2: {
                where = "";
                break;
            }
            case 4: {
                where = m_Query_FORMAT + " != 12289" +
                        " AND ( " + Utils.documentQueryWhere();
                break;
            }
            case 3: {
                where = "";
                break;
            }
            case 5: {
                where = m_Query_FORMAT + " != 12289" +
                        " AND ( " + Utils.zipQueryWhere();
                break;
            }
            case 6: {
                where = "";
                return where;
            }
            default:
                break;
        }
        boolean mIsShowHide = Utils.getSharedPreferenceValueCustom(getContext(),
                                                                   "pref_show_hide",
                                                                   false);
        // exclude paths containing a hidden segment unless hidden files are shown
        if(!mIsShowHide) {
            String strShowHide;
            if (!TextUtils.isEmpty(where)) {
                strShowHide = MediaStore.Files.FileColumns.DATA + " NOT LIKE '%" + File.separator + ".%'" + " AND ";
            } else {
                strShowHide = MediaStore.Files.FileColumns.DATA + " NOT LIKE '%" + File.separator + ".%'";
            }
            where = strShowHide + where;
        }
        return where;
    }

    /**
     * Writes count into the first row whose itemType equals type; if no row matches, the adapter
     * gets position -1.
     */
    private void updateFileCount(int type, int count) {
        int position = -1;
        for(int i = 0;i < mMainPageCategoryItems.size();i++){
            if(mMainPageCategoryItems.get(i).itemType == type){
                position = i;
                break;
            }
        }
        ((MainPageRecyAdapter)mRecyclerView.getAdapter()).refresh(position,count);
    }

    /**
     * Reads the FORMAT column name from MediaStore.Files.FileColumns by reflection; if reflection
     * fails, the argument it was given is returned.
     */
    private String initFileFormatValue(String format){
        Field filed = null;
        try {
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

    /**
     * Removes every storage card, with categoryType 1, while leaving the fixed items and title
     * rows in place, so addStorageItem can add the cards again at the end of the list.
     */
    private void removeStorageItem() {
        ArrayList<MainPageCategoryItem> tmp = new ArrayList<MainPageCategoryItem>();
        for (MainPageCategoryItem item:mMainPageCategoryItems) {
            if (item.categoryType == 1) {
                tmp.add(item);
            }
        }
        mMainPageCategoryItems.removeAll(tmp);
    }

    /**
     * Appends at most one card each for phone, SD card and OTG, in that order. For each removable
     * kind that is missing, a dummy card stands in; the SD dummy is left out on devices whose
     * build characteristics read "nosdcard".
     */
    private void addStorageItem() {
        SpinnerListItem PhoneStorage = null;
        SpinnerListItem SDCardStorage = null;
        SpinnerListItem OTGStorage = null;

        // The loop stops one item short of the spinner list's end, so its last entry is never
        // turned into a card. When several items fit one kind, the last one found wins.
        for (int i = 0; i < SpinnerList.getSpinnerListItems().size() - 1; i++) {
            SpinnerListItem item = SpinnerList.getSpinnerListItems().get(i);
            if (item.isRemovable) {
                if((item.root != null && item.root.toLowerCase().contains("usb"))
                        || (item.description != null && (item.description.contains(FileManagerApp.mFrameworkOTGstr) || item.description.toLowerCase().contains("usb")))) {
                    OTGStorage = item;
                } else {
                    SDCardStorage = item;
                }
            } else {
                PhoneStorage = item;
            }
        }

        if (PhoneStorage != null) {
            MainPageCategoryItem storageCategory = new MainPageCategoryItem(1,
                    10, PhoneStorage);
            mMainPageCategoryItems.add(storageCategory);
        } else {
            Log.e(TAG, "PhoneStorage should not be null");
        }

        if (SDCardStorage != null) {
            MainPageCategoryItem storageCategory = new MainPageCategoryItem(1,
                    10, SDCardStorage);
            mMainPageCategoryItems.add(storageCategory);
        } else if ("nosdcard".equals(getDeviceChar())) {
            LogTool.d(TAG, "no sd card slot.");
        } else {
            // The dummy has empty fields and is flagged as dummy storage; the OTG dummy below
            // differs only by a "usb" value.
            SpinnerListItem dummy = new SpinnerListItem(StorageType.TYPE_LOCAL, "",
                    "", true, "");
            MainPageCategoryItem storageCategory = new MainPageCategoryItem(1,
                    10, dummy);
            storageCategory.setDummyStorage(true);
            mMainPageCategoryItems.add(storageCategory);
        }

        if (OTGStorage != null) {
            MainPageCategoryItem storageCategory = new MainPageCategoryItem(1,
                    10, OTGStorage);
            mMainPageCategoryItems.add(storageCategory);
        } else {
            SpinnerListItem dummy = new SpinnerListItem(StorageType.TYPE_LOCAL, "",
                    "usb", true, "");
            MainPageCategoryItem storageCategory = new MainPageCategoryItem(1,
                    10, dummy);
            storageCategory.setDummyStorage(true);
            mMainPageCategoryItems.add(storageCategory);
        }
    }

    /**
     * Reads "ro.build.characteristics" through reflection on android.os.SystemProperties. It
     * returns null when reflection fails, which addStorageItem treats like any value other than
     * "nosdcard".
     */
    private String getDeviceChar() {
        String characteristics = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            characteristics = (String) ((String) get.invoke(c, "ro.build.characteristics", ""));
        }  catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return characteristics;
    }

    /**
     * Full refresh: storage cards are rebuilt because volumes may have been mounted or removed,
     * the activity gets the new list, the adapter redraws, and every count is queried again.
     */
    public void refreshData() {
        LogTool.d(TAG, "refreshData");
        removeStorageItem();
        addStorageItem();
        if (getActivity() != null) {
            ((FileManagerMain) getActivity()).setmMainPageCategoryItems(mMainPageCategoryItems);
        }
        if (mMainPageCategoryItems != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
        updateData();
    }

    /**
     * Unregisters first, so repeated calls leave exactly one registration on the media URI tree
     * and on the favorites URI, both with descendants included.
     */
    private void regContentObserver() {
        unregContentObserver();
        getActivity().getContentResolver().registerContentObserver(Uri.parse("content://media/"), true,
                mFileContentObserver);
        getActivity().getContentResolver().registerContentObserver(FavoriteDBUtil.MyFavorite.CONTENT_URI, true,
                mFileContentObserver);
    }

    private void unregContentObserver() {
        if (mFileContentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mFileContentObserver);
        }
    }

    public void changeMenuState() {
        if (getActivity() != null) {
            ((FileManagerMain) getActivity()).setMenuForMainPage();
        }
    }

    /**
     * Finds the row for itemType type and runs the query on a new QueryHandler bound to that row;
     * a type with no row gives position -1. No projection or sort order is passed, because only
     * the returned cursor is handed to the adapter.
     */
    private void startQueryCountItems(Context context,int type,int token,Uri uri,String where) {
        int position = -1;
        for(int i = 0;i < mMainPageCategoryItems.size();i++){
            if(mMainPageCategoryItems.get(i).itemType == type){
                position = i;
                break;
            }
        }
        QueryHandler mQueryHandler = new MainPageFragment.QueryHandler(context, position);
        mQueryHandler.cancelOperation(token);
        mQueryHandler.startQuery(token, null, uri, null, where, null, null);
    }

    /**
     * Binds one asynchronous query to the grid position that its result belongs to.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        private int position = 0;
        public QueryHandler(Context context,int position) {
            super(context.getContentResolver());
            this.position = position;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // With the fragment detached the cursor goes nowhere, so it is closed here; while
            // attached it is passed to the adapter with the row position.
            if (getActivity() != null) {
                if (cursor != null) {
                    ((MainPageRecyAdapter) mRecyclerView.getAdapter()).refresh(position, cursor);
                } else {
                    Log.d(TAG,"onQueryComplete cursor is null ");
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * position is the tile's list index; the ViewPager page is position + 1, and the page's
     * fragment is taken from the activity's map. Pages other than favorites reset the spinner to
     * its first storage first.
     */
    public void onCategoryItemClick(View v, int position) {
        LogTool.d(TAG, "onCategoryItemClick: position=" + position);
        FileManagerMain fileManagerMain = (FileManagerMain) getActivity();
        fileManagerMain.mViewPager.setCurrentItem(position+1,false);
        Fragment fragment = fileManagerMain.mFragmentMap.get(position+1);
        if (!(fragment instanceof FavoriteFileListFragment)) {
            SpinnerList.setCurrentSelection(0);
        }
        if (fragment instanceof DownloadFileListFragment) {
            LogTool.d(TAG, "fragment instanceof DownloadFileListFragment");
            // The title numbers used here match each tile's itemType from initData, for example 9
            // for downloads and 1 for photos.
            fileManagerMain.setToolBarTitle(9);
            fileManagerMain.ToolBarInit(FileManagerMain.TOOLBAR_MODE_CATEGORY_FILE_LIST);
            File dlFile = new File(Constants.DOWNLOAD_DIRECTORY);
            // An existing folder is opened by restarting FileManagerMain with the shortcut action
            // and a content URI for that folder. A missing folder is only created and scanned, and
            // nothing is opened on that tap.
            if(dlFile.exists() && dlFile.isDirectory()){
                Intent dlIntent = new Intent();
                dlIntent.setAction("com.melrolia.action.SHORTCUT_VIEW");
                dlIntent.putExtra("SPINNERLIST_CUR_POSITION", 0);
                dlIntent.setData(FileOperator.getContentUri(fileManagerMain, Constants.DOWNLOAD_DIRECTORY));
                ComponentName cmp = new ComponentName(fileManagerMain, FileManagerMain.class);
                dlIntent.setComponent(cmp);
                fileManagerMain.startActivity(dlIntent);
            } else {
                boolean result = dlFile.mkdirs();
                if(result){
                    FileDataBase.ScanFolder(dlFile.getAbsolutePath());
                }
            }
        } else if (fragment instanceof BluetoothFileListFragment) {
            LogTool.d(TAG, "fragment instanceof BluetoothFileListFragment");
            fileManagerMain.setToolBarTitle(8);
            fileManagerMain.ToolBarInit(FileManagerMain.TOOLBAR_MODE_CATEGORY_FILE_LIST);
            File btFile = new File(Constants.BLUETOOTH_DIRECTORY);
            if(btFile.exists() && btFile.isDirectory()){
                Intent btIntent = new Intent();
                btIntent.setAction("com.melrolia.action.SHORTCUT_VIEW");
                btIntent.putExtra("SPINNERLIST_CUR_POSITION", 0);
                btIntent.setData(FileOperator.getContentUri(fileManagerMain,Constants.BLUETOOTH_DIRECTORY));
                ComponentName cmp = new ComponentName(fileManagerMain,FileManagerMain.class);
                btIntent.setComponent(cmp);
                fileManagerMain.startActivity(btIntent);
            } else {
                boolean result = btFile.mkdirs();
                if(result){
                    FileDataBase.ScanFolder(btFile.getAbsolutePath());
                }
            }
        } else if (fragment instanceof FavoriteFileListFragment) {
            LogTool.d(TAG, "fragment instanceof FavoriteFileListFragment");
            // The favorites page is set up only when position + 2 equals the activity's recorded
            // favorites position.
            if (position+2 == FileManagerMain.mFavoriteFragmentPosition) {
                fileManagerMain.setToolBarTitle(7);
                fileManagerMain.ToolBarInit(FileManagerMain.TOOLBAR_MODE_CATEGORY_FILE_LIST);
                fileManagerMain.onFavoriteClick();
            }
        } else if (fragment instanceof FileListFragment) {
            LogTool.d(TAG, "fragment instanceof FileListFragment");
            if (position+2 == FileManagerMain.mFavoriteFragmentPosition) {

            }
        } else if (fragment instanceof PhotoFragment) {
            LogTool.d(TAG, "fragment instanceof PhotoFragment");
            fileManagerMain.setToolBarTitle(1);
            // Category pages take the toolbar's list/grid icon from their own view mode, are told
            // they are now selected, and leave any selection mode they were in.
            fileManagerMain.setListGridIcon(((CustomFragment)fragment).getViewMode());

            ((PhotoFragment)fragment).onCustomPageSelected();
            ((PhotoFragment)fragment).doCancel();
        } else if (fragment instanceof AudioFragment) {
            LogTool.d(TAG, "fragment instanceof AudioFragment");
            fileManagerMain.setToolBarTitle(3);
            fileManagerMain.setListGridIcon(((CustomFragment)fragment).getViewMode());
            ((AudioFragment)fragment).onCustomPageSelected();
            ((AudioFragment)fragment).doCancel();
        } else if (fragment instanceof VideoFragment) {
            LogTool.d(TAG, "fragment instanceof VideoFragment");
            fileManagerMain.setToolBarTitle(2);
            fileManagerMain.setListGridIcon(((CustomFragment)fragment).getViewMode());
            ((VideoFragment)fragment).onCustomPageSelected();
            ((VideoFragment)fragment).doCancel();
        } else if (fragment instanceof DocumentFragment) {
            LogTool.d(TAG, "fragment instanceof DocumentFragment");
            fileManagerMain.setToolBarTitle(4);
            fileManagerMain.setListGridIcon(((CustomFragment)fragment).getViewMode());
            ((DocumentFragment)fragment).onCustomPageSelected();
            ((DocumentFragment)fragment).doCancel();
        } else if (fragment instanceof ApkFragment) {
            LogTool.d(TAG, "fragment instanceof ApkFragment");
            fileManagerMain.setToolBarTitle(5);
            fileManagerMain.setListGridIcon(((CustomFragment)fragment).getViewMode());
            ((ApkFragment)fragment).onCustomPageSelected();
            ((ApkFragment)fragment).doCancel();
        } else if (fragment instanceof ZipFragment) {
            LogTool.d(TAG, "fragment instanceof ZipFragment");
            fileManagerMain.setToolBarTitle(6);
            fileManagerMain.setListGridIcon(((CustomFragment)fragment).getViewMode());
            ((ZipFragment)fragment).onCustomPageSelected();
            ((ZipFragment)fragment).doCancel();
        }
    }

    /**
     * Opens the filter screen; its result reaches searchFiles through the FIH_SEARCH_FILTER case
     * in onActivityResult.
     */
    public void doSearch() {
        Intent searchFilter = new Intent(getActivity().getApplicationContext(), FileSearchFilter.class);
        this.startActivityForResult(searchFilter, Constants.FIH_SEARCH_FILTER);
    }

    /**
     * Counts the three tiles that have no content URI off the main thread; onPostExecute then
     * writes them to the rows with itemType 7, 8 and 9.
     */
    class UpdateCountTask extends AsyncTask<String, Void, List<Integer>> {

        private static final String TAG = "UpdateCountTask";

        private WeakReference<Activity> mRefActivity = null;

        public UpdateCountTask(Activity activity) {
            mRefActivity = new WeakReference<Activity>(activity);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<Integer> doInBackground(String... params) {
            List<Integer> result = new ArrayList<>();

            int favoriteCount = FavoriteClient.getFilesFromFavorite(getActivity(), mRefActivity).size();
            int bluetoothCount = getFilesFromLocal(Constants.BLUETOOTH_DIRECTORY).size();
            int downloadCount = getFilesFromLocal(Constants.DOWNLOAD_DIRECTORY).size();
            File qqFolder = new File(Constants.QQ_BROWSER_DOWNLOAD_DIRECTORY);
            // A further download folder from Constants adds one to the count when it exists,
            // counted as a single entry and not by its contents.
            if (qqFolder.exists()) {
                downloadCount ++;
            }
            // The order favorite, bluetooth, download must match the get(0), get(1), get(2) reads
            // in onPostExecute.
            result.add(favoriteCount);
            result.add(bluetoothCount);
            result.add(downloadCount);
            return result;
        }

        @Override
        protected void onPostExecute(List<Integer> result) {
            updateFileCount(7, result.get(0));
            updateFileCount(8, result.get(1));
            updateFileCount(9, result.get(2));
        }
    }
}
