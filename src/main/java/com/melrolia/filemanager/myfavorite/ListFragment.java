/*
 * Abstract fragment that shows one directory's files in either a list or a grid, with a horizontal
 * navigation bar of path tabs above them. setPath swaps the storage root for a display label and
 * has TabManager turn each path segment into a tab. Tapping a tab rebuilds a shorter path, and
 * showDirectoryContent prefixes it with the current storage root before passing it to the subclass
 * through onPathChanged. When either view stops scrolling, the visible non-folder media entries
 * that have no memory-cached thumbnail are loaded by SetImageBitmapThread. That task stops once
 * scrolling resumes or a newer task replaces it through the shared task id.
 */
package com.melrolia.filemanager.myfavorite;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.data.FavoriteSelectList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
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

public abstract class ListFragment extends Fragment implements View.OnClickListener 
{
	// Public constant
	public enum ListGridEnum {
		LIST,
		GRID;
	}
	// Private const
	private final static String TAG = "ListGridSwitchFragment";
	private final static boolean DEBUG = true;
	private final static int     TAB_TEXT_LENGTH = 11;
	/**
	 * Delay before the bar scrolls to its right end. addTab posts one such scroll per tab, so
	 * refreshing a path of three segments queues three scrolls.
	 */
	private final static long    NAV_BAR_AUTO_SCROLL_DELAY = 100;	/// ms
	// Member
	protected HorizontalScrollView mNavigationBar = null;
	protected TabManager 		   mTabManager 		= null;
	protected ListView 		 mListView;
	protected GridView 		 mGridView;	
	private ListAdapter 	 mListAdapter;
	
	/**
	 * Volatile because the scroll callback writes it on the UI thread while doInBackground reads
	 * it on a worker thread.
	 */
	private volatile int m_iMyViewState = OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * Id of the newest stoppable thumbnail task, set from the clock in the task constructor; an
	 * older task that sees a different value here stops.
	 */
	private volatile long mGlobalTaskID = 0;
	/**
	 * Picks which of the two views is shown, receives the adapter and is scanned for thumbnails.
	 */
	private ListGridEnum mListGridMode = ListGridEnum.LIST;

	/**
	 * One listener is shared by the list and the grid, so state changes from either view land in
	 * the same field.
	 */
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (DEBUG) LogTool.d(TAG, "onScrollStateChanged: [" + scrollState + "]");
			// The state is stored before any work, so a running thumbnail task sees the non-idle
			// state at its next item and returns.
			m_iMyViewState = scrollState;
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				ArrayList<FihFile> array = new ArrayList<FihFile>();
				
				AbsListView myView = getMyView();
				
				int iFirst = view.getFirstVisiblePosition();
				int iLast  = view.getLastVisiblePosition();
				// A negative position means there is no visible range to scan.
				if (iFirst < 0 || iLast < 0 ) {
					break;
				}
				if (DEBUG) LogTool.d(TAG, "OnScrollListener.SCROLL_STATE_IDLE FIRST:[" + 
						iFirst + "] Last: [" + iLast + "]");
				// Keeps getItem inside the adapter's count; items are read from getMyView() while
				// the positions come from the view that fired the event.
				if (iFirst < myView.getCount() && iLast < myView.getCount()) {
					// Orders the two positions into an inclusive range, e.g. first 5 and last 12
					// scan positions 5 to 12, eight items.
					int iMin, iMax;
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
					// Collect the visible files whose thumbnails are not cached yet
					for (int i = iMin; i <= iMax; ++i) {
						// The cast requires every adapter item to be a FihFile.
						FihFile file = (FihFile)myView.getAdapter().getItem(i);
						if (!file.mIsFolder) {
							// Cloud files are queued only for images. Local files are queued for
							// image or video media types or MIME types, and for APK packages,
							// matching the three branches in doInBackground.
							if (file.mIsCloudFile) {
								if ( file.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("image/")) {
									FileManagerApp ap = (FileManagerApp) getActivity().getApplication();
									// The cache key combines path, modification time and size, so
									// a file that changed since caching counts as missing.
									if (ap.getBitmapFromMemCache(file.mCustFileColumns.mPath, file.mModified, file.mSize) == null) {
										array.add(file);
									}
								}
							} else if ((file.mCustFileColumns.mMediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) ||
									(file.mCustFileColumns.mMediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) ||
									( file.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("image/") ) ||
									(file.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("video/")) ||
									(file.mCustFileColumns.mMIMEType.equals("application/vnd.android.package-archive")) ) {
								FileManagerApp ap = (FileManagerApp) getActivity().getApplication();
								if (ap.getBitmapFromMemCache(file.mCustFileColumns.mPath, file.mModified, file.mSize) == null) {
									array.add(file);
								}
							}
						}
					}
				}
				if (array.size() > 0) {
					// SERIAL_EXECUTOR runs one task at a time. The new task's constructor has
					// already replaced the global task id, so an older queued or running stoppable
					// task exits at its next check.
					new SetImageBitmapThread(getActivity(), array, true).executeOnExecutor(android.os.AsyncTask.SERIAL_EXECUTOR, (Void[])null);
				}
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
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
	
