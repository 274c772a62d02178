/*
 * Runs a file-name search off the UI thread and lists the matches, where the user can open each
 * one, show its details or delete it. onCreate reads the keyword, the search path or paths, a
 * hidden-file flag and optional date and size bounds from the launching intent. It then shows a
 * cancelable progress dialog and starts SearchThread. The thread fills the shared strList from
 * either the favorites provider or a search-suggestion provider, then posts STOP_SEARCH and
 * ADDRESULT to sendResultHandler, which builds SearchResultAdapter on the main thread. Deletes go
 * through DeleteDialog and FileOperator, which report back on mUpdateFileListHandler so
 * resetAdapterAfterDelete can drop rows; the volatile isStop flag is what the directory walkers
 * poll to stop.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.mimetype.MimeTypeMap;
import com.melrolia.filemanager.mimetype.MimeUtils;
import com.melrolia.filemanager.myfavorite.Favorite;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.search.SearchResultsFormat;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.MimeTypeResource;
import com.melrolia.filemanager.util.StorageManagerHelper;
import com.melrolia.filemanager.util.StorageVolumeHelper;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Extends ListActivity, so the result list is the activity's built-in ListView and row clicks
 * arrive through onListItemClick.
 */
public class FileSearchActivity extends ListActivity implements
		View.OnClickListener {
	/**
	 * Message codes for sendResultHandler. SearchThread posts STOP_SEARCH and then ADDRESULT when
	 * it finishes, and posts REMIND_SEARCH_AGAIN when the current spinner item can't be read.
	 */
	private static final int REMIND_SEARCH_AGAIN = 3;
	private static final int STOP_SEARCH = 2;
	private static final int SEARCHING = 1;
	private static final int ADDRESULT = 0;
	private static final String TAG = "FileSearchActivity";
	/**
	 * Top pixel offset of the last clicked row, set in onListItemClick; being static, one value is
	 * shared by every instance of this activity.
	 */
	static int from_top;
	/**
	 * Read by FileShowFilter: true shows hidden entries except ".nomedia", false hides every entry
	 * that File.isHidden reports.
	 */
	private Boolean isShowHiden = false;
	/**
	 * Set from every mounted volume on a "filterString" launch, or from the "searchPathList"
	 * extra; when non-null, SearchThread matches rows against these entries and ignores
	 * mSearchPath.
	 */
	ArrayList<String> mSearchPathList;

	private String mSearchPath;
	// the select file when context menu popup
	FihFile mContextFile;
	// the current select item on searching FileBrowser
	FihFile mCurrentFihFile;

	/**
	 * Lowercased with Locale.US and trimmed when read; rows match when the lowercased name
	 * contains it as a substring; stays null if neither the "filterString" nor the "keyword" extra
	 * is present.
	 */
	private String keyword;
	private SearchResultAdapter adapter;

	/**
	 * Written by SearchThread on its own thread and handed to the adapter on the main thread only
	 * after ADDRESULT; the adapter keeps this same list object as its backing list until a filter
	 * replaces it.
	 */
	List<FihFile> strList;
	private ProgressDialog mSearchDialog;
	int file_type = 0;
	private static final int FOLDER = 0;
	private static final int AUDIO = 1;
	private static final int VIDEO = 2;
	private static final int IMAGE = 3;
	private static final int APK = 4;
	private static final int TEXT = 5;
	private static final int WORD = 6;
	private static final int PDF = 7;
	private static final int PPT = 8;
	private static final int EXCEL = 9;
	private static final int ZIP = 10;
	private static final int VCS = 11;
	private static final int VCF = 12;
	private static final int UNKNOWN = 13;
	/**
	 * Sorts in descending order: compare(2, 5) returns 3, so 5 is placed before 2.
	 * resetAdapterAfterDelete uses this so that removing a higher position first leaves the lower
	 * positions still pointing at the same rows.
	 */
	private static final Comparator<Integer> comparator = new Comparator<Integer>() {
		@Override
		public int compare(Integer arg1, Integer arg2) {
			return arg2 - arg1;
		}
	};

	/**
	 * Volatile so the search thread sees writes made on the UI thread; the dialog's cancel
	 * listener, STOP_SEARCH and onDestroy set it to true, and the walkers stop their loops when it
	 * is true.
	 */
	private volatile boolean isStop = true;
	/**
	 * Set by BrowserFilter: true after a non-empty prefix was applied, false after an empty one.
	 */
	private boolean hasFilter;
	/**
	 * Result list of the last non-empty BrowserFilter run; onDestroy clears it.
	 */
	private ArrayList<FihFile> newValues;
	/**
	 * The single search thread, created and started at the end of onCreate.
	 */
	SearchThread t;

	private FileOperator mFileOperator;
	/**
	 * Written by SearchThread.run from the current spinner item, with TYPE_LOCAL when none exists;
	 * read on the UI thread by click handling and by cancelHandler.
	 */
	StorageType mDataSourceType;

	/**
	 * Holds this activity so SearchThread can wrap it in a WeakReference before querying
	 * favorites.
	 */
	ListActivity mListActivity;

	private ActionBar mActionbar;
	private ImageView mHomeBack;
	private TextView mTitleText;
	/**
	 * Task id sent with the cancel-open request that cancelHandler issues.
	 */
	private String mOpenFileTaskId;

	/**
	 * Size bounds in the same units as FihFile.mSize; the bundle default of -1 means that side is
	 * unbounded.
	 */
	private long startsize;
	private long endsize;
	/**
	 * Millisecond timestamps stored as strings; null or empty means no bound on that side, which
	 * dateCompare and getFilesFromFavorite test with TextUtils.isEmpty.
	 */
	private String startdate = "";
	private String enddate = "";

	/**
	 * @remind. Consider activity and async task live on separate threads,
	 *          wrap activity in a WeakReference. You don't want to hold strong
	 *          references to temporary objects like activities/contexts on
	 *          another thread. Solution: WeakReference the activity object in
	 *          background task.
	 */
	private WeakReference<ListActivity> mRefActivity;

	/**
	 * paths of the items chosen for deletion<br/>
	 * saved across screen rotation under <code>SAVED_CHECKID_KEY</code>
	 */
	private ArrayList<String> mCheckItemPathList = new ArrayList<String>();
	/**
	 * @remind. this for keeping list item's selected status.
	 */
	private final String SAVED_CHECKID_KEY = "SAVED_CHECKID_LIST";
	private Toast mNoPermissionToast = null;

	/**
	 * Created in a field initializer, so it binds to the main thread's looper and its messages run
	 * on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler sendResultHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ADDRESULT:
				// A new adapter over strList is built each time, so the list shows every result
				// the thread collected; when strList is empty, the empty view and icon are shown
				// instead.
				if (strList.size() != 0) {
					adapter = new SearchResultAdapter(FileSearchActivity.this,
							R.layout.search_list_item, android.R.id.text1,
							strList);
					setListAdapter(adapter);

					emptyView.setVisibility(View.INVISIBLE);
					emptyIcon.setVisibility(View.INVISIBLE);
				} else {
					// Registering the empty view lets the ListView switch to it whenever the
					// adapter reports no rows.
					getListView().setEmptyView(emptyView);
					emptyView.setVisibility(View.VISIBLE);
					emptyIcon.setVisibility(View.VISIBLE);
				}
				// Runs for both the empty and the non-empty case, so the title always shows the
				// final count, zero included.
				formatActionbarTitle(strList.size(), keyword);
				// A failure in dismiss is only logged, so the title update above still stands.
				try {
					mSearchDialog.dismiss();
				} catch (Exception ex) {
					MyLog.custException(TAG, "", ex);
				}

				break;

			case STOP_SEARCH:
				// Marks the search as over and hides the title-bar progress spinner; it is posted
				// just before ADDRESULT.
				isStop = true;
				setProgressBarIndeterminateVisibility(false);
				break;
			case REMIND_SEARCH_AGAIN:
				// Sent when reading the spinner item threw IllegalStateException: the user is
				// asked to search again and the activity closes.
				Toast.makeText(getApplicationContext(),
						FileSearchActivity.this
								.getString(R.string.fih_file_browser_search_again),
						Toast.LENGTH_LONG).show();
				FileSearchActivity.this.finish();
				break;
			default:
				break;
			}// switch
		}// handleMessage()
	};

	/**
	 * Registered in initIntentFilter and unregistered in onDestroy; MOUNTED and SHARED broadcasts
	 * also arrive but take no branch.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// listener for USB & SDcard un-mount
			if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				// Unmounting only dismisses the waiting dialog, while removal closes the whole
				// activity.
				try {
					if (mSearchDialog != null) {
						mSearchDialog.dismiss();
					}
				} catch (Exception ex) {
					MyLog.custException(TAG, "", ex);
				}
			}
			// listener for SDcard's removal
			else if (action.equals(Intent.ACTION_MEDIA_REMOVED)) {
				FileSearchActivity.this.finish();
			}
		}// onReceive()
	};// BroadcastReceiver mReceiver

	private View emptyView = null;
	private ImageView emptyIcon = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogTool.d(TAG, "onCreate");
		// With no current spinner item and a "filterString" extra, the search is forwarded as
		// ACTION_SEARCH to FileManagerMain with the trimmed, lowercased keyword. finish() only
		// schedules the close, so the rest of onCreate still runs afterward.
		SpinnerListItem contextitem = SpinnerList.getCurrentSpinnerItem();
		if (contextitem == null) {
			LogTool.d(TAG, "onContextItemSelected: contextitem == null");
			Intent intent = new Intent(Intent.ACTION_SEARCH);
			intent.setClassName("com.nbc.filemanager",
					"com.melrolia.filemanager.FileManagerMain");
			// This local shadows the keyword field, so the field is still unset after this branch.
			String keyword;
			if (getIntent().getStringExtra("filterString") != null) {
				keyword = getIntent().getStringExtra("filterString")
						.toLowerCase(Locale.US).trim();
				intent.putExtra("filterString", keyword);
				intent.setType("*/*");
				startActivity(intent);
				finish();
			}

		}
		mActionbar = getActionBar();
		mActionbar.setDisplayHomeAsUpEnabled(true);
		// FileOperator posts delete results to mUpdateFileListHandler, which is how
		// resetAdapterAfterDelete gets triggered.
		mFileOperator = new FileOperator(this);
		mFileOperator.setUpdateHandler(mUpdateFileListHandler);// to update
																// filelist

		if (savedInstanceState != null) {
			// to keep checkbox status that user check
			ArrayList<String> savedFilesList = savedInstanceState
					.getStringArrayList(SAVED_CHECKID_KEY);
			addList2CheckedList(savedFilesList);
		}

		// The content view must be set before getListView, or ListActivity would install its
		// default list instead of the one in R.layout.search.
		setContentView(R.layout.search);
		mListActivity = this;
		registerForContextMenu(getListView());
		emptyView = findViewById(R.id.empty);
		emptyIcon = (ImageView) this.findViewById(R.id.empty_icon);
		// get search keyword
		Intent searchIntent = getIntent();
		// Two launch modes: "filterString" searches every mounted volume; otherwise the "keyword"
		// extra is matched against "searchPath" or "searchPathList".
		if (searchIntent.getStringExtra("filterString") != null) {
			keyword = searchIntent.getStringExtra("filterString")
					.toLowerCase(Locale.US).trim();
			mSearchPathList = getAllPath();
			LogTool.d(TAG, "Search keyword " + keyword
					+ " mSearchPathList " + mSearchPathList);
		} else {
			if (searchIntent.getStringExtra("keyword") != null) {
				keyword = searchIntent.getStringExtra("keyword")
						.toLowerCase(Locale.US).trim();
			}
			// get search path
			if (searchIntent.getStringExtra("searchPath") != null) {
				mSearchPath = searchIntent.getStringExtra("searchPath");
			}
			if (searchIntent.getStringArrayListExtra("searchPathList") != null) {
				mSearchPathList = searchIntent
						.getStringArrayListExtra("searchPathList");
			}
			LogTool.d(TAG, "Search keyword " + keyword + " mSearchPath "
					+ mSearchPath + " mSearchPathList " + mSearchPathList);
		}
		// Defaults to false, so hidden entries are skipped unless the caller asks for them.
		isShowHiden = searchIntent.getBooleanExtra("isshowhiden", false);

		// startdate and enddate stay null when those keys are absent, which later checks treat the
		// same as empty.
		Bundle bundle = searchIntent.getExtras();
		if (bundle != null) {
			startdate = bundle.getString("startdate");
			enddate = bundle.getString("enddate");
			startsize = bundle.getLong("startsize", -1);
			endsize = bundle.getLong("endsize", -1);
		}

		// The receiver is registered before the thread starts, so a card removal during the search
		// still closes the activity.
		initIntentFilter(); // register BroadcastReceiver

		// Must exist before new SearchThread(), whose constructor clears this list.
		strList = new ArrayList<FihFile>();

		// show waitting dialog start
		mSearchDialog = new ProgressDialog(this,
				R.style.CustomProgressDialogTheme);
		mSearchDialog.setMessage(getResources().getString(
				R.string.fih_file_browser_waiting_txt));
		mSearchDialog.setIndeterminate(true);
		mSearchDialog.setCancelable(true);
		mSearchDialog.show();
		mSearchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface arg0) {
				isStop = true;

				showToast(R.string.fih_file_browser_operation_aborted);
			}
		});
		// Disable text filtering for this listview
		getListView().setTextFilterEnabled(false);

		// show waitting dialog end
		t = new SearchThread();
		// Started last, because run() and sendResultHandler rely on strList, the dialog, the
		// receiver and the parsed bounds that are set up above.
		t.start();
	}

	private void showToast(int stringID) {
		Toast.makeText(this, stringID, Toast.LENGTH_SHORT).show();
	}

	// --------------------------------------------------------------------------------------
	/**
	 * @name initIntentFilter
	 * @describe add intent filter for activity
	 * @return void
	 */
	private void initIntentFilter() {
		// register USB & SDcard un-mount listeners
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_MEDIA_MOUNTED);
		// Covers mount, unmount, shared and removed events; only unmount and removal have handlers
		// in mReceiver.
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		// Media broadcasts carry a file: URI, and an IntentFilter that names no scheme does not
		// match intents that have data, so without this line the receiver would get none of them.
		intentFilter.addDataScheme("file");
		registerReceiver(mReceiver, intentFilter);

		// filter for CloudAgent responses; it is not registered
		intentFilter = new IntentFilter("CloudAgent_Response_To_SearchActivity");

	}// initIntentFilter()

	@Override
	public void onDestroy() {
		LogTool.d(TAG, "onDestroy");

		// Setting isStop makes any running directory walk leave its loop, and clearing the lists
		// drops the results.
		isStop = true;
		if (strList != null) {
			strList.clear();
		}
		if (newValues != null) {
			newValues.clear();
		}

		// Pairs with registerReceiver in initIntentFilter; the receiver is registered once per
		// instance.
		unregisterReceiver(mReceiver); // unregister USB & SDcard un-mount
										// listeners

		super.onDestroy();
	}

	// replace home icon and back
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {

		case android.R.id.home:
			// FLAG_ACTIVITY_CLEAR_TOP returns to an existing FileManagerMain in this task and
			// closes the activities above it, this one included.
			Intent intent = new Intent(this, FileManagerMain.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * get all state mounted path
	 */
	private ArrayList<String> getAllPath() {
		// Collects the roots of volumes whose state is mounted or mounted read-only; other volumes
		// are left out of a "filterString" search.
		ArrayList<String> allPath = new ArrayList<String>();
		StorageManagerHelper manager = StorageManagerHelper
				.getInstance(FileSearchActivity.this);
		StorageVolumeHelper[] volumes = manager.getVolumeList();
		for (StorageVolumeHelper volume : volumes) {
			String state = manager.getVolumeState(volume.getPath());
			if (Environment.MEDIA_MOUNTED.equals(state)
					|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				allPath.add(volume.getPath());
			}
		}
		// File.length() returns 0 for a path that does not exist, so this fixed path is added only
		// when it exists and reports a non-zero length.
		File appTwins = new File("/storage/emulated/999");
		if (appTwins.length() != 0) {
			allPath.add("/storage/emulated/999");
		}
		return allPath;
	}

	// ----------------------------------------------------------------------------
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The clicked position indexes the adapter's current backing list directly.
		mCurrentFihFile = adapter.getItemInPosition(position);

		// Each source type has its own branch, and other types do nothing on a click. Files are
		// opened with ACTION_VIEW, while folders are shown in FileManagerMain.
		if (mDataSourceType.equals(StorageType.TYPE_LOCAL)) {
			File searchFile = new File(mCurrentFihFile.mPath);
			// The offset is kept even when the file turns out to be missing.
			from_top = v.getTop();
			if (!searchFile.exists())
				Toast.makeText(
						FileSearchActivity.this,
						R.string.fih_file_browser_error_file_not_exists_txt,
						Toast.LENGTH_SHORT).show();
			else if (searchFile.isDirectory() == false) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);

					// The MIME type is resolved in order: media database, then a guess from the
					// extension, then MimeTypeMap by path, with "unknown" as the last fallback.
					String mime_type = Utils.getFileMimeTypeFromDB(this,
							searchFile.getAbsolutePath());
					if (null == mime_type) {
						String extension = FileUtils
								.getExtExceptDot(searchFile.getAbsolutePath());
						mime_type = MimeUtils
								.guessMimeTypeFromExtension(extension);
					}
					// Reached only when neither the database nor the extension guess gave a type.
					if (TextUtils.isEmpty(mime_type)) {
						MimeTypeMap mime_type_map = MimeTypeMap.getSingleton();
						mime_type = mime_type_map
								.getMimeTypeFromPath(searchFile
										.getAbsolutePath());

						// For video/3gpp the type stored in the file's own metadata replaces the
						// path-based guess when the retriever returns one; failures are only
						// logged.
						if (mime_type != null
								&& mime_type.equals("video/3gpp")) {
							try {
								MediaMetadataRetriever metaRetriever;
								metaRetriever = new MediaMetadataRetriever();
								metaRetriever.setDataSource(searchFile
										.getAbsolutePath());
								String actualMimeType = metaRetriever
										.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
								metaRetriever.release();
								if (null != actualMimeType) {
									mime_type = actualMimeType;
								}
							} catch (Exception ex) {
								MyLog.custException(TAG, "", ex);
							}
						}

						if (null == mime_type) {
							mime_type = "unknown";
						}
					} else if (mime_type.equals("bad mime type")) {
						Toast.makeText(FileSearchActivity.this,
								R.string.fih_file_browser_invalid_file,
								Toast.LENGTH_SHORT).show();
						return;
					}

					// When FileManagerApp reports isHDC(), APK files are not opened and a
					// not-available toast is shown instead.
					if (FileManagerApp.getApp().isHDC()
							&& !TextUtils.isEmpty(mime_type)
							&& mime_type
									.equals("application/vnd.android.package-archive")) {

						Toast.makeText(
								this,
								R.string.fih_file_browser_application_not_available_txt,
								Toast.LENGTH_SHORT).show();
					} else {
						Uri uri = null;
						if (CDAUtils.getAndroidSDKVerdion() >= Build.VERSION_CODES.N) {
							uri = FileProvider
									.getUriForFile(
											this,
											FileOperator
													.getFileProviderAuthority(this),
											searchFile);

							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.setDataAndType(uri, mime_type);

							// Read and write URI permission is granted explicitly to every
							// activity that can handle the intent, not only through the intent
							// flag.
							List<ResolveInfo> resInfos = getPackageManager()
									.queryIntentActivities(intent,
											PackageManager.GET_RESOLVED_FILTER);
							for (ResolveInfo resolveInfo : resInfos) {
								String packageName = resolveInfo.activityInfo.packageName;
								FileSearchActivity.this.grantUriPermission(
										packageName, uri,
										Intent.FLAG_GRANT_WRITE_URI_PERMISSION
												| Intent.FLAG_GRANT_READ_URI_PERMISSION);
							}
						} else {
							uri = Uri.fromFile(searchFile);
							intent.setDataAndType(uri, mime_type);
						}
						// If no app handles the intent, startActivity throws
						// ActivityNotFoundException; the catch below turns that into a toast.
						startActivity(intent);
					}

				} catch (Exception e) {
					Toast.makeText(
							this,
							R.string.fih_file_browser_application_not_available_txt,
							Toast.LENGTH_SHORT).show();
				}
			} else {

				// A folder result is shown in FileManagerMain through the SEARCH_RESULT_VIEW
				// action. The task is cleared and this activity finishes, so Back does not return
				// to the results.
				Intent intent = new Intent();
				intent.setAction("com.melrolia.action.SEARCH_RESULT_VIEW");
				intent.setClass(this, FileManagerMain.class);
				Log.d("search", "SearchActivity--Uri.fromFile(searchFile)--"
						+ Uri.fromFile(searchFile));
				intent.setData(Uri.fromFile(searchFile));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				FileSearchActivity.this.finish();
			}
		} else if (mDataSourceType.equals(StorageType.TYPE_FAVORITE)) {

			// Favorite rows carry their own existence flag from the database; only 1 counts as
			// present.
			if (mCurrentFihFile.mCustFileColumns.mIsExists != 1) {

				Toast.makeText(
						FileSearchActivity.this,
						R.string.fih_file_browser_error_file_not_exists_txt,
						Toast.LENGTH_SHORT).show();

			} else {
				SpinnerListItem getCurrentItem = null;
				// Files resolve their storage item with Utils.getCurrentItem, while folders use
				// Utils.setCurrentItemTo, so the storage item used for the next view comes from
				// the favorite's type and name.
				if (!mCurrentFihFile.mIsFolder) {
					getCurrentItem = Utils.getCurrentItem(
							mCurrentFihFile.mCustFileColumns.mFavoriteType,
							mCurrentFihFile.mCustFileColumns.mFavoriteName);
				} else {
					getCurrentItem = Utils
							.setCurrentItemTo(
									mCurrentFihFile.mCustFileColumns.mFavoriteType,
									mCurrentFihFile.mCustFileColumns.mFavoriteName);
				}

				if (getCurrentItem != null) {
					// Only favorites on local storage are opened; other target types take no
					// action.
					if (getCurrentItem.type == StorageType.TYPE_LOCAL) {
						File searchFile = new File(mCurrentFihFile.mPath);

						if (searchFile.isDirectory() == false) {
							try {
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								// Unlike the local branch, no extension guess runs between the
								// database lookup and MimeTypeMap here.
								String mime_type = Utils.getFileMimeTypeFromDB(
										this, searchFile.getAbsolutePath());
								if (TextUtils.isEmpty(mime_type)) {
									MimeTypeMap mime_type_map = MimeTypeMap
											.getSingleton();
									mime_type = mime_type_map
											.getMimeTypeFromPath(searchFile
													.getAbsolutePath());

									if (mime_type != null
											&& mime_type
													.equals("video/3gpp")) {
										try {
											MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
											metaRetriever
													.setDataSource(searchFile
															.getAbsolutePath());
											String actualMimeType = metaRetriever
													.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
											metaRetriever.release();
											if (null != actualMimeType) {
												mime_type = actualMimeType;
											}
										} catch (Exception ex) {
											MyLog.custException(TAG, "", ex);
										}
									}

									if (null == mime_type)
										mime_type = "unknown";
								} else if (mime_type.equals("bad mime type")) {
									Toast.makeText(
											FileSearchActivity.this,
											R.string.fih_file_browser_invalid_file,
											Toast.LENGTH_SHORT).show();
									return;
								}

								if (FileManagerApp.getApp().isHDC()
										&& !TextUtils.isEmpty(mime_type)
										&& mime_type
												.equals("application/vnd.android.package-archive")) {
									Toast.makeText(
											FileSearchActivity.this,
											R.string.fih_file_browser_application_not_available_txt,
											Toast.LENGTH_SHORT).show();
								} else {
									Uri uri = null;
									if (CDAUtils.getAndroidSDKVerdion() >= Build.VERSION_CODES.N) {
										uri = FileProvider
												.getUriForFile(
														this,
														FileOperator
																.getFileProviderAuthority(this),
														searchFile);

										intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										intent.setDataAndType(uri, mime_type);

										List<ResolveInfo> resInfos = getPackageManager()
												.queryIntentActivities(intent,
														PackageManager.GET_RESOLVED_FILTER);
										for (ResolveInfo resolveInfo : resInfos) {
											String packageName = resolveInfo.activityInfo.packageName;
											FileSearchActivity.this
													.grantUriPermission(
															packageName,
															uri,
															Intent.FLAG_GRANT_WRITE_URI_PERMISSION
																	| Intent.FLAG_GRANT_READ_URI_PERMISSION);
										}
									} else {
										uri = Uri.fromFile(searchFile);
										intent.setDataAndType(uri, mime_type);
									}
									startActivity(intent);
								}
							} catch (Exception e) {
								Toast.makeText(
										this,
										R.string.fih_file_browser_application_not_available_txt,
										Toast.LENGTH_SHORT).show();
							}
						} else {

							Intent intent = new Intent();
							intent.setAction("com.melrolia.action.SEARCH_RESULT_VIEW");
							intent.setClass(this, FileManagerMain.class);
							LogTool.d(
									"search",
									"SearchActivity--Uri.fromFile(searchFile)--"
											+ Uri.fromFile(searchFile));
							intent.setData(Uri.fromFile(searchFile));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							FileSearchActivity.this.finish();
						}
					}

				} else {

					Toast.makeText(
							FileSearchActivity.this,
							R.string.fih_file_browser_error_file_not_exists_txt,
							Toast.LENGTH_SHORT).show();
				}

			}
		} else if (mDataSourceType.equals(StorageType.TYPE_RECENT)) {

			// Same flow as the favorite branch, but the recent-type and recent-name columns pick
			// the storage item.
			if (mCurrentFihFile.mCustFileColumns.mIsExists != 1) {

				Toast.makeText(
						FileSearchActivity.this,
						R.string.fih_file_browser_error_file_not_exists_txt,
						Toast.LENGTH_SHORT).show();

			} else {
				SpinnerListItem getCurrentItem = null;
				if (!mCurrentFihFile.mIsFolder) {
					getCurrentItem = Utils.getCurrentItem(
							mCurrentFihFile.mCustFileColumns.mRecentType,
							mCurrentFihFile.mCustFileColumns.mRecentName);
				} else {
					getCurrentItem = Utils
							.setCurrentItemTo(
									mCurrentFihFile.mCustFileColumns.mRecentType,
									mCurrentFihFile.mCustFileColumns.mRecentName);
				}

				if (getCurrentItem != null) {
					if (getCurrentItem.type == StorageType.TYPE_LOCAL) {
						File searchFile = new File(mCurrentFihFile.mPath);

						if (searchFile.isDirectory() == false) {
							try {
								Intent intent = new Intent(
										Intent.ACTION_VIEW);

								String mime_type = Utils.getFileMimeTypeFromDB(
										this, searchFile.getAbsolutePath());
								if (TextUtils.isEmpty(mime_type)) {
									MimeTypeMap mime_type_map = MimeTypeMap
											.getSingleton();
									mime_type = mime_type_map
											.getMimeTypeFromPath(searchFile
													.getAbsolutePath());

									if (mime_type != null
											&& mime_type
													.equals("video/3gpp")) {
										try {
											MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
											metaRetriever
													.setDataSource(searchFile
															.getAbsolutePath());
											String actualMimeType = metaRetriever
													.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
											metaRetriever.release();
											if (null != actualMimeType) {
												mime_type = actualMimeType;
											}
										} catch (Exception ex) {
											MyLog.custException(TAG, "", ex);
										}
									}

									if (null == mime_type)
										mime_type = "unknown";
								} else if (mime_type.equals("bad mime type")) {
									Toast.makeText(
											FileSearchActivity.this,
											R.string.fih_file_browser_invalid_file,
											Toast.LENGTH_SHORT).show();
									return;
								}

								if (FileManagerApp.getApp().isHDC()
										&& !TextUtils.isEmpty(mime_type)
										&& mime_type
												.equals("application/vnd.android.package-archive")) {
									Toast.makeText(
											FileSearchActivity.this,
											R.string.fih_file_browser_application_not_available_txt,
											Toast.LENGTH_SHORT).show();
								} else {
									Uri uri = null;
									if (CDAUtils.getAndroidSDKVerdion() >= Build.VERSION_CODES.N) {
										uri = FileProvider
												.getUriForFile(
														this,
														FileOperator
																.getFileProviderAuthority(this),
														searchFile);

										intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										intent.setDataAndType(uri, mime_type);

										List<ResolveInfo> resInfos = getPackageManager()
												.queryIntentActivities(intent,
														PackageManager.GET_RESOLVED_FILTER);
										for (ResolveInfo resolveInfo : resInfos) {
											String packageName = resolveInfo.activityInfo.packageName;
											FileSearchActivity.this
													.grantUriPermission(
															packageName,
															uri,
															Intent.FLAG_GRANT_WRITE_URI_PERMISSION
																	| Intent.FLAG_GRANT_READ_URI_PERMISSION);
										}
									} else {
										uri = Uri.fromFile(searchFile);
										intent.setDataAndType(uri, mime_type);
									}
									startActivity(intent);
								}
							} catch (Exception e) {
								Toast.makeText(
										this,
										R.string.fih_file_browser_application_not_available_txt,
										Toast.LENGTH_SHORT).show();
							}
						} else {

							Intent intent = new Intent();
							intent.setAction("com.melrolia.action.SEARCH_RESULT_VIEW");
							intent.setClass(this, FileManagerMain.class);
							Log.d("search",
									"SearchActivity--Uri.fromFile(searchFile)--"
											+ Uri.fromFile(searchFile));
							intent.setData(Uri.fromFile(searchFile));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							FileSearchActivity.this.finish();
						}
					}

				} else {

					Toast.makeText(
							FileSearchActivity.this,
							R.string.fih_file_browser_error_file_not_exists_txt,
							Toast.LENGTH_SHORT).show();
				}

			}
		}
	}

	/**
	 * The cancel request goes through CloudServiceProxy on a new thread, off the UI thread; a
	 * RemoteException is only logged. cancelHandler is the only caller.
	 */
	private void doReqCancelOpenFileAsync(final String appid, final String taskid) {
		new Thread() {

			public void run() {
				if (((FileManagerApp) FileSearchActivity.this.getApplicationContext()).DEBUG) {
					LogTool.d(TAG, "doCancelOpenFileAsync");
				}
				try {
					CloudServiceProxy agent = new CloudServiceProxy(
							FileSearchActivity.this.getApplicationContext());
					agent.reqCancelOpenFile(appid, taskid);
				} catch (RemoteException e) {
					Log.e("alex", "reqCancelOpenFile RemoteException");
				}
			}
		}.start();
	}

	// --------------------------------------------------------------------------------------

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Both actions come from one menu resource; onContextItemSelected handles the delete and
		// details items.
		getMenuInflater().inflate(R.menu.file_searching_menu, menu);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		// get the file that user select
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int position = info.position;
		// Stored in a field because mUpdateFileListHandler and resetAdapterAfterDelete use it
		// later, after the delete dialog finishes.
		mContextFile = adapter.getItemInPosition(position);

		SpinnerListItem contextitem = SpinnerList.getCurrentSpinnerItem();
		LogTool.d(TAG, "onContextItemSelected: MenuItem=" + item
				+ ", contextitem=" + contextitem);

		// Local results are checked on disk before acting; the details MIME type comes from the
		// path alone, not from the media database.
		if (contextitem.type == StorageType.TYPE_LOCAL) {

			File searchFile = new File(mContextFile.mPath);
			if (!searchFile.exists()) {

				Toast.makeText(this,
						R.string.fih_file_browser_error_file_not_exists_txt,
						Toast.LENGTH_SHORT).show();

			} else {

				int id = item.getItemId();
				switch (id) {
				case R.id.delete_in_searching:
					doDeleteLocal(contextitem, position);
					break;
				case R.id.details_in_searching:
					String mimetype = MimeTypeMap.getSingleton()
							.getMimeTypeFromPath(searchFile.getAbsolutePath());
					mFileOperator.getDetails(searchFile, mimetype);
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
				}

			}
		} else if (contextitem.type == StorageType.TYPE_FAVORITE) {

			if (mContextFile.mCustFileColumns.mIsExists != 1) {

				Toast.makeText(this,
						R.string.fih_file_browser_error_file_not_exists_txt,
						Toast.LENGTH_SHORT).show();

			} else {
				int id = item.getItemId();
				SpinnerListItem getCurrentItem = Utils.getCurrentItem(
						mContextFile.mCustFileColumns.mFavoriteType,
						mContextFile.mCustFileColumns.mFavoriteName);
				// Reported as handled only when delete or details actually ran for a favorite
				// stored locally.
				handled = false;

				if (getCurrentItem != null) {
					if (getCurrentItem.type == StorageType.TYPE_LOCAL) {
						File searchFile = new File(mContextFile.mPath);

						switch (id) {

						case R.id.delete_in_searching:

							doDeleteLocal(getCurrentItem, position);
							handled = true;
							break;
						case R.id.details_in_searching:

							String mimetype = MimeTypeMap.getSingleton()
									.getMimeTypeFromPath(
											searchFile.getAbsolutePath());
							mFileOperator.getDetails(searchFile, mimetype);
							handled = true;
							break;

						default:
							break;
						}// end of switch
					}

				} else {

					Toast.makeText(
							this,
							R.string.fih_file_browser_error_file_not_exists_txt,
							Toast.LENGTH_SHORT).show();
				}
			}
		} else if (contextitem.type == StorageType.TYPE_RECENT) {

			if (mContextFile.mCustFileColumns.mIsExists != 1) {

				Toast.makeText(this,
						R.string.fih_file_browser_error_file_not_exists_txt,
						Toast.LENGTH_SHORT).show();

			} else {
				int id = item.getItemId();
				SpinnerListItem getCurrentItem = Utils.getCurrentItem(
						mContextFile.mCustFileColumns.mRecentType,
						mContextFile.mCustFileColumns.mRecentName);
				// Same as the favorite branch, with the storage item picked from the recent
				// columns.
				handled = false;

				if (getCurrentItem != null) {
					if (getCurrentItem.type == StorageType.TYPE_LOCAL) {
						File searchFile = new File(mContextFile.mPath);

						switch (id) {

						case R.id.delete_in_searching:

							doDeleteLocal(getCurrentItem, position);
							handled = true;
							break;
						case R.id.details_in_searching:

							String mimetype = MimeTypeMap.getSingleton()
									.getMimeTypeFromPath(
											searchFile.getAbsolutePath());
							mFileOperator.getDetails(searchFile, mimetype);
							handled = true;
							break;

						default:
							break;
						}// end of switch
					}

				} else {

					Toast.makeText(
							this,
							R.string.fih_file_browser_error_file_not_exists_txt,
							Toast.LENGTH_SHORT).show();
				}
			}

		} else {
			handled = false;
		}
		return handled;
	}

	private void doDelete(ArrayList<String> mCheckItemPathList) {
		// DeleteDialog receives the current storage item, the path list and
		// mUpdateFileListHandler, and FRAGMENT_MSG_DELETE_FINISH arrives there once deletion
		// completes.
		DeleteDialog delete = new DeleteDialog();
		SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
		delete.addFileListDeleteDialog(this, item, mCheckItemPathList, mFileOperator, mUpdateFileListHandler);
	}

	private void doDeleteLocal(SpinnerListItem CurrentItem, int position) {
		// The missing-file toast does not return, so the position and path are still queued below.
		FihFile fihFile = adapter.getItemInPosition(position);
		File selFile = new File(fihFile.mPath);
		if (!selFile.exists())
			Toast.makeText(this,
					R.string.fih_file_browser_error_file_not_exists_txt,
					Toast.LENGTH_SHORT).show();
		// The position is queued for resetAdapterAfterDelete, and the path joins the list that
		// survives rotation and that DeleteDialog acts on.
		mDelList.add(position);
		mCheckItemPathList.add(selFile.getAbsolutePath());
		// a description containing "usb" is taken to mark an OTG root,
		// which is not robust
		if (CurrentItem.description!=null&&
				(CurrentItem.description.toLowerCase().contains("usb")|| CurrentItem.description.contains(FileManagerApp.mFrameworkOTGstr))) {

			// With OTG access already granted, deletion goes ahead; otherwise the user is asked to
			// pick a document tree, and onActivityResult continues under REQ_DELETE_OTG_FILE.
			if (FileOperator.getOTGPermission(this, CurrentItem.root)) {
				doDelete(mCheckItemPathList);
			} else {
				DeleteDialog deleteDialog = new DeleteDialog();
				deleteDialog
						.getDocumentFileUriDialog(
								this,
								Constants.REQ_DELETE_OTG_FILE,
								Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
			}
		} else {
			doDelete(mCheckItemPathList);
		}
	}

	/**
	 * Adapter positions waiting for removal after a delete; they are emptied in
	 * resetAdapterAfterDelete.
	 */
	private List<Integer> mDelList = new ArrayList<Integer>();

	private void resetAdapterAfterDelete() {
		SpinnerListItem curitem = SpinnerList.getCurrentSpinnerItem();

		if ((mDelList != null) && (!(mDelList.isEmpty()))) {
			// Descending order, so [2, 5] becomes [5, 2]: removing row 5 first leaves row 2 in
			// place.
			Collections.sort(mDelList, comparator);
			if (adapter != null) {
				Iterator<Integer> it = mDelList.iterator();
				while (it.hasNext()) {
					int pos = it.next();
					// Skips positions past the end, for example when the list shrank after the
					// position was queued.
					if (adapter.getCount() > pos) {
						FihFile item = adapter.getItem(pos);
						if (curitem.type == StorageType.TYPE_LOCAL) {
							File f = new File(item.mPath);
							// A local row is removed only if the file is really gone from disk, so
							// a failed delete keeps its row.
							if (!f.exists())
								adapter.removeItemInPosition(pos);
						} else if (curitem.type == StorageType.TYPE_FAVORITE) {
							// Favorite and recent rows stay in the list; they are marked as
							// missing, which makes getView show the no-exist icon.
							mContextFile.mCustFileColumns.mIsExists = 0;
						} else if (curitem.type == StorageType.TYPE_RECENT) {
							mContextFile.mCustFileColumns.mIsExists = 0;
						}
					}
				}
			}
			mDelList.clear();
		}
		adapter.notifyDataSetChanged();
		// The title count is taken from the adapter after removal, so it matches the rows that are
		// shown.
		formatActionbarTitle(adapter.getCount(), keyword);
	}

	/**
	 * a handler to update file list & refresh GUI(mPTF) when deleting a file
	 */
	@SuppressLint("HandlerLeak")
	private Handler mUpdateFileListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs before the switch, so every message, whatever its code, empties the delete path
			// list.
			mCheckItemPathList.clear();
			switch (msg.what) {
			case Constants.FRAGMENT_MSG_DELETE_FINISH: // delete file complete
				resetAdapterAfterDelete();
				break;
			case Constants.FRAGMENT_MSG_CLOUD_DELETE_CONFIRM_OK: // delete on cloud
				// The waiting dialog is shown again while the cloud delete request is sent for
				// mContextFile's id, using the storage item chosen by the current spinner type.
				mSearchDialog.show();
				if (mContextFile != null) {
					ArrayList<String> delList = new ArrayList<String>();
					delList.add(String.valueOf(mContextFile.mID));
					SpinnerListItem currentitem = SpinnerList
							.getCurrentSpinnerItem();
					if (currentitem != null) {
						if (currentitem.type == StorageType.TYPE_CLOUD) {
							doCloudDelete(currentitem, delList);
						} else if (currentitem.type == StorageType.TYPE_FAVORITE) {
							currentitem = Utils.getCurrentItem(
									mContextFile.mCustFileColumns.mFavoriteType,
									mContextFile.mCustFileColumns.mFavoriteName);
							doCloudDelete(currentitem, delList);
						} else if (currentitem.type == StorageType.TYPE_RECENT) {

							currentitem = Utils
									.getCurrentItem(
											mContextFile.mCustFileColumns.mRecentType,
											mContextFile.mCustFileColumns.mRecentName);
							doCloudDelete(currentitem, delList);
						}
					}
				}
				break;
			default:
				break;
			}
		}
	};

	private void doCloudDelete(final SpinnerListItem item, ArrayList<String> delList) {
		// A null storage item, such as a failed favorite or recent lookup, gives a generic error
		// toast and no request.
		if (item == null) {
			Toast.makeText(mListActivity,
					R.string.fih_file_browser_error_gen_operation,
					Toast.LENGTH_SHORT).show();
		} else if (delList != null && !delList.isEmpty()) {
			// Ids are parsed to long on the calling thread; here they come from String.valueOf of
			// mID, so parsing succeeds.
			final long[] transformedList = new long[delList.size()];
			for (int i = 0; i < delList.size(); i++) {
				transformedList[i] = Long.parseLong(delList.get(i));
			}
			// The binder call runs on a new thread; a RemoteException is only printed.
			new Thread() {
				@Override
				public void run() {
					try {
						new CloudServiceProxy(FileSearchActivity.this.getApplicationContext())
								.reqDeleteFile(item.appid, transformedList);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	private final int MSG_UPDATE_PATH = 4352;// 0x1100;
	private Handler cancelHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_PATH:
				SpinnerListItem getCurrentItem = null;
				// The app id comes from the favorite or recent columns of the clicked file, or
				// else from the current spinner item; nothing is sent if no item is found.
				if (mDataSourceType == StorageType.TYPE_FAVORITE) {
					getCurrentItem = Utils
							.getCurrentItem(
									mCurrentFihFile.mCustFileColumns.mFavoriteType,
									mCurrentFihFile.mCustFileColumns.mFavoriteName);
				} else if (mDataSourceType == StorageType.TYPE_RECENT) {
					getCurrentItem = Utils
							.getCurrentItem(
									mCurrentFihFile.mCustFileColumns.mRecentType,
									mCurrentFihFile.mCustFileColumns.mRecentName);
				} else {
					getCurrentItem = SpinnerList.getCurrentSpinnerItem();
				}
				if (getCurrentItem != null) {
					doReqCancelOpenFileAsync(
							getCurrentItem.appid,
							mOpenFileTaskId);
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * save checked item paths
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Pairs with the restore step in onCreate, so queued delete paths survive a rotation.
		outState.putStringArrayList(SAVED_CHECKID_KEY, mCheckItemPathList);
	}

	/**
	 * adds list items to checked id list
	 * 
	 * @param itemList
	 *            a list of checked items
	 */
	private void addList2CheckedList(ArrayList<String> itemList) {
		// Locked so the clear and the add happen as one step with respect to other code that locks
		// this list; a null argument leaves the list empty.
		synchronized (mCheckItemPathList) {
			mCheckItemPathList.clear();
			if (itemList != null) {
				mCheckItemPathList.addAll(itemList);
			}
		}
	}

	/**
	 * get selected file list array which user checked
	 * 
	 * @return checked filelist
	 */
	public ArrayList<String> getSelectedFileList() {
		// Returns the live list, not a copy; onActivityResult clones it before passing it on.
		return getCheckedList();
	}

	private ArrayList<String> getCheckedList() {
		synchronized (mCheckItemPathList) {
			return mCheckItemPathList;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Constants.REQ_DELETE_OTG_FILE:
			if (resultCode == RESULT_OK) {
				Uri treeUri = data.getData();
				// Only a tree whose path ends in ":" and does not contain "primary" is accepted,
				// e.g. "/tree/XXXX-XXXX:" passes while "/tree/primary:" and
				// "/tree/XXXX-XXXX:Download" fail; a rejected pick shows the picker dialog again.
				if (":".equals(treeUri.getPath().substring(treeUri.getPath().length()-1))
						&& !treeUri.getPath().contains("primary")) {
					Utils.setOTGUriPreferences(this, treeUri.toString());
					FileOperator.getOTGPermission(this, SpinnerList.getCurrentSpinnerItem().root);
					// The selection is cloned, so mUpdateFileListHandler clearing
					// mCheckItemPathList later can't empty the list being deleted.
					ArrayList<String> selectedFileList = (ArrayList<String>) (getSelectedFileList()
							.clone());
					doDelete(selectedFileList);
				} else {
					DeleteDialog delete = new DeleteDialog();
					delete.getDocumentFileUriDialog(this,
							Constants.REQ_DELETE_OTG_FILE,
							Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Compares by calendar day only: formatting as yyyyMMdd and parsing back truncates each time
	 * to local midnight. A file changed in the afternoon therefore matches an end bound set to
	 * that morning of the same day; both bounds are inclusive, and a missing side is open.
	 */
	private boolean dateCompare(FihFile curFile, String start, String end) {
		// start and end are millisecond strings; dates are compared by day
		boolean isDateRangeMatch = true;
		if (TextUtils.isEmpty(start) && TextUtils.isEmpty(end)) {
			isDateRangeMatch = true;
		} else {
			Date date = new Date(curFile.mModified);
			DateFormat format = new SimpleDateFormat("yyyyMMdd");
			try {
				date = format.parse(format.format(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (!(TextUtils.isEmpty(start)) && !(TextUtils.isEmpty(end))) {
				// Long.parseLong throws NumberFormatException on a non-numeric bound; inside run()
				// that falls through to the outer catch and ends the row loop.
				Date startdate = new Date(Long.parseLong(start));
				Date enddate = new Date(Long.parseLong(end));
				try {
					startdate = format.parse(format.format(startdate));
					enddate = format.parse(format.format(enddate));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				int i = date.compareTo(startdate);
				int j = date.compareTo(enddate);
				if (i >= 0 && j <= 0) {
					isDateRangeMatch = true;
				} else {
					isDateRangeMatch = false;
				}
			} else if (TextUtils.isEmpty(start)) {
				Date enddate = new Date(Long.parseLong(end));
				try {
					enddate = format.parse(format.format(enddate));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (date.compareTo(enddate) <= 0) {
					isDateRangeMatch = true;
				} else {
					isDateRangeMatch = false;
				}
			} else if (TextUtils.isEmpty(end)) {
				Date startdate = new Date(Long.parseLong(start));
				try {
					startdate = format.parse(format.format(startdate));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (date.compareTo(startdate) >= 0) {
					isDateRangeMatch = true;
				} else {
					isDateRangeMatch = false;
				}
			}

		}
		return isDateRangeMatch;
	}

	/**
	 * Both bounds are inclusive and -1 means no bound on that side; with start 100 and end -1, a
	 * size of 100 matches and 99 does not.
	 */
	private boolean sizeCompare(FihFile curFile, long start, long end) {
		boolean isSizeRangeMatch;
		if (start == -1) {
			if (end == -1) {
				isSizeRangeMatch = true;
			} else {
				if (curFile.mSize <= end) {
					isSizeRangeMatch = true;
				} else {
					isSizeRangeMatch = false;
				}
			}
		} else {
			if (end != -1) {
				if (curFile.mSize >= start && curFile.mSize <= end) {
					isSizeRangeMatch = true;
				} else {
					isSizeRangeMatch = false;
				}
			} else {
				if (curFile.mSize >= start) {
					isSizeRangeMatch = true;
				} else {
					isSizeRangeMatch = false;
				}
			}
		}
		return isSizeRangeMatch;
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			super.onBackPressed();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private void formatActionbarTitle(int resultCount, String keyword) {
		int stringId;
		// The singular format is used only for exactly one result, so 0 uses the plural; the
		// format receives the count and then the keyword.
		if (resultCount == 1) {
			stringId = R.string.search_result_text_format;
		} else {
			stringId = R.string.search_results_text_format;
		}
		String title = String.format(getString(stringId), resultCount, keyword);
		if (mActionbar != null) {
			mActionbar.setTitle(title);
		}
	}

	/**
	 * Backed by the list passed in (strList at first); getCount and the item lookups read the
	 * objects field, which BrowserFilter replaces with its result list.
	 */
	class SearchResultAdapter extends ArrayAdapter<FihFile> implements Filterable {
		Context context;
		private final Object mLock = new Object();
		private List<FihFile> objects;

		public SearchResultAdapter(Context context, int layout, int id,
				List<FihFile> objects) {
			super(context, layout, id, objects);
			this.context = context;
			this.objects = objects;
		}

		BrowserFilter filter;

		public Filter getFilter() {
			// The base filter is created but not used; the lazily created BrowserFilter is what
			// callers get, and onCreate turns off text filtering on the list.
			super.getFilter();
			if (filter == null) {
				filter = new BrowserFilter();
			}
			return filter;
		}

		@Override
		public int getCount() {
			return objects.size();
		}

		public FihFile getItemInPosition(int iPosition) {
			// Reads the current backing list directly; a position outside it throws
			// IndexOutOfBoundsException.
			return objects.get(iPosition);
		}

		public void removeItemInPosition(int iPositon) {
			if (objects != null) {
				// Out-of-range positions are ignored rather than thrown.
				if (objects.size() > iPositon) {
					objects.remove(iPositon);
				}
			}
		}

		/**
		 * Caches the three child views in the row's tag, so recycled rows skip findViewById.
		 */
		class ViewHolder {
			ImageView icon;
			TextView path;
			TextView text;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses its holder; a new row is inflated and tagged once.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				convertView = inflater.inflate(R.layout.search_list_item, null);
				holder.text = (TextView) convertView
						.findViewById(android.R.id.text1);
				holder.path = (TextView) convertView
						.findViewById(android.R.id.text2);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.search_list_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				if (objects.size() != 0) {
					FihFile fihfile = null;
					String keyname = objects.get(position).mName;
					// Case-insensitive range of the keyword inside the name for highlighting: name
					// "MyReport.pdf" with keyword "report" gives start 2 and end 8.
					int start = keyname.toUpperCase().indexOf(keyword.toUpperCase());
					int end = start + keyword.length();
					int color = Color.parseColor("#3cb5e6");
					SearchResultsFormat resultFormat = new SearchResultsFormat(
							keyname, start, end, color).fillColor();
					holder.text.setText(resultFormat.getResult());
					SpinnerListItem spinnerItem = SpinnerList.getCurrentSpinnerItem();
					// The second line shows the path through StorageVolumeUtil; cloud entries, and
					// favorite or recent entries stored in the cloud, get the storage item's
					// description in front.
					if (spinnerItem.type == StorageType.TYPE_CLOUD) {
						holder.path.setText(spinnerItem.description
								+ StorageVolumeUtil.getDescriptionPath(objects.get(position).mPath));
						fihfile = (FihFile) getItem(position);
					} else if (spinnerItem.type == StorageType.TYPE_LOCAL) {
						holder.path.setText(StorageVolumeUtil.getDescriptionPath(objects.get(position).mPath));
						File file = new File(objects.get(position).mPath);
						// For local results a fresh FihFile is built from disk, so the folder and
						// existence state used for the icon reflect the file now.
						fihfile = new FihFile(file);
					} else if (spinnerItem.type == StorageType.TYPE_FAVORITE) {
						fihfile = (FihFile) getItem(position);

						SpinnerListItem getCurrentItem = Utils.getCurrentItem(
								fihfile.mCustFileColumns.mFavoriteType,
								fihfile.mCustFileColumns.mFavoriteName);
						if (getCurrentItem.type == StorageType.TYPE_LOCAL) {
							holder.path.setText(StorageVolumeUtil
									.getDescriptionPath(fihfile.mPath));
						} else if (getCurrentItem.type == StorageType.TYPE_CLOUD) {
							holder.path.setText(getCurrentItem.description
									+ StorageVolumeUtil.getDescriptionPath(fihfile.mPath));
						}
					} else if (spinnerItem.type == StorageType.TYPE_RECENT) {
						fihfile = (FihFile) getItem(position);
						SpinnerListItem getCurrentItem = Utils.getCurrentItem(
								fihfile.mCustFileColumns.mRecentType,
								fihfile.mCustFileColumns.mRecentName);
						if (getCurrentItem.type == StorageType.TYPE_LOCAL) {
							holder.path.setText(StorageVolumeUtil
									.getDescriptionPath(fihfile.mPath));
						} else if (getCurrentItem.type == StorageType.TYPE_CLOUD) {
							holder.path.setText(getCurrentItem.description
									+ StorageVolumeUtil.getDescriptionPath(fihfile.mPath));
						}
					}

					// Icon choice goes missing-file icon, then folder icon, then an icon looked up
					// from the extension's MIME type, with a 3gpp file's metadata type taking
					// precedence when readable.
					if (fihfile.mCustFileColumns.mIsExists == 0) {
						holder.icon.setImageResource(R.drawable.ic_type_no_exist_l);
					} else {
						if (fihfile.mIsFolder) {
							holder.icon.setImageResource(R.drawable.ic_type_folder_l);
						} else {
							String extension = FileUtils
									.getExtFromFilename(objects.get(position).mPath);
							String mimeType = MimeTypeMap.getSingleton()
									.getMimeTypeFromExtension(extension);
							if (!TextUtils.isEmpty(mimeType)
									&& mimeType.equals("video/3gpp")) {
								try {
									MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
									metaRetriever.setDataSource(objects
											.get(position).mPath);
									String actualMimeType = metaRetriever
											.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
									metaRetriever.release();
									if (null != actualMimeType) {
										mimeType = actualMimeType;
									}
								} catch (Exception ex) {
									MyLog.custException(TAG, "", ex);
								}
							}
							int resource_id = MimeTypeResource.getResourceId(
									mimeType, extension, 0);
							holder.icon.setImageResource(resource_id);
						}
					}
				}
			} catch (NullPointerException ex) {
				// Any NullPointerException in the block, such as a null keyword or a failed
				// storage-item lookup, leaves the row with the generic file icon.
				holder.icon.setImageResource(R.drawable.ic_type_others_l);
			}
			return convertView;
		}

		/**
		 * performFiltering runs on the Filter's worker thread and publishResults runs on the UI
		 * thread, so the backing list is swapped only on the UI thread.
		 */
		private class BrowserFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();
				ArrayList<FihFile> mOriginalValues = null;
				hasFilter = false;
				if (mOriginalValues == null) {
					// Copies strList and then clears it under mLock, so after a filter run the
					// results live only in the list given to publishResults.
					synchronized (mLock) {
						mOriginalValues = new ArrayList<FihFile>(strList);
						strList.clear();
					}
				}

				// A null or empty prefix returns a full copy of the results.
				if (prefix == null || prefix.length() == 0) {
					synchronized (mLock) {
						ArrayList<FihFile> list = new ArrayList<FihFile>(
								mOriginalValues);
						mOriginalValues.clear();
						results.values = list;
						results.count = list.size();
					}
				} else {
					// Matches name prefixes case-insensitively: prefix "Re" keeps "report.txt" but
					// not "my_report.txt".
					String prefixString = prefix.toString().toLowerCase(Locale.US);

					ArrayList<FihFile> values = mOriginalValues;
					final int count = values.size();

					newValues = new ArrayList<FihFile>();

					for (int i = 0; i < count; i++) {
						final FihFile value = values.get(i);
						String valueText = value.mName;
						valueText = valueText.toString().toLowerCase(Locale.US);

						if (valueText.startsWith(prefixString)) {
							newValues.add(values.get(i));
						}
					}
					values.clear();
					results.values = newValues;
					results.count = newValues.size();
					if (prefix != null) {
						hasFilter = true;
					}
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Replacing objects makes getCount and the row lookups use the filtered list from
				// here on.
				objects = (List<FihFile>) results.values;
				getCount();

				// An empty result invalidates the data set instead of only reporting a change.
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}

			}
		}

	}

	/**
	 * Collects matches into strList and reports back through sendResultHandler; it never touches
	 * views.
	 */
	class SearchThread extends Thread {
		int count = 0;
		String mimeType;

		SearchThread() {
			// Runs on the creating (UI) thread, before the search starts.
			strList.clear();
		}

		@Override
		public void run() {
			SpinnerListItem item;
			try {
				// An IllegalStateException from the spinner lookup ends the search early with
				// REMIND_SEARCH_AGAIN; a null item falls back to local search.
				item = SpinnerList.getCurrentSpinnerItem();
			} catch (IllegalStateException ise) {
				Log.e("FileSearchActivity", ise.toString());
				sendResultHandler
						.sendMessage(sendResultHandler.obtainMessage(REMIND_SEARCH_AGAIN));
				return;
			}
			if (item != null) {
				mDataSourceType = item.type;
			} else {
				mDataSourceType = StorageType.TYPE_LOCAL;
			}
			if (mDataSourceType.equals(StorageType.TYPE_FAVORITE)) {
				mRefActivity = new WeakReference<ListActivity>(mListActivity);
				getFilesFromFavorite(mRefActivity);
				// Pending ADDRESULT messages are dropped first, so only the final one builds the
				// adapter, and it is queued after STOP_SEARCH so the handler runs them in that
				// order.
				sendResultHandler.removeMessages(ADDRESULT);
				sendResultHandler
						.sendMessage(sendResultHandler.obtainMessage(STOP_SEARCH));
				sendResultHandler.sendMessage(sendResultHandler
						.obtainMessage(ADDRESULT));

			} else {
				Cursor cursor = null;
				try {

					Uri uri = Uri
							.parse("content://com.melrolia.filemanager.frequence/search_suggest_query");
					// The keyword is the single selection argument, and each returned row's
					// suggest_text_2 column holds a full file path.
					cursor = getContentResolver().query(uri, null, "?",
							new String[] { keyword }, null);
					LogTool.d(TAG, "uri=" + uri + ", cursor.getCount()="
							+ cursor.getCount());
					LogTool.d(TAG, "mSearchPath=" + mSearchPath
							+ ", mSearchPathList=" + mSearchPathList
							+ ", mDataSourceType=" + mDataSourceType);
					// Cleared again so rows from this query are the only results.
					strList.clear();
					if (cursor != null && cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {
							String fileUri = cursor.getString(cursor
									.getColumnIndex("suggest_text_2"));
							File file = new File(fileUri);
							String name = file.getName();
							if (mDataSourceType.equals(StorageType.TYPE_LOCAL)
									|| mDataSourceType
											.equals(StorageType.TYPE_HOME)) {
								if (mSearchPathList != null) {
									for (int i = 0; i < mSearchPathList.size(); i++) {
										LogTool.d(TAG, "mSearchPathList.get("
												+ i + ")="
												+ mSearchPathList.get(i));
										String path = mSearchPathList.get(i);
										// contains is a substring test, not a prefix test. A row
										// is added once for every list entry it contains, so
										// overlapping entries such as a volume root and a folder
										// inside it add the file twice.
										if (!TextUtils.isEmpty(path)
												&& fileUri.contains(path)
												&& name.toLowerCase(Locale.US)
														.indexOf(keyword) > -1
												&& dateCompare(
														new FihFile(file),
														startdate, enddate)
												&& sizeCompare(
														new FihFile(file),
														startsize, endsize)) {
											FihFile entry = new FihFile(file);
											strList.add(entry);
										}
									}
								} else {
									// With no path list, the single mSearchPath is used.
									if (fileUri.contains(mSearchPath)
											&& name.toLowerCase(Locale.US).indexOf(
													keyword) > -1
											&& dateCompare(new FihFile(file),
													startdate, enddate)
											&& sizeCompare(new FihFile(file),
													startsize, endsize)) {
										FihFile entry = new FihFile(file);
										strList.add(entry);
									}
								}

							} else if (mDataSourceType
									.equals(StorageType.TYPE_FAVORITE)) {
								mRefActivity = new WeakReference<ListActivity>(
										mListActivity);
								getFilesFromFavorite(mRefActivity);
							} else {
								// Any other source type stops reading the rows; STOP_SEARCH and
								// ADDRESULT are still sent below.
								break;
							}
							cursor.moveToNext();
						}
					} else {
						LogTool.d(TAG, "cursor not found");
					}
					LogTool.d(TAG, "strList.size()=" + strList.size());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The cursor is closed on both success and failure.
					if (cursor != null) {
						cursor.close();
					}
				}
				sendResultHandler.removeMessages(ADDRESULT);
				sendResultHandler
						.sendMessage(sendResultHandler.obtainMessage(STOP_SEARCH));
				sendResultHandler.sendMessage(sendResultHandler
						.obtainMessage(ADDRESULT));

			}
		}

		/**
		 * Walks the tree depth-first with an explicit stack instead of recursion. Each entry the
		 * FileShowFilter accepts is tested against the keyword, dates and sizes, and subfolders
		 * are pushed to be scanned next; it returns as soon as isStop is true.
		 */
		private void search_Nonrecursive(File file) {
			Log.d("search",
					"FileSearchActivity--search_Nonrecursive()--" + file);
			if (file != null && file.exists()) {
				Stack<File> searchingStack = new Stack<File>();
				searchingStack.push(file);
				while (!searchingStack.isEmpty() && (isStop == false)) {
					File searchFile = searchingStack.pop();
					File[] files = searchFile.listFiles(new FileShowFilter());
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							if (isStop == true) {
								return;
							}
							File item = files[i];
							String name = item.getName();
							if (name.toLowerCase(Locale.US).indexOf(keyword) > -1
									&& dateCompare(new FihFile(item), startdate,
											enddate)
									&& sizeCompare(new FihFile(item), startsize,
											endsize)) {
								FihFile entry = new FihFile(item);
								strList.add(entry);
							}
							if (item.isDirectory()) {
								searchingStack.push(item);
							}
						}// for
					}// if

				}// while

			}// if file exist

		}

		/**
		 * Escapes the LIKE wildcards, so the keyword is matched literally under "escape '\'":
		 * "50%_off" becomes "50\%\_off".
		 */
		public String strQueryFilter(String strQuery) {
			StringBuilder convertQuery = new StringBuilder();
			for (int i = 0; i < strQuery.length(); i++) {
				char filter = strQuery.charAt(i);
				/* escape "%", "_" and "!" with a backslash for LIKE */
				if (filter == '%') {
					convertQuery = convertQuery.append("\\" + filter);
				} else if (filter == '_') {
					convertQuery = convertQuery.append("\\" + filter);
				} else if (filter == '!') {
					convertQuery = convertQuery.append("\\" + filter);
				} else {
					convertQuery = convertQuery.append(filter);
				}
			}
			return convertQuery.toString();
		}

		/**
		 * Builds a WHERE clause with a placeholder only for each bound that is set, and adds its
		 * argument in the same order. For example, keyword "a_b" with startsize 10 gives
		 * "_display_name like ? escape '\' and _size >= ?" with arguments "%a\_b%" and "10".
		 * Nothing runs if the activity has been collected.
		 */
		private void getFilesFromFavorite(WeakReference<ListActivity> refActivity) {
			if (refActivity != null) {
				ListActivity activity = refActivity.get();
				if (activity != null) {
					String convertkeyword = strQueryFilter(keyword);
					List<String> list = new ArrayList<String>();
					list.add("%"+convertkeyword+"%");
					String where = "_display_name like ? escape '\\'";

					if (!TextUtils.isEmpty(startdate)) {
						where = where + " and date_modified >= ?";
						list.add(startdate);
					}
					if (!TextUtils.isEmpty(enddate)) {
						where = where + " and date_modified <= ?";
						list.add(enddate);
					}
					if (startsize != -1) {
						where = where + " and _size >= ?";
						list.add(Long.toString(startsize));
					}
					if (endsize != -1) {
						where = where + " and _size <= ?";
						list.add(Long.toString(endsize));
					}

					List<FihFile> fihFiles = new ArrayList<FihFile>();
					Uri queryUri = FavoriteDBUtil.MyFavorite.CONTENT_URI;
					Cursor cursor = activity.getContentResolver().query(
							queryUri, null, where,
							list.toArray(new String[list.size()]), null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							do {
								// Stops at the end of the cursor even inside the do-while body.
								if (cursor.isAfterLast()) {
									break;
								}
								String favoriteType = cursor.getString(cursor
										.getColumnIndex(FavoriteDBUtil.MyFavorite.FAVORITE_TYPE));
								// Only rows whose favorite type starts with the local prefix
								// become results; each keeps its favorite type, name, MIME type,
								// media type and existence flag for the click and display code.
								if (favoriteType
										.startsWith(Favorite.FAVORITE_TYPE_LOCAL)) {
									String path = cursor.getString(cursor
											.getColumnIndex("_data"));
									File file = new File(path);

									FihFile entry = new FihFile(file);

									entry.mCustFileColumns.mMediaType = cursor
											.getInt(cursor
													.getColumnIndex("media_type"));
									entry.mCustFileColumns.mMIMEType = cursor
											.getString(cursor
													.getColumnIndex("mime_type"));
									entry.mCustFileColumns.mFavoriteType = cursor
											.getString(cursor
													.getColumnIndex(FavoriteDBUtil.MyFavorite.FAVORITE_TYPE));
									entry.mCustFileColumns.mFavoriteName = cursor
											.getString(cursor
													.getColumnIndex(FavoriteDBUtil.MyFavorite.FAVORITE_NAME));
									entry.mCustFileColumns.mIsExists = cursor
											.getInt(cursor
													.getColumnIndex("is_exists"));

									fihFiles.add(entry);
								}
							} while (cursor.moveToNext());
						}
						cursor.close();
					}
					// Appended without clearing, so callers decide whether strList starts empty.
					strList.addAll(fihFiles);

				}
			}
		}

		/**
		 * Lists the folder's children and adds every one to strList. It then adds again each child
		 * whose non-hidden name contains the keyword and recurses into subfolders while isStop is
		 * false.
		 */
		private void recurSearch(File file) {
			File[] files = null;
			try {
				files = file.listFiles();
			} catch (Exception ex) {
				MyLog.custException(TAG, "", ex);
			}

			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					FihFile entry = new FihFile(files[i]);
					strList.add(entry);
				}

				for (int i = 0; i < files.length && (isStop == false); i++) {
					String name = files[i].getName();

					// skip hidden entries
					if (name.startsWith(".")) {
						continue;
					}

					if (name.toLowerCase(Locale.US).indexOf(keyword) > -1) {
						FihFile entry = new FihFile(files[i]);
						strList.add(entry);
					}

					if (files[i].isDirectory()) {
						// The whole walk at this level stops at a path longer than 1000 bytes in
						// the default charset, leaving the remaining siblings unscanned.
						if (files[i].getAbsolutePath().getBytes().length > 1000) {
							LogTool.e("error", "there is a folder's name out of bound");
							return;
						}
						recurSearch(files[i]);
					}
				}
			}
		}

		/**
		 * With hidden entries shown, everything except ".nomedia" passes; otherwise only entries
		 * File.isHidden rejects are dropped, which on Android means names starting with a dot.
		 */
		private class FileShowFilter implements FilenameFilter {
			public boolean accept(File dir, String filename) {
				File file = new File(dir.getAbsolutePath() + File.separator
						+ filename);
				if (isShowHiden == true) {
					// we hope the .nomedia should be filtered, but other files
					// should be still shown!
					if (file != null) {
						return (!filename.equals(".nomedia"));
					}
				} else {
					// for others, if the file is not hidden, it could be
					// displayed!
					if (file != null) {
						return (!file.isHidden());
					}
				}// if...else
				return false;
			}// accept
		}// class FileShowFilter
	}// class SearchThread

}// class
