/*
 * Lets the user pick files from a favorites list, either for another app through
 * ACTION_GET_CONTENT or through the app's own MYFAVORITE_SELECT action. The intent is first turned
 * into fetch settings: a fetch type, a MIME pattern, an extension, a crop flag and a multi-select
 * flag. The local and cloud storage entries are then copied into the shared FavoriteSelectList. A
 * view pager hosts one FavoriteSelectFragment that receives those settings as arguments. The
 * fragment reports itself through the attach and detach callbacks into mFragmentMap, and the back
 * key, toolbar popup and favorite button all act on the fragment found there. A media-state
 * receiver rebuilds the storage list and announces the chosen position by local broadcast.
 */
package com.melrolia.filemanager.myfavorite;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.melrolia.filemanager.FragmentListener;
import com.melrolia.filemanager.MenuHelper;
import com.melrolia.filemanager.MyViewPager;
import com.melrolia.filemanager.NoCacheViewPager;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.TabSpinnerAdapter;
import com.melrolia.filemanager.VolumeSpinnerAdapter;
import com.melrolia.filemanager.data.FavoriteSelectList;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.StorageManagerHelper;
import com.melrolia.filemanager.util.StorageVolumeHelper;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.filemanager.widget.BottomMenuAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives fragment lifecycle callbacks through FragmentListener and checked-item counts through
 * FavoriteSelectFragment.OnSelectListener, and acts as the click listener for the toolbar's more
 * button.
 */
