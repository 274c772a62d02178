/*
 * Implements a file picker for ACTION_GET_CONTENT requests. initSelectMode turns the intent's MIME
 * type and extras into fetch settings, and initFragmentTabs packs them into a Bundle for the one
 * SelectFileFragment page in the view pager. Mounted storage volumes are collected into the shared
 * SelectFileSpinnerList and shown in an action bar spinner. When storage changes (spinner choice,
 * media broadcast or a StorageManager volume event), that list is rebuilt or reselected and a
 * local broadcast carries the new position. Fragments register by pager position through
 * onFragmentAttach and onFragmentDetach, and the back, OK and thumbnail paths look them up in that
 * map. Cloud downloads and thumbnail requests run through a CloudServiceProxy on worker threads.
 */
package com.melrolia.filemanager.selectfile;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.os.storage.StorageEventListener;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.CommonDlgFragment;
import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.FragmentListener;
import com.melrolia.filemanager.MyViewPager;
import com.melrolia.filemanager.NoCacheViewPager;
import com.melrolia.filemanager.Permissions;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.VolumeSpinnerAdapter;
import com.melrolia.filemanager.data.SelectFileSpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.StorageManagerHelper;
import com.melrolia.filemanager.util.StorageVolumeHelper;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.filemanager.widget.TextImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectFileActivity extends Activity implements FragmentListener,
        OnClickListener {
    private final String TAG = "SelectFileActivity";

    /**
     * Absolute path of the public Downloads directory with a trailing separator, computed once
     * when the class loads; trimTempOpenningPath strips that last separator before the path is
     * handed to the download call.
     */
    public static final String TEMP_OPENING_PATH = Environment
            .getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
            + File.separator;

    /**
     * Used only on SDK 23 and above. It is obtained either lazily in getVolumeItems or in
     * regFileManagerReceiver, and onDestroy unregisters mListener from it and clears it.
     */
    private StorageManager mStorageManager;

    /**
     * Registered in regFileManagerReceiver on SDK 23 and above. It reacts only to volumes whose
     * disk reports USB and ignores every other volume and state.
     */
    private final StorageEventListener mListener = new StorageEventListener() {
        public void onVolumeStateChanged(VolumeInfo vol, int oldState,
                int newState) {
            if (vol != null) {
                if (vol.getDisk() != null) {
                    if (vol.getDisk().isUsb()) {
                        // A newly mounted USB volume triggers a rescan of mount points and a full
                        // rebuild of the spinner list, then sendStorageChanged moves the UI back
                        // to the first entry.
                        if (newState == VolumeInfo.STATE_MOUNTED) {
                            Log.d(TAG,
                                    "onVolumeStateChanged -->plug in USB update volumne");
                            StorageVolumeUtil
                                    .resetMountPoint(getApplication());
                            getVolumeItems();
                            sendStorageChanged();
                        } else if (newState == VolumeInfo.STATE_UNMOUNTED) {
                            Log.d(TAG,
                                    "onVolumeStateChanged -->plug out USB update volumne");
                            // On unmount the list is not rebuilt. The first item matching the same
                            // USB test used in getVolumeItems is removed: a description containing
                            // the framework OTG string (case-sensitive) or "usb" in any case, or a
                            // root containing "usb" in any case.
                            List<SpinnerListItem> spinneritems = SelectFileSpinnerList
                                    .getSpinnerListItems();

                            SpinnerListItem otgSpinnerItem = null;
                            for (SpinnerListItem item : spinneritems) {
                                if ((item.description != null && (item.description
                                        .contains(FileManagerApp.mFrameworkOTGstr) || item.description
                                        .toLowerCase().contains("usb")))
                                        || (item.root != null && item.root
                                                .toLowerCase().contains("usb"))) {
                                    otgSpinnerItem = item;
                                    break;
                                }
                            }
                            if (otgSpinnerItem != null
                                    && spinneritems.contains(otgSpinnerItem)) {
                                spinneritems.remove(otgSpinnerItem);
                            }

                            // Refreshes the action bar and adapter and resets the selection to
                            // position 0, so any fragment listening for the broadcast reloads from
                            // the first volume.
                            sendStorageChanged();
                        }
                    }
                }
            }
        }
    };

    /**
     * Bit mask of source kinds built from the FETCH_TYPE_LOCAL..FETCH_TYPE_CLOUD2 constants;
     * starts as local only.
     */
    private int mFetchType = FETCH_TYPE_LOCAL; // Local, default
    /**
     * Content filter chosen by initSelectMode; its ordinal is what the fragment receives.
     * downloadCloudFileForUse also overwrites it from a worker thread.
     */
    private FETCH_TYPE mFetchType2 = FETCH_TYPE.FETCH_TYPE_ALL;
    /**
     * Filled only by the bittorrent fallback in initSelectMode; the other fallbacks write
     * mFetchMimeType instead.
     */
    private String mFetchSpecialMimeType = "";
    private String mFetchMimeType = "";
    /**
     * Set only when a bittorrent request carries the extension extra "torrent".
     */
    private String mFetchExtName = "";
    /**
     * True when an image request's extras carry a non-empty "crop" string.
     */
    private boolean mIsCropImage = false;
    private boolean mIsMultiMode = false;

    /**
     * Only the ordinal is passed to the fragment under "FETCH_FILE_TYPE", so reordering or
     * inserting constants changes what an already-written receiver decodes.
     */
    public enum FETCH_TYPE {
        FETCH_TYPE_ALL, FETCH_TYPE_IMAGE, FETCH_TYPE_VIDEO, FETCH_TYPE_AUDIO, FETCH_TYPE_SPECIAL, FETCH_TYPE_EXTNAME, FETCH_TYPE_SUBTITLE, FETCH_TYPE_FOLDER
    };

    /**
     * File operation kinds. mFileOptionType holds one of them, and createTitleText uses it to pick
     * the action title; UNKNOW matches no case and leaves the title untouched.
     */
    public static final int FETCH_FOLDER_UNKNOW = 0;
    public static final int FETCH_FOLDER_COPY = 1;
    public static final int FETCH_FOLDER_MOVE = 2;
    public static final int FETCH_FOLDER_UPLOAD = 3;
    public static final int FETCH_FOLDER_DOWNLOAD = 4;

    /**
     * Power-of-two flags meant to be OR-ed into mFetchType.
     */
    public static final int FETCH_TYPE_LOCAL = 1;
    public static final int FETCH_TYPE_CLOUD_BAIDU = 2;
    public static final int FETCH_TYPE_CLOUD_SUGARSYNC = 4;
    public static final int FETCH_TYPE_CLOUD = 8;
    public static final int FETCH_TYPE_LAN = 0x10;

    public static final int FETCH_TYPE_CLOUD2 = 0x0020;
    /**
     * 31 is 1|2|4|8|16, covering LOCAL through LAN; it does not include CLOUD2 (0x20 = 32).
     */
    public static final int FETCH_TYPE_ALL = 31;

    /**
     * MIME patterns stored in mFetchMimeType; initSelectMode compares them against the lower-cased
     * intent type.
     */
    private static final String FETCH_IMAGE = "image/*";
    private static final String FETCH_VIDEO = "video/*";
    private static final String FETCH_AUDIO = "audio/*";
    private static final String FETCH_BITTORRENT = "application/x-bittorrent";
    private static final String FETCH_SUBTITLE = "applicatin/smil";
    private static final String FETCH_ALL = "*/*";
    /**
     * Extras key whose non-empty string value turns on crop mode for image requests.
     */
    private static final String FETCHMODE_CROP_EXTRAS = "crop";
    private static final int HTTP_REQUEST_ERROR_CODE_NO_THUMBNAIL = 404;

    /**
     * Maps pager position to the fragment currently attached there. A position whose fragment has
     * not attached yields null, and the instanceof checks in the callers then fall through.
     */
    private Map<Integer, Fragment> mFragmentMap = new HashMap<Integer, Fragment>();

    /**
     * Set only after registration succeeds. When onCreate finishes early because no volume is
     * mounted, onDestroy then skips unregistering a receiver that was never registered.
     */
    private boolean mRegisterFileManagerReceiver = false;

    private boolean mRgisterCloudAgentCallbackListenr2 = false;

    /**
     * Both read from intent extras in onCreate; they stay false on the early-finish path.
     */
    public boolean isRemovable;
    public boolean isFromFileManager;

    private BroadcastReceiver mSDcardMonitor;
    private TextView mActonTitleText;
    private TextView mTitleText;
    /**
     * Keeps the action bar's navigation item in step with the pager in non-landscape orientations
     * and rebuilds the options menu on every page change.
     */
    NoCacheViewPager.OnPageChangeListener mPageChangeListener = new NoCacheViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (Configuration.ORIENTATION_LANDSCAPE != getOrientation()) {
                ActionBar actionbar = getActionBar();
                actionbar.setSelectedNavigationItem(position);
            }
            invalidateOptionsMenu();
        }
    };
    private Spinner mVolumeSpinner;
    private VolumeSpinnerAdapter mVolumeSpinnerAdapter;

    /**
     * -1 means not yet recorded; initViewPager stores the pager's first current item only once.
     */
    private int mCurrentPostion = -1;
    /**
     * Runs on the main thread that constructs the activity. msg.what here is a spinner position,
     * not a message code, and it is applied to both the spinner and the shared selection.
     */
    @SuppressLint("HandlerLeak")
    private Handler mStorageChangedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mVolumeSpinner != null) {
                mVolumeSpinner.setSelection(msg.what);
                SelectFileSpinnerList.setCurrentSelection(msg.what);
            }
        }
    };
    /**
     * Main-thread dispatcher for the MSG_* codes; codes it does not list are ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler mCommonMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_COMMON_CREATEFOLDER_FAILED:
                showToast(R.string.fih_file_browser_error_create_folder_txt);
                break;
            // Broadcasts the spinner's current position. sendStorageChangedBroadCast drops it when
            // that position equals the last one sent.
            case MSG_STORAGE_CHANGE_UI:
                sendStorageChangedBroadCast(mVolumeSpinner
                        .getSelectedItemPosition());
                break;
            // A failed download still ends the picker, but with RESULT_OK and an Intent carrying
            // no data.
            case MSG_COMMON_DOWNLOAD_FAILED:
                Toast.makeText(getApplicationContext(),
                        R.string.fih_file_browser_error_gen_operation,
                        Toast.LENGTH_SHORT).show();
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
                break;
            // obj must be a CloudThumbObj, because the cast has no type check beyond the null
            // test.
            case MSG_CLOUD_UPDATE_THUMBNAIL:
                if (msg.obj != null) {
                    CloudThumbObj cloudObj = (CloudThumbObj) msg.obj;
                    updateFragmentThumbnail(cloudObj.bitmap,
                            cloudObj.filePath, cloudObj.fileid);
                }
                break;
            case MSG_CLOUDAGENT_ADD_ACCOUNT_FAILED:
                showToast(R.string.fih_cloudagent_add_account_failed);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Distinct message codes shared by the handlers. mCommonMsgHandler acts on 4, 8, 9, 34 and 69
     * only.
     */
    private static final int MSG_CLOUDAGENT_ADD_ACCOUNT_FAILED = 69;
    private static final int MSG_CLOUDAGENT_LOGIN_SUCCESS = 1;
    private static final int MSG_CLOUDAGENT_LOGIN_FAILED = 2;
    private static final int MSG_CLOUDAGENT_LOGIN_CANCELED = 3;
    private static final int MSG_COMMON_CREATEFOLDER_FAILED = 4;
    private static final int MSG_CLOUDAGENT_LAN_LOGIN_SUCCESS = 5;
    private static final int MSG_CLOUDAGENT_LAN_LOGIN_FAILED = 6;
    private static final int MSG_COMMON_LOGIN_FINISH = 7;
    private static final int MSG_STORAGE_CHANGE_UI = 8;
    private static final int MSG_COMMON_DOWNLOAD_FAILED = 9;
    private static final int MSG_CLOUD_UPDATE_THUMBNAIL = 34;
    private static final int MSG_COMMON_CLOUD_THUMBNAIL_SUCCESS = 15;
    /**
     * Action of the local broadcast sent on storage change; the new position travels in the extra
     * "SPINNERLIST_CUR_POSITION".
     */
    public static final String PATH_SELECT_SPINNER_ITEM_SELECTED_CHANGE = "PATH_SELECT_SPINNER_ITEM_SELECTED_CHANGE";

    /**
     * Built in initLoaderWaitDlg as non-cancelable, so only dismissLoaderWaitDlg closes it.
     */
    private ProgressDialog mFileLoaderPrgDialog = null;
    private List<String> mRegLanCallbacks = new ArrayList<String>();

    /**
     * Last position broadcast. It starts at -1 so the first broadcast for any real position,
     * including 0, is sent.
     */
    private int m_iOldPos = -1;
    /**
     * Spinner selection before the latest user change, saved by mVolumeListener.
     * sendStorageSwitchMsg(-1) returns to it. Being static, it is shared by every instance of the
     * activity.
     */
    private static int m_iPrePos = 0;

    private ImageView mHomeBack;
    private TextImageView mBtnCancel;
    private TextImageView mBtnOK;

    private int mFileOptionType = FETCH_FOLDER_UNKNOW;
    private String mStrReceivedAppID = "";
    private boolean mIsChecked = false;

    public String root;

    private boolean mIsPause = true;

    public int mCloudAgentStatus = 2;

    /**
     * Cleared at the start of each cloud download request.
     */
    public String mOpeningTmpPath = "";

    private String mDownloadFileTaskId;

    /**
     * Created in onCreate before the volume check, so it exists on both onCreate paths and
     * onDestroy can always quit it.
     */
    private HandlerThread mBackgroundHandlerThread;

    private Handler mBackgroundHandler;

    Context mContext;

    private Activity mActivity;

    private MyViewPager mViewPager;

    /**
     * Runtime permission request codes checked in onRequestPermissionsResult.
     * PERMISSIONS_REQUEST_STORAGE_CODE is instead the request code for the Permissions activity
     * result.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 0x6001;
    private static final int PERMISSIONS_REQUEST_READ_PHONE = 0x6002;
    public static final int PERMISSIONS_REQUEST_STORAGE_CODE = 0;

    /**
     * Requires that createVolumeSpinner found the spinner view; otherwise this throws.
     */
    public int getSpinnerPosition() {
        return mVolumeSpinner.getSelectedItemPosition();
    }

    /**
     * Order matters. initSelectMode must run before initViewPager, which copies the fetch settings
     * into the fragment Bundle. getVolumeItems must fill the shared list before
     * createVolumeSpinner builds its adapter from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogTool.d(TAG, "onCreate");
        mContext = this;
        mActivity = this;
        // May call finish() for an unsupported action, but onCreate continues. finish only takes
        // effect after this callback returns.
        initSelectMode();
        ((FileManagerApp) getApplication()).initFrameworkOTGstr();
        mBackgroundHandler = createBackgroundHandler("TeaExample");
        // Load the storages available to add.
        if (!getVolumeItems()) {
            super.onCreate(savedInstanceState);
            showToast(R.string.fih_file_browser_sdcard_removed_txt);
            finish();
        } else {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.enhance_selectfile);
            initActionbar();
            initViewPager();
            initPanelButton();

            setupActionbarStyle();

            // Refreshes mount points before the receivers are registered, so later storage events
            // start from current data.
            StorageVolumeUtil.resetMountPoint(getApplication());
            regFileManagerReceiver();

            initLoaderWaitDlg();
            isRemovable = getIntent().getBooleanExtra(
                    "SPINNER_CURRENT_ITEM_ISREMOVABLE", false);
            isFromFileManager = getIntent().getBooleanExtra(
                    "IS_FROM_FILEMANAGER", false);
            // root is lower-cased for later comparisons and falls back to an empty string when the
            // extra is missing.
            if (getIntent().hasExtra("SPINNERITEM_ROOT")) {
                root = getIntent().getStringExtra("SPINNERITEM_ROOT")
                        .toLowerCase();
            } else {
                root = "";
            }
        }

    }

    /**
     * Re-syncs the spinner with the shared selection, which may have changed while this activity
     * was in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogTool.d(TAG, "onResume");
        mIsPause = false;
        isNeedRefreshVolumeList();
    }

    @Override
    protected void onPause() {
        mIsPause = true;
        super.onPause();
        LogTool.d(TAG, "onPause");
    }

    /**
     * Unregisters the media receiver and storage listener and quits the background thread.
     * Runnables still queued through executeCloudOP are dropped by quit().
     */
    @Override
    protected void onDestroy() {
        LogTool.d(TAG, "onDestroy");
        unregFileManagerReceiver();
        mBackgroundHandlerThread.quit();

        if (CDAUtils.getAndroidSDKVerdion() >= 23) {
            if (mListener != null) {
                mStorageManager.unregisterListener(mListener);
                mStorageManager = null;
            }
        }
        super.onDestroy();
    }

    /**
     * A new attach at an occupied position replaces the earlier fragment, so the map holds at most
     * one fragment per position.
     */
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

    /**
     * When the current fragment's onBackPressed returns true, the activity performs normal back
     * handling (finishing). False means the fragment handled the key itself.
     */
    @Override
    public void onBackPressed() {
        int index = mViewPager.getCurrentItem();
        Fragment fragment = mFragmentMap.get(index);
        if (fragment instanceof SelectFileFragment) {
            boolean root = ((SelectFileFragment) fragment).onBackPressed();
            if (root) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint({ "DefaultLocale", "InlinedApi" })
    private void initSelectMode() {
        Intent i = getIntent();
        if (i != null) {
            String action = i.getAction();
            LogTool.d(TAG, "initSelectMode action=" + action);
            if (Intent.ACTION_GET_CONTENT.equals(action)) {
                // Set first so that leaving without a choice (back, cancel, home) reports
                // RESULT_CANCELED to the caller.
                setResult(RESULT_CANCELED); // Default setting
                String fetchType = i.getType();
                LogTool.d(TAG, "initSelectMode fetchType=" + fetchType);
                // EXTRA_ALLOW_MULTIPLE exists from API 18, so older devices are always
                // single-select.
                if (Build.VERSION.SDK_INT >= 18) {
                    mIsMultiMode = i.getBooleanExtra(
                            Intent.EXTRA_ALLOW_MULTIPLE, false);
                } else {
                    mIsMultiMode = false;
                }

                if (!TextUtils.isEmpty(fetchType)) {
                    if (fetchType.toLowerCase().startsWith("image/")) {
                        // Crop mode needs extras with a non-empty "crop" value. Only when extras
                        // are absent on SDK below 19 is a mounted-scan broadcast sent, whereas
                        // video and audio requests always send it below 19.
                        Bundle extras = i.getExtras();
                        if (extras != null) {
                            String crop = extras.getString(FETCHMODE_CROP_EXTRAS);
                            if (!TextUtils.isEmpty(crop)) {
                                mIsCropImage = true;
                            }
                        }else{
                            if(Build.VERSION.SDK_INT < 19){
                                Utils.sendScanBroadCastMounted(this);
                            }
                        }
                        mFetchType2 = FETCH_TYPE.FETCH_TYPE_IMAGE;
                        mFetchMimeType = FETCH_IMAGE;
                    } else if (fetchType.toLowerCase().startsWith("video/")) {
                        mFetchType2 = FETCH_TYPE.FETCH_TYPE_VIDEO;
                        mFetchMimeType = FETCH_VIDEO;
                        if(Build.VERSION.SDK_INT < 19){
                            Utils.sendScanBroadCastMounted(this);
                        }
                    } else if (fetchType.toLowerCase().startsWith("audio/")) {
                        mFetchType2 = FETCH_TYPE.FETCH_TYPE_AUDIO;
                        mFetchMimeType = FETCH_AUDIO;
                        if(Build.VERSION.SDK_INT < 19){
                            Utils.sendScanBroadCastMounted(this);
                        }
                    }else if (fetchType.toLowerCase().equals(FETCH_ALL)) {
                        mFetchType2 = FETCH_TYPE.FETCH_TYPE_ALL;
                        mFetchMimeType = FETCH_ALL;
                    } else {
                        // A bittorrent request becomes an extension filter only with the extra
                        // "torrent". Otherwise the lower-cased type goes into
                        // mFetchSpecialMimeType.
                        if (fetchType.toLowerCase().equals(FETCH_BITTORRENT)) {
                            String extension = i
                                    .getStringExtra("FETCH_FILE_EXT_NAME");
                            if (!TextUtils.isEmpty(extension)
                                    && extension.equals("torrent")) {
                                mFetchType2 = FETCH_TYPE.FETCH_TYPE_EXTNAME;
                                mFetchExtName = extension;
                            } else {
                                mFetchType2 = FETCH_TYPE.FETCH_TYPE_SPECIAL;
                                mFetchSpecialMimeType = fetchType.toLowerCase();
                            }
                        } else if (fetchType.toLowerCase().equals(
                                FETCH_SUBTITLE)) {
                            // The subtitle type uses the extension extra "subtitle" to pick
                            // FETCH_TYPE_SUBTITLE. Otherwise the type is kept in mFetchMimeType,
                            // not in mFetchSpecialMimeType as in the bittorrent branch.
                            String extension = i
                                    .getStringExtra("FETCH_FILE_EXT_NAME");
                            if (!TextUtils.isEmpty(extension)
                                    && extension.equals("subtitle")) {
                                mFetchType2 = FETCH_TYPE.FETCH_TYPE_SUBTITLE;
                            } else {
                                mFetchType2 = FETCH_TYPE.FETCH_TYPE_SPECIAL;
                                mFetchMimeType = fetchType.toLowerCase();
                            }
                        } else {
                            // Any other non-empty type becomes a special filter on its lower-cased
                            // MIME string, for example "application/pdf".
                            mFetchType2 = FETCH_TYPE.FETCH_TYPE_SPECIAL;
                            mFetchMimeType = fetchType.toLowerCase();
                        }
                    }
                }
            } else {
                // invalid operation
                showToast(R.string.fih_filebrowser_operation_not_supported);
                // Non-GET_CONTENT launches are rejected with a toast, and the activity closes with
                // the default result.
                finish();
            }

        }
    }

    /**
     * Shows nothing when getApplication() returns null.
     */
    private void showToast(int stringID) {
        if (getApplication() != null) {
            Toast.makeText(this, stringID, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps volumes whose state is mounted or mounted read-only. For example, a card reported as
     * "removed" or "unmounted" is left out.
     */
    private StorageVolumeHelper[] getStorageVolumes(Context context,
            boolean mounted) {

        StorageManagerHelper manager = StorageManagerHelper
                .getInstance(context);
        StorageVolumeHelper[] volumes = manager.getVolumeList();
        List<StorageVolumeHelper> list = new ArrayList<StorageVolumeHelper>(
                volumes.length);

        for (StorageVolumeHelper volume : volumes) {
            String state = manager.getVolumeState(volume.getPath());
            if (Environment.MEDIA_MOUNTED.equals(state)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                list.add(volume);
            }
        }

        return list.toArray(new StorageVolumeHelper[0]);
    }

    /**
     * Rebuilds the shared spinner list from mounted volumes, each marked removable when not
     * emulated. Returns true when at least one entry exists; onCreate finishes the activity on
     * false.
     */
    private boolean getVolumeItems() {
        List<SpinnerListItem> info = new ArrayList<SpinnerListItem>();
        boolean hasUSBStorage = false;

        // Get all mounted storage volumes
        StorageVolumeHelper[] volumes = getStorageVolumes(this, true);
        for (StorageVolumeHelper volume : volumes) {
            SpinnerListItem vi = new SpinnerListItem(StorageType.TYPE_LOCAL,
                    volume.getPath(), volume.getDescription(this), !volume
                            .isEmulated(), "");
            info.add(vi);
            // An entry counts as USB storage when its root contains "usb" in any case, or its
            // description contains the framework OTG string or "usb". The same test appears in the
            // unmount path of mListener.
            if ((vi.root != null && vi.root.toLowerCase().contains("usb"))
                    || (vi.description != null && (vi.description
                            .contains(FileManagerApp.mFrameworkOTGstr) || vi.description
                            .toLowerCase().contains("usb")))) {
                hasUSBStorage = true;
            }
        }

        // On SDK 23 and above, when no listed volume looked like USB, the StorageManager volumes
        // are searched for one on a USB disk.
        if (!hasUSBStorage && CDAUtils.getAndroidSDKVerdion() >= 23) {
            if (mStorageManager == null) {
                mStorageManager = (StorageManager) getApplicationContext()
                        .getSystemService(Context.STORAGE_SERVICE);
            }

            List<VolumeInfo> vols = mStorageManager.getVolumes();
            for (VolumeInfo vol : vols) {
                if (vol.getDisk() != null && vol.getDisk().isUsb()) {
                    File usbotgVolume = vol.getPath();
                    // A USB volume is added only if its path is non-null and exists, and it is
                    // always labelled with the usb_storage string rather than the volume's own
                    // description.
                    if (usbotgVolume != null && usbotgVolume.exists()) {
                        Log.d("apple",
                                "usbotgVolume[" + usbotgVolume.toString() + ", "
                                        + vol.getDescription() + "]");
                        SpinnerListItem vi = new SpinnerListItem(
                                StorageType.TYPE_LOCAL,
                                usbotgVolume.toString(),
                                getString(R.string.usb_storage), true, "");
                        info.add(vi);
                    }
                    // Stops at the first USB disk found, even when its path was missing, so at
                    // most one extra entry is added.
                    break;
                }
            }
        }

        // Clearing before adding replaces the shared list instead of appending to it. The
        // selection is reset to the first entry.
        SelectFileSpinnerList.clearSpinnerListItems();
        SelectFileSpinnerList.addVolumeInfo(info);
        SelectFileSpinnerList.setCurrentSelection(0);
        return (SelectFileSpinnerList.getCount() > 0) ? true : false;
    }

    /**
     * Adds one action bar tab whose listener does nothing on any event.
     */
    void createTabs() {
        final ActionBar actionbar = getActionBar();
        final Tab tab = actionbar.newTab().setText("Select Path to Paste");
        tab.setTabListener(mActionTabListener);
        actionbar.addTab(tab);
    }

    TabListener mActionTabListener = new TabListener() {

        @Override
        public void onTabUnselected(android.app.ActionBar.Tab tab,
                android.app.FragmentTransaction ft) {

        }

        @Override
        public void onTabSelected(android.app.ActionBar.Tab tab,
                android.app.FragmentTransaction ft) {

        }

        @Override
        public void onTabReselected(android.app.ActionBar.Tab tab,
                android.app.FragmentTransaction ft) {

        }

    };

    /**
     * Shows the spinner when there is more than one volume and the plain title otherwise. For
     * example, with only internal storage the count is 1, so the title is shown.
     */
    private void refreshActionBar() {
        ActionBar actionbar = getActionBar();
        if (SelectFileSpinnerList.getCount() > 1) {
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            if (mVolumeSpinner != null) {
                mVolumeSpinner.setVisibility(View.VISIBLE);
            }

            if (mTitleText != null) {
                mTitleText.setVisibility(View.GONE);
            }

        } else {
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            if (mVolumeSpinner != null) {
                mVolumeSpinner.setVisibility(View.GONE);
            }

            if (mTitleText != null) {
                mTitleText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The custom view must be set before createTitleText and createVolumeSpinner, because both
     * find their views inside that layout.
     */
    private void initActionbar() {
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeAsUpIndicator(R.drawable.ic_cancel);
        actionbar.setCustomView(R.layout.actionbar_spinner_selectfile);

        createTitleText();
        createVolumeSpinner();
    }

    /**
     * The adapter is built over the shared list, so onCreate must fill it with getVolumeItems
     * before this point. With a single volume the spinner stays hidden.
     */
    private void createVolumeSpinner() {

        mVolumeSpinner = (Spinner) findViewById(R.id.volume_spinner);

        if (mVolumeSpinner != null) {

            mVolumeSpinnerAdapter = new VolumeSpinnerAdapter(this,
                    SelectFileSpinnerList.getSpinnerListItems());
            mVolumeSpinner.setAdapter(mVolumeSpinnerAdapter);
            mVolumeSpinner.setOnItemSelectedListener(mVolumeListener);

            mVolumeSpinner.setSelection(0);

            if (SelectFileSpinnerList.getCount() > 1) {
                mVolumeSpinner.setVisibility(View.VISIBLE);
            } else {
                mVolumeSpinner.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Requires that createTitleText found the title view.
     */
    public void setTitleText(String text) {

        mTitleText.setText(text);
    }

    /**
     * The action title depends on mFileOptionType. The plain title shows the phone storage label
     * only when there is at most one volume.
     */
    private void createTitleText() {
        mActonTitleText = (TextView) findViewById(R.id.action_title);
        mTitleText = (TextView) findViewById(R.id.selectfile_title);

        if (mActonTitleText != null) {
            switch (mFileOptionType) {
            case FETCH_FOLDER_COPY:
                mActonTitleText
                        .setText(getString(R.string.fih_file_browser_copy_to_txt));
                break;
            case FETCH_FOLDER_MOVE:
                mActonTitleText
                        .setText(getString(R.string.fih_file_browser_move_to_txt));
                break;
            case FETCH_FOLDER_UPLOAD:
                mActonTitleText
                        .setText(getString(R.string.fih_file_browser_upload_to_txt));
                break;
            case FETCH_FOLDER_DOWNLOAD:
                mActonTitleText
                        .setText(getString(R.string.fih_file_browser_download_to_txt));
                break;
            }
        }

        if (mTitleText != null && (SelectFileSpinnerList.getCount() <= 1)) {
            mTitleText.setVisibility(View.VISIBLE);
            mTitleText.setText(getResources().getString(
                    R.string.mainpage_phone_storage));

        }
    }

    /**
     * The pager holds exactly one page, built from the tab list filled by initFragmentTabs.
     */
    private void initViewPager() {
        mViewPager = (MyViewPager) findViewById(R.id.viewpager_select_file);
        final ViewPagerAdapter adapter = new ViewPagerAdapter(this);
        List<TabInfo> tabs = new ArrayList<TabInfo>();
        initFragmentTabs(tabs);
        adapter.addTabs(tabs);
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        if (mCurrentPostion == -1) {
            mCurrentPostion = mViewPager.getCurrentItem();
        }
    }

    /**
     * FRAGMENT_INDEX_KEY 0 matches the only pager position. The fetch type travels as its enum
     * ordinal. A null list leaves nothing added.
     */
    private void initFragmentTabs(List<TabInfo> tabs) {
        if (tabs != null) {
            Bundle b = new Bundle();
            b.putInt("FRAGMENT_INDEX_KEY", 0);
            b.putInt("FRAGMENT_FILE_OPERATION_TYPE_KEY", mFileOptionType);
            b.putInt("FETCH_FILE_TYPE", mFetchType2.ordinal());
            b.putString("FETCH_FILE_EXT_NAME", mFetchExtName);
            b.putBoolean("FETCH_FILE_EXTRAS_CROP", mIsCropImage);
            b.putBoolean("FETCH_FILE_MULTI_MODE", mIsMultiMode);
            b.putString("FETCH_FILE_SPECIAL_MIMETYPE", mFetchSpecialMimeType);
            b.putString("FETCH_FILE_MIMETYPE", mFetchMimeType);

            tabs.add(new TabInfo(SelectFileFragment.class, b));
        }
    }

    /**
     * The OK and Cancel bar is visible only in multi-select mode.
     */
    private void initPanelButton() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.selectfile_btn_layout);
        mBtnCancel = (TextImageView) findViewById(R.id.selectfile_cancel);
        mBtnOK = (TextImageView) findViewById(R.id.selectfile_ok);
        mBtnCancel.setBackgroundResource(R.drawable.item_background_material);
        mBtnOK.setBackgroundResource(R.drawable.item_background_material);
        mBtnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel always reports RESULT_CANCELED regardless of any selection made.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        mBtnOK.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // OK hands the selection to the current SelectFileFragment only when write storage
                // permission is granted; otherwise it shows a toast and keeps the picker open.
                if (ContextCompat.checkSelfPermission(mActivity,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Fragment fragment = mFragmentMap.get(mViewPager
                            .getCurrentItem());
                    if (fragment instanceof SelectFileFragment) {
                        ((SelectFileFragment) fragment).doSelectFiles();
                    }

                } else {
                    ToastUtil.showToast(mContext, R.string.m_permission_granting_no_permission);
                }

            }
        });

        if (mIsMultiMode) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    private int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Landscape switches the action bar to standard navigation. Other orientations clear the tab
     * spinner holder instead.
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

    /**
     * Returns early when the holder is absent from the layout or already empty.
     */
    private void removeTabSpinner() {
        LinearLayout holder = (LinearLayout) findViewById(R.id.tab_spinner_holder);
        if (holder == null || holder.getChildCount() == 0) {
            return;
        }
        holder.removeAllViews();
    }

    /**
     * Registers the media broadcast receiver, and on SDK 23 and above also the volume listener.
     * The flag lets unregFileManagerReceiver undo this only when it ran.
     */
    private void regFileManagerReceiver() {
        regSDcardStateReceiver();
        mRegisterFileManagerReceiver = true;
        if (CDAUtils.getAndroidSDKVerdion() >= 23) {
            mStorageManager = getApplicationContext().getSystemService(
                    StorageManager.class);
            mStorageManager.registerListener(mListener);
        }

    }

    /**
     * Refreshes the action bar, then, when any volume exists, points the shared selection, adapter
     * and spinner at position 0 and broadcasts 0. If 0 was already the last position sent, the
     * broadcast is suppressed.
     */
    private void sendStorageChanged() {
        refreshActionBar();
        if (SelectFileSpinnerList.getCount() > 0) {
            SelectFileSpinnerList.setCurrentSelection(0);
            if (mVolumeSpinnerAdapter != null) {
                mVolumeSpinnerAdapter.refresh(this,
                        SelectFileSpinnerList.getSpinnerListItems());
            }
            if (mVolumeSpinner != null) {
                mVolumeSpinner.setSelection(0);
            }
            sendStorageChangedBroadCast(0);
        }
    }

    /**
     * Does nothing unless regFileManagerReceiver ran, so the early-finish path never unregisters.
     */
    private void unregFileManagerReceiver() {
        if (mRegisterFileManagerReceiver) {
            unregSDcardStateReceiver();
            if (CDAUtils.getAndroidSDKVerdion() >= 23) {
                if (mListener != null) {
                    getSystemService(StorageManager.class)
                            .unregisterListener(mListener);
                }
            }
        }
    }

    /**
     * Media intents carry a file: data URI, so the filter needs the "file" scheme to match them at
     * all.
     */
    private void regSDcardStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");

        mSDcardMonitor = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // A MOUNTED broadcast whose MOUNTED_FROM_WHERE extra equals this package name
                // (ignoring case) is ignored, so it does not rebuild the list.
                if (Intent.ACTION_MEDIA_MOUNTED.equalsIgnoreCase(action)) {
                    String packageName = context.getPackageName();
                    String fromWhere = intent
                            .getStringExtra("MOUNTED_FROM_WHERE");
                    if (packageName.equalsIgnoreCase(fromWhere)) {
                        LogTool.i(TAG, "MOUNTED sent by self.");
                        return;
                    }
                }

                LogTool.d(TAG, "Received Storage changed: [" + action + "]");

                // Every accepted storage action, mount or otherwise, rescans mount points,
                // rebuilds the list and resets the UI to the first volume.
                if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    StorageVolumeUtil.resetMountPoint(getApplication());
                    getVolumeItems();
                    sendStorageChanged();
                } else {

                    StorageVolumeUtil.resetMountPoint(getApplication());
                    getVolumeItems();
                    sendStorageChanged();
                }

            }
        };
        registerReceiver(mSDcardMonitor, filter);
    }

    private void unregSDcardStateReceiver() {
        unregisterReceiver(mSDcardMonitor);
    }

    /**
     * Created once in onCreate; showLoaderWaitDlg reuses the same instance each time.
     */
    private void initLoaderWaitDlg() {
        mFileLoaderPrgDialog = new ProgressDialog(this,
                R.style.CustomProgressDialogTheme);
        mFileLoaderPrgDialog
                .setMessage(getString(R.string.fih_file_browser_waiting_txt));
        mFileLoaderPrgDialog.setCancelable(false);
        mFileLoaderPrgDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * When the shared selection differs from the spinner, the spinner is moved to it if that index
     * exists; otherwise everything resets. For example, spinner at 2, shared 1, count 3 gives
     * setSelection(1); shared 3 with count 3 calls sendStorageChanged.
     */
    private void isNeedRefreshVolumeList() {
        if (mVolumeSpinner != null
                && (mVolumeSpinner.getSelectedItemPosition() != SelectFileSpinnerList
                        .getCurrentSelection())) {
            if (mVolumeSpinner.getCount() > SelectFileSpinnerList
                    .getCurrentSelection()) {
                mVolumeSpinner.setSelection(SelectFileSpinnerList
                        .getCurrentSelection());
            } else {
                sendStorageChanged();
            }
        }
    }

    private void showLoaderWaitDlg() {
        if (mFileLoaderPrgDialog != null) {
            mFileLoaderPrgDialog.show();
        }
    }

    /**
     * Public so the download failure path and other classes can close the wait dialog.
     */
    public void dismissLoaderWaitDlg() {
        Utils.DismissMyDialog(mFileLoaderPrgDialog);
    }

    /**
     * With only one entry there is nothing to fall back to, so the picker closes; otherwise it
     * returns to the previous selection.
     */
    private void cloudLoginFailed() {
        if (SelectFileSpinnerList.getCount() == 1) {
            finish();
        } else {
            sendStorageSwitchMsg(-1);
        }
    }

    /**
     * A non-negative value selects that position. A negative one restores m_iPrePos. For example,
     * after the user moves from 0 to 2, sendStorageSwitchMsg(-1) returns to 0.
     */
    public void sendStorageSwitchMsg(int what) {
        if (what >= 0) {
            mStorageChangedHandler.sendEmptyMessage(what);
        } else {
            mStorageChangedHandler.sendEmptyMessage(m_iPrePos);
        }
    }

    private void refreshCloudAgent() {
        String root = SelectFileSpinnerList.getCurrentSpinnerItem().root;
        LogTool.e(TAG, "ICloudService is null.");
    }

    /**
     * True only when appid is non-empty and equals the appid of the current spinner item. An empty
     * appid always gives false.
     */
    private boolean isNeedHandlerResponese(String appid) {
        boolean res = false;
        if (!TextUtils.isEmpty(appid)) {
            String curAppID = SelectFileSpinnerList.getCurrentSpinnerItem().appid;
            res = (!TextUtils.isEmpty(appid)) && appid.equals(curAppID);
        }
        return res;
    }

    /**
     * Broadcasts only on a real position change, so repeated calls with the same position send one
     * broadcast.
     */
    private void sendStorageChangedBroadCast(int pos) {
        if (m_iOldPos != pos) {
            m_iOldPos = pos;
            Intent itemChanged = new Intent();
            itemChanged.setAction(PATH_SELECT_SPINNER_ITEM_SELECTED_CHANGE);
            itemChanged.putExtra("SPINNERLIST_CUR_POSITION", pos);
            LocalBroadcastManager.getInstance(this).sendBroadcast(itemChanged);
        }
    }

    /**
     * Saves the old shared selection into m_iPrePos before storing the new one, so a later revert
     * can go back. This also fires for programmatic setSelection calls that change the position.
     */
    private AdapterView.OnItemSelectedListener mVolumeListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                long id) {
            m_iPrePos = SelectFileSpinnerList.getCurrentSelection();
            SelectFileSpinnerList.setCurrentSelection(pos);
            final SpinnerListItem item = SelectFileSpinnerList
                    .getCurrentSpinnerItem();
            storageChangedThread(item);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    };

    private boolean IsAlertNetworkUsage(int cloudID, int pos) {
        return false;
    }

    /**
     * mIsChecked mirrors the "don't remind again" checkbox. Agree only closes the dialog. Exit
     * finishes the picker when on the first entry, and otherwise returns to the previous one.
     */
    private void showNetworkUsageAlertDlg(int cloudID, int pos) {
        mIsChecked = false;

        View checkBoxView = View.inflate(this, R.layout.checkbox, null);
        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                mIsChecked = isChecked;
            }
        });
        checkBox.setText(R.string.fih_file_browser_network_not_remind_again);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setTitle(R.string.fih_file_browser_network_indicator_title_txt);
        builder.setView(checkBoxView);
        builder.setMessage(R.string.fih_file_browser_network_indicator_txt2);
        builder.setNeutralButton(
                R.string.fih_file_browser_network_indicator_Agree,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setNegativeButton(
                R.string.fih_file_browser_network_indicator_Exit,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (SelectFileSpinnerList.getCurrentSelection() == 0) {
                            finish();
                        } else {
                            sendStorageSwitchMsg(-1);
                        }
                    }
                });
        // The same fallback as Exit. Because setCancelable(false) is set, back and outside taps do
        // not cancel this dialog.
        builder.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (SelectFileSpinnerList.getCurrentSelection() == 0) {
                    finish();
                } else {
                    sendStorageSwitchMsg(-1);
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onItemSelectedChange(int checkCount, int fileCount,
            boolean mIsSelectAll, int optionMenuState) {
    }

    /**
     * Sends a request only with a network connection and non-empty appid and path. The size comes
     * from Utils.mNeedWidthPX and mNeedHeightPX.
     */
    public void reqThumbnailFromCloud(final String appid, final long fileid,
            final String path) {
        if (com.melrolia.netstorage.Utils
                .isHaveNetworkConnected(SelectFileActivity.this)
                && !TextUtils.isEmpty(appid) && !TextUtils.isEmpty(path)) {
            doReqThumbnailAsync(appid, fileid, path, Utils.mNeedWidthPX,
                    Utils.mNeedHeightPX);
        }
    }

    /**
     * Each call starts its own thread with a new proxy, and a RemoteException is silently dropped.
     */
    private void doReqThumbnailAsync(final String appid, final long fileid,
            final String path, final int widthpx, final int heightpx) {
        new Thread() {
            @Override
            public void run() {
                if (((FileManagerApp) getApplicationContext()).DEBUG) {
                    LogTool.d(TAG, "doReqThumbnailAsync");
                }
                try {
                    CloudServiceProxy proxy = new CloudServiceProxy(
                            getApplicationContext());
                    proxy.reqThumbnail(appid, fileid, widthpx, heightpx);
                } catch (RemoteException e) {
                }
            }
        }.start();
    }

    /**
     * Payload for MSG_CLOUD_UPDATE_THUMBNAIL; the handler reads bitmap, filePath and fileid.
     */
    @SuppressLint("HandlerLeak")
    class CloudThumbObj {
        String appid;
        long fileid;
        Bitmap bitmap;
        String filePath;
    }

    /**
     * Synchronized on the activity so removals from different threads do not overlap; it removes
     * the first entry equal to path.
     */
    private synchronized void removeReqFileFromList(String path) {
        mReqThumbList.remove(path);
    }

    private ArrayList<String> mReqThumbList = new ArrayList<String>();

    /**
     * Returns at once for a null bitmap or empty path.
     */
    private void updateFragmentThumbnail(Bitmap bmp, String filePath, long fileId) {
        if (bmp == null || TextUtils.isEmpty(filePath)) {
            return;
        }

        int position = mViewPager.getCurrentItem();
        Fragment fragment = mFragmentMap.get(position);
        if (fragment instanceof SelectFileFragment) {
        }
    }

    /**
     * homeback goes straight to the framework back handling, skipping the fragment-level
     * navigation in onBackPressed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.homeback:
            super.onBackPressed();
            break;
        }
    }

    /**
     * A denied phone-state request opens the Permissions activity for write storage. A denied
     * write request opens the same activity whether or not a rationale should be shown. Both then
     * end in onActivityResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMISSIONS_REQUEST_READ_PHONE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("SelectFileActivity",
                        "request success: android.permission.READ_PHONE_STATE");
            } else {
                Intent goPermission = new Intent();
                goPermission.setClass(mActivity, Permissions.class);
                goPermission.putExtra("m_permission_req_list",
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                startActivityForResult(goPermission, PERMISSIONS_REQUEST_STORAGE_CODE);
            }
            break;

        case PERMISSIONS_REQUEST_WRITE_STORAGE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("SelectFileActivity",
                        "request success: android.permission.WRITE_EXTERNAL_STORAGE");
            } else {
                boolean shouldShowRequest = ActivityCompat
                        .shouldShowRequestPermissionRationale(mActivity,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (shouldShowRequest == true) {
                    Intent goPermission = new Intent();
                    goPermission.setClass(mActivity, Permissions.class);
                    goPermission
                            .putExtra(
                                    "m_permission_req_list",
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    startActivityForResult(goPermission, PERMISSIONS_REQUEST_STORAGE_CODE);
                } else {
                    Intent goPermission = new Intent();
                    goPermission.setClass(mActivity, Permissions.class);
                    goPermission
                            .putExtra(
                                    "m_permission_req_list",
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    startActivityForResult(goPermission, PERMISSIONS_REQUEST_STORAGE_CODE);
                }
            }
            break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * After the Permissions activity returns, the picker closes if write storage is still not
     * granted; resultCode is not consulted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case PERMISSIONS_REQUEST_STORAGE_CODE:
                int permission = ContextCompat.checkSelfPermission(mActivity,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if(permission != PackageManager.PERMISSION_GRANTED) {
                    finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Collects file ids, shows the wait dialog, and requests a multi-file download into the
     * Downloads directory on a worker thread. Only the RemoteException path dismisses the dialogs
     * here, and it does so on the UI thread.
     */
    public void downloadCloudFileForUse(ArrayList<FihFile> fileList,
            FETCH_TYPE fetchType, final String appid) {
        long[] transformedList = new long[fileList.size()];
        long size = 0;
        for (int i = 0; i < fileList.size(); i++) {
            transformedList[i] = fileList.get(i).mID;
            size += fileList.get(i).mSize;
        }
        showLoaderWaitDlg();
        final long[] newList = transformedList;
        final FETCH_TYPE ft = fetchType;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mOpeningTmpPath = "";
                    CloudServiceProxy proxy = new CloudServiceProxy(mContext);
                    proxy.reqDownloadMultiFiles(appid, newList,
                            trimTempOpenningPath(), true);
                    // Runs off the main thread and only after the request call returns without an
                    // exception.
                    mFetchType2 = ft;

                } catch (RemoteException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoaderWaitDlg();
                            CommonDlgFragment.dismissDlgFragment();
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Drops the last character, the separator added in TEMP_OPENING_PATH. For example, a value
     * ending in "/Download/" comes back ending in "/Download".
     */
    public static String trimTempOpenningPath() {
        return TEMP_OPENING_PATH.substring(0,
                TEMP_OPENING_PATH.length() - 1);
    }

    /**
     * Passed to the cloud progress dialog; it reads msg.what and takes no action.
     */
    private Handler mCommDlgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int id = msg.what;
        }
    };

    private void showCloudOpeningDlg(long size) {
        CommonDlgFragment.showCustPrgDlg(SelectFileActivity.this,
                R.string.str_netstorage_text_wait_open, size, mCommDlgHandler);
    }

    /**
     * Runnables run one at a time, in order, on the background thread. After onDestroy quits that
     * thread they are no longer run.
     */
    public void executeCloudOP(Runnable runnable) {
        mBackgroundHandler.post(runnable);
    }

    @Override
    public void onOpenTargetPath(int type, String destPath) {

    }

    /**
     * Stores the thread in mBackgroundHandlerThread so onDestroy can quit it. A second call would
     * replace that reference.
     */
    public Handler createBackgroundHandler(String threadName) {
        mBackgroundHandlerThread = new HandlerThread(threadName);
        mBackgroundHandlerThread.start();
        return new Handler(mBackgroundHandlerThread.getLooper());
    }

    private void updateAccountList() {
        sendStorageChanged();
    }

    /**
     * Posts MSG_STORAGE_CHANGE_UI from a worker thread. The broadcast therefore runs later on the
     * main thread, after the current selection callback has returned.
     */
    private void storageChangedThread(final SpinnerListItem item) {
        new Thread() {
            public void run() {
                Bundle bn = new Bundle();
                Message m = new Message();
                m.what = MSG_STORAGE_CHANGE_UI;
                mCommonMsgHandler.sendMessage(m);
            }
        }.start();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button carries the cancel icon and finishes with the result set earlier,
		// RESULT_CANCELED for GET_CONTENT launches.
		case android.R.id.home:
	           finish();
	           break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * A new fragment is created from each TabInfo's class name and arguments through
     * Fragment.instantiate. The application context is kept, so the adapter holds no reference to
     * the activity.
     */
    static class ViewPagerAdapter extends FragmentStatePagerAdapter {

        final Context mContext;
        final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        public ViewPagerAdapter(Activity activity) {
            super(activity.getFragmentManager());
            mContext = activity.getApplicationContext();
        }

        /**
         * Copies each TabInfo into its own list, then notifies the pager. A null list throws
         * NullPointerException with the message "TabInfo".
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

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            return Fragment.instantiate(mContext, info.clss.getName(),
                    info.args);
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

    }

    /**
     * Immutable pair of fragment class and argument Bundle, consumed by ViewPagerAdapter.getItem.
     */
    static final class TabInfo {
        final Class<?> clss;
        final Bundle args;

        TabInfo(Class<?> _class, Bundle _args) {
            clss = _class;
            args = _args;
        }
    }

}