	/**
	 * Returns null until onCreateView has found the views.
	 */
	private AbsListView getMyView() {
		return mListGridMode == ListGridEnum.LIST ? mListView: mGridView;
	}
	
	public int getMyViewState() {
		return m_iMyViewState;
	}
	
	public View.OnClickListener mBackListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The boolean result of onBackPressed is ignored here.
			onBackPressed();
		}
	};

	/*
	 * Navigation bar manager. It keeps the path tabs and updates the navigation bar.
	 *
	 * 1. Update the navigation bar file list.
	 * 2. Set correct names for every items.
	 */
	protected class TabManager
	{
		/**
		 * A tab's index in this list equals the id given to its TextView, which onClick passes
		 * back to updateNavigationBar.
		 */
		private final List<String> mTabNameList = new ArrayList<String>();

		protected LinearLayout mTabsHolder = null;       /* Tabs holder for all tabs */
		/**
		 * Path as passed to refreshTab, with the storage root already replaced by its label;
		 * updateNavigationBar splits it again.
		 */
		private String mCurFilePath = null;

		/*-----------------------------------
		 *  Constructor
		 */
		public TabManager(ViewGroup parent)
		{
			mTabsHolder = (LinearLayout)parent.findViewById(R.id.selectfile_tabs_holder);
		}

		/**-----------------------------------
		 *  Add '>' sign between every tab.
		 */
		private void addSeparatorSign()
		{
            View iv = new View(getActivity()); 
            iv.setBackgroundResource(R.drawable.more);  
            iv.setPadding(Utils.dip2px(getActivity(), 16), 0, Utils.dip2px(getActivity(), 16), 0);
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(new ViewGroup.MarginLayoutParams(Utils.dip2px(getActivity(), 24), Utils.dip2px(getActivity(), 24)));
            iv.setLayoutParams(mlp);
            mTabsHolder.addView(iv);    
		}
		
		/*-----------------------------------
		 *  Clear all the tabs in navigation bar and reload them from the given path.
		 */
		public void refreshTab(String initFileInfo)
		{
			// Removes the tab TextViews and their separators together.
			int count = mTabsHolder.getChildCount(); //remove all tabs
			mTabsHolder.removeViews(0, count);
			mTabNameList.clear();

			mCurFilePath = initFileInfo;

			if (mCurFilePath != null)
			{
				String path = mCurFilePath;
				String result[];
				// A leading separator yields an empty first tab, and trailing empty segments are
				// dropped, e.g. "Phone/DCIM/Camera" gives three tabs and "a/b/" gives two.
				result = path.split(File.separator);
				for (String s : result)
				{
					addTab(s);
				}
			}

		}

		/*-----------------------------------
		 * Add a new tab to the navigation bar
		 * @param text  The text will be displayed on the navigation bar tab
		 */
		protected void addTab(String text)
		{
			TextView pathtext = new TextView(getActivity());

			pathtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)getResources().getDimension(R.dimen.addressbar_text_size));
			pathtext.setTransformationMethod(null);
			pathtext.setText(text);
			pathtext.setGravity(Gravity.CENTER);
			pathtext.setTextColor(getResources().getColor(R.color.fih_select_path_btn_color));

			// the layout of the text.
			LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

			pathtext.setLayoutParams(mlp);
			pathtext.setOnClickListener(ListFragment.this); /* Bind the click listener of navigation bar tab */
			// Ids run from 0 in the order tabs are added.
			pathtext.setId(mTabNameList.size());

			mTabsHolder.addView(pathtext);

			// Every tab, the last one included, is followed by a separator.
			addSeparatorSign();

			mTabNameList.add(text);

			// Scroll the navigation bar to the far right.
			mNavigationBar.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mNavigationBar.fullScroll(View.FOCUS_RIGHT);
					
				}
			}, NAV_BAR_AUTO_SCROLL_DELAY);
		}


		/*-----------------------------------
		 * Update navigation bar tabs, and called when user click the tab
		 * @param id The TextView id which been clicked.
		 */
		protected void updateNavigationBar(int id)
		{
			StringBuilder sb;
			int i;

			// The last tab is the current directory. Ids at or past it change nothing.
			if (id < mTabNameList.size() - 1)  //If the user press the last tab, ignore.
			{
				String result[];
				result = mCurFilePath.split(File.separator);

				sb = new StringBuilder();

				// Index 0 is the root label, so it is skipped and the rebuilt path is relative to
				// the root. For "Phone/DCIM/Camera", id 1 gives "/DCIM" and id 0 gives an empty
				// string.
				for (i = 0; i <= id; i++)
				{
					if( i != 0)
					{
						sb.append(File.separator);
						sb.append(result[i]);
					}
				}
				
				// Only the stored path changes here; the tab views are left as they are.
				mCurFilePath = sb.toString();

				showDirectoryContent(mCurFilePath);
			}


		}

		
	}

	/**
	 * Called from mBackListener.
	 */
	public abstract boolean onBackPressed();
	
	/**
	 * Called for taps in whichever of the list or grid is shown.
	 */
	public abstract void onListItemClick(final View v, final int position, final long id);
	
	/**
	 * Receives the absolute path that showDirectoryContent built from the storage root and the tab
	 * path.
	 */
	public abstract void onPathChanged(String pathafterchange);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.selectfile_list, container, false);
		mNavigationBar = (HorizontalScrollView) view.findViewById(R.id.selectfile_navigation_bar);
		// The layout may lack the navigation bar, and in that case mTabManager stays null.
		if (mNavigationBar != null){
			mNavigationBar.setVerticalScrollBarEnabled(false);
			mNavigationBar.setHorizontalScrollBarEnabled(false);
			mTabManager = new TabManager(mNavigationBar);
		}
		mListView	= (ListView) 	view.findViewById(R.id.selectfile_list_view);
		// Both views share the progress view as their empty view, so it shows while the adapter
		// has no items.
		mListView.setEmptyView(view.findViewById(R.id.selectfile_progress));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ListFragment.this.onListItemClick(view, position, id);
			}
		});

		mGridView		= (GridView) 	view.findViewById(R.id.selectfile_grid_view);
		mGridView.setEmptyView(view.findViewById(R.id.selectfile_progress));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ListFragment.this.onListItemClick(view, position, id);
				
			}
		});
		// mListGridMode starts as LIST, so this call returns at once unless setViewMode changed
		// the mode earlier.
		setListGridMode(ListGridEnum.LIST);
		mListView.setOnScrollListener(onScrollListener);
		mGridView.setOnScrollListener(onScrollListener);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both views are registered because either one may be the one shown.
		registerForContextMenu(mListView);
		registerForContextMenu(mGridView);
	}
	
	
	
	/*-----------------------------------
	 * Show directory content
	 * @param path Path to show
	 */
	public void showDirectoryContent(String path)
	{
		// Joins root and path with exactly one separator, e.g. root "/sdcard" and path "/DCIM"
		// give "/sdcard/DCIM", and an empty path gives "/sdcard/".
		SpinnerListItem item = FavoriteSelectList.getCurrentSpinnerItem();
		String _root;
		if (item.root.endsWith(File.separator)) {
			_root = item.root;
		} else {
			_root = item.root + File.separator;
		}
		String _path;
		if (path.startsWith(File.separator)) {
			_path = path.substring(1);
		} else {
			_path = path;
		}
		onPathChanged(_root + _path);
	}

	@Override
	public void onClick(View v) {
		if (DEBUG)
			LogTool.e(TAG, "onClick");

		// The id is the tab index assigned in addTab.
		int id = v.getId();
		mTabManager.updateNavigationBar(id);
	}
	
	public void setAdapter(ListAdapter adapter) {
		// The adapter is kept so setListGridMode can move it to the other view; only the view now
		// shown receives it here.
		mListAdapter = adapter;
		switch (mListGridMode) {
		case LIST:
			mListView.setAdapter(adapter);
			break;
		case GRID:
			mGridView.setAdapter(adapter);
			break;
		default:
			break;
		}
	}
	
	public ListAdapter getAdapter() {
		return mListAdapter;
	}
	
	public void setPosition(int position) {
		if (getMyView() != null) {
			getMyView().setSelection(position);
		}
	}
	
	public void setPath(String path) {
		if (DEBUG)
			LogTool.d(TAG, "tabmanager setPath >>>" + path);
		// Replaces the first match of the storage root with a display label, so the first tab
		// reads as the storage name; for local storage the root is taken as a regular expression.
		if (FavoriteSelectList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL) {
			SpinnerListItem item = FavoriteSelectList.getCurrentSpinnerItem();
			if (item.isRemovable) {
				// Removable storage is labelled as OTG when the root contains "usb" or the
				// description contains the framework OTG string or "usb"; otherwise it is labelled
				// as an SD card.
				if((item.root != null) && item.root.toLowerCase().contains("usb") 
		            || ((item.description != null 
		        	&& (item.description.contains(FileManagerApp.mFrameworkOTGstr)
		                || item.description.toLowerCase().contains("usb"))))){
					mTabManager.refreshTab(path.replaceFirst(item.root, getString(R.string.mainpage_OTG_storage)));
		        }else{
					mTabManager.refreshTab(path.replaceFirst(item.root, getString(R.string.mainpage_sdcard_storage)));
		        }
			} else {
				mTabManager.refreshTab(path.replaceFirst(item.root, getString(R.string.mainpage_phone_storage)));
			}
		} else {
			SpinnerListItem item = FavoriteSelectList.getCurrentSpinnerItem();
			// The LAN disk root prepends the description instead of replacing the root.
			if (item.root.equals(LanDeviceUtil.LAN_DISK_ROOT_PATH)) {
				mTabManager.refreshTab(item.description + path);
			} else {
				// Quoting makes both the root and the description match literally, unlike the
				// local branch.
				mTabManager.refreshTab(path.replaceFirst(Pattern.quote(item.root), Matcher.quoteReplacement(item.description)));
			}
		}
	}
	
	public void setListGridMode(ListGridEnum mode) {
		// The same mode returns early. Otherwise the hidden view loses its adapter and the shown
		// view gets the stored one.
		if (mode == mListGridMode) return;
		mListGridMode = mode;
		
		if ( mListGridMode == ListGridEnum.LIST) {
			mGridView.setVisibility(View.GONE);
			mGridView.setAdapter(null);
			
			mListView.setVisibility(View.VISIBLE);
			mListView.setAdapter(getAdapter());
		} else if (mListGridMode == ListGridEnum.GRID) {
			mListView.setVisibility(View.GONE);
			mListView.setAdapter(null);
			
			mGridView.setVisibility(View.VISIBLE);
			mGridView.setAdapter(getAdapter());
		} else {
			LogTool.e(TAG, "Invald mode.");
		}
	}
	
	public ListGridEnum getListGridMode() {
		return mListGridMode;
	}
	
	public void setViewMode(ListGridEnum mode) {
		// Sets the field without touching visibility or adapters; a later setListGridMode with a
		// different mode performs the swap.
		mListGridMode = mode;
	}

	
	public void updateThumbnail(String path, Bitmap mBitmap) {
		if (path == null || mBitmap == null) {
			return;
		}
		AbsListView absListView = getMyView();
		// Updates only while idle, and only the row whose tag equals the path.
		if (absListView != null && getMyViewState() == OnScrollListener.SCROLL_STATE_IDLE) {
				View view = absListView.findViewWithTag(path);
				if (view != null) {
					ImageView imgView = (ImageView)view.findViewById(R.id.selectfile_icon);
					imgView.setImageDrawable(new BitmapDrawable(mBitmap));
				}
				
		}
	}
	
	/**
	 * Loads thumbnails on a worker thread and pushes each one onto its row as soon as it is ready.
	 */
	public class SetImageBitmapThread extends AsyncTask<Void,Integer,Void>{
        private ArrayList<FihFile> mFileArray;
        private Context mContext;
        private long  myTaskID;
        /**
         * Parallel to mFileArray; filled in doInBackground and read in onProgressUpdate.
         */
        private Bitmap[] mBitmapArray;
        FileManagerApp mAP;
        /**
         * Only stoppable tasks take a task id; the others keep myTaskID at zero and ignore the
         * global id.
         */
        private boolean  mIsNeedStop;

        public SetImageBitmapThread(Context context, ArrayList<FihFile> array,  boolean isNeedStop){
           mContext = context;
           mFileArray = array;
           mBitmapArray = new Bitmap[mFileArray.size()];
           mAP = (FileManagerApp)getActivity().getApplication();
           mIsNeedStop = isNeedStop;
           if (mIsNeedStop ) {
        	   myTaskID = System.currentTimeMillis();
        	   mGlobalTaskID = myTaskID;
        	   
           }
        }

        @Override
        protected Void doInBackground(Void... params) {
			// The checks run before each item, so a thumbnail already being built still finishes.
			for (int i = 0; i < mFileArray.size(); i++) {
	            // Stop when scrolling resumes or a newer task has started
	            if (m_iMyViewState != OnScrollListener.SCROLL_STATE_IDLE)
	            	return null;
	            if (mIsNeedStop && mGlobalTaskID != myTaskID) {
	            	return null;
	            }
	            FihFile file = mFileArray.get(i);
				// Cloud files are only read from the cache, never generated.
				if (file.mIsCloudFile) {
					Bitmap b = mAP.getBitmapFromCache(file.mCustFileColumns.mPath,
							file.mModified, file.mSize);
					if (b != null) {
						mBitmapArray[i] = b;
					}
					publishProgress(i);
				} else {
					Bitmap tmpBitmap = null;
					final File f = new File(file.mPath);
					// A local file that no longer exists is skipped without a progress update.
					if (f.exists()) {
						Bitmap b = mAP.getBitmapFromCache(file.mCustFileColumns.mPath,
								file.mModified, file.mSize);
						if (b != null) {
							mBitmapArray[i] = b;
						} else {
							if (file.mCustFileColumns.mMediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ||
									file.mCustFileColumns.mMIMEType.startsWith("image/")) {
								tmpBitmap = Utils.myCreateImageThumbnal(file.mPath);
								if (tmpBitmap != null) {
									mBitmapArray[i] = tmpBitmap;
								}
							} else if (file.mCustFileColumns.mMediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ||
								file.mCustFileColumns.mMIMEType.startsWith("video/")) {
								tmpBitmap = Utils.myCreateVideoThumbnial(file.mPath);
								if (tmpBitmap != null) {
									mBitmapArray[i] = tmpBitmap;
								}
							} else if (file.mCustFileColumns.mMIMEType.equals("application/vnd.android.package-archive")) {
								tmpBitmap = Utils.getApkBitmap(mContext, file.mPath);
								if (tmpBitmap != null) {
									mBitmapArray[i] = tmpBitmap;
								}
							} else {
								//other type, do not have thumbnail.
							}
							// Only newly generated thumbnails are added to the cache.
							if ( tmpBitmap != null) {
								mAP.AddBitmap2Cache(file.mCustFileColumns.mPath,tmpBitmap, file.mModified, file.mSize);
							}
						}
						publishProgress(i);
					}
				}
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The index comes from publishProgress; a null slot means no thumbnail was found or
            // made.
            if (mBitmapArray[values[0]] != null ) {
            	AbsListView absListView = getMyView();
					// The view is chosen when the update arrives, so after a mode switch the view
					// now shown is searched.
					View view = absListView.findViewWithTag(mFileArray.get(values[0]).mCustFileColumns.mPath);
					if (view != null) {
						ImageView imgView = (ImageView)view.findViewById(R.id.selectfile_icon);
						imgView.setImageDrawable(new BitmapDrawable(mBitmapArray[values[0]]));
					}
            	}
        }
        @Override
        protected void onPostExecute(Void result) {
           super.onPostExecute(result);
           // Drops the references to the files and bitmaps once the task has finished.
           mBitmapArray = null;
           mFileArray = null;
        }
	}
}
