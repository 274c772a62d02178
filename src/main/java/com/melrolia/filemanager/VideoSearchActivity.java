/*
 * Searches the device's video media store for display names containing a keyword from the
 * launching intent, lists the matches, and opens or reveals a tapped entry. The context menu
 * offers details and delete for a row. onCreate either asks for read-storage permission, in which
 * case onRequestPermissionsResult relaunches the search and this instance finishes, or it builds
 * the UI, shows a progress dialog and calls startQuery. QueryHandler fills strList and posts
 * STOP_SEARCH then ADDRESULT to sendResultHandler, which builds SearchResultAdapter and sets the
 * title. Deletes queue positions in mDelList and paths in mCheckItemPathList, and
 * resetAdapterAfterDelete applies them once FileOperator reports back through
 * mUpdateFileListHandler.
 */
package com.melrolia.filemanager;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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

import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.mimetype.MimeTypeMap;
import com.melrolia.filemanager.mimetype.MimeUtils;
import com.melrolia.filemanager.search.SearchResultsFormat;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.MimeTypeResource;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class VideoSearchActivity extends ListActivity implements
		View.OnClickListener {

	private static final String TAG = "VideoSearchActivity";
	/**
	 * Set false only by startQuery, and true by dialog cancel, STOP_SEARCH and onDestroy; while it
	 * is true, onQueryComplete closes the cursor and adds nothing, so results arriving after a
	 * cancel or destroy are dropped.
	 */
	private volatile boolean isStop = true;
	/**
	 * Message codes dispatched by sendResultHandler.
	 */
	private final int ADDRESULT = 0;
	private final int SEARCHING = 1;
	private final int STOP_SEARCH = 2;
	private final int REMIND_SEARCH_AGAIN = 3;
	/**
	 * Adapter positions queued for deletion; resetAdapterAfterDelete consumes them and then clears
	 * the list.
	 */
	private List<Integer> mDelList = new ArrayList<Integer>();
	/**
	 * Absolute paths handed to the delete dialog; saved in onSaveInstanceState, restored in
	 * onCreate, and cleared by mUpdateFileListHandler on every message.
	 */
	private ArrayList<String> mCheckItemPathList = new ArrayList<String>();

	private final String SAVED_CHECKID_KEY = "SAVED_CHECKID_LIST";

	/**
	 * Row chosen by the most recent context-menu action; mCurrentFihFile below is the row most
	 * recently tapped.
	 */
	FihFile mContextFile;
	ListActivity mListActivity;
	FihFile mCurrentFihFile;
	StorageType mDataSourceType;

	/**
	 * Sorts in descending order: [1, 5, 3] becomes [5, 3, 1]; for non-negative list positions the
	 * subtraction cannot overflow.
	 */
	private static final Comparator<Integer> comparator = new Comparator<Integer>() {
		@Override
		public int compare(Integer arg1, Integer arg2) {
			return arg2 - arg1;
		}
	};

	/**
	 * Created on the main thread during activity construction, so every case below runs on the UI
	 * thread and may touch views.
	 */
	@SuppressLint("HandlerLeak")
	Handler sendResultHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ADDRESULT:
				// The adapter wraps strList itself rather than a copy, so later row removals
				// through the adapter also shrink strList until a filter replaces the adapter's
				// list.
				if (strList.size() != 0) {
					adapter = new SearchResultAdapter(VideoSearchActivity.this,
							R.layout.search_list_item, android.R.id.text1,
							strList);
					setListAdapter(adapter);
					emptyView.setVisibility(View.INVISIBLE);
					emptyIcon.setVisibility(View.INVISIBLE);
				} else {
					// With no matches the list shows emptyView and its icon instead of rows.
					getListView().setEmptyView(emptyView);
					emptyView.setVisibility(View.VISIBLE);
					emptyIcon.setVisibility(View.VISIBLE);
				}

                formatActionbarTitle(strList.size(), keyword);

				// Dismissal errors, such as a dialog whose window is already gone, are logged
				// rather than allowed to crash the activity.
				try {
					mSearchDialog.dismiss();
				} catch (Exception e) {
					MyLog.custException("VideoSearchActivity", "", e);
				}
				break;
			// Queued just ahead of ADDRESULT, so the search is marked finished and the title-bar
			// spinner hidden before the results appear.
			case STOP_SEARCH:
				isStop = true;
				setProgressBarIndeterminateVisibility(false);
				break;
			// Shows a long toast and closes the screen.
			case REMIND_SEARCH_AGAIN:
                Toast.makeText(getApplicationContext(),
                        getString(R.string.fih_file_browser_search_again),
                        Toast.LENGTH_LONG).show();
                finish();
				break;
			}
		}
	};

	private SearchResultAdapter adapter;
	private String keyword;
	private ProgressDialog mSearchDialog;
	private ImageView mHomeBack;
    private TextView mTitleText;
    /**
     * Output of the most recent prefix filter; onDestroy clears it.
     */
    private ArrayList<FihFile> newValues;
	/**
	 * Top offset in pixels of the last tapped row's view.
	 */
	static int from_top;
	List<FihFile> strList;

	private FileOperator mFileOperator;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static int CODE_FOR_READ_PERMISSION = 0;

	/**
	 * Registered by initIntentFilter and unregistered in onDestroy. An unmount only dismisses the
	 * progress dialog; a removal closes the whole screen.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				try {
					if (mSearchDialog != null)
						mSearchDialog.dismiss();
				} catch (Exception e) {
					MyLog.custException("VideoSearchActivity", "", e);
				}
			} else if (action.equals(Intent.ACTION_MEDIA_REMOVED)) {
				finish();
			}
		}

	};

	View emptyView = null;
	private ImageView emptyIcon = null;

	public VideoSearchActivity() {

	}

	/**
	 * format title in action bar
	 *
	 * @param resultSize
	 *            result size
	 * @param subject
	 *            search subject
	 */
	private void formatActionbarTitle(int resultSize, String subject) {
		// Picks the singular format only for exactly one result and the plural format otherwise,
		// including zero. For example, 3 results with subject "clip" fill the plural format with 3
		// and "clip".
		String formatString;
		if (resultSize == 1) {
			formatString = getString(R.string.search_result_text_format);
		} else {
			formatString = getString(R.string.search_results_text_format);
		}

		String actionbarTitle = String.format(formatString, resultSize, subject);
        if (getActionBar() != null) {
            getActionBar().setTitle(actionbarTitle);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On grant, restarts the search through an explicit component with the lowercased, trimmed
        // keyword, because this instance skipped all setup in onCreate; granted or not, this
        // instance then finishes.
        if (requestCode == CODE_FOR_READ_PERMISSION) {
                if (permissions.length > 0 && grantResults.length > 0
                        && permissions[0].equals(READ_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Agree READ_EXTERNAL_STORAGE");
                    if (getIntent().getStringExtra("filterString") != null) {
                        String searchKey = getIntent().getStringExtra("filterString").toLowerCase(Locale.US).trim();
                        Intent intent = new Intent();
                        ComponentName cn = new ComponentName
                                ("com.nbc.filemanager", "com.melrolia.filemanager.VideoSearchActivity");
                        intent.setComponent(cn);
                        intent.putExtra("filterString", searchKey);
                        startActivity(intent);
                    }
                } else {
                    Log.d(TAG, "Deny READ_EXTERNAL_STORAGE");
                }
                finish();
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogTool.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Without the permission, onCreate only requests it and returns, so no adapter, handler,
        // receiver or dialog exists in this instance.
        int hasReadContactsPermission = checkSelfPermission(READ_EXTERNAL_STORAGE);
        if (hasReadContactsPermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, CODE_FOR_READ_PERMISSION);
        } else {
            ActionBar ab = getActionBar();
            ab.setDisplayHomeAsUpEnabled(true);

            // FileOperator reports delete completion back through mUpdateFileListHandler.
            mFileOperator = new FileOperator(this);
            mFileOperator.setUpdateHandler(mUpdateFileListHandler);

            // restore values
            if (savedInstanceState != null) {
                ArrayList<String> savedFilesList = savedInstanceState.getStringArrayList(SAVED_CHECKID_KEY);
                addList2CheckedList(savedFilesList);
            }

            setContentView(R.layout.search);

            mListActivity = this;
            // Long-pressing a row opens the menu built in onCreateContextMenu.
            registerForContextMenu(getListView());

            emptyView = findViewById(R.id.empty);
            emptyIcon = (ImageView) (findViewById(R.id.empty_icon));

            Intent searchIntent = getIntent();
            // The keyword is lowercased with Locale.US and trimmed; if the extra is absent,
            // keyword stays null.
            if (searchIntent.getStringExtra("filterString") != null) {
                keyword = searchIntent.getStringExtra("filterString").toLowerCase(Locale.US).trim();
                Log.d(TAG, "keyword " + keyword);
            }

            initIntentFilter();
            strList = new ArrayList<FihFile>();
            // The dialog stays up until ADDRESULT dismisses it. Cancelling it sets isStop, so a
            // late query result is discarded.
            mSearchDialog = new ProgressDialog(this, R.style.CustomProgressDialogTheme);
            mSearchDialog.setMessage(getResources().getString(R.string.fih_file_browser_waiting_txt));
            mSearchDialog.setIndeterminate(true);
            mSearchDialog.setCancelable(true);
            mSearchDialog.show();

            mSearchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    isStop = true;
                    showToast(R.string.fih_file_browser_operation_aborted);
                }
            });

            // Typing on the list does not trigger text filtering.
            getListView().setTextFilterEnabled(false);

            // Must be created before startQuery, which uses it to cancel and start the query.
            mQueryHandler = new QueryHandler(this);

            startQuery(keyword);
        }
    }

    private void showToast(int stringID) {
        Toast.makeText(this, stringID, Toast.LENGTH_SHORT).show();
    }

    /**
     * Media broadcasts carry file: scheme data, so without addDataScheme("file") none of these
     * actions would match the filter.
     */
    private void initIntentFilter() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addDataScheme("file");

        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Set first so that a query completing after destruction closes its cursor instead of
        // filling cleared lists.
        isStop = true;

        if (strList != null)
            strList.clear();
        if (newValues != null)
            newValues.clear();
        // Throws IllegalArgumentException when onCreate took the permission path and never
        // registered the receiver; that case is ignored.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException er) {
            // ignore error when unregister is not registered
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {

            // Returns to the main screen; FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance and
            // finishes the activities above it.
            case android.R.id.home:

                Intent intent = new Intent(this, FileManagerMain.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes the adapter's current list, which is the filtered one once a filter
		// has run.
		mCurrentFihFile = adapter.getItemInPosition(position);
		File searchFile = new File(mCurrentFihFile.mPath);

		from_top = v.getTop();

		// Three outcomes: a missing file gives a toast, a file opens in a viewer, and a directory
		// is shown in the main browser while this screen closes.
		if (!searchFile.exists()) {
			Toast.makeText(this, R.string.fih_file_browser_error_file_not_exists_txt,
					Toast.LENGTH_SHORT).show();
		} else if (!searchFile.isDirectory()) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The MIME type is resolved in order: the media database, then a guess from the
				// extension, then MimeTypeMap by path, with any of these steps skipped once a
				// non-empty type is found.
				String type = Utils.getFileMimeTypeFromDB(this,
						searchFile.getAbsolutePath());
				if (type != null) {
					//do nothing
				} else {
					String extension = FileUtils.getExtExceptDot(searchFile
							.getAbsolutePath());
					type = MimeUtils.guessMimeTypeFromExtension(extension);
				}

				if (TextUtils.isEmpty(type)) {
					type = MimeTypeMap.getSingleton().getMimeTypeFromPath(
							searchFile.getAbsolutePath());

					// For video/3gpp, the type recorded in the file's own metadata replaces the
					// guessed type whenever the retriever can read one.
					if (type != null && type.equals("video/3gpp")) {
						MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
						try {
							metaRetriever.setDataSource(searchFile.getAbsolutePath());
							String actualMimeType = metaRetriever
									.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
							if (actualMimeType != null) {
								type = actualMimeType;
							}
						} catch (Exception e) {
							MyLog.custException("VideoSearchActivity", "", e);
						} finally {
							try {
								// Released in finally so the retriever is freed even when reading
								// the data source throws.
								metaRetriever.release();
							} catch (Exception ex) {
								MyLog.custException("VideoSearchActivity", "", ex);
							}
						}
					}

					// Falls back to the literal "unknown" when no step yields a type.
					if (type == null) {
						type = "unknown";
					}
				} else if (type.equals("bad mime type")) {
					Toast.makeText(this, R.string.fih_file_browser_invalid_file,
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Under isHDC, package-archive files are refused with a toast instead of being
				// opened.
				if (FileManagerApp.getApp().isHDC() && !TextUtils.isEmpty(type) && type.equals("application/vnd.android.package-archive")) {
					Toast.makeText(this, R.string.fih_file_browser_application_not_available_txt,
							Toast.LENGTH_SHORT).show();
				} else {
					Uri contentURI = null;
					// From API 24, exposing a file: URI to another app throws, so a FileProvider
					// content URI is used. Read permission is then granted to every activity that
					// resolves the intent.
					if (CDAUtils.getAndroidSDKVerdion() >= 24) {
						contentURI = FileProvider.getUriForFile(this,
								FileOperator.getFileProviderAuthority(this),
								searchFile);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setDataAndType(contentURI, type);
						List<ResolveInfo> resInfos = this.getPackageManager()
								.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
						for (ResolveInfo resolveInfo : resInfos) {
							String packageName = resolveInfo.activityInfo.packageName;
							grantUriPermission(packageName, contentURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
					} else {
						contentURI = Uri.fromFile(searchFile);
						intent.setDataAndType(contentURI, type);
					}
					startActivity(intent);
				}
			} catch (Exception e) {
				Toast.makeText(this, R.string.fih_file_browser_application_not_available_txt, Toast.LENGTH_SHORT).show();
			}
		} else {
			// A directory is sent to FileManagerMain as a file URI under the custom action.
			// NEW_TASK together with CLEAR_TASK starts it in a fresh task, and this screen
			// finishes.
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
			finish();
		}
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
	 * android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.file_searching_menu, menu);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		// The position comes from the long-pressed row and indexes the adapter's current list.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int position = info.position;
		mContextFile = adapter.getItemInPosition(position);
		File searchFile = new File(mContextFile.mPath);

		if (!searchFile.exists()) {
			Toast.makeText(this, R.string.fih_file_browser_error_file_not_exists_txt,
					Toast.LENGTH_SHORT).show();
		} else {
			int id = item.getItemId();
			switch (id) {

			// Details take their MIME type from the path alone, without the database lookup used
			// when a row is tapped.
			case R.id.details_in_searching:
				String mimetype = com.melrolia.filemanager.mimetype.MimeTypeMap
						.getSingleton().getMimeTypeFromPath(
								searchFile.getAbsolutePath());
				mFileOperator.getDetails(searchFile, mimetype);
				break;

			case R.id.delete_in_searching:
				doDeleteLocal(position);
				break;

			default:
				ret = super.onContextItemSelected(item);
				break;
			}
		}

		return ret;
	}

	/**
	 * Keeps its own objects reference, which starts as strList. Filtering swaps that reference,
	 * and getCount, getItemInPosition and removeItemInPosition all read it rather than
	 * ArrayAdapter's internal list.
	 */
	class SearchResultAdapter extends ArrayAdapter<FihFile> implements
			Filterable {
		private List<FihFile> objects;
		private final Object mLock = new Object();
		Context context;
		BrowserFilter filter;

		/**
		 * @param layout
		 *            R.layout ...
		 * @param id
		 *            id in R.layout ...
		 */
		public SearchResultAdapter(Context context, int layout, int id,
				List<FihFile> objects) {
			super(context, layout, id, objects);
			this.context = context;
			this.objects = objects;
		}

		@Override
		public Filter getFilter() {
			super.getFilter();
			// The filter is created on first use and then reused.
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
			return objects.get(iPosition);
		}

		/**
		 * An out-of-range position is ignored rather than throwing.
		 */
		public void removeItemInPosition(int iPositon) {
			if (objects != null && objects.size() > iPositon) {
				objects.remove(iPositon);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unnecessary calls
			// to findViewById() on each row.
			ViewHolder holder;
			// New rows are inflated with a ViewHolder stored in the tag; recycled rows reuse the
			// holder already stored there.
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
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				if (objects.size() != 0) {
					// Bind the data efficiently with the holder.
					String keyname = objects.get(position).mName;
					// Finds the keyword case-insensitively to highlight it. For example, name
					// "MyClip.mp4" with keyword "clip" gives start 2 and end 6. A null keyword
					// throws here and lands in the catch below.
					int start = keyname.toUpperCase().indexOf(
							keyword.toUpperCase());
					int end = start + keyword.length();
					int color = Color.parseColor("#3cb5e6");
					SearchResultsFormat resultFormat = new SearchResultsFormat(
							keyname, start, end, color).fillColor();
					holder.text.setText(resultFormat.getResult());
					holder.path.setText(StorageVolumeUtil
							.getDescriptionPath(objects.get(position).mPath));
					// set icon by type
					File file = new File(objects.get(position).mPath);
					// A fresh FihFile is built on every bind, so the icon reflects files deleted
					// since the search ran.
					FihFile fihfile = new FihFile(file);
					if (fihfile.mCustFileColumns.mIsExists == 0) {
						holder.icon
                                .setImageResource(R.drawable.ic_type_no_exist_l);
					} else if (fihfile.mIsFolder) {
						holder.icon
								.setImageResource(R.drawable.ic_type_folder_l);
					} else {

						String extension = FileUtils
								.getExtFromFilename(objects.get(position).mPath);
						String mimeType = MimeTypeMap.getSingleton()
								.getMimeTypeFromExtension(extension);

						// As when a row is tapped, a 3gpp type is replaced by the type found in
						// the file's metadata before the icon is chosen.
						if (!TextUtils.isEmpty(mimeType)
								&& mimeType.equals("video/3gpp")) {
							MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
							try {
								metaRetriever.setDataSource(objects.get(position).mPath);
								String actualMimeType = metaRetriever
										.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
								if (actualMimeType != null) {
									mimeType = actualMimeType;
								}
							} catch (Exception e) {
								MyLog.custException("VideoSearchActivity", "", e);
							} finally {
								try {
									metaRetriever.release();
								} catch (Exception ex) {
									MyLog.custException("VideoSearchActivity", "", ex);
								}
							}
						}

						int resource_id = MimeTypeResource.getResourceId(mimeType, extension, 0);
						holder.icon.setImageResource(resource_id);
					}
				}
			} catch (NullPointerException exception) {
				holder.icon.setImageResource(R.drawable.ic_type_others_l);

			}
			return convertView;
		}

		class ViewHolder {
			TextView text;
			TextView path;
			ImageView icon;
		}

		/**
		 * performFiltering runs on Filter's worker thread. It copies strList under mLock and
		 * empties strList, and the chosen list becomes the adapter's objects when results are
		 * published.
		 */
		private class BrowserFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();
				ArrayList<FihFile> mOriginalValues = null;
				if (mOriginalValues == null) {
					synchronized (mLock) {
						mOriginalValues = new ArrayList<FihFile>(strList);
						strList.clear();
					}
				}

				// An empty or null prefix returns a copy of every snapshot entry.
				if (prefix == null || prefix.length() == 0) {
					synchronized (mLock) {
						ArrayList<FihFile> list = new ArrayList<FihFile>(
								mOriginalValues);
						mOriginalValues.clear();
						results.values = list;
						results.count = list.size();
					}
				} else {
					// Keeps names whose lowercased form starts with the prefix. For example, "cl"
					// keeps "Clip.mp4" but not "MyClip.mp4".
					String prefixString = prefix.toString().toLowerCase(
							Locale.US);

					ArrayList<FihFile> values = mOriginalValues;
					final int count = values.size();
					newValues = new ArrayList<FihFile>();

					for (int i = 0; i < count; i++) {
						final String value = values.get(i).mName;
						final String valueText = value.toString().toLowerCase(
								Locale.US);

						// First match against the whole, non-splitted value
						if (valueText.startsWith(prefixString)) {
							newValues.add(values.get(i));
						}
					}
					values.clear();
					results.values = newValues;
					results.count = newValues.size();
				}

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				// Runs on the UI thread. From here on, row lookups and removals act on the
				// filtered list instead of strList.
				objects = (List<FihFile>) results.values;
				getCount();

				// Invalidates the list view when no rows remain, and only notifies a change
				// otherwise.
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}

	}

	/**
	 * The dialog works on the current spinner item and reports completion through
	 * mUpdateFileListHandler.
	 */
	private void doDelete(ArrayList<String> selList) {
		DeleteDialog delete = new DeleteDialog();
		SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
		delete.addFileListDeleteDialog(this, item, selList, mFileOperator,
				mUpdateFileListHandler);
	}

	private void doDeleteLocal(int position) {
		FihFile fihFile = adapter.getItemInPosition(position);
		File selFile = new File(fihFile.mPath);
		if (!selFile.exists()) {
			Toast.makeText(this, R.string.fih_file_browser_error_file_not_exists_txt,
					Toast.LENGTH_SHORT).show();
		}
		// Pending paths accumulate until mUpdateFileListHandler clears them, so the dialog
		// receives every path queued since the last message.
		mDelList.add(position);
		mCheckItemPathList.add(selFile.getAbsolutePath());
		doDelete(mCheckItemPathList);
	}

	// Handler For Update File list Proc...
	@SuppressLint("HandlerLeak")
	private Handler mUpdateFileListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            // Cleared before dispatch, so any message, not only delete-finish, drops the pending
            // paths.
            mCheckItemPathList.clear();
			switch (msg.what) {
			case Constants.FRAGMENT_MSG_DELETE_FINISH:
				resetAdapterAfterDelete();
				break;

			default:
				break;
			}
		}
	};

	private void resetAdapterAfterDelete() {
		SpinnerList.getCurrentSpinnerItem();

		if (mDelList == null || mDelList.isEmpty()) {
			// do nothing
		} else {
			// remove from the highest position down so lower positions stay valid
			Collections.sort(mDelList, comparator);
			// Queued positions 2 and 5 are handled as 5, then 2.
			if (adapter != null) {
				for (int pos : mDelList) {
					if (adapter.getCount() > pos) {
						FihFile item = adapter.getItem(pos);
						File temp = new File(item.mPath);
						// Only rows whose file is really gone are removed, so a cancelled or
						// failed delete leaves its row in place.
						if (!temp.exists()) {
							adapter.removeItemInPosition(pos);
						}
					}
				}
			}
			mDelList.clear();
		}
		adapter.notifyDataSetChanged();
        // The title is recounted from the adapter's remaining rows.
        formatActionbarTitle(adapter.getCount(), keyword);
	}

	/**
	 * save paths of the files being checked.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keeps the pending-delete paths across activity recreation; onCreate reads them back
		// under the same key.
		outState.putStringArrayList(SAVED_CHECKID_KEY, mCheckItemPathList);
	}

	/**
	 * Replaces the contents rather than appending; a null list leaves it empty.
	 */
	private void addList2CheckedList(ArrayList<String> checkList) {
		synchronized (mCheckItemPathList) {
			mCheckItemPathList.clear();
			if (checkList != null) {
				mCheckItemPathList.addAll(checkList);
			}
		}
	}

	/**
	 * Returns the live list, not a copy; onActivityResult clones it before use.
	 */
	public ArrayList<String> getSelectedFileList() {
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
			if (resultCode == Activity.RESULT_OK) {
				// The tree URI is accepted only when its path ends with ":" and does not contain
				// "primary". It is then saved, permission is taken, and the delete is retried;
				// otherwise the picker dialog is shown again.
				Uri treeUri = data.getData();
				if (":".equals(treeUri.getPath().substring(treeUri.getPath().length() - 1))
						&& !treeUri.getPath().contains("primary")) {
					Utils.setOTGUriPreferences(this, treeUri.toString());

					FileOperator.getOTGPermission(this, SpinnerList.getCurrentSpinnerItem().root);
					// Cloned so the list given to the dialog does not depend on the later clear()
					// in mUpdateFileListHandler.
					ArrayList<String> selList = (ArrayList<String>) getSelectedFileList().clone();
					doDelete(selList);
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

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// The homeback view acts as the Back key.
		case R.id.homeback:
			super.onBackPressed();
			break;
		default:
			break;
		}
	}

	private QueryHandler mQueryHandler;

	public void startQuery(String key) {
		// Reusing one token lets cancelOperation drop an earlier query still pending before the
		// new one starts.
		int QUERY_TOKEN = 99;
		String where = MediaStore.Video.VideoColumns.DISPLAY_NAME + " LIKE ?";
		// The key is bound as an argument with wildcards on both sides. It matches anywhere in the
		// name, so "holiday" matches "my_holiday_01.mp4", and any % or _ inside the key still acts
		// as a wildcard.
		String[] whereArgs = new String[] { "%" + key + "%" };
		String strDateOrder = MediaStore.Video.VideoColumns.DATE_MODIFIED
				+ " DESC";
		mQueryHandler.cancelOperation(QUERY_TOKEN);
		isStop = false;
		// Column 0 is the display name and column 1 the file path; onQueryComplete reads them by
		// these indexes. Rows arrive newest-modified first.
		mQueryHandler.startQuery(
				QUERY_TOKEN,
				null,
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.VideoColumns.DISPLAY_NAME,
						MediaStore.Video.VideoColumns.DATA, }, where, whereArgs,
				strDateOrder);
	}

	/**
	 * AsyncQueryHandler runs the query on a worker thread and delivers onQueryComplete on the
	 * thread that created the handler, here the main thread.
	 */
	private final class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(Context context) {
			super(context.getContentResolver());
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

			if (isStop) {
				if (cursor != null) {
					cursor.close();
				}
				return;
			}
			if (cursor == null) {
				return;
			}

			Log.d(TAG, "onQueryComplete count = " + cursor.getCount());

			int rows_num = cursor.getCount();
			if (rows_num != 0) {
				cursor.moveToFirst();

				// Only the first 10 rows are logged. Every row's path is wrapped in a FihFile and
				// appended to strList in query order.
				for (int i = 0; i < rows_num; i++) {
					if (i < 10)
						Log.d(TAG,
								" NAME: " + cursor.getString(0) + " DATA: "
										+ cursor.getString(1));
					strList.add(new FihFile(new File(cursor.getString(1))));
					cursor.moveToNext();
				}
			}
			cursor.close();
			// Any queued ADDRESULT is dropped so the adapter is rebuilt only once. STOP_SEARCH is
			// queued before ADDRESULT, so the search is marked stopped before results appear.
			sendResultHandler.removeMessages(ADDRESULT);
			sendResultHandler.sendMessage(sendResultHandler
					.obtainMessage(STOP_SEARCH));
			sendResultHandler.sendMessage(sendResultHandler
					.obtainMessage(ADDRESULT));
		}
	}
}
