/*
 * Shows the APK files listed by the ApksProvider content URI as a list or a grid, and runs
 * selection, search, sort, share, delete, copy, move, paste, compression and favorites on them.
 * Queries go through QueryHandler, an AsyncQueryHandler whose result replaces the cursor held by
 * CustomAdapter, after matrixCursorFromCursor drops dot-named files unless hidden files are shown.
 * Icons are decoded off the UI thread by DecodeBitmapThread and cached in the application object.
 * Several Handler fields carry the results of dialogs and worker threads back to the UI thread,
 * while broadcast receivers and a content observer trigger new queries. Shared fields such as
 * mOptionMenuState (0 browsing, 1 selecting, 2 search results), strWhere, strOrder and the
 * selection lists tie all of this together.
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
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.filescanner.FileScanThread;
import com.melrolia.filemanager.provider.ApksProvider;
import com.melrolia.filemanager.provider.FrequenceDBUtil;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lint is silenced for the anonymous Handler subclasses kept in fields, which hold a reference to
 * the fragment, and for the API-level checks on calls made in this class.
 */
@SuppressLint({ "HandlerLeak", "NewApi" })
public class ApkFragment extends CustomFragment {
	// DEBUG is a compile-time true, so every LogTool.d call guarded by it is always executed.
	private static final boolean DEBUG = true;

	private static final String TAG = "ApkFragment";

	private static final int REQUEST_CODE_RINGTONE_PICK_CONTACT = 0;

	// Column name for the file path. initCustValues sets it to "path". It is used in the query
	// projection, when binding rows and when matrixCursorFromCursor decides whether a row is
	// hidden.
	private String m_strQuery_PATH;
	// The keyword from the last search-filter result. It is used to highlight matching titles and
	// to format the search title together with the result count.
	private String strQuery;
	// Static, so every instance shares it. QueryHandler sets it after each query to whether that
	// query was a search, and setLocalViewItem reads it to decide whether titles are passed
	// through fillColor.
	private static boolean mHighLightStrQuery = false;

	// Target of single-item actions such as share, details and shortcut. It starts as a File with
	// an empty path until myOptionsItemSelected or doShare rebuild it from the one checked item.
	private File mContextFile = new File("");
	private QueryHandler mQueryHandler;
	private CustomAdapter mAdapter;
	// Sort
	private int m_iSortType = 2;
	// initCustValues replaces this key with FRAGMENT_APK_SORT_PREFS_KEY before any preference is
	// read, so this fragment's sort choice is stored under that key.
	private String m_strSortPrefsKey = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
	// ORDER BY text passed to every query. initCustValues and setSortType rebuild it from
	// m_iSortType.
	private String strOrder = "";
	private ProgressBar myPrgBar;
	// Row used by single-item actions. A long press sets it when nothing is checked yet, and
	// myOptionsItemSelected or doShare rebuild it from the provider when exactly one item is
	// checked. The cloud-delete confirmation uses it when the selection is empty.
	private ViewHolder mCurHolder = null;
	private String mAppID = "";
	// for avoid click too fast bug
	private long mOldTime = 0;
	// Last view and time of a normal (non-selection) click, compared in mOnItemClickListener to
	// drop repeated taps.
	private View mOldView = null;

	// Chosen by the copy or move actions before selectPath is called. onActivityResult, doNewPaste
	// and message 0 read it to choose between copy, move and download handling.
	private CopyState mCopyState = CopyState.NORMAL;
	private Toast mNoPermissionToast = null;

