/*
 * Shows the entries of the storage item currently chosen in SpinnerList and keeps a checked
 * selection that the menu actions work on. A listing starts in beginRefreshTask or doRefresh,
 * which queue a LocalRefreshTask on the serial executor. The task reads a directory, or the
 * favorites table when given "#", and hands the rows to endRefreshTask on the UI thread, which
 * fills FilesAdapter, sorts it, drops checked keys that are no longer listed and restores the
 * saved scroll position. The selection is held in a key list and a FihFile list kept in step, plus
 * favorite ids for favorites, and every change ends in onItemSelectedChange and changeMenuState.
 * Dialogs, worker threads and observers report back through mUpdateFileListHandler messages, which
 * mostly reset the selection and reload. Receivers and the content observer are registered in
 * onAttach and onCreate and released in onDestroy and onDetach.
 */
package com.melrolia.filemanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.feature.ShareLinkInfo;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SelectPathSpinnerList;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.filescanner.FileDataBase;
import com.melrolia.filemanager.myfavorite.FavoriteClient;
import com.melrolia.filemanager.myfavorite.FavoriteItem;
import com.melrolia.filemanager.myfavorite.ShowRemoveFavoriteDialog;
import com.melrolia.filemanager.myfavorite.StorageSourceDialog;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.provider.FrequenceDBUtil;
import com.melrolia.filemanager.util.AppInfo;
import com.melrolia.filemanager.util.AppTwinsUtils;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileSortHelper;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.MimeTypeResource;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.filemanager.widget.CustomDialog;
import com.melrolia.filemanager.widget.FloatingActionButton;
import com.melrolia.lanclient.LanDeviceUtil;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;
import com.melrolia.zip.ZipHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Fragment that lists files for the current storage item and runs the option-menu actions on the
 * checked items. It works on local storage and on favorites, where each favorite entry points at
 * its own target storage item.
 *
 * File list fragment that runs rename, zip, unzip, select-all and cloud download from the list.
 * Results reach the UI through mUpdateFileListHandler or a reload.
 *
 * Lists the files of the storage picked in the spinner (local, favorite or cloud ids) and runs
 * paste, delete, hidden-file toggling and list refreshes for it.
 *
 * Lists files for the current spinner source, either local paths or favorites, in list or grid
 * mode. It tracks a selection and a menu state that decides which controls each row shows.
 */
public class FileListFragment extends ListGridSwitchFragment {

	/**
	 * Uses the runtime class name, so subclasses log under their own tag.
	 * Taken from the runtime class, so a subclass logs under its own name.
	 * The runtime class name is used, so subclasses log under their own name.
	 */
	private final String TAG = getClass().getSimpleName();
	private static final boolean DEBUG = true;

	/**
	 * These codes are the what values that mUpdateFileListHandler switches on. FileOperator, the
	 * favorite add and remove threads, and the delete and remove-favorite dialogs are handed that
	 * handler and post them. A value with no matching case below only gets the menu refresh that
	 * runs before the switch.
	 */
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
	/**
	 * Sent by the audio-scan threads started from initPopupMenu and initOptionMenu.
	 * mShowAddPlayListHandler never looks at the what value, so any message it receives reveals
	 * the add_playlist item of the host's popup menu.
	 */
	private static final int MSG_POPUPMENU_SHOW_ADD_PLAYLIST = 4353;

	private static final int TYPE_LIST = 0;
	private static final int TYPE_GRID = 1;
	private static final int TYPE_SHORTCUT = 2;

	/**
	 * onActivityResult matches these request codes as the literals 0 and 1. Code 0 goes to
	 * pickContanct, and code 1, which the set_contact action starts its chooser with, goes to the
	 * contact-ringtone step that needs WRITE_CONTACTS.
	 */
	private static final int ICON_PICK_CONTACT = 0;
	private static final int RINGTONE_PICK_CONTACT = 1;

	/**
	 * Request code of the favorite multi-select picker started by mSelectHandler; onActivityResult
	 * handles the literal 3 by reloading the favorites list when the picker returns RESULT_OK, and
	 * ignores any other result.
	 */
	public static final int REQUST_MYFAVORITE_SELECT = 3;
	/* Pick Path */
	private static final int REQUST_PICK_PATH = 2;

	/**
	 * onSaveInstanceState and onActivityCreated apply the same limit as a literal 200: a selection
	 * of fewer entries travels in the saved Bundle, a larger one is parked in FileManagerApp and
	 * read back from there when the Bundle entry is missing.
	 */
	private static final int MAX_CHECK_ITEM = 200;

	/**
	 * Kept so showToast(String) can change the text of the toast already created instead of
	 * creating a new toast per call.
	 */
	private Toast mToast;

	/**
	 * Set in onAttach and not cleared in onDetach, so dialog callbacks and the keyboard, vibrator
	 * and reflection helpers that run later still have a Context to use.
	 */
	private Activity mActivity;

	/**
	 * These fields are static, so every instance of this fragment shares the same sort helper,
	 * path and hidden-file flag.
	 * These fields are static, so every instance of this fragment shares one current path, sort
	 * helper and hidden-file flag.
	 */
	private static FileSortHelper mFileSortHelper;
    /**
     * Static, so the path and the hidden-files flag are shared by all instances and outlive any
     * single fragment.
     * These fields are static, so every instance of this fragment shares the current path, its ID
     * and the SD card path.
     * This is static, so every instance and the static getter share one current path. It starts
     * out null.
     * These paths are static, so they are shared by every instance and outlive a recreated
     * fragment. A later open resumes from the last path unless an intent overrides it.
     * Static, so every instance shares one current path. doRefresh reads it when refreshing a
     * local source.
     */
    private static String mCurrentPath = null; // mCurrentPath is used for
    // recording directory location
	private static String mCurrentPath_ID = null;

	/**
	 * Root of the storage item being shown. onActivityCreated, initAndOpenCurrentPath and
	 * openFavoriteDirectory set it from the item's root, and onBackPressed stops walking up once
	 * mCurrentPath equals it and hands the back key to the host.
	 */
	private static String mSdCardPath = null;

	/**
	 * Read by the static FileShowFilter, which has no fragment instance, so the flag has to be
	 * static. It is loaded from the pref_show_hide preference in onActivityCreated and flipped
	 * together with that preference in doShowHide.
	 */
	private static boolean m_bShowHiden = false;
	/**
	 * Name of an entry just created in the current folder. endRefreshTask looks for a row with
	 * this name, scrolls to it and sets this back to null, so it only affects the next completed
	 * refresh that finds it.
	 */
	public static String mNewFileName = null;
	/**
	 * The host activity as a FragmentListener. It receives the checked and total counts from
	 * onItemSelectedChange and the opened path from openFavoriteDirectory; onDetach nulls it, and
	 * onItemSelectedChange checks for null before reporting.
	 */
	private FragmentListener countListener;
	String mCurFilter;
	/**
	 * Application object; the list and grid rows read cached thumbnails from its memory cache, and
	 * addShortcut reads the bitmap cache for image icons.
	 */
	private FileManagerApp mMyAP;

	/**
	 * The save and restore code below writes these key strings as literals rather than through
	 * these constants, so a key renamed here must be renamed at each literal use as well.
	 */
	private final String SAVED_INDEX_ARRAY_KEY = "SAVED_INDEX";
	private final String SAVED_CUR_PATH_KEY = "SAVED_CUR_PATH";
	private final String SAVED_CHECKID_KEY = "SAVED_CHECKID_LIST";
	private final String SAVED_VIEW_MODE = "SAVED_VIEW_MODE";
	private final String SAVED_CUR_FILE_KEY = "SAVED_CUR_FILE";
	private final String SAVED_CUR_APPID_KEY = "SAVED_CUR_APPID";
	private final String SAVED_CUR_PATH_ID_KEY = "SAVED_CUR_PATH_ID";
	private final String SAVED_PRE_APPID_KEY = "SAVED_PRE_APPID";
	private final String SAVED_CHECK_FIHFILES_KEY = "SAVED_CHECK_FIHFILES_KEY";

	/**
	 * Scroll position to restore after the next refresh. endRefreshTask passes it to setPosition,
	 * indexChanged keeps it current, and folder navigation replaces it with a value popped from
	 * mIndexList or with 0.
	 */
	private int m_iIndex = 0;
	/**
	 * Stack of scroll positions, one per folder level entered. onListItemClick pushes the clicked
	 * row's position before opening a folder, onBackPressed pops the last one, and onPathChanged
	 * trims the stack to the level of a path reached another way. The stack is saved and restored
	 * with the instance state.
	 */
	private ArrayList<Integer> mIndexList = new ArrayList<Integer>();
	// added for tracing selected item.
	private ArrayList<String> mCheckItemPathList = new ArrayList<String>();

	/** Checked file (checkbox selected) list, in FihFile format. */
	private ArrayList<FihFile> mCheckItemFihFileList = new ArrayList<FihFile>();

	/**
	 * Last list of favorite rows loaded; LocalRefreshTask assigns it on its background thread
	 * before handing the same list to endRefreshTask.
	 */
	protected List<FihFile> mFavoriteFileList;

	/**
	 * For a favorites source, the mFID value of each checked favorite, found in the favorites
	 * database from the row's key. Compress, delete, move, paste, share and playlist actions pass
	 * this list instead of the key list when the source is favorites.
	 */
	private ArrayList<String> mFavoritePathList = new ArrayList<String>();
	private ArrayList<String> mRecentPathList = new ArrayList<String>();

	/**
	 * File of the single checked entry, refreshed at the start of the option handlers when exactly
	 * one entry is checked. Rename, wallpaper, ringtone, alarm, contact, detail and share use it
	 * as the target, and doCancel does not reset it.
	 */
	private File mContextFile = new File("");

	/**
	 * True from the moment a refresh is queued until dismissLoaderProgressDialog runs. While it is
	 * set, showLoaderProgressDialog may show the wait dialog and onBackPressed swallows the back
	 * key without leaving the folder.
	 */
	private boolean m_bFilesLoading = false;
	private SharedPreferences mSharedPFS = null;
	/**
	 * Absolute path of the single checked entry, saved across recreation. The
	 * FILELIST_MSG_UNCOMPRESS_AGAIN message runs doUnzip again on this path.
	 */
	private String mCurFilePath = null;
	/** Indicate whether opening/playing cloud file. */
	private boolean isOpeningCloudFile = false;
	/**
	 * Index read from the FRAGMENT_INDEX_KEY argument and reported to the host in onFragmentAttach
	 * and onFragmentDetach.
	 */
	private int mFragmentIndex = 0;
	private int mFragmentType = 0;

	/**
	 * Time and entry of the last accepted click, used by onListItemClick and OnItemLongClick to
	 * drop a second click on the same entry within 500 ms. For example, taps at 1000 ms and 1300
	 * ms on one folder open it once, while a tap at 1600 ms opens it again.
	 */
	private long mOldTime = 0;
	// help to insert a new file into list view
	private int mNewFilePosition = -1;
	private FihFile mOldFile = null;
	/**
	 * The flag to indicate whether the current rename operation is a directory.
	 */
	private boolean isRenameFolder = true;
	private String IS_RENAME_FOLDER_KEY = "IS_RENAME_FOLDER_KEY";
	/**
	 * Page id passed to Statistics.eventStatistics for the sort and view-mode events.
	 */
	private short fihpageid = 0x83;
	private int mFileListCloudCount = 0;
	/**
	 * Number of entries in the last successful local listing; getFileListCount reports it as the
	 * total that the selection counter compares against.
	 */
	private int mFileListLocalCount = 0;
	private Toast mNoPermissionToast = null;
	private String mPreAppid = null;
	/**
	 * Snapshot of the keys being pasted, taken when the destination picker returns.
	 * showPasteModeDialog reads the conflicting entry at Constants.PausePosition from it, and
	 * every cancel path clears it together with PASTE_MODE and PausePosition.
	 */
	private ArrayList<String> mSelectedFileList = new ArrayList<String>();
	/**
	 * Every removal or clear sets this false.
	 * Set to true by doSelectAll.
	 */
	public boolean mIsSelectAll = false;

	/**
	 * Storage picker opened from the floating button on a favorites page; initAndOpenCurrentPath
	 * dismisses it once a storage item is opened while this fragment is visible.
	 */
	private StorageSourceDialog mStorageSourceDialog = null;