@SuppressWarnings("deprecation")
public class FavoriteSelectActivity extends Activity implements FragmentListener, View.OnClickListener,
        FavoriteSelectFragment.OnSelectListener {

    private final String TAG = "FavoriteSelectActivity";

    /**
     * Order matters: initFragmentTabs hands the fragment mFetchType.ordinal(), so reordering or
     * inserting constants changes the number the fragment gets; for example, FETCH_TYPE_IMAGE
     * travels as 1 and FETCH_TYPE_EXTNAME as 5.
     */
    public enum FETCH_TYPE {
        FETCH_TYPE_ALL, FETCH_TYPE_IMAGE, FETCH_TYPE_VIDEO, FETCH_TYPE_AUDIO, FETCH_TYPE_SPECIAL, FETCH_TYPE_EXTNAME, FETCH_TYPE_SUBTITLE,
        FETCH_TYPE_FOLDER
    }

    /**
     * Extras key whose non-empty string value turns on crop mode for image requests.
     */
    private static final String FETCHMODE_CROP_EXTRAS = "crop";
    /**
     * Local broadcast action sent by sendStorageChangedBroadCast, with the chosen list position in
     * the SPINNERLIST_CUR_POSITION extra.
     */
    public static final String FILE_SELECT_SPINNER_ITEM_SELECTED_CHANGE = "FILE_SELECT_SPINNER_ITEM_SELECTED_CHANGE";

    /**
     * Patterns compared with the lowercased request type in initSelectMode; image, video and audio
     * match by prefix, the others match exactly.
     */
    private static final String FETCH_ALL = "*/*";
    private static final String FETCH_IMAGE = "image/*";
    private static final String FETCH_VIDEO = "video/*";
    private static final String FETCH_AUDIO = "audio/*";
    private static final String FETCH_BITTORRENT = "application/x-bittorrent";

    /**
     * Matched exactly; it leads to FETCH_TYPE_SUBTITLE only when the FETCH_FILE_EXT_NAME extra is
     * "subtitle".
     */
    private static final String FETCH_SUBTITLE = "applicatin/smil";
    /**
     * Static, so it outlives this instance and is shared by every instance in the process; it
     * holds the list position that was current before the last spinner pick and is what
     * sendStorageSwitchMsg sends for a negative request.
     */
    private static int m_iPrePos = 0;
    /**
     * Static page index last reported by onPageSelected.
     */
    private static int m_gCurPageIndex = 0;

    private MyViewPager mViewPager;
    private Spinner mVolumeSpinner;

    private TabSpinnerAdapter mTabSpinnerAdapter;
    private VolumeSpinnerAdapter mVolumeSpinnerAdapter;

    /**
     * Maps a pager position to the fragment attached there. Lookups by getCurrentItem return null
     * before attachment or after detachment, and the instanceof checks then skip the fragment.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, Fragment> mFragmentMap = new HashMap<Integer, Fragment>();

    private ImageView mMenuOption;

    private ImageView mSearchMenu;
    private ImageView mMenu_more;

    private RelativeLayout mInitAppBar;

    /**
     * Set only after the media receiver is registered, so onDestroy skips unregisterReceiver when
     * onCreate ended early; unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private boolean mRegisterFileManagerReceiver = false;

    /**
     * Message codes for mCommonHandler; FAVORITE_MSG_FILE_ITEM_SELECTION carries the checked count
     * in arg1.
     */
    public static final int FAVORITE_MSG_VOLUME_SPINNER_CHANGE = 1;
    public static final int FAVORITE_MSG_FILE_ITEM_SELECTION = 2;
    public static final int FAVORITE_MSG_FILE_ITEM_NORMAL = 3;

    private boolean mRgisterCloudAgentCallbackListenr = false;
    private FETCH_TYPE mFetchType = FETCH_TYPE.FETCH_TYPE_ALL;
    private String mFetchMimeType = "";
    private String mFetchExtName = "";
    private boolean mIsCropImage = false;
    private boolean mIsMultiMode = false;
    /**
     * Index in FavoriteSelectList selected on the first build; it comes from the custom action's
     * volume extra and is reset to 0 by mSDcardMonitor.
     */
    private int mVolumeID = 0;

    private List<String> mRegLanCallbacks = new ArrayList<String>();;

    /**
     * -1 means unset; initViewPager fills it once from the pager's current item.
     */
    private int mCurrentPostion = -1;
    private ProgressDialog mFileLoaderPrgDialog = null;

    private LinearLayout favorite_layout;
    private LinearLayout bottom_layout;

    /**
     * Gate for getVolumeItems: false lets it rebuild the shared list, true makes it return false
     * without touching the list.
     */
    private boolean mFirstLoad = false;

    /**
     * Created while the activity is constructed, so it is bound to the main looper;
     * onItemSelectedChange posts the checked count here, and a count of 0 queues
     * FAVORITE_MSG_FILE_ITEM_NORMAL.
     */
    @SuppressLint("HandlerLeak")
    private Handler mCommonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FAVORITE_MSG_VOLUME_SPINNER_CHANGE:
                    if (null != mVolumeSpinner) {
                        mVolumeSpinner.setSelection(msg.what);
                        FavoriteSelectList.setCurrentSelection(msg.what);
                    }
                    break;
                case FAVORITE_MSG_FILE_ITEM_SELECTION:
                    if (0 == msg.arg1) {
                        mCommonHandler.sendEmptyMessage(FAVORITE_MSG_FILE_ITEM_NORMAL);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Order matters here: initSelectMode fills the fetch fields before initViewPager copies them
     * into the fragment arguments, and getVolumeItems runs while mFirstLoad is still false. With
     * no local or cloud entry, the activity shows a toast and finishes without inflating a layout
     * or registering the receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogTool.d(TAG, "onCreate");
        initSelectMode();

        if (mFetchType != FETCH_TYPE.FETCH_TYPE_EXTNAME && mFetchType == FETCH_TYPE.FETCH_TYPE_SUBTITLE) {
        }

        if (!getVolumeItems()) {
            super.onCreate(savedInstanceState);
            showToast(R.string.fih_file_browser_sdcard_removed_txt);
            finish();
        } else {
            super.onCreate(savedInstanceState);
            // initToolBar must follow setContentView because it looks up views in this layout and
            // installs the Toolbar that getActionBar returns just below.
            setContentView(R.layout.favorite_select_layout);
            initToolBar();
            if (getActionBar() != null) {
                getActionBar().setHomeButtonEnabled(true);
                getActionBar().setDisplayHomeAsUpEnabled(true);
                getActionBar().setTitle(R.string.app_name);
            }
            initViewPager();
            initPanelButton();
            setupActionbarStyle();
            StorageVolumeUtil.resetMountPoint(getApplication());
            regFileManagerReceiver();
            initLoaderWaitDlg();
            // Set last, so that later getVolumeItems calls leave the list alone until
            // mSDcardMonitor clears the flag.
            mFirstLoad = true;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        isNeedRefreshVolumeList();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregFileManagerReceiver();
        if (mRgisterCloudAgentCallbackListenr) {
            mRgisterCloudAgentCallbackListenr = false;
        }
        super.onDestroy();
    }

    @Override
    public void onFragmentAttach(Fragment fragment, int iPosition) {
        if (mFragmentMap.containsKey(iPosition)) {
            mFragmentMap.remove(iPosition);
        }
        mFragmentMap.put(iPosition, fragment);
    }

    @Override
    public void onFragmentDetach(Fragment fragment, int iPosition) {
        if (mFragmentMap.containsKey(iPosition)) {
            mFragmentMap.remove(iPosition);
        }
    }

    @Override
    public void onFragmentResume(Fragment fragment, int iPosition) {

    }

    @Override
    public void onBackPressed() {
        int index = mViewPager.getCurrentItem();
        Fragment fragment = mFragmentMap.get(index);
        if (fragment instanceof FavoriteSelectFragment) {
            boolean root = ((FavoriteSelectFragment) fragment).onBackPressed();
            if (root)
                super.onBackPressed();
        } else
            super.onBackPressed();
    }

    @SuppressLint({
            "DefaultLocale", "InlinedApi"
    })
    private void initSelectMode() {
        Intent i = getIntent();

        if (i != null) {
            String action = i.getAction();
            if (Intent.ACTION_GET_CONTENT.equals(action)) {
                // set default result
                setResult(Activity.RESULT_CANCELED);

                // for Intent.ACTION_GET_CONTENT for multiple mode
                String fetchType = i.getType();
                // EXTRA_ALLOW_MULTIPLE exists only from API 18, so older devices stay in
                // single-select mode.
                if (Build.VERSION.SDK_INT >= 18) {
                    mIsMultiMode = i.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                } else {

                    mIsMultiMode = false;
                }
                if (!TextUtils.isEmpty(fetchType)) {

                    if (fetchType.toLowerCase().startsWith("image/")) {

                        // Any non-empty "crop" extra turns on crop mode; the media scan broadcast
                        // below is sent only on pre-19 devices and only when the intent carries no
                        // extras at all.
                        Bundle extras = i.getExtras();
                        if (extras != null) {
                            String crop = extras.getString(FETCHMODE_CROP_EXTRAS);
                            if (!TextUtils.isEmpty(crop)) {
                                mIsCropImage = true;

                            }

                        } else {
                            if (Build.VERSION.SDK_INT < 19) {
                                Utils.sendScanBroadCastMounted(this);
                            }
                        }

                        mFetchType = FETCH_TYPE.FETCH_TYPE_IMAGE;
                        mFetchMimeType = FETCH_IMAGE;
                    } else if (fetchType.toLowerCase().startsWith("video/")) {
                        mFetchType = FETCH_TYPE.FETCH_TYPE_VIDEO;
                        mFetchMimeType = FETCH_VIDEO;
                        if (Build.VERSION.SDK_INT < 19) {
                            Utils.sendScanBroadCastMounted(this);
                        }
                    } else if (fetchType.toLowerCase().startsWith("audio/")) {
                        mFetchType = FETCH_TYPE.FETCH_TYPE_AUDIO;
                        mFetchMimeType = FETCH_AUDIO;
                        if (Build.VERSION.SDK_INT < 19) {
                            Utils.sendScanBroadCastMounted(this);
                        }
                    } else if (fetchType.toLowerCase().equals(FETCH_ALL)) {
                        mFetchType = FETCH_TYPE.FETCH_TYPE_ALL;
                        mFetchMimeType = FETCH_ALL;
                    } else if (fetchType.toLowerCase().equals(FETCH_BITTORRENT)) {
                        // A torrent request becomes an extension filter only when the caller also
                        // passes FETCH_FILE_EXT_NAME "torrent"; otherwise the MIME type itself is
                        // used as a special filter.
                        String extName = i.getStringExtra("FETCH_FILE_EXT_NAME");
                        if (!TextUtils.isEmpty(extName) && extName.equals("torrent")) {
                            mFetchType = FETCH_TYPE.FETCH_TYPE_EXTNAME;
                            mFetchExtName = extName;
                        } else {
                            mFetchType = FETCH_TYPE.FETCH_TYPE_SPECIAL;
                            mFetchMimeType = fetchType.toLowerCase();
                        }
                    } else if (fetchType.toLowerCase().equals(FETCH_SUBTITLE)) {
                        String extName = i.getStringExtra("FETCH_FILE_EXT_NAME");
                        // When the extension extra matches, mFetchMimeType keeps its default
                        // value.
                        if (!TextUtils.isEmpty(extName) && extName.equals("subtitle")) {
                            mFetchType = FETCH_TYPE.FETCH_TYPE_SUBTITLE;
                        } else {
                            mFetchType = FETCH_TYPE.FETCH_TYPE_SPECIAL;
                            mFetchMimeType = fetchType.toLowerCase();
                        }
                    } else {
                        // Any other type, such as "application/pdf", is passed on lowercased as a
                        // special MIME filter.
                        mFetchType = FETCH_TYPE.FETCH_TYPE_SPECIAL;
                        mFetchMimeType = fetchType.toLowerCase();
                    }
                }
            } else if ("com.melrolia.action.MYFAVORITE_SELECT".equals(action)) {
                mFetchType = FETCH_TYPE.FETCH_TYPE_ALL;
                mFetchMimeType = FETCH_ALL;
                mIsMultiMode = true;
                int longVolumeID = i.getIntExtra("com.melrolia.extra.MYFAVORITE_VOLUME_ID", 0);
                mVolumeID = longVolumeID;
            } else {
                showToast(R.string.fih_filebrowser_operation_not_supported);
                finish();
            }
        }
    }

    /**
     * Shows the toast only while an Application object is present.
     */
    private void showToast(int stringID) {
        if (getApplication() != null) {
            Toast.makeText(this, stringID, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps the volumes that the storage helper reports as mounted or mounted read-only, in the
     * helper's order; the result can be empty.
     */
    private StorageVolumeHelper[] getStorageVolumes(Context context, boolean mounted) {
        StorageManagerHelper mStorageManager = StorageManagerHelper.getInstance(context);
        StorageVolumeHelper[] volumes = mStorageManager.getVolumeList();
        List<StorageVolumeHelper> list = new ArrayList<StorageVolumeHelper>(volumes.length);
        for (StorageVolumeHelper volume : volumes) {
            String state = mStorageManager.getVolumeState(volume.getPath());
            if (Environment.MEDIA_MOUNTED.equals(state)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                list.add(volume);
            }
        }
        return list.toArray(new StorageVolumeHelper[0]);
    }

    /**
     * Rebuilds FavoriteSelectList from the SpinnerList entries and selects mVolumeID, returning
     * true only if at least one entry was added; when mFirstLoad is set, it returns false at once.
     */
    private boolean getVolumeItems() {
        boolean iRtn = false;

        // Once onCreate has set mFirstLoad, this returns false without touching
        // FavoriteSelectList. mSDcardMonitor clears mFirstLoad first, so its calls rebuild the
        // list.
        if (!mFirstLoad) {

            // Only local and cloud entries are kept.
            List<SpinnerListItem> info = new ArrayList<SpinnerListItem>();
            List<SpinnerListItem> spinneritems = SpinnerList.getSpinnerListItems();
            for (SpinnerListItem item : spinneritems) {
                if (item.type == StorageType.TYPE_LOCAL || item.type == StorageType.TYPE_CLOUD) {
                    info.add(item);
                }
            }

            Intent intent = getIntent();
            if (null != intent) {
                intent.getIntExtra("com.melrolia.wirelesshd.extra.accountId", -1);
            }

            // Clearing before adding replaces the contents, so repeated rebuilds do not duplicate
            // entries.
            FavoriteSelectList.clearSpinnerListItems();

            FavoriteSelectList.addVolumeInfo(info);

            // The selection is taken as given, for example 2 from the volume extra or 0 after a
            // media event, with no range check against the list.
            int selection = mVolumeID;

            FavoriteSelectList.setCurrentSelection(selection);
            iRtn = (FavoriteSelectList.getCount() > 0) ? true : false;
        }
        return iRtn;
    }

    /**
     * Binds the spinner to the FavoriteSelectList entries, with mVolumeListener handling picks,
     * and starts it at entry 0; the spinner stays hidden whatever the count.
     */
    private void createVolumeSpinner() {
        mVolumeSpinner = (Spinner) findViewById(R.id.volume_spinner);
        mVolumeSpinner.setVisibility(View.GONE);
        if (null != mVolumeSpinner) {
            mVolumeSpinnerAdapter = new VolumeSpinnerAdapter(this,
                    FavoriteSelectList.getSpinnerListItems());

            mVolumeSpinner.setAdapter(mVolumeSpinnerAdapter);
            mVolumeSpinner.setOnItemSelectedListener(mVolumeListener);
            mVolumeSpinner.setSelection(0);
            if (FavoriteSelectList.getCount() > 1) {
                mVolumeSpinner.setVisibility(View.GONE);
            } else {
                mVolumeSpinner.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Builds a pager with a single FavoriteSelectFragment tab and records its starting position.
     */
    private void initViewPager() {
        mViewPager = (MyViewPager) findViewById(R.id.viewpager_select_file);
        ViewPagerAdapter adapter = new ViewPagerAdapter(this);
        List<TabInfo> tabs = new ArrayList<TabInfo>();
        initFragmentTabs(tabs);
        adapter.addTabs(tabs);
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        if (-1 == mCurrentPostion) {
            mCurrentPostion = mViewPager.getCurrentItem();
        }
    }

    /**
     * Packs the fetch settings into the fragment's argument Bundle; the fetch type travels as its
     * ordinal, so FETCH_TYPE_AUDIO arrives as 3.
     */
    private void initFragmentTabs(List<TabInfo> tabs) {
        if (tabs != null) {
            Bundle b = new Bundle();
            b.putInt("FRAGMENT_INDEX_KEY", 0);
            b.putInt("FETCH_FILE_TYPE", mFetchType.ordinal());
            b.putString("FETCH_FILE_SPECIAL_MIMETYPE", mFetchMimeType);
            b.putString("FETCH_FILE_EXT_NAME", mFetchExtName);
            b.putBoolean("FETCH_FILE_EXTRAS_CROP", mIsCropImage);
            b.putBoolean("FETCH_FILE_MULTI_MODE", mIsMultiMode);
            tabs.add(new TabInfo(FavoriteSelectFragment.class, b));
        }
    }

    /**
     * Pairs a fragment class with the Bundle used to create it.
     */
    static class TabInfo {
        final Class<?> clss;
        final Bundle args;

        TabInfo(Class<?> _class, Bundle _args) {
            clss = _class;
            args = _args;
        }
    }

    /**
     * Creates tab fragments on demand from TabInfo entries; as a FragmentStatePagerAdapter, it may
     * destroy off-screen fragments and later recreate them from saved state.
     */
    static class ViewPagerAdapter extends FragmentStatePagerAdapter {
        final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        final Context mContext;

        public ViewPagerAdapter(Activity activity) {
            super(activity.getFragmentManager());
            mContext = activity.getApplicationContext();
        }

        /**
         * Appends a copy of each entry, sharing the same args Bundle, then notifies the pager so
         * it recounts; a null list throws NullPointerException.
         */
        public void addTabs(List<TabInfo> tabs) {
            if (tabs == null) {
                throw new NullPointerException("TabInfo");
            }

            for (TabInfo tab : tabs) {
                TabInfo info = new TabInfo(tab.clss, tab.args);
                mTabs.add(info);
            }

            notifyDataSetChanged();
        }

        /**
         * Makes a new fragment from the tab's class name and args; Fragment.instantiate requires
         * that class to have a public no-argument constructor.
         */
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        public int getCount() {
            return mTabs.size();
        }
    }

    /**
     * Stores the new page index in the static m_gCurPageIndex, moves the action-bar navigation
     * item in portrait, and rebuilds the options menu for the page.
     */
    NoCacheViewPager.OnPageChangeListener mPageChangeListener = new NoCacheViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            m_gCurPageIndex = position;
            if (Configuration.ORIENTATION_LANDSCAPE != getOrientation()) {
                ActionBar actionbar = getActionBar();
                actionbar.setSelectedNavigationItem(position);
            }
            invalidateOptionsMenu();
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
    };

    /**
     * Saves the old position in m_iPrePos before storing the new one, then announces the pick by
     * local broadcast; the broadcast is suppressed when pos equals the last position sent.
     */
    private AdapterView.OnItemSelectedListener mVolumeListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            m_iPrePos = FavoriteSelectList.getCurrentSelection();
            FavoriteSelectList.setCurrentSelection(pos);
            FavoriteSelectList.getCurrentSpinnerItem();
            sendStorageChangedBroadCast(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * The favorite panel confirms the choice: the current fragment's selectFiles runs and the
     * activity finishes. If no FavoriteSelectFragment is attached, the tap does nothing.
     */
    private void initPanelButton() {
        favorite_layout = (LinearLayout) findViewById(R.id.favorite);
        bottom_layout = (LinearLayout) findViewById(R.id.bottom_layout);
        favorite_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Fragment fragment = mFragmentMap.get(mViewPager.getCurrentItem());
                if (fragment instanceof FavoriteSelectFragment) {
                    ((FavoriteSelectFragment) fragment).selectFiles();
                    finish();
                }
            }
        });
    }

    private int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Decided once, at creation: landscape sets standard action-bar navigation, and portrait
     * empties the tab spinner holder.
     */
    private void setupActionbarStyle() {
        if (Configuration.ORIENTATION_LANDSCAPE == getOrientation()) {
            initSpinnerHost();
        } else {
            initTabHost();
        }
    }

    private void initSpinnerHost() {
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private void initTabHost() {
        removeTabSpinner();
    }

    private void removeTabSpinner() {
        LinearLayout holder = (LinearLayout) findViewById(R.id.tab_spinner_holder);
        if (null != holder && 0 != holder.getChildCount()) {
            holder.removeAllViews();
        }
    }

    /**
     * The flag is set after registration, so the unregister step in onDestroy matches it.
     */
    private void regFileManagerReceiver() {
        regSDcardStateReceiver();
        mRegisterFileManagerReceiver = true;
    }

    /**
     * Moves the shared list, the adapter, the spinner and the listening fragments back to entry 0.
     * It does nothing on an empty list, and the broadcast of 0 goes out only if 0 was not the last
     * position sent.
     */
    private void sendStorageChanged() {
        if (FavoriteSelectList.getCount() > 0) {
            FavoriteSelectList.setCurrentSelection(0);

            if (null != mVolumeSpinnerAdapter) {
                mVolumeSpinnerAdapter.refresh(this, FavoriteSelectList.getSpinnerListItems());
            }

            if (null != mVolumeSpinner) {
                mVolumeSpinner.setSelection(0);
            }
            sendStorageChangedBroadCast(0);
        }
    }

    private void unregFileManagerReceiver() {
        if (mRegisterFileManagerReceiver) {
            unregSDcardStateReceiver();
        }
    }

    /**
     * Reacts to media mount, unmount, removal and eject events by rebuilding the storage list. It
     * finishes the activity when no local or cloud entry is left; otherwise it returns to entry 0.
     */
    private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_MOUNTED.equalsIgnoreCase(action)) {
                String mySelf = context.getPackageName();
                String whoSend = intent.getStringExtra("MOUNTED_FROM_WHERE");
                // A MOUNTED broadcast whose MOUNTED_FROM_WHERE extra names this package is
                // ignored, so a mount notice this app raised itself does not trigger a rebuild.
                if (mySelf.equalsIgnoreCase(whoSend)) {
                    LogTool.i(TAG, "MOUNTED sent by self.");
                    return;
                }
            }
            LogTool.d(TAG, "Received Storage changed: [" + action + "]");
            // Clearing mFirstLoad is what lets getVolumeItems rebuild, and setting mVolumeID to 0
            // makes the rebuilt list start at its first entry.
            mFirstLoad = false;
            mVolumeID = 0;
            // Both branches do the same reset, rebuild, and finish or reselect.
            if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                StorageVolumeUtil.resetMountPoint(getApplication());
                if (!getVolumeItems()) {
                    finish();
                } else {
                    sendStorageChanged();
                }
            } else {

                StorageVolumeUtil.resetMountPoint(getApplication());
                if (!getVolumeItems()) {
                    finish();
                } else {
                    sendStorageChanged();
                }
            }
        }
    };

    /**
     * Media broadcasts carry a file: data URI, and a filter with no data scheme matches only
     * intents that have no data, so addDataScheme("file") is needed for any of these actions to
     * arrive.
     */
    private void regSDcardStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");
        registerReceiver(mSDcardMonitor, filter);
    }

    private void unregSDcardStateReceiver() {
        unregisterReceiver(mSDcardMonitor);
    }

    /**
     * Back presses and outside taps cannot close the dialog; it closes only through
     * dismissLoaderWaitDlg.
     */
    private void initLoaderWaitDlg() {
        mFileLoaderPrgDialog = new ProgressDialog(this, R.style.CustomProgressDialogTheme);
        mFileLoaderPrgDialog.setMessage(getString(R.string.fih_file_browser_waiting_txt));
        mFileLoaderPrgDialog.setCancelable(false);
        mFileLoaderPrgDialog.setCanceledOnTouchOutside(false);
    }

    private void showLoaderWaitDlg() {
        if (mFileLoaderPrgDialog != null) {
            mFileLoaderPrgDialog.show();
        }
    }

    public void dismissLoaderWaitDlg() {
        Utils.DismissMyDialog(mFileLoaderPrgDialog);
    }

    /**
     * If the spinner's position differs from the shared selection, the spinner moves there when
     * that index exists; otherwise everything resets to 0. For example, with 2 entries and a
     * shared selection of 3, 2 > 3 is false, so sendStorageChanged runs. Nothing happens while
     * mVolumeSpinner is null.
     */
    private void isNeedRefreshVolumeList() {
        if (null != mVolumeSpinner) {
            if (mVolumeSpinner.getSelectedItemPosition() != FavoriteSelectList.getCurrentSelection()) {
                if (mVolumeSpinner.getCount() > FavoriteSelectList.getCurrentSelection()) {
                    mVolumeSpinner.setSelection(FavoriteSelectList.getCurrentSelection());
                } else {

                    sendStorageChanged();

                }
            }
        }
    }

    private void refreshCloudAgent() {
    }

    /**
     * A non-negative value is sent as the message code itself; a negative one sends the previous
     * position m_iPrePos as the code.
     */
    private void sendStorageSwitchMsg(int what) {
        if (what >= 0) {
            mCommonHandler.sendEmptyMessage(what);
        } else {
            mCommonHandler.sendEmptyMessage(m_iPrePos);
        }
    }

    /**
     * True only when appid is non-empty and equals the appid of the current FavoriteSelectList
     * entry; an empty appid returns false without reading the list.
     */
    private boolean isNeedHandlerResponese(String appid) {
        boolean bRet = false;
        if (!TextUtils.isEmpty(appid)) {
            String curAppID = FavoriteSelectList.getCurrentSpinnerItem().appid;
            if (!TextUtils.isEmpty(appid) && appid.equals(curAppID)) {
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Position sent last; it starts at -1 so that the first broadcast for any position goes out.
     */
    private int m_iOldPos = -1;

    /**
     * Sends only on a change, in-process through LocalBroadcastManager. For example, pos 2
     * followed by 2 gives one broadcast, and 2 followed by 0 gives two.
     */
    private void sendStorageChangedBroadCast(int pos) {
        if (m_iOldPos != pos) {
            m_iOldPos = pos;
            Intent itemChanged = new Intent();
            itemChanged.setAction(FILE_SELECT_SPINNER_ITEM_SELECTED_CHANGE);
            itemChanged.putExtra("SPINNERLIST_CUR_POSITION", pos);
            LocalBroadcastManager.getInstance(FavoriteSelectActivity.this).sendBroadcast(
                    itemChanged);
        }
    }

    @Override
    public void onOpenTargetPath(int pos, String path) {

    }

    @Override
    public void notifyCancelAction() {
        mCommonHandler.sendEmptyMessage(FAVORITE_MSG_FILE_ITEM_NORMAL);
    }

    @Override
    public void onItemSelectedChange(int checkCount, int fileCount, boolean isSelectAll, int optionMenuState) {
        Message msg_favorite = new Message();
        msg_favorite.what = FAVORITE_MSG_FILE_ITEM_SELECTION;
        msg_favorite.arg1 = checkCount;
        mCommonHandler.sendMessageDelayed(msg_favorite, 0);

    }

    /**
     * Popup anchored to the more button; it is created in initToolBar, so onClick relies on
     * initToolBar having run.
     */
    PopupMenu popup;

    @Override
    public void onClick(View v) {
        int index = mViewPager.getCurrentItem();
        Fragment fragment = mFragmentMap.get(index);
        switch (v.getId()) {

            case R.id.homeback:
                if (fragment instanceof FavoriteSelectFragment) {
                    boolean root = ((FavoriteSelectFragment) fragment).onBackPressed();
                    if (root)
                        super.onBackPressed();
                } else
                    super.onBackPressed();
                break;
            case R.id.more: {
                popup.getMenu().clear();
                Menu menu = popup.getMenu();
                popup.getMenuInflater().inflate(R.menu.selection_option_menu, menu);
                MenuHelper.SelectMode_Favorite(menu, ((FavoriteSelectFragment) fragment).mIsSelectAll);
                popup.show();
                break;
            }
            default:
                break;
        }

    }

    /**
     * Shows or hides the bottom action layout and switches the navigation bar colour to match;
     * Window.setNavigationBarColor requires API 21.
     */
    public void setBottomLayoutVisible(boolean visible) {
        LogTool.d(TAG, "setBottomLayoutVisible: visible=" + visible);
        if (visible) {
            if (!bottom_layout.isShown())
                bottom_layout.setVisibility(View.VISIBLE);
            getWindow().setNavigationBarColor(
                    getResources().getColor(R.color.navigation_below_bottom_menu));
        } else {
            bottom_layout.setVisibility(View.GONE);
            getWindow().setNavigationBarColor(
                    getResources().getColor(R.color.navigation_below_list));
        }
    }

    private RelativeLayout mSelectAppBar;
    private Toolbar mToolBar;
    private Button mSelectCancel;
    private Button mSelectAll;
    private Button mUnSelectAll;
    private TextView mSelectCount;
    private TextView mTitle;

    /**
     * Installs the Toolbar as the action bar and wires the more button's popup, its item actions
     * and the navigation icon.
     */
    private void initToolBar() {
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        setActionBar(mToolBar);
        if (getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mInitAppBar = (RelativeLayout) findViewById(R.id.app_bar_init);

        mTitle = (TextView) findViewById(R.id.appbar_title);
        mSearchMenu = (ImageView) findViewById(R.id.appbar_search);
        mMenuOption = (ImageView) findViewById(R.id.appbar_option_menu);

        mSelectCount = (TextView) findViewById(R.id.select_count);
        mMenu_more = (ImageView) findViewById(R.id.more);
        mMenu_more.setOnClickListener(this);
        popup = new PopupMenu(this, mMenu_more);
        popup.setGravity(Gravity.END);
        // The popup is dismissed first. Select all marks every item, shows the new count in the
        // title and reveals the bottom layout; unselect all clears the selection, refreshes the
        // list, updates the title and hides the bottom layout.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                popup.dismiss();
                int index = mViewPager.getCurrentItem();
                Fragment fragment = mFragmentMap.get(index);
                switch (item.getItemId()) {

                    case R.id.select_all:
                        if (fragment instanceof FavoriteSelectFragment) {
                            ((FavoriteSelectFragment) fragment).doSelectAll();
                            ToolBarSelect(((FavoriteSelectFragment) fragment).getCheckItemIDListSize(),
                                    ((FavoriteSelectFragment) fragment).mIsSelectAll);
                            setBottomLayoutVisible(true);
                        }
                        break;
                    case R.id.unselect_all:
                        if (fragment instanceof FavoriteSelectFragment) {
                            ((FavoriteSelectFragment) fragment).clearSelection();
                            ((FavoriteSelectFragment) fragment).notifyAdapterChange();
                            ToolBarSelect(((FavoriteSelectFragment) fragment).getCheckItemIDListSize(),
                                    ((FavoriteSelectFragment) fragment).mIsSelectAll);
                            setBottomLayoutVisible(false);
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        // Clearing on dismiss means the reinflate in onClick always starts from an empty menu.
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            public void onDismiss(PopupMenu menu) {
                popup.getMenu().clear();
            }
        });
        ToolBarInit();
        // The toolbar's navigation icon finishes the activity directly, unlike the back key, which
        // asks the fragment first.
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FavoriteSelectActivity.this.finish();
            }
        });

    }

    /**
     * Restores the default action-bar title and up affordance.
     */
    public void ToolBarInit() {
        if (getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(getString(R.string.app_name));
        }
    }

    /**
     * Puts the selected count in the title; for example, 3 selected items give the title "3".
     */
    public void ToolBarSelect(int selectCount, boolean isSelectAll) {
        getActionBar().setTitle(String.valueOf(selectCount));
    }

    private BottomMenuAnimator mMenuAnimator;

    /**
     * Creates the animator once; startMenuAnim and cancelMenuAnim do nothing until this has run.
     */
    public void initMenuAnim() {
        if (mMenuAnimator == null) {
            mMenuAnimator = new BottomMenuAnimator();
        }
    }

    public void startMenuAnim(View showView, View hideView) {
        if (mMenuAnimator != null) {
            mMenuAnimator.startSwitchAnim(showView, hideView);
        }
    }

    public void cancelMenuAnim() {
        if (mMenuAnimator != null) {
            mMenuAnimator.cancelAnim();
        }
    }

}