	@SuppressLint("HandlerLeak")
	private Handler mCustomObserverHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			FileManagerMain fileManager = ((FileManagerMain) getActivity());
			// The top-view check also covers the delayed 2201, so a reload that was scheduled
			// while this page was on top is dropped if another page is on top when it fires.
			if (fileManager == null || !fileManager.isFragmentTopView(ApkFragment.this)) {
				return;
			}
			super.handleMessage(msg);
			switch (msg.what) {
			case 8704: // media content changed, delay the reload
				removeMessages(2201);
				sendEmptyMessageDelayed(2201, 1000);
				break;
			case 2201: // media content changed finish
				if (DEBUG) {
					LogTool.d(TAG, "MSG_MEDIA_CONTENT_CHANGED_FINISH");
				}
				if (getActivity() != null) {
					resetLoader();
				}
				break;
			}
		}
	};

	// SortDialog sends the chosen index as msg.what. setSortType persists it and queries again
	// only when it differs from the stored value, while the statistics event is recorded on every
	// choice.
	private Handler mSortHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			setSortType(msg.what);
			Statistics.eventStatistics(getActivity(), R.id.sort_img, Statistics.fihPageType[m_iFragmentType], msg.what);
		}
	};
	// UI-thread sink for the results of delete, paste, zip, favorite, rename and download work.
	// Most finish cases share one reset: leave multi-select, clear the selection and redraw. Then
	// either state 0 with a new query when no filter is active, or state 2 so the search results
	// stay on screen.
	private Handler mUpdateContentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Stores the new file name in a static of FileListFragment. Only in COPY or MOVE state
			// does it go on to switch the spinner to the stored paste position (default 0) and
			// reopen the paste destination.
			case 0: {
				if (msg.obj != null) {
					FileListFragment.mNewFileName = msg.obj.toString();
				}
				if (mCopyState != CopyState.COPY && mCopyState != CopyState.MOVE) {
					break;
				}
				String appid = mPasteIntent.getStringExtra("FETCH_FOLDER_APPID_KEY");
				int pos = mPasteIntent.getIntExtra("FETCH_FOLDER_SPINNER_POSITION", 0);
				if (getActivity() != null) {
					((FileManagerMain) getActivity()).setCurrentSpinner(pos);
					((FileManagerMain) getActivity()).openPasteDirectory(mPasteFromSpinner,
							mPasteIntent, mCopyState, appid);
				}
				break;
			}
			case 1:
				startQuery();
				break;
			case 7:
				doCancel();
				break;
			case 16:
				bMultiSelectMode = false;
				clearSelectedList();
				mAdapter.notifyDataSetChanged();
				// Only a non-null empty strWhere counts as "no filter" here. A null strWhere takes
				// the else branch and sets state 2.
				if (strWhere != null && TextUtils.isEmpty(strWhere)) //no in search mode
				{
					mOptionMenuState = 0;
					if (getActivity() != null) {
						((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
						startQuery();
					}
				} else {
					mOptionMenuState = 2;
				}
				break;
			// This case tests only TextUtils.isEmpty, so a null strWhere counts as no filter and
			// triggers a query. It also closes this fragment's wait dialog and ends with
			// onItemSelectedChange and doCancel.
			case Constants.FRAGMENT_MSG_DELETE_FINISH:
				bMultiSelectMode = false;
				clearSelectedList();
				mAdapter.notifyDataSetChanged();
				dissmissWaitDialog();
				if (TextUtils.isEmpty(strWhere)) //no in search mode
				{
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
			// With an empty selection but a known mCurHolder, only that row's file id is deleted.
			// Otherwise the selection is copied into a new list, so the list handed to
			// doCloudDelete does not change when the selection is cleared later.
			case Constants.FRAGMENT_MSG_CLOUD_DELETE_CONFIRM_OK:
				if (isSelectedListEmpty() && mCurHolder != null) {
					ArrayList<Long> IDs = new ArrayList<Long>();
					IDs.add(mCurHolder.fileID);
					doCloudDelete(IDs);
				} else {
					ArrayList<Long> IDList = new ArrayList<Long>();
					IDList.addAll(getSelectedList());
					doCloudDelete(IDList);
				}
				onItemSelectedChange();
				break;
			// The selection is reset as in the other cases, but no new query is started.
			case Constants.FRAGMENT_MSG_CLOUD_DELETE_CONFIRM_CANCEL:
				doCancel();
				bMultiSelectMode = false;
				clearSelectedList();
				mAdapter.notifyDataSetChanged();
				if (strWhere != null && TextUtils.isEmpty(strWhere)) //no in search mode
				{
					mOptionMenuState = 0;
				} else {
					mOptionMenuState = 2;
				}
				break;
			case Constants.FRAGMENT_MSG_REFRESH:
				if (getActivity() != null) {
					startQuery();
				}
				break;
			// After a paste the selection is reset, but this case starts no query itself.
			case Constants.FRAGMENT_MSG_PASTE_FINISH:
				bMultiSelectMode = false;
				clearSelectedList();
				mAdapter.notifyDataSetChanged();
				if (strWhere != null && TextUtils.isEmpty(strWhere)) //no in search mode
				{
					mOptionMenuState = 0;
				} else {
					mOptionMenuState = 2;
				}
				break;
			case Constants.FRAGMENT_MSG_DOWNLOAD_FINISH:
				bMultiSelectMode = false;
				clearSelectedList();
				mAdapter.notifyDataSetChanged();
				if (strWhere != null && TextUtils.isEmpty(strWhere)) //no in search mode
				{
					mOptionMenuState = 0;
					if (getActivity() != null) {
						((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
						startQuery();
					}
				} else {
					mOptionMenuState = 2;
				}
				break;
			case Constants.FRAGMENT_MSG_UPLOAD_FINISH:
				bMultiSelectMode = false;
				clearSelectedList();
				mAdapter.notifyDataSetChanged();
				if (strWhere != null && TextUtils.isEmpty(strWhere)) //no in search mode
				{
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
			// The long toast is followed by doCancel, which leaves selection mode.
			case Constants.MSG_SHOW_COPYING_TOAST: /* Copy to upload */
				Toast.makeText(mActivity, R.string.fih_file_browser_copy_upload, Toast.LENGTH_LONG).show();
				doCancel();
				break;
			// Message 8718 is handled exactly like FRAGMENT_MSG_DELETE_FINISH: reset, dismiss the
			// wait dialog, query again unless filtering, then update the selection UI and cancel.
			case 8718:
				bMultiSelectMode = false;
				clearSelectedList();
				mAdapter.notifyDataSetChanged();
				dissmissWaitDialog();
				if (TextUtils.isEmpty(strWhere)) //no in search mode
				{
					mOptionMenuState = 0;
					startQuery();
				} else {
					mOptionMenuState = 2;
				}
				onItemSelectedChange();
				doCancel();
				break;
			case Constants.MSG_PASTE_SAME_FILE: // show paste mode alert
				// showPasteModeDialog calls getString, which throws IllegalStateException when the
				// fragment is not attached to an activity. The exception is logged so that a late
				// message does not crash the app.
				try{
					showPasteModeDialog();
				}catch (IllegalStateException e){
					Log.e(TAG, "showPasteModeDialog ERRO="+e.toString());
				}
				break;
			case Constants.MSG_SHOW_HAVE_SAME_FILE_TOAST: // compressed file with the same name exists
				showToast(R.string.fih_file_compress_file_exsit_txt, Toast.LENGTH_SHORT);
				break;
			}
		}
	};

	// Asks how to handle a name collision during paste. The chosen index (copy this, copy all,
	// replace this, replace all) becomes Constants.PASTE_MODE, and doNewPaste runs again with the
	// intent, spinners and id list stored by onActivityResult. Constants.PausePosition is the
	// index of the colliding file.
	private void showPasteModeDialog() {
		String[] items = new String[] { getString(R.string.copy_this_item),
				getString(R.string.copy_all_items),
				getString(R.string.replace_this_item),
				getString(R.string.replace_all_items) };
		// paths of files to be pasted
		ArrayList<String> list = DeleteDialog.getFilePathArrayFromID(
				getActivity(), mSelectedFileList, m_iFragmentType);
		// fill in empty items so that the position numbers of "list" and "items"
		// will always be the same.
		if (list.size() != mSelectedFileList.size()) {
			// When fewer paths than ids came back, PausePosition empty strings are inserted at the
			// front. Example: paths [a,b,c] and PausePosition 2 become ["","",a,b,c], so
			// list.get(2) returns a.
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
		// Cancelling resets PASTE_MODE to -1 and PausePosition to 0 and drops the stored ids,
		// which abandons the paste.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Constants.PASTE_MODE = -1;
				Constants.PausePosition = 0;
				mSelectedFileList.clear();
			}
		});
		// Back applies the same reset as onCancel. Returning false leaves the key to the dialog's
		// own handling, and running both resets gives the same end state.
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
	
	// Queries again whenever the APK scanner broadcast arrives. It is registered in onCreate and
	// removed in onDestroy.
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			startQuery();
		}
	};

	// Every mount, unmount, eject or scan event starts a new query. A finished media scan also
	// turns FileScanThread scanning back on first.
	private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (DEBUG) {
				LogTool.d(TAG, "onReceive: " + intent);
			}
			if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equalsIgnoreCase(intent.getAction())) {
				FileScanThread.setScanEnbale(true);
			}			
			startQuery();
		}
	};
	
	// Local broadcast sent when the spinner's data source changes. A position outside 0..count-1
	// falls back to the current selection; for example, with 3 items, 5 becomes the current
	// selection. A bundle without the key yields 0 from getInt, which passes the check when the
	// list is not empty.
	private BroadcastReceiver mDataSourceMonitor = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() == null) {
				LogTool.e(TAG, "CustFragment has been destroyed when received DataSource Broadcast!!");
				return;
			}

			Bundle bundle = intent.getExtras();
			final int spinnerPos;
			if (bundle != null) {
				int curPos = bundle
						.getInt("SPINNERLIST_CUR_POSITION");
				if (curPos < 0 || curPos >= SpinnerList.getCount()) {
					curPos = SpinnerList.getCurrentSelection();
				}
				spinnerPos = curPos;
			} else {
				spinnerPos = SpinnerList.getCurrentSelection();
			}
			// The reset runs on the UI thread because it touches the adapter and the menu. The
			// inner getActivity check covers a detach between posting and running.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					initCustValues(spinnerPos);
					clearOptionStatusStorageChanged();
					clearCursorAdapter();
					startQuery();
					if (getActivity() != null) {
						((FileManagerMain) getActivity()).dismissLoaderWaitDlg();
						getActivity().invalidateOptionsMenu();
					}
				}
			});
		}
	};
	
	private void registerApkScanerReceiver()
	{
		// Registered globally on the activity for the scanner action string.
		// unregisterApkScannerReceiver in onDestroy must stay paired with this call.
		IntentFilter intentFilter = new IntentFilter("com.melrolia.filemanager.apkscaner");
		mActivity.registerReceiver(myBroadcastReceiver, intentFilter);
	}
	
	private void unregisterApkScannerReceiver(){
		mActivity.unregisterReceiver(myBroadcastReceiver);
	}
	
	private void registerSdcardReceiver() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_SHARED); //mount using ums
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: URI, and an IntentFilter that names no data scheme does
		// not match intents that carry data, so without this scheme none of these actions would
		// arrive.
		filter.addDataScheme("file");

		getActivity().registerReceiver(mSDcardMonitor, filter);
	}
	
	private void unregisterSdcardReceiver() {
		getActivity().unregisterReceiver(mSDcardMonitor);
	}
	
	// After the superclass clears the cursor state, the adapter is told to redraw so the views
	// show the empty data.
	@Override
	protected void clearCursorAdapter() {
		super.clearCursorAdapter();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	// Registered through LocalBroadcastManager, so only broadcasts sent in-process through that
	// manager reach mDataSourceMonitor.
	private void regDataSourceChangedReceiver() {
		IntentFilter filter = new IntentFilter("SPINNER_ITEM_SELECTED_CHANGE");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDataSourceMonitor,filter);
	}
	
	private void unregDataSourceChangedReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDataSourceMonitor);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (DEBUG) {
			LogTool.d(TAG, "onCreateView");
		}
		View view = inflater.inflate(R.layout.gridview_4x, null, false);
		View emptyView = view.findViewById(R.id.media_empty_content);
		mGridView = (GridView) view.findViewById(R.id.grid_view);
		mGridView.setLayoutParams(getGridViewLayoutParams(4));
		mGridView.setEmptyView(emptyView);
		mListView = (ListView) view.findViewById(R.id.list_view);
		mListView.setEmptyView(emptyView);
		if (mViewMode == 0) {
			mGridView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mCustView = mListView;
		} else {
			mGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mCustView = mGridView;
		}
		myPrgBar = (ProgressBar) view.findViewById(R.id.prgbar);
		ImageView emptyImage = (ImageView) view
				.findViewById(R.id.media_empty_image);
		TextView emptyText = (TextView) view
				.findViewById(R.id.media_empty_text);
		emptyImage.setImageResource(R.drawable.no_apks);
		emptyText.setText(R.string.no_applications);
		mCustView.setAdapter(mAdapter);
		mCustView.setOnItemClickListener(mOnItemClickListener);
		mCustView.setOnItemLongClickListener(onItemLongClickListener);
		mCustView.setOnScrollListener(onScrollListener);
		// Lets long presses on the visible list or grid open a context menu.
		registerForContextMenu(mCustView);
		// A new FileOperator is made on each view creation. The share, zip, detail and favorite
		// actions use it.
		mFileOperator = new FileOperator(getActivity());
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			int icurPos = SpinnerList.getCurrentSelection();
			initCustValues(icurPos);
		} catch (IllegalStateException e) {
			MyLog.custException(TAG,"",e);
		}
		if (savedInstanceState != null) {
			strWhere = savedInstanceState.getString("SAVED_QUERY");
			mOptionMenuState = savedInstanceState.getInt("SAVED_OPTION_STATE");
			m_iMyItemsCount = savedInstanceState.getInt("SAVED_ITEM_COUNT");
			
			if (mOptionMenuState == 1) {
				String savedRoot = savedInstanceState.getString("SAVED_CUR_ROOT");
				SpinnerListItem curSpinnerItem = SpinnerList.getCurrentSpinnerItem();
				String root = curSpinnerItem.root;

				// the data source still exists and is the same as before
				if (!TextUtils.isEmpty(savedRoot) && savedRoot.equals(root)) {
					bMultiSelectMode = true;
					long tempArray[] = savedInstanceState
							.getLongArray("SAVED_CHECK_LIST");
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
		// The query handler and adapter are built before the receivers are registered, because
		// every receiver calls startQuery, which uses mQueryHandler.
		mQueryHandler = new QueryHandler(mActivity);
		mAdapter = new CustomAdapter(mActivity);
		registerApkScanerReceiver();
		registerSdcardReceiver();
		regDataSourceChangedReceiver();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (DEBUG) {
			LogTool.d(TAG, "onPause");
		}
	}

	@Override
	public void onStart() {
		if (DEBUG) {
			LogTool.d(TAG, "onStart");
		}
		super.onStart();
		// Starts a local APK scan on every onStart, not only the first one.
		startLocalApkScan();
	}

	@Override
	public void onStop() {
		if (DEBUG) {
			LogTool.d(TAG, "onStop");
		}
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (DEBUG) {
			LogTool.d(TAG, "onResume");
		}
		// Reports this fragment and its index to the activity's FragmentListener each time it
		// resumes.
		countListener.onFragmentResume(this, mFragmentIndex);
	}

	@Override
	public void onDestroy() {
		// Removes the three receivers registered in onCreate. unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered, so these calls must stay
		// paired with the ones in onCreate.
		unregisterSdcardReceiver();
		unregDataSourceChangedReceiver();
		unregisterApkScannerReceiver();
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		mAP = ((FileManagerApp) activity.getApplication());
		Bundle bundle = getArguments();
		if (bundle != null) {
			mFragmentIndex = bundle.getInt("FRAGMENT_INDEX_KEY");
			m_iFragmentType = bundle.getInt("FRAGMENT_TYPE_KEY");
		}
		if (DEBUG) {
			LogTool.d(TAG, "FragmentType: [" + m_iFragmentType + "]");
		}
		mCustomContentObserver = new MediaContentObserver(mCustomObserverHandler);
		mSharedPFS = PreferenceManager.getDefaultSharedPreferences(mActivity);
		((FragmentListener) activity).onFragmentAttach(this, mFragmentIndex);
		countListener = (FragmentListener) activity;
		if (DEBUG) {
			LogTool.d(TAG, "onAttach");
		}
	}
	
	@Override
	public void onDetach() {
		if (DEBUG) {
			LogTool.d(TAG, "onDetach");
		}
		// Drops a checkItemRunnable still pending from postHandlerCheckItemTask so it cannot run
		// after the fragment detaches.
		mUpdateContentHandler.removeCallbacks(checkItemRunnable);
		super.onDetach();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (DEBUG) {
			LogTool.d(TAG, "onDestroyView");
		}
	}

	// Replaces any filter with a path-prefix condition and queries in search mode. The menu state
	// becomes 2 and the menu is rebuilt.
	public void DoSourceSearch(String source) {
		strWhere = getAppSourceDirQuery("", source);
		resetLoader(true);
		mOptionMenuState = 2;
		getActivity().invalidateOptionsMenu();
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public  String getAppSourceDirQuery(String where, String source) { 
	    String strAppDir; 
	    // escape quotes so the path stays inside the SQL string literal
	    String safeSource = source == null ? null : source.replace("'", "''");
	    if (!TextUtils.isEmpty(where)) { 
	        strAppDir = " AND path LIKE '" + safeSource + "%'"; 
	    } else { 
	        strAppDir = "path LIKE '" + safeSource + "%'"; 
	    } 
	    return strAppDir; 
	} 

	// Builds strWhere from the keyword, passed through Utils.strQueryFilter, with backslash as the
	// LIKE escape. Optional date and size bounds from the bundle are added, and a size of -1 means
	// no bound. Example: "cam" with startsize 1024 gives name LIKE '%cam%' escape '\' and size >=
	// 1024. An empty keyword leaves strWhere unchanged but still queries as a search.
	public void DoSearch(String strQuery, Bundle bundle) {
		String startdate = bundle.getString("startdate");
		String enddate = bundle.getString("enddate");
		long startsize = bundle.getLong("startsize", -1);
		long endsize = bundle.getLong("endsize", -1);
		if (!TextUtils.isEmpty(strQuery)) {
			// build query string
			String MODIFY_DATE = m_strQuery_MODIFY_DATE;
			String SIZE = m_strQuery_SIZE;

			strWhere = m_strQuery_DISPLAY_NAME + " LIKE '%"
					+ Utils.strQueryFilter(strQuery) + "%' escape '\\'";
						
			// The date strings are inserted into the SQL text as given and compared with the
			// modify column.
			if (!TextUtils.isEmpty(startdate)) {
				strWhere += " and " + MODIFY_DATE + " >= " + startdate;
			}

			if (!TextUtils.isEmpty(enddate)) {
				strWhere += " and " + MODIFY_DATE + " <= " + enddate;
			}

			if (startsize != -1) {
				strWhere += " and " + SIZE + " >= " + startsize;
			}

			if (endsize != -1) {
				strWhere += " and " + SIZE + " <= " + endsize;
			}

		}
		resetLoader(true);
		mOptionMenuState = 2;
		getActivity().invalidateOptionsMenu();
		mAdapter.notifyDataSetChanged();
	}

	// Both resetLoader overloads only forward to the matching startQuery, the second one passing
	// the search flag.
	private void resetLoader() {
		startQuery();
	}
	
	private void resetLoader(boolean b_search) {
		startQuery(b_search);
	}

	// Unregistering first keeps repeated initCustValues calls from stacking registrations. Passing
	// true also notifies on changes to child URIs such as a single apk/<id>.
	private void initCustContentObserver() {
		if (mCustomContentObserver != null && mActivity != null) {
			mActivity.getContentResolver().unregisterContentObserver(mCustomContentObserver);
			mActivity.getContentResolver().registerContentObserver(m_uriQuery_URI, true,mCustomContentObserver);
		}
	}

	// Sets the APK provider URI, the column names and the query token. It loads the sort type and
	// view mode from preferences (defaults 2 and 0) and turns the sort type into strOrder.
	// Example: a stored 1 gives "size DESC", and an unknown value such as 7 falls back to "modify
	// DESC". The same switch is repeated in setSortType.
	private void initCustValues(int iCurSpinnerPos) {
		SpinnerListItem item = SpinnerList.getSpinnerListItem(iCurSpinnerPos);
		mDataSourceType = item.type;
		mCurSpinnerListItem = item;

		m_uriQuery_URI = ApksProvider.getContentUri();
		m_strQuery_ID = "_id";
		m_strQuery_DISPLAY_NAME = "name";
		m_strQuery_PATH = "path";
		m_strQuery_SIZE = "size";
		m_strQuery_MODIFY_DATE = "modify";
		// startQuery uses the same token to cancel and to start a query, so cancelOperation
		// reaches the query still in flight.
		QUERY_TOKEN = 37;

		m_strSortPrefsKey = "FRAGMENT_APK_SORT_PREFS_KEY";
		m_strViewModeKey = "FRAGMENT_APK_VIEWMODE_KEY";
		m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);
		mViewMode = mSharedPFS.getInt(m_strViewModeKey, 0);
		switch (m_iSortType) {
		case 0: // name
			strOrder = m_strQuery_DISPLAY_NAME + " ASC";
			break;
		case 1: // size
			strOrder = m_strQuery_SIZE + " DESC";
			break;
		case 2: // date
			strOrder = m_strQuery_MODIFY_DATE + " DESC";
			break;
		case 3: // type
			strOrder = m_strQuery_MIME_TYPE + " ASC";
			break;
		default:
			strOrder = m_strQuery_MODIFY_DATE + " DESC";
			break;
		}

		initCustContentObserver();
	}
	
	@Override
	public void startQuery() {
		// only query when this fragment's data source is the current one
		if (mDataSourceType != SpinnerList.getCurrentSpinnerItemType()) {
			return;
		}
		if (mCheckItemTask != null) {
			mCheckItemTask.cancel(true);
			mCheckItemTask = null;
		}
		mCurSpinnerListItem = SpinnerList.getCurrentSpinnerItem();
		
		doCusShowHideQuery(getActivity());
		
		mQueryHandler.cancelOperation(QUERY_TOKEN);
		mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI,
				new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME,
						m_strQuery_PATH }, strWhere, null, strOrder);
	}

	// Same steps as startQuery, but it first sets the search flag. onQueryComplete reads the flag
	// to decide whether to format the search title and highlight titles.
	private void startQuery(boolean isSearch) {
		// only query when this fragment's data source is the current one
		if (mDataSourceType != SpinnerList.getCurrentSpinnerItemType()) {
			return;
		}
		if (mCheckItemTask != null) {
			mCheckItemTask.cancel(true);
			mCheckItemTask = null;
		}
		mCurSpinnerListItem = SpinnerList.getCurrentSpinnerItem();
		
		doCusShowHideQuery(getActivity());
		mQueryHandler.cancelOperation(QUERY_TOKEN);
		mQueryHandler.setSearch(isSearch);
		mQueryHandler.startQuery(QUERY_TOKEN, null, m_uriQuery_URI,
				new String[] { m_strQuery_ID, m_strQuery_DISPLAY_NAME,
						m_strQuery_PATH }, strWhere, null, strOrder);
	}

	// Called when the row count changes. It posts checkItemRunnable 200 ms later, but only when
	// something is selected.
	private void postHandlerCheckItemTask() {
		if (!isSelectedListEmpty()) {
			mUpdateContentHandler.postDelayed(checkItemRunnable, 200);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SpinnerListItem toSpinnerItem;
		switch (requestCode) {
		case 1: // fetch folder
			switch (resultCode) {
			case Activity.RESULT_OK:
				String appid = data.getStringExtra("FETCH_FOLDER_APPID_KEY");
				SpinnerListItem fromSpinnerItem = SpinnerList
						.getCurrentSpinnerItem();
				toSpinnerItem = fromSpinnerItem;
				List<Long> selectedFileList = new ArrayList<Long>();
				selectedFileList.addAll(getSelectedList());
				mPasteIntent = data;
				mPasteFromSpinner = fromSpinnerItem;
				mPasteToSpinner = toSpinnerItem;
				mSelectedFileList.clear();
				mSelectedFileList.addAll(selectedFileList);
				doCancel();
				// Custom operation
				FileManagerMain filemanager = (FileManagerMain) getActivity();
				// An empty app id means a local destination: for COPY or MOVE the spinner first
				// switches to the returned position (default 2), and the paste targets whatever
				// item is then current.
				if (TextUtils.isEmpty(appid)) {
					if (mCopyState == CopyState.COPY
							|| mCopyState == CopyState.MOVE) {
						int pos = data.getIntExtra(
								"FETCH_FOLDER_SPINNER_POSITION", 2);
						filemanager.setCurrentSpinner(pos);
					}
					toSpinnerItem = SpinnerList.getCurrentSpinnerItem();
					doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
					break;
				}
				if (mCopyState == CopyState.COPY) {
					filemanager.openPasteDirectory(fromSpinnerItem, data,
							mCopyState, appid);
				} else if (mCopyState == CopyState.MOVE) {
					filemanager.openPasteDirectory(fromSpinnerItem, data,
							mCopyState, appid);
					showWaitDialog();
				}
				// For a non-empty app id, the spinner items are searched for a match. An item with
				// a null app id met before any match aborts with an illegal-operation toast. If
				// nothing matches, the destination stays the source item.
				List<SpinnerListItem> spinnerListItems = SpinnerList
						.getSpinnerListItems();
				for (int i = 0; i < spinnerListItems.size(); i++) {
					if (spinnerListItems.get(i).appid == null) {
						ToastUtil.showToast(getActivity(),
								R.string.fih_file_browser_error_illegal_operation);
						return;
					}
					if (spinnerListItems.get(i).appid.equals(appid)) {
						toSpinnerItem = spinnerListItems.get(i);
						break;
					}
				}
				doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
				break;
			default:
				doCancel();
				break;
			}
			break;
		// Only an ACTION_SEARCH result is used. The keyword comes from "keywords" and the date and
		// size bounds come from the same extras.
		case Constants.FIH_SEARCH_FILTER: // search
			if (Activity.RESULT_OK == resultCode){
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
		}
	}

	// When exactly one item is checked, mCurHolder and mContextFile are rebuilt from the provider
	// row apk/<id> before dispatch, so single-item actions act on the checked item rather than an
	// older long-pressed one. A statistics event is logged for every item, and the method always
	// returns false.
	public boolean myOptionsItemSelected(MenuItem item) {

		ViewHolder holder = new ViewHolder();
		holder.type = mDataSourceType;
		if (mCheckedItems != null) {
			if (mCheckedItems.size() == 1) {
				Uri currentUri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH, "apk/" + Long.toString(mCheckedItems.get(0).longValue()));
				mCurHolder = getAPKsHolderFromUri(currentUri, holder, SpinnerList.getCurrentSpinnerItem());
				mContextFile = new File(mCurHolder.strPath);
			}
		}
		Statistics.eventStatistics(getActivity(), item.getItemId(), Statistics.fihPageType[m_iFragmentType], -1);
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.menu_cancel:
			doCancel();	
			Statistics.pageEnd(getActivity(), "file_select_view", 138);
			Statistics.pageStatistics(getActivity(),
					Statistics.customType[m_iFragmentType],
					Statistics.fihPageType[m_iFragmentType]);
			break;
		case R.id.shortcut:
			// More than one checked item creates a shortcut from the list of paths; otherwise
			// mContextFile is used.
			if (mCheckedItems.size() > 1) {
				ArrayList<String> fileListPath = DeleteDialog
						.getFilePathArrayFromID(getActivity(), mCheckedItems,
								m_iFragmentType);
				addShortcut(SpinnerList.getCurrentSpinnerItem(),
						fileListPath, mCurHolder);
			} else {
				addShortcut(SpinnerList.getCurrentSpinnerItem(),
						mContextFile, mCurHolder);
			}
			break;
		case R.id.about:
			Intent about = new Intent();
			about.setClass(getActivity(), About.class);
			startActivity(about);
			break;
		case R.id.refresh:
			resetLoader();
			break;
		case R.id.sort:
			doSort();
			break;

		case R.id.compress:

			ArrayList<String> selectedFileList = new ArrayList<String>();
			// Compression takes its paths from the selected view holders, not from the id list.
			if (mCheckItemViewHolderList != null
					&& mCheckItemViewHolderList.size() > 0) {
				for (int i = 0; i < mCheckItemViewHolderList.size(); i++) {
					selectedFileList
							.add(mCheckItemViewHolderList.get(i).strPath);
				}
			}
			doZip(selectedFileList);
			break;
		case R.id.delete:
			// The selection is copied because the delete dialog uses the ids after this method has
			// returned.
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
			// Sharing more than 500 items shows a toast with the count and stops there.
			if (mCheckedItems.size() > 500) {
			    Toast.makeText(getContext(), String.format(String.valueOf(getText(R.string.dialog_select_file_limitataion_description)), mCheckedItems.size()),Toast.LENGTH_LONG).show();
			    break;
			} else if (mCheckedItems != null) {
				if ( mCheckedItems.size() > 1) {
					ArrayList<String> fileListArray = DeleteDialog
							.getFilePathArrayFromID(getActivity(),
									mCheckedItems, m_iFragmentType);
					mFileOperator.sendFile(fileListArray, this);
				} else {
					mFileOperator.sendFile(mContextFile, mCurHolder.mimeType, this);
				}
			}
			break;
		case R.id.list_grid_switcher:
			switchViewMode(null);
			break;
		case R.id.select_item:

			bMultiSelectMode = true;
			mOptionMenuState = 1;
			((CustomAdapter) mCustView.getAdapter())
					.setOptionMenuState(mOptionMenuState);
			if (getActivity() != null) {
				((FileManagerMain) getActivity())
						.updateSelectionText(mCheckedItems.size());
			}

			((FileManagerMain) getActivity()).refreshOptionsMenu();

			break;
		case R.id.search:
			doSearch();
			break;
		// Flips pref_show_hide and commits it before querying again. The menu is rebuilt on a
		// Handler 500 ms later, and that step is skipped if the fragment has detached meanwhile.
		case R.id.show_hide:
			//handle show hide
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			boolean showHide = sp.getBoolean("pref_show_hide", false);
			sp.edit().putBoolean("pref_show_hide", !showHide).commit();
			startQuery();
			new android.os.Handler().postDelayed(
					new Runnable() {
				        @Override
				        public void run() {
				        	if (getActivity() != null) {
					        	ApkFragment.this.getActivity().invalidateOptionsMenu();
				        	}
				        }
					}, 500);
			break;
		// Leaves search results by clearing the filter, returning to state 0 and querying again.
		case R.id.btn_search_back:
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
		// Clears everything, then enters selection mode again with nothing checked.
		case R.id.unselect_all:
			doCancel();
			doSelectItemMode();
			break;
		case R.id.remove_from_my_favorite:
			SpinnerListItem curitem = SpinnerList.getCurrentSpinnerItem();
			// The holder list is copied so the worker started by FileOperator gets its own list
			// while doCancel resets the selection.
			ArrayList<ViewHolder> holderlist = new ArrayList<ViewHolder>(mCheckItemViewHolderList);
			if (mFileOperator != null) {
				mFileOperator.FavoriteOpeCusRemoveThread(holderlist, curitem, getActivity(),
								mUpdateContentHandler);
			}
			doCancel();
			break;
		case R.id.add_to_my_favorite:
			SpinnerListItem getCurrentItem = SpinnerList.getCurrentSpinnerItem();
			if (getCurrentItem != null) {
				holderlist = new ArrayList<ViewHolder>(
						mCheckItemViewHolderList);
				if (mFileOperator != null) {
					mFileOperator.FavoriteOpeCusAddThread(holderlist,
							getCurrentItem, getActivity(),
							mUpdateContentHandler);
				}
			}
			doCancel();
			break;
		case R.id.rename:
			SpinnerListItem spitem = SpinnerList.getCurrentSpinnerItem();
			if (getActivity() != null) {
				// doRename gets the handler below, which records whether a folder was renamed and
				// shows the matching toast when the rename finishes.
				doRename(getActivity(), mCurHolder, mSkyDriveCommonHandler, spitem);
			}
			break;
		case R.id.detail:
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

	// From selection (1) it returns to 0 or to search results (2), depending on whether a filter
	// is set, and in search it refreshes the title with the current count. From search (2) it
	// clears the filter and queries again, unless getSourceMode() returns 3. It returns false
	// after undoing selection or search here, and true in state 0 or when the source mode is 3.
	public boolean onBackPressed() {
		boolean bHandled = false;
		if (mOptionMenuState == 1) {
			if (TextUtils.isEmpty(strWhere)) {
				mOptionMenuState = 0;
			} else {
				mOptionMenuState = 2;
				((FileManagerMain) getActivity()).mIsSelectAll = false;
			}
			if (getActivity() != null && mOptionMenuState == 2) {
				((FileManagerMain) mActivity)
						.formatSearchTitle(mAdapter.getCount(), strQuery);
			}
			doCancel();
			((CustomAdapter) mCustView.getAdapter())
					.setOptionMenuState(mOptionMenuState);
			Statistics.pageEnd(getActivity(), "file_select_view", 138);
			String curPageID = "file_list_apk_view";
			short fihcurpageid = 137;
			if (curPageID != null) {
				Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
			}
		} else if (mOptionMenuState == 2) {
			if (((FileManagerMain) getActivity()).getSourceMode() == 3) {
				bHandled = true;
			} else {
				((FileManagerMain) getActivity()).mIsSelectAll = false;
				mOptionMenuState = 0;
				strWhere = "";
				changeMenuState();
				resetLoader();
				getActivity().invalidateOptionsMenu();
				// Clearing the search flag keeps the next results from being formatted as a
				// search.
				mQueryHandler.setSearch(false);
				mAdapter.notifyDataSetChanged();
			}
		} else {
			bHandled = true;
		}
		return bHandled;
	}

	// Compares against the persisted value, not the field, which is why the stored type is read
	// again first. Example: stored 2 and chosen 0 gives "name ASC" and a new query; choosing 2
	// again changes nothing.
	private void setSortType(int iSortType) {
		m_iSortType = mSharedPFS.getInt(m_strSortPrefsKey, 2);
		if (m_iSortType != iSortType) {
			m_iSortType = iSortType;
			SharedPreferences.Editor editor = mSharedPFS.edit();
			editor.putInt(m_strSortPrefsKey, m_iSortType);
			editor.commit();
			switch (m_iSortType) {
			case 0: // name
				strOrder = m_strQuery_DISPLAY_NAME + " ASC";
				break;
			case 1: // size
				strOrder = m_strQuery_SIZE + " DESC";
				break;
			case 2: // date
				strOrder = m_strQuery_MODIFY_DATE + " DESC";
				break;
			case 3: // type
				strOrder = m_strQuery_MIME_TYPE + " ASC";
				break;
			default:
				strOrder = m_strQuery_MODIFY_DATE + " DESC";
				break;
			}
			resetLoader();
		}
	}

	@Override
	protected void switchViewMode(LinearLayout ll) {
		super.switchViewModeMain(ll);
		mCustView.setAdapter(mAdapter);
		mCustView.setOnItemClickListener(mOnItemClickListener);
		mCustView.setOnItemLongClickListener(onItemLongClickListener);
		mCustView.setOnScrollListener(onScrollListener);
		mAdapter.notifyDataSetChanged();
	}

	// DeleteDialog confirms the delete and reports back through mUpdateContentHandler, which
	// resets the selection and the list.
	private void doDelete(List<Long> IDs) {
		DeleteDialog deleteDialog = new DeleteDialog();
		deleteDialog.addCustomDeleteDialog(mActivity, this, 
				IDs, mFileOperator, mUpdateContentHandler,m_iFragmentType);
	}

	@Override
	public void onCustomPageSelected() {
		super.onCustomPageSelected();
		mQueryHandler.setSearch(false);
		startQuery();
	}
	
	// Records the open count and builds an ACTION_VIEW intent. From SDK 24 a file: URI passed to
	// another app throws FileUriExposedException, so a FileProvider content URI is used. Read
	// access is granted both by flag and explicitly to each activity that resolves the intent. If
	// no activity matches, startActivity throws, and onItemClick turns that into a toast.
	private void viewItem(ViewHolder holder){
		ArrayList<ViewHolder> mViewHolderList = new ArrayList<ViewHolder>();
		mViewHolderList.add(holder);
		File file = new File(holder.strPath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		FrequenceDBUtil.Frequence.updateFrequence(getActivity(),file);
		if (holder.strPath != null) {
			if (CDAUtils.getAndroidSDKVerdion() >= 24) {
				Uri contentURI = FileProvider.getUriForFile(getActivity(),
						FileOperator.getFileProviderAuthority(getActivity()),
						file);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(contentURI, holder.mimeType.toLowerCase());
				List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(intent, 64);
				for (ResolveInfo resolveInfo : resInfos) {
					final String packageName = resolveInfo.activityInfo.packageName;
					getActivity().grantUriPermission(packageName, contentURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}
			} else {
				intent.setDataAndType(Uri.fromFile(new File(holder.strPath)), holder.mimeType.toLowerCase());
			}
			startActivity(intent);
			// When the config flag is on, the opened file is also added to the app's recent-file
			// shortcuts.
			if (getResources().getBoolean(R.bool.config_enableAppShortCut)) {
				AppShortCutManager.getInstance(getContext()).updateRecentFile(file.getName(), intent);
			}
		}
	
	}	
		
	// In multi-select mode a tap toggles the row in two parallel selections: the file id in
	// mCheckedItems and a provider-built holder in mCheckItemViewHolderList. mIsSelectAll becomes
	// true once either selection reaches the adapter count. Outside that mode a tap opens the
	// file, and any exception shows a not-available toast.
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			ViewHolder holder = (ViewHolder) v.getTag();
			if(bMultiSelectMode){
				if (isContainInSelectedList(holder.fileID)) {
					removeSelectedItem(holder.fileID);
					mIsSelectAll = false;
					if (isSelectedListEmpty()) { // after clear selected list
					}
				} else {
					add2SelectedList(holder.fileID);
					if (mCustView.getAdapter().getCount() == mCheckedItems.size()) {
						mIsSelectAll = true;
					}
					mOptionMenuState = 1;
					bMultiSelectMode = true;
				}
				ViewHolder currectHolder = new ViewHolder();
				currectHolder.type = mDataSourceType;
				Uri currentUri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH, "apk/" + Long.toString(holder.fileID));
				@SuppressWarnings("unused")
				Uri uri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH, "apk/" + Long.toString(holder.fileID));
				currectHolder = getAPKsHolderFromUri(currentUri, holder, SpinnerList.getCurrentSpinnerItem());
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
			}else{
				long currenttime = System.currentTimeMillis();
				// ignore a repeated click on the same item within 500ms
				if(mOldView != null && v.equals(mOldView) && (currenttime - mOldTime) < 500)
				{
					// Time and view are updated even when a tap is ignored, so steady tapping
					// keeps being ignored. Example: taps at 0, 400 and 800 ms on the same row: 0
					// opens it, 400 is ignored (400 < 500) and 800 is ignored (800 - 400 < 500).
					mOldView = v;
					mOldTime = currenttime;
				}
				else
				{
					mOldView = v;
					mOldTime = currenttime;
					try {
						viewItem(holder);
					} catch (Exception e) {
						Toast.makeText(getActivity(),
								R.string.fih_file_browser_application_not_available_txt, Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		}
	};
	
	// Keeps the scroll state in m_iMyViewState, which getView and DecodeBitmapThread read to hold
	// off decoding while the view moves. When scrolling stops and m_iFragmentType is 5, the
	// holders of the visible rows are decoded as one task.
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			m_iMyViewState = scrollState;
			
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					if (m_iFragmentType == 5) {
						AbsListView myView = getMyView();
						int iFirst = view.getFirstVisiblePosition();
						int iLast = view.getLastVisiblePosition();
						// Both positions must lie within the view's item count before any child is
						// read.
						if (iFirst < 0 || iLast < 0){
							return;
						} else if (iFirst >= myView.getCount() || iLast >= myView.getCount()) {
							return;
						}
						int iMin;
						int iMax;
						
						if (iFirst < iLast) {
							iMin = iFirst;
						} else {
							iMin = iLast;
						}
						
						if (iFirst < iLast) {
							iMax = iLast;
						} else {
							iMax = iFirst;
						}
						ArrayList<ViewHolder> holderList = new ArrayList<ViewHolder>();
						// Child indexes count from the first visible row. With first 10 and last
						// 14, the loop reads children 0 to 4 in order.
						for (int i = iMax; i >= iMin; --i) {
							View item = myView.getChildAt(iMax - i);							
							ViewHolder holder = (ViewHolder) item.getTag();
							if (holder != null) {
								holderList.add(holder);
							}
						}
						
						if (holderList.size() > 0) {
							// SERIAL_EXECUTOR runs decode tasks one after another. Passing true
							// makes this task give way to any newer one created with true.
							new DecodeBitmapThread(getActivity(), holderList, true).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
						}
					}
					break;
				default:
					break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
	
	// Always enters selection mode and returns true, which consumes the press so no normal click
	// follows. mCurHolder is set only when nothing is checked yet, so it keeps the first
	// long-pressed row. Because bMultiSelectMode is set just above, the branch below always runs.
	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			bMultiSelectMode = true;
			mOptionMenuState = 1;
			ViewHolder holder = (ViewHolder) view.getTag();
			if (mCheckedItems != null && mCheckedItems.size() == 0) {
				mCurHolder = holder;
			}
			if (bMultiSelectMode) {
				if (isContainInSelectedList(holder.fileID)) {
					removeSelectedItem(holder.fileID);
					if (isSelectedListEmpty()) { // after clear selected list
					}
				} else {
					add2SelectedList(holder.fileID);
					if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
						mIsSelectAll = true;
					}
					mOptionMenuState = 1;
					bMultiSelectMode = true;
				}
				ViewHolder currectHolder = new ViewHolder();
				currectHolder.type = mDataSourceType;
				Uri currentUri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH, "apk/" + Long.toString(holder.fileID));
				currectHolder = getAPKsHolderFromUri(currentUri, holder, SpinnerList.getCurrentSpinnerItem());
				if (isContainInSelectedViewHolderList(currectHolder)) {					
					removeSelectedViewHolderItem(currectHolder);
				} else {
					add2SelectedViewHolderList(currectHolder);
					if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
						mIsSelectAll = true;
					}
				}
				
				mActivity.invalidateOptionsMenu();
				// setOptionMenuState stores the state and also makes the adapter redraw, in place
				// of the separate notify call used on a tap.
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
			case 257: // is rename file or folder
				isRenameFolder = msg.getData().getBoolean(IS_RENAME_FOLDER_KEY, true);
				break;
			case 261:
				startQuery();
				break;
			case Constants.MSG_SHOW_RENAME_TOAST: // rename finish
				if (isRenameFolder) {
					showToast(R.string.folder_renamed, Toast.LENGTH_SHORT);
				} else {
					showToast(R.string.file_renamed, Toast.LENGTH_SHORT);
				}
				doCancel();
				break;
			}
		}
	};
	
	Runnable QueryViewHolderListRunnable = new Runnable() {
		public void run() {
			// This runs on the worker thread from selectAll, after selectAll has put every row id
			// into the selection on the UI thread. The holders are rebuilt; then the UI thread is
			// told to finish.
			SelectAllViewHolderList(mCheckedItems);
			Message msg = new Message();
			msg.what = Constants.FILEMANAGER_QUERY_HOLDER_LIST;
			QueryViewHolderListHandler.sendMessage(msg);
		}
	};
	
	// Clears the worker reference first so selectAll can start again. The holders are applied only
	// while an ApkFragment is the activity's current fragment. If the fragment has detached, an
	// aborted toast is shown through the application context.
	protected Handler QueryViewHolderListHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.FILEMANAGER_QUERY_HOLDER_LIST:
				QueryViewHolderListThread = null;
				if (getActivity() != null) {
					Fragment fragment = ((FileManagerMain) getActivity()).getCurrentFragment();
					if (fragment == null || !(fragment instanceof ApkFragment)) {
						return;
					}
					if (getSelectedSize() > 0) {
						mAdapter.notifyDataSetChanged();
					}
					doSelectAll();
				} else {
					Log.d(TAG, "ApkFragment getActivity is null!");
					Toast.makeText(FileManagerApp.getApp().getApplicationContext(),
							R.string.fih_file_browser_operation_aborted, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	
	// Adapter over mCursor that binds rows through setLocalViewItem using either the grid or the
	// list layout, depending on mViewMode.
	private class CustomAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public CustomAdapter(Context cxt) {
			// Rows are inflated with a light device-default theme wrapped around the given
			// context, whatever theme the activity uses.
			ContextThemeWrapper context = new ContextThemeWrapper(cxt,R.style.Theme_DeviceDefault_Light);
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Writes the fragment's menu state, not a field of the adapter, then redraws.
		 */
		public void setOptionMenuState(int OptionMenuState) {
			mOptionMenuState = OptionMenuState;
			notifyDataSetChanged();
		}

		private int mCount;

		public int getCount() {
			if (mCursor == null) {
				mCount = 0;
			} else {
				mCount = mCursor.getCount();
			}
			return mCount;
		}

		/**
		 * Item and id are both the position. Real file ids come from the cursor, through
		 * getAllItemId and holder.fileID.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Walks every row and collects its _id, skipping a row whose read throws
		 * IllegalStateException. A null or empty cursor gives an empty list.
		 */
		public ArrayList<Long> getAllItemId() {
			ArrayList<Long> ids = new ArrayList<Long>();
			if (mCursor != null) {
				// The same cursor backs the rows on screen, so its position is saved and restored.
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

		/**
		 * The old cursor is closed only when a different one replaces it, so passing the current
		 * cursor again does not close it while in use. A null cursor invalidates the adapter;
		 * otherwise the adapter is told the data changed.
		 */
		public void changeCursor(Cursor cursor) {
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
		
		/**
		 * The grid (mode 1) uses ic_type_apk, and the list uses ic_type_apk_l.
		 */
		private void setDefaultImage(ImageView v) {
			v.setImageResource(mViewMode == 1 ? R.drawable.ic_type_apk : R.drawable.ic_type_apk_l);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// If FILEMANAGER_PREFS_DB_CHANGE_KEY was set, it is cleared and the selection
			// cancelled, so this happens once per time the flag is set.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
			boolean selectFileIdChanged = sp.getBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false);
       		if (selectFileIdChanged) {
       			sp.edit().putBoolean("FILEMANAGER_PREFS_DB_CHANGE_KEY", false).commit();
       			doCancel();
       		}
			View view;
			if (mViewMode == 1)
				view = getGridView(position, convertView, parent);
			else
				view = getListView(position, convertView, parent);
			ViewHolder holder = (ViewHolder) view.getTag();
			if ((null != holder) && !TextUtils.isEmpty(holder.strPath)) {
				File curFile = new File(holder.strPath);
				// The cache is keyed by path, modification time and length, so a changed file
				// misses the cache. On a miss the default icon shows; only when the view is idle
				// is a single non-stopping decode started for this row.
				Bitmap cacheBmp = mAP.getBitmapFromMemCache(holder.strPath, curFile.lastModified(), curFile.length());
	                
				if (cacheBmp != null) {
					holder.image.setImageBitmap(cacheBmp);
				} else {
					if (m_iMyViewState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						setDefaultImage(holder.image);
						ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
						list.add(holder);
						new DecodeBitmapThread(getActivity(), list, false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
					} else {
						setDefaultImage(holder.image);
					}
					
				}
			}
			return view;
		}

		/**
		 * Reuses convertView and its holder when given. The grid item has checkbox layers and a
		 * volume icon but no time or size views, so those fields stay null and setLocalViewItem
		 * skips them.
		 */
		private View getGridView(int position, View convertView, ViewGroup parent) {
			Cursor cursor = mCursor;
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.chinaui_fragment_grid_item_4x, null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.icon);
				holder.check = (CheckBox) convertView.findViewById(R.id.check_icon);
				holder.checkBox_deco_normal_layer = (RelativeLayout) convertView.findViewById(R.id.check_box_decoration_normal_layer);
				holder.checkBox_deco_selected_layer = (RelativeLayout) convertView.findViewById(R.id.check_box_decoration_selected_layer);
				holder.title = (TextView) convertView.findViewById(R.id.name);
				holder.iconVolumeG = (ImageView) convertView.findViewById(R.id.icon_volume_g);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (cursor != null) {
				setLocalViewItem(holder, position, cursor);
			}
			return convertView;
		}

		/**
		 * The list item has time and size views but no volume icon, so iconVolumeG stays null
		 * here.
		 */
		private View getListView(int position, View convertView, ViewGroup parent) {
			Cursor cursor = mCursor;
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.chinaui_fragment_list_item, parent, false);
				holder = new ViewHolder();
				holder.check = (CheckBox) convertView.findViewById(R.id.check_icon);
				holder.image = (ImageView) convertView.findViewById(R.id.icon);
				holder.title = (TextView) convertView.findViewById(R.id.name);
				holder.time = (TextView) convertView.findViewById(R.id.modifytime);
				holder.fileSize = (TextView) convertView.findViewById(R.id.size);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (cursor != null) {
				setLocalViewItem(holder, position, cursor);
			}
			return convertView;
		}

		/**
		 * Moves the shared cursor to the row; if that fails, the holder is left as it was. The
		 * holder gets its title, URI, file id, the APK MIME type and the path, while time and size
		 * are read from the file on disk. Example: id 42 gives the URI CONTENT_AUTHORITY_SLASH +
		 * "apk/42".
		 */
		private void setLocalViewItem(final ViewHolder holder, final int position, final Cursor cursor) {
			if (cursor.moveToPosition(position)) {
				final int idIdx = cursor.getColumnIndex(m_strQuery_ID);
				final int displayIdx = cursor.getColumnIndex(m_strQuery_DISPLAY_NAME);
				holder.type = StorageType.TYPE_HOME;
				holder.title.setText(mHighLightStrQuery ? 
						fillColor(cursor.getString(displayIdx), strQuery) : cursor.getString(displayIdx));
				holder.uri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH, "apk/" + Long.toString(cursor.getLong(idIdx)));
				holder.position = position;
				
				holder.fileID = cursor.getLong(cursor.getColumnIndex(m_strQuery_ID));
				holder.mimeType = "application/vnd.android.package-archive";
				holder.strPath = cursor.getString(cursor.getColumnIndex(m_strQuery_PATH));
				File file = new File(holder.strPath);
				if (holder.time != null) {
					holder.time.setText(Utils.getFileModifyTime(getActivity(), file.getPath()));
				}

				if (holder.fileSize != null) {
					holder.fileSize.setText(Utils.formatSize(file.length(), getContext()));
				}
				updateMultiSelectModeViewholder(holder);
				// In selection state the checkbox replaces the size column.
				if (mOptionMenuState == 1) {
					holder.check.setVisibility(View.VISIBLE);
					if (holder.fileSize != null) {
						holder.fileSize.setVisibility(View.GONE);
					}
				} else { // unselect mode
					holder.check.setVisibility(View.GONE);
					if (holder.fileSize != null) {
						holder.fileSize.setVisibility(View.VISIBLE);
					}
				}
				// The tag carries the file id of this binding, and the listener is replaced on
				// each bind, so a reused row acts on the file it now shows.
				holder.check.setTag(holder.fileID);
				holder.check.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						CheckBox check = (CheckBox) arg0;
						assert (check != null && check.getTag() != null);
						long fileId = (Long) check.getTag();
						// Besides toggling, this switches statistics pages: it leaves the
						// selection page when the last item is unchecked, and enters it when the
						// first item is checked outside state 1.
						if (isContainInSelectedList(fileId)) {
							removeSelectedItem(fileId);
							if(isSelectedListEmpty()){
								Statistics.pageEnd(getActivity(), 
										"file_select_view", 
										138);
								String curPageID = "file_list_apk_view";
								short fihcurpageid = 137;
								if (curPageID != null) {
									Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
								}
							}
						} else {
							add2SelectedList(fileId);
							if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList.size()) {
								mIsSelectAll = true;
							}
							if (mOptionMenuState != 1){
								String curPageID = "file_list_apk_view";
								short fihcurpageid = 137;
								if (curPageID != null) {
									Statistics.pageEnd(getActivity(), curPageID, fihcurpageid);
								}
								Statistics.pageStatistics(getActivity(), 
										"file_select_view", 
										138);
							}
							mOptionMenuState = 1;
							bMultiSelectMode = true;
						}
						ViewHolder currectHolder = new ViewHolder();
						currectHolder.type = mDataSourceType;
						Uri currentUri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH, "apk/" + Long.toString(holder.fileID));
						currectHolder = getAPKsHolderFromUri(currentUri, holder, SpinnerList.getCurrentSpinnerItem());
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

				if (holder.iconVolumeG != null) {
					holder.iconVolumeG.setVisibility(View.GONE);
				}
			}
		}
		
	}

	// Decodes APK icons for a list of holders in the background. A task created with isNeedStop
	// stamps mGlobalTaskID with its creation time, so a newer stopping task changes the value and
	// the older one quits at its next item. Each task also quits when the page index differs from
	// the one it started on, or when the view is scrolling.
	private class DecodeBitmapThread extends AsyncTask<Void, Integer, Void> {
		private Bitmap[] mBitmap;
		private ArrayList<ViewHolder> mHolderList;
		private int mCurFragmentIndex;
		private FileManagerApp mAP;
		private boolean mIsNeedStop;
		private long myTaskID;
		private Context mContext;

		public DecodeBitmapThread(Activity activity, ArrayList<ViewHolder> holders, boolean isNeedStop) {
			// Keeps the application context rather than the activity.
			mContext = activity.getApplicationContext();
			mHolderList = holders;
			mAP = ((FileManagerApp) activity.getApplication());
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
			// For each holder it checks the stop conditions, skips a null path or a missing file,
			// tries the bitmap cache, and otherwise decodes with Utils.getApkBitmap and stores the
			// result in the cache.
			for (int i = 0; i < mHolderList.size(); ++i) {
				// keep the path to check that the holder was not reused meanwhile
				String currentpath = mHolderList.get(i).strPath;
				// stop when the page changed or the list is scrolling
				if (FileManagerMain.getCurPageIndex() != mCurFragmentIndex
						|| m_iMyViewState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					break;
				}
				if (mIsNeedStop && mGlobalTaskID != myTaskID) {
					break;
				}
				ViewHolder holder = mHolderList.get(i);
				if (holder.strPath == null) {
					continue;
				}
				File tmpFile = new File(holder.strPath);
				if (!tmpFile.exists()) {
					continue;
				}
				Bitmap bitmap = mAP.getBitmapFromCache(holder.strPath,
						tmpFile.lastModified(), tmpFile.length());
				if (bitmap == null) {
					bitmap = Utils.getApkBitmap(mContext, holder.strPath);
					if (bitmap != null) {
						mAP.AddBitmap2Cache(holder.strPath, bitmap,
								tmpFile.lastModified(), tmpFile.length());
					}
				}
				// If the holder was rebound to another file during the decode, the bitmap is not
				// shown, although it stays in the cache.
				if (bitmap != null && currentpath.equals(holder.strPath)) {
					mBitmap[i] = bitmap;
					publishProgress(i);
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
					mHolderList.get(values[0].intValue()).image.setImageBitmap(mBitmap[values[0]]);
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

	// The query runs on a worker thread, and onQueryComplete arrives on the thread that built the
	// handler, which is the UI thread because it is built in onCreate.
	private final class QueryHandler extends AsyncQueryHandler {
		private boolean isSearch = false;
		public QueryHandler(Context context) {
			super(context.getContentResolver());
		}
		
		public void setSearch(boolean flag) {
			isSearch = flag;
		}
		
		
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (getActivity() == null) {
				return;
			}

			int iCurCount = 0;
			// The progress bar is hidden once the application reports that no APK scan is needed.
			if (mAP != null && !mAP.isNeedScanApk() && myPrgBar != null) {
				myPrgBar.setVisibility(View.INVISIBLE);
			}
			if (cursor != null) {
				iCurCount = cursor.getCount();
				LogTool.d(TAG, "onQueryComplete count = " + iCurCount);
			}
			// With hidden files shown, the cursor is used directly; otherwise
			// matrixCursorFromCursor copies the visible rows and closes the original. When the
			// fragment is not added, the cursor is closed here instead, so it is not leaked.
			if (isAdded()) {
				mAdapter.changeCursor(mIsShowHide ? cursor
						: matrixCursorFromCursor(cursor));
				alignPosition();
				if (isSearch) {
					((FileManagerMain) mActivity).formatSearchTitle(mAdapter.getCount(), strQuery);
					mHighLightStrQuery = true;
				} else {
					mHighLightStrQuery = false;
				}
			} else {
				if (cursor != null) {
					cursor.close();
				}
			}
			// iCurCount is the raw row count, before hidden rows are dropped. Example: 12 rows
			// with 2 dot-files stores 12 while the adapter shows 10.
			if (m_iMyItemsCount != iCurCount) {
				m_iMyItemsCount = iCurCount;
				postHandlerCheckItemTask();
			}
		}
	}

	// Used after a move. It leaves multi-select and, outside search, returns to state 0 and
	// switches the statistics page back to the list page. A null strWhere goes to state 2.
	private void clearOptionStatus() {
		bMultiSelectMode = false;
		clearSelectedList();
		if (strWhere != null && TextUtils.isEmpty(strWhere)) //no in search mode
		{
			mOptionMenuState = 0;
			Statistics.pageEnd(getActivity(), "file_select_view", 138);
			String curPageID = "file_list_apk_view";
			short fihcurpageid = 137;
			if (curPageID != null) {
				Statistics.pageStatistics(getActivity(), curPageID, fihcurpageid);
			}
		} else {
			mOptionMenuState = 2;
		}
	}

	public void updateCloudThumbnail(String path, Bitmap bmp) {
	}

	// After the superclass resets the selection, every row is redrawn so the checkboxes go away.
	@Override
	public void doCancel() {
		super.doCancel();
		mAdapter.notifyDataSetChanged();
	}

	// Chooses the paste path by mCopyState. Destinations whose description contains "usb" (any
	// case) or the framework OTG string follow Constants.mOTGPermission: FILE pastes to the URI
	// path, and DOCUMENTFILE pastes through a DocumentFile tree built from the URI. Other
	// destinations paste to the URI path. The move flag passed to doLocalPaste is false for copy
	// and true for move.
	private void doNewPaste(Intent result, SpinnerListItem fromSpinnerItem,
			SpinnerListItem toSpinnerItem, List<Long> selectedFileList) {
		String toPath;
		switch (mCopyState) {
		case COPY:
			Uri uri = result.getParcelableExtra("DOWNLOAD_PATH");
			if ((toSpinnerItem.description != null) && (toSpinnerItem.description.toLowerCase().contains("usb")
                    || toSpinnerItem.description.contains(FileManagerApp.mFrameworkOTGstr))) {
			if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
				toPath = uri.getPath();
				doLocalPaste(toPath, false, selectedFileList,
						mUpdateContentHandler, fromSpinnerItem, toSpinnerItem);
			} else if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE) {
				toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
				DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);				
				doLocalPaste(toPath, pickedDir, false, false, 
						selectedFileList, mUpdateContentHandler, fromSpinnerItem,
						toSpinnerItem);
			}
			} else if (uri != null) {
				toPath = uri.getPath();
				doLocalPaste(toPath, false, selectedFileList,
						mUpdateContentHandler, fromSpinnerItem, toSpinnerItem);
			} else {
				Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT).show();
			}
			break;
		case MOVE:
			uri = result.getParcelableExtra("DOWNLOAD_PATH");
			if ((toSpinnerItem.description != null) && (toSpinnerItem.description.toLowerCase().contains("usb")
                    || toSpinnerItem.description.contains(FileManagerApp.mFrameworkOTGstr))) {
			if (uri != null) {
				if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE) {
					if (getActivity() != null) {
						toPath = result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
						DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
						boolean isNeedDelSdCardFile = FileOperator.getIsNeedSdCardUri(fromSpinnerItem);
						doLocalPaste(toPath, pickedDir, isNeedDelSdCardFile, true, 
								selectedFileList, mUpdateContentHandler, fromSpinnerItem,
								toSpinnerItem);
					}
				} else if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
					toPath = uri.getPath();
					doLocalPaste(toPath, true, selectedFileList,
							mUpdateContentHandler, fromSpinnerItem, toSpinnerItem);
				}
			} else {
				Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT)
					.show();
			}
			} else {
				if (uri != null) {
					toPath = uri.getPath();
					doLocalPaste(toPath, true, selectedFileList,
							mUpdateContentHandler, fromSpinnerItem, toSpinnerItem);
				} else {
					Toast.makeText(mActivity, R.string.fih_file_browser_uri_null, Toast.LENGTH_SHORT)
						.show();
				}
			}
			// Move always ends by leaving selection mode, whatever branch ran above.
			clearOptionStatus();
			break;
		case DOWNLOAD: // for download from clouddrive to local
			uri = result.getParcelableExtra("DOWNLOAD_PATH");
			toPath = uri.getPath();
			// The download request runs on its own thread while doCancel clears the selection at
			// once.
			doDownloadAsync(toPath, fromSpinnerItem, selectedFileList);
			doCancel();
			break;
		default:
			ToastUtil.showToast(getActivity(),
					R.string.fih_file_browser_error_illegal_operation);
			doCancel();
			break;
		}
	}

	// Turns the ids into a long[] and asks CloudServiceProxy for one multi-file download. A
	// RemoteException leads to a toast. FRAGMENT_MSG_DOWNLOAD_FINISH is sent in every case, so the
	// list is reset even after a failure.
	private void doDownloadAsync(final String toPath,
			final SpinnerListItem fromSpinnerItem, final List<Long> selectedFileList) {
		new Thread() {
			public void run() {
				long[] transformedList = new long[selectedFileList.size()];
				for (int i = 0; i < selectedFileList.size(); i++) {
					transformedList[i] = selectedFileList.get(i).longValue();
				}
				try {
					Log.e(TAG,"doDownloadAsync appid="+fromSpinnerItem.appid);
					new CloudServiceProxy(getActivity().getApplicationContext())
							.reqDownloadMultiFiles(fromSpinnerItem.appid,
									transformedList, toPath, true);
				} catch (RemoteException e) {
					e.printStackTrace();
					ToastUtil.showToast(FileManagerApp.getApp(), R.string.fih_file_browser_error_gen_operation);
				}
				mUpdateContentHandler.sendEmptyMessage(Constants.FRAGMENT_MSG_DOWNLOAD_FINISH);
			}
		}.start();
	}

	// Shows the wait dialog, adds every cursor id at once on the UI thread, then builds the
	// holders on a worker thread. A call while a worker is still running shows the dialog but
	// starts nothing.
	public void selectAll() {
		showWaitDialog();
		if (QueryViewHolderListThread == null) {
			addList2SelectedList(mAdapter.getAllItemId());
			QueryViewHolderListThread = new Thread(QueryViewHolderListRunnable);
			QueryViewHolderListThread.start();
		}
	}

	// Runs on the worker thread. It rebuilds the holder list from scratch with one provider lookup
	// per id and tags each holder with the current spinner's app id. A null or empty id list
	// leaves the holder list as it was.
	protected void SelectAllViewHolderList(List<Long> mCheckedItems) {
		if (mCheckedItems != null && mCheckedItems.size() > 0) {
			mCheckItemViewHolderList.clear();
			for (int i = 0; i < mCheckedItems.size(); i++) {
				ViewHolder holder = new ViewHolder();
				holder.type = mDataSourceType;
				holder.mAppID = SpinnerList.getCurrentSpinnerItem().appid;
				holder.fileID = mCheckedItems.get(i).longValue();
				Uri currentUri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH, "apk/" + Long.toString(mCheckedItems.get(i).longValue()));
				holder = getAPKsHolderFromUri(currentUri, holder, SpinnerList.getCurrentSpinnerItem());
				mCheckItemViewHolderList.add(holder);
			}
		}
	}

	@Override
	public void doSelectAll() {
		super.doSelectAll();
	}
	
	// Text after the last separator; a path without one is returned whole. Example: /a/.b.apk
	// gives .b.apk.
	private String getPath2Name(String filePath){
		return filePath.substring(filePath.lastIndexOf(File.separator) + 1);
	}
	
	// Copies every column as a string into a MatrixCursor, skipping rows whose file name starts
	// with a dot, and always closes the source. If an exception occurs, the rows copied so far are
	// returned. A null cursor gives null.
	public MatrixCursor matrixCursorFromCursor(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		String[]  columnNames = cursor.getColumnNames();
		if (columnNames == null) {
			columnNames = new String[0];
		}
		MatrixCursor newCursor = new MatrixCursor(columnNames);
		int numColumns = cursor.getColumnCount();
		String data[] = new String[numColumns];
		try {
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				String path = cursor.getString(cursor.getColumnIndex(m_strQuery_PATH));
				if (getPath2Name(path).startsWith(".")) { // skip hidden files
					continue;
				}

				for (int i = 0; i < numColumns; i++) {
					data[i] = cursor.getString(i);
				}
				newCursor.addRow(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "APK cursor exception!");
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return newCursor;
	}

	// Picks the menu by state: the option menu in state 0, select_mode_nothing when nothing is
	// checked in state 1, the selection menu otherwise, and an empty menu in state 2. MenuHelper
	// then adjusts the items for states 0 and 1.
	public void initPopupMenu(android.widget.PopupMenu popup) {
		popup.getMenu().clear();
		Menu menu = popup.getMenu();
		if (mOptionMenuState == 0) {
			popup.getMenuInflater().inflate(R.menu.fragment_option_menu, menu);
		} else if (1 == mOptionMenuState) {
			if (mCheckedItems != null) {
				if (mCheckedItems.size() == 0) {
					popup.getMenuInflater().inflate(R.menu.select_mode_nothing, menu);
				} else if (mCheckedItems.size() == 0 && mIsSelectAll) {
					popup.getMenuInflater().inflate(R.menu.select_mode_nothing, menu);
				} else {
					popup.getMenuInflater().inflate(R.menu.selection_option_menu, menu);
				}
			}
		} else if (2 == mOptionMenuState) {
			popup.getMenu().clear();
		}
		if (DEBUG) {
			LogTool.d(TAG, "myPrepareOptionsMenu");
		}
		if (mOptionMenuState == 0) {
			MenuHelper.NoSelectMode_Local_Others(getActivity(), menu, mViewMode);
		} else if (mOptionMenuState == 1) {
			MenuHelper.SelectMode_Local_Apk(getActivity(), menu, mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
		}
	}

	// Same as the copy menu item: marks the state as COPY, then starts choosing a destination.
	public void copyFile() {
		mCopyState = CopyState.COPY;
		selectPath(1, 1);
	}
	
	// Shows the compression dialog with an optional password. On SDK 21 and up it uses a themed
	// wrapper; before that it uses the action bar's themed context set to the light device-default
	// theme. The password fields stay hidden until the checkbox is ticked, and ticking hides the
	// checkbox itself, shows the fields and raises the keyboard.
	public void doZip(ArrayList<String>files) {
		Context ctx;
		if (CDAUtils.getAndroidSDKVerdion() >= 21) {
			ctx = new ContextThemeWrapper(getActivity(),R.style.InLifeTheme);
		} else {
			ctx = getActivity().getActionBar().getThemedContext();
			// light theme is hardcoded here for pre-lollipop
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

		final Dialog zip_pw = new AlertDialog.Builder(ctx).setTitle(R.string.fih_file_browser_compress_title).setView(view)
				.setPositiveButton(R.string.fih_file_browser_compressbtn_txt, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
						String password = null;
						String passwordagain = null;
						if (check_btn.isChecked()) {
							password = pw.getText().toString();
							passwordagain = pw_again.getText().toString();
						}
						// Reduces to password != null and not equal to passwordagain. Example:
						// "abc" and "abd" show the mismatch toast and keep the dialog; with the
						// box unticked the password stays null and the zip runs without one.
						if ((password != null)  && !(password == null || password.equals(passwordagain))) {
							ToastUtil.showToast(mActivity, R.string.compress_pw_errorlog);
							show(dialog);
						} else {
							mFileOperator.zip(zipfiles,password, mUpdateContentHandler);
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
		// Back closes the dialog and is consumed. Outside touches do not cancel it.
		zip_pw.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean bHandled = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss(dialog);
					bHandled = true;
				}
				return bHandled;
			}
		});
		zip_pw.setCanceledOnTouchOutside(false);
		zip_pw.show();
		check_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (check_btn.isChecked()) {
					LogTool.d(TAG, "Password dialog is visible.");
					check_btn.setVisibility(View.GONE);
					pw.setVisibility(View.VISIBLE);
					pw.requestFocus();
					show_pw.setVisibility(View.VISIBLE);
					inputMethodManager.showSoftInput(pw, 0);
					// The compress button stays disabled while the first password is empty.
					if (((pw.getText().length() == 0))) {
						((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					} else{
						((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}
					pw_again.setVisibility(View.VISIBLE);
				} else {
					pw.setVisibility(View.GONE);
					pw_again.setVisibility(View.GONE);
					LogTool.d(TAG, "Password dialog is gone.");
					inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
					((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		});
		pw.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Editing the Editable inside afterTextChanged calls the watcher again. Blank-only
				// input is cut one character at a time, for example " " becomes "" and the button
				// is disabled. Otherwise the button is enabled only when the other field has
				// non-blank text, and a trailing space is removed, for example "ab " becomes "ab".
				if (s.length() == 0) {
					((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				} else if (s.toString().trim().length() == 0 ) {
					s.delete(0, 1);
					((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}else {
					if (((pw_again.getText().toString().trim().length() > 0))) {
						((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					} else{
						((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					}
					if (s.toString().trim().length() != s.length()) {
						int pos = s.length() - 1;
						s.delete(pos, pos + 1);
					}
				}
			}
		});
		pw_again.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Mirrors the first field's watcher, with the roles of the two fields swapped.
				if(s.length() == 0){
					((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}else if (s.toString().trim().length() == 0) {
					s.delete(0, 1);
					((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}else {
					if (((pw.getText().toString().trim().length() > 0))) {
						((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					} else{
						((AlertDialog) zip_pw).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					}
					if (s.toString().trim().length() != s.length()) {
						int pos = s.length() - 1;
						s.delete(pos, pos + 1);
					}
				}
			}
		});
		// Shows or masks both password fields together.
		show_pw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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
	
	// Queries again with the search flag set, so onQueryComplete refreshes the search title.
	public void updateSearchTitle() {
		startQuery(true);
	}

	@Override
	public void initOptionMenu(Menu menu) {
		if (mOptionMenuState == 0) {
			MenuHelper.NoSelectMode_Local_Others(getActivity(), menu, mViewMode);
		} else if (mOptionMenuState == 1) {
			MenuHelper.SelectMode_Local_Apk(getActivity(), menu, mIsSelectAll, mCheckedItems, mCheckItemViewHolderList);
		}
	}
	
	@Override
	public void doSort() {
		mOptionMenuState = 0;
		String[] items;
		if (m_iFragmentType == 5) {
			items = new String[] {
					getString(R.string.fih_file_browser_sort_name_menu_txt),
					getString(R.string.fih_file_browser_sort_size_menu_txt),
					getString(R.string.sort_lastmodify) };
		} else {
			items = new String[]{
				getString(R.string.fih_file_browser_sort_name_menu_txt),						    
                getString(R.string.fih_file_browser_sort_size_menu_txt),
                getString(R.string.sort_lastmodify),					    
                getString(R.string.fih_file_browser_sort_type_menu_txt)};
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
	
	// More than 500 checked items shows the limit toast, none does nothing, and several share
	// their paths.
	public void doShare() {
		if (mCheckedItems.size() > 500) {
		    Toast.makeText(getContext(), String.format(String.valueOf(getText(R.string.dialog_select_file_limitataion_description)), mCheckedItems.size()),Toast.LENGTH_LONG).show();
		} else if (mCheckedItems == null || mCheckedItems.isEmpty()) {
			return;
		} else if (mCheckedItems.size() > 1) {
			ArrayList<String> fileListArray = DeleteDialog.getFilePathArrayFromID(getActivity(), mCheckedItems, m_iFragmentType);
			mFileOperator.sendFile(fileListArray, this);
		} else {
			@SuppressWarnings("unused")
			Uri currentUri = Uri.withAppendedPath(ApksProvider.CONTENT_AUTHORITY_SLASH,
					"apk/" + Long.toString(mCheckedItems.get(0).longValue()));
			// The single-item case refreshes mCurHolder from the checked item before sharing.
			ViewHolder holder = new ViewHolder();
			holder.type = mDataSourceType;
			mCurHolder = getAPKsHolderFromUri(currentUri, holder, SpinnerList.getCurrentSpinnerItem());
			mContextFile = new File(mCurHolder.strPath);
			mFileOperator.sendFile(mContextFile, mCurHolder.mimeType, this);
		}
	}

	// Same as the move menu item: marks the state as MOVE, then starts choosing a destination.
	public void doMoveFile() {
		mCopyState = CopyState.MOVE;
		selectPath(1, 2);

	}

	// Same steps as the delete menu item, with a copy of the selection handed to the delete
	// dialog.
	public void doDeleteFile() {
		ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
		if (getActivity() != null) {
			doDelete(IDList);
		}
		onItemSelectedChange();
	}

	// Enters selection mode with the current checked count shown, then hides the menu items
	// through setMenuAllGone and updates the selection UI.
	public void doSelectItemMode() {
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
}
