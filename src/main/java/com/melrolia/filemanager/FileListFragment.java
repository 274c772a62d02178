package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;
import com.melrolia.cloudagent2.shared.feature.ShareLinkInfo;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.myfavorite.StorageSourceDialog;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileSortHelper;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileListFragment extends ListGridSwitchFragment {

	/**
	 * Uses the runtime class name, so subclasses log under their own tag.
	 */
	private final String TAG = getClass().getSimpleName();
	private static final boolean DEBUG = true;

	public static final int FILELIST_MSG_NEWFILENAME_UPDATE = 0;
	public static final int FILELIST_MSG_UPDATE = 1;
	public static final int FILELIST_MSG_SHOW_PROGRESS = 2;
	public static final int FILELIST_MSG_ZIP_FINISH = 3;
	public static final int FILELIST_OPERATOR_COMPRESS = 4;
	public static final int FILELIST_OPERATOR_UNCOMPRESS = 5;
	public static final int FILELIST_MSG_UNCOMPRESS_AGAIN = 6;
	public static final int FILELIST_MSG_CLEAR_OPTION = 7;
	public static final int FILELIST_MSG_MOVE_TO_ORIGINAL_PATH = 8;
	public static final int FIH_FILE_BROWER_LISTFILE_FAIL = 9;
	public static final int FIH_FILE_MSG_FAVORITE_FILELIST_UPDATE = 10;
	public static final int FIH_FILE_MSG_FAVORITE_ADD_FINISH = 11;
	public static final int FIH_FILE_MSG_FAVORITE_REMOVE_FINISH = 12;
	private static final int MSG_POPUPMENU_SHOW_ADD_PLAYLIST = 4353;

	private static final int TYPE_LIST = 0;
	private static final int TYPE_GRID = 1;
	private static final int TYPE_SHORTCUT = 2;

	private static final int ICON_PICK_CONTACT = 0;
	private static final int RINGTONE_PICK_CONTACT = 1;

	public static final int REQUST_MYFAVORITE_SELECT = 3;
	/* Pick Path */
	private static final int REQUST_PICK_PATH = 2;

	private static final int MAX_CHECK_ITEM = 200;

	private Toast mToast;

	private Activity mActivity;

	/**
	 * These fields are static, so every instance of this fragment shares the same sort helper,
	 * path and hidden-file flag.
	 */
	private static FileSortHelper mFileSortHelper;
	private static String mCurrentPath = null;
	private static String mCurrentPath_ID = null;

	private static String mSdCardPath = null;

	private static boolean m_bShowHiden = false;
	public static String mNewFileName = null;
	private FragmentListener countListener;
	String mCurFilter;
	private FileManagerApp mMyAP;

	private final String SAVED_INDEX_ARRAY_KEY = "SAVED_INDEX";
	private final String SAVED_CUR_PATH_KEY = "SAVED_CUR_PATH";
	private final String SAVED_CHECKID_KEY = "SAVED_CHECKID_LIST";
	private final String SAVED_VIEW_MODE = "SAVED_VIEW_MODE";
	private final String SAVED_CUR_FILE_KEY = "SAVED_CUR_FILE";
	private final String SAVED_CUR_APPID_KEY = "SAVED_CUR_APPID";
	private final String SAVED_CUR_PATH_ID_KEY = "SAVED_CUR_PATH_ID";
	private final String SAVED_PRE_APPID_KEY = "SAVED_PRE_APPID";
	private final String SAVED_CHECK_FIHFILES_KEY = "SAVED_CHECK_FIHFILES_KEY";

	private int m_iIndex = 0;
	private ArrayList<Integer> mIndexList = new ArrayList<Integer>();
	private ArrayList<String> mCheckItemPathList = new ArrayList<String>();

	/** Checked file (checkbox selected) list, in FihFile format. */
	private ArrayList<FihFile> mCheckItemFihFileList = new ArrayList<FihFile>();

	protected List<FihFile> mFavoriteFileList;

	private ArrayList<String> mFavoritePathList = new ArrayList<String>();
	private ArrayList<String> mRecentPathList = new ArrayList<String>();

	private File mContextFile = new File("");

	private boolean m_bFilesLoading = false;
	private SharedPreferences mSharedPFS = null;
	private String mCurFilePath = null;
	/** Indicate whether opening/playing cloud file. */
	private boolean isOpeningCloudFile = false;
	private int mFragmentIndex = 0;
	private int mFragmentType = 0;

	private long mOldTime = 0;
	private int mNewFilePosition = -1;
	private FihFile mOldFile = null;
	/**
	 * The flag to indicate whether the current rename operation is a directory.
	 */
	private boolean isRenameFolder = true;
	private String IS_RENAME_FOLDER_KEY = "IS_RENAME_FOLDER_KEY";
	private short fihpageid = 0x83;
	private int mFileListCloudCount = 0;
	private int mFileListLocalCount = 0;
	private Toast mNoPermissionToast = null;
	private String mPreAppid = null;
	private ArrayList<String> mSelectedFileList = new ArrayList<String>();
	public boolean mIsSelectAll = false;

	private StorageSourceDialog mStorageSourceDialog = null;

	private String copyThis = "";
	private String copyAll = "";
	private String replaceThis = "";
	private String replaceAll = "";
	private String sameItem = "";
	/**
	 * The handler to update/refresh the file list, usually called from its
	 * children.
	 */
	@SuppressLint("HandlerLeak")
	private android.os.Handler mUpdateFileListHandler = new android.os.Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(android.os.Message msg) {
			// Menu state is refreshed only when this fragment is the top view. The cast requires
			// the host activity to be a FileManagerMain.
			if ((getActivity() != null)
					&& (((FileManagerMain) getActivity())
							.isFragmentTopView(FileListFragment.this))) {
				FileListFragment.this.changeMenuState();
			}
			switch (msg.what) {
			case FILELIST_MSG_UPDATE:
				// Messages are processed on the handler's thread in arrival order, so a ZIP_FINISH
				// reload runs after any earlier queued update.
				FileListResetLoader();
				break;
			case FILELIST_MSG_NEWFILENAME_UPDATE:
				if (msg.obj != null) {
					mNewFileName = msg.obj.toString();
				}
				doCancel();
				break;

			case FILELIST_MSG_SHOW_PROGRESS:
				showLoaderProgressDialog();
				break;
			case FILELIST_MSG_ZIP_FINISH:
				if (msg.obj != null) {
					// The new name is stored before the reload so the reloaded list can find the
					// new file.
					mNewFileName = msg.obj.toString();
				}
				FileListResetLoader();
				doCancel();
				break;
			case FILELIST_MSG_CLEAR_OPTION:
				doCancel();
				break;
			case FIH_FILE_MSG_FAVORITE_FILELIST_UPDATE:
				doCancel();
				setOptionMenuState(OptionMenuState.NORMAL);
				notifyAdapterChange(); // highlight
				FileListResetLoader();
				break;
			case FILELIST_MSG_UNCOMPRESS_AGAIN:
				// Retries the unzip on the last archive path; when the path is null or the file is
				// gone, only the list is reloaded.
				if (mCurFilePath != null) {
					File zipFile = new File(mCurFilePath);
					if (zipFile.exists()) {
						doUnzip(zipFile);
					} else {
						FileListResetLoader();
					}
				} else {
					FileListResetLoader();
				}
				break;
			case FILELIST_MSG_MOVE_TO_ORIGINAL_PATH:
				Toast.makeText(getActivity(),
						R.string.fih_file_browser_error_move_to_org,
						Toast.LENGTH_SHORT).show();
				break;
			case FIH_FILE_BROWER_LISTFILE_FAIL:
				showToast(R.string.fih_file_browser_listfile_fail,
						Toast.LENGTH_SHORT);
				break;
			// Debounce: each 8704 drops any pending 2201 and posts a new one 1000 ms later, so a
			// burst of 8704 messages ends in a single 2201 one second after the last of them.
			case 8704:
				removeMessages(2201);
				sendEmptyMessageDelayed(2201,
						1000);
				break;
			case 4097:
				doCancel();
				setOptionMenuState(OptionMenuState.NORMAL);
				notifyAdapterChange(); // highlight
				FileListResetLoader();
				break;
			case 2201:
				LogTool.d(TAG, "MSG_MEDIA_CONTENT_CHANGED_FINISH");
				// Reloads only in NORMAL state, so a content change does not reload the list while
				// a selection or paste is in progress.
				if (mOptionMenuState == OptionMenuState.NORMAL) {
					FileListResetLoader();
				}
				break;
			case 8728:
				showPasteModeDialog();
				break;
			case 4098:
				if (getActivity() != null) {
					clearSelection();
					setOptionMenuState(OptionMenuState.NORMAL);
					notifyAdapterChange(); // highlight
					onItemSelectedChange();
					changeMenuState();
				}
				break;
			case 4100:
				if (getActivity() != null) {
					clearSelection();
					setOptionMenuState(OptionMenuState.NORMAL);
					notifyAdapterChange(); // highlight
					onItemSelectedChange();
					changeMenuState();
				}
				break;
			case 8707:
				showToast(R.string.fih_file_browser_move_fail, Toast.LENGTH_SHORT);
				break;
			case 8708:
				showToast(R.string.fih_file_browser_move_success, Toast.LENGTH_SHORT);
				break;
			case 8709:
				showToast(R.string.fih_file_browser_copy_upload, Toast.LENGTH_LONG);
				break;
				
			case 4099:
					// With no checked items, only the single context file is deleted, by its id;
					// otherwise every checked id is.
					if (isSelectedFileListEmpty()) {
						if (mFihFile != null) {
							ArrayList<String> delList = new ArrayList<String>();
							delList.add(String.valueOf(mFihFile.mID));
							doCloudDelete(delList);
						}
					} else {
						ArrayList<String> delList = new ArrayList<String>(getCheckedList());
						doCloudDelete(delList);
					}
				
				break;

			case 4103:
				FileListResetLoader();
				break;

			case 4101:
				dismissLoaderProgressDialog();
				FileListResetLoader();
				break;

			case 8736:
				showToast(R.string.fih_file_compress_file_exsit_txt, Toast.LENGTH_SHORT);
				break;
			
			default:
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private android.os.Handler mSortHandler = new android.os.Handler() {
		public void handleMessage(android.os.Message msg) {
			// msg.what is the sort method id. A request for the sort already in use does nothing;
			// otherwise the new sort is saved to preferences first, then applied to the current
			// list and reported.
			if (msg.what != mFileSortHelper.getSortMethodType()) {
				if (mSharedPFS != null) {
					SharedPreferences.Editor editor = mSharedPFS.edit();
					editor.putInt("FRAGMENT_FILES_SORT_PREFS_KEY", msg.what);
					editor.commit();
				}
				mFileSortHelper.setSortMethod(msg.what);
				sortCurrentList(mFileSortHelper);
				Statistics.eventStatistics(
						getActivity(),
						R.id.sort,
						fihpageid,
						msg.what);
			}
		}
	};	

	@SuppressLint("HandlerLeak")
	private android.os.Handler mSelectHandler = new android.os.Handler() {
		public void handleMessage(android.os.Message msg) {
			// msg.what is passed on as the volume id of the favorite picker.
			if (getActivity() != null) {
				int id = msg.what;
				Intent intent = new Intent();
				intent.setAction("com.melrolia.action.MYFAVORITE_SELECT");
				intent.setDataAndType(null, "*/*");
				intent.putExtra("com.melrolia.extra.MYFAVORITE_ALLOW_MULTIPLE", true);
				intent.putExtra("com.melrolia.extra.MYFAVORITE_VOLUME_ID", id);
				startActivityForResult(intent, REQUST_MYFAVORITE_SELECT);
			} else {
				Log.d(TAG, "Fragment " + this + " not attached to Activity");
			}
		}
	};

	private Handler mShowAddPlayListHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (getActivity() != null) {
				android.widget.PopupMenu popup = ((FileManagerMain) getActivity())
						.getPopup();
				if (popup != null) {
					Menu menu = popup.getMenu();
					if (menu != null) {
						MenuItem menu_add_playlist = menu
								.findItem(R.id.add_playlist);
						if (menu_add_playlist != null) {
							menu_add_playlist.setVisible(true);
						}
					}
				}
			}
		};
	};

	private android.widget.PopupMenu setAudioPopup;
	private SpinnerListItem mPasteFromSpinner;
	private SpinnerListItem mPasteToSpinner;
	private Intent mPasteIntent;
	private WeakReference<Activity> mRefActivity;
	private long mFileID;
	private String mFileName;
	private FihFile mFihFile;
	private ProgressDialog mFileLoaderPrgDialog;

	// operation on current datasource
	private FileOperator mFileOperator = null;

	private Locale mLocale;

	// registered contentprovider's observer
	private MediaContentObserver mFileContentObserver;

	private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogTool.d(TAG, "mDataSourceMonitor");
			if (getActivity() == null) {
				LogTool.e(TAG,
						"FileListFragment has been destroyed when received DataSource Broadcast!!");
				return;
			}
			// The adapter is cleared before the new source opens, so entries from the old source
			// are never shown under it.
			clearAdapter();
			// Notice: please always init current datasource before
			// initAndOpenCurrentPath
			SpinnerListItem fetchSpinner = null;

			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				int spinnerPos = bundle
						.getInt("SPINNERLIST_CUR_POSITION");
				// Bundle.getInt returns 0 for a missing key, so a bundle without
				// SPINNERLIST_CUR_POSITION opens spinner item 0 (when the list is not empty); only
				// an out-of-range position or a null bundle falls back to the current item.
				if (spinnerPos >= 0 && spinnerPos < SpinnerList.getCount()) {
					fetchSpinner = SpinnerList.getSpinnerListItem(spinnerPos);
				} else {
					fetchSpinner = SpinnerList.getCurrentSpinnerItem();
				}
			} else {
				fetchSpinner = SpinnerList.getCurrentSpinnerItem();
			}

			initAndOpenCurrentPath(fetchSpinner);
		}
	};

	Dialog chooser_cloud = null;

	private BroadcastReceiver NetWorkChangeBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = null;
			boolean isConnected = false;
			if (connectivityManager != null) {
				NetworkInfo[] networkinfos = connectivityManager
						.getAllNetworkInfo();
				// One interface in CONNECTED state is enough to count as online. The cloud chooser
				// is closed, with a toast, only when it is showing and none is connected.
				for (int i = 0; i < networkinfos.length; i++) {
					networkinfo = networkinfos[i];
					NetworkInfo.State nwState = networkinfo.getState();
					if (NetworkInfo.State.CONNECTED == nwState) {
						isConnected = true;
						break;
					}
				}
			}
			if (!isConnected) {
				if (chooser_cloud != null && chooser_cloud.isShowing()) {
					chooser_cloud.dismiss();
					ToastUtil.showToast(getActivity(),
							R.string.no_network_connection);
				}
			}

		}
	};

	public Handler getHandler() {
		return mUpdateFileListHandler;
	}

	/**
	 * show different pastemode dialog
	 */
	private void showPasteModeDialog() {
		// The order fixes the radio indices: 0 copyThis, 1 copyAll, 2 replaceThis, 3 replaceAll.
		// The replace check below depends on 2 and 3.
		String[] list = { copyThis, copyAll, replaceThis, replaceAll };
		// Constants.PausePosition must be a valid index into mSelectedFileList, or get() throws.
		final File fromfile = new File(
				mSelectedFileList.get(Constants.PausePosition));
		final String name = fromfile.getName();
		RadioButtonDialog dialog = new RadioButtonDialog(mActivity);
		String message = getResources().getString(R.string.have_same_items)
				+ "\n" + name;
		dialog.addDialog(list, 0, message);
		dialog.setOnRadioButtonClickListener(new RadioButtonDialog.radioButtonClickListener() {

			@Override
			public void onClickRadioButton(int whichRadioButton) {
				Constants.PASTE_MODE = whichRadioButton;
				// replace this / replace all
				if (whichRadioButton == 2
						|| whichRadioButton == 3) {
					String toPath = mPasteIntent
							.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
					Log.d(TAG, "fromfile=" + fromfile.getPath() + " toPath="
							+ toPath + " name=" + name);
					// Replacing an item with itself is allowed. A source lying under the item it
					// would replace is refused: toPath "/s" with source "/s/docs/docs" gives
					// target "/s/docs", and replacing it would delete the source's own parent.
					if (!fromfile.getPath().equals(
							toPath + File.separator + name)) {
						if (fromfile.getPath().startsWith(
								toPath + File.separator + name)) {
							Toast.makeText(mActivity,
									R.string.fih_file_browser_error_replace_parent_folder,
									Toast.LENGTH_SHORT).show();
							// This reset (mode -1, position 0, empty list) is repeated on cancel
							// and on the back key, so every way out of the dialog leaves no paste
							// pending.
							Constants.PASTE_MODE = -1;
							Constants.PausePosition = 0;
							mSelectedFileList.clear();
							return;
						}
					}
				}
				// The destination is the spinner current at click time, not when the dialog was
				// opened.
				mPasteToSpinner = SpinnerList.getCurrentSpinnerItem();
				doNewPaste(mPasteIntent, mPasteFromSpinner, mPasteToSpinner,
						mSelectedFileList);
			}

		});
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
				if(keyCode == KeyEvent.KEYCODE_BACK){
					Constants.PASTE_MODE = -1;
					Constants.PausePosition = 0;
					mSelectedFileList.clear();
				}
				// Returning false lets the dialog's default back handling continue, so the dialog
				// is still cancelled.
				return false;
			}
		});
	}

	private android.os.Handler shareLinkHandler = new android.os.Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// The progress dialog is closed before any result is handled, whether the result is a
			// success or a failure.
			Utils.DismissMyDialog(mFileLoaderPrgDialog);
			switch (msg.what) {
			case 8726:
				// For 8726, msg.obj must be a ShareLinkInfo.
				ShareLinkInfo shareLinkInfo = (ShareLinkInfo) msg.obj;
				showShareDialog(shareLinkInfo.getShareLink());
				break;
			case 8727:
				ToastUtil.showToast(mActivity, R.string.share_link_fail);
				break;
			}
		}
	};

	public enum OptionMenuState {
		NORMAL, SELECTION, PASTE_COPY, PASTE_CUT, PASTE_UPLOAD, PASTE_DOWNLOAD, DISK;
	}

	
	private OptionMenuState mOptionMenuState = OptionMenuState.NORMAL;

	private CopyState mCopyState = CopyState.NORMAL;

	private BroadcastReceiver mTimeChangeMonitor = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String fetchPath = null;
			forceShowLoaderProgressDialog();
			SpinnerListItem tmpSpinnerItem = SpinnerList.getCurrentSpinnerItem();
			// Only local and favorite sources are refreshed. A favorite source is fetched with the
			// path "#" instead of a folder.
			switch (SpinnerList.getCurrentSpinnerItemType()) {
			case TYPE_LOCAL:
				fetchPath = mCurrentPath;
				break;
			case TYPE_FAVORITE:
				fetchPath = "#";
				break;
			default:
				return;
			}
			// The serial executor runs refreshes one at a time in the order they are posted, so
			// bursts of time changes cannot overlap.
			new LocalRefreshTask(tmpSpinnerItem, getActivity()).executeOnExecutor(
					AsyncTask.SERIAL_EXECUTOR, fetchPath);
		}
		
	};

}