	/**
	 * Radio labels and message text for the paste conflict dialog, loaded in onAttach because
	 * getString needs the fragment attached to its host.
	 */
	private String copyThis = "";
	private String copyAll = "";
	private String replaceThis = "";
	private String replaceAll = "";
	private String sameItem = "";
	/**
	 * The handler to update/refresh the file list, usually called from its
	 * children.
	 * Passed to the favorite add and remove threads started from this fragment.
	 * Handle the file operation (refresh UI)
	 */
	@SuppressLint("HandlerLeak")
	private android.os.Handler mUpdateFileListHandler = new android.os.Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(android.os.Message msg) {
			// Every message first refreshes the menu state, but only while this fragment is the
			// host's top view; the cast means the host must be FileManagerMain.
			if ((getActivity() != null)
					&& (((FileManagerMain) getActivity())
							.isFragmentTopView(FileListFragment.this))) {
				FileListFragment.this.changeMenuState();
			}
			switch (msg.what) {
			// A plain reload; FileListResetLoader does nothing while the fragment is not visible.
			case FILELIST_MSG_UPDATE:
				FileListResetLoader();
				break;
			// The name is stored for a later refresh to scroll to, and the selection is dropped;
			// no reload starts here, so the list only moves when the next refresh completes.
			case FILELIST_MSG_NEWFILENAME_UPDATE:
				if (msg.obj != null) {
					mNewFileName = msg.obj.toString();
				}
				doCancel();
				break;

			// Posted by showLoaderProgressDialogThread. showLoaderProgressDialog only shows the
			// dialog while loading is still flagged, so a refresh that has already ended is not
			// covered by a late dialog.
			case FILELIST_MSG_SHOW_PROGRESS:
				showLoaderProgressDialog();
				break;
			// The name is stored before the reload starts, so the refresh begun here finds the new
			// archive and scrolls to it; doCancel then drops the selection that was compressed.
			case FILELIST_MSG_ZIP_FINISH:
				if (msg.obj != null) {
					mNewFileName = msg.obj.toString();
				}
				FileListResetLoader();
				doCancel();
				break;
			// Sent after a multi-share chooser returns and after a download request, to leave
			// selection mode.
			case FILELIST_MSG_CLEAR_OPTION:
				doCancel();
				break;
			// Favorites changed: leave selection and paste states, redraw the rows, then reload
			// the favorites list.
			case FIH_FILE_MSG_FAVORITE_FILELIST_UPDATE:
				doCancel();
				setOptionMenuState(OptionMenuState.NORMAL);
				notifyAdapterChange(); // highlight
				FileListResetLoader();
				break;
			// Runs doUnzip again on the file kept in mCurFilePath; if the path is null or the file
			// no longer exists, the list is only reloaded.
			case FILELIST_MSG_UNCOMPRESS_AGAIN:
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
			// Only shows a toast; the list and the selection stay as they are.
			case FILELIST_MSG_MOVE_TO_ORIGINAL_PATH:
				Toast.makeText(getActivity(),
						R.string.fih_file_browser_error_move_to_org,
						Toast.LENGTH_SHORT).show();
				break;
			case FIH_FILE_BROWER_LISTFILE_FAIL:
				showToast(R.string.fih_file_browser_listfile_fail,
						Toast.LENGTH_SHORT);
				break;
			// Debounce: each 8704 removes any pending 2201 and schedules a new one 1000 ms later.
			// A burst of 8704 messages arriving 200 ms apart therefore ends in a single 2201 one
			// second after the last of them.
			case 8704:
				removeMessages(2201);
				sendEmptyMessageDelayed(2201,
						1000);
				break;
			// After a delete completes: the selection is cleared, the state returns to NORMAL, the
			// rows are redrawn and the folder reloads.
			case Constants.FRAGMENT_MSG_DELETE_FINISH:
				doCancel();
				setOptionMenuState(OptionMenuState.NORMAL);
				notifyAdapterChange(); // highlight
				FileListResetLoader();
				break;
			// The delayed reload is skipped unless the state is NORMAL, so an open selection or a
			// paste in progress keeps the rows the user is working on.
			case 2201:
				LogTool.d(TAG, "MSG_MEDIA_CONTENT_CHANGED_FINISH");
				if (mOptionMenuState == OptionMenuState.NORMAL) {
					FileListResetLoader();
				}
				break;
			// A pasted entry already exists at the destination; the dialog asks how to resolve it
			// and continues the paste with the chosen mode.
			case Constants.MSG_PASTE_SAME_FILE:
				showPasteModeDialog();
				break;
			// The user backed out of the delete confirmation: the selection is dropped, the rows
			// redraw without checks and the counter and menus are told.
			case Constants.FRAGMENT_MSG_LOCAL_DELETE_CONFIRM_CANCEL:
				if (getActivity() != null) {
					clearSelection();
					setOptionMenuState(OptionMenuState.NORMAL);
					notifyAdapterChange(); // highlight
					onItemSelectedChange();
					changeMenuState();
				}
				break;
			// Same steps as the local cancel case.
			case Constants.FRAGMENT_MSG_CLOUD_DELETE_CONFIRM_CANCEL:
				if (getActivity() != null) {
					clearSelection();
					setOptionMenuState(OptionMenuState.NORMAL);
					notifyAdapterChange(); // highlight
					onItemSelectedChange();
					changeMenuState();
				}
				break;
			// Move result toasts and the copy notice; showToast(int, int) shows nothing while
			// detached.
			case Constants.MSG_SHOW_MOVE_FAIL_TOAST:
				showToast(R.string.fih_file_browser_move_fail, Toast.LENGTH_SHORT);
				break;
			case Constants.MSG_SHOW_MOVE_SUCCESS_TOAST:
				showToast(R.string.fih_file_browser_move_success, Toast.LENGTH_SHORT);
				break;
			case Constants.MSG_SHOW_COPYING_TOAST:
				showToast(R.string.fih_file_browser_copy_upload, Toast.LENGTH_LONG);
				break;
				
			// With nothing checked, the entry in mFihFile is deleted by its mID; otherwise the
			// checked keys are copied, so later selection changes do not alter the list handed to
			// doCloudDelete.
			case Constants.FRAGMENT_MSG_CLOUD_DELETE_CONFIRM_OK:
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

			// Paste finished; only a reload is needed, since the selection was cleared when the
			// destination was picked.
			case Constants.FRAGMENT_MSG_PASTE_FINISH:
				FileListResetLoader();
				break;

			case Constants.FRAGMENT_MSG_CLOUD_CREATEFOLDER_FINISH:
				dismissLoaderProgressDialog();
				FileListResetLoader();
				break;

			case Constants.MSG_SHOW_HAVE_SAME_FILE_TOAST:
				showToast(R.string.fih_file_compress_file_exsit_txt, Toast.LENGTH_SHORT);
				break;
			
			default:
				break;
			}
		}
	};

	/**
	 * Receives the choice from the SortDialog opened in doSort, with the sort method in msg.what.
	 * A choice equal to the current method does nothing; any other is saved under
	 * FRAGMENT_FILES_SORT_PREFS_KEY, applied to the shared helper, used to resort the shown rows
	 * without reloading them, and recorded as a sort event.
	 */
	@SuppressLint("HandlerLeak")
	private android.os.Handler mSortHandler = new android.os.Handler() {
		public void handleMessage(android.os.Message msg) {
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

	/**
	 * Handles the storage item chosen in the picker opened by showStorageSourceDialog: msg.what
	 * becomes the volume id extra of the multi-select favorite picker, whose OK result reloads the
	 * list under REQUST_MYFAVORITE_SELECT.
	 */
	@SuppressLint("HandlerLeak")
	private android.os.Handler mSelectHandler = new android.os.Handler() {
		public void handleMessage(android.os.Message msg) {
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

	/**
	 * Reveals the add_playlist entry of the host's popup menu; the audio scans post here so the
	 * change runs on the thread this handler belongs to rather than on the scan thread.
	 */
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

	/**
	 * Built on the first set_audio request and reused afterwards; its item clicks run back through
	 * myOptionsItemSelected.
	 */
	private android.widget.PopupMenu setAudioPopup;
	/**
	 * Paste arguments kept between the destination picker's result and the conflict dialog, which
	 * calls doNewPaste with them once the user picks a mode.
	 */
	private SpinnerListItem mPasteFromSpinner;
	private SpinnerListItem mPasteToSpinner;
	private Intent mPasteIntent;
	private WeakReference<Activity> mRefActivity;
	/**
	 * Data of the single checked entry, copied at the start of the option handlers when exactly
	 * one entry is checked, and taken from a clicked or long-pressed entry while nothing is
	 * checked.
	 */
	private long mFileID;
	private String mFileName;
	private FihFile mFihFile;
	/**
	 * Shared wait dialog, created by initLoaderProgressDialog during onActivityCreated; the show
	 * helpers check it for null.
	 */
	private ProgressDialog mFileLoaderPrgDialog;

	// operation on current datasource
	private FileOperator mFileOperator = null;

	/**
	 * Locale captured in onAttach and applied to the sort helper before every sort, so name
	 * ordering follows it.
	 */
	private Locale mLocale;

	// registered contentprovider's observer
	private MediaContentObserver mFileContentObserver;

	/**
	 * Reacts to the local SPINNER_ITEM_SELECTED_CHANGE broadcast registered in onCreate by
	 * emptying the rows and opening the storage item that was chosen.
	 */
	private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogTool.d(TAG, "mDataSourceMonitor");
			if (getActivity() == null) {
				LogTool.e(TAG,
						"FileListFragment has been destroyed when received DataSource Broadcast!!");
				return;
			}
			// The rows are emptied first, so the old storage's entries are not shown while the new
			// one loads.
			clearAdapter();
			// Notice: please always init current datasource before
			// initAndOpenCurrentPath
			SpinnerListItem fetchSpinner = null;

			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// A bundle that lacks the key yields position 0, so the first spinner item opens;
				// a position outside 0 to getCount() - 1 falls back to the current item.
				int spinnerPos = bundle
						.getInt("SPINNERLIST_CUR_POSITION");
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

	/**
	 * Registered on the application context for connectivity changes. When none of the networks
	 * reports CONNECTED, a showing chooser_cloud is dismissed with a no-network toast; the scan
	 * stops at the first connected network.
	 */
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

	/**
	 * Lets collaborators post the FILELIST_* and Constants messages that mUpdateFileListHandler
	 * handles.
	 */
	public Handler getHandler() {
		return mUpdateFileListHandler;
	}

	/**
	 * show different pastemode dialog
	 */
	private void showPasteModeDialog() {
		// Options appear in this order, so the radio index stored in Constants.PASTE_MODE means 0
		// copy this, 1 copy all, 2 replace this and 3 replace all. The conflicting source is the
		// entry at Constants.PausePosition in mSelectedFileList.
		String[] list = { copyThis, copyAll, replaceThis, replaceAll };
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
					// Replacing is refused when the source lies inside the entry it would replace.
					// For example, source /s/x/x pasted into /s would replace /s/x, the source's
					// own parent: its path differs from /s/x but starts with it, so a toast is
					// shown, the paste state is reset and nothing is pasted.
					if (!fromfile.getPath().equals(
							toPath + File.separator + name)) {
						if (fromfile.getPath().startsWith(
								toPath + File.separator + name)) {
							Toast.makeText(mActivity,
									R.string.fih_file_browser_error_replace_parent_folder,
									Toast.LENGTH_SHORT).show();
							Constants.PASTE_MODE = -1;
							Constants.PausePosition = 0;
							mSelectedFileList.clear();
							return;
						}
					}
				}
				// The destination item is read when the user chooses, after openPasteDirectory may
				// already have made the destination's storage current.
				mPasteToSpinner = SpinnerList.getCurrentSpinnerItem();
				doNewPaste(mPasteIntent, mPasteFromSpinner, mPasteToSpinner,
						mSelectedFileList);
			}

		});
		// Cancelling and pressing back both reset the paste state; onKey returns false so the back
		// key still reaches the dialog and cancels it, which runs the same reset again.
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
				return false;
			}
		});
	}

	/**
	 * Receives the share-link result: the wait dialog is dismissed first either way, then a share
	 * dialog for the link or a failure toast follows.
	 */
	private android.os.Handler shareLinkHandler = new android.os.Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			Utils.DismissMyDialog(mFileLoaderPrgDialog);
			switch (msg.what) {
			case Constants.FILEMANAGER_SHARE_LINK:
				ShareLinkInfo shareLinkInfo = (ShareLinkInfo) msg.obj;
				showShareDialog(shareLinkInfo.getShareLink());
				break;
			case Constants.FILEMANAGER_SHARE_LINK_FAIL:
				ToastUtil.showToast(mActivity, R.string.share_link_fail);
				break;
			}
		}
	};

    /**
     * File list state of option menu
     * The ordinal is passed to the count listener, so reordering or inserting constants changes
     * the numbers listeners receive.
     * SELECTION shows row checkboxes and hides counts and sizes. While PASTE_COPY or PASTE_CUT is
     * set, checkbox clicks are ignored.
     */
    public enum OptionMenuState {
        /** Default state */
        NORMAL,
        /** Selection state */
        SELECTION,
        /** Paste state */
        PASTE_COPY,
        /** Paste state */
        PASTE_CUT,
        /** Paste state */
        PASTE_UPLOAD,
        /** Paste state */
        PASTE_DOWNLOAD,
        /** Disk state */
        DISK
    }

	
	/**
	 * Current menu state. setOptionMenuState changes it with a menu refresh, while several
	 * handlers and FilesAdapter.setAdapterOptionMenuState assign it directly without one.
	 */
	private OptionMenuState mOptionMenuState = OptionMenuState.NORMAL;

	/**
	 * Copy or move chosen before the destination picker opens; onActivityResult and doNewPaste
	 * branch on it, and doCancel sets it back to NORMAL.
	 */
	private CopyState mCopyState = CopyState.NORMAL;

	/**
	 * Registered in onCreate for date, time, timezone and locale changes; it relists the current
	 * folder or the favorites so the rows are rebuilt under the new settings.
	 */
	private BroadcastReceiver mTimeChangeMonitor = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String fetchPath = null;
			// The wait dialog is shown without the busy check that beginRefreshTask applies.
			forceShowLoaderProgressDialog();
			SpinnerListItem tmpSpinnerItem = SpinnerList.getCurrentSpinnerItem();
			switch (SpinnerList.getCurrentSpinnerItemType()) {
			case TYPE_LOCAL:
				fetchPath = mCurrentPath;
				break;
			case TYPE_FAVORITE:
				// "#" stands for the favorites list; LocalRefreshTask does not read the parameter
				// for favorites.
				fetchPath = "#";
				break;
			default:
				return;
			}
			new LocalRefreshTask(tmpSpinnerItem, getActivity()).executeOnExecutor(
					AsyncTask.SERIAL_EXECUTOR, fetchPath);
		}
		
	};

	/**
	 * onAttach needs the host to implement FragmentListener and the application to be
	 * FileManagerApp; either cast fails otherwise. The content observer is created here around
	 * mUpdateFileListHandler and registered for the current storage item, so provider changes
	 * reach the handler from attachment on.
	 */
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
		regContentObserver(SpinnerList.getCurrentSpinnerItem());
	}

	/**
	 * onCreate runs after onAttach, so getActivity() is set for the three registrations. Resetting
	 * the static path here makes onActivityCreated start from the storage item's root instead of a
	 * path left by another instance.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		regDataSourceChangedReceiver();
		regNetWorkChangeBroadcastReceiver();
		regTimeChangedReceiver();
		mCurrentPath = null;
		LogTool.d(TAG, "onCreate: mCurrentPath=" + mCurrentPath);
	}

	/**
	 * Empties the rows and sets the empty-state text that fits the source: an add-favorites hint
	 * for favorites, the no-storage text otherwise. The view part is skipped when there is no
	 * view, but the adapter is always cleared, so it must already be installed.
	 */
	private void clearAdapter() {

		View root = getView();
		if (root != null) {
			LinearLayout emptyFile = (LinearLayout) root
					.findViewById(R.id.empty_filelist);
			TextView empty = (TextView) root.findViewById(R.id.no_sdcard);
			if (mDataSourceType == StorageType.TYPE_FAVORITE) {
				empty.setText(R.string.fih_favorite_empty_add_tip);
			} else {
				empty.setText(R.string.no_sdcard);
			}
			root.findViewById(R.id.progress).setVisibility(View.GONE);
			ListView list = (ListView) root.findViewById(R.id.list_view);
			list.setEmptyView(emptyFile);
			GridView grid = (GridView) root.findViewById(R.id.grid_view);
			grid.setEmptyView(emptyFile);
		}
		FilesAdapter adapter = (FilesAdapter) getAdapter();
		adapter.setData(null);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Registered on the application context, so unregNetWorkChangeBroadcastReceiver has to use the
	 * same context; onDestroy calls it.
	 */
	private  void regNetWorkChangeBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		getActivity().getApplicationContext().registerReceiver(
				NetWorkChangeBroadcastReceiver,
				intentFilter);
	}

	private  void unregNetWorkChangeBroadcastReceiver() {
		getActivity().getApplicationContext().unregisterReceiver(
				NetWorkChangeBroadcastReceiver);
	}
	/**
	 * Restores selection, menu state, view mode and paths, then builds the FileOperator and sort
	 * helper, clamps the current path into the chosen storage item, installs the adapter and opens
	 * the path. The order matters: the refresh started by initAndOpenCurrentPath needs the
	 * adapter, the wait dialog and the FileOperator to exist already.
	 */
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
			// A missing bundle list means the selection was large, so it is read back from the
			// application object.
			if (savedFilesList == null) {
				savedFilesList = FileManagerApp.getApp().getCheckItemPathList();
			}
			ArrayList<FihFile> savedFihFilesList = savedInstanceState
					.getParcelableArrayList("SAVED_CHECK_FIHFILES_KEY");
			if (savedFihFilesList == null) {
				savedFihFilesList = FileManagerApp.getApp()
						.getCheckItemFihFileList();
			}
			// Both lists are replaced rather than merged, so a restored selection holds exactly
			// the saved entries.
			addList2CheckedList(savedFilesList);
			addList2CheckedFihFileList(savedFihFilesList);


			// Restores the state by ordinal. NORMAL, SELECTION and PASTE_COPY map to themselves,
			// and every other saved value, including PASTE_UPLOAD, PASTE_DOWNLOAD and DISK,
			// becomes PASTE_CUT.
			int optindex = savedInstanceState
					.getInt("SAVED_OPTION_STATE");
			if (optindex == OptionMenuState.NORMAL.ordinal()) {
				mOptionMenuState = OptionMenuState.NORMAL;
			} else if (optindex == OptionMenuState.SELECTION.ordinal()) {
				mOptionMenuState = OptionMenuState.SELECTION;
				// A SELECTION state with nothing checked comes back as NORMAL.
				if (isSelectedFileListEmpty()) {
					mOptionMenuState = OptionMenuState.NORMAL;
				} else {
					// If the storage item shown now has a different root from the saved one, the
					// selection belongs to other storage and is dropped together with SELECTION.
					// An empty saved root keeps the selection, and any exception while comparing
					// is only logged.
					try {
						String root= SpinnerList.getCurrentSpinnerItem().root;
						String savedRoot=savedInstanceState.getString("SAVED_CUR_ROOT");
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
		// FileOperator reports its results by posting to mUpdateFileListHandler.
		mFileOperator = new FileOperator(getActivity());
		mFileOperator.setUpdateHandler(mUpdateFileListHandler);

		// A new helper replaces the static one, which every other instance shares; the saved
		// method index defaults to 0.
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
			// Only a null path takes the item's root; a path left from earlier is kept when it
			// lies inside the item.
			if (mCurrentPath == null) {
				mCurrentPath = item.root;
			}
			// A separator is appended to both sides so a sibling root with a longer name does not
			// match. With root /storage/ABCD, the path /storage/ABCDE/x counts as outside and is
			// reset to the root; cloud items keep their path either way.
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
			// A missing path id defaults to "/0/"; onBackPressed, onListItemClick and
			// initAndOpenCurrentPath use the same default.
			if (mCurrentPath_ID == null) {
				mCurrentPath_ID= "/0".concat(File.separator);
			}
		} catch (Exception e) {
			MyLog.custException(TAG,"",e);
		}
		// Loads the hidden-file flag into the shared static field before the first listing runs.
		m_bShowHiden = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getBoolean("pref_show_hide", false);
		// The adapter is created and installed before the path is opened, since the refresh writes
		// its result into it.
		ListAdapter adapter = new FilesAdapter(getActivity());
		LogTool.d(TAG, "onActivityCreated: setPath(mCurrentPath)="
				+ mCurrentPath);
		setPath(mCurrentPath);
		setAdapter(adapter);

		initLoaderProgressDialog();
		initAndOpenCurrentPath(SpinnerList.getCurrentSpinnerItem());
	}

	/**
	 * Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
	 * mDataSourceMonitor.
	 */
	private void regDataSourceChangedReceiver() {
		IntentFilter filter = new IntentFilter("SPINNER_ITEM_SELECTED_CHANGE");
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

	/**
	 * Undoes the three registrations from onCreate while getActivity() still returns the host,
	 * then drops the adapter.
	 */
	@Override
	public void onDestroy() {	
		unregDataSourceChangedReceiver();
		unregNetWorkChangeBroadcastReceiver();
		unregTimeChangedReceiver();
		setAdapter(null);
		super.onDestroy();
		LogTool.d(TAG, "onDestroy: onDestroy=" + mCurrentPath);
	}

	/**
	 * Pairs with onAttach: removes the content observer, tells the host with the same index and
	 * closes the wait dialog. countListener is nulled so onItemSelectedChange stops reporting.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		unregContentObserver();
		FragmentListener listener = (FragmentListener) getActivity();
		listener.onFragmentDetach(this, mFragmentIndex);
		dismissLoaderProgressDialog();
		countListener = null;
	}

	/**
	 * Saves the index stack, menu state ordinal, view mode, current file, path id, storage root
	 * and app id. The root lets onActivityCreated drop a selection that belonged to another
	 * storage item.
	 */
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
		// the application object when the bundle entry is missing.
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

	/**
	 * Returns early when nothing changes, so repeated calls do not rebuild the options menu;
	 * otherwise the host's menu is invalidated when attached.
	 */
	public void setOptionMenuState(OptionMenuState state) {
		if (mOptionMenuState == state) {
			return;
		}
		mOptionMenuState = state;
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * Resets to NORMAL with the same early return and menu invalidation, without touching the
	 * selection.
	 */
	public void initOptionMenuState() {
		if (mOptionMenuState == OptionMenuState.NORMAL) {
			return;
		}
		mOptionMenuState = OptionMenuState.NORMAL;
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}

    /**
     * Dispatches an option menu or popup item. It returns true for favorite add and remove and for
     * the wallpaper, ringtone, alarm and contact actions on local or favorite sources, and false
     * for everything else, including actions it carried out.
     */
    public boolean myOptionsItemSelected(MenuItem item) {
	       // When exactly one entry is checked it becomes the context for the single-item actions
	       // below; with zero or several checked, mFihFile and mContextFile keep whatever they
	       // held before.
	       if ( mCheckItemFihFileList != null && mCheckItemFihFileList.size() == 1 ) {
               mFihFile = mCheckItemFihFileList.get(0);
               mFileName = mFihFile.mName;
               mFileID = mFihFile.mID;
               mContextFile = new File(mFihFile.mPath);
               mCurFilePath = mContextFile.getAbsolutePath();
	       }
	       
			Statistics.eventStatistics(getActivity(), item.getItemId(), Statistics.fihPageType[0], -1);
	       	LogTool.d(TAG, "myOptionsItemSelected: item.getItemId()=" + item.getItemId());
            // Every action is refused while FileOperator reports an interrupted OTG operation; the
            // host returns to its main page and false is returned.
            if (FileOperator.isBreakOtgOperation(getContext())) {
                ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
                LogTool.d(TAG, "cancel myOptionsItemSelected because isBreakOtgOperation");
                ((FileManagerMain)getActivity()).foreBackToMainPage();
                return false;
            }
	       
            switch (item.getItemId())  {
                // doCancel always leaves the state NORMAL, so the page statistics switch back to
                // the list page on every cancel.
                case android.R.id.home:
                case R.id.menu_cancel:
                	doCancel();
                	if (mOptionMenuState == OptionMenuState.NORMAL) {
                		Statistics.pageEnd(getActivity(), "file_select_view", 138);
                		Statistics.pageStatistics(getActivity(), "file_list_all_view", 131);
                	}
                    break;
                case R.id.shortcut:
	               	 // Favorites: each checked entry's own storage item is resolved from its
	               	 // favorite type and name, and an entry whose item no longer resolves gets no
	               	 // shortcut. The loop walks the key list but indexes the FihFile list, so both
	               	 // must be in the same order.
	               	 if(mDataSourceType == StorageType.TYPE_FAVORITE){
	               		 SpinnerListItem favotiteTargetItem = null;
	               		 for(int i = 0 ;i< mCheckItemPathList.size() ;i++) {
	                		 favotiteTargetItem = Utils.getCurrentItem(mCheckItemFihFileList.get(i).mCustFileColumns.mFavoriteType,
	     								mCheckItemFihFileList.get(i).mCustFileColumns.mFavoriteName);
		               		 if(favotiteTargetItem != null){
		                		 Log.d(TAG,"From favorite add shortcut "+mCheckItemFihFileList.get(i).mPath);
		                		 addShortcut(favotiteTargetItem,new File(mCheckItemFihFileList.get(i).mPath),mCheckItemFihFileList.get(i));
		                	 }   
	               		 }
	               	 }else if(mCheckItemPathList.size() > 1) {
	               		 for(int i = 0 ;i< mCheckItemPathList.size() ;i++) {
	               			 Log.d(TAG,"From file list add shortcut "+mCheckItemFihFileList.get(i).mPath);
	               			 addShortcut(SpinnerList.getCurrentSpinnerItem(), new File(mCheckItemPathList.get(i)), mCheckItemFihFileList.get(i));
	               		 }
	               	 }else {
	               		 Log.d(TAG,"From file list add shortcut "+mFihFile.mPath);
	               		 addShortcut(SpinnerList.getCurrentSpinnerItem(), mContextFile, mFihFile);
	               	 }
	                doCancel();
                    break;
                case R.id.about:
                    Intent about = new Intent();
                    about.setClass(this.getActivity(), About.class);
                    startActivity(about);
                    break;
                case R.id.refresh:
                	LogTool.d(TAG, "refresh clicked");
                    doRefresh();
                    break;
                case R.id.sort:
                    doSort();
                    break;
                // Favorites compress the favorite id list, other sources the checked path keys; a
                // copy is passed so the selection lists can change afterwards.
                case R.id.compress:
                	ArrayList<String> check = new ArrayList<String>();
                	if(mDataSourceType == StorageType.TYPE_FAVORITE)
        			{
                		check.addAll(getFavoriteCheckedList());
        			}
                	else 
                	{
                		check.addAll(getSelectedFileList());
                	}
                    doZip(check);
                    break;
                // Local keys are copied before doDelete runs; for favorites the live favorite id
                // list is passed.
                case R.id.delete:
                    SpinnerListItem spinner = SpinnerList.getCurrentSpinnerItem();
                    ArrayList<String> checkedList = new ArrayList<String>();
                    checkedList.addAll(getCheckedList());
                    if (getActivity() != null) {
	                    if(mDataSourceType == StorageType.TYPE_FAVORITE)
	        			{
	            			doDelete(spinner,getFavoriteCheckedList());
	        			}
	                    else
	                    {
	                    	doDelete(spinner, checkedList);
	                    }
                    }
                    
                    break;
                case R.id.move:
                	// Moving from favorites first makes the first checked favorite's storage the
                	// current spinner item, so the destination picker and the later paste run
                	// against that storage. Only local items start the picker; selectPath gets 2
                	// as the paste mode here and 1 for copy.
                	if(mDataSourceType == StorageType.TYPE_FAVORITE)
            		{
                		setSpinnerCurFileItem();
            		}
                	mCopyState = CopyState.MOVE;
                    switch (SpinnerList.getCurrentSpinnerItemType()) {
                    case TYPE_LOCAL:
                        selectPath(1, 2);
                        break;
                    default:
                        break;
                    }
                    break;
                case R.id.share:
    				// With more than 500 checked entries only a toast with the count is shown and
    				// the selection stays; otherwise the share runs and the selection is cleared.
    				if (mCheckItemPathList.size() > 500) {
    					Toast.makeText(getActivity().getBaseContext(), String.format(String.valueOf(getText(R.string.dialog_select_file_limitataion_description)), mCheckItemPathList.size()), Toast.LENGTH_LONG).show();
    					break;
    				}
                    // Several entries share the key list, or the favorite id list for favorites; a
                    // single entry shares mContextFile with its MIME type.
                    if (mCheckItemPathList != null) {
                    	if(mDataSourceType == StorageType.TYPE_LOCAL) 
                    	{
	                    	if(mCheckItemPathList.size() > 1)
	                    	{
	                    		mFileOperator.sendFile(mCheckItemPathList, this);
	                    	}
	                		else
	                		{
	                			mFileOperator.sendFile(mContextFile, mFihFile.mCustFileColumns.mMIMEType, this);
	                		}
                    	}
                    	else if(mDataSourceType == StorageType.TYPE_FAVORITE) 
    					{
                    		if(mCheckItemPathList.size() > 1)
	                    	{
	                    		mFileOperator.sendFile(getFavoriteCheckedList(), this);
	                    	}
	                		else
	                		{
	                			mFileOperator.sendFile(mContextFile, mFihFile.mCustFileColumns.mMIMEType, this);
	                		}
    					}
                    	
                    }
                    doCancel();
                    break;
                case R.id.list_grid_switcher:
                    // Switches between list and grid, and the menu icon then shows the mode the
                    // next press would pick. The new mode is saved under
                    // FRAGMENT_FILE_VIEWMODE_KEY, and the event is recorded with the sort item id
                    // and the old mode's ordinal.
                    ListGridEnum mode = getListGridMode();
                	ListGridEnum newMode = ListGridEnum.LIST;
                	if(mode == ListGridEnum.LIST){
            			newMode = ListGridEnum.GRID;
            			item.setIcon(R.drawable.ic_menu_mode_list);
                	}else{
            			newMode = ListGridEnum.LIST;
            			item.setIcon(R.drawable.ic_menu_mode_grid);
                	}
        			setListGridMode(newMode);
        			notifyAdapterChange();
            		if(mSharedPFS != null){
	            		SharedPreferences.Editor ed = mSharedPFS.edit();	
            			ed.putInt("FRAGMENT_FILE_VIEWMODE_KEY", newMode.ordinal());
	            		ed.commit();
            		}
            		Statistics.eventStatistics(getActivity(), R.id.sort, fihpageid, mode.ordinal());
                	break;
                case R.id.memory_status:
                	 SpinnerListItem item2 = SpinnerList.getCurrentSpinnerItem();
                     // Storage status is only shown for local items, for the current path.
                     if (item2.type == StorageType.TYPE_LOCAL) {
                         MemoryStatusDialog.showMemoryStatus(getActivity(), getCurrentPath(),
                                 getActivity().getResources().getString(R.string.fih_file_browser_menu_memory_status_txt));
                     }
                	break;
                case R.id.select_item:
                	// Enters selection mode with the current selection kept; the adapter setter
                	// redraws the rows with checkboxes.
                	mOptionMenuState = OptionMenuState.SELECTION;
                	((FilesAdapter)getAdapter()).setAdapterOptionMenuState(mOptionMenuState);
                	if(getActivity() != null)
                		((FileManagerMain) getActivity()).updateSelectionText(mCheckItemPathList.size());
                	((FileManagerMain)getActivity()).refreshOptionsMenu();
                	break;
                case R.id.search:
                	doSearch();
                	break;
                case R.id.show_hide:
                	doShowHide();
                	break;
                case R.id.select_all:
                	doSelectAll();
                	if (mOptionMenuState == OptionMenuState.SELECTION) {
                		Statistics.pageEnd(getActivity(), "file_list_all_view", 131);
                		Statistics.pageStatistics(getActivity(), "file_select_view", 138);
                	}
                	break;
                case R.id.new_folder:
                    // Only local sources create folders. An item whose description mentions usb in
                    // any case, or the framework OTG string, needs OTG access first; without it a
                    // tree-access dialog opens under REQ_ADD_OTG_FILE and onActivityResult calls
                    // doNewFolder once a volume root is picked. A null description counts as
                    // ordinary storage.
                    if (getActivity() != null && mDataSourceType == StorageType.TYPE_LOCAL) {
                    	SpinnerListItem spinnerListItem = SpinnerList.getCurrentSpinnerItem();
                    	if (spinnerListItem.description == null || !(spinnerListItem.description.toLowerCase().contains("usb")
                    			|| spinnerListItem.description.contains(FileManagerApp.mFrameworkOTGstr))) {
                    		doNewFolder();
                    	}
                    	else {
                    		if (FileOperator.getOTGPermission(getActivity(), 
                    				SpinnerList.getCurrentSpinnerItem().root)) {
                    			doNewFolder();
                    		}
                    		else {
                    			DeleteDialog deleteDialog = new DeleteDialog();
                        		deleteDialog.getDocumentFileUriDialog(mActivity, this, 
                        				Constants.REQ_ADD_OTG_FILE, 
                        				Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
                    		}
                    	}
                    }
                    break;
                case R.id.copy:
                	// Copy goes straight to the picker; unlike copyFile, it does not first switch
                	// a favorites page to the entry's storage.
                	mCopyState = CopyState.COPY;
                    selectPath(1, 1);
                    break;
                case R.id.unselect_all:
                    // Clears the selection and then re-enters selection mode, so the page stays in
                    // selection mode with nothing checked.
                    doCancel();
                    doSelectItemMode();
                    break;
                case R.id.remove_from_my_favorite:
            		{
	            		SpinnerListItem curitem = SpinnerList.getCurrentSpinnerItem();
	    				// The list is copied before doCancel clears mCheckItemFihFileList, so the
	    				// remove thread works on the entries that were checked.
	    				ArrayList<FihFile> filelist = new ArrayList<FihFile>(mCheckItemFihFileList);
	    				if (mFileOperator != null) {
	    					mFileOperator.FavoriteOpeRemoveThread(filelist, curitem, getActivity(), mUpdateFileListHandler);
	    				}
	    				doCancel();
            		}
                    return true;
                case R.id.add_to_my_favorite:
                	SpinnerListItem getCurrentItem = SpinnerList.getCurrentSpinnerItem();                		
                    if (getCurrentItem != null) {
            			// Same copy before doCancel as removal: the add thread keeps its own list
            			// of the checked entries.
            			ArrayList<FihFile> filelist = new ArrayList<FihFile>(mCheckItemFihFileList);
                    	if (mFileOperator != null) {
                    		mFileOperator.FavoriteOpeAddThread(filelist, 
    								getCurrentItem, getActivity(), mUpdateFileListHandler);
                    	}
                	}
                    doCancel();
                    return true;
                case R.id.add_playlist:
                	// Local sources pass the checked paths. For favorites only the first entry's
                	// storage is resolved, and the favorite id list is passed when that storage is
                	// local.
                	if (mDataSourceType == StorageType.TYPE_LOCAL) {
                    	Intent playlistChooser = new Intent();
                        playlistChooser.setClass(getActivity(), PlayListChooserActivity.class);
                        playlistChooser.putStringArrayListExtra("PLAYLISTS_SOURCE_PATH", mCheckItemPathList);
                        startActivityForResult(playlistChooser,
                        		Constants.REQ_ADD_PLAYLIST);
					} else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
						FihFile firstfile = mCheckItemFihFileList.get(0);
						SpinnerListItem target = Utils.getCurrentItem(firstfile.mCustFileColumns.mFavoriteType,
								firstfile.mCustFileColumns.mFavoriteName);
						if (target != null)
						{
							if (target.type == StorageType.TYPE_LOCAL) {
								Intent playlistChooser = new Intent();
								playlistChooser.setClass(getActivity(), PlayListChooserActivity.class);
								playlistChooser.putStringArrayListExtra("PLAYLISTS_SOURCE_PATH",
										mFavoritePathList);
								startActivityForResult(playlistChooser,
										Constants.REQ_ADD_PLAYLIST);
							}
						}

					}
                    break;
                case R.id.set_wallpaper:
                    // doCancel clears the selection but leaves mContextFile, which still names the
                    // image used below.
                    doCancel();
                    switch (SpinnerList.getCurrentSpinnerItemType()) {
                    case TYPE_LOCAL:
                    	// From Android N the image goes out as a FileProvider URI with a read
                    	// grant, and every activity that can handle ACTION_ATTACH_DATA is granted
                    	// read and write access too, since any of them may be picked in the
                    	// chooser. Results under 8725 fall to the default branch of
                    	// onActivityResult.
                    	if (CDAUtils.getAndroidSDKVerdion() >= Build.VERSION_CODES.N) {
                    		Intent wallpaperintent = new Intent(Intent.ACTION_ATTACH_DATA);
                    		Uri targetUri = FileProvider.getUriForFile(getActivity(),
                    				FileOperator.getFileProviderAuthority(getActivity()), mContextFile);
                    		wallpaperintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    		wallpaperintent.setDataAndType(targetUri, "image/*");
                    		wallpaperintent.putExtra("mimeType", "image/*");
                    		startActivityForResult(Intent.createChooser(wallpaperintent, 
                    				(CharSequence) getText(R.string.fih_file_browser_set_image_txt)), 8725);
                    		// Add grant temporary for FileProvider
                    		List<ResolveInfo> resInfoList = mActivity.getPackageManager()
                    				.queryIntentActivities(wallpaperintent, PackageManager.GET_RESOLVED_FILTER);
                    		for (ResolveInfo resolveInfo : resInfoList) {
                    			String packageName = resolveInfo.activityInfo.packageName;
                    			mActivity.grantUriPermission(packageName, targetUri,
                    					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    		}
                    	} else {
                    		 // Before N, the image's MediaStore id is looked up by its path; a
                    		 // content URI is built from it when a row exists, a file URI is used
                    		 // otherwise, and the cursor is closed either way.
                    		 ContentResolver resolver = getActivity().getContentResolver();
                    		 String where = MediaStore.Images.Media.DATA+" = "+Utils.getDBString(mContextFile.getAbsolutePath());
                    		 String[] selection = new String[] {MediaStore.Images.Media._ID,MediaStore.Images.Media.DATA,MediaStore.Images.Media.BUCKET_ID};
                    		 Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, where, null, null);
                    		 Uri  targetUri = null;
                    		 if(c != null && c.moveToFirst()){
                    			 int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
                    			 targetUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    		 }else{
                    			 targetUri = Uri.parse("file://"+mContextFile.getAbsolutePath());
                    		 }
                    		 if(c != null){
                    			 c.close();
                    		 }
                    		 Intent wallpaperintent = new Intent(Intent.ACTION_ATTACH_DATA);
                    		 wallpaperintent.setDataAndType(targetUri, "image/*");
                    		 wallpaperintent.putExtra("mimeType", "image/*");
                    		 startActivityForResult(Intent.createChooser(wallpaperintent, 
                    		 (CharSequence) getText(R.string.fih_file_browser_set_image_txt)), 8725);
                    	}
                        return true;

                        case TYPE_FAVORITE:
                        	// Favorites set the wallpaper only when the entry's storage resolves
                        	// to a local item; otherwise nothing happens and true is still
                        	// returned.
                        	SpinnerListItem favotiteTargetItem = Utils.getCurrentItem(mFihFile.mCustFileColumns.mFavoriteType,
                        			mFihFile.mCustFileColumns.mFavoriteName);
                        	if(favotiteTargetItem != null){
                        		if(favotiteTargetItem.type == StorageType.TYPE_LOCAL){
                        	
		                    		if (CDAUtils.getAndroidSDKVerdion() >= Build.VERSION_CODES.N) {
		                    			Intent wallpaperintent = new Intent(Intent.ACTION_ATTACH_DATA);
		                    			Uri targetUri = FileProvider.getUriForFile(getActivity(),
		                    					FileOperator.getFileProviderAuthority(getActivity()), mContextFile);
		                    			wallpaperintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		                    			wallpaperintent.setDataAndType(targetUri, "image/*");
		                    			wallpaperintent.putExtra("mimeType", "image/*");
		                    			startActivityForResult(Intent.createChooser(wallpaperintent, 
		                    					(CharSequence) getText(R.string.fih_file_browser_set_image_txt)), 8725);
		                    			// Add grant temporary for FileProvider
		                    			List<ResolveInfo> resInfoList = mActivity.getPackageManager()
		                    					.queryIntentActivities(wallpaperintent, PackageManager.GET_RESOLVED_FILTER);
		                    			for (ResolveInfo resolveInfo : resInfoList) {
		                    				String packageName = resolveInfo.activityInfo.packageName;
		                    				mActivity.grantUriPermission(packageName, targetUri,
		                    						Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		                    			}
		                    		} else {
			                    		 ContentResolver resolver = getActivity().getContentResolver();
			                    		 String where = MediaStore.Images.Media.DATA+" = "+Utils.getDBString(mContextFile.getAbsolutePath());
			                    		 String[] selection = new String[] {MediaStore.Images.Media._ID,MediaStore.Images.Media.DATA,MediaStore.Images.Media.BUCKET_ID};
			                    		 Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, where, null, null);
			                    		 Uri  targetUri = null;
			                    		 if(c != null && c.moveToFirst()){
			                    			 int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
			                    			 targetUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			                    		 }else{
			                    			 targetUri = Uri.parse("file://"+mContextFile.getAbsolutePath());
			                    		 }
			                    		 if(c != null){
			                    			 c.close();
			                    		 }
		                    		 
		                    		 Intent wallpaperintent = new Intent(Intent.ACTION_ATTACH_DATA);
		                    		 wallpaperintent.setDataAndType(targetUri, "image/*");
		                    		 wallpaperintent.putExtra("mimeType", "image/*");
		                    		 startActivityForResult(Intent.createChooser(wallpaperintent, 
		                    				 (CharSequence) getText(R.string.fih_file_browser_set_image_txt)), 8725);
		                    		}
	                    		 
                        		}
                        	}
                            return true;

                    default:
                        break;
                    }
                    break;
                case R.id.set_audio:
                	// The popup is built once, anchored to the R.id.more view; set_alarm is hidden
                	// when the app does not allow it, and item clicks run through this method
                	// again.
                	if (setAudioPopup == null) {
            			setAudioPopup = new PopupMenu(getActivity(), getActivity().findViewById(R.id.more), Gravity.START,
												 0, R.style.zzz_set_audio_PopupMenu_Style);
                        Menu menu = setAudioPopup.getMenu();
            			setAudioPopup.getMenuInflater().inflate(R.menu.set_audio, menu);
            			if (!FileManagerApp.getApp().IsUseSetAlarm()) {
            				MenuItem setAlarmMenuItem = menu.findItem(R.id.set_alarm);
            				setAlarmMenuItem.setVisible(false);
            			}
            			setAudioPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
		                		return myOptionsItemSelected(item);
							}
						});
                	}
                	setAudioPopup.show();
                	break;
                case R.id.uncompress:
                	// Only the first checked entry is extracted. For favorites an empty list or a
                	// null first entry does nothing; for other sources a null first path does
                	// nothing.
                	if (mDataSourceType == StorageType.TYPE_FAVORITE) {
						if(getFavoriteCheckedList().size() == 0)
						{
							// nothing selected, nothing to unzip
						}else {
							if(getFavoriteCheckedList().get(0) == null)
							{
								// no path for the selected item, nothing to unzip
							}else {
								File  file = new File(getFavoriteCheckedList().get(0));
								doUnzip(file);
							}
						
						}
        			} else {
        				if(getSelectedFileList().get(0) == null)
        				{
							// no path for the selected item, nothing to unzip
        				}
        				else 
        				{
	                    	File file = new File(getSelectedFileList().get(0));
	        				doUnzip(file);
        				}

        			}
                	break;
                case R.id.rename:
                	
                	// Local items rename directly; favorites rename only when the entry's storage
                	// resolves to a local item, and that item is passed so the OTG check looks at
                	// the right storage.
                	SpinnerListItem spitem = SpinnerList.getCurrentSpinnerItem();
            		if(spitem.type == StorageType.TYPE_LOCAL)
            		{
                    	requestRename(SpinnerList.getCurrentSpinnerItem(), mFihFile);
            		}
					else if(spitem.type == StorageType.TYPE_FAVORITE){
                		SpinnerListItem favotiteTargetItem = Utils.getCurrentItem(mFihFile.mCustFileColumns.mFavoriteType,
                				mFihFile.mCustFileColumns.mFavoriteName);
                		if(favotiteTargetItem != null){
                    		if(favotiteTargetItem.type == StorageType.TYPE_LOCAL){
                        		requestRename(favotiteTargetItem, mFihFile);
                    		}                			
                		}
                	}
                    break;
                case R.id.detail:
                	// Favorites show full details only when the entry is flagged existing and its
                	// storage resolves to a local item. An entry flagged missing, or whose storage
                	// no longer resolves, gets the detail view for a missing favorite.
                	SpinnerListItem curItem = SpinnerList.getCurrentSpinnerItem();
                	if(curItem.type == StorageType.TYPE_LOCAL)
                	{
                		mFileOperator.getDetails(mContextFile, mFihFile.mCustFileColumns.mMIMEType);
                	}
					else if(curItem.type == StorageType.TYPE_FAVORITE)
                	{
                		int isExists = mFihFile.mCustFileColumns.mIsExists;
                		if(isExists == 1){
	                		SpinnerListItem favotiteTargetItem = Utils.getCurrentItem(mFihFile.mCustFileColumns.mFavoriteType,
	                				mFihFile.mCustFileColumns.mFavoriteName);
	                		if(favotiteTargetItem != null){
	                    		if(favotiteTargetItem.type == StorageType.TYPE_LOCAL)
	                    		{
	                    			mFileOperator.getDetails(mContextFile, mFihFile.mCustFileColumns.mMIMEType);
	                    		}
	                		} else if (favotiteTargetItem == null) {
								mFileOperator.getFavoriteNoExistsDetail(mFihFile);
	                		}
                		} else {
                			mFileOperator.getFavoriteNoExistsDetail(mFihFile);
                		}
                	}
                	doCancel();
                	break;
                case R.id.sharelink:
                	// For favorites this only resolves the first entry's storage and logs when it
                	// cannot be found; every source then leaves selection mode.
                	if(mDataSourceType == StorageType.TYPE_FAVORITE) {
                		FihFile myFihFile = null;
                		myFihFile = mCheckItemFihFileList.get(0);

                		SpinnerListItem favotiteTargetItem = Utils.getCurrentItem(myFihFile.mCustFileColumns.mFavoriteType,
                				myFihFile.mCustFileColumns.mFavoriteName);
                		
                    	if (favotiteTargetItem == null) {
							Log.d("myfavorite","myfavorite state exception! sharelink");
                    	}
                	}
					doCancel();
                	break;
                case R.id.set_ringtone:
                	// The selection is cleared first, while mContextFile still names the audio
                	// file. A NullPointerException from setRingtone is shown as an unusable-file
                	// toast.
                	doCancel();
                    switch (SpinnerList.getCurrentSpinnerItemType()) {
                    case TYPE_LOCAL:
                        try {
                        	FileOperator.setRingtone(mActivity, mContextFile.getAbsolutePath(), 100);
                        } catch (NullPointerException npe) {
                            (Toast.makeText(getActivity().getApplicationContext(),
								R.string.fih_file_browser_file_cannot_be_used_txt, Toast.LENGTH_SHORT)).show();
                        }
                        return true;

                    case TYPE_FAVORITE:
                    	SpinnerListItem favotiteTargetItem = Utils.getCurrentItem(mFihFile.mCustFileColumns.mFavoriteType,
                                mFihFile.mCustFileColumns.mFavoriteName);
                    	if (favotiteTargetItem != null) {
                    		if(favotiteTargetItem.type == StorageType.TYPE_LOCAL){
				                	try {
				                		FileOperator.setRingtone(mActivity, mContextFile.getAbsolutePath(), 100);
				                    } catch (NullPointerException npe) {
				                        (Toast.makeText(getActivity().getApplicationContext(),
				                        		R.string.fih_file_browser_file_cannot_be_used_txt, Toast.LENGTH_SHORT)).show();
				                    }
                    		}
                    	}
                        return true;
                    default:
                    	break;
                    }
                    break;
                case R.id.set_alarm:
                	// A local source, and a favorite before Android N, hand the alarm screen the
                	// raw path as its data; a favorite on N or later gets a FileProvider URI with
                	// read grants to every activity that resolves the intent.
                	doCancel();
                    switch (SpinnerList.getCurrentSpinnerItemType()) {
                    case TYPE_LOCAL:
                        try {
                            Intent alarm_intent = new Intent();
                            alarm_intent.setClass(getActivity().getApplicationContext(), AlarmClockListActivity.class);
                            alarm_intent.setData(Uri.parse(mContextFile.getAbsolutePath()));
                            startActivityForResult(alarm_intent, 8725);
                        } catch (NullPointerException npe) {
                            (Toast.makeText(getActivity().getApplicationContext(),
								R.string.fih_file_browser_file_cannot_be_used_txt, Toast.LENGTH_SHORT)).show();
                        }
                        return true;
                    case TYPE_FAVORITE:
                    	SpinnerListItem favotiteTargetItem = Utils.getCurrentItem(mFihFile.mCustFileColumns.mFavoriteType,
                                mFihFile.mCustFileColumns.mFavoriteName);
                    	if (favotiteTargetItem != null) {
                    		if(favotiteTargetItem.type == StorageType.TYPE_LOCAL){
				                try {
						            if (CDAUtils.getAndroidSDKVerdion() >= Build.VERSION_CODES.N) {
						            	Intent alarm_intent = new Intent();
						            	Uri contentURI = FileProvider.getUriForFile(getActivity(),
						         			FileOperator.getFileProviderAuthority(getActivity()), mContextFile);
						            	alarm_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						            	alarm_intent.setClass(getActivity().getApplicationContext(), AlarmClockListActivity.class);
						            	alarm_intent.setData(contentURI);
						            	startActivityForResult(alarm_intent, 8725);
					                    // Add grant temporary for FileProvider
					                    List<ResolveInfo> resInfoList = mActivity.getPackageManager()
					                    		.queryIntentActivities(alarm_intent, PackageManager.GET_RESOLVED_FILTER);
					                    for (ResolveInfo resolveInfo : resInfoList) {
					                    	String packageName = resolveInfo.activityInfo.packageName;
					                    	mActivity.grantUriPermission(packageName, contentURI,
					                    			Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					                    }
						            } else {
						            	Intent alarm_intent = new Intent();
						            	alarm_intent.setClass(getActivity().getApplicationContext(), AlarmClockListActivity.class);
					            		alarm_intent.setData(Uri.parse(mContextFile.getAbsolutePath()));
					            		startActivityForResult(alarm_intent, 8725);
						            }
				                } catch (NullPointerException npe) {
				                    (Toast.makeText(getActivity().getApplicationContext(),
										R.string.fih_file_browser_file_cannot_be_used_txt, Toast.LENGTH_SHORT)).show();
				                }
                    		}
                    	}
                        return true;
                    default:
                    	break;
                    }
                    break;
                case R.id.set_contact:
                	// From Android M, GET_ACCOUNTS must be granted first; if it is not, the
                	// permission is requested and false returned with the selection left in place.
                	if (CDAUtils.getAndroidSDKVerdion() >= Build.VERSION_CODES.M) {
                		int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                				Manifest.permission.GET_ACCOUNTS);
    					if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
    						RequestSinglePermission(getActivity(), Manifest.permission.GET_ACCOUNTS,
                                    Constants.PERMISSIONS_REQUEST_GET_ACCOUNTS,
                                    Constants.PERMISSIONS_REQUEST_GET_ACCOUNTS_AGAIN);
                			return false;
                		}
                	}
                	doCancel();
                    switch (SpinnerList.getCurrentSpinnerItemType()) {
                    case TYPE_LOCAL:
                        // The chooser starts with request code 1, whose result sets the contact
                        // ringtone in onActivityResult; a missing handler activity only shows a
                        // toast.
                        Intent ringIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        ringIntent.putExtra("item",mContextFile.getAbsolutePath());
                        ringIntent.setType("audio/*");
                        try {
                            startActivityForResult(ringIntent,1);
                        } catch (android.content.ActivityNotFoundException ex) {
                            (Toast.makeText(getActivity().getApplicationContext(),
									R.string.share_not_available_txt, Toast.LENGTH_SHORT)).show();
                        }
                        return true;
                    case TYPE_FAVORITE:
                    	SpinnerListItem favotiteTargetItem = Utils.getCurrentItem(mFihFile.mCustFileColumns.mFavoriteType,
                                mFihFile.mCustFileColumns.mFavoriteName);
                    	if (favotiteTargetItem != null) {
                    		if(favotiteTargetItem.type == StorageType.TYPE_LOCAL){
                            Intent ringIntent_link = new Intent(Intent.ACTION_ATTACH_DATA);
                            ringIntent_link.putExtra("item",mContextFile.getAbsolutePath());
                            ringIntent_link.setType("audio/*");
                            try {
                                startActivityForResult(ringIntent_link,1);
                            } catch (android.content.ActivityNotFoundException ex) {

                                (Toast.makeText(getActivity().getApplicationContext(),
									R.string.share_not_available_txt, Toast.LENGTH_SHORT)).show();
                            }
                    		}
                    	}
                        return true;
                    default:
                    	break;
                    }
                    break;
                default:
					return false;
			}
	       return false;
    }

    /**
     * Handles the app bar's refresh, show-hidden and about items; the context fields are updated
     * as in myOptionsItemSelected, and the result is always false.
     */
    public boolean mAppBarOptionsItemSelected(MenuItem item) {

        if(mCheckItemFihFileList!=null && mCheckItemFihFileList.size()==1){
            mFihFile = mCheckItemFihFileList.get(0);
            mFileName = mFihFile.mName;
            mFileID = mFihFile.mID;

            mContextFile = new File(mFihFile.mPath);
            mCurFilePath = mContextFile.getAbsolutePath();
        }

        Statistics.eventStatistics(getActivity(), item.getItemId(), Statistics.fihPageType[0], -1);

        switch (item.getItemId()) {
            case R.id.refresh :
                doRefresh();
                break;
            case R.id.show_hide :
                doShowHide();
                break;
            case R.id.about:
            {
                Intent about = new Intent();
                about.setClass(getActivity(), About.class);
                startActivity(about);
                break;
            }
            default :
                break;
        }
        return false;
    }

    /**
     * Does nothing when the permission is already granted. When the system says a rationale should
     * be shown, a dialog that cannot be cancelled explains it and requests with reqcode2 on OK;
     * otherwise the request goes out at once with reqcode1, so the permission result can tell
     * which path was taken.
     */
    private static void RequestSinglePermission(final Activity context, final String permission, int reqcode1,
                                                final int reqcode2) {
        if (ContextCompat.checkSelfPermission(context,
                permission) != PackageManager.PERMISSION_GRANTED) {

            boolean shouldShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(context, permission);

            if (shouldShowRequest) {
                CustomDialog dialog = new CustomDialog.Builder(context)
                        .setTitle(R.string.app_name)
                        .setMessage(context.getString(R.string.m_permission_additional_tip1))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(context, new String[]{permission}, reqcode2);
                            }
                        }).create();
                dialog.setCancelable(false);
                dialog.show();
            } else {
                ActivityCompat.requestPermissions(context, new String[]{permission}, reqcode1);
            }
        }
    }

    private FihFile getRefreshFileInfo(FihFile fihFile) {
        String oldMimeType = fihFile.mCustFileColumns.mMIMEType;
        if (!fihFile.mIsFolder && (fihFile.mCustFileColumns.mFileID == 0)) {
            ContentResolver resolver = getActivity().getContentResolver();
            String where = MediaStore.Files.FileColumns.DATA + " = " + Utils.getDBString(fihFile.mPath);
            Cursor cursor = null;
            try {
                cursor = resolver.query(MediaStore.Files.getContentUri("external"),
                        new String[]{MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE}
                        , where, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    fihFile.mCustFileColumns.mMediaType = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
                    fihFile.mCustFileColumns.mMIMEType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                }
            } catch (Exception e) {
                MyLog.custException(TAG, "", e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if(fihFile.mCustFileColumns.mMIMEType == null){
            if(oldMimeType!=null){
                fihFile.mCustFileColumns.mMIMEType = oldMimeType;
            }else{
                fihFile.mCustFileColumns.mMIMEType = "*/*";
            }
        }
        return fihFile;
    }

    /**
     * Does nothing while detached, so late handler messages show no toast.
     */
    private void showToast(int remindstring, int length) {

            Context context = getActivity();
            if (context != null) {
                Toast.makeText(context, remindstring,
                        length
                ).show();
            }
    }

    /**
     * The first call creates a long toast; later calls reuse it with new text, so quick repeated
     * messages replace each other instead of queueing.
     */
    public void showToast(String message) {
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        } else {
            mToast.setText(message);
        }
        mToast.show();
    }

    /**
     * Pins a shortcut through the launcher install broadcast. A folder opens FileManagerMain with
     * the SHORTCUT_VIEW action and a task reset; a file opens ACTION_VIEW with its MIME type and
     * the icon MimeTypeResource picks for it. The selection is cleared afterwards.
     */
    private void addShortcut(File contextFile, String mimetype) {
        if (contextFile.isDirectory()) {
            Intent shortcut_content = new Intent();
            shortcut_content.setAction("com.melrolia.action.SHORTCUT_VIEW");
            shortcut_content.setClass(mActivity, FileManagerMain.class);
            shortcut_content.setData(Uri.fromFile(contextFile));
            shortcut_content.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcut_content.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            shortcut_content.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut_content);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, contextFile.getName());
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(getActivity(), R.drawable.ic_type_folder_shortcut));

            getActivity().sendBroadcast(shortcut);
        } else {
            String extension = FileUtils.getExtFromFilename(contextFile.getAbsolutePath());
            if (mimetype != null) {
                if (mimetype.equals("video/3gpp")) {
                    try {
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        metaRetriever.setDataSource(contextFile.getAbsolutePath());
                        String actualMimeType = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                        metaRetriever.release();
                        if (actualMimeType != null) {
                            mimetype = actualMimeType;
                        }
                    } catch (Exception e) {
                        MyLog.custException(TAG, "", e);
                    }
                } else if (mimetype.equals("*/*")) {
                    mimetype = "unknown";
                }
            } else {
                mimetype = "unknown";
            }
            int resource_id = MimeTypeResource.getResourceId(mimetype, extension, 2);
            Intent shortcut_content = new Intent();
            shortcut_content.setAction(Intent.ACTION_VIEW);
            shortcut_content.setDataAndType(Uri.fromFile(contextFile), mimetype);
            shortcut_content.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut_content);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, contextFile.getName());
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getActivity(), resource_id));
            getActivity().sendBroadcast(shortcut);
        }

        doCancel();
    }

    /**
     * Before API 26 the success toast appears before anything is sent. Folders get a SHORTCUT_VIEW
     * intent into FileManagerMain, with the folder URI attached only for local items; files are
     * handled only for local items, so a file on any other source gets no shortcut.
     */
    private void addShortcut(SpinnerListItem item, File contextFile, FihFile mFihFile) {
        if (Build.VERSION.SDK_INT < 26)
            ToastUtil.showToast(mActivity, R.string.fih_file_Add_shortcut_success);
        StorageType curDataSourceType = item.type;
        Intent shortcut_content = null;
        Intent shortcut = null;
        Uri contentURI = null;
        String mimetype = mFihFile.mCustFileColumns.mMIMEType;
        if (contextFile.isDirectory()) {
            shortcut_content = new Intent();
            shortcut_content.setAction("com.melrolia.action.SHORTCUT_VIEW");
            shortcut_content.setClass(mActivity, FileManagerMain.class);
            if (curDataSourceType == StorageType.TYPE_LOCAL) {
                contentURI = Uri.fromFile(contextFile);
                shortcut_content.setData(contentURI);
            }
            shortcut_content.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcut_content.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            shortcut_content.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Log.d(TAG, "add folder shortcut. sdk " + CDAUtils.getAndroidSDKVerdion());
            // From Android O the pin request goes through ShortcutManager with the absolute path
            // as the shortcut id, so pinning the same path again reuses that id; earlier versions
            // send the launcher install broadcast.
            if (CDAUtils.getAndroidSDKVerdion() >= Build.VERSION_CODES.O) {
                ShortcutManager shortcutsMgr = getActivity().getSystemService(ShortcutManager.class);
                ShortcutInfo info = new ShortcutInfo.Builder(getActivity(), contextFile.getAbsolutePath())
                        .setShortLabel(contextFile.getName())
                        .setLongLabel(contextFile.getName())
                        .setIcon(Icon.createWithResource(getActivity(), R.drawable.ic_type_folder_shortcut))
                        .setIntent(shortcut_content)
                        .build();
                shortcutsMgr.requestPinShortcut(info, null);
            } else {
                shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut_content);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, contextFile.getName());
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(getActivity(), R.drawable.ic_type_folder_shortcut));
                getActivity().sendBroadcast(shortcut);
            }
        } else if (curDataSourceType == StorageType.TYPE_LOCAL) {
            String extension = FileUtils.getExtFromFilename(contextFile.getAbsolutePath());
            if (mimetype != null) {
                if (mimetype.equals("video/3gpp")) {
                    try {
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        metaRetriever.setDataSource(contextFile.getAbsolutePath());
                        String actualMimeType = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                        metaRetriever.release();
                        if (actualMimeType != null) {
                            mimetype = actualMimeType;
                        }
                    } catch (Exception e) {
                        MyLog.custException(TAG, "", e);
                    }
                } else if (mimetype.equals("*/*")) {
                    mimetype = "unknown";
                }
            } else {
                mimetype = "unknown";
            }
            int resource_id = MimeTypeResource.getResourceId(mimetype, extension, 2);
            shortcut_content = new Intent();
            shortcut_content.setAction(Intent.ACTION_VIEW);
            contentURI = Uri.fromFile(contextFile);
            shortcut_content.setDataAndType(contentURI, mimetype);
            shortcut_content.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcut_content.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Log.d(TAG, "add file shortcut. sdk " + CDAUtils.getAndroidSDKVerdion());
            if (CDAUtils.getAndroidSDKVerdion() >= Build.VERSION_CODES.O) {
                Icon icon;
                Bitmap compressBitmap = null;
                // An image with a cached bitmap uses the scaled bitmap as its icon; other files,
                // and images missing from the cache, use the MIME type's resource icon.
                Bitmap bitmap = mMyAP.getBitmapFromCache(mFihFile.mPath, mFihFile.mModified, mFihFile.mSize);
                if (bitmap != null) {
                    compressBitmap = Utils.getZoomImage(bitmap);
                }

                if (mimetype.startsWith("image/") && compressBitmap != null) {
                    icon = Icon.createWithBitmap(compressBitmap);
                } else {
                    icon = Icon.createWithResource(getActivity(), resource_id);
                }

                ShortcutManager shortcutsMgr = getActivity().getSystemService(ShortcutManager.class);
                ShortcutInfo info = new ShortcutInfo.Builder(getActivity(), contextFile.getAbsolutePath())
                        .setShortLabel(contextFile.getName())
                        .setLongLabel(contextFile.getName())
                        .setIcon(icon)
                        .setIntent(shortcut_content)
                        .build();
                shortcutsMgr.requestPinShortcut(info, null);
            } else {
                shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut_content);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, contextFile.getName());
                Bitmap compressBitmap = null;
                Bitmap bitmap = mMyAP.getBitmapFromCache(mFihFile.mPath, mFihFile.mModified, mFihFile.mSize);
                if (bitmap != null) {
                    compressBitmap = Utils.getZoomImage(bitmap);
                }
                if (mimetype.startsWith("image/") && compressBitmap != null) {
                    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, compressBitmap);
                } else {
                    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getActivity(), resource_id));
                }
                getActivity().sendBroadcast(shortcut);
            }

        }

    }

    /**
     * Asks MediaStore whether any audio row matches the path: a directory matches rows whose data
     * column is LIKE the pattern built from it, a file matches its exact path. Query errors are
     * printed and leave the result false.
     */
    private static boolean isAudioItem(Context context, String path) {
        Cursor c = null;
        boolean result = false;
        String selection;
        File f = new File(path);
        if (f.isDirectory()) {
            selection = MediaStore.Audio.Media.DATA + Utils.getDBStringWithLike(path);
        } else {
            selection = MediaStore.Audio.Media.DATA + " = " + Utils.getDBString(path);
        }
        try {
            c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Audio.Media.DATA
                    },
                    selection,
                    null,
                    null);
            if (c == null)
                return result;
            if (c.getCount() > 0)
                result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                if (c.getCount() > 0)
                    result = true;
                c.close();
            }
        }
        return result;
    }

    public void DoSearch(String strQuery, Bundle extra) {
        searchFiles(strQuery, extra);
    }

    /**
     * Starts FileSearchActivity over the current path with the show-hidden flag and any filter
     * extras. Local sources start it plainly; favorites start it for result 8718, whose OK result
     * sets the path from the CloudDir extras. Other source types start nothing.
     */
    protected void searchFiles(String query, Bundle extra) {
        LogTool.d(TAG, "searchFiles: mEntryPath = " + mSdCardPath);
        LogTool.d(TAG, "searchFiles: query = " + query);
        Intent startSearch = new Intent(getActivity().getApplicationContext(), FileSearchActivity.class);
        startSearch.putExtra("keyword", query);
        if (extra != null) {
            startSearch.putExtras(extra);
        }
        startSearch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startSearch.putExtra("searchPath", mCurrentPath);
        startSearch.putExtra("isshowhiden", m_bShowHiden);
        if (mDataSourceType.equals(StorageType.TYPE_LOCAL)) {
            startActivity(startSearch);
        } else if (mDataSourceType.equals(StorageType.TYPE_FAVORITE)) {
            startActivityForResult(startSearch, 8718);
        }
    }

    public void notifyAdapterChange() {
        FilesAdapter adapter = (FilesAdapter) getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sorts the rows in place with the helper's comparator, and ArrayAdapter.sort notifies
     * observers itself. The locale from onAttach is set first so name comparison follows it.
     */
    public void sortCurrentList(FileSortHelper sort) {
        FilesAdapter adapter = (FilesAdapter) getAdapter();
        if (adapter != null) {
            if (mLocale != null) {
                sort.setCurLocale(mLocale);
            }
            adapter.sort(sort.getComparator());
        }
    }

    /**
     * Assumes the adapter has been installed.
     */
    public int getItemCount() {
        FilesAdapter adapter = (FilesAdapter) getAdapter();
        return adapter.getCount();
    }

    /**
     * Builds keys the way onCheckItem does: paths for local items, favorite ids as strings for
     * favorites, and nothing for other types, so selectAll stores keys that the rows can be
     * matched against.
     */
    public ArrayList<String> getAllFiles() {
        FilesAdapter adapter = (FilesAdapter) getAdapter();
        ArrayList<String> files = new ArrayList<String>();
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        if (item.type == StorageType.TYPE_LOCAL) {
            for (int i = 0; i < adapter.getCount(); i++) {
                files.add(adapter.getItem(i).mPath);
            }
        } else if (item.type == StorageType.TYPE_FAVORITE) {
            for (int i = 0; i < adapter.getCount(); i++) {
                files.add(String.valueOf(adapter.getItem(i).mCustFileColumns.mFavoriteID));
            }
        }
        return files;
    }


    /**
     * Lookups scan the key list, and both adapters call this for every row they draw.
     */
    private boolean containIDinCheckIDList(String path) {
        synchronized (mCheckItemPathList) {
            return mCheckItemPathList.contains(path);
        }
    }

    /**
     * For favorites the key is a favorite id; the database lookup gives the mFID recorded in
     * mFavoritePathList. If the lookup throws, neither the key nor the FihFile is added, so the
     * lists stay in step; a lookup that returns null still adds the key and file without an id.
     */
    private void addItemToCheckItemIDList(String path, FihFile file) {
        if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            boolean flag = true;
            synchronized (mFavoritePathList) {
                if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    try {
                        FavoriteItem favoriteItem = FavoriteDBUtil.MyFavorite.getFileListCheckID(getActivity(), path);
                        if (favoriteItem != null) {
                            mFavoritePathList.add(favoriteItem.mFID);
                        }
                    } catch (Exception e) {
                        flag = false;
                        Log.d("favorite", "e:" + e.getMessage());
                        Log.e("favorite", "mDataSourceType:" + mDataSourceType + "current spinner:" + SpinnerList.getCurrentSpinnerItemType() + "path:" + path);
                    }
                }
            }
            if (flag) {
                synchronized (mCheckItemPathList) {
                    mCheckItemPathList.add(path);
                }
                addItemToCheckItemFihFileList(file);
            }
        } else {
            synchronized (mCheckItemPathList) {
                mCheckItemPathList.add(path);
            }
            addItemToCheckItemFihFileList(file);
        }
    }

    /**
     * Mirror of addItemToCheckItemIDList: a favorites lookup that throws leaves every list
     * unchanged. The FihFile is removed with List.remove(Object), so an object equal to the one
     * added must be passed.
     */
    private void removeItemFromCheckList(String path, FihFile file) {
        if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            boolean flag = true;
            synchronized (mFavoritePathList) {
                if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    try {
                        FavoriteItem favoriteItem = FavoriteDBUtil.MyFavorite.getFileListCheckID(getActivity(), path);
                        if (favoriteItem != null) {
                            mFavoritePathList.remove(favoriteItem.mFID);
                        }
                    } catch (Exception e) {
                        flag = false;
                        Log.d("favorite", "e:" + e.getMessage());
                        Log.e("favorite", "mDataSourceType:" + mDataSourceType + "current spinner:" + SpinnerList.getCurrentSpinnerItemType() + "path:" + path);
                    }
                }
            }
            if (flag) {
                synchronized (mCheckItemPathList) {
                    mCheckItemPathList.remove(path);
                }
                removeItemFromCheckFihFileList(file);
            }
        } else {
            synchronized (mCheckItemPathList) {
                mCheckItemPathList.remove(path);
            }
            removeItemFromCheckFihFileList(file);
        }
        mIsSelectAll = false;
    }

    /**
     * The favorite id list is cleared only while the source is favorites.
     */
    private void clearCheckedList() {
        synchronized (mCheckItemPathList) {
            mCheckItemPathList.clear();
        }
        synchronized (mCheckItemFihFileList) {
            mCheckItemFihFileList.clear();
        }
        if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            synchronized (mFavoritePathList) {
                mFavoritePathList.clear();
            }
        }
        mIsSelectAll = false;
    }

    private void addItemToCheckItemFihFileList(FihFile f) {
        synchronized (mCheckItemFihFileList) {
            mCheckItemFihFileList.add(f);
        }
    }

    private void removeItemFromCheckFihFileList(FihFile f) {
        synchronized (mCheckItemFihFileList) {
            mCheckItemFihFileList.remove(f);
        }
        mIsSelectAll = false;
    }

    private void clearCheckedFihFileList() {
        synchronized (mCheckItemFihFileList) {
            mCheckItemFihFileList.clear();
        }
        mIsSelectAll = false;
    }

    private int getCheckItemIDListSize() {
        synchronized (mCheckItemPathList) {
            return mCheckItemPathList.size();
        }
    }

    /**
     * Returns the live list, not a copy; the lock only covers reading the reference, so callers
     * that keep it past a selection change copy it first, as the delete and paste paths do.
     */
    private ArrayList<String> getCheckedList() {
        synchronized (mCheckItemPathList) {
            return mCheckItemPathList;
        }
    }

    /**
     * Also the live list; the compress, paste and menu code either copy it or read it at once.
     */
    private ArrayList<String> getFavoriteCheckedList() {
        synchronized (mFavoritePathList) {
            return mFavoritePathList;
        }
    }

    /**
     * Replaces the key list with the given keys, and null leaves it empty. For favorites the id
     * list is rebuilt by looking up each key in the database, skipping keys that have no record.
     */
    private void addList2CheckedList(ArrayList<String> list) {
        synchronized (mCheckItemPathList) {
            mCheckItemPathList.clear();
            if (list != null) {
                mCheckItemPathList.addAll(list);
            }
        }
        if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            synchronized (mFavoritePathList) {
                mFavoritePathList.clear();
                if (list != null) {
                    for (String path : list) {
                        FavoriteItem favoriteItem = FavoriteDBUtil.MyFavorite.getFileListCheckID(getActivity(), path);
                        if (favoriteItem != null) {
                            mFavoritePathList.add(favoriteItem.mFID);
                        }
                    }
                }
            }
        }
    }

    private void addList2CheckedFihFileList(ArrayList<FihFile> list) {
        synchronized (mCheckItemFihFileList) {
            mCheckItemFihFileList.clear();
            if (list != null) {
                mCheckItemFihFileList.addAll(list);
            }
        }
    }

    private boolean isSelectedFileListEmpty() {
        synchronized(mCheckItemPathList) {
            return mCheckItemPathList.isEmpty();
        }
    }

    public ArrayList<String> getSelectedFileList() {
        return getCheckedList();
    }

    /**
     * Both lists are rebuilt from the adapter in row order, so afterwards the key at index i and
     * the FihFile at index i describe the same row.
     */
    public void selectAll() {
        if(((FileManagerApp)mActivity.getApplicationContext()).DEBUG) Log.d("gengqiang","selectAll()");
        ArrayList<String> strFiles = getAllFiles();
        addList2CheckedList(strFiles);
        clearCheckedFihFileList();

        for(int i=0; i < getAdapter().getCount(); i++) {
            FihFile f = (FihFile)getAdapter().getItem(i);
            addItemToCheckItemFihFileList(f);
        }
    }

    /**
     * Clear the selection
     */
    public void clearSelection() {
        clearCheckedList();
    }

    /**
     * Toggles one row: a checked key is removed and false returned; otherwise it is added and true
     * returned. If the count then equals the row count the select-all flag is set, e.g. checking
     * the last of 12 rows with 11 already checked.
     */
    public boolean onCheckItem(FihFile f, View v) {
        boolean isCheck = true;
        String path = null;
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        if (item.type == StorageType.TYPE_LOCAL) {
            path = f.mCustFileColumns.mPath;
        } else if (item.type == StorageType.TYPE_FAVORITE) {
            path = String.valueOf(f.mCustFileColumns.mFavoriteID);
        }
        if (containIDinCheckIDList(path)) {
            removeItemFromCheckList(path,f);
            isCheck = false;
        } else {
            addItemToCheckItemIDList(path,f);
            if(getAdapter().getCount() == mCheckItemPathList.size()) {
                mIsSelectAll = true;
            }
        }

        return isCheck;
    }

    // Returns the current level for the given media path
    private int getPathLevel(String path) {
        // Counts the path's depth below the current item's root; an empty path, a missing item or
        // root, or a path equal to the root give 0.
        int level = 0;
        if (TextUtils.isEmpty(path)) {
            return level;
        }

        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        if (item == null) {
            return level;
        }

        String root = item.root;
        if (root == null) {
            return level;
        }

        String ends = path.substring(root.length());
        if (ends == null) {
            return level;
        }

        if (ends.isEmpty()) {
            return level;
        }

        // With root /storage/emulated/0 and path /storage/emulated/0/DCIM/Camera, the remainder
        // /DCIM/Camera splits into three parts, the first empty, so the level is 2.
        String[] tmpStr = ends.split(File.separator);
        if (tmpStr != null) {
            level = tmpStr.length - 1;
        }

        return level;
    }

    /**
     * Inside app twins, the primary storage prefix is rewritten to the twins root first, and a
     * trailing separator is dropped from any path longer than "/".
     */
    @Override
    public void onPathChanged(String path) {
        LogTool.e(TAG, "path = " + path);

        if (AppTwinsUtils.isInAppTwins()) {
            path = path.replaceFirst(Environment.getExternalStorageDirectory().getAbsolutePath(), "/storage/emulated/999");
            Log.d(TAG, "Change path " + path);
        }

        if (path.endsWith(File.separator) && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }

        int iLevel = getPathLevel(path);

        // Trims the position stack to the target level and restores that level's position. With
        // the stack [4, 7, 2] and level 1, entry 2 is dropped and 7 popped, so the list scrolls to
        // row 7 and [4] remains; a level at or beyond the stack size clears it and scrolls to the
        // top.
        if (iLevel >= 0) {
            if (mIndexList != null && mIndexList.size() > 0) {
                for (int i = mIndexList.size() - 1; i > iLevel; --i) {
                    mIndexList.remove(i);
                }

                if (iLevel < mIndexList.size()) {
                    m_iIndex = mIndexList.remove(iLevel);
                } else {
                    mIndexList.clear();
                    m_iIndex = 0;
                }
            }
        } else {
            mIndexList.clear();
            m_iIndex = 0;
        }

        openDirectory(path);
    }

    /**
     * Returning false means the back key was handled here; true lets the host handle it. While
     * loading the key is swallowed, in selection mode it only leaves selection, and below the
     * storage root it opens the parent folder at its saved position.
     */
    @Override
    public boolean onBackPressed() {
        LogTool.d(TAG, "onBackPressed() mCurrentPath " + mCurrentPath);
        if (m_bFilesLoading) {
            return false;
        }

        if (mOptionMenuState == OptionMenuState.SELECTION) {
            doCancel();
            ((FilesAdapter)getAdapter()).setAdapterOptionMenuState(mOptionMenuState);
            Statistics.pageEnd(getActivity(), "file_select_view", 138);
            Statistics.pageStatistics(getActivity(), "file_list_all_view", 131);
            return false;
        }

        // Stops at a mount point, the app twins root or the storage item's root, and hands the key
        // to the host there.
        if (!isRoot(mCurrentPath) && mCurrentPath != null && !mCurrentPath.equals(mSdCardPath)) {
            // Restore the list position of the parent folder
            if (!mIndexList.isEmpty()) {
                m_iIndex = mIndexList.remove(mIndexList.size() - 1);
            } else {
                m_iIndex = 0;
            }

            if (mCurrentPath_ID == null) {
                mCurrentPath_ID = "/0".concat(File.separator);
            } else {
                new File(mCurrentPath_ID).getParent();
            }
            openDirectory(new File(mCurrentPath).getParent());
            return false;
        }

        return true;
    }

    /**
     * With nothing checked, the clicked entry becomes mFihFile and is refreshed from MediaStore,
     * so single-item actions have its MIME type. Outside selection mode, a second click on the
     * same entry within 500 ms is dropped.
     */
    @Override
    public void onListItemClick(View v, int position, long id) {
        FihFile file = (FihFile) getAdapter().getItem(position);

        if (mCheckItemPathList != null && mCheckItemPathList.size() == 0) {
            mFihFile = (FihFile) getAdapter().getItem(position);
            mFihFile = getRefreshFileInfo(mFihFile);
        }

        if (mOptionMenuState != OptionMenuState.SELECTION) {
            long currenttime = System.currentTimeMillis();
            if (mOldFile != null && file.toString().equals(mOldFile.toString())) {
                long diff = currenttime - mOldTime;
                if (diff < 500) {
                    //Actually, it is for over click
                    mOldFile = file;
                    mOldTime = currenttime;
                    return;
                }
            }

            mOldFile = file;
            mOldTime = currenttime;
        }

        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        // In selection mode the click toggles the row's key, path for local rows and favorite id
        // for favorites, then redraws, reports counts and rebuilds the menus. When exactly one key
        // remains, the popup menu is rebuilt for the row whose path equals it.
        if (mOptionMenuState == OptionMenuState.SELECTION) {
            String path = null;
            if (item.type == StorageType.TYPE_LOCAL) {
                path = file.mPath;
            } else if (item.type == StorageType.TYPE_FAVORITE) {
                path = String.valueOf(file.mCustFileColumns.mFavoriteID);
            }
            if (containIDinCheckIDList(path)) {
                removeItemFromCheckList(path,file);
            } else {
                addItemToCheckItemIDList(path,file);
                if(getAdapter().getCount() == mCheckItemPathList.size()) {
                    mIsSelectAll = true;
                }
            }

            if (isSelectedFileListEmpty()) {
            }

            ((FilesAdapter)getAdapter()).setAdapterOptionMenuState(mOptionMenuState);
            onItemSelectedChange();

            if (mCheckItemPathList != null && mCheckItemPathList.size() == 1) {
                for (int i = 0; i < ((FilesAdapter)getAdapter()).getCount(); i++) {
                    path = ((FihFile)((FilesAdapter)getAdapter()).getItem(i)).mPath;
                    if (mCheckItemPathList.get(0).equals(path)) {
                        initPopupMenu(((FileManagerMain) getActivity()).getPopup(), (FihFile) getAdapter().getItem(i));
                    }
                }
            }
            changeMenuState();
        } else if (!file.mIsFolder && !file.mIsDisk) {
            LogTool.d(TAG, "onListItemClick->open pos " + position + " file " + file.mPath);
            ArrayList<FihFile> mFihFileList = new ArrayList<FihFile>();
            mFihFileList.add(mFihFile);
            if (item.type == StorageType.TYPE_LOCAL) {
                mFileOperator.openFile(new File(file.mPath), mFileSortHelper.getSortMethodType(), file.mCustFileColumns.mMIMEType);
            } else if (item.type == StorageType.TYPE_FAVORITE) {
                if (file.mCustFileColumns.mIsExists == 1) {
                    SpinnerListItem getCurrentItem = Utils.getCurrentItem(file.mCustFileColumns.mFavoriteType, file.mCustFileColumns.mFavoriteName);
                    if (getCurrentItem != null) {
                        if (getCurrentItem.type == StorageType.TYPE_LOCAL) {
                            mFileOperator.openFile(new File(file.mPath), mFileSortHelper.getSortMethodType(), file.mCustFileColumns.mMIMEType);
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.fih_file_browser_error_file_not_exists_txt, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showRemoveFavoriteDialog(getActivity(), file);
                }
            }
        } else {
            LogTool.d(TAG, "onListItemClick->open pos " + position + " folder " + file.mPath);
            m_iIndex = 0;
            mIndexList.add(Integer.valueOf(position));

            if (mCurrentPath_ID == null) {
                mCurrentPath_ID = "/0".concat(File.separator);
            }
            if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                if (file.mCustFileColumns.mIsExists == 1) {
                    SpinnerListItem getCurrentItem = Utils.setCurrentItemTo(file.mCustFileColumns.mFavoriteType, file.mCustFileColumns.mFavoriteName);
                    if (getCurrentItem != null) {
                        openFavoriteDirectory(getCurrentItem, file.mPath);
                        if (getCurrentItem.type == StorageType.TYPE_LOCAL) {
                            FrequenceDBUtil.Frequence.updateFrequence(getActivity(), file);
                        }
                    }
                } else {
                    showRemoveFavoriteDialog(getActivity(), file);
                }
            } else {
                openDirectory(file.mPath);
                if (item.type == StorageType.TYPE_LOCAL) {
                    FrequenceDBUtil.Frequence.updateFrequence(getActivity(), file);
                }
            }
        }
    }

    /**
     * Reads the whole file named by the "item" extra into a buffer sized to the file length, then
     * stores it as the photo of the contact in the result's data URI through the legacy Contacts
     * API and shows a confirmation toast. Read errors are logged.
     */
    private void pickContanct(int resultCode, Intent result) {
        byte[] b = null;
        if (result != null) {
            InputStream is = null;
            try {
                is = new FileInputStream(result.getStringExtra("item"));
                File f = new File(result.getStringExtra("item"));
                b = new byte[Integer.parseInt(String.valueOf(f.length()))];
                while (is.read(b) > 0) {
                    ;
                }
            } catch (FileNotFoundException e) {
                MyLog.custException(TAG, "", e);
            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        MyLog.custException(TAG, "", e);
                    }
                }
            }
            Contacts.People.setPhotoData(getActivity().getApplicationContext().getContentResolver(), result.getData(), b);
            // popup toast to notice user
            Toast.makeText(getActivity().getApplicationContext(), R.string.fih_file_browser_icon_changed_txt, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Routes every result started by this fragment; several codes appear as literals that equal
     * the constants at the top, and codes such as 8725 fall to the default branch.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
        case 3:
            Log.d("myfavorite", "REQUST_MYFAVORITE_SELECT");
            if (resultCode == Activity.RESULT_OK) {
                FileListResetLoader();
            }
            break;
        case 0:
            pickContanct(resultCode, result);
            break;
        // A search filter result forwards its keywords along with all its extras.
        case Constants.FIH_SEARCH_FILTER:
            if (resultCode == Activity.RESULT_OK) {
                if (Intent.ACTION_SEARCH.equals(result.getAction())) {
                    String strQuery = result.getStringExtra("keywords");

                    DoSearch(strQuery, result.getExtras());
                }
            }
            break;
        // Request code 1 comes from set_contact. Without WRITE_CONTACTS granted a toast names the
        // missing permission; a NullPointerException from setContactRingtone is swallowed.
        case 1:
            int permissionCheck1 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS);
            if (permissionCheck1 == PackageManager.PERMISSION_GRANTED) {
                try {
                    if (result != null) {
                        FileOperator.setContactRingtone(getActivity(), result, true);
                    }
                } catch (NullPointerException e) {
                    ;// user click animation to cancel
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.m_permission_additional_tip3, getString(R.string.m_permission_granting_contacts)), Toast.LENGTH_SHORT).show();
            }
            break;
        // The destination picker returned OK. The keys are snapshotted into mSelectedFileList,
        // which the conflict dialog reuses, and the selection is cleared before anything is
        // pasted.
        case 2:
            if (resultCode == Activity.RESULT_OK) {
                String appId = result.getStringExtra("FETCH_FOLDER_APPID_KEY");
                SpinnerListItem fromSpinnerItem = SpinnerList.getCurrentSpinnerItem();
                SpinnerListItem toSpinnerItem = fromSpinnerItem;
                ArrayList<String> selectedFileList = new ArrayList<String>();
                if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    selectedFileList.addAll(getFavoriteCheckedList());
                } else {
                    selectedFileList.addAll(getSelectedFileList());
                }
                mPasteIntent = result;
                mPasteFromSpinner = fromSpinnerItem;
                mPasteToSpinner = toSpinnerItem;
                mSelectedFileList.clear();
                mSelectedFileList.addAll(selectedFileList);
                clearSelection();

                // openPasteDirectory may make the destination's storage the current item, so
                // toSpinnerItem is read again afterwards while fromSpinnerItem stays the source. A
                // non-empty app id skips the paste here.
                if (mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE) {
                    openPasteDirectory(fromSpinnerItem, result, mCopyState, appId);
                }

                if (TextUtils.isEmpty(appId)) {
                    toSpinnerItem = SpinnerList.getCurrentSpinnerItem();
                    doNewPaste(result, fromSpinnerItem, toSpinnerItem, selectedFileList);
                }
            } else {
                // On cancel the selection is dropped, and favorites call
                // Utils.setSpinnerFavoriteItem, the same call doNewPaste makes after a download
                // request.
                doCancel();
                if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    Utils.setSpinnerFavoriteItem();
                }
            }
            break;
        case Constants.REQ_RENAME_OTG_FILE:
            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = result.getData();
                // Only the root of a non-primary volume is accepted: the tree path must end in ':'
                // and not contain primary. A path like /tree/XXXX:Music, or the primary volume,
                // reopens the access dialog; an accepted URI is stored and the rename proceeds
                // against the favorite's storage or the current item.
                String CmpUriStr = treeUri.getPath().substring(treeUri.getPath().length() - 1);
                if (!":".equals(CmpUriStr) || treeUri.getPath().contains("primary")) {
                    DeleteDialog deleteDialog = new DeleteDialog();
                    deleteDialog.getDocumentFileUriDialog(mActivity, this, Constants.REQ_RENAME_OTG_FILE, Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
                } else {
                    Utils.setOTGUriPreferences(mActivity, treeUri.toString());
                    if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                        SpinnerListItem getCurrentItem = Utils.getCurrentItem(mFihFile.mCustFileColumns.mFavoriteType, mFihFile.mCustFileColumns.mFavoriteName);
                        doRename(getCurrentItem, mFihFile);
                    } else {
                        doRename(SpinnerList.getCurrentSpinnerItem(), mFihFile);
                    }
                }
            }
            break;
        // Same tree URI check as rename; once a URI is accepted and stored, the new-folder dialog
        // opens.
        case Constants.REQ_ADD_OTG_FILE:
            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = result.getData();
                String CmpUriStr = treeUri.getPath().substring(treeUri.getPath().length() - 1);
                if (!":".equals(CmpUriStr) || treeUri.getPath().contains("primary")) {
                    DeleteDialog deleteDialog = new DeleteDialog();
                    deleteDialog.getDocumentFileUriDialog(mActivity, this, Constants.REQ_ADD_OTG_FILE, Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
                } else {
                    Utils.setOTGUriPreferences(mActivity, treeUri.toString());
                    doNewFolder();
                }
            }
            break;
        // Same check; once accepted, OTG access is refreshed, a clone of the checked keys is
        // deleted and the selection is cleared.
        case Constants.REQ_DELETE_OTG_FILE:
            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = result.getData();
                String CmpUriStr = treeUri.getPath().substring(treeUri.getPath().length() - 1);
                if (!":".equals(CmpUriStr) || treeUri.getPath().contains("primary")) {
                    DeleteDialog deleteDialog = new DeleteDialog();
                    deleteDialog.getDocumentFileUriDialog(mActivity, this, Constants.REQ_DELETE_OTG_FILE, Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
                } else {
                    Utils.setOTGUriPreferences(mActivity, treeUri.toString());
                    FileOperator.getOTGPermission(getActivity(), SpinnerList.getCurrentSpinnerItem().root);
                    ArrayList<String> list = (ArrayList<String>) getSelectedFileList().clone();
                    doDelete(SpinnerList.getCurrentSpinnerItem(), list);
                    clearCheckedList();
                }
            }
            break;
        case Constants.REQ_MULTI_SHARE:
            // 7 is FILELIST_MSG_CLEAR_OPTION, which leaves selection mode once the share chooser
            // returns.
            mUpdateFileListHandler.sendEmptyMessage(7);
            break;
        case Constants.REQ_ADD_PLAYLIST:
            doCancel();
            changeMenuState();
            break;
        // A result from the favorites search: the returned directory and its id become the current
        // path; the list itself is not reloaded here.
        case 8718: {
            if (resultCode == Activity.RESULT_OK) {
                String pathid = result.getStringExtra("CloudDirId");
                String path = result.getStringExtra("CloudDir");
                setPath(path);
                mCurrentPath_ID = pathid;
                mCurrentPath = path;
            }
        }
        break;
        case 8719: {
            if (resultCode == Activity.RESULT_OK) {
                String pathid = result.getStringExtra("CloudDirId");
                String path = result.getStringExtra("CloudDir");
                setPath(path);
                mCurrentPath_ID = pathid;
                mCurrentPath = path;
            }
        }
        break;
        default:
            break;
        }
    }

    /**
     * Opens a path handed over by the universal search. Each spinner item whose root occurs in the
     * path is selected in turn, so the last match in list order wins; the path id is reset to "/0"
     * and a refresh starts.
     */
    public void openUniversalSearchResult(Intent intent) {
        if (intent.getData() != null) {
            String pathid = "/0";
            String path = intent.getData().getPath();

            List<SpinnerListItem> allSpinner = SpinnerList.getSpinnerListItems();
            for (int i = 0; i < allSpinner.size(); i++) {
                if (path.contains(allSpinner.get(i).root)) {
                    SpinnerList.setCurrentSelection(i);
                }
            }

            ((FileManagerMain) getActivity()).refreshCurrentTabMenu();
            ((FileManagerMain) getActivity()).setToolBarTitle(0);
            setPath(path);
            mCurrentPath_ID = pathid;
            mCurrentPath = path;
            beginRefreshTask();
        } else {
            Log.d(TAG, "UniversalSearchResult Exception!");
        }
    }

    /**
     * Requests write access for the destination, works out the destination path, switches the
     * current storage item when that path lies outside the source root, and opens the destination
     * folder. Download and upload states return at once, and so does a destination that resolves
     * to no path.
     */
    public void openPasteDirectory(SpinnerListItem fromspinneritem, Intent result, CopyState state, String appid) {
        LogTool.d(TAG, "openPasteDirectory: fromspinneritem=" + fromspinneritem + ", result=" + result + ", state=" + state + ", appid=" + appid);
        String toPath = null;
        SpinnerListItem targetItem = SelectPathSpinnerList.getCurrentSpinnerItem();
        if (getActivity() != null && SpinnerList.getCurrentSpinnerItem() != null && targetItem != null) {
            // A move asks for SD card access covering both items; a copy asks for OTG access only
            // when the destination is a USB or OTG item.
            if (state == CopyState.MOVE) {
                FileOperator.getSdCardPermission(getActivity(), fromspinneritem, targetItem, 2);
            } else if (state == CopyState.COPY && targetItem != null && (targetItem.description.toLowerCase().contains("usb") || targetItem.description.contains(FileManagerApp.mFrameworkOTGstr))) {
                FileOperator.getOTGPermission(getActivity(), targetItem.root);
            }
        }
        switch (state) {
        case COPY:
            Uri uri = ((Uri) result.getParcelableExtra("DOWNLOAD_PATH"));
            if (SelectPathSpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_LOCAL) {
                if (SelectPathSpinnerList.getCurrentSpinnerItem().description != null && (SelectPathSpinnerList.getCurrentSpinnerItem().description.toLowerCase().contains("usb") || SelectPathSpinnerList.getCurrentSpinnerItem().description.contains(FileManagerApp.mFrameworkOTGstr))) {
                    // For an OTG destination, file access uses the picked URI's path and document
                    // access uses the path string extra; any other access type leaves the path
                    // null, and nothing is opened.
                    if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
                        toPath = uri.getPath();
                    } else if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE) {
                        toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                    }
                } else {
                    toPath = uri.getPath();
                }
            }
            break;
        case DOWNLOAD:
        case UPLOAD:
            return;
        case MOVE:
            uri = ((Uri) result.getParcelableExtra("DOWNLOAD_PATH"));
            if (SelectPathSpinnerList.getCurrentSpinnerItem().description != null && (SelectPathSpinnerList.getCurrentSpinnerItem().description.toLowerCase().contains("usb") || SelectPathSpinnerList.getCurrentSpinnerItem().description.contains(FileManagerApp.mFrameworkOTGstr))) {
                if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
                    toPath = uri.getPath();
                } else if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE) {
                    toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                }
            } else {
                toPath = uri.getPath();
            }
            break;
        default:
            break;
        }

        if (TextUtils.isEmpty(toPath)) {
            return;
        }
        if (TextUtils.isEmpty(appid)) {
            // The separator is appended to both sides so a target equal to the source root still
            // counts as inside it, while a sibling root with a longer name does not. Only a target
            // outside the source root switches the storage item before opening.
            if (!(toPath + File.separator).startsWith(fromspinneritem.root + File.separator)) {
                SpinnerListItem item = setSpinnerItem(toPath);
                if (item != null) {
                    initAndOpenCurrentPath(item);
                }
            }
        }
        // The destination opens in whichever storage item is current by now.
        openDirectory(toPath);
    }

    /**
     * With hidden files shown, only ".nomedia" is left out. Otherwise every entry that
     * File.isHidden reports is dropped, which on Android means names starting with ".".
     * With hidden files shown, everything except ".nomedia" is accepted. Otherwise anything
     * File.isHidden() reports is dropped.
     * With m_bShowHiden set, everything except ".nomedia" is listed. Otherwise files File.isHidden
     * reports as hidden, such as dot-files, are dropped.
     */
    public static class FileShowFilter implements FilenameFilter{
        @Override
        public boolean accept(File dir, String filename) {
            File file = new File (dir.getAbsolutePath() + File.separator + filename);
            
            if (m_bShowHiden) {
                return file != null && !filename.equals(".nomedia");
            }else{
                return file != null && !file.isHidden();
            }
        }
    }

    /**
     * Picks the first spinner item whose root is a prefix of toPath, makes it current and returns
     * it, or returns null. No separator is added, so list order decides between roots that prefix
     * one another.
     */
    private SpinnerListItem setSpinnerItem(String toPath) {
        final List<SpinnerListItem> spinnerItemList = SpinnerList.getSpinnerListItems();
        for (int i = 0; i < spinnerItemList.size(); i++) {
            SpinnerListItem currentSpinnerListItem = spinnerItemList.get(i);
            if (toPath.startsWith(currentSpinnerListItem.root)) {
                SpinnerList.setCurrentSelection(i);
                LogTool.d(TAG, "setCurrentSelection 8" + i);
                return currentSpinnerListItem;
            }
        }
        return null;
    }
        
    /**
     * Runs on the refresh task's background thread. The folder is listed through FileShowFilter
     * and each entry wrapped; FileOperator then fills the media columns for the whole batch. A
     * blank path, or a listing that returns null such as an unreadable folder, gives an empty
     * list.
     */
    private List<FihFile> getFilesFromLocal(String path) {
        List<FihFile> fihFiles = new ArrayList<FihFile>();
        if (TextUtils.isEmpty(path)) {
            LogTool.e(TAG, "path == null");
        } else {
            LogTool.d(TAG, "open path = " + path);
            File f = new File(path);
            File[] files = f.listFiles(new FileShowFilter());

            if (files == null) {
                LogTool.e(TAG,"files == null");
            } else {
                for (int i = 0; i < files.length; i++) {
                    FihFile entry = new FihFile(files[i]);
                    fihFiles.add(entry);
                }
                getMyFileOperator().setFileArrayFileColumns(path, fihFiles);
                mFileListLocalCount = fihFiles.size();
            }
        }
        return fihFiles;
    }
    
    /**
     * Only local items report a count; every other type reports 0.
     */
    public int getFileListCount(SpinnerListItem currentSpinnerListItem) {
        int iCount = 0;
        if (currentSpinnerListItem.type == StorageType.TYPE_LOCAL) {
            iCount = mFileListLocalCount;
        }
        return iCount;
    }

    public static String getCurrentPath() {
        return mCurrentPath;
    }
    
    /**
     * Mount points and the app twins root count as top levels, both for back navigation and for
     * hiding row checkboxes.
     */
    private static boolean isRoot(String path) {
        if (StorageVolumeUtil.isMountPoint(path) || path.equals("/storage/emulated/999")) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Case-insensitive, so "Photos" counts as taken when "photos" exists; a folder that cannot be
     * listed reports no clash.
     */
    private static boolean checkFilenameExist(String currentPath,String newFilename){
        boolean isExsitname = false;
        File currentfile = new File(currentPath);
        String[] filename = currentfile.list();
        if(filename != null){
            for (String file_name : filename) {
                if(file_name.equalsIgnoreCase(newFilename)){
                    return true;
                }
            }
        }
        return isExsitname;
    }
    
    /**
     * Appends a number until a free name is found: with "New folder" and "New folder 1" present,
     * "New folder 2" is returned. Only local items are probed, other types get the name unchanged,
     * and a null path probes under /sdcard/.
     */
    private String getNewFolderName(String current_path, String folder_name, StorageType type,
            String appKey) {
        String default_name = folder_name;
        String head_name = "/sdcard/";
        if (current_path != null) {
            if (current_path.endsWith(File.separator)) {
                head_name = current_path;
            } else {
                head_name = current_path + File.separator;
            }
        }

        int i = 1;
        switch (type) {
        case TYPE_LOCAL:
            File f = new File(head_name + folder_name);
            while (f.exists()) {
                folder_name = default_name + " " + (i++);
                f = new File(head_name + folder_name);
            }
            break;
        }
        return folder_name;
    }

    /**
     * Opens the new-folder dialog for the current path. Nothing opens while an OTG operation is
     * interrupted, when the item has no root, or when its storage is full.
     */
    private void doNewFolder() {

        LogTool.d(TAG, "doNewFolder");

        if(FileOperator.isBreakOtgOperation(getContext())){
            ToastUtil.showToast(getActivity(),R.string.fih_file_browser_error_illegal_operation);
            LogTool.d(TAG, "cancel doNewFolder because isBreakOtgOperation");
			((FileManagerMain) getActivity()).foreBackToMainPage();
            return;
        }
           
        Context ctx = new ContextThemeWrapper(getActivity(),
                R.style.Theme_DeviceDefault_Light);
        final View view = View.inflate(ctx, R.layout.newfolderview, null);
        final EditText name = (EditText) view.findViewById(R.id.folder_name);
        final TextView path = (TextView) view.findViewById(R.id.path);
        final TextView error = (TextView) view.findViewById(R.id.error_log);
        final SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();

        // The path line swaps the item's root for a readable label: the OTG or SD label for
        // removable items, the phone label otherwise, and the item description for LAN disks and
        // other items. For example, /storage/emulated/0/Music on internal storage shows as the
        // phone label followed by /Music, in brackets.
        if (item.root != null) {
            if (mDataSourceType == StorageType.TYPE_LOCAL) {
                if (item.isRemovable) {   // otg or sdcard
                    if ((item.root != null && item.root.toLowerCase().contains("usb"))
                            || (item.description != null && (item.description
                                    .contains(FileManagerApp.mFrameworkOTGstr) || item.description.toLowerCase()
                                    .contains("usb")))) {
                                 //OTG
                                 path.setText("("
                                         + mCurrentPath.replaceFirst(
                                                 item.root,
                                                 getString(R.string.mainpage_OTG_storage)) + ")");
                    }else{  //sdcard
                        path.setText("("
                                + mCurrentPath.replaceFirst(
                                        item.root,
                                        getString(R.string.mainpage_sdcard_storage))
                                + ")");
                    }
                }else{  // emulate
                    path.setText("("
                            + mCurrentPath
                                    .replaceFirst(
                                            item.root,
                                            getString(R.string.mainpage_phone_storage)) + ")");
                }
            } else if (item.root.equals(LanDeviceUtil.LAN_DISK_ROOT_PATH)) {
                path.setText("(" + item.description + getCurrentPath() + ")");
            } else {
                path.setText("("
                        + getCurrentPath().replaceFirst(Pattern.quote(item.root),
                                Matcher.quoteReplacement(item.description)) + ")");
            }

            // A full storage only shows a toast; no dialog opens.
            if (FileOperator.isStorageFull(item.root)) {
                ToastUtil.showToast(getActivity(),R.string.str_netstorage_insufficient_storage);
                LogTool.d(TAG, "Storage is full at " + item.root + " isOTg " +item.isOtg);
            } else {
                name.setText(getNewFolderName(getCurrentPath(),
                        getString(R.string.fih_filebrowser_new_folder_name),
                        item.type, item.appid));
                name.setSelection(0, name.getText().length());
                // The positive button checks the trimmed name: empty, invalid characters, or a
                // case-insensitive clash in a local folder each give a toast and return.
                // AlertDialog buttons dismiss the dialog after the listener runs, so a rejected
                // name closes it and the user reopens it to try again.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if(getActivity() == null){
                            return ;
                        }

                        LogTool.d(TAG, "which = " + which);
                        if (which == DialogInterface.BUTTON_POSITIVE) {

                            final String folder_name = name.getText()
                                    .toString().trim();

                            if (folder_name.equals("")) {
                                Toast.makeText(
                                        getActivity(),
                                        R.string.fih_file_browser_error_empty_folder_txt,
                                        Toast.LENGTH_SHORT).show();
                                return ;
                            } else if (!Utils.checkFilenameValid(folder_name)) {
                                Toast.makeText(
                                        getActivity(),
                                        R.string.fih_file_browser_error_invalid_folder_txt,
                                        Toast.LENGTH_SHORT).show();
                                return ;
                            } else if (mDataSourceType == StorageType.TYPE_LOCAL
                                    && checkFilenameExist(getCurrentPath(),
                                            folder_name)) {
                                Toast.makeText(
                                        getActivity(),
                                        R.string.fih_file_browser_file_folder_exsit,
                                        Toast.LENGTH_SHORT).show();
                                return ;
                            }
                            
                            if (mActivity != null) {
                                InputMethodManager imm = (InputMethodManager) mActivity
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
                            }

                            // The type is read again at click time; only local items create a
                            // folder.
                            final StorageType type = SpinnerList
                                    .getCurrentSpinnerItemType();
                            if (type == StorageType.TYPE_LOCAL) {
                                
                                // A name equal to the debug switch code also flips the debug flag,
                                // and the folder is still created with that name.
                                switchFileManagerDebugStatus(folder_name);
                                
                                final File folder = new File(getCurrentPath(),
                                            folder_name);
                                final SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
                                boolean result = false;
                                boolean isNotFindFile = false;
                                
                                // USB or OTG items check access again: with file access mkdir is
                                // used; with document access the folder is created through the
                                // stored tree URI inside the document that matches the current
                                // path. When that document cannot be found, a not-found toast
                                // replaces the generic failure toast.
                                if(item.description != null && 
                                        (item.description.toLowerCase().contains("usb") || item.description.contains(FileManagerApp.mFrameworkOTGstr))){
                                    if(FileOperator.isBreakOtgOperation(getContext())){
	                                    ToastUtil.showToast(getActivity(),R.string.fih_file_browser_error_illegal_operation);
	                                    LogTool.d(TAG, "cancel doNewFolder because isBreakOtgOperation");
						 				((FileManagerMain) getActivity()).foreBackToMainPage();
	                                    return;
	                                }
                                	
                                    FileOperator.getOTGPermission(getActivity(), SpinnerList.getCurrentSpinnerItem().root);
                                    
                                    if(Constants.mOTGPermission == Constants.OTGPermissionType.FILE){
                                        result = folder.mkdir();
                                        
                                    }else if(Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE){
                                        Utils.getOTGUriPreferences(getActivity());
                                        DocumentFile pickedDir = DocumentFile.fromTreeUri(
                                                getActivity(),
                                                Uri.parse(Utils.OTG_URI));
                                        DocumentFile pickedDirTemp = null;
                                        
                                        pickedDirTemp = FileOperator.getDocumentFilePath(getActivity(), item, getCurrentPath(), pickedDir);
                                        if(pickedDirTemp == null){
                                        	result = false;
                                        	isNotFindFile = true;

                                        } else {
                                            pickedDirTemp = FileOperator.getDocumentFilePath(getActivity(), item, getCurrentPath(), pickedDir).createDirectory(folder_name);
                                            if(pickedDirTemp != null){
                                                result = pickedDirTemp.exists();
                                            }                                        
                                        }                                        
                                    }
                                }else{   
                                    result = folder.mkdir();
                                }   
                                // Set before the result is known; on success the reload scrolls to
                                // the new folder, and on failure the name waits for whatever
                                // refresh comes next.
                                mNewFileName = folder_name;
                                if(result){ 
                                    // The new folder is scanned into the app's file database
                                    // before the reload.
                                    FileDataBase.ScanFolder(folder.getAbsolutePath()); 
                                    FileListResetLoader();
                                }else{
                                	if(isNotFindFile){
                                        Toast.makeText(getActivity(),R.string.fih_file_browser_error_not_find_file, Toast.LENGTH_SHORT).show();
                                	}else{   
                                    Toast.makeText(getActivity(),R.string.fih_file_browser_error_create_folder_txt,Toast.LENGTH_SHORT).show();
                                }
                                }

                            }
                        }
                    }
                };

                final AlertDialog new_folder = new AlertDialog.Builder(ctx)
                        .setTitle(R.string.add_new_folder_menu)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create();
               new_folder.getWindow().setSoftInputMode(
                       WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                       WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
               // Shows the keyboard 300 ms after the dialog is shown.
               new Handler().postDelayed(new Runnable() {
                       @Override
                       public void run() {
                               InputMethodManager inputmanager = (InputMethodManager)mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                               inputmanager.showSoftInput(name, 0);
                       }
               }, 300);
                new_folder.show();
                // Checks while typing: an empty name disables OK and shows an error, invalid
                // characters are corrected in place with a toast listing the forbidden characters
                // and a 50 ms vibration, and correctFileName also trims a name past the length
                // limit.
                TextWatcher tw = new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start,
                            int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void afterTextChanged(Editable s) {
                        if (name.getText().toString().trim().length() == 0) {
                            new_folder.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            error.setText(R.string.fih_file_browser_error_empty_folder_txt);
                        }else{
                            boolean isChange = false;
                            if(!Utils.checkFilenameValid(name.getText().toString().trim())){
                                Utils.correctFileName(s,isChange);
                                if(isAdded()){
                                    showToast(getString(R.string.fih_file_browser_cannot_contain_characters,getIllegalString()));
                                }
                                Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                                vibrator.vibrate(50);
                            }else{
                                error.setText(null);
                                new_folder.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            }
                                
                            if(Utils.isMaxFileName(name.getText().toString().trim()) > 0){
                                isChange = true;
                                Utils.correctFileName(s,isChange);
                            }
                            
                            int iMaxLength = Utils.isMaxFileName(name.getText().toString().trim());
                            if((iMaxLength == 0	&& !isChange) ||(iMaxLength < 0 && isChange)){
                                error.setText(R.string.fih_file_browser_reach_max_characters);
                            }
                        }
                    }
                };
                name.addTextChangedListener(tw);
            }
        }
    }
    
    /**
     * USB or OTG items rename at once when OTG access is granted; otherwise the tree-access dialog
     * opens under REQ_RENAME_OTG_FILE, and onActivityResult renames once a volume root is picked.
     * Nothing happens for a null item or while detached.
     */
    private void requestRename(SpinnerListItem item, FihFile fihfile){
        if(item == null ){
            return;
        }
        
        if(getActivity() == null){
            return ;
        }

        if(item.description != null && (item.description.toLowerCase().contains("usb") || item.description.contains(FileManagerApp.mFrameworkOTGstr))){
            
    		if (FileOperator
                    .getOTGPermission(getActivity(), item.root)) {
                doRename(item, mFihFile);
    		}else{
                DeleteDialog deleteDialog = new DeleteDialog();
                deleteDialog.getDocumentFileUriDialog(mActivity, this, Constants.REQ_RENAME_OTG_FILE, Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
                
            }
    	}else{
            doRename(item, mFihFile) ;
    	}
    }

    /**
     * Refused with a toast while the file system is busy. Otherwise the rename dialog opens with
     * the old name filled in.
     */
    private void doRename(final SpinnerListItem item, final FihFile fihfile) {
        if (FileOperator.getFileSystemBusyFlg()) {
            Toast
                    .makeText(
                            getActivity(),
                            R.string.fih_file_browser_error_filesystem_busy,
                            Toast.LENGTH_SHORT)
                    .show();
        } else {
            final Context ctx = new ContextThemeWrapper(getActivity(),
                    R.style.Theme_DeviceDefault_Light);
            final View renameView = View.inflate(ctx, R.layout.newfolderview, null);

            final EditText editName = (EditText) renameView.findViewById(R.id.folder_name);
            final TextView tvPath = (TextView) renameView.findViewById(R.id.path);
            final TextView tvError = (TextView) renameView.findViewById(R.id.error_log);
            final String oldFileName = fihfile.mName;

            editName.setText(oldFileName);
            if (item.type == StorageType.TYPE_LOCAL) {
                tvPath.setText("("
                        + StorageVolumeUtil.getDescriptionPath(new File(fihfile.mPath).getAbsolutePath())
                        + ")");
            }
            final boolean isFile = new File(fihfile.mPath).isFile();
            if (isFile) {
                // For files only the part before the last dot is selected, so "report.pdf" selects
                // "report"; a name without a dot, or a folder name, is selected whole.
                int stop = oldFileName.lastIndexOf(".");
                if (stop < 0) {
                    stop = oldFileName.length();
                }
                editName.setSelection(0, stop);
            } else {
                editName.setSelection(0, oldFileName.length());
            }
            // Shown when the new name changes the extension; confirming performs the same rename
            // as the main dialog, so the new extension is kept.
            final Dialog alertDialog_filename_extention_check = new AlertDialog.Builder(ctx)
                    .setMessage(R.string.change_file_name_extension_warning)
                    .setPositiveButton(android.R.string.ok, new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String newName = editName.getText().toString().trim()
                                    .replaceAll("\n", " ");
                            if (!Utils.checkFilenameValid(newName)) {
                                Toast.makeText(getActivity(),
                                        R.string.fih_file_browser_error_rename_txt, Toast.LENGTH_SHORT)
                                        .show();
                            } else if (oldFileName.equals(editName.getText().toString())) {
                                // do nothing
                            } else {
                                // The new path is built from mContextFile's parent, so
                                // mContextFile must name the entry being renamed; the single-item
                                // setup in the option handlers sets it.
                                File tempFile = new File(new File(
                                        mContextFile.getAbsolutePath()).getParentFile(), newName);
                                String newPath = tempFile.getPath();
                                if (mFileOperator.doRename(getActivity(), item,
                                        mContextFile.getAbsolutePath(), newName)) {
                                    // For favorites, the favorite record takes the new path and
                                    // name so it keeps pointing at the renamed entry.
                                    if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                                        FavoriteDBUtil.MyFavorite.renameFavoriteInfo(
                                                getActivity(),
                                                fihfile.mCustFileColumns.mFavoriteID,
                                                newPath,
                                                newName);
                                    }
                                    LogTool.e(TAG, "rename success");
                                    if (isFile) {
                                        Toast.makeText(getActivity(),
                                                R.string.file_renamed,
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getActivity(),
                                                R.string.folder_renamed,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    FileListResetLoader();
                                }
                            }
                            doCancel();
                        }
                    }).setNegativeButton(android.R.string.cancel, new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            doCancel();
                        }
                    }).create();

            final Dialog alertDialog = new AlertDialog.Builder(ctx)
                    .setTitle(R.string.fih_file_browser_rename_menu_txt)
                    .setView(renameView)
                    .setPositiveButton(android.R.string.ok, new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String newName = editName.getText().toString().trim()
                                    .replaceAll("\n", " ");
                            // For files, a changed extension, or a name equal to its extension,
                            // goes to the warning dialog instead of renaming.
                            if (isFile) {
                                String oldNameExtension = Utils.getFileNameExtension(oldFileName);
                                LogTool.d(TAG, "oldFileName extension: " + oldNameExtension);
                                String newNameExtension = Utils.getFileNameExtension(newName);
                                LogTool.d(TAG, "newNameExtension extension: " + newNameExtension);
                                if (!oldNameExtension.equals(newNameExtension)
                                        || newName.equals(newNameExtension)) {
                                    alertDialog_filename_extention_check.show();
                                    return;
                                }
                            }
                            if (!Utils.checkFilenameValid(newName)) {
                                Toast.makeText(getActivity(),
                                        R.string.fih_file_browser_error_rename_txt, Toast.LENGTH_SHORT)
                                        .show();
                            } else if (oldFileName.equals(editName.getText().toString())) {
                                // do nothing
                            } else {
                                boolean result = false;
                                File tempFile = new File(new File(
                                        mContextFile.getAbsolutePath()).getParentFile(), newName);
                                String newPath = tempFile.getPath();
                                if (getActivity() != null) {
                                    result = mFileOperator.doRename(getActivity(), item,
                                            mContextFile.getAbsolutePath(), newName);

                                }
                                if (result) {
                                    if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                                        FavoriteDBUtil.MyFavorite.renameFavoriteInfo(
                                                getActivity(),
                                                fihfile.mCustFileColumns.mFavoriteID,
                                                newPath,
                                                newName);
                                    }
                                    LogTool.e(TAG, "rename success");
                                    if (isFile) {
                                        Toast.makeText(getActivity(),
                                                R.string.file_renamed,
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getActivity(),
                                                R.string.folder_renamed,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    FileListResetLoader();
                                }
                            }
                            doCancel();
                        }
                    }).setNegativeButton(android.R.string.cancel, new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            doCancel();
                        }
                    }).create();

            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager inputmanager = (InputMethodManager) mActivity
                            .getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanager.showSoftInput(editName, 0);
                }
            }, 300);
            alertDialog.show();
            // Same checks while typing as the new-folder dialog, with correctFileName told whether
            // the entry is a file.
            editName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (editName.getText().toString().trim().length() == 0) {
                        ((AlertDialog) alertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
                                .setEnabled(false);
                        editName.setHint(null);
                        tvError.setText(R.string.fih_file_browser_error_empty_name_txt);
                    } else {
                        boolean bValidName = Utils.checkFilenameValid(editName.getText().toString()
                                .trim());
                        if (!bValidName) {
                            // Correct the entered file name.
                            Utils.correctFileName(s, isFile);
                            if (isAdded()) {
                                showToast(getString(
                                        R.string.fih_file_browser_cannot_contain_characters,
                                        getIllegalString()));
                            }
                            Vibrator vibrator = (Vibrator) mActivity
                                    .getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(50);
                        } else {
                            tvError.setText(null);
                            ((AlertDialog) alertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setEnabled(true);
                        }
                        int iMax = Utils.isMaxFileName(editName.getText().toString().trim());
                        boolean bCorrect = false;
                        if (iMax > 0) {
                            Utils.correctFileName(s, isFile);
                            bCorrect = true;

                        }
                        iMax = Utils.isMaxFileName(editName.getText().toString().trim());
                        if ((iMax == 0 && !bCorrect)
                                || (iMax < 0 && bCorrect)) {
                            tvError.setText(R.string.fih_file_browser_reach_max_characters);
                        }
                    }
                }
            });
        }
    }

    /**
     * Opens the compress dialog for the given paths. Without the password box checked, both
     * passwords stay null and the archive gets none; with it checked, the two entries must match.
     * FileOperator.zip reports completion through mUpdateFileListHandler.
     */
    private void doZip(final ArrayList<String> files) {
        final Context ctx = new ContextThemeWrapper(getActivity(),
                R.style.Theme_DeviceDefault_Light);
        final View view = View.inflate(ctx, R.layout.zip_dialog, null);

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
                .setTitle(getString(R.string.fih_file_browser_compress_title))
                .setView(view)
                .setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismiss(dialog);
                    }
                })
                .setPositiveButton(R.string.fih_file_browser_compressbtn_txt,
                        new OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                InputMethodManager inputMethodManager = (InputMethodManager) mActivity
                                        .getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(),
                                        0
                                );
                                String password = null;
                                String passwordagain = null;
                                if (check_btn.isChecked()) {
                                    password = pw.getText().toString();
                                    passwordagain = pw_again.getText().toString();
                                }

                                // For example "abc" typed twice zips with that password, while
                                // "abc" and "abd" show an error and show(dialog) keeps the dialog
                                // on screen for another try.
                                if (password == null
                                        || (password != null && password.equals(passwordagain))) {
                                    mFileOperator.zip(zipfiles, password, mUpdateFileListHandler);
                                    dismiss(dialog);
                                } else {
                                    ToastUtil.showToast(mActivity, R.string.compress_pw_errorlog);
                                    show(dialog);
                                }
                            }
                        }).setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean result = false;
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dismiss(dialog);
                            result = true;
                        }
                        return result;
                    }
                })
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismiss(dialog);
                    }
                }).create();

        zip_pw.show();
        // Checking the box hides the box itself and reveals both password fields and the
        // show-password toggle; OK stays disabled until the first field has text.
        check_btn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                InputMethodManager inputMethodManager = (InputMethodManager) mActivity
                        .getApplicationContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                if (check_btn.isChecked()) {
                    LogTool.d(TAG, "Password dialog is visible.");
                    check_btn.setVisibility(android.view.View.GONE);
                    pw.setVisibility(android.view.View.VISIBLE);
                    pw.requestFocus();
                    show_pw.setVisibility(android.view.View.VISIBLE);
                    inputMethodManager.showSoftInput(pw, 0);
                    if (pw.getText().length() == 0) {
                        ((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE)
                                .setEnabled(false);
                    } else {
                        ((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE)
                                .setEnabled(true);
                    }
                    pw_again.setVisibility(android.view.View.VISIBLE);
                } else {
                    pw.setVisibility(android.view.View.GONE);
                    pw_again.setVisibility(android.view.View.GONE);
                    LogTool.d(TAG, "Password dialog is gone.");
                    inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
                    ((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                            true);
                }
            }
        });

        // Keeps spaces off the ends: a first character that is only whitespace is deleted, and a
        // trailing space, as in "ab ", removes the last character. OK is enabled only while both
        // fields hold non-blank text.
        pw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    ((AlertDialog) zip_pw)
                            .getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    if (s.toString().trim().length() == 0) {
                        s.delete(0, 1);
                        ((AlertDialog) zip_pw)
                                .getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        if (pw_again.getText().toString().trim().length() > 0) {
                            ((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setEnabled(true);
                        } else {
                            ((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setEnabled(false);
                        }
                        if (s.toString().trim().length() != s.length()) {
                            int pos = s.length() - 1;
                            s.delete(pos, pos + 1);
                        }
                    }
                }
            }
        });

        // Mirror of the first field's watcher, looking at the other field for the OK state.
        pw_again.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    ((AlertDialog) zip_pw)
                            .getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    if (s.toString().trim().length() == 0) {
                        s.delete(0, 1);
                        ((AlertDialog) zip_pw)
                                .getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        if (pw.getText().toString().trim().length() > 0) {
                            ((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setEnabled(true);
                        } else {
                            ((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setEnabled(false);
                        }
                        if (s.toString().trim().length() != s.length()) {
                            int pos = s.length() - 1;
                            s.delete(pos, pos + 1);
                        }
                    }
                }
            }
        });

        // Shows or masks both fields together.
        show_pw.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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

    /**
     * Unpacks a .rar or .zip file, matched case-insensitively on the text from the position
     * lastIndexOf(46) finds. A .rar goes straight to FileOperator.unzip. A .zip is opened with
     * zip4j first: an encrypted archive asks for a password, a plain one unpacks at once.
     * Directories and other extensions are not unpacked.
     */
    private void doUnzip(final File file) {
        if (file.isFile()) {
            String path = file.getAbsolutePath();
            int dotIndex = path.lastIndexOf(46);
            if (dotIndex >= 0) {
                String extension = path.substring(dotIndex, path.length());
                if (".rar".equalsIgnoreCase(extension)) {
                    mFileOperator.unzip(file, null, mUpdateFileListHandler, null,
                            ZipHelper.UnCompressType.NORMAL);
                } else if (".zip".equalsIgnoreCase(extension)) {
                    try {
                        ZipFile zipFile = new ZipFile(path);
                        boolean isEncrypted = zipFile.isEncrypted();
                        if (isEncrypted) {
                            final Context ctx = new ContextThemeWrapper(getActivity(),
                                    R.style.Theme_DeviceDefault_Light);
                            final View view = View.inflate(ctx, R.layout.unzip_dialog,
                                    null);
                            final EditText pw = (EditText) view.findViewById(R.id.uncompass_pw);
                            final File Unzipfile = file;
                            new AlertDialog.Builder(ctx)
                                    .setTitle(getString(R.string.fih_file_browser_uncompress_title))
                                    .setView(view)
                                    .setNegativeButton(android.R.string.cancel,
                                            new OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {
                                                    dismiss(dialog);
                                                }
                                            })
                                    .setPositiveButton(R.string.fih_file_browser_uncompressbtn_txt,
                                            new OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {
                                                    InputMethodManager inputMethodManager = (InputMethodManager) mActivity
                                                            .getApplicationContext()
                                                            .getSystemService(
                                                                    Context.INPUT_METHOD_SERVICE);
                                                    inputMethodManager.hideSoftInputFromWindow(
                                                            pw.getWindowToken(), 0);
                                                    String password = pw.getText().toString();
                                                    mFileOperator.unzip(Unzipfile, password,
                                                            mUpdateFileListHandler,
                                                            null, ZipHelper.UnCompressType.NORMAL);
                                                    dismiss(dialog);
                                                }
                                            })
                                    .setOnKeyListener(new OnKeyListener() {
                                        @Override
                                        public boolean onKey(DialogInterface dialog, int keyCode,
                                                             KeyEvent event) {
                                            boolean result = false;
                                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                                dismiss(dialog);
                                                result = true;
                                            }
                                            return result;
                                        }
                                    })
                                    .setOnCancelListener(new OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            dismiss(dialog);
                                        }
                                    }).create().show();
                            // Same edge trimming as the compress fields; the hint is cleared
                            // whenever the field is emptied.
                            pw.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count,
                                                              int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before,
                                                          int count) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    if (s.length() == 0) {
                                        pw.setHint(null);
                                    } else if (s.toString().trim().length() == 0) {
                                        s.delete(0, 1);
                                        pw.setHint(null);
                                    } else if (s.toString().trim().length() != s
                                            .length()) {
                                        int pos = s.length() - 1;
                                        s.delete(pos, pos + 1);
                                    }
                                }
                            });

                        } else {
                            mFileOperator.unzip(file, null, mUpdateFileListHandler, null,
                                    ZipHelper.UnCompressType.NORMAL);
                        }
                    } catch (ZipException e) {
                        // A ZipException whose message mentions missing zip headers is reported as
                        // an invalid archive; other ZipExceptions are only logged, and any other
                        // exception shows a generic error.
                        MyLog.custException(TAG, "",e);
                        Log.e(TAG, "ZipException-unzip_error: " + e.getMessage());
                        if (String.valueOf(e.getMessage()).indexOf("zip headers not found") != -1) {
                            LogTool.e(TAG, "invalid compressed file");
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(),
                                        R.string.fih_file_browser_error_invalid_compress_file,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        MyLog.custException(TAG, "",e);
                        Log.e(TAG, "Exception-unzip_error: " + e.getMessage());
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.fih_file_browser_error_gen_operation,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    LogTool.e(TAG, "Unsupport file format");
                }
            }
        }
    }



    /**
     * Do currently view select all
     */
    public void doSelectAll() {
        selectAll();
        if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
            Log.d("devlog", "doSelectAll()->checked_item_size= " + getCheckItemIDListSize());
        }
        // Selection mode is entered only when at least one row exists, but the select-all flag,
        // the counter and the menus are updated either way.
        if (getCheckItemIDListSize() > 0) {
            setOptionMenuState(FileListFragment.OptionMenuState.SELECTION);
            notifyAdapterChange();
        }
        mIsSelectAll = true;
        onItemSelectedChange();
        changeMenuState();
    }

    /**
     * Each key must parse as a long file id; the ids go to the cloud service to be downloaded into
     * toPath. FILELIST_MSG_CLEAR_OPTION follows the request, and also follows a RemoteException
     * after its error toast.
     */
    private void doDownloadAsync(final String toPath, final SpinnerListItem fromSpinnerItem,
                                 final ArrayList<String> selectedFileList) {
        new Thread() {
            @Override
            public void run() {
                long[] transformedList = new long[selectedFileList.size()];
                for (int i = 0; i < selectedFileList.size(); i++) {
                    transformedList[i] = Long.parseLong(selectedFileList.get(i));
                }

                try {
                    CloudServiceProxy proxy = new CloudServiceProxy(getActivity()
                            .getApplicationContext());
                    proxy.reqDownloadMultiFiles(fromSpinnerItem.appid, transformedList, toPath,
                            true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    ToastUtil.showToast(FileManagerApp.getApp(), R.string.fih_file_browser_error_gen_operation);
                }
                mUpdateFileListHandler.sendEmptyMessage(7);
            }
        }.start();
    }

    /**
     * SetMove must come before PasteThread, which reads isMoveState; status true means move. The
     * rows redraw and the state returns to NORMAL while the paste thread works.
     */
    private void doLocalPaste(String text, boolean status, ArrayList<String> selectedfilelist,
            SpinnerListItem spinnerListItem_Receive, SpinnerListItem spinnerListItem_Current) {
        mFileOperator.SetMove(status);
        mFileOperator.copyFileList(selectedfilelist);
        mFileOperator.PasteThread(text, mFileOperator.isMoveState(), mUpdateFileListHandler,
                spinnerListItem_Receive, spinnerListItem_Current);
        notifyAdapterChange();
        setOptionMenuState(OptionMenuState.NORMAL);
    }

    /**
     * Document-file variant: pickedDir is the destination tree, and fromSpinnerNeedSdCardUri tells
     * the paste whether the source storage also needs SD card access.
     */
    private void doLocalPaste(String text, DocumentFile pickedDir, boolean fromSpinnerNeedSdCardUri, boolean status,
            ArrayList<String> selectedfilelist, SpinnerListItem spinnerListItem_Receive,
            SpinnerListItem spinnerListItem_Current) {

        mFileOperator.SetMove(status);
        mFileOperator.copyFileList(selectedfilelist);
        mFileOperator.PasteThread(text, pickedDir, fromSpinnerNeedSdCardUri, mFileOperator.isMoveState(),
                mUpdateFileListHandler, spinnerListItem_Receive, spinnerListItem_Current);
        notifyAdapterChange();
        setOptionMenuState(OptionMenuState.NORMAL);
    }

    /**
     * Refused while an OTG operation is interrupted. A USB or OTG current item without OTG access
     * opens the tree-access dialog under REQ_DELETE_OTG_FILE, whose result deletes the checked
     * keys; otherwise the confirmation dialog deletes delList and reports through
     * mUpdateFileListHandler.
     */
    private void doDelete(SpinnerListItem item, ArrayList<String> delList) {
        LogTool.d(TAG, "doDelete");
        if (FileOperator.isBreakOtgOperation(getContext())) {
            ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
            LogTool.d(TAG, "cancel doDelete because isBreakOtgOperation");
            ((FileManagerMain)getActivity()).foreBackToMainPage();
        } else {
            // deleting on OTG storage needs a document file permission first
            SpinnerListItem currentItem = SpinnerList.getCurrentSpinnerItem();
            if (currentItem.description != null && (currentItem.description.toLowerCase().contains("usb")
                    || currentItem.description.contains(FileManagerApp.mFrameworkOTGstr))) {

                if (!FileOperator.getOTGPermission(getActivity(),
                        SpinnerList.getCurrentSpinnerItem().root)) {
                    DeleteDialog deleteDialog = new DeleteDialog();
                    deleteDialog.getDocumentFileUriDialog(mActivity, this,
                            Constants.REQ_DELETE_OTG_FILE,
                            Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
                    return;
                }
            }
            StorageType type = item.type;
            DeleteDialog delete = new DeleteDialog();
            delete.addFileListDeleteDialog(mActivity, this, item, delList, getMyFileOperator(),
                    mUpdateFileListHandler);
        }
    }

    /**
     * Each key must parse as a long id, e.g. "42" becomes 42; the ids go to the cloud service
     * under the current item's app id.
     */
    private void doCloudDelete(ArrayList<String> delList) {
        if (delList != null && !delList.isEmpty()) {
            forceShowLoaderProgressDialog();
            long[] transformedList = new long[delList.size()];
            for (int i = 0; i < delList.size(); i++) {
                transformedList[i] = Long.parseLong(delList.get(i));
            }

            // The service call runs off the calling thread. Nothing here reports the result or
            // dismisses the dialog, unless the call fails with RemoteException.
            new Thread() {
                public void run() {
                    try {
                        CloudServiceProxy cloudServiceProxy = new CloudServiceProxy(
                                getActivity().getApplicationContext());
                        cloudServiceProxy.reqDeleteFile(
                                SpinnerList.getCurrentSpinnerItem().appid,
                                transformedList);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        mUpdateFileListHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoaderProgressDialog();
                                Toast.makeText(FileManagerApp.getApp().getApplicationContext(),
                                        R.string.fih_file_browser_error_gen_operation, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                };
            }.start();
        }
    }

    /**
     * Flips pref_show_hide and the shared flag together, then reloads so FileShowFilter applies
     * the new setting.
     */
    private void doShowHide() {

        LogTool.d(TAG, "doShowHide");
        if (FileOperator.isBreakOtgOperation(getContext())) {
            ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
            LogTool.d(TAG, "cancel doShowHide because isBreakOtgOperation");
            ((FileManagerMain)getActivity()).foreBackToMainPage();
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean showHide = sp.getBoolean("pref_show_hide", false);
            sp.edit().putBoolean("pref_show_hide", !showHide).commit();

            m_bShowHiden = !showHide;
            FileListResetLoader();
        }
    }

    /**
     * The selection is cleared and the state set to NORMAL before the rows redraw and
     * onItemSelectedChange reports zero checked; the menus are rebuilt last from the new state.
     */
    public void doCancel() {
        clearSelection();
        mIsSelectAll = false;
        setOptionMenuState(OptionMenuState.NORMAL);
        mCopyState = CopyState.NORMAL;
        notifyAdapterChange();
        onItemSelectedChange();
        changeMenuState();
    }

    /**
     * Messages that arrive while the fragment is hidden therefore leave the rows as they were.
     */
    public void FileListResetLoader() {
        LogTool.d(TAG, "FileListResetLoader");
        // only the visible fragment reloads its list
        if (isVisible()) {
            beginRefreshTask();
        }
    }

    /**
     * The dialog is not dismissed by touching outside it; a cancel also clears the cloud-opening
     * flag when it is set.
     */
    private void initLoaderProgressDialog() {
        mFileLoaderPrgDialog = new ProgressDialog(mActivity, R.style.CustomProgressDialogTheme);
        mFileLoaderPrgDialog.setMessage(mActivity
                .getString(R.string.fih_file_browser_waiting_txt));
        mFileLoaderPrgDialog.setCanceledOnTouchOutside(false);
        mFileLoaderPrgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (isOpeningCloudFile) {
                    isOpeningCloudFile = false;
                    mFileLoaderPrgDialog.dismiss();
                }
            }
        });
    }

    /**
     * Shows the dialog regardless of loading, for refreshes and deletes the user starts.
     */
    private void forceShowLoaderProgressDialog() {
        if (mFileLoaderPrgDialog != null) {
            mFileLoaderPrgDialog.show();
        }
    }

    private void showLoaderProgressDialog() {
        if (m_bFilesLoading) {
            if (mFileLoaderPrgDialog != null) {
                mFileLoaderPrgDialog.show();
            }
        }
    }

    /**
     * Flags loading and posts FILELIST_MSG_SHOW_PROGRESS instead of showing directly. If the
     * refresh ends and dismissLoaderProgressDialog clears the flag before that message is handled,
     * the dialog never appears.
     */
    private void showLoaderProgressDialogThread() {
        m_bFilesLoading = true;
        mUpdateFileListHandler.sendEmptyMessageDelayed(2, 0);
    }

    public void dismissLoaderProgressDialog() {
        m_bFilesLoading = false;
        Utils.DismissMyDialog(mFileLoaderPrgDialog);
    }

    /**
     * Characters named in the invalid-name toast: only the slash on internal storage, the longer
     * reserved set elsewhere.
     */
    private String getIllegalString() {
        return Utils.isCurrentInteralSdCard() ? "/" : "/ \\ : * ? \" < > |";
    }

    /**
     * Called when this page is selected. A local source resets the path id, and beginRefreshTask
     * runs directly, without the visibility check in FileListResetLoader.
     */
    public void onFilesPageSelected() {
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            mCurrentPath_ID = "/0" + File.separator;
        }
        beginRefreshTask();
    }

    /**
     * Returns the path as spelled on disk for a case-insensitive match. With a folder named music,
     * /sdcard/Music returns /sdcard/music; null comes back when the parent cannot be listed or
     * nothing matches.
     */
    public static String getActualPathFromPath(String pathName) {
        String fixPath = null;
        if (pathName != null) {
            File file = new File(pathName);
            final String fileName = file.getName();

            // find the entry in the parent directory whose name matches ignoring case
            FilenameFilter nameFilter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    return filename != null && filename.equalsIgnoreCase(fileName);
                }
            };
            File[] files = file.getParentFile().listFiles(nameFilter);
            if (files != null) {
                for (File tmpFile : files) {
                    if (tmpFile.getAbsolutePath().equalsIgnoreCase(pathName)) {
                        fixPath = tmpFile.getAbsolutePath();
                        break;
                    }
                }
            }
        }
        return fixPath;
    }

    /**
     * Shows the wait dialog unless the file system is busy, then lists the current path, or "#"
     * for favorites, for the item current at call time. The serial executor runs refresh tasks one
     * at a time, so results reach endRefreshTask in the order requested.
     */
    public void beginRefreshTask() {
        if (!FileOperator.getFileSystemBusyFlg()) {
            showLoaderProgressDialogThread();
        }
        String param = "";
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            param = mCurrentPath;
        } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            param = "#";
        }
        Log.d(TAG, "beginRefreshTask param = " + param);
        new LocalRefreshTask(SpinnerList.getCurrentSpinnerItem(), getActivity())
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, param);
    }

    /**
     * Runs on the UI thread with a finished listing. It resets the empty-state view, wires the
     * floating button (storage picker for favorites, new folder otherwise), puts the rows in the
     * adapter and sorts them, then drops checked entries that are no longer listed and restores
     * the scroll position.
     */
    private void endRefreshTask(List<FihFile> result, SpinnerListItem item, String mPath) {
        dismissLoaderProgressDialog();
        View rootView = getView();
        LinearLayout emptyview = null;
        if (rootView != null) {
            emptyview = (LinearLayout)getView().findViewById(R.id.empty_filelist);
            TextView noSdcard = (TextView)rootView.findViewById(R.id.no_sdcard);
            if (getActivity() != null) {

                if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    noSdcard.setText(R.string.fih_favorite_empty_add_tip);
                } else {
                    noSdcard.setText(R.string.no_sdcard);
                }
            }
            rootView.findViewById(R.id.progress).setVisibility(View.GONE);
            ListView list = (ListView)rootView.findViewById(R.id.list_view);
            list.setEmptyView(emptyview);
            GridView grid = (GridView)rootView.findViewById(R.id.grid_view);
            grid.setEmptyView(emptyview);
            FloatingActionButton fabView = (FloatingActionButton)rootView.findViewById(R.id.fab);
            fabView.setVisibility(View.VISIBLE);
            fabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                        doCancel();
                        showStorageSourceDialog();
                    } else {
                        doAddNewFolder();
                    }
                }
            });
        }
        // A DISK state does not outlast a reload; the page returns to NORMAL.
        if (getActivity() != null && mOptionMenuState == OptionMenuState.DISK) {
            setOptionMenuState(OptionMenuState.NORMAL);
        }

        FilesAdapter adapter = (FilesAdapter)getAdapter();

        if (adapter != null) {
            adapter.setData(result);
            sortCurrentList(mFileSortHelper);

            // In the download directory one extra folder entry goes first, after sorting, when
            // File.length() for its path is non-zero.
            if (Constants.DOWNLOAD_DIRECTORY.equals(mPath)) {
                File yybFile = new File(Constants.QQ_BROWSER_DOWNLOAD_DIRECTORY);
                if (yybFile.length() != 0) {
                    adapter.insert(new FihFile(yybFile), 0);
                }
            }

            adapter.notifyDataSetChanged();
            // Keys of the new rows are built per source, paths for local items and mID strings
            // otherwise, and both selection lists keep only entries found among them. The FihFile
            // list is walked backwards so each removal leaves the indexes still to be visited in
            // place.
            ArrayList<String> mCheckItemPath = new ArrayList<String>();

            if (item.type == StorageType.TYPE_LOCAL) {
                @SuppressWarnings("unchecked")
                List<FihFile> tmp = result;
                for (FihFile file : tmp) {
                    mCheckItemPath.add(file.mPath);
                }
            } else {
                @SuppressWarnings("unchecked")
                List<FihFile> tmp = result;
                for (FihFile file : tmp) {
                    mCheckItemPath.add(Long.toString(file.mID));
                }
            }
            mCheckItemPathList.retainAll(mCheckItemPath);
            synchronized (mCheckItemFihFileList) {
                for (int i = mCheckItemFihFileList.size() - 1; i >= 0; i--) {
                    FihFile file = mCheckItemFihFileList.get(i);
                    if (!mCheckItemPath.contains(item.type == StorageType.TYPE_LOCAL ? file.mPath : Long.toString(file.mID))) {
                        mCheckItemFihFileList.remove(i);
                    }
                }
            }
            // Below code help to resume a insert list view operation
            if (mNewFileName != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (mNewFileName.equals(((FihFile)adapter.getItem(i)).mName)) {
                        mNewFilePosition = i;
                    }
                }
            }
            // If several rows share the pending name the last one wins. A found row becomes the
            // scroll target and the pending name is consumed; otherwise the saved index is used.
            if (mNewFilePosition != -1) {
                setPosition(mNewFilePosition);
                m_iIndex = mNewFilePosition;
                mNewFileName = null;
                mNewFilePosition = -1;
            } else {
                setPosition(m_iIndex);
            }
            // Above code help to resume a insert list view operation
        }
        // The host's own wait dialog is dismissed and the menu is rebuilt for the new rows.
        if (getActivity() != null) {
            ((FileManagerMain)getActivity()).dismissLoaderWaitDlg();
            getActivity().invalidateOptionsMenu();
        }

        onItemSelectedChange();
    }

    /**
     * Opens a folder in the current storage item, using its root for a null path and external
     * storage if reading the root throws. Selection mode is left first, dropping entries checked
     * in the previous folder.
     */
    protected void openDirectory(String path) {
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        LogTool.d(TAG, "openDirectory: [" + path + "], item.type=" + item.type);
        setDataSourceType(item.type);
        if (path == null) {
            try {
                mCurrentPath = item.root;
            } catch (Exception ex) {
                MyLog.custException(TAG, "", ex);
                LogTool.e(TAG, "Get Spinner Root Failed!!");
                mCurrentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        } else {
            mCurrentPath = path;
        }

        setPath(mCurrentPath);
        if (mOptionMenuState == OptionMenuState.SELECTION) {
            setOptionMenuState(OptionMenuState.NORMAL);
            clearSelection();
        }

        FileListResetLoader();
    }

    /**
     * Enters a favorite's folder inside its own storage item. mSdCardPath becomes that storage's
     * root, so back navigation stops there. The path is taken only while the source is local, home
     * or favorites; the data source then becomes the target's type, and local targets are reported
     * to the host with the current spinner selection.
     */
    protected void openFavoriteDirectory(SpinnerListItem item, String path) {
        LogTool.d(TAG, "openFavoriteDirectory: [" + path + "], item.type=" + item.type);
        // item favorite storage path
        mSdCardPath = item.root;
        if (path == null) {
            try {
                mCurrentPath = item.root;

            } catch (Exception ex) {
                MyLog.custException(TAG, "", ex);
                LogTool.e(TAG, "Get Spinner Root Failed!!");
                mCurrentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        } else {
            if (mDataSourceType == StorageType.TYPE_LOCAL
                    || mDataSourceType == StorageType.TYPE_HOME)
                mCurrentPath = path;
            else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                mCurrentPath = path;
            }
        }
        // Inside a favorite's folder the page lists its storage; back returns to the favorites.
        setDataSourceType(item.type);

        if (item.type == StorageType.TYPE_LOCAL) {
            countListener.onOpenTargetPath(SpinnerList.getCurrentSelection(), path);
        }
        setPath(mCurrentPath);
        if (mOptionMenuState == OptionMenuState.SELECTION) {
            setOptionMenuState(OptionMenuState.NORMAL);
            clearSelection();
        }

        FileListResetLoader();
    }

    // toggles the debug log flag when the secret code is entered
    private void switchFileManagerDebugStatus(String str) {
        Activity activity = getActivity();
        if (activity == null || TextUtils.isEmpty(str)) {
            return;
        }

        // Only the exact code string matches; it inverts FILEMANAGER_DEBUG_STAUTS and applies the
        // new value to MyLog.
        if (str.equals("*#*#FiLeMaNaGeR_DeBuG_SwItCh#*#*")) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity
                    .getApplicationContext());
            if (sp != null) {
                boolean isDebugOn = sp.getBoolean("FILEMANAGER_DEBUG_STAUTS", false);
                isDebugOn = isDebugOn == false ? true : false;
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("FILEMANAGER_DEBUG_STAUTS", isDebugOn);
                editor.commit();
                MyLog.setDebugLogStatus(isDebugOn);
            }
        }
    }

    /**
     * Stores the position reported by the base class; the next endRefreshTask scrolls back to it.
     */
    @Override
    public void indexChanged(int index) {
        m_iIndex = index;

    }

    /**
     * True when str is root or lies below it. The separator on both sides keeps siblings apart:
     * with root /storage/ABCD, both /storage/ABCD and /storage/ABCD/x match, /storage/ABCDE/x does
     * not.
     */
    private boolean isPathInStorage(String str, StorageType type, String root) {
        boolean isSubdir = false;
        if (!TextUtils.isEmpty(str)) {

            String storagePath = root + File.separator;

            if ((str + File.separator).startsWith(storagePath)) {
                isSubdir = true;
            }
        }
        return isSubdir;
    }

    private boolean isPathInAppTwins(String path, StorageType type) {
        boolean isSubdir = false;
        if (!TextUtils.isEmpty(path)) {
            // the separator keeps "/storage/emulated/9990" from matching
            String storagePath = "/storage/emulated/999" + File.separator;
            isSubdir = (path + File.separator).startsWith(storagePath);
        }
        return isSubdir;
    }

    /**
     * Starts the destination picker, whose result returns under request code 2. The current item's
     * root and removability go along with the fetch type and paste mode.
     */
    private void selectPath(int fetchFolderType, int receivePasteMode) {
        Intent copyIntent = new Intent("com.melrolia.filemanager.DOWNLOAD_LOCATION");
        copyIntent.putExtra("FETCH_FOLDER_FROM", getActivity().getPackageName());

        copyIntent.putExtra("FETCH_FOLDER_TYPE", fetchFolderType);
        copyIntent.putExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY", receivePasteMode);

        copyIntent.putExtra("SPINNER_CURRENT_ITEM_ISREMOVABLE", SpinnerList
                .getCurrentSpinnerItem().isRemovable);
        copyIntent.putExtra("IS_FROM_FILEMANAGER", true);

        copyIntent.putExtra("SPINNERITEM_ROOT", SpinnerList.getCurrentSpinnerItem().root);
        startActivityForResult(copyIntent, 2);
    }

    /**
     * Runs the paste for mCopyState. Copy and move choose a path paste or a document-tree paste by
     * the OTG access type when the destination item is USB or OTG; otherwise the picked URI's path
     * is the target. Download hands the keys to doDownloadAsync. Any other state resets the paste
     * fields and leaves selection with an error toast.
     */
    private void doNewPaste(Intent data, SpinnerListItem spinnerListItem_Receive,
            SpinnerListItem spinnerListItem_Current, ArrayList<String> selectedFileList) {
        String text;
        Uri uri;

        switch (mCopyState) {
            case COPY:
                uri = data.getParcelableExtra("DOWNLOAD_PATH");

                // Judge the destination path, is otg?
                if (spinnerListItem_Current.description != null
                        && (spinnerListItem_Current.description.toLowerCase().contains("usb") || spinnerListItem_Current.description
                                .contains(FileManagerApp.mFrameworkOTGstr))) {
                    if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
                        text = uri.getPath();
                        doLocalPaste(text, false, selectedFileList, spinnerListItem_Receive,
                                spinnerListItem_Current);
                    } else if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE) {
                        text = data.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
                        doLocalPaste(text, pickedDir, false, false, selectedFileList,
                                spinnerListItem_Receive, spinnerListItem_Current);

                    }
                } else {
                    text = uri.getPath();
                    doLocalPaste(text, false, selectedFileList, spinnerListItem_Receive,
                            spinnerListItem_Current);
                }

                break;
            case MOVE:
                uri = data.getParcelableExtra("DOWNLOAD_PATH");

                // If otg path,then,by document file uri
                if (spinnerListItem_Current.description != null
                        && (spinnerListItem_Current.description.toLowerCase().contains("usb") || spinnerListItem_Current.description
                                .contains(FileManagerApp.mFrameworkOTGstr))) {
                    if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE) {
                        if (getActivity() != null) {
                            Uri tmpuri = uri;
                            DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(),
                                    tmpuri);
                            text = data.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                            // A move also removes the source entries, so the paste is told whether
                            // the source storage needs SD card access.
                            boolean fromSpinnerNeedSdCardUri = FileOperator
                                    .getIsNeedSdCardUri(spinnerListItem_Receive);
                            doLocalPaste(text, pickedDir, fromSpinnerNeedSdCardUri, true,
                                    selectedFileList, spinnerListItem_Receive,
                                    spinnerListItem_Current);
                        }
                    } else if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {

                        text = uri.getPath();
                        doLocalPaste(text, true, selectedFileList, spinnerListItem_Receive,
                                spinnerListItem_Current);
                    }
                } else {
                    text = uri.getPath();
                    doLocalPaste(text, true, selectedFileList, spinnerListItem_Receive,
                            spinnerListItem_Current);
                }
                break;
            case DOWNLOAD:
                uri = data.getParcelableExtra("DOWNLOAD_PATH");
                text = uri.getPath();
                doDownloadAsync(text, spinnerListItem_Receive, selectedFileList);
                // For favorites the spinner is set back to its favorites item after the download
                // request.
                if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    Utils.setSpinnerFavoriteItem();
                }
                break;

            default:
                Constants.PASTE_MODE = -1;
                Constants.PausePosition = 0;
                mSelectedFileList.clear();
                ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
                doCancel();
                break;
        }

    }

    /**
     * At most one registration is active: the observer is removed first, then attached to the
     * whole media provider for local items or to the favorites table for favorites. Other types
     * stay unobserved.
     */
    private void regContentObserver(SpinnerListItem item) {

        unregContentObserver();
        switch (item.type) {
            case TYPE_LOCAL:
                getActivity().getContentResolver().registerContentObserver(
                        Uri.parse("content://media/"), true, mFileContentObserver);
                break;
            case TYPE_FAVORITE:
                getActivity()
                        .getContentResolver()
                        .registerContentObserver(FavoriteDBUtil.MyFavorite.CONTENT_URI, true,
                                mFileContentObserver);
                break;

        }

    }

    private void unregContentObserver() {
        if (mFileContentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mFileContentObserver);
        }
    }

    /**
     * Resets the fragment for a storage item: data source and root first, then a launch intent may
     * override the path, then a local path outside the item is clamped to its root. The index
     * stack is cleared, selection mode is left, and only a visible fragment refreshes, rebinds the
     * content observer and closes the storage picker.
     */
    public void initAndOpenCurrentPath(SpinnerListItem item) {

        setDataSourceType(item.type);
        mSdCardPath = item.root;
        if(((FileManagerApp) mActivity.getApplicationContext()).DEBUG){
            LogTool.d(TAG, "initAndOpenCurrentPath: item= " + item.toString());
        }
        Intent mIntent;
        String action;
        try{
            mIntent = getActivity().getIntent();
             action = mIntent.getAction();
            // An intent whose data path is DownloadFolder is rewritten to the content URI of the
            // download directory before it is read below.
            if(mIntent.getData()!=null&&"DownloadFolder".equals(mIntent.getData().getPath())){
                LogTool.d(TAG, "change uri for download");
                mIntent.setData(FileOperator.getContentUri(mActivity,Constants.DOWNLOAD_DIRECTORY));
            }
        }catch (NullPointerException e){
            LogTool.e(TAG,e.toString());
            e.printStackTrace();
            return;
        }
        if (!TextUtils.isEmpty(action)) {
        	// Shortcut and search-result launches choose the starting path. One sender passes it
        	// in the PATH extra; others pass a URI, resolved through FileOperator for content
        	// URIs, used only when the file exists and then corrected to its on-disk spelling. A
        	// path that does not exist only shows a toast.
        	if (action.equals("com.melrolia.action.SHORTCUT_VIEW") || action.equals("com.melrolia.action.SEARCH_RESULT_VIEW")) {
                String fromwhere = mIntent.getStringExtra("FETCH_FOLDER_FROM");
                String mPath;
                if(!TextUtils.isEmpty(fromwhere) && fromwhere.equals("com.fih.downloader.client")){
                    mPath = mIntent.getStringExtra("PATH");
                    if(!TextUtils.isEmpty(mPath))
                        mCurrentPath = mPath;
                    setPath(mCurrentPath);
                } else {
                    Uri uri = mIntent.getData();
                    if(uri != null){
                        uri.getPath();
                        if (uri.toString().startsWith("content://")) {
                            mPath = FileOperator.getPathFromUri(getActivity(),uri);
                        } else {
                            mPath = uri.getPath();
                        }
                        if(!TextUtils.isEmpty(mPath) && new File(mPath).exists()){
                            mCurrentPath = getActualPathFromPath(mPath);
                        } else{
                            Toast.makeText(mActivity,R.string.invalid_shortcut_path,Toast.LENGTH_SHORT).show();
                        }
                    }
                    setPath(mCurrentPath);
                }
            }
        }

            // A local path stays only inside the item or the app twins tree; anything else falls
            // back to the item's root.
            if(mDataSourceType == StorageType.TYPE_LOCAL) {
                if(!(isPathInStorage(mCurrentPath, mDataSourceType, mSdCardPath)|| isPathInAppTwins(mCurrentPath,mDataSourceType)))
                    mCurrentPath = item.root;
                mCurrentPath_ID = "/0".concat(File.separator);
            }
        m_iIndex = 0;
        mIndexList.clear();
        if(mOptionMenuState == OptionMenuState.SELECTION){
            setOptionMenuState(OptionMenuState.NORMAL);
            clearCheckedList();
        }
        setPath(mCurrentPath);
        if(((FileManagerMain) getActivity()).isCurrentVisible(this)){
            LogTool.d(TAG, "initAndOpenCurrentPath: mCurrentPath=" + mCurrentPath);
            // Paths inside the download directory switch the toolbar to the category file list
            // mode and title.
            if(mCurrentPath.contains(Constants.DOWNLOAD_DIRECTORY)){
                ((FileManagerMain) getActivity()).setToolBarTitle(9);
                ((FileManagerMain) getActivity()).ToolBarInit(FileManagerMain.TOOLBAR_MODE_CATEGORY_FILE_LIST);
            }
            // A path in the app twins tree turns on app twins mode, which onPathChanged then
            // applies to later path changes.
            if(mCurrentPath.contains("/storage/emulated/999")) {
                AppTwinsUtils.setInAppTwins(true);
            }
            beginRefreshTask();
            regContentObserver(item);
            removeStorageSourceDialog();
        }

    }

    /**
     * Reports the checked count, total, select-all flag and state ordinal to the host, only while
     * this fragment is the top view.
     */
    private void onItemSelectedChange(){
        FileManagerMain fileManager = (FileManagerMain) getActivity();
        if(fileManager != null && fileManager.isFragmentTopView(this)){
            int argcheckCount= mCheckItemPathList.size();
            int argfileCount = getFileListCount(
                    SpinnerList.getCurrentSpinnerItem());
            if (countListener != null) {
                countListener.onItemSelectedChange(argcheckCount,
                        argfileCount,mIsSelectAll,mOptionMenuState.ordinal());
            }
        }
    }
    /**
     * Lists share targets for a link. Row 0 copies the link to the clipboard; any other row sends
     * it as plain text, after the share prefix string, to the chosen app's launcher component.
     */
    private void showShareDialog(final String shareLink) {
        Context ctx = null;
        if(getActivity() != null) {
            if (CDAUtils.getAndroidSDKVerdion() >= 21) {
                ctx = new ContextThemeWrapper(getActivity(),R.style.InLifeTheme);
            } else {
                ctx = getActivity().getActionBar().getThemedContext();
                ctx.setTheme(android
                        .R.style.Theme_DeviceDefault_Light);
            }
        }

        if(ctx != null){
            View view = View.inflate(ctx, R.layout.share_link_dialog, null);
            ListView mListView = (ListView) view.findViewById(R.id.list_view);
            final ShareLinkListAdapter linkListAdapter = new ShareLinkListAdapter(Utils.getShareAppList(getActivity()),getActivity());
            mListView.setAdapter(linkListAdapter);
            final Dialog dialog = new AlertDialog.Builder(ctx).setTitle(R.string.share_link_title).setView(view).create();
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if(position != 0) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        AppInfo appInfo = (AppInfo) linkListAdapter.getItem(position);
                        shareIntent.setComponent(new ComponentName(appInfo.getAppPkgName(), appInfo.getAppLauncherClassName()));
                        shareIntent.setType("text/plain");
                        String share_link_toast = FileListFragment.this.getResources().getString(R.string.share_link_toast);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, share_link_toast + shareLink);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(shareIntent);
                        dialog.dismiss();
                    }else{
                        // The first entry copies the link to the clipboard
                        ClipboardManager clip = (ClipboardManager)FileListFragment.this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clip.setText(shareLink);
                        dialog.dismiss();
                    }

                }
            });
        }
    }

    /**
     * Rebuilds the popup from the menu state: the nothing-selected menu for an empty selection,
     * the selection menu otherwise, the disk menu for DISK, and an empty menu with an error log
     * for other states. MenuHelper then adjusts the items for the source and selection.
     */
    public void initPopupMenu(android.widget.PopupMenu popup, FihFile file){
        popup.getMenu().clear();
        Menu menu = popup.getMenu();
        switch (mOptionMenuState){
            case SELECTION:
                if (mCheckItemPathList != null) {
                    if (mCheckItemPathList.size() == 0) {
                        popup.getMenuInflater().inflate(
                                R.menu.select_mode_nothing, menu);
                    } else {
                        if (mCheckItemPathList.size() == 0 && mIsSelectAll) {
                            popup.getMenuInflater().inflate(
                                    R.menu.select_mode_nothing, menu);
                        } else {
                            popup.getMenuInflater().inflate(R.menu.selection_option_menu, menu);
                        }
                    }
                }
                break;
            case DISK:
                popup.getMenuInflater().inflate(R.menu.filelist_disk_meun, menu);
                break;
            default:
                LogTool.e(TAG, "invalid option menu state");
                break;
        }

        if(getActivity() != null){
            SpinnerListItem spinner = SpinnerList.getCurrentSpinnerItem();
            // On USB or OTG storage the popup setup stops while an OTG operation is interrupted,
            // and OTG access is refreshed otherwise.
            if(spinner.description != null && (spinner.description.toLowerCase().contains("usb") || spinner.description.contains(FileManagerApp.mFrameworkOTGstr)) || spinner.root != null && spinner.root.toLowerCase().contains("usb")) {
                if(FileOperator.isBreakOtgOperation(getContext())){
                    ToastUtil.showToast(getActivity(),R.string.fih_file_browser_error_illegal_operation);
                    LogTool.d(TAG,"cancel onClick more because isBreakOtgOperation");
                    ((FileManagerMain)getActivity()).foreBackToMainPage();
                    return;
                }
                FileOperator.getOTGPermission(getActivity(), SpinnerList.getCurrentSpinnerItem().root);
            }
        }

        if( OptionMenuState.SELECTION == mOptionMenuState){
            if(mDataSourceType == StorageType.TYPE_LOCAL) {
                // For more than 10 checked local entries, not all selected, the audio check runs
                // on a worker over a snapshot taken under the lock; if any entry holds audio,
                // mShowAddPlayListHandler reveals add_playlist.
                if( !mIsSelectAll && mCheckItemPathList != null && mCheckItemPathList.size() >10){
                    final ArrayList<String> checkedPaths;
                    synchronized (mCheckItemPathList) {
                        checkedPaths = new ArrayList<String>(mCheckItemPathList);
                    }
                    final Context appContext = mActivity.getApplicationContext();
                    new Thread(){
                        @Override
                        public void run() {
                            boolean showAddPlayList = false;
                            for(int i=0;i<checkedPaths.size();i++){
                                showAddPlayList = isAudioItem(appContext,checkedPaths.get(i));
                                if(showAddPlayList) break;
                            }
                            if(showAddPlayList){
                                mShowAddPlayListHandler.sendEmptyMessage(MSG_POPUPMENU_SHOW_ADD_PLAYLIST);
                            }
                        }
                    }.start();
                }
                MenuHelper.SelectMode_Local_All(getActivity(), menu, mCurrentPath, mIsSelectAll, mCheckItemPathList, mCheckItemFihFileList, mDataSourceType);
            }else if(mDataSourceType == StorageType.TYPE_FAVORITE) {
                MenuHelper.SelectMode_MyFavorite_All(getActivity(), menu, mIsSelectAll, mFavoritePathList, mCheckItemFihFileList);
            }
        }
    }
    /**
     * The app bar menu is rebuilt from its own resource, whatever the menu state.
     */
    public void initAppBarOptionMenu(android.widget.PopupMenu popup, FihFile file){
        popup.getMenu().clear();
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.option_menu_right_top, menu);
        MenuHelper.NoSelectMode_Main_Page_AppBar(getActivity(), menu);
    }
    /**
     * A long press always enters selection mode and toggles the row like a tap in selection mode;
     * a repeat on the same row within 500 ms is ignored in every state. The state is assigned
     * directly, without invalidateOptionsMenu, and changeMenuState updates the host's menu.
     */
    @Override
    public void OnItemLongClick(View v, int position, long id) {
        mOptionMenuState = OptionMenuState.SELECTION;
        FihFile file = (FihFile) getAdapter().getItem(position);
        if (mCheckItemPathList != null) {
            if (mCheckItemPathList.size() == 0) {
                mFihFile = (FihFile) getAdapter().getItem(position);
                mFihFile = getRefreshFileInfo(mFihFile);
            }
        }

        long currenttime = System.currentTimeMillis();
        // Ignore repeated long clicks on the same item within 500 ms
        if (mOldFile != null && file.toString().equals(mOldFile.toString()) && currenttime - mOldTime < 500) {
            mOldFile = file;
            mOldTime = currenttime;
            return;
        }

        mOldFile = file;
        mOldTime = currenttime;

        String path = null;
        SpinnerListItem curItem = SpinnerList.getCurrentSpinnerItem();
        if (curItem.type == StorageType.TYPE_LOCAL )
            path = file.mPath;
        else if(curItem.type == StorageType.TYPE_FAVORITE) {
            path = String.valueOf(file.mCustFileColumns.mFavoriteID);
        }
        boolean isExist = containIDinCheckIDList(path);
        if ( isExist) {
            removeItemFromCheckList(path, file);
        } else {
            addItemToCheckItemIDList(path, file);
            if(getAdapter().getCount() == mCheckItemPathList.size()){
                mIsSelectAll = true;
            }
        }
        ((FilesAdapter)getAdapter()).setAdapterOptionMenuState(mOptionMenuState);
        onItemSelectedChange();
        changeMenuState();
    }

	/**
	 * Unlike the copy menu item, a favorites page first makes the first checked entry's storage
	 * the current spinner item.
	 */
	public void copyFile() {
        if (this.mDataSourceType == StorageType.TYPE_FAVORITE) {
            setSpinnerCurFileItem();
        }
		mCopyState = CopyState.COPY;
		selectPath(1, 1);
	}

	/**
	 * Same as the delete menu item: a copy of the keys for local sources, the favorite id list for
	 * favorites.
	 */
	public void deleteFile() {
        SpinnerListItem spinner = SpinnerList.getCurrentSpinnerItem();
        ArrayList<String> checkedList = new ArrayList<String>(getCheckedList());
        if(getActivity() != null){
            if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                //Delete my favorite files
                doDelete(spinner, getFavoriteCheckedList());
            } else {
                doDelete(spinner, checkedList);
            }
        }
	}
	/**
	 * Looks up the first checked key in the favorites table and makes that favorite's storage the
	 * current spinner item; nothing changes when nothing is checked or no record is found.
	 */
	private void setSpinnerCurFileItem() {
		ArrayList<String> selectedList = new ArrayList<String>(getSelectedFileList());
        FavoriteItem firstfavoriteItem = null;
        if(selectedList.size() > 0){
    		firstfavoriteItem = FavoriteDBUtil.MyFavorite.getFileListCheckID(getActivity(), selectedList.get(0));
        }
		if(firstfavoriteItem != null)
			Utils.setCurrentItemTo(firstfavoriteItem.mFType, firstfavoriteItem.mFName);
	}

    /**
     * In selection mode, decides whether sharing is offered. Local: any checked directory, or any
     * entry flagged missing, turns it off, pairing keys with FihFile objects by index. Favorites:
     * each mFavoritePathList entry is tested as a path, and MenuHelper also checks that the
     * entries share a volume and exist.
     */
    public void changeMenuState(){
        if(getActivity() != null) {
            if (OptionMenuState.NORMAL == mOptionMenuState) {
                if (mDataSourceType == StorageType.TYPE_LOCAL) {

                } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    if (mCheckItemPathList != null) {
                    }
                }
            }
            if (OptionMenuState.SELECTION == mOptionMenuState) {
                if (mDataSourceType == StorageType.TYPE_LOCAL) {
                    if (mCheckItemPathList != null) {
                        boolean isNeedShowShareMenu = true;
                        if (mCheckItemPathList != null && mCheckItemPathList.size() > 0) {
                            for (int i = 0; i < mCheckItemPathList.size(); i++) {
                                File f = new File(mCheckItemPathList.get(i));
                                if (f.isDirectory() || mCheckItemFihFileList.get(i).mCustFileColumns.mIsExists == 0) {
                                    isNeedShowShareMenu = false;
                                    break;
                                }
                            }
                        }
                        ((FileManagerMain) getActivity()).setMenuForLocalSelection(isNeedShowShareMenu);
                    }
                } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    if (mFavoritePathList != null) {
                        boolean isNeedShowShareMenu = true;
                        if (mFavoritePathList != null && mFavoritePathList.size() > 0) {
                            for (int i = 0; i < mFavoritePathList.size(); i++) {
                                File f = new File(mFavoritePathList.get(i));
                                if (f.isDirectory()) {
                                    isNeedShowShareMenu = false;
                                    break;
                                }
                            }
                        }
                        ((FileManagerMain) getActivity()).setMenuForLocalFavoriteSelection(isNeedShowShareMenu, MenuHelper.isSameVolumeAndExists(getActivity(), mCheckItemFihFileList));
                    }
                }
            }
        }
    }
    /**
     * Adjusts an inflated menu for the state and source; the large-selection audio check is the
     * same as in initPopupMenu.
     */
    public void initOptionMenu(Menu menu) {
        if(getActivity() != null) {
            if (OptionMenuState.NORMAL == mOptionMenuState) {
                if (mDataSourceType == StorageType.TYPE_LOCAL) {
                    MenuHelper.NoSelectMode_Local_All(getActivity(), menu,
                            getListGridMode());
                } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    MenuHelper.NoSelectMode_MyFavorite_All(getActivity(), menu);
                }
            }
            if (OptionMenuState.SELECTION == mOptionMenuState) {
                if (mDataSourceType == StorageType.TYPE_LOCAL) {
                    if (!mIsSelectAll && mCheckItemPathList != null && mCheckItemPathList.size() > 10) {
                        final ArrayList<String> checkedPaths;
                        synchronized (mCheckItemPathList) {
                            checkedPaths = new ArrayList<String>(mCheckItemPathList);
                        }
                        final Context appContext = mActivity.getApplicationContext();
                        new Thread() {
                            @Override
                            public void run() {
                                boolean showAddPlayList = false;
                                for (int i = 0; i < checkedPaths.size(); i++) {
                                    showAddPlayList = isAudioItem(appContext, checkedPaths.get(i));
                                    if (showAddPlayList) break;
                                }
                                if (showAddPlayList) {
                                    mShowAddPlayListHandler.sendEmptyMessage(MSG_POPUPMENU_SHOW_ADD_PLAYLIST);
                                }
                            }
                        }.start();
                    }
                    MenuHelper.SelectMode_Local_All(getActivity(), menu, mCurrentPath, mIsSelectAll, mCheckItemPathList, mCheckItemFihFileList, mDataSourceType);
                } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    MenuHelper.SelectMode_MyFavorite_All(getActivity(), menu, mIsSelectAll, mFavoritePathList, mCheckItemFihFileList);
                }
            }
        }
    }
    public void setDataSourceType(StorageType sourceType) {
        LogTool.d(TAG, "setDataSourceType: sourceType=" + sourceType);
        mDataSourceType = sourceType;
    }
    public StorageType getDataSourceType() {
        return mDataSourceType;
    }


    // Clears the dialog's private mShowing flag so the following dismiss() leaves it open
    private void show(DialogInterface dialog){
        Field field = null;
        try {
            field = dialog.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, false);
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // Restores the dialog's private mShowing flag so dismiss() really closes it
    private void dismiss(DialogInterface dialog){
        Field field = null;
        try {
            field = dialog.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, true);
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void addToPlayList(ArrayList<String> listPath){
        Intent playlistChooser = new Intent();
        playlistChooser.setClass(getActivity(), PlayListChooserActivity.class);
        playlistChooser.putStringArrayListExtra("PLAYLISTS_SOURCE_PATH", listPath);
        startActivityForResult(playlistChooser, Constants.REQ_ADD_PLAYLIST);
    }
    /**
     * Offers only local storage items; the chosen item reaches mSelectHandler, which opens the
     * favorite picker for it.
     */
    private void showStorageSourceDialog(){

        List<SpinnerListItem> spinnerList = new ArrayList<SpinnerListItem>();
        List<SpinnerListItem> spinnerListItems = SpinnerList.getSpinnerListItems();
        spinnerList.clear();
        for(int i = 0; i < spinnerListItems.size(); i++){
            SpinnerListItem item = spinnerListItems.get(i);
            if (item.type == StorageType.TYPE_LOCAL) {
                spinnerList.add(item);
            }
        }
        mStorageSourceDialog = new StorageSourceDialog(getActivity());
        mStorageSourceDialog.addSourceDialog(mSelectHandler, spinnerList);
    }
    private void removeStorageSourceDialog(){
        if(mStorageSourceDialog != null) {
            mStorageSourceDialog.dismissSourceDialog();
        }
    }
    /**
     * The remove dialog reports through mUpdateFileListHandler.
     */
    private void showRemoveFavoriteDialog(Context context,FihFile fihfile){
        ShowRemoveFavoriteDialog dialog = new ShowRemoveFavoriteDialog(getActivity());
        dialog.showRemoveDialog(mUpdateFileListHandler, fihfile);
    }
    /**
     * Inflates the action bar menu for the state: the selection menu pins delete, move and share
     * to the bar, and the normal menu pins sort, search, copy and delete. Other states log and
     * inflate nothing; initOptionMenu then adjusts what was inflated.
     */
    public void myCreateOptionsMenu(Menu menu, MenuInflater inflater){
        switch (mOptionMenuState) {
		case SELECTION:
			if (mCheckItemPathList != null) {
			    if (mCheckItemPathList.size() == 0) {
					inflater.inflate(R.menu.select_mode_nothing, menu);
			    } else {
			        if (mCheckItemPathList.size() == 0 && mIsSelectAll) {
						inflater.inflate(R.menu.select_mode_nothing, menu);
			        } else {
						inflater.inflate(R.menu.selection_option_menu,menu);
						for (int j = 0; j < menu.size(); j++) {
				            MenuItem item = menu.getItem(j);
				            if(item.getItemId() == R.id.delete
				                || item.getItemId() == R.id.move
				                || item.getItemId() == R.id.share){
				                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
				            }
				        }
			        }
			    }
			}
			break;
		case NORMAL:
			inflater.inflate(R.menu.normal_option_menu, menu);
            for (int j = 0; j < menu.size(); j++) {
                MenuItem item = menu.getItem(j);
                if((item.getItemId() == R.id.sort
                        ||item.getItemId() == R.id.search
                        ||item.getItemId() == R.id.copy
                        || item.getItemId() == R.id.delete
                        )){
                    item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }

			break;
		default:
			LogTool.e(TAG, "invalid option menu state");
			break;
		}

        initOptionMenu(menu);

    }
    public boolean myPrepareOptionsMenu(Menu menu){
        return true;
    }

    /**
     * Rows for the list and grid views. The adapter reads and writes the fragment's menu state and
     * selection directly, so row checkboxes are drawn from mCheckItemPathList.
     */
    private class FilesAdapter extends ArrayAdapter<FihFile> {

        /**
         * Stamped with the current time on each setData.
         */
        private long mAdapterDataId = 0;
        private final LayoutInflater mInflater;

        /**
         * Rows are inflated with a light device theme, whatever the host's theme is.
         */
        public FilesAdapter(Context context) {
            super(context, R.layout.list_item_icon_text);
            ContextThemeWrapper themedContext = new ContextThemeWrapper(
                    context, R.style.Theme_DeviceDefault_Light);
            mInflater = (LayoutInflater) themedContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Writes the fragment's state field directly, without the menu invalidation
         * setOptionMenuState does, and redraws the rows.
         */
        public void setAdapterOptionMenuState(OptionMenuState optionMenuState) {
            mOptionMenuState = optionMenuState;
            notifyDataSetChanged();
        }

        /**
         * Replaces all rows; null leaves the adapter empty.
         */
        public void setData(List<FihFile> data) {
            mAdapterDataId = System.currentTimeMillis();
            clear();
            if (data != null) {
                addAll(data);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getListGridMode() == ListGridEnum.LIST) {
                return getListView(position, convertView, parent);
            } else {
                return getGridView(position, convertView, parent);
            }
        }

        /**
         * Builds a list row. The row tag is the selection key, path for local and favorite id for
         * favorites, and the checkbox tag is the FihFile that its click handler reads back.
         */
        private View getListView(int position, View convertView, ViewGroup parent) {
            final View view;
            TextView name;
            TextView size;
            TextView time;
            ImageView icon;
            CheckBox check;
            TextView count;
            String path = null;

            if (convertView == null) {
                view = mInflater.inflate(
                        R.layout.chinaui_fragment_list_item, parent, false);

            } else
                view = convertView;

            final FihFile file = getItem(position);

            if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_LOCAL)
                path = file.mCustFileColumns.mPath;
            else if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_FAVORITE)
                path = String.valueOf(file.mCustFileColumns.mFavoriteID);

            if (file != null) {
                //store id/path for listener to check.
                view.setTag(path);
            }
            check = (CheckBox) view.findViewById(R.id.check_icon);
            icon = (ImageView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            count = (TextView) view.findViewById(R.id.count);
            size = (TextView) view.findViewById(R.id.size);
            time = (TextView) view.findViewById(R.id.modifytime);

            // Selection mode shows checkboxes and hides counts and sizes; otherwise folders show
            // child counts and files show sizes.
            if (mOptionMenuState == OptionMenuState.SELECTION) {
                check.setVisibility(View.VISIBLE);
                count.setVisibility(View.GONE);
                size.setVisibility(View.GONE);
            } else {
                check.setVisibility(View.GONE);
                if (file.mIsFolder) {
                    count.setVisibility(View.VISIBLE);
                    size.setVisibility(View.GONE);
                } else {
                    count.setVisibility(View.GONE);
                    size.setVisibility(View.VISIBLE);
                }
            }

            if (getCheckItemIDListSize() > 0 && containIDinCheckIDList(path))
                check.setChecked(true);
            else
                check.setChecked(false);

            check.setTag(file);
            check.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Checkbox clicks are ignored during a paste.
                    if (mOptionMenuState == OptionMenuState.PASTE_COPY
                            || mOptionMenuState == OptionMenuState.PASTE_CUT)
                        return;

                    CheckBox ck = (CheckBox) v;
                    assert (ck != null && ck.getTag() != null);
                    FihFile tagFile = (FihFile) ck.getTag();
                    // Checking a row moves the page statistics to the selection page when entering
                    // selection mode; unchecking the last row moves them back while the state
                    // stays SELECTION.
                    boolean checkItemState = onCheckItem(tagFile, v);

                    if (checkItemState) {
                        ck.setChecked(true);
                        if (mOptionMenuState != OptionMenuState.SELECTION) {
                            Statistics.pageEnd(getActivity(), "file_list_all_view", 131);
                            Statistics.pageStatistics(getActivity(), "file_select_view", 138);
                        }
                        setOptionMenuState(OptionMenuState.SELECTION);
                    } else {
                        ck.setChecked(false);
                        if (getCheckItemIDListSize() == 0) {
                            Statistics.pageEnd(getActivity(), "file_select_view", 138);
                            Statistics.pageStatistics(getActivity(), "file_list_all_view", 131);
                        }
                    }
                    notifyDataSetChanged();
                    onItemSelectedChange();

                    String mPath = tagFile.mCustFileColumns.mPath;
                    // With exactly one key left, the popup is rebuilt for the row whose path
                    // equals it; otherwise it is rebuilt for the clicked row.
                    if (mCheckItemPathList != null) {
                        if (mCheckItemPathList.size() == 1) {
                            for (int i = 0; i < ((FilesAdapter) getAdapter())
                                    .getCount(); i++) {
                                String path = ((FilesAdapter) getAdapter())
                                        .getItem(i).mPath;
                                if (mCheckItemPathList.get(0).equals(path))
                                    initPopupMenu(((FileManagerMain) getActivity())
                                            .getPopup(), (FihFile) getAdapter().getItem(i));
                            }

                        } else
                            initPopupMenu(
                                    ((FileManagerMain) getActivity()).getPopup(),
                                    tagFile);

                    }

                    changeMenuState();
                }
            });

            // Disk rows get the disc icon. Folders show their child count, with the singular
            // string for a count of 1 and the plural one for 2 or more.
            if (file.mIsDisk) {
                icon.setImageResource(R.drawable.ic_type_disc);
            } else if (file.mIsFolder) {
                icon.setImageResource(R.drawable.ic_type_folder_l);
                if (mOptionMenuState == OptionMenuState.SELECTION) {
                    count.setVisibility(View.GONE);
                } else {
                    int count_res = (file.getCount() > 1) ? R.string.tabs_title_counts
                            : R.string.tabs_title_count;
                    count.setText(getString(count_res, file.getCount()));
                    count.setVisibility(View.VISIBLE);
                }
            } else {
                // Files start with the MIME type icon. Images and videos, by media type or MIME
                // type, and APKs switch to a cached thumbnail when the memory cache has one;
                // otherwise a SetImageBitmapThread is queued when getMyViewState() returns 0.
                // Videos and APKs matched by MIME type alone are queued only for local sources.
                final String mime_type = file.mCustFileColumns.mMIMEType;
                final String extension = FileUtils.getExtFromFilename(file.mPath);
                Bitmap cacheBMP;
                int resource_id = MimeTypeResource.getResourceId(mime_type,
                        extension, 0);
                icon.setImageResource(resource_id);

                if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
                }
                switch (file.mCustFileColumns.mMediaType) {
                    case 1: // image
                        cacheBMP = mMyAP.getBitmapFromMemCache(
                                file.mCustFileColumns.mPath, file.mModified,
                                file.mSize);
                        if (cacheBMP != null) {
                            icon.setImageBitmap(cacheBMP);
                        } else {
                            if (getMyViewState() == 0) {
                                ArrayList<FihFile> fileList = new ArrayList<FihFile>();
                                fileList.add(file);
                                new SetImageBitmapThread(getActivity(), fileList,
                                        false).executeOnExecutor(
                                        AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                            }
                        }
                        break;
                    case 3: // video
                        cacheBMP = mMyAP.getBitmapFromMemCache(
                                file.mCustFileColumns.mPath, file.mModified,
                                file.mSize);
                        if (cacheBMP != null) {
                            icon.setImageBitmap(cacheBMP);
                        } else {
                            if (getMyViewState() == 0) {
                                ArrayList<FihFile> fileList = new ArrayList<FihFile>();
                                fileList.add(file);
                                new SetImageBitmapThread(getActivity(), fileList,
                                        false).executeOnExecutor(
                                        AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                            }
                        }
                        break;
                    default:
                        if (mime_type != null) {
                            if (mime_type.toLowerCase(Locale.US)
                                    .startsWith("image/")) {
                                cacheBMP = mMyAP.getBitmapFromMemCache(
                                        file.mCustFileColumns.mPath,
                                        file.mModified, file.mSize);
                                if (cacheBMP != null)
                                    icon.setImageBitmap(cacheBMP);
                                else {
                                    if (getMyViewState() == 0) {
                                        ArrayList<FihFile> fileList = new ArrayList<FihFile>();
                                        fileList.add(file);
                                        new SetImageBitmapThread(getActivity(),
                                                fileList, false)
                                                .executeOnExecutor(
                                                        AsyncTask.SERIAL_EXECUTOR,
                                                        (Void[]) null);
                                    }
                                }
                            } else if (mime_type.toLowerCase(Locale.US)
                                    .startsWith("video/")) {
                                cacheBMP = mMyAP.getBitmapFromMemCache(
                                        file.mCustFileColumns.mPath,
                                        file.mModified, file.mSize);
                                if (cacheBMP != null)
                                    icon.setImageBitmap(cacheBMP);
                                else {
                                    if (getMyViewState() == 0
                                            && mDataSourceType == StorageType.TYPE_LOCAL) {
                                        ArrayList<FihFile> fileList = new ArrayList<FihFile>();
                                        fileList.add(file);
                                        new SetImageBitmapThread(getActivity(),
                                                fileList, false)
                                                .executeOnExecutor(
                                                        AsyncTask.SERIAL_EXECUTOR,
                                                        (Void[]) null);
                                    }
                                }
                            } else if (mime_type
                                    .equalsIgnoreCase("application/vnd.android.package-archive")
                                    || extension
                                    .equalsIgnoreCase("apk")) {
                                // An .apk extension also tags the entry with the package MIME
                                // type, which later code then sees.
                                file.mCustFileColumns.mMIMEType = "application/vnd.android.package-archive";
                                cacheBMP = mMyAP.getBitmapFromMemCache(
                                        file.mCustFileColumns.mPath,
                                        file.mModified, file.mSize);
                                if (cacheBMP != null)
                                    icon.setImageBitmap(cacheBMP);
                                else {
                                    if (getMyViewState() == 0
                                            && mDataSourceType == StorageType.TYPE_LOCAL) {
                                        ArrayList<FihFile> fileList = new ArrayList<FihFile>();
                                        fileList.add(file);
                                        new SetImageBitmapThread(getActivity(),
                                                fileList, false)
                                                .executeOnExecutor(
                                                        AsyncTask.SERIAL_EXECUTOR,
                                                        (Void[]) null);
                                    }
                                }
                            }
                        }
                        break;
                }
            }

            name.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));
            name.setText(file.mName);
            time.setText(Utils.getFileModifyTime(getActivity(), file));
            size.setText(Utils.formatSize(file.mSize, getContext()));

            // Storage roots cannot be checked; their names become the volume description, or the
            // phone or internal memory label for sdcard and sdcard2.
            if (isRoot(file.mPath)) {
                check.setVisibility(View.INVISIBLE);
                String folder_name = name.getText().toString();
                if (StorageVolumeUtil.isMountPoint(file.mPath)) {
                    name.setText(StorageVolumeUtil
                            .getVolumeDescription(file.mPath));
                } else if (folder_name.equals("sdcard")) {
                    name.setText(R.string.phone_memory);
                } else if (folder_name.equals("sdcard2")) {
                    name.setText(R.string.internal_memory);
                } else
                    LogTool.e(TAG, "...");

            }

            // Disk rows cannot be checked at all.
            if (file.mIsDisk) {
                check.setVisibility(View.INVISIBLE);
                check.setEnabled(false);
            }
            return view;
        }

        /**
         * Builds a grid cell with the same tags and checkbox handling as the list row, except that
         * unchecking the last cell returns the state to NORMAL. Favorites also show a badge for
         * the storage the entry lives on.
         */
        private View getGridView(int index, View view, ViewGroup parent) {
            View v = view;  
            if (v == null) {  
                v = mInflater.inflate(R.layout.chinaui_fragment_grid_item, parent, false);
            }
            FihFile f = getItem(index);
            String mpath = null;
            if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_LOCAL) {
            	 mpath = f.mCustFileColumns.mPath;
            }
            else if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_FAVORITE) {
            	mpath = String.valueOf(f.mCustFileColumns.mFavoriteID);
            }
            if (f != null) {
            	v.setTag(mpath);
            }
            
            CheckBox check = (CheckBox) v.findViewById(R.id.check_icon);
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            TextView name = (TextView) v.findViewById(R.id.name);
            ImageView fromvolume = (ImageView) v.findViewById(R.id.icon_volume_g);
            
            if (mOptionMenuState == OptionMenuState.SELECTION) {
                check.setVisibility(CheckBox.VISIBLE);
            } else {
                check.setVisibility(CheckBox.INVISIBLE);
            }

            if (getCheckItemIDListSize() > 0) {
                if (containIDinCheckIDList(mpath)) {
                    check.setChecked(true);
                } else {
                    check.setChecked(false);
                }
            } else {
                check.setChecked(false);
            }
            check.setTag(f);
            check.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (mOptionMenuState == OptionMenuState.PASTE_COPY ||
                            mOptionMenuState == OptionMenuState.PASTE_CUT) {
                        return;
                    }
                    CheckBox cb = (CheckBox) view;
                    assert (cb != null);
                    assert (cb.getTag() != null);
                    FihFile fihFile = (FihFile) cb.getTag();
                    if (onCheckItem(fihFile, view)) {
                        cb.setChecked(true);
                        if (mOptionMenuState != OptionMenuState.SELECTION) {
                        	  Statistics.pageEnd(FileListFragment.this.getActivity(), "file_list_all_view", 131);
   	    	                  Statistics.pageStatistics(FileListFragment.this.getActivity(), "file_select_view", 138);
                        }
                        setOptionMenuState(OptionMenuState.SELECTION);
                    } else {
                        cb.setChecked(false);
                        if (getCheckItemIDListSize() == 0) {
                        	Statistics.pageEnd(FileListFragment.this.getActivity(), "file_select_view", 138);
                            Statistics.pageStatistics(FileListFragment.this.getActivity(), "file_list_all_view", 131);
                            setOptionMenuState(OptionMenuState.NORMAL);
                        }
                    }
                    FilesAdapter.this.notifyDataSetChanged();
                    onItemSelectedChange();
                    String mPath = fihFile.mCustFileColumns.mPath;
                    
                    if(mCheckItemPathList != null){
                    	 
                        if(mCheckItemPathList.size() ==1){

                            for (int j = 0; j < ((FilesAdapter) getAdapter()).getCount(); j++) {

                                String tag = ((FilesAdapter) getAdapter()).getItem(j).mPath;
                                if (mCheckItemPathList.get(0).equals(tag)) {

                                    initPopupMenu(((FileManagerMain)getActivity()).getPopup(), (FihFile)getAdapter().getItem(j));
                                    }
                                }
                        }else{
                        	initPopupMenu(((FileManagerMain)getActivity()).getPopup(), fihFile);
                        }
                    }
                    changeMenuState();

                }
            });

            // bind the data with the grid item
            if (f.mIsDisk) {
                icon.setImageResource(R.drawable.ic_type_disc);
            } else if (f.mIsFolder) {
                icon.setImageResource(R.drawable.ic_type_folder);
            } else {
	            String MimeType = f.mCustFileColumns.mMIMEType;
	            String extension = FileUtils.getExtFromFilename(f.mPath);
	            Bitmap bmpID = null;
	            int ResourceID = MimeTypeResource.getResourceId(MimeType,
	                    extension, 1);

                icon.setImageResource(ResourceID);
                // Same thumbnail rules as the list row, except that APKs are matched only by MIME
                // type here.
                switch (f.mCustFileColumns.mMediaType) {
                case FileColumns.MEDIA_TYPE_IMAGE:
                    bmpID = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath
                            ,f.mModified,f.mSize);
                    if (bmpID != null) {
                        icon.setImageBitmap(bmpID);
                    } else {
                    	if(getMyViewState() == 0){
                            ArrayList<FihFile> fileList = new ArrayList<FihFile>();
                            fileList.add(f);
                            new SetImageBitmapThread(getActivity(), fileList, false)
                                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,(Void [])null);
                    	}
                    }
                    break;
                case FileColumns.MEDIA_TYPE_VIDEO:
                	bmpID = mMyAP.getBitmapFromMemCache(f
                            .mCustFileColumns.mPath,
                            f.mModified,f.mSize);
                	if (bmpID != null) {
                		icon.setImageBitmap(bmpID);
                	} else {
	                	if(getMyViewState() == 0){
	                        ArrayList<FihFile> fileList = new ArrayList<FihFile>();
	                        fileList.add(f);
	                        new SetImageBitmapThread(getActivity(), fileList, false)
	                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,(Void [])null);
	                	}
                	}
                	break;
                default:
                    if(f.mCustFileColumns.mMIMEType != null) {
                        if (f.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("image/")) {
                            bmpID = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath
                            		,f.mModified,f.mSize);
                            if (bmpID != null) {
                                icon.setImageBitmap(bmpID);
                            } else{
                            	if(getMyViewState() == 0){
                                    ArrayList<FihFile> fileList = new ArrayList<FihFile>();
                                    fileList.add(f);
                                    new SetImageBitmapThread(getActivity(), fileList, false).
                                         executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,(Void [])null);
                            	}
                            }
                        } else if (f.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("video/")) {
                            bmpID = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath
                                    ,f.mModified,f.mSize);
                            if (bmpID != null) {
                                icon.setImageBitmap(bmpID);
                            } else {
	                        	if((getMyViewState() == 0)&& ( mDataSourceType == StorageType.TYPE_LOCAL)){
	                                ArrayList<FihFile> fileList = new ArrayList<FihFile>();
	                                fileList.add(f);
	                                new SetImageBitmapThread(getActivity(), fileList, false)
	                            .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,(Void [])null);
	                        	}
                            }
                        } else if(f.mCustFileColumns.mMIMEType.equalsIgnoreCase("application/vnd.android.package-archive")){
                        	
                        	bmpID = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath,
                        			 f.mModified,f.mSize);
                        	
                        	if (bmpID != null) {
                            	
                               icon.setImageBitmap(bmpID);
                            } else{
                            	if(getMyViewState() == 0 
                            			&& ( mDataSourceType == StorageType.TYPE_LOCAL)){
                                    ArrayList<FihFile> fileList = new ArrayList<FihFile>();
                                    fileList.add(f);
                                    new SetImageBitmapThread(getActivity(), fileList, false).
                                         executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,(Void [])null);
                            	}
                            }
                        	
                        }
                    } 
                }
            }
            name.setText(f.mName);

            // Badge for favorites: an existing entry on local storage gets a USB, SD or internal
            // storage icon chosen from root and description, and one on any other storage type
            // gets the missing icon. A missing entry, or a storage that no longer resolves, greys
            // the name and shows the missing icon in place of the file icon.
            if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                fromvolume.setVisibility(CheckBox.VISIBLE);
		        if (f.mCustFileColumns.mIsExists == 1) {
		        	SpinnerListItem volume = null;
		        	if (mDataSourceType == StorageType.TYPE_FAVORITE) {
		        		volume = Utils.getCurrentItem(f.mCustFileColumns.mFavoriteType, f.mCustFileColumns.mFavoriteName);
		        	}
		        	if (volume != null) {
		        		switch(volume.type) {
			        		case TYPE_LOCAL:
			        			if(volume.isRemovable){
			        				if(volume.root != null){
			        					boolean isUsb=(volume.root.toLowerCase().contains("usb"))
			        							|| ((volume.description != null) 
				        							&& (volume.description.contains(FileManagerApp.mFrameworkOTGstr) 
				        								|| volume.description.toLowerCase().contains("usb")));
			        					if(isUsb){
			        						fromvolume.setImageResource(R.drawable.ic_volume_type_external_storage_usb );
			        					}else{       						
			        						fromvolume.setImageResource(R.drawable.ic_volume_type_external_storage_sd );
			        					}
			        				}else{
			        					fromvolume.setImageResource(R.drawable.ic_volume_type_internal_storage );
			        				}	
			        			}else{
			        				fromvolume.setImageResource(R.drawable.ic_volume_type_internal_storage);
			        			}

			        			break;
			        		default:
			        			fromvolume.setImageResource(R.drawable.ic_type_no_exist);
			        			break;
		        		}

				        name.setTextColor(ContextCompat.getColor(getActivity(),
                                R.color.filelist_item_text_color));
		        	} else {
			            icon.setImageResource(R.drawable.ic_type_no_exist);
		        		name.setTextColor(ContextCompat.getColor(getActivity(),
                                R.color.fih_favorite_type_no_exist));

		        	}
		        } else {
		            icon.setImageResource(R.drawable.ic_type_no_exist);
		        	name.setTextColor(ContextCompat.getColor(getActivity(),
                            R.color.fih_favorite_type_no_exist));
		        }
            } else {
                fromvolume.setVisibility(CheckBox.GONE);
		        name.setTextColor(ContextCompat.getColor(getActivity(),
                                R.color.filelist_item_text_color));

            }
            if (f.mIsDisk) {
                check.setVisibility(CheckBox.INVISIBLE);
                check.setEnabled(false);
            }
            return v;
        }

    }

    /**
     * Options are listed in method order 0 to 3: name, size, last modified, type. The stored index
     * preselects one, and mSortHandler applies a new choice.
     */
    public void doSort() {
        String[] items = {
                getString(R.string.fih_file_browser_sort_name_menu_txt),
                getString(R.string.fih_file_browser_sort_size_menu_txt),
                getString(R.string.sort_lastmodify),
                getString(R.string.fih_file_browser_sort_type_menu_txt) };
        SortDialog sortDialog = new SortDialog(mActivity);
        int iSort = mSharedPFS.getInt("FRAGMENT_FILES_SORT_PREFS_KEY", 0);
        sortDialog.addSortDialog(getString(R.string.sort_label), items, iSort, mSortHandler);
    }

    /**
     * Same OTG checks as the new_folder menu item, reached from the floating button; non-local
     * sources do nothing.
     */
    public void doAddNewFolder() {
        if (getActivity() == null)
            return;
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            SpinnerListItem spinner = SpinnerList.getCurrentSpinnerItem();
            if (spinner.description != null && (spinner.description.toLowerCase().contains("usb") || spinner.description.contains(FileManagerApp.mFrameworkOTGstr))) {
                if (FileOperator.isBreakOtgOperation(getContext())) {
                    ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
                    LogTool.d(TAG, "cancel doAddNewFolder because isBreakOtgOperation");
                    ((FileManagerMain) getActivity()).foreBackToMainPage();
                } else {
                    if (FileOperator.getOTGPermission(getActivity(), SpinnerList.getCurrentSpinnerItem().root))
                        doNewFolder();
                    else {
                        DeleteDialog deleteDialog = new DeleteDialog();
                        deleteDialog.getDocumentFileUriDialog(mActivity, this, Constants.REQ_ADD_OTG_FILE,
                                Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
                    }
                }
            } else
                doNewFolder();
        }
    }

    /**
     * Opens the search filter; its result under FIH_SEARCH_FILTER carries the keywords that
     * onActivityResult forwards to searchFiles.
     */
    public void doSearch() {
        LogTool.d(TAG, "doSearch");
        if (FileOperator.isBreakOtgOperation(getContext())) {
            ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
            LogTool.d(TAG, "cancel doSearch because isBreakOtgOperation");
            ((FileManagerMain) getActivity()).foreBackToMainPage();
        } else {
            Intent intent = new Intent(getActivity().getApplicationContext(), FileSearchFilter.class);
            startActivityForResult(intent, Constants.FIH_SEARCH_FILTER);
        }
    }

    /**
     * Same share rules as the share menu item, except that the single entry is taken from the
     * first checked FihFile and the selection is not cleared here.
     */
    public void doShare() {
        LogTool.d(TAG, "doShare");
        if (FileOperator.isBreakOtgOperation(getContext())) {
            ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
            LogTool.d(TAG, "cancel doShare because isBreakOtgOperation");
            ((FileManagerMain) getActivity()).foreBackToMainPage();
        } else {
            if (mCheckItemPathList.size() > 500) {
                Toast.makeText(
                        getActivity().getBaseContext(),
                        String.format(String.valueOf(getText(R.string.dialog_select_file_limitataion_description)),
                                mCheckItemPathList.size()), Toast.LENGTH_LONG)
                        .show();
            }
            else if (mCheckItemPathList != null) {
                if (mDataSourceType == StorageType.TYPE_LOCAL) {
                    if (mCheckItemPathList.size() > 1) {
                        mFileOperator.sendFile(mCheckItemPathList, this);
                    } else if (mCheckItemFihFileList != null
                            && !mCheckItemFihFileList.isEmpty()) {
                        mFihFile = mCheckItemFihFileList.get(0);
                        mContextFile = new File(mFihFile.mPath);
                        mFileOperator.sendFile(mContextFile,
                                mFihFile.mCustFileColumns.mMIMEType, this);
                    }
                } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    if (mCheckItemPathList.size() > 1) {
                        mFileOperator.sendFile(getFavoriteCheckedList(), this);
                    } else if (mCheckItemFihFileList != null
                            && !mCheckItemFihFileList.isEmpty()) {
                        mFihFile = mCheckItemFihFileList.get(0);
                        mContextFile = new File(mFihFile.mPath);
                        mFileOperator.sendFile(mContextFile,
                                mFihFile.mCustFileColumns.mMIMEType, this);
                    }
                }
            }
        }
    }

    /**
     * Same as the move menu item, with the OTG interruption check first.
     */
    public void doMoveFile() {
        LogTool.d(TAG, "doMoveFile");
        if (FileOperator.isBreakOtgOperation(getContext())) {
            ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
            LogTool.d(TAG, "cancel doMoveFile because isBreakOtgOperation");
            ((FileManagerMain) getActivity()).foreBackToMainPage();
        } else {
            if (mDataSourceType == StorageType.TYPE_FAVORITE)
                setSpinnerCurFileItem();
            mCopyState = CopyState.MOVE;
            switch (SpinnerList.getCurrentSpinnerItemType()) {
                case TYPE_LOCAL:
                    selectPath(1, 2);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Enters selection mode keeping the current selection, then hides all of the host's menu
     * items.
     */
    public void doSelectItemMode() {

        mOptionMenuState = OptionMenuState.SELECTION;
        ((FilesAdapter) getAdapter())
                .setAdapterOptionMenuState(mOptionMenuState);
        if (getActivity() != null)
            ((FileManagerMain) getActivity()).updateSelectionText(mCheckItemPathList.size());
        ((FileManagerMain) getActivity()).refreshOptionsMenu();
        ((FileManagerMain) getActivity()).setMenuAllGone();
        onItemSelectedChange();
    }

    /**
     * Forces the wait dialog and relists the current folder, or the favorites with "#"; other
     * source types start no task.
     */
    public void doRefresh() {
        LogTool.d(TAG, "doRefresh");
        if (FileOperator.isBreakOtgOperation(getContext())) {
            ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
            LogTool.d(TAG, "cancel doRefresh because isBreakOtgOperation");
            ((FileManagerMain) getActivity()).foreBackToMainPage();
        } else {
            forceShowLoaderProgressDialog();
            SpinnerListItem currentItem = SpinnerList.getCurrentSpinnerItem();
            LogTool.d(TAG, "doRefresh: currentItem=" + currentItem.toString());
            switch (SpinnerList.getCurrentSpinnerItemType()) {
                case TYPE_LOCAL:
                    String param = mCurrentPath;
                    new LocalRefreshTask(currentItem, getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, param);
                    break;
                case TYPE_FAVORITE:
                    param = "#";
                    new LocalRefreshTask(currentItem, getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, param);
                    break;
            }
        }
    }

    /**
     * Registered on the activity rather than the application context, so unregTimeChangedReceiver
     * must run against the same activity; onDestroy calls it.
     */
    public void regTimeChangedReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        getActivity().registerReceiver(mTimeChangeMonitor, filter);
    }

    public void unregTimeChangedReceiver() {
        getActivity().unregisterReceiver(mTimeChangeMonitor);
    }

    public int getFragmentType() {
        return mFragmentType;
    }

    /**
     * Changes the path shared by every instance without reloading; the next refresh lists it.
     */
    public static void setCurrentPath(String curPath) {
        LogTool.d("FileListFragment", "setCurrentPath: from =>  " + mCurrentPath
                + ", to =>  " + curPath);
        mCurrentPath = curPath;
    }

    void dismissAllDialog() {
        if (setAudioPopup != null)
            setAudioPopup.dismiss();
    }

    /**
     * Lists entries off the UI thread. The storage item is captured at construction, so a later
     * spinner change does not alter what this task lists, and onPostExecute hands the result to
     * endRefreshTask on the UI thread.
     */
    class LocalRefreshTask extends AsyncTask<String, Void, List<FihFile>> {

        private static final String TAG = "FileListFragment.LocalRefreshTask";

        private WeakReference<Activity> mRefActivity = null;
        private SpinnerListItem mItem = null;
        private String mPath;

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
            List<FihFile> mFihFile = null;
            if (mItem == null) {
                Log.e(TAG, "SpinnerListItem is NULL!");
                mFihFile = new ArrayList<FihFile>();
            } else {
            	switch (mItem.type) {
            		case TYPE_LOCAL:
            			// A local listing also counts each entry's children with the same
            			// hidden-file filter, so folder counts match what opening the folder
            			// lists; files and unreadable folders count 0.
            			if (params == null) {
                            mFihFile = new ArrayList<FihFile>();
            			} else {
            				mPath = params[0];
		                    mFihFile = getFilesFromLocal(params[0]);
		                    for (FihFile fihFile : mFihFile) {
		                    	File[] files = new File(fihFile.mPath)
                                        .listFiles(new FileShowFilter());
									if (files != null) {
		                    		fihFile.setCount(files.length);
		                    	} else {
		                    		fihFile.setCount(0L);
		                    	}
		                    }
            			}
	                    break;
	                case TYPE_FAVORITE:
                        // Favorites come from FavoriteClient, and the list is also kept in
                        // mFavoriteFileList; getActivity() returns null here if the fragment
                        // detached meanwhile.
                        mFavoriteFileList = FavoriteClient.getFilesFromFavorite(FileListFragment.this.getActivity(), mRefActivity);
                        mFihFile = mFavoriteFileList;
	                    break;
	            	default:
                        mFihFile = new ArrayList<FihFile>();
	            		break;
            	}
            }
            return mFihFile;
        }

        @Override
        protected void onPostExecute(List<FihFile> result) {

            // mPath stays null for favorites; endRefreshTask only compares it with the download
            // directory.
            endRefreshTask(result, mItem, mPath);
        }
    }
}
