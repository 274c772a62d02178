/*
 * Shows six media categories (photos, documents, videos, audio, APKs and zips) as rows, each with
 * a count, a time and a grid of up to eight thumbnails, limited to files under a directory given
 * in the fragment arguments. onAttach reads that directory before onCreate builds the rows and
 * starts one asynchronous MediaStore query per category. Each QueryHandler remembers its row
 * position and hands its cursor to AppFileAdapter.refresh, which copies the rows into the shared
 * item list and rebinds that row. Binding a row builds a GridAdapter whose cells show a cached
 * thumbnail or start a DecodeBitmapThread. A content observer on the whole media provider feeds
 * UpdateFileListHandler, which reruns all six queries after a one-second quiet period.
 */
package com.melrolia.filemanager;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.mimetype.MimeTypeMap;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.MusicUtils;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The hosting context must implement OnFragmentInteractionListener, and the arguments Bundle must
 * be present for onAttach to read the "PATH" string from it.
 */
public class SourceCategoryFragment extends Fragment {
    private static final String TAG = SourceCategoryFragment.class.getSimpleName();
    
    /**
     * Holds one item per category row. AppFileAdapter receives this same list, so refresh changes
     * the items in place rather than replacing the list.
     */
    private ArrayList<SourceCategoryItem> mSourceCategoryItems = null;
    private RecyclerView mRecyclerView;
    private GridLayoutManager mGridLayoutManager;
    private AppFileAdapter mAppFileAdapter = null;
    private OnFragmentInteractionListener mListener;
    /**
     * The value set here is replaced in onAttach by the "PATH" argument. It then serves as the
     * LIKE prefix in every query and is passed on to SourceFilesActivity.
     */
    private String DEFAULT_PATH = "/storage/emulated/0/DCIM";
    /**
     * Base URI for opening a grid cell; the file's _id is appended to it, so id 42 becomes the
     * external files URI followed by /42.
     */
    private Uri DEFAULT_URI = MediaStore.Files.getContentUri("external");
    
    /**
     * Tokens tag each category's query in AsyncQueryHandler, which lets cancelOperation pick out
     * one category's pending query.
     */
    public static final int TOKEN_IMAGE = 17;
    public static final int TOKEN_DOC = 18;
    public static final int TOKEN_VIDEO = 19;
    public static final int TOKEN_AUDIO = 20;        
	public static final int TOKEN_APK = 21;   
    public static final int TOKEN_ZIP = 22;
    
    /**
     * Both parameters are ignored. Callers must still call setArguments with "PATH", because
     * onAttach dereferences getArguments().
     */
    public static SourceCategoryFragment newInstance(String param1, String param2) {
        SourceCategoryFragment fragment = new SourceCategoryFragment();

        return fragment;
    }

    public SourceCategoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {       
        super.onCreate(savedInstanceState);
        initData();
        // onAttach has already run by this point, so DEFAULT_PATH holds the argument value.
        // Results arrive later through QueryHandler, which reads the adapter that onCreateView
        // installs.
        startQuery();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_source_category, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.app_file_recyclerView);
        mEmptyView = view.findViewById(R.id.source_empty_content);
        
