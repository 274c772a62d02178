/*
 * Abstract file-picker fragment that shows one adapter in either a ListView or a GridView, plus a
 * horizontal breadcrumb bar of path tabs. Subclasses supply onPathChanged, onListItemClick and
 * onBackPressed, and item clicks from both views go to onListItemClick. setPath swaps the storage
 * root of an absolute path for a display label before TabManager splits it into tabs; tapping an
 * earlier tab rebuilds a shorter path and passes it through showDirectoryContent, which prefixes
 * the current storage root and calls onPathChanged. SetImageBitmapThread builds thumbnails for a
 * file list off the main thread, using the application's bitmap cache, and a shared task ID lets a
 * newer task stop an older one.
 */
package com.melrolia.filemanager.selectfile;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Files.FileColumns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.melrolia.filemanager.data.SelectFileSpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.lanclient.LanDeviceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ListFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "ListGridSwitchFragment";
	private static final boolean DEBUG = true;
	/**
	 * Milliseconds addTab waits before scrolling the navigation bar fully to the right.
	 */
	private static final long NAV_BAR_AUTO_SCROLL_DELAY = 100;
	private static final int TAB_TEXT_LENGTH = 11;

	protected GridView mGridView;
	protected ListView mListView;

	public enum ListGridEnum {
		LIST, GRID
	}

	private ListAdapter mListAdapter;

	protected HorizontalScrollView mNavigationBar = null;
	protected TabManager mTabManager = null;
	/**
	 * ID of the newest thumbnail task created with isneedstop; volatile because worker threads
	 * compare against it while the main thread may overwrite it.
	 */
	private volatile long mGlobalTaskID = 0;

	/**
	 * Picks the view by mListGridMode alone, so after setViewMode it can return the view that is
	 * currently hidden.
	 */
	public AbsListView getMyView() {
		return ((mListGridMode == ListGridEnum.LIST) ? (AbsListView) mListView
				: (AbsListView) mGridView);
	}

	/**
	 * SetImageBitmapThread keeps loading only while this stays 0.
	 */
	private volatile int m_iMyViewState = 0;

	public int getMyViewState() {
		return m_iMyViewState;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.selectfile_list, container, false);

			
		mNavigationBar = (HorizontalScrollView) v
				.findViewById(R.id.selectfile_navigation_bar);
		// TabManager exists only when the layout provides the navigation bar; onClick and setPath
		// use it without a null check.
		if (mNavigationBar != null) {
			mNavigationBar.setVerticalScrollBarEnabled(false);
			mNavigationBar.setHorizontalScrollBarEnabled(false);
			mTabManager = new TabManager(mNavigationBar);
		}
				
		mListView = (ListView) v.findViewById(R.id.selectfile_list_view);
		// Both views share the progress view as their empty view, so it shows while the adapter
		// has no rows.
		mListView.setEmptyView(v.findViewById(R.id.selectfile_progress));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				onListItemClick(view, position, id);
			}

		});

		mGridView = (GridView) v.findViewById(R.id.selectfile_grid_view);
		mGridView.setEmptyView(v.findViewById(R.id.selectfile_progress));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				onListItemClick(view, position, id);
			}

		});
		
		// mListGridMode is already LIST from its field initializer, so this call changes nothing
		// here; which view shows at first comes from the layout.
		setListGridMode(ListGridEnum.LIST);
		((TextView) v.findViewById(R.id.selectfile_no_sdcard))
				.setText(R.string.fih_file_browser_no_folders_txt);

		return v;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registered on both views so long-press context menus work in either mode.
		registerForContextMenu(mListView);
		registerForContextMenu(mGridView);
	}

	private ListGridEnum mListGridMode = ListGridEnum.LIST;

	/**
	 * Receives an absolute path built by showDirectoryContent.
	 */
	public abstract void onPathChanged(String path);

	/**
	 * Joins the current storage root and a root-relative path with exactly one separator; for
	 * example root "/storage/sdcard0" with either "/DCIM" or "DCIM" gives "/storage/sdcard0/DCIM",
	 * and an empty path gives the root with a trailing separator. Only one leading separator is
	 * stripped.
	 */
	public void showDirectoryContent(final String path) {
		SpinnerListItem root = SelectFileSpinnerList.getCurrentSpinnerItem();
		String perfect_root = root.root.endsWith(File.separator) ? root.root
				: root.root + File.separator;
		String path_remove_leading_slash = path.startsWith(File.separator) ? path
				.substring(1) : path;
		onPathChanged(perfect_root + path_remove_leading_slash);
	}

	public abstract void onListItemClick(View v, int position, long id);

	public abstract boolean onBackPressed();

	/**
	 * Routes a click to onBackPressed and ignores its boolean result.
	 */
	public View.OnClickListener mBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		};
	};

	@Override
	public void onClick(View view) {
        if (DEBUG) LogTool.e(TAG, "onClick");
		// A tab's view ID is its index, assigned in addTab.
		int tabId = view.getId();
		mTabManager.updateNavigationBar(tabId);
	}

	/**
	 * Attaches the adapter only to the view for the current mode; the other view receives it from
	 * getAdapter when setListGridMode switches.
	 */
	public void setAdapter(ListAdapter adapter) {
		this.mListAdapter = adapter;
		switch (mListGridMode) {
		case LIST:
			mListView.setAdapter(adapter);
			break;
		case GRID:
			mGridView.setAdapter(adapter);
		}
	}

	public ListAdapter getAdapter() {
		return mListAdapter;
	}

	public void setPosition(int position) {
		if (getMyView() != null)
			getMyView().setSelection(position);
	}

	/**
	 * Turns an absolute path into a display path by swapping the storage root for a label, then
	 * rebuilds the tabs. For local storage, a removable volume gets the OTG label when its root or
	 * description mentions usb in any case, or the description contains the framework OTG string,
	 * and the sdcard label otherwise; for example removable root "/storage/sdcard1" and path
	 * "/storage/sdcard1/Music" become the sdcard label followed by "/Music".
	 */
	public void setPath(String _path, int devPath) {
        if (DEBUG) LogTool.d(TAG, "tabmanager setPath >>>" + _path);
        
        if (SelectFileSpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL) {
            SpinnerListItem currentSL = SelectFileSpinnerList.getCurrentSpinnerItem();
            if (currentSL.isRemovable) {
            	if(((currentSL.root != null) && currentSL.root.toLowerCase().contains("usb")) 
            			|| ((currentSL.description != null) &&(currentSL.description.contains(FileManagerApp.mFrameworkOTGstr)
            					|| currentSL.description.toLowerCase().contains("usb")))){
            		 mTabManager.refreshTab(_path.replaceFirst(currentSL.root,getString(R.string.mainpage_OTG_storage)), devPath);
            	}else{
            		mTabManager.refreshTab(_path.replaceFirst(currentSL.root,getString(R.string.mainpage_sdcard_storage)), devPath);
            	}
            } else {
                mTabManager.refreshTab(_path.replaceFirst(currentSL.root,getString(R.string.mainpage_phone_storage)), devPath);
            }
        } else {
            SpinnerListItem currentSL = SelectFileSpinnerList.getCurrentSpinnerItem();
            // For the LAN disk root the description is prepended to the path rather than replacing
            // anything.
            if(currentSL.root.equals(LanDeviceUtil.LAN_DISK_ROOT_PATH)) {
                mTabManager.refreshTab(currentSL.description + _path, devPath);
            } else {
                // quote and quoteReplacement make the root match, and the description be inserted,
                // as literal text even if they contain regex or $ characters.
                mTabManager.refreshTab(_path.replaceFirst(Pattern.quote(currentSL.root), Matcher.quoteReplacement(currentSL.description)), devPath);
            }
        }
	}

	protected class TabManager {
		/**
		 * Names of non-top tabs in display order; its size before each add becomes the next tab's
		 * ID.
		 */
		private final List<String> mTabNameList = new ArrayList<String>();

		protected LinearLayout mTabsHolder = null;
		private String mCurFilePath = null;
		public TabManager(ViewGroup parent) {
			Activity ac = getActivity();
			mTabsHolder = (LinearLayout) parent
					.findViewById(R.id.selectfile_tabs_holder);
                    
		}

		/**
		 * Discards every tab and rebuilds them from the path split on the separator; for example
		 * "Phone/DCIM/Camera" gives tabs "Phone", "DCIM", "Camera" with IDs 0, 1, 2. String.split
		 * drops trailing empty pieces, so a trailing separator adds no empty tab.
		 */
		public void refreshTab(String initFileInfo,int devPath) {
			int viewCount = mTabsHolder.getChildCount();
			mTabsHolder.removeViews(0, viewCount);
			mTabNameList.clear();
			
			mCurFilePath = initFileInfo;
			if (mCurFilePath != null) {
				String tempPath = mCurFilePath;
				boolean tempFlag = false;
				String[] str1 = tempPath.split(File.separator);
				for (String tab : str1) {
					
					// tempFlag is never true in this loop, so every tab uses the non-top style.
					// The title is set on each pass, so it ends up as the last segment; the host
					// activity must be a SelectFileActivity or the cast throws.
					addTab(tab,tempFlag);
					tempFlag = false;
					((SelectFileActivity) getActivity()).setTitleText(tab);					
				}
			}

		}

		/**
		 * A top tab is bold, disabled, has no trailing slash and is not recorded in mTabNameList;
		 * other tabs show the name padded and followed by " /".
		 */
		protected void addTab(String text, boolean istop) {
			TextView pathtext = new TextView(getActivity());
			// getDimension returns pixels, which is why the size is applied with COMPLEX_UNIT_PX
			// below.
			int textSize = (int) getResources().getDimension(
					R.dimen.addressbar_text_size);
			if (istop) {
				pathtext.setTypeface(null, Typeface.BOLD);
				pathtext.setEnabled(false);
			}
			pathtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			// Clears any transformation such as all-caps so folder names show exactly as written.
			pathtext.setTransformationMethod(null);
			if (istop)
				pathtext.setText(text);
			else
				pathtext.setText(" "+text+"  /");
			pathtext.setGravity(Gravity.CENTER);
			pathtext.setTextColor(getResources().getColor(R.color.fih_select_path_btn_color));
			ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(margin);
			pathtext.setLayoutParams(mlp);
			pathtext.setOnClickListener(ListFragment.this);
			// IDs taken from the list size keep each tab's ID equal to its index, which
			// updateNavigationBar relies on.
			pathtext.setId(mTabNameList.size());
			mTabsHolder.addView(pathtext);
			if (istop == false) {
				mTabNameList.add(text);
			}

			// Each added tab posts its own scroll, so after a rebuild the bar rests on its
			// rightmost, deepest tab.
			mNavigationBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					mNavigationBar.fullScroll(View.FOCUS_RIGHT);
				}
			}, NAV_BAR_AUTO_SCROLL_DELAY);
		}

		/**
		 * Tapping the last tab, which is the current folder, does nothing. Otherwise the path is
		 * rebuilt from segments 1 through tabId, skipping segment 0, the storage label; for
		 * example "Phone/DCIM/Camera/Raw" with tabId 1 becomes "/DCIM", and tabId 0 becomes "",
		 * which showDirectoryContent turns into the root itself.
		 */
		protected void updateNavigationBar(int tabId) {
			if (tabId < mTabNameList.size() - 1) {
				String[] str0 = mCurFilePath.split(File.separator);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i <= tabId; i++) {
					if (i != 0) {
						sb.append(File.separator);
						sb.append(str0[i]);
					}
				}
				mCurFilePath = sb.toString();
				showDirectoryContent(mCurFilePath);
			}
		}

	}

	/**
	 * Does nothing when the mode is unchanged. Otherwise it hides the old view and detaches its
	 * adapter, then shows the new view and attaches the stored adapter, so only one view ever
	 * holds the adapter.
	 */
	public void setListGridMode(ListGridEnum mode) {
		if (mode != mListGridMode) {
			mListGridMode = mode;
			if (mListGridMode == ListGridEnum.LIST) {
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
                // Reached only when mode is null; the null has already been stored in
                // mListGridMode.
                LogTool.e(TAG, "Invald mode.");
			}
		}
	}

	public ListGridEnum getListGridMode() {
		return mListGridMode;
	}

	/**
	 * Unlike setListGridMode, this changes only the field: visibility and adapters stay as they
	 * are, while getMyView and later setAdapter calls follow the new mode.
	 */
	public void setViewMode(ListGridEnum mode) {
		mListGridMode = mode;
	}

	/**
	 * Produces thumbnails for a list of files on a background thread and places each one in the
	 * visible row whose tag equals that file's path.
	 */
	public class SetImageBitmapThread extends AsyncTask<Void, Integer, Void> {
		private Context mContext;
		private ArrayList<FihFile> mFileArray;
		private Bitmap[] mBitmapArray;
		FileManagerApp mAP;
		private long myTaskID;
		private boolean mIsNeedStop;

		public SetImageBitmapThread(Context context,
				ArrayList<FihFile> files, boolean isneedstop) {

			mContext = context;
			mFileArray = files;
			// Sized to the file list so each bitmap sits at its file's index.
			mBitmapArray = new Bitmap[mFileArray.size()];
			mAP = (FileManagerApp) getActivity().getApplication();
			mIsNeedStop = isneedstop;
			// A task created with isneedstop stamps itself with the current time and makes that
			// the global ID; any later such task overwrites it, which makes this one leave its
			// loop.
			if (mIsNeedStop) {
				myTaskID = System.currentTimeMillis();
				mGlobalTaskID = myTaskID;
			}

		}

		@Override
		protected Void doInBackground(Void... params) {
			// The loop ends at the end of the list, as soon as the view state is nonzero, or when
			// a newer stoppable task has started.
			for (int index = 0; (index < mFileArray.size())
					&& (m_iMyViewState == 0); index++) {
				if (mIsNeedStop && mGlobalTaskID != myTaskID)
					break;
				FihFile fihfile = mFileArray.get(index);

				// Local files no longer on disk are skipped without publishing progress; cloud
				// files are not checked on disk.
				if ((fihfile.mIsCloudFile == false) && !(new File(fihfile.mPath).exists()))
					continue;

				Bitmap bitmapTemp = null;
				// The cache is keyed by path, modification time and size, so a file changed since
				// caching misses the cache.
				bitmapTemp = mAP.getBitmapFromCache(fihfile.mCustFileColumns.mPath,
						fihfile.mModified, fihfile.mSize);
				if (bitmapTemp != null) {
					mBitmapArray[index] = bitmapTemp;
				} else {
					bitmapTemp = null;
					// Cloud images and videos are only requested from the activity, with
					// getActivity null-checked because the fragment may have been detached;
					// continue skips caching and publishProgress for every cloud file.
					if (fihfile.mIsCloudFile) {
						if (fihfile.mCustFileColumns.mMIMEType
								.startsWith("image/")) {
							SelectFileActivity ap = (SelectFileActivity) getActivity();
							if (ap != null)
								ap.reqThumbnailFromCloud(fihfile.mAppID,
										fihfile.mID, fihfile.mPath);
						} else if (fihfile.mCustFileColumns.mMIMEType
								.startsWith("video/")) {
							SelectFileActivity ap = (SelectFileActivity) getActivity();
							if (ap != null)
								ap.reqThumbnailFromCloud(fihfile.mAppID,
										fihfile.mID, fihfile.mPath);
						}
						continue;
					}
					// Local files get an image thumbnail, a video thumbnail or an APK icon, chosen
					// by media type or MIME type; any other type leaves the slot null.
					if ((fihfile.mCustFileColumns.mMediaType == FileColumns.MEDIA_TYPE_IMAGE)
							|| (fihfile.mCustFileColumns.mMIMEType
									.startsWith("image/"))) {
						bitmapTemp = Utils.myCreateImageThumbnal(
								fihfile.mPath);
						if (bitmapTemp != null) {
							mBitmapArray[index] = bitmapTemp;
						}

					} else if ((fihfile.mCustFileColumns.mMediaType == FileColumns.MEDIA_TYPE_VIDEO)
							|| (fihfile.mCustFileColumns.mMIMEType
									.startsWith("video/"))) {
						bitmapTemp = Utils.myCreateVideoThumbnial(
								fihfile.mPath);
						if (bitmapTemp != null) {
							mBitmapArray[index] = bitmapTemp;
						}

					} else if (fihfile.mCustFileColumns.mMIMEType
							.equals("application/vnd.android.package-archive")) {
						bitmapTemp = Utils.getApkBitmap(mContext,
								fihfile.mPath);
						if (bitmapTemp != null) {
							mBitmapArray[index] = bitmapTemp;
						}
					}
					// Only newly built bitmaps are cached, since a cache hit is handled in the
					// branch above.
					if (bitmapTemp != null) {
						mAP.AddBitmap2Cache(fihfile.mCustFileColumns.mPath, bitmapTemp,
								fihfile.mModified, fihfile.mSize);
					}

				}
				// Published for each local file that reaches this point, even when no bitmap was
				// made; onProgressUpdate ignores null slots.
				publishProgress(index);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			super.onProgressUpdate(values);
			if (mBitmapArray[values[0]] != null) {
				// Only a row whose tag equals this file's path gets the icon; if no row in the
				// view carries that tag, the bitmap is simply not shown.
				View rootView = getMyView().findViewWithTag(
						mFileArray.get(values[0]).mCustFileColumns.mPath);
				if (rootView != null) {
					ImageView icon = (ImageView) rootView
							.findViewById(R.id.selectfile_icon);
					Drawable dr = new BitmapDrawable(
							mBitmapArray[values[0]]);
					icon.setImageDrawable(dr);
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			// Drops the arrays once the task ends so it no longer holds the file list or its
			// bitmaps; progress updates are delivered before onPostExecute, so none reads them
			// afterwards.
			mBitmapArray = null;
			mFileArray = null;
		}
	}
}
