/*
 * Shows a directory's entries in a ListView or GridView for the select-path screen, with a
 * horizontal bar of clickable path segments above them. Subclasses supply item clicks, path
 * changes and back handling. setPath turns a storage path into a display path by swapping the
 * storage root for a label, and TabManager splits that display path into tabs. A tab click
 * rebuilds a path and sends it through showDirectoryContent to onPathChanged. SetImageBitmapThread
 * loads thumbnails in the background and hands each finished index to the UI thread, which finds
 * the row view tagged with that file's path.
 */
package com.melrolia.filemanager.selectpath;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.melrolia.filemanager.data.SelectPathSpinnerList;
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
    /**
     * Produces one thumbnail per file, in file order; slot i of mBitmapArray belongs to item i of
     * mFileArray and stays null when nothing was made for it.
     */
    public class SetImageBitmapThread extends AsyncTask<Void, Integer, Void> {

        private Context mContext = null;
        private ArrayList<FihFile> mFileArray = null;
        private Bitmap[] mBitmapArray = null;
        FileManagerApp mAP = null;
        private boolean mIsNeedStop = false;
        private long myTaskID = 0;

        /**
         * Must be built while the fragment is attached, since it reaches the application through
         * getActivity(). Tasks built with isNeedStop false keep ID 0 and ignore mGlobalTaskID.
         */
        public SetImageBitmapThread(Context context, ArrayList<FihFile> fileArray, boolean isNeedStop) {
            mContext = context;
            mFileArray = fileArray;
            mBitmapArray = new Bitmap[mFileArray.size()];
            mAP = (FileManagerApp)getActivity().getApplication();
            mIsNeedStop = isNeedStop;
            if(mIsNeedStop) {
                // A newer stoppable task replaces this ID, which ends older ones
                myTaskID = System.currentTimeMillis();
                mGlobalTaskID = myTaskID;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs only while m_iMyViewState is 0, and for a stoppable task only while no newer
            // one has replaced the shared ID. Example: task A takes ID 1000, task B starts at 1005
            // and sets mGlobalTaskID to 1005, so A's next check fails (1005 != 1000) and A exits.
            for (int i = 0; i < mFileArray.size()
                    && m_iMyViewState == 0
                    && (!mIsNeedStop || mGlobalTaskID == myTaskID); i++) {
                    FihFile file = mFileArray.get(i);

                    // Local files missing from disk are skipped, and cloud files are not checked
                    // on disk. The cache lookup also takes modified time and size, so a file
                    // changed since it was cached does not get the stale bitmap.
                    if (file.mIsCloudFile
                            || (new File(file.mPath)).exists() == true) {
                        Bitmap bitmap = mAP.getBitmapFromCache(
                                file.mCustFileColumns.mPath, file.mModified, file.mSize);
                        if (bitmap != null) {
                            mBitmapArray[i] = bitmap;
                        } else {
                            Bitmap tmpBitmap = null;
                            // For cloud images and videos the activity is asked for the thumbnail,
                            // and nothing is published here. getActivity() is null once the
                            // fragment is detached, in which case no request is sent.
                            if (file.mIsCloudFile == true) {
                                if (file.mCustFileColumns.mMIMEType
                                        .startsWith("image/")) {
                                    SelectPathActivity ap = (SelectPathActivity) getActivity();
                                    if (ap != null) {
                                         ap.reqThumbnailFromCloud(
                                            file.mAppID, file.mID, file.mPath);
                                    }
                                } else if (file.mCustFileColumns.mMIMEType
                                        .startsWith("video/")) {
                                    SelectPathActivity ap = (SelectPathActivity) getActivity();
                                    if (ap != null) {
                                         ap.reqThumbnailFromCloud(
                                            file.mAppID, file.mID, file.mPath);
                                    }
                                }
                                // Cloud thumbnails arrive asynchronously; nothing to publish here
                                continue;
                            } else if ((file.mCustFileColumns.mMediaType == 1)
                                    || (file.mCustFileColumns.mMIMEType
                                            .startsWith("image/"))) {
                                // Media type 1 or an image/ MIME type is decoded as an image; the
                                // tests run in this order, so a file matching both image and video
                                // rules becomes an image thumbnail.
                                tmpBitmap = Utils.myCreateImageThumbnal(file.mPath);
                                if (tmpBitmap != null) {
                                    mBitmapArray[i] = tmpBitmap;
                                }
                            } else if ((file.mCustFileColumns.mMediaType == 3)
                                    || (file.mCustFileColumns.mMIMEType
                                            .startsWith("video/"))) {
                                // Media type 3 or a video/ MIME type gets a frame thumbnail.
                                tmpBitmap = Utils.myCreateVideoThumbnial(file.mPath);
                                if (tmpBitmap != null) {
                                    mBitmapArray[i] = tmpBitmap;
                                }
                            } else if (file.mCustFileColumns.mMIMEType
                                    .equals("application/vnd.android.package-archive")) {
                                // Package archives show their app icon as the thumbnail.
                                tmpBitmap = Utils.getApkBitmap(mContext, file.mPath);
                                if (tmpBitmap != null) {
                                    mBitmapArray[i] = tmpBitmap;
                                }
                            }
                            // Only newly built bitmaps are cached; a cache hit is not stored
                            // again.
                            if (tmpBitmap != null) {
                                mAP.AddBitmap2Cache(file.mCustFileColumns.mPath,
                                        tmpBitmap, file.mModified, file.mSize);
                            }
                        }
                        // Published even when no bitmap was made; onProgressUpdate ignores null
                        // slots.
                        publishProgress(i);
                    }
                }
            return null;
	
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread. Only a visible row whose tag equals the file's path is
            // updated, so rows scrolled away or reused for another file are left alone.
            if (mBitmapArray[values[0]] != null) {
                FihFile fihFile = mFileArray.get(values[0]);
                String path = fihFile.mCustFileColumns.mPath;
                if(getMyView() != null) {
                    View view = getMyView().findViewWithTag(path);
                    if (view != null) {
                        ImageView imageView = (ImageView) view.findViewById(R.id.selectfile_icon);
                        imageView.setImageDrawable(new BitmapDrawable(mBitmapArray[values[0]]));
                    }
                }
            }
            
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Drops the arrays so the finished task holds no bitmaps or file list.
            mBitmapArray = null;
            mFileArray = null;
        }
    }
    /**
     * Volatile because it is written when a stoppable task is built and read in another task's
     * background loop.
     */
    private volatile long mGlobalTaskID = 0;
    private static final String TAG = "ListGridSwitchFragment";

    /**
     * Delay in milliseconds before the bar scrolls to its right end, so the scroll runs after the
     * tabs just added are laid out.
     */
    private static final long NAV_BAR_AUTO_SCROLL_DELAY = 100L;
    private static final int TAB_TEXT_LENGTH = 11;

    /**
     * Turns on the path log in setPath.
     */
    private static final boolean DEBUG = true;
    
    private ListAdapter mListAdapter;
    
    protected HorizontalScrollView mNavigationBar = null;
    
    protected TabManager mTabManager = null;

    protected ListView mListView;
    
    protected GridView mGridView;
    /**
     * Background thumbnail loops keep going only while this is 0.
     */
    private volatile int m_iMyViewState = 0;

    public View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * The view for the current mode; thumbnail updates and setPosition act on it.
     */
    public AbsListView getMyView(){
    	if(mListGridMode == ListGridEnum.LIST)
    		return mListView;
    	else
    		return mGridView;
    }
    public int getMyViewState(){
    	return m_iMyViewState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // mTabManager is created only when the layout has a navigation bar.
        View view = inflater.inflate(R.layout.selectfile_list, container, false);
        mNavigationBar = (HorizontalScrollView) view
                .findViewById(R.id.selectfile_navigation_bar);
        if(mNavigationBar != null){
        	mNavigationBar.setVerticalScrollBarEnabled(false);
        	mNavigationBar.setHorizontalScrollBarEnabled(false);
            mTabManager = new TabManager(mNavigationBar);
        }
        mListView = (ListView) view.findViewById(R.id.selectfile_list_view);
        // Both views use the progress view as their empty view, so it shows until the adapter has
        // items.
        mListView.setEmptyView(view.findViewById(R.id.selectfile_progress));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                onListItemClick(view, position, id);
            }
        });
        mGridView = (GridView) view.findViewById(R.id.selectfile_grid_view);
		mGridView.setEmptyView(view.findViewById(R.id.selectfile_progress));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                onListItemClick(view, position, id);
            }
        });
        
        // mListGridMode already starts as LIST, so this call changes nothing; the first visibility
        // of each view comes from the layout.
        setListGridMode(ListGridEnum.LIST);
        
        TextView noSdcard = (TextView) view.findViewById(R.id.selectfile_no_sdcard);
        noSdcard.setText(R.string.fih_file_browser_no_folders_txt);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both views are registered so a long press opens the context menu in either mode.
        registerForContextMenu(mListView);
        registerForContextMenu(mGridView);
    }

    /**
     * Joins the current spinner root and the path with exactly one separator. Example: root
     * "/storage/sd" with "/DCIM", or "/storage/sd/" with "DCIM", both give "/storage/sd/DCIM".
     * Only one leading separator is stripped from the path.
     */
    public void showDirectoryContent(String path) {
    	SpinnerListItem item=SelectPathSpinnerList.getCurrentSpinnerItem();
    	String _root=(item.root.endsWith(File.separator))?item.root:item.root+File.separator;
    	String _path=(path.startsWith(File.separator))?path.substring(1):path;
    	onPathChanged(_root+_path);
    }

    public abstract void onListItemClick(View view, int position, long id);
    
    public abstract void onPathChanged(String path);

	@Override
	public void onClick(View v) {
		LogTool.e(TAG, "onClick");
		// A tab's id is its index in mTabNameList, set in addTab.
		int id = v.getId();
		
		mTabManager.updateNavigationBar(id);
	}
	

	/**
	 * Only the view for the current mode is bound; setListGridMode moves the stored adapter over
	 * when the mode switches.
	 */
	public void setAdapter(ListAdapter adapter) {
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
    	if(getMyView() != null)
    		getMyView().setSelection(position);
    }

	/**
	 * Replaces the storage root at the front of path with a readable label. Example: root
	 * "/storage/emulated/0" and path "/storage/emulated/0/DCIM" give the phone-storage label
	 * followed by "/DCIM".
	 */
	public void setPath(String path,int prefixID) {
    	if(DEBUG)
    		LogTool.d(TAG,"tabmanager setPath >>>"+path);
		if (SelectPathSpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL) {
			SpinnerListItem item = SelectPathSpinnerList.getCurrentSpinnerItem();
			if (item.isRemovable) {
				// Removable storage is shown as OTG when it looks like a USB device
				if (item.root != null && item.root.toLowerCase().contains("usb") || item.description != null
						&& (item.description.contains(FileManagerApp.mFrameworkOTGstr)
						|| item.description.toLowerCase().contains("usb"))) {
					mTabManager.refreshTab(path.replaceFirst(item.root, getString(R.string.mainpage_OTG_storage)),
							prefixID);
				} else {
					mTabManager.refreshTab(path.replaceFirst(item.root, getString(R.string.mainpage_sdcard_storage)),
							prefixID);
				}
			} else {
				mTabManager.refreshTab(path.replaceFirst(item.root, getString(R.string.mainpage_phone_storage)),
						prefixID);
			}
		} else {
			SpinnerListItem item = SelectPathSpinnerList.getCurrentSpinnerItem();
			// For the LAN disk root the description is put in front of the path instead of
			// replacing anything.
			if (item.root.equals(LanDeviceUtil.LAN_DISK_ROOT_PATH)) {
				mTabManager.refreshTab(item.description + path, prefixID);
			} else {
				// The remote root and description are quoted, so the root matches literally and
				// the replacement text is used as it is.
				mTabManager.refreshTab(path.replaceFirst(Pattern.quote(item.root), Matcher.quoteReplacement(item.description)), prefixID);
			}
		}
	}
	
	public abstract boolean onBackPressed();
	
    /**
     * Holds the tab views, the segment names, and the display path the tabs were built from.
     */
    protected class TabManager {
        private final List<String> mTabNameList = new ArrayList<String>();

		protected LinearLayout mTabsHolder = null;
		
		private String mCurFilePath = null;

		public TabManager(ViewGroup parent) {
			getActivity();
			mTabsHolder = (LinearLayout)parent.findViewById(R.id.selectfile_tabs_holder);
		}

		/**
		 * Clears every tab and rebuilds one per segment. The title is set on each pass, so it ends
		 * as the last segment. isHead starts and stays false, so every tab gets the " name  /"
		 * form. Example: "Phone/DCIM/Camera" gives tabs with ids 0, 1 and 2.
		 */
		public void refreshTab(String initFileInfo,int prefixID) {
			int count = mTabsHolder.getChildCount();
			boolean isHead = false;
			mTabsHolder.removeViews(0, count);
			mTabNameList.clear();
			
			mCurFilePath = initFileInfo;
			
			if (mCurFilePath != null) {
				String path = mCurFilePath;
				String[] result = path.split(File.separator);
				for (String string : result) {
					addTab(string, isHead);
					isHead = false;
					((SelectPathActivity)getActivity()).setTitleText(string);
				}
			}
		}

		protected void addTab(String text, boolean isHead) {
			TextView pathtext=new TextView(getActivity());
			int textSize = (int)getResources().getDimension(R.dimen.addressbar_text_size);
			if(isHead){
				pathtext.setTypeface(null, android.graphics.Typeface.BOLD);
				pathtext.setEnabled(false);
			}
			pathtext.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
			pathtext.setTransformationMethod(null);
			if(isHead)
				pathtext.setText(text);
			else
				pathtext.setText(" "+text+"  /");
			pathtext.setGravity(android.view.Gravity.CENTER);
			
			pathtext.setTextColor(getResources().getColor(R.color.fih_select_path_btn_color));
			android.widget.LinearLayout.LayoutParams mlp = new android.widget.LinearLayout.LayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			pathtext.setLayoutParams(mlp);
			pathtext.setOnClickListener(ListFragment.this);
			// The id is the list size before the add, so ids run 0..n-1 and match the order of the
			// segment names.
			pathtext.setId(mTabNameList.size());
			
			mTabsHolder.addView(pathtext);
			if (!isHead) {
				mTabNameList.add(text);
			}
			
	        mNavigationBar.postDelayed(new Runnable() {
	            @Override
	            public void run() {
	                mNavigationBar.fullScroll(View.FOCUS_RIGHT);
	            }
	        }, NAV_BAR_AUTO_SCROLL_DELAY);
		}

		/**
		 * Clicking the last tab, the current directory, does nothing. Otherwise segments 1..id are
		 * joined, each with a leading separator, and segment 0, the label, is dropped. Example:
		 * "Phone/DCIM/Camera" with id 1 gives "/DCIM", and id 0 gives "", which
		 * showDirectoryContent turns into the bare root.
		 */
		protected void updateNavigationBar(int id) {
			if(id < mTabNameList.size()-1){
				String[] result = mCurFilePath.split(File.separator);
				StringBuilder sb = new StringBuilder();
				for (int i = 0 ; i <= id; i++) {
					if(i != 0) {
						sb.append(File.separator);
						sb.append(result[i]);
					}
					
				}
				mCurFilePath = sb.toString();
				showDirectoryContent(mCurFilePath);
			}
		}

    }

	public enum ListGridEnum {
		LIST,
		GRID
	}
	
	/**
	 * Records the mode only, with no change to views or adapters. A later setListGridMode with the
	 * same mode then does nothing.
	 */
	public void setViewMode(ListGridEnum listgridmode) {
		mListGridMode = listgridmode;
	}
	
	/**
	 * Swaps visibility and the adapter only when the mode really changes.
	 */
	public void setListGridMode(ListGridEnum listgridmode) {
		if(listgridmode != mListGridMode) {
			mListGridMode = listgridmode;
			
			if (mListGridMode == ListGridEnum.LIST) {
				mGridView.setVisibility(View.GONE);
				// The hidden view is unbound, so only one view holds the adapter at a time.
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
	}

	private ListGridEnum mListGridMode = ListGridEnum.LIST;
	
	public ListGridEnum getListGridMode() {
		return mListGridMode;
	}

	@Override
	public void onDestroy() {
		// Drops the fragment's reference to the adapter when it is destroyed.
		mListAdapter = null;
		super.onDestroy();
	}
	
}