        // Passes the shared category list, so counts and files that refresh sets show up on the
        // next bind.
        mAppFileAdapter = new AppFileAdapter(mSourceCategoryItems, getActivity());
        // A single span makes each category row take the full width. The four-column grid lives
        // inside each row instead.
        mGridLayoutManager = new GridLayoutManager(getActivity(), 1);
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			
			@Override
			public int getSpanSize(int position) {
				return 1;
			}
		});
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.setAdapter(mAppFileAdapter);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        
        // A missing "PATH" key leaves DEFAULT_PATH null. That null then flows into the LIKE
        // clauses and the intent extra.
        DEFAULT_PATH = getArguments().getString("PATH");
        
        mAP = (FileManagerApp) getActivity().getApplication();
        // The weak reference lets UpdateFileListHandler check whether the activity still exists
        // without keeping it alive.
        mWeakReference = new WeakReference<Activity>(getActivity());
        mResources = getResources();
        
        mUpdateFileListHandler = new UpdateFileListHandler(mWeakReference);
        // The observer is given this handler so that media changes are delivered as messages on
        // the main thread.
        mFileContentObserver = new MediaContentObserver(mUpdateFileListHandler);
        regContentObserver();
    }
    
    private void regContentObserver() {
        // Unregistering first means a repeated attach does not leave the same observer registered
        // twice.
        unregContentObserver();
        getActivity().getContentResolver().registerContentObserver(
                Uri.parse("content://media/"), true, mFileContentObserver);
    }  
    
    private void unregContentObserver() {
        if (mFileContentObserver != null){
            getActivity().getContentResolver().unregisterContentObserver(mFileContentObserver);
        }   
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Stops change notifications once the fragment leaves its activity. The handler field is
        // cleared afterwards.
        unregContentObserver();
        mUpdateFileListHandler = null;
    }

    public interface OnFragmentInteractionListener {    
        public void onFragmentInteraction(Uri uri);
    }
    
    // Category types: 1 photos, 2 videos, 3 audio, 4 documents, 5 zips, 6 apks
    private void initData() {
        // Rows go in this order: photos, documents, videos, audio, APKs, zips. A row's position is
        // its index here, not its type number; for example, type 2 (videos) sits at position 2 and
        // type 4 (documents) at position 1.
        mSourceCategoryItems = new ArrayList<SourceCategoryItem>();
        
        SourceCategoryItem phoitem = new SourceCategoryItem(1);
        mSourceCategoryItems.add(phoitem);

        SourceCategoryItem documentitem = new SourceCategoryItem(4);
        mSourceCategoryItems.add(documentitem);
        
        SourceCategoryItem videoitem = new SourceCategoryItem(2);
        mSourceCategoryItems.add(videoitem);
       
        SourceCategoryItem audioitem = new SourceCategoryItem(3);
        mSourceCategoryItems.add(audioitem);
        
        SourceCategoryItem apkitem = new SourceCategoryItem(6);
        mSourceCategoryItems.add(apkitem);

        SourceCategoryItem zipitem = new SourceCategoryItem(5);
        mSourceCategoryItems.add(zipitem);
    }

    /**
     * Issues all six category queries in row order. UpdateFileListHandler also calls this to
     * refresh everything after a media change.
     */
    private void startQuery() {   	
    	startQuery(1);
    	startQuery(4);
    	startQuery(2);
    	startQuery(3);
    	startQuery(6);
    	startQuery(5);    	
    }
    
    private void startQuery(int source_type) {
    	// mIsNeedQurery starts true and no shown code assigns it again, so every call reaches the
    	// switch.
    	if (mIsNeedQurery) {
    		switch (source_type) {
    		case 1: // photos
    			// Photos, videos and audio query their own MediaStore tables. Documents, zips and
    			// APKs query the generic Files table with a format and extension filter.
    			doQuery(TOKEN_IMAGE, 1, 
    			MediaStore.Images.Media.EXTERNAL_CONTENT_URI, getImageQueryWhere()); 	
    			break;
    		case 2: // videos
    			doQuery(TOKEN_VIDEO, 2, 
    			MediaStore.Video.Media.EXTERNAL_CONTENT_URI, getVideoQueryWhere()); 
    			break;
    		case 3: // audio
    			doQuery(TOKEN_AUDIO, 3, 
    			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, getAudioQueryWhere());     	        
    			break;
    		case 4: // documents
    			doQuery(TOKEN_DOC, 4, 
    			MediaStore.Files.getContentUri("external"), getDocumentQueryWhere()); 	
    			break;
    		case 5: // zips
    			doQuery(TOKEN_ZIP, 5,
    			MediaStore.Files.getContentUri("external"), getZipQueryWhere()); 		
    			break;
    		case 6: // apks
    			doQuery(TOKEN_APK, 6, 
    			MediaStore.Files.getContentUri("external"), getAppQueryWhere()); 		
    			break;
    		default:
    			break;
    		}
    	}        
    }
    
    /**
     * For path /storage/emulated/0/DCIM this yields "_data LIKE '/storage/emulated/0/DCIM%' AND
     * _data NOT LIKE '%/.%'".
     */
    private String getImageQueryWhere() {        
        String strQueryWhere = getHiddenFileQuery(getAppSourceDirQuery(""));
        return strQueryWhere;
    }

    private String getVideoQueryWhere() {
        String strQueryWhere = getHiddenFileQuery(getAppSourceDirQuery(""));
        return strQueryWhere;
    }

    private String getAudioQueryWhere() {
        String strQueryWhere = getHiddenFileQuery(getAppSourceDirQuery(""));
        return strQueryWhere;
    } 

    // 12289 is the MTP format code of a directory (association)
    private String getDocumentQueryWhere() {
        // The clause ends with an open parenthesis, so the fragment from Utils.documentQueryWhere
        // has to supply the closing ')', as appQueryWhere does for APKs. Directories (format
        // 12289) are excluded.
        String strDocWhere = Utils.getFilesFileFormatColumn() + " != 12289 AND ( " + Utils.documentQueryWhere();
        // strDocWhere is passed only so the prefix clause starts with " AND ". The returned text
        // is appended after strDocWhere, and getHiddenFileQuery then adds its own " AND " because
        // that text is non-empty.
        return strDocWhere + getHiddenFileQuery(getAppSourceDirQuery(strDocWhere));
    }
    
    private String getAppQueryWhere() {
    	String strAppWhere = Utils.getFilesFileFormatColumn() + " != 12289 AND ( " + appQueryWhere();
        // For an APK query the result reads: format != 12289 AND ( _data LIKE '%.apk') AND _data
        // LIKE 'path%' AND _data NOT LIKE '%/.%'.
        return strAppWhere + getHiddenFileQuery(getAppSourceDirQuery(strAppWhere));
    }
    
    private String appQueryWhere() {
    	String whereClause = new String();
    	// The trailing ')' closes the parenthesis that getAppQueryWhere opens.
    	final String newFileFormat ="_data LIKE '%.apk')";
    	whereClause +=newFileFormat;
    	return whereClause;
    }
    
    private String getZipQueryWhere() {
    	String strZipWhere = Utils.getFilesFileFormatColumn() + " != 12289 AND ( " + Utils.zipQueryWhere();
        return strZipWhere + getHiddenFileQuery(getAppSourceDirQuery(strZipWhere));
    }
    
    // hidden_file
    private String getHiddenFileQuery(String where) {
        String strShowHide;
        if (!TextUtils.isEmpty(where)){
            // With File.separator being "/", the pattern '%/.%' rejects any path with a component
            // that starts with a dot. That drops both hidden files and everything inside hidden
            // directories.
            strShowHide = where + " AND " + MediaStore.MediaColumns.DATA + " NOT LIKE '%" + File.separator + ".%'";
        } else {
            strShowHide = MediaStore.MediaColumns.DATA + " NOT LIKE '%" + File.separator + ".%'";
        }
        return strShowHide;
    }
    
    // App Source Dir
    private String getAppSourceDirQuery(String where) {
        String strAppDir;
        // Doubles single quotes for the SQL string literal, so a directory named it's becomes
        // 'it''s%' in the clause.
        String escapedPath = String.valueOf(DEFAULT_PATH).replace("'", "''");
        if (!TextUtils.isEmpty(where)){
            // Starts with " AND " only when the caller already has a clause to join onto.
            strAppDir =  " AND " + MediaStore.MediaColumns.DATA + " LIKE '" + escapedPath + "%'";
        } else {
            strAppDir =  MediaStore.MediaColumns.DATA + " LIKE '" + escapedPath + "%'";
        }
        return strAppDir;
    }
    
    private void doQuery(int token, int source_type, Uri uri, String where) {
    	// The result stays -1 if no row has this type. Calls from startQuery only pass types 1 to
    	// 6, and each of those has a row.
    	int position = -1;
    	for (int i = 0; i < mSourceCategoryItems.size(); i++) {
    		if (mSourceCategoryItems.get(i).getType() == source_type) {
    			position = i;
    			break;
    		}
    	}
    	if (getActivity() == null) {    
            Log.d(TAG, "Fragment " + this + " not attached to Activity!");   
        }else {
        	// Each query gets its own handler carrying the row position, so onQueryComplete knows
        	// which row to refresh.
        	QueryHandler mQueryHandler = new QueryHandler(getActivity(), position);
		    mQueryHandler.cancelOperation(token);		
		    // Rows are sorted by _data descending. Entry 0, whose time the header shows, is
		    // therefore the lexically greatest path, not necessarily the newest file.
		    mQueryHandler.startQuery(token, 
			    	null, 
				    uri, 
				    null, 
				    where, 
				    null, MediaStore.MediaColumns.DATA + " desc ");
        }     	
    }

    /**
     * Outer adapter with one row per category. Each row holds a header (count and time) and an
     * inner four-column grid.
     */
    public class AppFileAdapter extends RecyclerView.Adapter {

        private ArrayList<SourceCategoryItem> mSourceCategoryItem;
        private LayoutInflater mInflater;
        /**
         * Stores the file count last bound for each row, starting at zero for all six. viewEmpty
         * uses it to decide whether every category is empty.
         */
        private ArrayList<Integer> mVisibleItem = new ArrayList<Integer>();
        private OnItemClickLitener mOnItemClickLitener;
        private Context mContext;

        public AppFileAdapter(ArrayList<SourceCategoryItem> SourceCategoryItem, Context context) {
            this.mSourceCategoryItem = SourceCategoryItem;
            mContext = context;
            mInflater = LayoutInflater.from(context);
            
            for(int i = 0; i < mSourceCategoryItem.size();i++) {
            	mVisibleItem.add(i, 0);
            }
        }

        public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
            this.mOnItemClickLitener = mOnItemClickLitener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder mViewHolder = null;
            View view;
        	view = mInflater.inflate(R.layout.source_category_type_layout, parent, false);
            mViewHolder = new tViewHolder(view);
            
            return mViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SourceCategoryItem appItem = mSourceCategoryItem.get(position);
            
            // Records this row's count before binding, so the empty view reflects the rows bound
            // so far.
            viewEmpty(mVisibleItem, appItem, position);
            
            switch (getItemViewType(position)) {
           default:            	
            	tViewHolder tHolder = (tViewHolder) holder;
            	RecyclerView gRecyclerView = tHolder.recyclerView;
            	// The header appears only when the row has files. The count shown is the full
            	// cursor count, not the number of grid cells.
            	if(appItem.getFileList().size() > 0) {
            		tHolder.title.setVisibility(View.VISIBLE);
            		viewCount(appItem.getType(), appItem.getCount(), tHolder.type);
            		viewTime(appItem.getFileList().get(0).strPath, tHolder.time);
            	} else {
            		tHolder.title.setVisibility(View.GONE);
            	}
               	// Each bind creates a fresh GridAdapter and layout manager for the inner grid. The
               	// fragment's mGridLayoutManager field is overwritten with the inner grid's
               	// manager.
               	GridAdapter gridAdapter = new GridAdapter(mContext, appItem.getType(), appItem.getFileList());
               	// With at most eight cells (see GridAdapter.getItemCount), four columns give at
               	// most two rows.
               	final int NUM_COLUMN = 4;
               	mGridLayoutManager = new GridLayoutManager(mContext, NUM_COLUMN);
        		mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
        			
        			@Override
        			public int getSpanSize(int position) {
        				return 1;
        			}
        		});
            	gRecyclerView.setLayoutManager(mGridLayoutManager);
    			gRecyclerView.setAdapter(gridAdapter);
    		    break;
            }
        }

        @Override
        public int getItemCount() {
            return mSourceCategoryItem.size();
        }
        
        @Override
        public int getItemViewType(int position) {
        	// The view type equals the category type (1 to 6). onCreateViewHolder ignores it, and
        	// onBindViewHolder only has a default branch, so every row uses tViewHolder.
        	return mSourceCategoryItem.get(position).getType();
        }

        class tViewHolder extends RecyclerView.ViewHolder{
            LinearLayout title;
        	TextView time;
            TextView type;
            RecyclerView recyclerView;

            public tViewHolder(View itemView) {
                super(itemView);
                title = (LinearLayout) itemView.findViewById(R.id.title);
                type = (TextView)itemView.findViewById(R.id.file_type);
                time = (TextView)itemView.findViewById(R.id.modifytime);
                recyclerView = (RecyclerView) itemView.findViewById(R.id.grid_recyclerview);
            }
        }
        
        class gViewHolder extends RecyclerView.ViewHolder{
        	TextView time;
            TextView type;
            public gViewHolder(View itemView) {
                super(itemView);
                type = (TextView)itemView.findViewById(R.id.file_type);
                time = (TextView)itemView.findViewById(R.id.modifytime);
            }
        }
        
       	/**
       	 * Called from QueryHandler with the position captured when the query started. Once the
       	 * cursor is non-null, this method owns it and closes it whether reading succeeds or
       	 * throws.
       	 */
       	public void refresh(int position, Cursor cursor) {
            if(cursor != null) {
            	SourceCategoryItem sourceCategoryItem = mSourceCategoryItems.get(position);
            	// The count comes from the cursor before iteration, so it is set even if reading
            	// the rows fails partway.
            	sourceCategoryItem.setCount(cursor.getCount());
        		ArrayList<CusViewHolder> fileList = new ArrayList<CusViewHolder>();
        		            		
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                    	while (!cursor.isAfterLast()) {
                    		// Column indexes are looked up by name because the query's projection
                    		// is null, meaning every column is returned.
                    		final int id = cursor.getInt(cursor.getColumnIndex("_id"));          		
            				final String path = cursor.getString(
            						cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            				String mimetype = cursor.getString(
            						cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
            				// When the provider has no MIME type, the app's MimeTypeMap derives
            				// one from the path. The result is used later when opening the file
            				// with ACTION_VIEW.
            				if (TextUtils.isEmpty(mimetype)) {
		                        MimeTypeMap mtm = MimeTypeMap.getSingleton();
		                        mimetype = mtm.getMimeTypeFromPath(path);                       
		                    }
            				CusViewHolder holder = new CusViewHolder();
            				holder.id = id;
            				holder.strPath = path;
            				holder.mimetype = mimetype;
            				fileList.add(holder);

                            cursor.moveToNext();
                        }
                    }
                } catch (Exception e) {
                    MyLog.custException(TAG, "", e);
                } finally {
                    if (cursor != null){
                        cursor.close();
                    }
                }
                // Files read before any exception are kept. notifyItemChanged rebinds the row,
                // which builds a new grid for the new list.
                sourceCategoryItem.setFileList(fileList);
        		this.notifyItemChanged(position);
            }   		    		
        }
    }
       
    public interface OnItemClickLitener {
        void OnItemClick(View view, int position, int type);
        void OnItemLongClick(View view, int position);
    }
    
    /**
     * Grid cell holder with a thumbnail, a file name and the "more" button shown on the last
     * visible cell.
     */
    class rViewHolder extends RecyclerView.ViewHolder{
        public ImageView image;
        public TextView name;
        public Button more;

        public rViewHolder(View itemView) {
        	super(itemView);
        	image = (ImageView) itemView.findViewById(R.id.image);
        	name = (TextView) itemView.findViewById(R.id.name);
        	more = (Button) itemView.findViewById(R.id.more);
        }

    }
    
    /**
     * One file record: MediaStore id, path and MIME type, plus the ImageView that a
     * DecodeBitmapThread later fills. Only id, path and MIME type go into a Parcel, so an
     * unparcelled record has a null image.
     */
    public static class CusViewHolder implements Parcelable {
        public ImageView image;
        int id;
        String strPath;
        String mimetype;
        
        public static final Parcelable.Creator<CusViewHolder> CREATOR = new Parcelable.Creator<CusViewHolder>() {           
        	public CusViewHolder createFromParcel(Parcel source) {       
        		CusViewHolder holder = new CusViewHolder();        
        		holder.id = source.readInt();        
        		holder.strPath = source.readString();
        		holder.mimetype = source.readString();
        		return holder;    
        	}      
        	
        	public CusViewHolder[] newArray(int size) {       
        		return new CusViewHolder[size];  
        		}    
        	};
   
        	@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
	        	dest.writeInt(id);
	        	dest.writeString(strPath);
	            dest.writeString(mimetype);          				
			}
    }

    /**
     * Both grid layouts are wrapped in this holder. play and duration are only used when the view
     * type is 2 (video).
     */
    class gViewHolder extends rViewHolder{
    	ImageView play;
        TextView duration;

        public gViewHolder(View itemView) {
        	super(itemView);
        	play = (ImageView) itemView.findViewById(R.id.video_play);
        	duration = (TextView) itemView.findViewById(R.id.video_duration);
        }

    }
    
    /**
     * Inner grid for one category, showing a capped number of its files as thumbnail cells.
     */
    private class GridAdapter extends RecyclerView.Adapter {
        private LayoutInflater mInflater;
        private Context mContext;
        private int mType;
        private ArrayList<CusViewHolder> mFilePathList;

        public GridAdapter(Context context, int type, ArrayList<CusViewHolder> fileList) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mType = type;
            this.mFilePathList = fileList;        
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder mViewHolder = null;
            View view;
            // Videos (type 2) use the layout with a play icon and duration; every other type
            // shares the plain grid layout.
            if (viewType == 2) {
            	view = mInflater.inflate(R.layout.source_category_grid_video, parent, false);
            	mViewHolder = new gViewHolder(view);
            } else {
            	view = mInflater.inflate(R.layout.source_category_grid_layout, parent, false);
            	mViewHolder = new gViewHolder(view);
            }            
            return mViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            gViewHolder gHolder = (gViewHolder) holder;      
            final CusViewHolder cusholder = mFilePathList.get(position);
            viewThumbnail(cusholder, gHolder.image, mType);
            viewFileName(cusholder, gHolder.name, mType);
            if (getItemViewType(position) == 2) {
               	// The duration comes from getMediaDuration, which may query the provider and open
               	// the file on the UI thread for each video cell bound.
               	gHolder.duration.setText(getMediaDuration(cusholder.strPath, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));             
            }          
            int length = mFilePathList.size();
            // The "more" button goes on the last visible cell. With 10 files there are 8 cells and
            // it sits at index 7; with 6 files there are 4 cells and it sits at index 3; with 3
            // files index 3 is never bound, so no button appears.
            if(position == (length > 8? 7:3)) {
            	gHolder.more.setVisibility(View.VISIBLE);
            	gHolder.more.setOnClickListener(new View.OnClickListener() {
				
				@Override
					public void onClick(View v) {
						// Opens SourceFilesActivity to list every file of this category under the
						// same directory, passing the type and path as extras.
						Intent intent = new Intent(mContext, SourceFilesActivity.class);
                        intent.setAction(ACTION_SEARCH_RESULT_VIEW);
                        intent.putExtra("SOURCE_TYPE", mType);
                        intent.putExtra("SOURCE_PATH", DEFAULT_PATH);
                        intent.putExtra(FRAGMENT_SOURCE_KEY, 3);
                        mContext.startActivity(intent);
					}
				});
            	
            } else {
            	gHolder.more.setVisibility(View.GONE);
            	gHolder.image.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    		    			try {
    		    				Intent intent = new Intent(Intent.ACTION_VIEW);		    				
    		    				// The view URI is the generic Files URI plus the row's _id, typed
    		    				// with the provider or derived MIME type. If no activity can
    		    				// handle it, startActivity throws and a toast is shown instead.
    		    				intent.setDataAndType(Uri.withAppendedPath(DEFAULT_URI,
    		    		       			Long.toString(cusholder.id)), 
    		    		       			cusholder.mimetype);			
    		    				mContext.startActivity(intent);			
    		    	            } catch (Exception e) {				
    		    	          		Toast.makeText(mContext, R.string.fih_file_browser_application_not_available_txt, Toast.LENGTH_SHORT).show();			
    		    	            }		    		
    				}
    			});
            }
            
        }

        @Override
        public int getItemCount() {
        	// Caps the cell count at 8, 4 or the real size: 12 files give 8 cells, exactly 8 give
        	// 4 (8 > 8 is false), 5 give 4, and 3 give 3.
        	return mFilePathList.size() > 8 ? 8 : (mFilePathList.size() > 4 ? 4 : mFilePathList.size());
        }

        @Override 
        public int getItemViewType(int position) { 
            return mType; 
        }
    }
    
    /**
     * Chooses a thumbnail source by category type. It runs on a DecodeBitmapThread worker, and a
     * null context returns null. Zips always get the same zip drawable.
     */
    public Bitmap decodeBitmap(Context context, int type, CusViewHolder holder) {
		Bitmap bitmap = null;
		if (context == null) {
			return bitmap;
		}
		switch (type) {
		case 1:
			bitmap = Utils.myCreateImageThumbnal(holder.strPath);
			break;
		case 4:
			bitmap = Utils.getDocsThumbnial(context, holder.strPath, holder.mimetype, 1); 			
			break;
		case 2:
			bitmap = Utils.myCreateVideoThumbnial(holder.strPath);
			break;
		case 3:
			bitmap = Utils.getMusicMiniThumbnail(context.getContentResolver(), holder.id);
			break;
		case 6:
			bitmap = Utils.getApkBitmap(context, holder.strPath);
			break;
		case 5:
			bitmap = BitmapFactory.decodeResource(mResources, R.drawable.ic_type_zip);
			break;
		default:
			Log.d(TAG, "type:" + type);
			break;
		}
		return bitmap;
	}
    
    /**
     * Set in onCreateView. viewEmpty shows it only when every category row has been bound with
     * zero files.
     */
    private View mEmptyView;
    private static final String ACTION_SEARCH_RESULT_VIEW = "com.melrolia.action.SEARCH_RESULT_VIEW";
    private static final String FRAGMENT_SOURCE_KEY = "FRAGMENT_SOURCE_KEY";
	private boolean mIsNeedQurery = true;
	private UpdateFileListHandler mUpdateFileListHandler;
	private MediaContentObserver mFileContentObserver;
	private WeakReference<Activity> mWeakReference;
	private FileManagerApp mAP;
	private Resources mResources;
    
    /**
     * Fills the row header with a per-category format string that takes the cursor count, for
     * example a photo count of 37. Unknown types are only logged.
     */
    public void viewCount(int type, int count, TextView countText) {
    	if (type == 1) {
    		countText.setText(getString(R.string.source_category_photos, count));
    	} else if (type == 4) {
    		countText.setText(getString(R.string.source_category_docs, count));
    	} else if (type == 2) {
    		countText.setText(getString(R.string.source_category_videos, count));
    	} else if (type == 3) {
    		countText.setText(getString(R.string.source_category_audios, count));
    	} else if (type == 6) {
    		countText.setText(getString(R.string.source_category_apks, count));
    	} else if (type == 5) {
    		countText.setText(getString(R.string.source_category_zips, count));
    	} else {
    		Log.d(TAG, "type is" + type);
    	} 	
    }
    
    public void viewTime(String path, TextView timeText) {
    	File file = new File(path);
    	SimpleDateFormat dateSite = new SimpleDateFormat("yyyy/MM/dd");
    	SimpleDateFormat hourSite = new SimpleDateFormat("HH:mm");
    	// File.lastModified returns 0 for a missing file, so such a path shows the epoch date.
    	Date date = new Date(file.lastModified()); 
    	// A file modified today shows only its HH:mm time; any other file shows yyyy/MM/dd.
    	if (Utils.isToday(dateSite.format(date), "yyyy/MM/dd")) {
    		timeText.setText(hourSite.format(date) + "");
    	} else {
    		timeText.setText(dateSite.format(date) + "");
    	}
    }
    
    /**
     * Stores this row's file count, then scans all six counts. For counts [0,0,3,0,0,0] the empty
     * view is hidden. Because the counts start at zero, the empty view stays visible until some
     * non-empty row is bound.
     */
    public void viewEmpty(ArrayList<Integer> visibleItem, SourceCategoryItem appItem, int position) {

		Log.d(TAG, "position: " + position + " visibleItem: " + visibleItem);
    	int length = appItem.getFileList().size();
		visibleItem.set(position, length);

		boolean isEmpty = true;
		for (Integer item : visibleItem) {
			if (item != 0) {
				isEmpty = false;
				break;
			}
		}

		if (isEmpty) {
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			mEmptyView.setVisibility(View.GONE);
		}
    }
    
	public void viewThumbnail(CusViewHolder cusholder, ImageView thumbImage, int type) {
		Bitmap bitmap = null;	
		ArrayList<CusViewHolder> holderList = new ArrayList<CusViewHolder>();
		if (cusholder.strPath != null) {
			File curFile = new File(cusholder.strPath);
			// The memory cache lookup takes the path together with modification time and size, so
			// a file changed on disk is looked up under a different key.
			bitmap = mAP.getBitmapFromMemCache(cusholder.strPath, curFile.lastModified(), curFile.length());
		}
		if (bitmap != null)
			thumbImage.setImageBitmap(bitmap);
		else {
			// On a miss the cell shows the category's default icon at once. The ImageView is
			// stored in the record so the background task can replace the icon later.
			thumbImage.setImageBitmap(defaultBitmap(type));
			cusholder.image = thumbImage;
			holderList.add(cusholder);
			if (getActivity() != null) {
				// Each missed cell starts its own one-item task on the thread pool. Nothing starts
				// if the fragment is detached.
				new DecodeBitmapThread(getActivity(), holderList, false, type).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[]) null);
			}
		}
	}
	
	public void viewFileName(CusViewHolder cusholder, TextView nameText, int type) {
		// Only documents, audio, APKs and zips show a file name; photo and video cells show the
		// thumbnail alone.
		if (type != 1 && type != 2) {
			nameText.setVisibility(View.VISIBLE);
			nameText.setText(Utils.getNameFromPath(cusholder.strPath));
		} else {
			nameText.setVisibility(View.GONE);
		}
	} 
	
	/**
	 * Decodes the category's drawable from resources on every call. Types outside 1 to 6 return
	 * null.
	 */
	public Bitmap defaultBitmap(int type) {
		Bitmap bitmap = null;
		switch (type) {
		case 1:
			bitmap = BitmapFactory.decodeResource(mResources, R.drawable.ic_type_image);
			break;
		case 4:
			bitmap = BitmapFactory.decodeResource(mResources, R.drawable.ic_type_text);
			break;
		case 2:
			bitmap = BitmapFactory.decodeResource(mResources, R.drawable.ic_type_video);
			break;
		case 3:
			bitmap = BitmapFactory.decodeResource(mResources, R.drawable.ic_type_music);
			break;
		case 6:
			bitmap = BitmapFactory.decodeResource(mResources, R.drawable.ic_type_apk);
			break;
		case 5:
			bitmap = BitmapFactory.decodeResource(mResources, R.drawable.ic_type_zip);
			break;
		default:
			Log.d(TAG, "type:" + type);
			break;
		}
		return bitmap;
	}
	
    private class DecodeBitmapThread extends AsyncTask<Void, Integer, Void> {

		private Context mContext;
		private Bitmap[] mBitmap;
		private ArrayList<CusViewHolder> mHolderList;
		private FileManagerApp mAP;
		private int mType;
		private int mCurFragmentIndex;

		public DecodeBitmapThread(Activity activity, ArrayList<CusViewHolder> holders, boolean isNeedStop, int type) {
			mContext = activity.getApplicationContext();
			mHolderList = holders;
			mAP = (FileManagerApp) activity.getApplication();
			mBitmap = new Bitmap[mHolderList.size()];
			// Records the current page index; doInBackground stops if the user moves to another
			// page before the work finishes.
			mCurFragmentIndex = FileManagerMain.getCurPageIndex();
			mType = type;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			for (int i = 0; i < mHolderList.size(); i++) {
				String currentpath = mHolderList.get(i).strPath;
				if (FileManagerMain.getCurPageIndex() != mCurFragmentIndex) {
					break;
				}
				CusViewHolder holder = mHolderList.get(i);
				Bitmap bitmap = null;

				if (holder.strPath != null) {
					File tmpFile = new File(holder.strPath);
					if (tmpFile.exists()) {
						// Checks a second cache on the app object before decoding. A freshly
						// decoded bitmap is stored under the same path, time and size key.
						bitmap = mAP.getBitmapFromCache(holder.strPath, tmpFile.lastModified(), tmpFile.length());
						if (bitmap == null) {
							bitmap = decodeBitmap(mContext, mType, holder);
							if (bitmap != null)
								mAP.AddBitmap2Cache(holder.strPath, bitmap, tmpFile.lastModified(), tmpFile.length());
						}
						// Only a non-null bitmap for a path that still matches gets published.
						// Files that do not exist are skipped silently.
						if (bitmap != null && currentpath.equals(holder.strPath)) {
							mBitmap[i] = bitmap;
							publishProgress(i);
						}
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (mBitmap[values[0]] != null) {
				// Runs on the UI thread and writes into the ImageView captured at bind time.
				mHolderList.get(values[0]).image.setImageBitmap(mBitmap[values[0]]);
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Drops the bitmaps and records once all items have been published.
			mBitmap = null;
			mHolderList = null;
		}
	} 
	
	/**
	 * Looks up the duration in MediaStore first, in milliseconds converted to seconds (125000 ms
	 * becomes 125 s). It falls back to reading the file's metadata when no positive value was
	 * found.
	 */
	public String getMediaDuration(String path, int mimeType) {
		String duration = "";
		if (path == null) {
			return duration;
		}

		Cursor cursor = null;
		long secs = 0;
		// Both projections ask for the same columns. Only DURATION is read, and every query here
		// runs against the generic Files table.
		String[] sel_audio = {
				MediaStore.Audio.Media._ID,
				MediaStore.Video.VideoColumns.MIME_TYPE,
				MediaStore.Video.VideoColumns.DURATION };

		String[] sel_video = {
				MediaStore.Video.Media._ID,
				MediaStore.Video.VideoColumns.MIME_TYPE,
				MediaStore.Video.VideoColumns.DURATION };
		Uri uri = MediaStore.Files.getContentUri("external");
		// calculate duration from media data.
		if (getActivity() == null)
			return duration;
		ContentResolver resolver = getActivity().getContentResolver();
		if (resolver != null) {
			// The path is matched exactly, with Utils.getDBString supplying the quoted literal.
			String where = MediaStore.Files.FileColumns.DATA + " = "
					+ Utils.getDBString(path);

			if (mimeType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
				cursor = resolver
						.query(uri, sel_audio, where, null, null);
			} else {
				cursor = resolver
						.query(uri, sel_video, where, null, null);
			}
			try {
				if (cursor != null && cursor.moveToFirst()) {
					int duration_column = cursor
							.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION);
					secs = cursor.getLong(duration_column) / 1000;
					duration = MusicUtils.makeTimeString(getActivity(), secs);
				}
			} catch (Exception e) {
				LogTool.e(TAG, e.toString());
				MyLog.custException(TAG, "", e);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} else {
			LogTool.d(TAG, "Can't get content resolver.");
		}

		// Reached when no row matched, the stored duration was under one second, or no resolver
		// was available; the file's own metadata is tried next.
		if (secs == 0) {
			MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
			try {
				metaRetriever.setDataSource(path);
				String tmpDuration = metaRetriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				if (tmpDuration != null) {
					// The metadata value is a millisecond string, so "90500" becomes 90 seconds
					// before formatting.
					long lDuraton = Long.valueOf(tmpDuration) / 1000;
					duration = MusicUtils.makeTimeString(getActivity(), lDuraton);
				}
			} catch (Exception e) {
				MyLog.custException(TAG, "", e);
			} finally {
				try {
					metaRetriever.release();
				} catch (Exception e) {
					MyLog.custException(TAG, "", e);
				}
			}
		}

		if (duration == null)
			duration = "";
		return duration;
	}
    
    /**
     * Carries the row position for one category's query from doQuery to the callback.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        private int position = 0;
        public QueryHandler(Context context, int position) {
            super(context.getContentResolver());
            this.position = position;
        }

        // The query runs on a background thread and its result is
        // returned in this callback so that we can handle the UI on it.
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) { 
            // When the fragment is detached, the cursor is closed here, because refresh, which
            // would otherwise close it, is not called.
            if (getActivity() == null) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
             if(null != cursor){
                 int iCurCount = cursor.getCount();
                 LogTool.d(TAG, "onQueryComplete count = " + iCurCount);
                 // Hands the cursor to refresh, which takes ownership and closes it.
                 AppFileAdapter appFileAdapter = (AppFileAdapter)mRecyclerView.getAdapter();
                 appFileAdapter.refresh(position, cursor);
              }else {
                  LogTool.d(TAG, "onQueryComplete cursor is null ");
              }
        }
    }
    
    /**
     * Turns observer messages into requeries on the main thread. It ignores every message once the
     * activity has been collected.
     */
    private class UpdateFileListHandler extends Handler {
        private WeakReference<Activity> wReference;

        public UpdateFileListHandler(WeakReference<Activity> wReference) {
            this.wReference = wReference;
        }

        @Override
        public void handleMessage(Message msg) {
            if (wReference.get() == null){
                return;
            }
            switch (msg.what) {
                case 8704:
                    // Each 8704 message restarts a one-second timer for 2201. A burst of changes
                    // within a second therefore causes a single requery of all six categories.
                    this.removeMessages(2201);
                    this.sendEmptyMessageDelayed(2201, 1000L);
                    break;
                case 2201:
                    if (wReference.get() != null) {
                        // Reruns every category query. Each result rebinds its row with a new
                        // grid.
                        startQuery();
                    }
                    break;     
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
