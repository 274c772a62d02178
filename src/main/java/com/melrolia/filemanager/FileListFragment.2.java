package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileSortHelper;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.log.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class FileListFragment extends ListGridSwitchFragment{

	private final String TAG = getClass().getSimpleName();
	public enum OptionMenuState {
		NORMAL, SELECTION, PASTE_COPY, PASTE_CUT, PASTE_UPLOAD, PASTE_DOWNLOAD, DISK
	};
	private Activity mActivity;
	private OptionMenuState mOptionMenuState;
	private FileOperator mFileOperator;
	private static FileSortHelper mFileSortHelper;
	private MediaContentObserver mFileContentObserver;
	private FileManagerApp mMyAP;
	private SharedPreferences mSharedPFS;
	private FragmentListener countListener;

	private static String mCurrentPath = null;
	private static String mCurrentPath_ID = null;
	private static String mSdCardPath = null;
	private String mCurFilePath;
	private int mFragmentIndex;
	private int mFragmentType;
	private String mPreAppid;
	private ArrayList<Integer> mIndexList;
	private ArrayList<String> mCheckItemPathList;
	private ArrayList<FihFile> mCheckItemFihFileList;
	private static boolean m_bShowHiden = false;

	private String copyThis;
	private String copyAll;
	private String replaceThis;
	private String replaceAll;
	private String sameItem;
	private Locale mLocale;
	@SuppressLint("HandlerLeak")
	private Handler mUpdateFileListHandler;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle args = getArguments();
		if (args != null) {
			mFragmentIndex = args.getInt("FRAGMENT_INDEX_KEY");
			mFragmentType = args.getInt("FRAGMENT_TYPE_KEY");
			LogTool.d(TAG, "onAttach: mFragmentIndex=" + mFragmentIndex
					+ ", mFragmentType=" + mFragmentType);
		}

		mActivity = activity;
		mMyAP = (FileManagerApp) activity.getApplication();
		// The host activity must implement FragmentListener, or this cast throws
		// ClassCastException.
		FragmentListener listener = (FragmentListener) activity;
		listener.onFragmentAttach(this, mFragmentIndex);

		mLocale = getResources().getConfiguration().locale;
		copyThis = this.getString(R.string.copy_this_item);
		copyAll = this.getString(R.string.copy_all_items);
		replaceThis = this.getString(R.string.replace_this_item);
		replaceAll = this.getString(R.string.replace_all_items);
		sameItem = this.getString(R.string.have_same_items);
		mFileContentObserver = new MediaContentObserver(mUpdateFileListHandler);
		countListener = (FragmentListener) activity;
		// The observer is registered for the current spinner item at attach time and removed in
		// onDetach.
		regContentObserver(SpinnerList.getCurrentSpinnerItem());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		regDataSourceChangedReceiver();
		regNetWorkChangeBroadcastReceiver();
		regTimeChangedReceiver();
		// mCurrentPath is static and shared by every instance. Clearing it here makes
		// onActivityCreated start at the root of the current spinner item.
		mCurrentPath = null;
		LogTool.d(TAG, "onCreate: mCurrentPath=" + mCurrentPath);
	}

	private void clearAdapter() {

		View root = getView();
		if (root != null) {
			LinearLayout emptyFile = (LinearLayout) root
					.findViewById(R.id.empty_filelist);
			TextView empty = (TextView) root.findViewById(R.id.no_sdcard);
			// The favorites source shows a hint for adding items instead of the missing-storage
			// text.
			if (mDataSourceType == StorageType.TYPE_FAVORITE) {
				empty.setText(R.string.fih_favorite_empty_add_tip);
			} else {
				empty.setText(R.string.no_sdcard);
			}
			root.findViewById(R.id.progress).setVisibility(View.GONE);
			ListView list = (ListView) root.findViewById(R.id.list_view);
			// The same empty view is set on both the list and the grid, so it shows whichever mode
			// is active.
			list.setEmptyView(emptyFile);
			GridView grid = (GridView) root.findViewById(R.id.grid_view);
			grid.setEmptyView(emptyFile);
		}
		// This runs even when the view is gone, and it expects an adapter to already be set.
		FilesAdapter adapter = (FilesAdapter) getAdapter();
		adapter.setData(null);
		adapter.notifyDataSetChanged();
	}

	private  void regNetWorkChangeBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver is registered on the application context, so unregistering must go through
		// that same context.
		getActivity().getApplicationContext().registerReceiver(
				NetWorkChangeBroadcastReceiver,
				intentFilter);
	}

	private  void unregNetWorkChangeBroadcastReceiver() {
		getActivity().getApplicationContext().unregisterReceiver(
				NetWorkChangeBroadcastReceiver);
	}
	private BroadcastReceiver mDataSourceMonitor;
	private BroadcastReceiver NetWorkChangeBroadcastReceiver;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			mIndexList = savedInstanceState
					.getIntegerArrayList("SAVED_INDEX");
			mCurrentPath_ID = savedInstanceState
					.getString("SAVED_CUR_PATH_ID");

			ArrayList<String> savedFilesList = savedInstanceState
					.getStringArrayList("SAVED_CHECKID_LIST");
			// A missing or empty bundle list means the selection may have been large, so it is
			// read back from the application object.
			if (savedFilesList == null || savedFilesList.size() == 0) {
				savedFilesList = FileManagerApp.getApp().getCheckItemPathList();
			}
			ArrayList<FihFile> savedFihFilesList = savedInstanceState
					.getParcelableArrayList("SAVED_CHECK_FIHFILES_KEY");
			if (savedFihFilesList == null || savedFihFilesList.size() == 0) {
				savedFihFilesList = FileManagerApp.getApp()
						.getCheckItemFihFileList();
			}
			addList2CheckedList(savedFilesList);
			addList2CheckedFihFileList(savedFihFilesList);


			int optindex = savedInstanceState
					.getInt("SAVED_OPTION_STATE");
			// The state is restored by enum ordinal, so reordering OptionMenuState changes the
			// meaning of saved values. Any ordinal other than NORMAL, SELECTION or PASTE_COPY
			// restores as PASTE_CUT.
			if (optindex == OptionMenuState.NORMAL.ordinal()) {
				mOptionMenuState = OptionMenuState.NORMAL;
			} else if (optindex == OptionMenuState.SELECTION.ordinal()) {
				mOptionMenuState = OptionMenuState.SELECTION;
				// A selection state with nothing checked is not worth restoring, so it falls back
				// to NORMAL.
				if (isSelectedFileListEmpty()) {
					mOptionMenuState = OptionMenuState.NORMAL;
				} else {
					try {
						String root= SpinnerList.getCurrentSpinnerItem().root;
						String savedRoot=savedInstanceState.getString("SAVED_CUR_ROOT");
						// An empty saved root skips the check. A different storage root means the
						// checked items belong to another location, so they are dropped.
						if(!TextUtils.isEmpty(savedRoot)){
							if(!root.equals(savedRoot)){
								mOptionMenuState = OptionMenuState.NORMAL;
								clearCheckedList();
							}
						}
					} catch (Exception e) {
						MyLog.custException(TAG,"",e);
					}
				}
			} else if (optindex == OptionMenuState.PASTE_COPY.ordinal()) {
				mOptionMenuState = OptionMenuState.PASTE_COPY;
			} else {
				mOptionMenuState = OptionMenuState.PASTE_CUT;
			}

			int iFileFlag = savedInstanceState
					.getInt("SAVED_VIEW_MODE");
			if (iFileFlag == ListGridSwitchFragment.ListGridEnum.GRID.ordinal()) {
				setViewMode(ListGridSwitchFragment.ListGridEnum.GRID);
			} else {
				setViewMode(ListGridSwitchFragment.ListGridEnum.LIST);
			}
			mCurFilePath = savedInstanceState
					.getString("SAVED_CUR_FILE");

			mPreAppid = savedInstanceState
					.getString("SAVED_PRE_APPID");
		}
		mFileOperator = new FileOperator(getActivity());
		mFileOperator.setUpdateHandler(mUpdateFileListHandler);

		// The sort helper is static, so the newest instance's sort setting replaces that of any
		// other. With no stored preference, sort method 0 is used.
		mFileSortHelper = new FileSortHelper();
		mSharedPFS = PreferenceManager.getDefaultSharedPreferences(mActivity);
		int iSort = mSharedPFS.getInt(
				"FRAGMENT_FILES_SORT_PREFS_KEY",
				0);
		mFileSortHelper.setSortMethod(iSort);
		try {
			SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
			LogTool.d(TAG, "SpinnerListItem getCurrentSelection="
					+ SpinnerList.getCurrentSelection());
			LogTool.d(TAG, "getCurrentSpinnerItem =" + item.toString());
			setDataSourceType(item.type);
			mSdCardPath = item.root;
			if (mCurrentPath == null) {
				mCurrentPath = item.root;
			}
			// Both sides get a trailing separator so a sibling root with a longer name is not
			// taken as inside the root: "/sdcard1/a" does not start with "/sdcard/", while
			// "/sdcard/a/" does. Cloud items keep their current path even when it lies outside the
			// root.
			if (!(mCurrentPath + File.separator).startsWith(mSdCardPath
					+ File.separator)) {
				// sd:/本地路径变化或/网络路径变化时,直接回到当前位置的根目录
				if (item.type != StorageType.TYPE_CLOUD) {
					mCurrentPath = mSdCardPath;
				}
			}
			if (savedInstanceState != null) {
				savedInstanceState.getString("SAVED_CUR_APPID");
			}
			setPath( mCurrentPath);
			if (mCurrentPath_ID == null) {
				// With no saved path id, this defaults to "/0" plus a separator.
				mCurrentPath_ID= "/0".concat(File.separator);
			}
		} catch (Exception e) {
			MyLog.custException(TAG,"",e);
		}
		m_bShowHiden = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getBoolean("pref_show_hide", false);
		ListAdapter adapter = new FilesAdapter(getActivity());
		LogTool.d(TAG, "onActivityCreated: setPath(mCurrentPath)="
				+ mCurrentPath);
		setPath(mCurrentPath);
		setAdapter(adapter);

		initLoaderProgressDialog();
		initAndOpenCurrentPath(SpinnerList.getCurrentSpinnerItem());
	}

	private void regDataSourceChangedReceiver() {
		IntentFilter filter = new IntentFilter("SPINNER_ITEM_SELECTED_CHANGE");
		// This only receives broadcasts sent through LocalBroadcastManager inside this process.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mDataSourceMonitor, filter);
	}

	private void unregDataSourceChangedReceiver() {
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(mDataSourceMonitor);

	}

	@Override
	public void onResume() {
		super.onResume();
		LogTool.d(TAG, "onResume: mCurrentPath=" + mCurrentPath);

	}

	@Override
	public void onPause() {
		super.onPause();
		LogTool.d(TAG, "onPause: mCurrentPath=" + mCurrentPath);

	}

	@Override
	public void onDestroy() {	
		// This undoes the three registrations made in onCreate, so each receiver is registered
		// exactly once per fragment lifetime.
		unregDataSourceChangedReceiver();
		unregNetWorkChangeBroadcastReceiver();
		unregTimeChangedReceiver();
		setAdapter(null);
		super.onDestroy();
		LogTool.d(TAG, "onDestroy: onDestroy=" + mCurrentPath);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		unregContentObserver();
		FragmentListener listener = (FragmentListener) getActivity();
		listener.onFragmentDetach(this, mFragmentIndex);
		dismissLoaderProgressDialog();
		countListener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putIntegerArrayList("SAVED_INDEX",
				mIndexList);
		outState.putInt("SAVED_OPTION_STATE",
				mOptionMenuState.ordinal());
		outState.putInt("SAVED_VIEW_MODE",
				getListGridMode().ordinal());
		outState.putString("SAVED_CUR_FILE",
				mCurFilePath);
		outState.putString("SAVED_CUR_ROOT",SpinnerList.getCurrentSpinnerItem().root);
		outState.putString("SAVED_CUR_APPID",
				SpinnerList.getCurrentSpinnerItem().appid);
		outState.putString("SAVED_CUR_PATH_ID",
				mCurrentPath_ID);
		outState.putString("SAVED_PRE_APPID", mPreAppid);
		// Large selections go to the application object instead of the bundle
		if (mCheckItemPathList.size() < 200) {
			outState.putStringArrayList("SAVED_CHECKID_LIST", mCheckItemPathList);
		} else {
			FileManagerApp.getApp().setCheckItemPathList(mCheckItemPathList);
		}
		// The file-object list has the same 200-item split as the path list. Restore reads from
		// the application object when the bundle entry is missing or empty.
		if (mCheckItemFihFileList.size() < 200) {
			outState.putParcelableArrayList(
					"SAVED_CHECK_FIHFILES_KEY",
					mCheckItemFihFileList);
		} else {
			FileManagerApp.getApp().setCheckItemFihFileList(
					mCheckItemFihFileList);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public FileOperator getMyFileOperator() {
		return mFileOperator;
	}

	public void setOptionMenuState(OptionMenuState state) {
		// Returning early skips a needless options-menu rebuild. getActivity() is null once the
		// fragment is detached.
		if (mOptionMenuState == state) {
			return;
		}
		mOptionMenuState = state;
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}

	public void initOptionMenuState() {
		// This returns early when the state is already NORMAL, so the menu is not invalidated
		// again.
		if (mOptionMenuState == OptionMenuState.NORMAL) {
			return;
		}
		mOptionMenuState = OptionMenuState.NORMAL;
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}
}
