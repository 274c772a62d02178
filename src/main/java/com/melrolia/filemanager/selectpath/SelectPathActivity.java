/*
 * Lets the caller pick a destination folder for a copy, move, upload or download. onCreate reads
 * the launching intent into a fetch-type bit mask and an operation type, then builds the volume
 * list from them and stores it in the shared SelectPathSpinnerList; if nothing qualifies, the
 * activity shows a toast and finishes. Otherwise it sets up an action-bar spinner or title, a
 * one-page ViewPager holding a SelectPathFragment, and the bottom buttons. The buttons and the
 * back key act on the fragment that onFragmentAttach recorded for the current page. Spinner picks
 * and storage events update the shared selection and send its position as a local broadcast.
 */
package com.melrolia.filemanager.selectpath;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.FragmentListener;
import com.melrolia.filemanager.MyViewPager;
import com.melrolia.filemanager.NoCacheViewPager;
import com.melrolia.filemanager.Permissions;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.VolumeSpinnerAdapter;
import com.melrolia.filemanager.data.SelectPathSpinnerList;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.StorageManagerHelper;
import com.melrolia.filemanager.util.StorageVolumeHelper;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.statistics.Statistics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectPathActivity extends Activity implements FragmentListener,
		View.OnClickListener {
	private final String TAG = "SelectPathActivity";
	Context mContext;
	// common message handler
	private mCommonMsgHandler mCommonMsgHandler;
	// store page's index and its fragment
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Fragment> mFragmentMap = new HashMap<Integer, Fragment>();
	// viewpager
	private MyViewPager mViewPager;
	// views in actionbar
	private Spinner mVolumeSpinner;
	/**
	 * Wraps the SelectPathSpinnerList items; sendStorageChanged refreshes it whenever the volume
	 * list is rebuilt or a USB volume comes or goes.
	 */
	private VolumeSpinnerAdapter mVolumeSpinnerAdapter;
	/**
	 * Shown in place of the spinner when the volume list has one entry or none; refreshActionBar
	 * and createVolumeSpinner switch between the two.
	 */
	private TextView mTitleText;
	// actionbar home image
	private ImageView mHomeBack;
	// views in bottom action layout
	private LinearLayout mBtnCancel;
	private LinearLayout mBtnNew;
	private LinearLayout mBtnOK;
	private Activity mActivity;
	// register/unregister file manager send broadcast receiver
	private boolean mRegisterFileManagerReceiver = false;
	private boolean mRgisterCloudAgentCallbackListenr2 = false;
	/**
	 * initSelectMode compares these two package names, and the two below, with the
	 * FETCH_FOLDER_FROM extra: browser callers get LAN plus LOCAL, gallery callers get LAN only.
	 */
	private final static String FETCH_FROM_BROWSER = "com.melrolia.browser";
	private final static String FETCH_FROM_GALLERY = "com.melrolia.gallery";
	private final static String FETCH_FROM_BROWSER_EVENWELL = "com.evenwell.browser";
	private final static String FETCH_FROM_GALLERY_EVENWELL = "com.evenwell.gallery";
	// request permission code
	public static final int PERMISSIONS_REQUEST_STORAGE_CODE = 0;
	// broadcast for item selected changed(get SpinnerList current position)
	public static final String PATH_SELECT_SPINNER_ITEM_SELECTED_CHANGE = "PATH_SELECT_SPINNER_ITEM_SELECTED_CHANGE";
	// common msg define
	private static final int MSG_COMMON_CREATEFOLDER_FAILED = 4;
	private static final int MSG_COMMON_CLOUD_THUMBNAIL_SUCCESS = 15;
	private static final int MSG_COMMON_LOGIN_FINISH = 7;
	/**
	 * Assigned to mLanAuthAppId when the caller is one of the browser packages.
	 */
	private static final String FIH_BT_DOWNLOAD_AUTH_TXT = "admin";
	/**
	 * Handled by mCommonMsgHandler, which expects msg.obj to be a CloudThumbObj.
	 */
	private static final int MSG_CLOUD_UPDATE_THUMBNAIL = 34;
	// previous spinnerlist position
	private static int m_iPrePos = 0;
	/**
	 * A bit mask of the FETCH_TYPE_* flags, not a single value: a browser caller yields 0x10 |
	 * 0x01 = 0x11, and getVolumeItems tests the LOCAL (0x01) and CLOUD2 (0x20) bits of it
	 * separately.
	 */
	private int mFetchType = 1;// it can be local/cloud/lan
	/**
	 * Stays -1 until initViewPager copies the pager's current item into it.
	 */
	private int mCurrentPostion = -1;
	public boolean isRemovable;
	/**
	 * One of the FETCH_FOLDER_* values, read only when the intent action is DOWNLOAD_LOCATION and
	 * 0 otherwise; it picks the action-bar title and is passed to the fragment as an argument.
	 */
	public int mFileOptionType;// copy/move
	/**
	 * Lower-cased copy of the SPINNERITEM_ROOT extra, or the empty string when the extra is
	 * absent.
	 */
	public String root;
	public boolean isFromFileManager = false;

	/**
	 * Valid only after onCreate has gone through initActionbar, because mVolumeSpinner is looked
	 * up there.
	 */
	public int getSpinnerPosition() {
		return mVolumeSpinner.getSelectedItemPosition();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Steps run in a fixed order: initSelectMode sets mFetchType, getVolumeItems filters with
		// it, and the action bar and spinner then read the list that getVolumeItems stored.
		LogTool.d(TAG, "onCreate");
		mContext = this;
		mActivity = this;
		initSelectMode();
		// load framework OTG storage title
		((FileManagerApp) getApplication()).initFrameworkOTGstr();
		// With no usable volume, super.onCreate is still called before finish, since an Activity
		// must call through to super.onCreate.
		if (false == getVolumeItems()) {
			super.onCreate(savedInstanceState);
			showToast(R.string.no_network_connection);
			finish();
		} else {
			// Runs after the first getVolumeItems call, so cloudList is still empty for that call
			// and only takes part when the receiver rebuilds the list later.
			saveCloudAccount();
			super.onCreate(savedInstanceState);
			setContentView(R.layout.enhance_selectfile);
			initActionbar();
			initViewPager();
			initPanelButton();
			setupActionbarStyle();
			StorageVolumeUtil.resetMountPoint(getApplication());
			// Registers mSDcardMonitor and, on API 23 and above, the StorageManager listener;
			// onDestroy undoes both.
			regFileManagerReceiver();
			initLoaderWaitDlg();
			isRemovable = getIntent().getBooleanExtra(
					"SPINNER_CURRENT_ITEM_ISREMOVABLE", false);
			isFromFileManager = getIntent().getBooleanExtra(
					"IS_FROM_FILEMANAGER", false);
			if (getIntent().hasExtra("SPINNERITEM_ROOT")) {
				root = getIntent().getStringExtra("SPINNERITEM_ROOT")
						.toLowerCase();
			} else {
				root = "";
			}
			// Created last, so the handler exists only when the activity got past the empty-list
			// check.
			mCommonMsgHandler = new mCommonMsgHandler(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogTool.d(TAG, "onResume");
		mIsPause = false;
		// Brings the spinner back in line with the shared selection, which may have changed while
		// this activity was paused.
		isNeedRefreshVolumeList();
		Intent intent = getIntent();
		// Operation type 1 records the copy-to page and 2 the move-to page; any other value
		// records nothing, and onPause closes the same page.
		if (intent.getIntExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY", 0) == 1) {
			// copy-to
			Statistics.pageStatistics(this, "copy_path_view", 139);
		} else if (intent.getIntExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY",
				0) == 2) {
			// move-to
			Statistics.pageStatistics(this, "cut_path_view", 1310);
		}
	}

	private boolean mIsPause = true;

	@Override
	protected void onPause() {
		// Set before super.onPause, the reverse of onResume, which clears it after super.onResume.
		mIsPause = true;
		super.onPause();
		LogTool.d(TAG, "onPause");
		Intent intent = getIntent();
		if (intent.getIntExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY", 0) == 1) {
			// copy-to
			Statistics.pageEnd(this, "copy_path_view", 139);
		} else if (intent.getIntExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY",
				0) == 2) {
			// move-to
			Statistics.pageEnd(this, "cut_path_view", 1310);
		}
	}

	@Override
	protected void onDestroy() {
		LogTool.d(TAG, "onDestroy");
		unregFileManagerReceiver();
		// The listener is registered only on API 23 and above, so it is removed under the same
		// version check.
		if (CDAUtils.getAndroidSDKVerdion() >= 23) {
			if (mListener != null && mStorageManager != null) {
				mStorageManager.unregisterListener(mListener);
			}
		}
		mViewPager = null;
		super.onDestroy();
	}

	public int mCloudAgentStatus = 2;

	// fragment interaction listener,it will be invoke by each fragment when
	// onAttach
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

	// override back key
	@Override
	public void onBackPressed() {
		// The fragment gets the back key first: when its onBackPressed returns true the activity's
		// default back handling closes this screen; on false the fragment has consumed the key.
		int index = mViewPager.getCurrentItem();
		Fragment fragment = mFragmentMap.get(index);
		if (fragment instanceof SelectPathFragment) {
			boolean root = ((SelectPathFragment) fragment).onBackPressed();
			if (root) {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	// get current mode(copy-to/move-to) and fetch type
	@SuppressLint({ "DefaultLocale", "InlinedApi" })
	private void initSelectMode() {
		// A null intent leaves mFetchType at its default of FETCH_TYPE_LOCAL; any action other
		// than DOWNLOAD_LOCATION shows a toast and finishes.
		Intent i = getIntent();
		if (i != null) {
			String action = i.getAction();
			if (!TextUtils.isEmpty(action)
					&& action.equals("com.melrolia.filemanager.DOWNLOAD_LOCATION")) {
				// An explicit FETCH_FOLDER_TYPE of anything but -1 takes priority over the
				// caller-package rules below.
				int fetchType = i.getIntExtra("FETCH_FOLDER_TYPE", -1);
				mFileOptionType = i.getIntExtra(
						"FRAGMENT_FILE_OPERATION_TYPE_KEY", 0);
				if (fetchType != -1) {
					mFetchType = fetchType;
				} else {
					String fromwhere = i.getStringExtra("FETCH_FOLDER_FROM");
					if (!TextUtils.isEmpty(fromwhere)) {
						if (fromwhere.equals("com.fih.downloader.client")) {
							mFetchType = FETCH_TYPE_LAN;
						} else if (fromwhere.equals(FETCH_FROM_BROWSER)
								|| fromwhere.equals(FETCH_FROM_BROWSER_EVENWELL)) {
							mFetchType = FETCH_TYPE_LAN
									| FETCH_TYPE_LOCAL;
							mLanAuthAppId = FIH_BT_DOWNLOAD_AUTH_TXT;
						} else if (fromwhere.equals(FETCH_FROM_GALLERY)
								|| fromwhere.equals(FETCH_FROM_GALLERY_EVENWELL)) {
							mFetchType = FETCH_TYPE_LAN;
						} else if (fromwhere.equals(getPackageName())) {
							// from this app
							mFetchType = FETCH_TYPE_ALL;
						} else {
							// other apps
							mFetchType = FETCH_TYPE_LOCAL;
						}
					} else {
						// A missing or empty caller name is treated like an unknown app: local
						// storage only.
						mFetchType = FETCH_TYPE_LOCAL;
					}
				}
			} else {
				showToast(R.string.fih_filebrowser_operation_not_supported);
				finish();
			}
		}
	}

	private List<SpinnerListItem> cloudList = new ArrayList<SpinnerListItem>();

	// keep the cloud accounts of the main spinner list
	private void saveCloudAccount() {
		List<SpinnerListItem> spinneritems = SpinnerList.getSpinnerListItems();
		for (SpinnerListItem item : spinneritems) {
			if (item.type == StorageType.TYPE_CLOUD) {
				cloudList.add(item);
			}
		}
	}

	/**
	 * Does nothing when getApplication() returns null.
	 */
	private void showToast(int stringID) {
		if (getApplication() != null) {
			Toast.makeText(this, stringID, Toast.LENGTH_SHORT).show();
		}
	}

	// get mounted storage volumes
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
	 * Rebuilds the shared SelectPathSpinnerList from the main list and returns false when the
	 * result is empty. With the LOCAL bit set, operation type 1 (copy) keeps local and cloud
	 * entries and every other type keeps local ones only. With the CLOUD2 bit set, cloud entries
	 * are read from SpinnerList again, not from the fallback volume list, and a move keeps only
	 * the entry equal to the current one.
	 */
	private boolean getVolumeItems() {
		boolean result = true;
		List<SpinnerListItem> info = new ArrayList<SpinnerListItem>();
		List<SpinnerListItem> spinneritems = SpinnerList.getSpinnerListItems();
		// Started without the main screen, whose list is then empty: take the mounted volumes.
		if (spinneritems.isEmpty()) {
			spinneritems = new ArrayList<SpinnerListItem>();
			for (StorageVolumeHelper volume : getStorageVolumes(this, true)) {
				// Entries built here are local, use the volume path as root, and count as
				// removable unless the volume is emulated.
				spinneritems.add(new SpinnerListItem(StorageType.TYPE_LOCAL, volume.getPath(),
						volume.getDescription(this), !volume.isEmulated(), ""));
			}
		}
		boolean hasCloudAccount = false;
		for (SpinnerListItem item : spinneritems) {
			if (item.type == StorageType.TYPE_CLOUD) {
				hasCloudAccount = true;
				break;
			}
		}
		Intent intent = getIntent();
		if ((mFetchType & FETCH_TYPE_LOCAL) == FETCH_TYPE_LOCAL) {
			if (intent.getIntExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY", 0) == 1) {
				// copy to
				for (SpinnerListItem item : spinneritems) {
					if (item.type == StorageType.TYPE_LOCAL
							|| item.type == StorageType.TYPE_CLOUD) {
						info.add(item);
					}
				}
				// Cloud accounts saved by saveCloudAccount are added back only when the current
				// main list has none, so a copy target still offers them.
				if (!hasCloudAccount && !cloudList.isEmpty()) {
					info.addAll(cloudList);
				}
			} else {
				// move to
				for (SpinnerListItem item : spinneritems) {
					if (item.type == StorageType.TYPE_LOCAL) {
						info.add(item);
					}
				}
			}
		}
		if ((mFetchType & FETCH_TYPE_CLOUD2) == FETCH_TYPE_CLOUD2) {
			List<SpinnerListItem> items = SpinnerList.getSpinnerListItems();
			SpinnerListItem curItem = SpinnerList.getCurrentSpinnerItem();
			for (SpinnerListItem item : items) {
				if (item.type == StorageType.TYPE_CLOUD) {
					if (intent.getIntExtra(
							"FRAGMENT_FILE_OPERATION_TYPE_KEY", 0) == 2) {
						// when move to, only display clould point to current
						// clould acount
						if (item.equals(curItem)) {
							info.add(item);
						}
					} else {
						// when copy to, display all cloudspinner items
						info.add(item);
					}
				}
			}
		}
		// Clears and refills the static list and resets the selection to 0, so every rebuild,
		// including one from the receiver, starts at the first volume.
		SelectPathSpinnerList.clearSpinnerListItems();
		SelectPathSpinnerList.addVolumeInfo(info);
		int selection = 0;
		SelectPathSpinnerList.setCurrentSelection(selection);
		if (SelectPathSpinnerList.getCount() <= 0) {
			result = false;
		}
		return result;
	}

	void createTabs() {
		ActionBar actionbar = getActionBar();
		ActionBar.Tab tab = actionbar.newTab().setText("Select Path to Paste");
		tab.setTabListener(mActionTabListener);
		actionbar.addTab(tab);
	}

	/**
	 * More than one volume shows the spinner and hides the title; zero or one does the opposite.
	 * The display options are the same in both cases.
	 */
	private void refreshActionBar() {
		ActionBar actionbar = getActionBar();
		if (SelectPathSpinnerList.getCount() > 1) {
			// show spinner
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
	 * The custom view is set before createTitleText and createVolumeSpinner because both look up
	 * views inside it.
	 */
	private void initActionbar() {
		ActionBar actionbar = getActionBar();
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setIcon(R.drawable.ic_cancel);
		actionbar.setCustomView(R.layout.actionbar_spinner_selectfile);
		createTitleText();
		createVolumeSpinner();
	}

	/**
	 * The adapter reads SelectPathSpinnerList as it is now, so getVolumeItems must already have
	 * run; the spinner is hidden when the list has one entry or none.
	 */
	private void createVolumeSpinner() {
		mVolumeSpinner = (Spinner) findViewById(R.id.volume_spinner);
		if (mVolumeSpinner != null) {
			mVolumeSpinnerAdapter = new VolumeSpinnerAdapter(this,
					SelectPathSpinnerList.getSpinnerListItems());
			mVolumeSpinner.setAdapter(mVolumeSpinnerAdapter);
			mVolumeSpinner.setOnItemSelectedListener(mVolumeListener);
			mVolumeSpinner.setSelection(0);
			if (1 < SelectPathSpinnerList.getCount()) {
				mVolumeSpinner.setVisibility(View.VISIBLE);
			} else {
				mVolumeSpinner.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Throws if the title view was not found in the action-bar layout.
	 */
	public void setTitleText(String text) {
		mTitleText.setText(text);
	}

	private TextView mActonTitleText;

	/**
	 * The action title follows the operation type, and an unknown type leaves the layout's own
	 * text. The volume title defaults to the phone-storage label and switches to the cloud name
	 * only when the sole entry is a cloud account and the operation is not a download.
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
			default:
				break;
			}
		}
		if (mTitleText != null && SelectPathSpinnerList.getCount() <= 1) {
			mTitleText.setVisibility(View.VISIBLE);
			mTitleText.setText(getResources().getString(
					R.string.mainpage_phone_storage));
			SpinnerListItem item = SelectPathSpinnerList
					.getCurrentSpinnerItem();
			if (item != null && item.type == StorageType.TYPE_CLOUD) {
				if (mFileOptionType != FETCH_FOLDER_DOWNLOAD) {
					mTitleText
							.setText(item.cloudAccountInfo.cloudNodeInfo.cloudName);
				}
			}
		}
	}

	private void initViewPager() {
		mViewPager = (MyViewPager) findViewById(R.id.viewpager_select_file);

		final NoCacheViewPager.OnPageChangeListener mPageChangeListener = new NoCacheViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Action-bar navigation is only kept in step with the page outside landscape.
				if (Configuration.ORIENTATION_LANDSCAPE != getOrientation()) {
					final ActionBar actionbar = getActionBar();
					actionbar.setSelectedNavigationItem(position);
				}
				invalidateOptionsMenu();
			}
		};

		// Holds one page only, since initFragmentTabs adds a single tab.
		ViewPagerAdapter adapter = new ViewPagerAdapter(SelectPathActivity.this);

		List<TabInfo> tabs = new ArrayList<TabInfo>();
		initFragmentTabs(tabs);
		adapter.addTabs(tabs);
		// set adapter and listener
		mViewPager.setAdapter(adapter);
		mViewPager.setOnPageChangeListener(mPageChangeListener);
		// set default selection
		if (mCurrentPostion == -1) {
			mCurrentPostion = mViewPager.getCurrentItem();
		}

	}

	/**
	 * Creates each page's fragment on demand from the class name and arguments in its TabInfo;
	 * FragmentStatePagerAdapter saves and destroys pages that leave the pager.
	 */
	static class ViewPagerAdapter extends FragmentStatePagerAdapter {
		final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		final Context mContext;

		public ViewPagerAdapter(Activity activity) {
			super(activity.getFragmentManager());

			// Keeps the application context rather than the activity for Fragment.instantiate.
			mContext = activity.getApplicationContext();
		}

		/**
		 * A null list throws; each tab is copied into a new TabInfo that shares the same Bundle,
		 * and the pager is told the data changed.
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
	 * The fragment receives its index (0), the operation type and the fetch-type mask under these
	 * keys, so it lists the same kinds of storage this activity chose.
	 */
	private void initFragmentTabs(List<TabInfo> tabs) {
		if (tabs != null) {
			Bundle b = new Bundle();
			b.putInt("FRAGMENT_INDEX_KEY", 0);
			b.putInt("FRAGMENT_FILE_OPERATION_TYPE_KEY", mFileOptionType);
			b.putInt("FETCH_FILE_TYPE", mFetchType);
			tabs.add(new TabInfo(SelectPathFragment.class, b));
		}
	}

	// inner class define to store each tab's args
	static final class TabInfo {
		// currently fragment
		final Class<?> clss;
		// arguments for fragment
		final Bundle args;

		// constructor
		TabInfo(Class<?> _class, Bundle _args) {
			clss = _class;
			args = _args;
		}
	}

	// init panel button and events
	private void initPanelButton() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.selectfile_btn_layout);
		mBtnCancel = (LinearLayout) findViewById(R.id.selectfile_cancel);
		mBtnNew = (LinearLayout) findViewById(R.id.selectfile_add);
		mBtnOK = (LinearLayout) findViewById(R.id.selectfile_ok);
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();

			}
		});
		mBtnNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = mViewPager.getCurrentItem();
				Fragment fragment = mFragmentMap.get(index);
				if (fragment instanceof SelectPathFragment) {
					((SelectPathFragment) fragment).handleNewFolder();
				}
			}
		});

		// bottom panel handle
		mBtnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Permission is checked at click time; without WRITE_EXTERNAL_STORAGE a toast is
				// shown and the fragment is never asked to select.
				int permission = ContextCompat.checkSelfPermission(mActivity,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (permission == PackageManager.PERMISSION_GRANTED) {
					Fragment fragment = mFragmentMap.get(mViewPager
							.getCurrentItem());
					if (fragment instanceof SelectPathFragment) {
						((SelectPathFragment) fragment).doSelectFiles();
					}

				} else {
					ToastUtil.showToast(mContext,
							R.string.m_permission_granting_no_permission);
				}
			}
		});
		getWindow().setNavigationBarColor(
				getResources().getColor(R.color.navigation_below_bottom_menu));
	}

	private int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	/**
	 * In landscape the action bar uses standard navigation; otherwise any views in
	 * tab_spinner_holder are removed.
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
		if (holder != null) {
			int count = holder.getChildCount();
			if (0 != count) {
				holder.removeAllViews();
			}
		}
	}

	private void regFileManagerReceiver() {
		// Set before registering so unregFileManagerReceiver knows there is something to
		// unregister.
		mRegisterFileManagerReceiver = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("BROADCAST_INTENT_SPINNER_LIST_CHANGE");
		registerReceiver(mSDcardMonitor, filter);
		if (CDAUtils.getAndroidSDKVerdion() >= 23) {
			mStorageManager = getApplicationContext().getSystemService(
					StorageManager.class);
			mStorageManager.registerListener(mListener);
		}
	}

	// spinner list / storage change receiver
	private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogTool.d(TAG, "Received changed: [" + action + "]");
			getVolumeItems();
			sendStorageChanged();
		}
	};
	private StorageManager mStorageManager;
	/**
	 * Only volumes on a USB disk are handled. When one mounts, an entry is added unless an entry
	 * already matches: "usb" in the lower-cased root or description, or the framework OTG string
	 * in the description. When one unmounts, the first entry that matches is removed. Both cases
	 * then call sendStorageChanged.
	 */
	private final StorageEventListener mListener = new StorageEventListener() {
		@Override
		public void onVolumeStateChanged(VolumeInfo vol, int oldState,
				int newState) {
			if (vol != null && vol.getDisk() != null) {
				if (vol.getDisk().isUsb()) {
					if (newState == VolumeInfo.STATE_MOUNTED) {
						Log.d("apple",
								"onVolumeStateChanged -->plug in USB update volumne");
						List<SpinnerListItem> spinneritems = SelectPathSpinnerList
								.getSpinnerListItems();
						boolean hasUSBStorage = false;
						int index = -1;
						for (SpinnerListItem item : spinneritems) {
							if ((item.root != null && item.root.toLowerCase()
									.contains("usb"))
									|| (item.description != null && (item.description
											.contains(FileManagerApp.mFrameworkOTGstr) || item.description
											.toLowerCase().contains("usb")))) {
								hasUSBStorage = true;
								continue;
							}
						}
						if (!hasUSBStorage) {
							SpinnerListItem otgSpinnerItem = new SpinnerListItem(
									StorageType.TYPE_LOCAL, vol.path,
									getString(R.string.usb_storage), true, "");
							if (index != -1) {
								spinneritems.add(index, otgSpinnerItem);
							} else {
								spinneritems.add(otgSpinnerItem);
							}
						}
						sendStorageChanged();
					} else if (newState == VolumeInfo.STATE_UNMOUNTED) {
						Log.d("apple",
								"onVolumeStateChanged -->plug out USB update volumne");
						List<SpinnerListItem> spinneritems = SelectPathSpinnerList
								.getSpinnerListItems();
						SpinnerListItem otgSpinnerItem = null;
						for (SpinnerListItem item : spinneritems) {
							if ((item.root != null && item.root.toLowerCase()
									.contains("usb"))
									|| (item.description != null && (item.description
											.contains(FileManagerApp.mFrameworkOTGstr) || item.description
											.toLowerCase().contains("usb")))) {
								otgSpinnerItem = item;
								break;
							}
						}
						if (otgSpinnerItem != null
								&& spinneritems.contains(otgSpinnerItem)) {
							spinneritems.remove(otgSpinnerItem);
						}
						sendStorageChanged();
					}
				}
			}
		}

	};

	/**
	 * Always refreshes the action bar. With a non-empty list it moves the shared selection,
	 * adapter and spinner to 0 and broadcasts 0; with an empty list only the action bar changes.
	 */
	private void sendStorageChanged() {
		refreshActionBar();
		if (SelectPathSpinnerList.getCount() > 0) {
			LogTool.d(TAG, "sendStorageChanged to 0");
			SelectPathSpinnerList.setCurrentSelection(0);
			if (mVolumeSpinnerAdapter != null) {
				mVolumeSpinnerAdapter.refresh(this,
						SelectPathSpinnerList.getSpinnerListItems());
			}
			if (mVolumeSpinner != null) {
				mVolumeSpinner.setSelection(0);
			}
			sendStorageChangedBroadCast(0);
		}
	}

	/**
	 * Only the broadcast receiver is removed here; the StorageManager listener is removed in
	 * onDestroy.
	 */
	private void unregFileManagerReceiver() {
		if (mRegisterFileManagerReceiver) {
			unregSDcardStateReceiver();
		}
	}

	private void regSDcardStateReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addDataScheme("file");
		registerReceiver(mSDcardMonitor, filter);
		if (CDAUtils.getAndroidSDKVerdion() >= 23) {
			mStorageManager = getApplicationContext().getSystemService(
					StorageManager.class);
			mStorageManager.registerListener(mListener);
		}

	}

	private void unregSDcardStateReceiver() {
		unregisterReceiver(mSDcardMonitor);
	}

	// a progress dialog for loading data from specified file
	private ProgressDialog mFileLoaderPrgDialog = null;

	// Load process dialog
	private void initLoaderWaitDlg() {
		// The dialog cannot be dismissed by the back key or an outside touch, so only
		// dismissLoaderWaitDlg closes it.
		mFileLoaderPrgDialog = new ProgressDialog(this,
				R.style.CustomProgressDialogTheme);
		mFileLoaderPrgDialog
				.setMessage(getString(R.string.fih_file_browser_waiting_txt));
		mFileLoaderPrgDialog.setCancelable(false);
		mFileLoaderPrgDialog.setCanceledOnTouchOutside(false);
	}

	// sometimes storage change broadcast receive not invoked,so when user
	// click back on SelectPathActivity,need to check
	// if need update space list or not
	private void isNeedRefreshVolumeList() {
		if (mVolumeSpinner != null) {
			if (mVolumeSpinner.getSelectedItemPosition() != SelectPathSpinnerList
					.getCurrentSelection()) {
				if (mVolumeSpinner.getCount() > SelectPathSpinnerList
						.getCurrentSelection()) {
					mVolumeSpinner.setSelection(SelectPathSpinnerList
							.getCurrentSelection());
				} else {
					sendStorageChanged();
				}
			}
		}
	}

	// show won't cancel dialog for a sometime
	private void showLoaderWaitDlg() {
		if (mFileLoaderPrgDialog != null) {
			mFileLoaderPrgDialog.show();
		}
	}

	// dismiss the loading dialog
	public void dismissLoaderWaitDlg() {
		Utils.DismissMyDialog(mFileLoaderPrgDialog);
	}

	/**
	 * Starts at -1 so that the first broadcast, even for position 0, is always sent.
	 */
	private int m_iOldPos = -1;

	/**
	 * Skips the broadcast when the position equals the last one sent. After sendStorageChanged has
	 * broadcast 0, for instance, the spinner's own callback for 0 sends nothing. The broadcast is
	 * local, so only receivers inside this process get it.
	 */
	private void sendStorageChangedBroadCast(int pos) {
		LogTool.d(TAG, "sendStorageChangedBroadCast=" + pos + "m_iOldPos="
				+ m_iOldPos);
		if (m_iOldPos != pos) {
			m_iOldPos = pos;
		} else {
			return;
		}

		Intent itemChanged = new Intent();
		itemChanged
				.setAction(PATH_SELECT_SPINNER_ITEM_SELECTED_CHANGE);
		itemChanged
				.putExtra("SPINNERLIST_CUR_POSITION", pos);
		LocalBroadcastManager.getInstance(this).sendBroadcast(itemChanged);
	}

	// switch the spinner selection through the handler; a negative value
	// restores the previous position
	public void sendStorageSwitchMsg(int what) {
		// The position travels as the message's what field, so the spinner changes later on the
		// handler's looper instead of during the caller's call.
		if (what >= 0)
			mStorageChangedHandler.sendEmptyMessage(what);
		else
			mStorageChangedHandler.sendEmptyMessage(m_iPrePos);
	}

	@SuppressLint("HandlerLeak")
	private Handler mStorageChangedHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (mVolumeSpinner != null) {
				mVolumeSpinner.setSelection(msg.what);
				SelectPathSpinnerList.setCurrentSelection(msg.what);
			}
		}
	};

	/**
	 * Also fires once when the spinner first lays out with position 0. Reading the old selection
	 * before overwriting it is what keeps m_iPrePos one step behind.
	 */
	private AdapterView.OnItemSelectedListener mVolumeListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			m_iPrePos = SelectPathSpinnerList.getCurrentSelection();
			SelectPathSpinnerList.setCurrentSelection(pos);
			Log.d(TAG, "onItemSelected=" + pos);
			// send push broadcast
			sendStorageChangedBroadCast(pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private boolean isNeedHandlerResponese(String appid) {
		boolean isSame = false;
		if (!TextUtils.isEmpty(appid)) {
			String curAppID = SelectPathSpinnerList.getCurrentSpinnerItem().appid;
			if (!TextUtils.isEmpty(appid) && appid.equals(curAppID) == true) {
				isSame = true;
			}
		}
		return isSame;
	}



	@Override
	public void onItemSelectedChange(int checkCount, int fileCount,
			boolean mIsSelectAll, int optionMenuState) {

	}

	/**
	 * Nothing is requested without a network connection, an app id or a path; the thumbnail size
	 * comes from Utils.mNeedWidthPX and Utils.mNeedHeightPX.
	 */
	public void reqThumbnailFromCloud(String appid, long fileid, String path) {

		if (com.melrolia.netstorage.Utils.isHaveNetworkConnected(this)) {
			if (!TextUtils.isEmpty(appid)) {
				if (!TextUtils.isEmpty(path)) {
					final int widthpx = Utils.mNeedWidthPX;
					final int heightpx = Utils.mNeedHeightPX;
					doReqThumbnailAsync(appid, fileid, path, widthpx, heightpx);
				}
			}
		}
	}

	private void doReqThumbnailAsync(final String appid, final long fileid,
			final String path, final int widthpx, final int heightpx) {
		// The proxy call runs on a new thread so that the caller's thread does not wait on the
		// cloud service.
		new Thread() {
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

	private ArrayList<String> mReqThumbList = new ArrayList<String>();

	private synchronized void removeReqFileFromList(String path) {
		mReqThumbList.remove(path);
	}

	private void updateFragmentThumbnail(Bitmap bmp, String filePath,
			long fileId) {
		if (bmp != null && !TextUtils.isEmpty(filePath)) {
			if (mViewPager != null) {
				final int position = mViewPager.getCurrentItem();
				Fragment fragment = mFragmentMap.get(position);
				if (fragment instanceof SelectPathFragment) {
				}
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private class mCommonMsgHandler extends Handler {
		private WeakReference<Context> reference;

		public mCommonMsgHandler(Context context) {
			reference = new WeakReference<Context>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SelectPathActivity activity = (SelectPathActivity) reference.get();
			if (null != activity) {
				switch (msg.what) {
				case MSG_COMMON_CREATEFOLDER_FAILED:
					showToast(R.string.fih_file_browser_error_create_folder_txt);
					break;
				case MSG_CLOUD_UPDATE_THUMBNAIL:
					if (msg.obj != null) {
						CloudThumbObj cloudObj = (CloudThumbObj) msg.obj;
						updateFragmentThumbnail(cloudObj.bitmap,
								cloudObj.filePath, cloudObj.fileid);
					}
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * Payload of MSG_CLOUD_UPDATE_THUMBNAIL; handleMessage reads bitmap, filePath and fileid from
	 * it.
	 */
	class CloudThumbObj {
		String appid;
		long fileid;
		String filePath;
		Bitmap bitmap;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.selectfile_add:

			break;

		default:
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
			// storage permission request
			// there is only one string,so only judge
			// grantResults[0],means is PERMISSION_GRANTED or
			// PERMISSION_DENIED
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.e(TAG,
						"request success: "
								+ Manifest.permission.WRITE_EXTERNAL_STORAGE);
			} else {
				boolean shouldShowRequest = ActivityCompat
						.shouldShowRequestPermissionRationale(mActivity,
								Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (shouldShowRequest) {
					Intent goPermission = new Intent();
					goPermission.setClass(mActivity, Permissions.class);
					String permissionReqList = Manifest.permission.WRITE_EXTERNAL_STORAGE;
					goPermission.putExtra("m_permission_req_list",
							permissionReqList);
					startActivityForResult(goPermission,
							PERMISSIONS_REQUEST_STORAGE_CODE);
				} else {
					Intent goPermission = new Intent();
					goPermission.setClass(mActivity, Permissions.class);
					String permissionReqList = Manifest.permission.WRITE_EXTERNAL_STORAGE;
					goPermission.putExtra("m_permission_req_list",
							permissionReqList);
					startActivityForResult(goPermission,
							PERMISSIONS_REQUEST_STORAGE_CODE);
				}
			}
			break;
		case Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_AGAIN:
			// phone state permission request
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.e(TAG, "request success: " + Manifest.permission.READ_PHONE_STATE);
			} else {
				Intent goPermission = new Intent();
				goPermission.setClass(mActivity, Permissions.class);
				String permissionReqList = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				goPermission.putExtra("m_permission_req_list", permissionReqList);
				startActivityForResult(goPermission,
						PERMISSIONS_REQUEST_STORAGE_CODE);
			}
			break;
		default:
			break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_STORAGE_CODE:
			int storagePermission = ContextCompat.checkSelfPermission(mActivity,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (storagePermission != PackageManager.PERMISSION_GRANTED) {
				finish();
			}
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onOpenTargetPath(int position, String filepath) {
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
		case android.R.id.home:
			// Calls Activity's own onBackPressed, not this class's override, so the home icon, set
			// to the cancel drawable, closes the screen at any folder depth.
			super.onBackPressed();
			break;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	class ActionTabListener implements
			android.app.ActionBar.TabListener {

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

	}

	private ActionTabListener mActionTabListener = new ActionTabListener();

	// fetch type flags
	public final static int FETCH_TYPE_LOCAL = 0x01;
	public final static int FETCH_TYPE_CLOUD = 0x08;

	public final static int FETCH_TYPE_CLOUD_BAIDU = 0x02;
	public final static int FETCH_TYPE_CLOUD_SUGARSYNC = 0x04;

	public final static int FETCH_TYPE_LAN = 0x10;
	/**
	 * 0x1F is the OR of the five flags from 0x01 to 0x10; CLOUD2 (0x20) is outside it and has to
	 * be set on its own.
	 */
	public final static int FETCH_TYPE_ALL = 0x1F;
	/**
	 * getVolumeItems tests this bit to add cloud entries from the main list, with a move keeping
	 * only the current account.
	 */
	public final static int FETCH_TYPE_CLOUD2 = 0x20;// all cloud

	// folder operation types
	public final static int FETCH_FOLDER_UNKNOW = 0;
	/**
	 * These are the values of FRAGMENT_FILE_OPERATION_TYPE_KEY; 1 and 2 also pick the statistics
	 * page and the local/cloud filtering in getVolumeItems.
	 */
	public final static int FETCH_FOLDER_COPY = 1;
	public final static int FETCH_FOLDER_MOVE = 2;
	public final static int FETCH_FOLDER_UPLOAD = 3;
	public final static int FETCH_FOLDER_DOWNLOAD = 4;
	// Cloud login message
	private static final int MSG_CLOUDAGENT_LOGIN_SUCCESS = 1;
	private static final int MSG_CLOUDAGENT_LOGIN_FAILED = 2;
	private static final int MSG_CLOUDAGENT_LOGIN_CANCELED = 3;

	// notify cloudagent
	private static final int MSG_CLOUDAGENT_DISK_UI = 8;
	// LAN message
	private static final int MSG_CLOUDAGENT_LAN_LOGIN_SUCCESS = 5;
	private static final int MSG_CLOUDAGENT_LAN_LOGIN_FAILED = 6;

	private final static int HTTP_REQUEST_ERROR_CODE_NO_THUMBNAIL = 404;
	private List<String> mRegLanCallbacks = new ArrayList<String>();
	/**
	 * Set to FIH_BT_DOWNLOAD_AUTH_TXT in initSelectMode when the caller is a browser package, and
	 * null otherwise.
	 */
	private String mLanAuthAppId = null;

	private String mStrReceivedAppID = "";
}
