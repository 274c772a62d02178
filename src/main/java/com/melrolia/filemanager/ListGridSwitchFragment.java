/*
 * Hosts one ListView and one GridView that share an adapter, keeps just one of them visible, and
 * draws a row of path tabs above them in a horizontal scroll bar. Subclasses supply the click,
 * long-click, back, path-change and index callbacks, and both views forward item clicks to them.
 * Tab clicks go through onClick to TabManager, which rebuilds a relative path and hands it to
 * showDirectoryContent and then onPathChanged. A shared scroll listener stores the scroll state in
 * a volatile field. When scrolling stops, it queues visible files that still lack a cached
 * thumbnail into a SetImageBitmapThread, and each newer task's id makes older tasks stop.
 * onCreateView must run before setAdapter, setPath or a mode switch, because they use the views
 * and tab manager it creates.
 */
package com.melrolia.filemanager;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Files.FileColumns;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.AppTwinsUtils;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.lanclient.LanDeviceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ListGridSwitchFragment extends Fragment
        implements View.OnClickListener {
    private static final String TAG = "ListGridSwitchFragment";
    private static final boolean DEBUG = true;
    // the max letter of the tab text
    private static final int TAB_TEXT_LENGTH = 11;
    /**
     * Delay in milliseconds passed to postDelayed in addTab before the bar scrolls to its right
     * end, so the scroll runs after the newly added tab views have been queued for layout.
     */
    private static final long NAV_BAR_AUTO_SCROLL_DELAY = 100;

    /**
     * Kept apart from the views because setListGridMode clears the hidden view's adapter and must
     * reattach this same adapter to whichever view becomes visible.
     */
    private ListAdapter mListAdapter;
    // scroll to the right end of mNavigationBar
    protected HorizontalScrollView mNavigationBar = null;
    protected TabManager mTabManager = null;
    protected ListView mListView;
    protected GridView mGridView;

    /**
     * Volatile because the UI-thread scroll callback writes it while doInBackground reads it on a
     * worker thread to abort loading as soon as the user scrolls again.
     */
    private volatile int m_iMyViewState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * One instance is set on both views, so whichever view scrolls updates the same state; only
     * the change to idle does any work.
     */
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            LogTool.d(TAG, "onScrollStateChanged: [" + scrollState + "]");
            m_iMyViewState = scrollState;
            switch (scrollState) {

                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                    //If the current fragment is the favorite or recent files,, we don't show the imageview inside
                    if ((mDataSourceType == StorageType.TYPE_FAVORITE || mDataSourceType == StorageType.TYPE_RECENT) && mListGridMode == ListGridEnum.LIST)
                        break;
                    ArrayList<FihFile> ImageArray = new ArrayList<FihFile>();
                    AbsListView myView = getMyView();
                    // The positions come from the view that fired the event, while counts and
                    // items come from getMyView(); a negative value below means no rows are laid
                    // out yet.
                    int iFirst = view.getFirstVisiblePosition();
                    int iLast = view.getLastVisiblePosition();
                    if (iFirst < 0 || iLast < 0)
                        break;
                    LogTool.d(
                            TAG,
                            "OnScrollListener.SCROLL_STATE_IDLE FIRST:"
                                    + "[" + iFirst + "] Last: " + "[" + iLast + "]");
                    if (iFirst >= myView.getCount() || iLast >= myView.getCount()) {
                        // case changed file type, the items will be removed, but iFirst and iLast will still keep the old value
                    } else {
                        // The smaller of the two positions is reported and used as the loop start.
                        // For example, first 10 and last 18 report 10 and scan rows 10 through 18
                        // inclusive.
                        indexChanged(iFirst < iLast ? iFirst : iLast);
                        //get the visible area info and build the image array
                        for (int i = iFirst < iLast ? iFirst : iLast; i <= (iFirst < iLast ? iLast : iFirst); i++) {
                            // In list mode the last visible row can be the invisible footer, whose
                            // item is null, so the loop stops there instead of casting a footer.
                            FihFile file = (FihFile) myView.getAdapter().getItem(i);
                            if (file == null)
                                break;
                            if (file.mIsFolder)
                                continue;
                            // Cloud files are judged only by MIME type and end with continue, so
                            // APK icons are never queued for them and a null MIME type skips the
                            // file.
                            if (file.mIsCloudFile) {
                                // Forms of MIME (MIME type): type / subtype MIME type describes the type of document
                                if (file.mCustFileColumns.mMIMEType == null)
                                    continue;
                                if (file.mCustFileColumns.mMIMEType.toLowerCase(
                                        Locale.US).startsWith("image/")) {
                                    FileManagerApp ap = (FileManagerApp) getActivity().getApplication();
                                    // The memory cache key includes modified time and size, so a
                                    // file changed since its thumbnail was cached misses here and
                                    // is queued again.
                                    Bitmap bitmap = ap.getBitmapFromMemCache(file.mCustFileColumns.mPath, file.mModified, file.mSize);

                                    if (bitmap == null) {
                                        //get the path of the files which should show the icon, all kinds of image files are included.
                                        ImageArray.add(file);
                                    }
                                } else if (file.mCustFileColumns.mMIMEType.toLowerCase(
                                        Locale.US).startsWith("video/")) {
                                    FileManagerApp ap = (FileManagerApp) getActivity().getApplication();
                                    Bitmap bitmap = ap.getBitmapFromMemCache(file.mCustFileColumns.mPath, file.mModified, file.mSize);

                                    if (bitmap == null) {
                                        //get the path of the files which should show the icon, all kinds of video files are included.
                                        ImageArray.add(file);
                                    }
                                }
                                continue;
                            }
                            // LOCAL FILES
                            if (file.mCustFileColumns.mMediaType == FileColumns.MEDIA_TYPE_IMAGE || file.mCustFileColumns.mMediaType == FileColumns.MEDIA_TYPE_VIDEO
                                    || file.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("image/") || file.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("video/")
                                    || file.mCustFileColumns.mMIMEType.equals("application/vnd.android.package-archive")) {
                                FileManagerApp ap = (FileManagerApp) getActivity().getApplication();
                                Bitmap bitmap = ap.getBitmapFromMemCache(file.mCustFileColumns.mPath, file.mModified, file.mSize);
                                if (bitmap == null) {
                                    //get the path of the files which should show the icon, all kinds of image files are included.
                                    ImageArray.add(file);
                                }
                            }
                        }
                    }

                    // if the array is not empty, then call the thread to set the image
                    if (ImageArray.size() > 0) {
                        // The serial executor runs thumbnail tasks one after another. Passing true
                        // stamps a fresh global task id, so a task still running from an earlier
                        // idle stops at its next file.
                        new SetImageBitmapThread(getActivity(), ImageArray, true).
                                executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                    }
                    break;
            }
        }
    };


    private SharedPreferences mSharedPFS = null;
    /**
     * Defaults to local storage. The idle handler reads it to skip thumbnails for favorite and
     * recent lists shown in list mode.
     */
    protected StorageType mDataSourceType = StorageType.TYPE_LOCAL;
    public abstract void onListItemClick(View v, int position, long id);

    public abstract boolean onBackPressed();

    public abstract void onPathChanged(String path);

    public abstract void OnItemLongClick(View v, int position, long id);
    public abstract void indexChanged(int index);

    /**
     * Picks the view that matches the current mode; both fields stay null until onCreateView has
     * run.
     */
    public AbsListView getMyView() {
        return (mListGridMode == ListGridEnum.LIST) ? mListView : mGridView;
    }

    public int getMyViewState() {
        return m_iMyViewState;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Turns on the action bar's up affordance and colours the system navigation bar to match
        // the area below the list.
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setNavigationBarColor(
                getResources().getColor(R.color.navigation_below_list));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_grid, container, false);

        // get the mNavigationBar
        mNavigationBar = (HorizontalScrollView) view
                .findViewById(R.id.navigation_bar);
        // The tab manager exists only when the layout has the navigation bar, and onClick and
        // setPath dereference it without a check.
        if (mNavigationBar != null) {
            mNavigationBar.setVerticalScrollBarEnabled(false);
            mNavigationBar.setHorizontalScrollBarEnabled(false);
            mTabManager = new TabManager(mNavigationBar);
        }



        mListView = (ListView) view.findViewById(R.id.list_view);
        // Both views use the same progress view as their empty view, so it shows whenever the
        // attached adapter has no items.
        mListView.setEmptyView(view.findViewById(R.id.progress));

        // add footer
        View footerView = inflater.inflate(R.layout.list_footer, null, false);
        footerView.setVisibility(View.INVISIBLE);
        mListView.addFooterView(footerView);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(view, position, id);
            }

        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                OnItemLongClick(view, position, id);
                // Returning true consumes the long press, so a normal item click does not also
                // fire.
                return true;
            }

        });
        //set gridview's layout
        int margin = Utils.getGridViewColumnGap(getContext(), 4);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The grid fills its parent and is shifted right only by a left margin taken from
        // Utils.getGridViewColumnGap.
        params.setMargins(margin, 0, 0, 0);
        mGridView = (GridView) view.findViewById(R.id.grid_view);
        mGridView.setLayoutParams(params);

        mGridView.setEmptyView(view.findViewById(R.id.progress));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(view, position, id);
            }
        });
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                OnItemLongClick(view, position, id);
                return true;
            }

        });
        mSharedPFS = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());

        int iValue = 0;
        if (mSharedPFS != null) {
            // The mode is stored as an enum ordinal, and a missing key defaults to LIST. Only a
            // value equal to GRID's ordinal selects grid; any other value selects list.
            iValue = mSharedPFS.getInt("FRAGMENT_FILE_VIEWMODE_KEY", ListGridEnum.LIST.ordinal());
        }

        // setListGridMode acts only when the requested mode differs from mListGridMode, which
        // starts as GRID.
        if (iValue == ListGridEnum.GRID.ordinal()) {
            setListGridMode(ListGridEnum.GRID);
        } else
            setListGridMode(ListGridEnum.LIST);

        mListView.setOnScrollListener(onScrollListener);
        mGridView.setOnScrollListener(onScrollListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    protected class TabManager {
        /**
         * Tab names in display order. A tab's view id equals its index here, so id 0 is always the
         * home tab.
         */
        private final List<String> mTabNameList = new ArrayList<String>();
        protected LinearLayout mTabsHolder = null;
        private String mCurFilePath = null;

        public TabManager(ViewGroup p) {
            getActivity();
            // Looks up the LinearLayout inside the scroll view that receives the tab and separator
            // children.
            mTabsHolder = (LinearLayout) p.findViewById(R.id.tabs_holder);
        }

        /**
         * Adds a 24dp square separator after every tab, so the holder's children alternate tab,
         * separator, tab, separator.
         */
        private void addSeparatorSign() {
            View image = new View(getActivity());
            image.setBackgroundResource(R.drawable.more);//only a separater

            image.setPadding(Utils.dip2px(
                    getActivity(), 16), 0, Utils.dip2px(
                    getActivity(), 16), 0);
            LinearLayout.LayoutParams mlp =
                    new LinearLayout.LayoutParams(
                            new ViewGroup.MarginLayoutParams(Utils.dip2px(
                                    getActivity(), 24), Utils.dip2px(
                                    getActivity(), 24)));
            image.setLayoutParams(mlp);
            mTabsHolder.addView(image);


        }

        /**
         * Rebuilds the whole bar from a display path: a home tab, then one tab per segment split
         * on the separator. For example, "Phone/DCIM/Camera" gives home(0), Phone(1), DCIM(2),
         * Camera(3). A null path leaves the bar empty.
         */
        public void refreshTab(String initFileInfo) {
            int count = mTabsHolder.getChildCount();
            mTabsHolder.removeViews(0, count);
            mTabNameList.clear();

            mCurFilePath = initFileInfo;
            if (mCurFilePath != null) {
                //@1.add new Tab:home page
                addTab(getString(R.string.home_page));
                String path = mCurFilePath;
                String[] result = path.split(File.separator);
                for (String string : result) {
                    addTab(string);
                    ((FileManagerMain) ((FileManagerMain) getActivity())).setToolBarTitle(string);
                }
            }
        }

        /**
         * addTab method dynamically
         * in
         * String text : tab text
         */

        protected void addTab(String text) {
            //Tab is the TextView
            TextView pathtext = new TextView(getActivity());
            int textpx = (int) getResources().getDimension(R.dimen.addressbar_text_size);
            pathtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, textpx);
            pathtext.setTransformationMethod(null);// remore "All Capital"
            pathtext.setText(text);
            pathtext.setGravity(Gravity.CENTER);

            pathtext.setTextColor(getResources().getColor(
                    R.color.filemanager_tabs_holder_path));
            pathtext.setOnClickListener(ListGridSwitchFragment.this);
            // Set before the name is appended, so the id equals the tab's index in mTabNameList;
            // onClick reads it back to tell which tab was tapped.
            pathtext.setId(mTabNameList.size());
            RelativeLayout.LayoutParams mlp =
                    new RelativeLayout.LayoutParams(new ViewGroup.MarginLayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            mlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            pathtext.setLayoutParams(mlp);
            //@2.add the TextView(tab)
            mTabsHolder.addView(pathtext);

            addSeparatorSign();
            //@3.add string to list
            mTabNameList.add(text);

            // Brings the newest, rightmost tab into view after each addition.
            mNavigationBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mNavigationBar.fullScroll(View.FOCUS_RIGHT);
                }
            }, NAV_BAR_AUTO_SCROLL_DELAY);
        }

        /**
         * According to the View ID to update AddressBar
         */
        protected void updateNavigationBar(int id) {
            // if not clicked the last one tab, update tab list
            if (id < mTabNameList.size() - 1) {
                // click home page
                if (id == 0) {
                    FileManagerMain main = (FileManagerMain) getActivity();

                    main.onBackToHomePressed();

                } else {
                    LogTool.d(TAG, "updateNavigationBar: mCurFilePath="
                            + mCurFilePath);
                    String[] result = mCurFilePath.split(File.separator);
                    StringBuilder sb = new StringBuilder();
                    // id 0 is home page, resultID is based on 1
                    for (int i = 1; i <= id; i++) {
                        if (i != 1) {
                            sb.append(File.separator);
                            sb.append(result[i - 1]);
                        }
                    }
                    // mCurFilePath now holds the relative path; the next setPath call replaces it
                    // with a full display path through refreshTab.
                    mCurFilePath = sb.toString();
                    showDirectoryContent(mCurFilePath);
                }
            }

        }
    }

    /**
     * Joins the current spinner item's root and a relative path with exactly one separator. For
     * example, root "/storage/x" and path "/DCIM" become "/storage/x/" + "DCIM". A null root
     * changes nothing, and the item itself must not be null.
     */
    public void showDirectoryContent(String path) {
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        LogTool.d(TAG, "showDirectoryContent: path=" + path + ", item="
                + item);
        // check item
        if (item.root != null) {
            String _root = item.root;
            if (item.root.endsWith(File.separator)) {
                _root = item.root;
            } else {
                _root = item.root + File.separator;
            }

            String _path = path;
            if (path.startsWith(File.separator)) {
                _path = path.substring(1);
            }
            onPathChanged(_root + _path);
        }
    }

    @Override
    public void onClick(View v) {
        LogTool.e(TAG, "onClick");
        int id = v.getId();
        mTabManager.updateNavigationBar(id);
    }

    /**
     * The adapter is attached only to the visible view; the hidden view receives it from
     * setListGridMode when the mode switches.
     */
    public void setAdapter(ListAdapter adapter) {
        mListAdapter = adapter;
        switch (mListGridMode) {
            case LIST:
                mListView.setAdapter(adapter);
                break;
            case GRID:
                mGridView.setAdapter(adapter);
            default:
                break;
        }
    }

    public ListAdapter getAdapter() {
        return mListAdapter;
    }

    /**
     * Sets the selection to the given position. If in touch mode, the item will
     * not be selected but it will still be scrolled into view. Note that
     * position does not include headers.
     */
    public void setPosition(int position) {
        if (getMyView() != null) {
            getMyView().setSelection(position);
        }
    }

    /**
     * Turns an absolute path into the display path shown as tabs by replacing the storage root
     * with a readable label. For example, a non-USB removable root "/storage/ABCD" and path
     * "/storage/ABCD/Music" give "<sdcard label>/Music", that is, tabs home, label, Music. A null
     * path is only logged.
     */
    public void setPath(String Path) {
        FileManagerApp ap = (FileManagerApp) getActivity().getApplication();

        if (ap.DEBUG)
            LogTool.d(TAG, "tabmanager setPath >>>" + Path);
        // check path
        if (Path == null) {
            LogTool.e(TAG,
                    "cancelling setPath because path= null");
        } else {
            // reset the address bar according to current info

            // if current list is from local
            if ((SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL)) {
                SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();

                if (item.isRemovable) {
                    // A removable volume counts as OTG when its root contains "usb" in any case,
                    // or when its description contains the framework OTG string or "usb". Other
                    // removable volumes get the SD card label.
                    if ((item.root != null && item.root.toLowerCase().contains("usb")) ||
                            (item.description != null && (item.description.contains(
                                    FileManagerApp.mFrameworkOTGstr) || item.description.toLowerCase().contains("usb")))) {
                        String newPath = Path.replaceFirst(item.root, getString(R.string.mainpage_OTG_storage));
                        mTabManager.refreshTab(newPath);

                    } else {
                        String newPath = Path.replaceFirst(item.root, getString(R.string.mainpage_sdcard_storage));
                        mTabManager.refreshTab(newPath);
                    }


                } else {
                    String newPath = Path.replaceFirst(item.root, getString(R.string.mainpage_phone_storage));
                    mTabManager.refreshTab(newPath);
                }
                //Fix twins storage path
                if (Path.contains("/storage/emulated/999")) {
                    String pathName = AppTwinsUtils.replaceAppTwinsPath(getContext(), Path);
                    Log.d(TAG, "setPath pathName " + pathName);
                    mTabManager.refreshTab(pathName);
                }

            } else if (SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_FAVORITE) {
                SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
                // Favorite and recent lists show only the item's description as the path, whatever
                // Path holds.
                String newPath = item.description;
                mTabManager.refreshTab(newPath);
            } else if (SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_RECENT) {
                SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
                String newPath = item.description;
                mTabManager.refreshTab(newPath);
            } else {
                // Not local list
                SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
                if (item.root != null) {
                    // For the LAN disk root, the description is put in front of the full path.
                    // Otherwise the root is swapped for the description, with both quoted so regex
                    // characters in either are taken literally.
                    if (item.root.equals(LanDeviceUtil.LAN_DISK_ROOT_PATH)) {
                        mTabManager.refreshTab(item.description + Path);
                    } else {
                        String newPath = Path.replaceFirst(Pattern.quote(item.root), Matcher.quoteReplacement(item.description));
                        mTabManager.refreshTab(newPath);
                    }
                } else {
                    LogTool.d(TAG, "Setpath item.root is null");
                }
            }
        }
    }

    /**
     * Flips between the two modes through setListGridMode, so visibility and adapter move along
     * with the mode.
     */
    public void switchViewMode() {
        if (mListGridMode == ListGridEnum.LIST)
            setListGridMode(ListGridEnum.GRID);
        else if (mListGridMode == ListGridEnum.GRID)
            setListGridMode(ListGridEnum.LIST);
    }

    /**
     * Clearing the hidden view's adapter leaves only the visible view observing the adapter and
     * building rows; the stored adapter is then attached to the view being shown.
     */
    public void setListGridMode(ListGridEnum mode) {
        if (mode != mListGridMode) {
            mListGridMode = mode;
            if (mListGridMode == ListGridEnum.LIST) {
                mGridView.setVisibility(View.GONE);
                mGridView.setAdapter(null);
                mListView.setVisibility(View.VISIBLE);
                mListView.setAdapter(getAdapter());
            } else if (mListGridMode == ListGridEnum.GRID) {
                mListView.setVisibility(View.GONE);
                mListView.setAdapter(null);
                mGridView.setVisibility(View.VISIBLE);
                mGridView.setAdapter(getAdapter());
            } else
                LogTool.e(TAG, "Invald mode.");
        }
    }

    public enum ListGridEnum {
        LIST, GRID
    }

    /**
     * Read by getMyView, setAdapter and the scroll listener to decide which view is active.
     */
    public ListGridEnum mListGridMode = ListGridEnum.GRID;

    /**
     * Volatile because each task constructor writes it on the UI thread while running tasks
     * compare against it on worker threads.
     */
    private volatile long mGlobalTaskID = 0;

    public ListGridEnum getListGridMode() {
        return mListGridMode;
    }

    /**
     * Sets the mode field only, without touching visibility or adapters, and a later
     * setListGridMode with the same mode then does nothing.
     */
    public void setViewMode(ListGridEnum mode) {
        mListGridMode = mode;
    }

    /**
     * Builds thumbnails for a batch of files on a worker thread, publishes each finished index,
     * and sets the bitmap on the matching row's icon on the UI thread.
     */
    public class SetImageBitmapThread extends AsyncTask<Void, Integer, Void> {
        private ArrayList<FihFile> mFileArray;
        private Bitmap[] mBitmapArray;
        private long myTaskID;
        FileManagerApp mAP;
        private Context mContext;
        private boolean mIsNeedStop;

        public SetImageBitmapThread(Context context, ArrayList<FihFile> filearray, boolean bIsneedStop) {
            mContext = context;
            mFileArray = filearray;
            // Parallel to mFileArray by index; a slot stays null when no bitmap could be made.
            mBitmapArray = new Bitmap[mFileArray.size()];
            mAP = (FileManagerApp) getActivity().getApplication();
            mIsNeedStop = bIsneedStop;
            if (mIsNeedStop) {
                // The newest stamped task's id replaces the shared id, which marks every earlier
                // stamped task as stale.
                myTaskID = (System.currentTimeMillis());
                mGlobalTaskID = myTaskID;
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Bitmap tmpBitmap = null;
            Thread.currentThread().setName("SetImageBitmapThread");
            for (int i = 0; i < mFileArray.size(); i++) {
                // The task checks this before each file, so it stops as soon as scrolling resumes
                // or a newer task starts. Files it has not reached wait for the next idle scan.
                if ((m_iMyViewState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) || (mIsNeedStop && mGlobalTaskID != myTaskID)) {
                    // if view state is not idle or task id is not same to current ID, break
                    break;
                }

                FihFile file = mFileArray.get(i);
                // Local files that no longer exist on disk are skipped without publishing
                // progress; cloud files are not checked.
                if (!file.mIsCloudFile) {
                    if (!(new File(file.mPath).exists()))
                        continue;
                }
                // if the bitmap in the cache, get it directly, or translate the data into bitmap
                Bitmap bitmap = mAP.getBitmapFromCache(file.mCustFileColumns.mPath, file.mModified, file.mSize);
                if (bitmap != null)//if bitmap can be found in the cache, get the bitmap directly
                    mBitmapArray[i] = bitmap;
                else {
                    /*************************************************************
                     * set the icon based on the file type
                     * 1.image files
                     * 2.video files
                     * 3.apk files
                     *************************************************************/
                    tmpBitmap = null;
                    // Thumbnails are tried in order: image, then video, then APK icon. mMIMEType
                    // is dereferenced whenever the media type check fails.
                    if (file.mCustFileColumns.mMediaType == FileColumns.MEDIA_TYPE_IMAGE || file.mCustFileColumns.mMIMEType.startsWith("image/")) {
                        tmpBitmap = Utils.myCreateImageThumbnal(file.mPath);
                        if (tmpBitmap != null)
                            mBitmapArray[i] = tmpBitmap;

                    } else if (file.mCustFileColumns.mMediaType == FileColumns.MEDIA_TYPE_VIDEO || file.mCustFileColumns.mMIMEType.startsWith("video/")) {
                        tmpBitmap = Utils.myCreateVideoThumbnial(file.mPath);
                        if (tmpBitmap != null)
                            mBitmapArray[i] = tmpBitmap;
                    } else if (file.mCustFileColumns.mMIMEType.equals("application/vnd.android.package-archive")) {
                        tmpBitmap = Utils.getApkBitmap(mContext, file.mPath);
                        if (tmpBitmap != null)
                            mBitmapArray[i] = tmpBitmap;
                    }
                    // Newly built bitmaps are cached under path, modified time and size, so the
                    // next idle scan finds them and does not queue the file again.
                    if (tmpBitmap != null) {
                        mAP.AddBitmap2Cache(file.mCustFileColumns.mPath, tmpBitmap, file.mModified, file.mSize);
                    }
                }

                // Published for every processed index, even with no bitmap; onProgressUpdate skips
                // null slots.
                publishProgress(i);


            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Runs on the UI thread. It finds a row only if one in the active view carries this
            // file's path as its tag, so rows scrolled away or recycled for other files are left
            // alone.
            if (mBitmapArray[progress[0]] != null) {
                View ListItem = getMyView().findViewWithTag(mFileArray.get(progress[0]).mCustFileColumns.mPath);
                if (ListItem != null) {
                    ImageView imageView = (ImageView) ListItem.findViewById(R.id.icon);
                    imageView.setImageBitmap(mBitmapArray[progress[0]]);
                }
            }

        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            // Drops the file and bitmap references once the task has finished so the batch can be
            // garbage collected.
            mBitmapArray = null;
            mFileArray = null;
        }
    }

}
