package com.melrolia.filemanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore.Files.FileColumns;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.myfavorite.FavoriteClient;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.MimeTypeResource;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileListFragment extends ListGridSwitchFragment {

    private WeakReference<Activity> mRefActivity;

    private FileManagerApp mMyAP;
    protected List<FihFile> mFavoriteFileList = null;

    public enum OptionMenuState {
    	NORMAL,
        SELECTION,
        PASTE_COPY,
        PASTE_CUT,
        PASTE_UPLOAD,
        PASTE_DOWNLOAD,
        DISK,
    }

    private ArrayList<String> mCheckItemPathList;
    private OptionMenuState mOptionMenuState = OptionMenuState.NORMAL;

    private class FilesAdapter extends ArrayAdapter<FihFile> {
        private final LayoutInflater mInflater;

        private View getGridView(int index, View view, ViewGroup parent) {
            View v = view;  
            if (v == null) {  
                v = mInflater.inflate(R.layout.chinaui_fragment_grid_item, parent, false);
            }
            FihFile f = getItem(index);
            String mpath = null;
            // The tag key depends on the current storage type: local items use the file path,
            // favorites use the favorite ID as text, and any other type leaves it null. The same
            // key is looked up in the check list below.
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

            // Views are recycled, so the checked state is set on every bind. Without the else
            // branches a reused view would keep the previous item's tick.
            if (getCheckItemIDListSize() > 0) {
                if (containIDinCheckIDList(mpath)) {
                    check.setChecked(true);
                } else {
                    check.setChecked(false);
                }
            } else {
                check.setChecked(false);
            }
            // The listener reads the file from the checkbox tag at click time rather than from the
            // loop variable.
            check.setTag(f);
            check.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Ticking is ignored while a copy or cut paste is pending.
                    if (mOptionMenuState == OptionMenuState.PASTE_COPY ||
                            mOptionMenuState == OptionMenuState.PASTE_CUT) {
                        return;
                    }
                    CheckBox cb = (CheckBox) view;
                    assert (cb != null);
                    assert (cb.getTag() != null);
                    FihFile fihFile = (FihFile) cb.getTag();
                    // A true result means the item is now checked. Page statistics switch from the
                    // list view to the select view only when entering SELECTION, not on every
                    // further tick.
                    if (onCheckItem(fihFile, view)) {
                        cb.setChecked(true);
                        if (mOptionMenuState != OptionMenuState.SELECTION) {
                        	  Statistics.pageEnd(FileListFragment.this.getActivity(), "file_list_all_view", 131);
   	    	                  Statistics.pageStatistics(FileListFragment.this.getActivity(), "file_select_view", 138);
                        }
                        setOptionMenuState(OptionMenuState.SELECTION);
                    } else {
                        cb.setChecked(false);
                        // Unchecking the last item leaves selection mode and switches the page
                        // statistics back.
                        if (getCheckItemIDListSize() == 0) {
                        	Statistics.pageEnd(FileListFragment.this.getActivity(), "file_select_view", 138);
                            Statistics.pageStatistics(FileListFragment.this.getActivity(), "file_list_all_view", 131);
                            setOptionMenuState(OptionMenuState.NORMAL);
                        }
                    }
                    // A full redraw is needed so every item's checkbox visibility follows the new
                    // menu state.
                    FilesAdapter.this.notifyDataSetChanged();
                    onItemSelectedChange();
                    String mPath = fihFile.mCustFileColumns.mPath;
                    
                    if(mCheckItemPathList != null){
                    	 
                        // With exactly one path left checked, the popup menu is built for that
                        // remaining item, found by scanning the adapter, which may not be the one
                        // just clicked. Otherwise it is built for the clicked file.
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

                // The type icon is set first so the item shows something while a thumbnail is
                // missing or loading; a cached bitmap then replaces it.
                icon.setImageResource(ResourceID);
                switch (f.mCustFileColumns.mMediaType) {
                case FileColumns.MEDIA_TYPE_IMAGE:
                    // The cache is keyed on path, modified time and size, so a file that changed
                    // misses the cache and is loaded again.
                    bmpID = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath
                            ,f.mModified,f.mSize);
                    if (bmpID != null) {
                        icon.setImageBitmap(bmpID);
                    } else {
                    	// Loads start only when getMyViewState() returns 0. Each miss queues a
                    	// one-file task on the serial executor, so loads run one at a time in bind
                    	// order.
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
                    // This branch covers items MediaStore did not class as image or video, so the
                    // MIME type is checked instead, with case folded under Locale.US.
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
	                        	// Video and APK thumbnails are loaded only for local sources,
	                        	// unlike images.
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

            // Only favorites show a volume badge. An entry that exists and resolves to a volume
            // gets normal text. Otherwise it gets the no-exist icon and text colour.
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
			        			// A removable volume with a root counts as USB when its root or
			        			// description contains "usb" in any case, or the description
			        			// contains the OTG string; otherwise it counts as SD.
			        			// Non-removable or rootless volumes count as internal.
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
			        		// Favorites on non-local volume types get the no-exist badge.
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
                // GONE rather than INVISIBLE, so non-favorite items reserve no space for the
                // badge.
                fromvolume.setVisibility(CheckBox.GONE);
		        name.setTextColor(ContextCompat.getColor(getActivity(),
                                R.color.filelist_item_text_color));

            }
            // This runs last so it overrides the SELECTION visibility set above: disk entries can
            // never be ticked.
            if (f.mIsDisk) {
                check.setVisibility(CheckBox.INVISIBLE);
                check.setEnabled(false);
            }
            return v;
        }

        public FilesAdapter(Context context) {
            // The resource ID is 0 because getGridView inflates its own layout.
            super(context, 0);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

    }

    /**
     * With m_bShowHiden set, everything except ".nomedia" is listed. Otherwise files File.isHidden
     * reports as hidden, such as dot-files, are dropped.
     */
    public static class FileShowFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String filename) {
			File file = new File(dir.getAbsolutePath()+ File.separator + filename);
			if(m_bShowHiden){
					return file != null && !filename.equals(".nomedia");
			} else {
		        	boolean bret = file != null && !file.isHidden();
		        	return bret;
		        	
			}
		}

	}
    
    
    /**
     * Loads the list off the UI thread and hands it to endRefreshTask. The activity is held weakly
     * so a pending task does not keep it alive.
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
            // With no spinner item, an empty list is returned and the path stays null.
            if (mItem == null) {
                Log.e(TAG, "SpinnerListItem is NULL!");
                mFihFile = new ArrayList<FihFile>();
            } else {
            	switch (mItem.type) {
            		case TYPE_LOCAL:
            			// A null params array yields an empty list; only params[0] is ever read.
            			if (params == null) {
                            mFihFile = new ArrayList<FihFile>();
            			} else {
            				mPath = params[0];
		                    mFihFile = getFilesFromLocal(params[0]);
		                    // Each entry gets a child count under the same filter, which costs one
		                    // directory listing per entry. listFiles returns null for plain files
		                    // or on I/O error, so those count 0.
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
                        // The favorite list is also stored in the fragment field, written from
                        // this background thread.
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

            // mPath is set only by the local branch with params; in every other case it is passed
            // as null.
            endRefreshTask(result, mItem, mPath);
        }
    }
}
