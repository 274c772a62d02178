/*
 * Abstract base Fragment for category pages that list rows from a content URI, using column names
 * and the URI that subclasses put into the m_strQuery_* fields. All instances share one static
 * menu state in mOptionMenuState (0 normal, 1 multi-select, 2 search) and one search query in
 * strWhere. Selection is kept as row IDs in mCheckedItems, with matching view holders in
 * mCheckItemViewHolderList. Changes are reported through onItemSelectedChange to the
 * FragmentListener and through changeMenuState to FileManagerMain. onCreate builds the wait dialog
 * and registers a connectivity receiver, which onDestroy unregisters along with the content
 * observer. onDetach cancels the pending CheckItemTask, closes the cursor and tells the activity.
 * Paste, rename, shortcut, cloud delete and share-link work goes to FileOperator,
 * CloudServiceProxy, ShortcutManager or a launcher broadcast.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.feature.ShareLinkInfo;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.mimetype.MimeTypeMap;
import com.melrolia.filemanager.provider.ApksScaner;
import com.melrolia.filemanager.search.SearchResultsFormat;
import com.melrolia.filemanager.util.AppInfo;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.MimeTypeResource;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.filemanager.widget.TextImageView;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Base fragment of the category pages (photo, video, audio, document, apk).
 */
@SuppressLint({ "HandlerLeak", "NewApi" })
abstract public class CustomFragment extends Fragment {

    private static final boolean DEBUG = true;
    // Built from the runtime class, so log lines carry the concrete subclass's simple name rather
    // than CustomFragment.
    private final String TAG = getClass().getSimpleName();

    public static final int FIH_FILE_MSG_FAVORITE_CUS_UPDATE = 16;
    public static final int FIH_FILE_MSG_FAVORITE_CUS_ADD_FINISH = 17;
    public static final int FIH_FILE_MSG_FAVORITE_CUS_REMOVE_FINISH = 18;
    // Passed as the third argument of MimeTypeResource.getResourceId in addShortcut, so the icon
    // lookup picks the shortcut variant of the file-type resource.
    public static final int TYPE_SHORTCUT = 2;

    public Thread QueryViewHolderListThread;
    public String strQuery;

    // view modes of custom : list or grid
    protected int mViewMode = 1;
    // switchViewModeMain stores mViewMode under this key in mSharedPFS; 1 means the grid is
    // visible and 0 means the list is. The key is protected and not final, so a subclass can give
    // its page a key of its own.
    protected String m_strViewModeKey = "FRAGMENT_IMAGE_VIEWMODE_KEY";

    protected String strStorageSrc = "";
    // storage info for custom
    protected String m_Custom_Storage_Name;
    protected String m_Custom_Storage_Type;
    protected String m_Custom_Storage_Title;
    protected String m_Custom_Storage_ID;
    protected String m_Custom_Storage_Format;
    protected String m_Custom_Storage_IsExists;

    // Used as an index into Statistics.fihPageType and Statistics.customType and passed to
    // DeleteDialog.getFilePathArrayFromID, so it must be a valid index for those arrays.
    protected int m_iFragmentType;
    // shared file for each fragment
    protected SharedPreferences mSharedPFS = null;
    // On every connectivity change it returns at once if any network reports CONNECTED. Otherwise,
    // if the cloud chooser dialog is open, it closes it and shows the no-network toast. With no
    // open dialog the broadcast has no effect.
    private BroadcastReceiver NetWorkChangeBroadcastReceiver =  new BroadcastReceiver(){  
        @Override
        public void onReceive(Context context, Intent intent) {
           ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(  Context.CONNECTIVITY_SERVICE );  
           // If the manager is null the loop is skipped and the change is treated like having no
           // connected network.
           if(connectivityManager!=null){
               NetworkInfo [] networkInfos =  connectivityManager.getAllNetworkInfo();  
                  for ( int i = 0; i < networkInfos.length; i ++) {  
                        NetworkInfo.State state = networkInfos[i].getState();  
                        if  (NetworkInfo.State.CONNECTED  == state) {  
                              return ;
                       }  
                  }  
           }
           // Only the cloud chooser is closed; the wait dialog and other dialogs stay as they are.
           if(chooser_cloud!=null && chooser_cloud.isShowing()){
               chooser_cloud.dismiss();
               ToastUtil.showToast(getActivity(), R.string.no_network_connection);
           }
        }  
    };  
    // Registered on the application context, so the registration does not hang on the activity;
    // onCreate calls this and onDestroy must call the matching unregister exactly once, because
    // unregistering a receiver that is not registered throws IllegalArgumentException.
    private void regNetWorkChangeBroadcastReceiver(){
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().getApplicationContext().registerReceiver(NetWorkChangeBroadcastReceiver, intentFilter);
    }
    // Must use the same application context as the register call, since a receiver is unregistered
    // on the context that registered it.
    private void unregNetWorkChangeBroadcastReceiver(){
        getActivity().getApplicationContext().unregisterReceiver(NetWorkChangeBroadcastReceiver);
    }
    
    // fragment item count number
    protected int m_iMyItemsCount = 0;

    // Must be non-null before onDestroy, CheckItemTask, doLocalPaste, addShortcut and the rename
    // dialog use it; no method of this class assigns it.
    protected Activity mActivity;
    // wait dialog shown while loading
    protected ProgressDialog mFileLoaderPrgDialog;
    protected volatile long mGlobalTaskID = 0;

    // selected files for deleting, adding to favorite and so on
    protected List<Long> mSelectedFileList = new ArrayList<Long>();

    // Owned by the fragment: clearCursorAdapter and onDetach close it and set it to null, and
    // getCusCount counts its rows.
    protected Cursor mCursor;

    // Setting the field to null after closing means a second call does nothing and getCusCount
    // returns 0 until a new cursor is set.
    protected void clearCursorAdapter() {

        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    // The gap comes from Utils for the given column count; left and right get half of it, top gets
    // all of it and bottom none. For example a gap of 16 gives margins 8, 16, 8, 0, and a gap of
    // 15 gives 7, 15, 7, 0 because of integer division.
    protected FrameLayout.LayoutParams getGridViewLayoutParams(int column) {

        int gridViewColumnGap = Utils.getGridViewColumnGap(getContext(),column);
        FrameLayout.LayoutParams mLayoutParams;
        mLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mLayoutParams.setMargins(gridViewColumnGap / 2, gridViewColumnGap, gridViewColumnGap/2, 0);

        return mLayoutParams;
    }

    protected short fiheventid;
    protected String EventID = null;

    // The wait dialog is built first so showWaitDialog works from here on. The activity must have
    // an action bar, since getActionBar() is used without a null check.
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        initWaitDialog();
        regNetWorkChangeBroadcastReceiver();
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity().getWindow().setNavigationBarColor(getResources().getColor(R.color.navigation_below_list));
    }

    public boolean isRenameFolder = true;
    public String IS_RENAME_FOLDER_KEY = "IS_RENAME_FOLDER_KEY";

    // Saves the search query, the current spinner root, the static menu state, the item count and
    // the selected row IDs, each under its own "SAVED_" key.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("SAVED_QUERY", strWhere);
        // SpinnerList.getCurrentSpinnerItem() must be non-null while the state is saved.
        outState.putString("SAVED_CUR_ROOT", SpinnerList.getCurrentSpinnerItem().root);
        outState.putInt("SAVED_OPTION_STATE", mOptionMenuState);    //save menu
        outState.putInt("SAVED_ITEM_COUNT", m_iMyItemsCount);
        // Save the selection state
        long[] tempArray = new long[getSelectedSize()];
        for(int i=0;i<getSelectedSize();i++){
            tempArray[i] = getSelectedItem(i);
        }
        outState.putLongArray("SAVED_CHECK_LIST", tempArray);
    
    }

    public String fTitle;
    public String fAccountName;
    public String fAccountType;
    public int fFormat;
    public int fIsExists = 1;
    public String fFavoriteFrom;
    public String favoriteID;

    @Override
    public void onPause() {
        super.onPause();
    };

    // Runs only when mAP is set and reports that an APK scan is needed. ApksScaner gets the
    // application context and runs on a new thread that this class does not keep or stop.
    protected void startLocalApkScan(){
        
        if((mAP!=null) && mAP.isNeedScanApk()){
            Thread t=new Thread(new ApksScaner(getActivity().getApplicationContext()));
            t.start();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    protected MediaContentObserver mCustomContentObserver;
    // Unregisters the connectivity receiver and the content observer before the framework
    // teardown; mActivity must be set by then.
    @Override
    public void onDestroy(){
        unregNetWorkChangeBroadcastReceiver();
        mActivity.getContentResolver().unregisterContentObserver(mCustomContentObserver);
        super.onDestroy();
    }
    // Cancels the last CheckItemTask and allows its thread to be interrupted. Clearing mAP makes
    // startLocalApkScan do nothing afterwards. The cursor is closed, and the host activity must
    // implement FragmentListener or the cast throws ClassCastException. Nulling countListener
    // stops onItemSelectedChange from reporting once the fragment is detached.
    @Override
    public void onDetach() {
        super.onDetach();
        if(mCheckItemTask!=null){
            mCheckItemTask.cancel(true);
           mCheckItemTask = null;
        }
        mAP = null;
        if (mCursor != null) {
        	mCursor.close();
            mCursor = null;
		}
        ((FragmentListener) getActivity()).onFragmentDetach(this,
                mFragmentIndex);
        countListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    // Passed back to the activity in onFragmentDetach so it can tell which page left.
    protected int mFragmentIndex = 0;
    // receives the selection count changes
    protected FragmentListener countListener;

    // Returns 0 when there is no cursor or it is closed, for example right after
    // clearCursorAdapter or onDetach.
    public int getCusCount() {
    	int iResult = 0;
    	if((mCursor!=null) && !mCursor.isClosed()){
    		iResult = mCursor.getCount();
        }
        return iResult;
    }
	
    // A new task is made on each call because an AsyncTask can run only once; the serial executor
    // runs the checks one after another in order, and only the newest one is kept for onDetach to
    // cancel.
    private void doCheckItemTask(){
        mCheckItemTask = new CheckItemTask();
        mCheckItemTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,(Void[])null);
    }
    
    // Subclasses fill these with the column names and content URI of their category;
    // getAbsolutePathFromUri, CheckItemTask and doCusShowHideQuery build queries from them, so
    // they must be set before those run.
    protected String m_strQuery_ID;
    protected String m_strQuery_DATA;
    protected String m_strQuery_MIME_TYPE;
    protected String m_strQuery_DISPLAY_NAME;
    protected String m_strQuery_SIZE;
    protected String m_strQuery_MODIFY_DATE;
    protected String m_strQuery_Duration;
    protected Uri m_uriQuery_URI;
    protected CheckItemTask mCheckItemTask;

    // Reads the m_strQuery_DATA column of the first row of the URI. It returns "" when the query
    // gives no cursor or no rows, and getColumnIndexOrThrow throws IllegalArgumentException if
    // that column is missing.
    protected String getAbsolutePathFromUri(Uri uri) {
    	String strResult = "";
        String[] proj = { m_strQuery_DATA };
    	ContentResolver cr = getActivity().getContentResolver();
        Cursor cursor = cr.query(uri, proj, null, null, null);
        if(cursor != null){
            int icolumnIndex = cursor.getColumnIndexOrThrow(m_strQuery_DATA);
            if (cursor.moveToFirst()) {
            	strResult = cursor.getString(icolumnIndex);
            }
            cursor.close();
        }
        
        return strResult;
    }
    // Returns null when the fragment is detached; otherwise it fills the given holder and returns
    // it, unchanged if the query has no rows. The query uses the application context from
    // FileManagerApp. item must be non-null whenever a row exists, since its appid is copied.
    protected ViewHolder getHolderFromUri(ViewHolder holder,
            Uri uri,
            int fragmentType,
            SpinnerListItem item
            ) {

        if (getActivity()==null) {
            return null;
        }
        Context ctx = FileManagerApp.getApp().getApplicationContext();
        ContentResolver cr = ctx.getContentResolver();

        String[] proj = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATA,
        };
        Cursor cursor = cr.query(uri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Every row overwrites the same holder, so when the URI matches several rows the
                // last one wins; a single-item URI gives one row.
                while (!cursor.isAfterLast()) {
                    int mimetypeid = cursor
                            .getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                    int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    int id = cursor.getColumnIndex(MediaStore.MediaColumns._ID);

                    holder.fileID = cursor.getLong(id);
                    holder.strPath = cursor.getString(data);
                    holder.mimeType = cursor.getString(mimetypeid);
                    // An empty stored MIME type falls back to the type MimeTypeMap derives from
                    // the path.
                    if (TextUtils.isEmpty(holder.mimeType)) {
                        holder.mimeType = MimeTypeMap.getSingleton()
                                .getMimeTypeFromPath(holder.strPath);
                    }

                    // Bare names become full audio types: "mp3" becomes "audio/mpeg" and "aac"
                    // becomes "audio/aac". "text/x-imelody" is mapped to "audio/imelody"; other
                    // values pass through unchanged.
                    if (!TextUtils.isEmpty(holder.mimeType)) {
                        if (holder.mimeType
                                .equals("mp3")) {
                            holder.mimeType = "audio/mpeg";
                        } else if (holder.mimeType
                                .equals("text/x-imelody")) {
                            holder.mimeType = "audio/imelody";
                        } else if (holder.mimeType
                                .equals("aac")) {
                            holder.mimeType = "audio/aac";
                        }
                    }
                    holder.uri = uri;
                    holder.mAppID = item.appid;
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return holder;
    }

    // Reads only the first row, from the columns _id, path, size and modify. If a column is
    // missing, getColumnIndex gives -1 and the read throws. The MIME type is always set to the APK
    // package type, the stored size is narrowed to int, and the fragment must be attached because
    // getActivity() is used without a check.
    protected ViewHolder getAPKsHolderFromUri(
            Uri uri,
            ViewHolder holder ,
            SpinnerListItem item) {

        Context ctx = getActivity();
        ContentResolver cr = ctx.getContentResolver();
        Cursor cursor = cr.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                holder.fileID = cursor.getLong(cursor
                        .getColumnIndex("_id"));
                holder.mimeType = "application/vnd.android.package-archive";
                holder.strPath = cursor.getString(cursor
                        .getColumnIndex("path"));
                holder.size = (int) cursor.getLong(cursor
                        .getColumnIndex("size"));
                holder.strDate = cursor.getString(cursor
                        .getColumnIndex("modify"));

                holder.uri = uri;
                holder.mAppID = item.appid;
            }
            cursor.close();
        }
        return holder;

    }

    // A null or empty list does nothing. Otherwise the wait dialog is shown, the IDs are unboxed
    // into a long array, and a background thread asks CloudServiceProxy to delete them under the
    // current spinner item's appid. A RemoteException is only printed.
    protected void doCloudDelete(ArrayList<Long> ids) {
        if (ids != null && !ids.isEmpty()) {
            showWaitDialog();
            final long[] transformedList = new long[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                transformedList[i] = ids.get(i);
            }
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The activity and the current spinner item are read when the thread runs,
                        // not when doCloudDelete is called.
                        new CloudServiceProxy(getActivity().getApplicationContext())
                                .reqDeleteFile(SpinnerList.getCurrentSpinnerItem().appid, transformedList);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    protected void doSignOut() {
        SpinnerList.getCurrentSpinnerItemType().ordinal();
    }
    
    // for each Fragment
    protected FileOperator mFileOperator;
    private ArrayList<Long> mCusFavoriteIDList = new ArrayList<Long>();
    // Cleared by clearSelectedList when the data source is TYPE_RECENT, and returned live by
    // getRecentIDList.
    private ArrayList<Long> mCusRecentIDList = new ArrayList<Long>();
    protected SpinnerListItem getCusFavoriteItem = null;
    
    public String[] mQueryColumns=new String[0];
    /**
	 * shareLinkHandler receives the result of the share link request
	 */
	protected Handler shareLinkHandler = new Handler() {
		// Runs on the looper of the thread that built the fragment, as a Handler made with no
		// Looper argument binds to the current thread's looper. Any message first closes the wait
		// dialog. On success msg.obj must be a ShareLinkInfo, whose link is added after the
		// localized prefix and shown in the share dialog; on failure a toast is shown.
		@Override
		public void handleMessage(Message msg) {
			dissmissWaitDialog();
			switch(msg.what){
			case Constants.FILEMANAGER_SHARE_LINK:
				String linkString = getResources().getString(R.string.share_link_toast);
				showShareDialog(linkString+((ShareLinkInfo)msg.obj).getShareLink());
				break;
			case Constants.FILEMANAGER_SHARE_LINK_FAIL:
				Utils.DismissMyDialog(mFileLoaderPrgDialog);
				ToastUtil.showToast(mActivity, R.string.share_link_fail);
				break;
			default:
				break;
			}
			
		}
	};


    // Closed by the connectivity receiver when no network is connected.
    Dialog chooser_cloud = null;
    // Static, so every CustomFragment instance reads and writes the same value: 0 is normal, 1 is
    // multi-select and 2 is search.
    protected static int mOptionMenuState = 0;
    /**
     * when click search by name option menu,if EditText not empty,save the current query to strWhere
     * when refresh media database,statistics by strWhere
     * when search file by name for normal mode,if backarror key is clicked,query file from database by strWhere
     */
    protected static String     strWhere="";
    /**
     * query token for onQueryComplete
     */
    public static int QUERY_TOKEN=34;
    public static int QUERY_TOKEN_FAVORITE=39; 
    public static int QUERY_TOKEN_RECENT=43;
    
    // Set to true by doSelectAll and to false by doCancel, CheckItemTask,
    // clearOptionStatusStorageChanged and initOptionMenuState; updateMultiSelectModeViewholder
    // reads it to draw checked rows.
    protected boolean bMultiSelectMode ;    //whether in multi-select mode

    // Lets the check be posted as a Runnable; each run builds a fresh CheckItemTask through
    // doCheckItemTask.
    protected Runnable checkItemRunnable = new Runnable() {
        @Override
        public void run() {
            doCheckItemTask();
        }
    };
    
    // Checks in the background whether the selected IDs still exist under m_uriQuery_URI. If none
    // do, it clears the selection and resets the menu state, and it returns true only when that
    // state really changed, so onPostExecute rebuilds the menu only then.
    protected class CheckItemTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... arg0) {

        	if(isCancelled()){
        		return false;
        	}
            // Snapshot taken before any change so the end of doInBackground can tell whether the
            // state moved.
            int orgState = mOptionMenuState;
            if (mOptionMenuState == 2) {  //search state,do nothing
                return false;
            }
            if (isSelectedListEmpty()) {  //no check item,do nothing
                return false;
            }


            String[] sel = new String[] { m_strQuery_ID };
            List<Long> mCheckedItemsChange = getSelectedList();
            // getSelectedList returns the live list, so a copy is taken and the query text is
            // built from that copy.
            ArrayList<Long> null_list = new ArrayList<Long>(mCheckedItemsChange);
            if(null_list.isEmpty()){
                return false;
            }
            // The list's toString has brackets, which are cut off: IDs [12, 40, 7] become "12, 40,
            // 7", and with an ID column of "_id" the selection is "_id In (12, 40, 7)".
            String strArrayList = null_list.toString();
            strArrayList = strArrayList.substring(1, strArrayList.length() - 1);
            String where = m_strQuery_ID + " In (" + strArrayList + ")";

            Cursor cList = null;
            try {
                cList = mActivity.getContentResolver().query(m_uriQuery_URI, sel, where, null, null);
                // If even one ID still matches, the whole selection is kept as it is, including
                // IDs that no longer exist.
                if (cList != null) {    //all the check item are empty,remove all
                    if (cList.getCount() == 0) {
                    	clearSelectedList();
                    }
                }
            } catch (Exception ex) {
                // A failed query is logged and the selection is left unchanged.
                MyLog.custException(TAG, "", ex);
            }
            finally{
                if(cList != null){
                    cList.close();
                }
            }

            // strWhere that is null or not empty counts as search state 2; only an empty non-null
            // query gives state 0.
            if (isSelectedListEmpty()) { //all the check item are empty,reset state
                bMultiSelectMode = false;
                if(strWhere!=null && TextUtils.isEmpty(strWhere)){
                    mOptionMenuState = 0;   //normal state
                }else{
                    mOptionMenuState = 2;   //search state
                }
                // Returning false when the state is unchanged keeps onPostExecute from rebuilding
                // the menu for nothing.
                if (orgState != mOptionMenuState) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (mActivity != null) {
                    mActivity.invalidateOptionsMenu();
                }
            }
        }
    }
    
	// Serves both as the cached views of one adapter row and as a Parcelable record of its file.
	// Only uri, position, size, the IDs, date, name, path, MIME type and app ID are written. type,
	// the f* fields and every view reference are left out and come back as defaults or null.
	public static class ViewHolder implements Parcelable{
		public Uri uri;
		public int position;
		public int size;
		public String strDate;
		public long fileID;
		public long songID;
		public long	parentID;
		public String strName;
		public String strPath;
		public String mimeType;
		public StorageType type;
		/**
		 * check is the box that updateMultiSelectModeViewholder ticks; checkBox is a separate
		 * field for the CustomView select mode.
		 */
		public CheckBox check;
		public CheckBox checkBox;		//for CustomView add select mode
		public RelativeLayout checkBox_deco_selected_layer; //for CustomView add select mode, when show this, hide checkBox_deco_normal_layer
		public RelativeLayout checkBox_deco_normal_layer; //for CustomView add select mode, if checkBox_deco_selected_layerer isn't visible, this is visible.
		public ImageView image;
		public TextView title;
		public TextView duration;
		public TextView fileSize;
		public String fTitle;
		public String fName;
		public String fType;
		public long fID;
		public int fFormat;
		public int fIsExists = 1;

		public LinearLayout linear;
		public TextView time;
		public View shadow;
		public ImageView playIcon;
		public ImageView menuKey;	//for ListView
		public ImageView iconVolumeG;
		/**
		 * Copied from SpinnerListItem.appid by getHolderFromUri and getAPKsHolderFromUri.
		 */
		public String mAppID;
	
		/**
		 * Returns 0 because no file descriptors are written into the parcel.
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * The write order must match createFromParcel exactly: uri, position, size, fileID,
		 * songID, strDate, strName, strPath, mimeType, mAppID, parentID. uri must be non-null,
		 * since its toString() is written.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(uri.toString());
			dest.writeInt(position);
			dest.writeInt(size);
			dest.writeLong(fileID);
			dest.writeLong(songID);
			dest.writeString(strDate);
			dest.writeString(strName);
			dest.writeString(strPath);
			dest.writeString(mimeType);
			dest.writeString(mAppID);
			dest.writeLong(parentID);
		}

		/**
		 * Required by the Parcelable contract; it reads the fields back in the order writeToParcel
		 * wrote them and rebuilds uri with Uri.parse.
		 */
		public static final Parcelable.Creator<ViewHolder> CREATOR = new Parcelable.Creator<ViewHolder>() {
			@Override
			public ViewHolder createFromParcel(Parcel source) {
				ViewHolder param = new ViewHolder();
				param.uri = Uri.parse(source.readString());
				param.position = source.readInt();
				param.size = source.readInt();
				param.fileID = source.readLong();
				param.songID = source.readLong();
				param.strDate = source.readString();
				param.strName = source.readString();
				param.strPath = source.readString();
				param.mimeType = source.readString();
				param.mAppID = source.readString();
				param.parentID = source.readLong();
				return param;
			}

			@Override
			public ViewHolder[] newArray(int size) {
				return new ViewHolder[size];
			}
		};

	}
	
    
    // Selected row IDs; every method here that changes it locks on the list itself, because
    // CheckItemTask's background thread and the UI thread both touch it.
    List<Long> mCheckedItems = new ArrayList<Long>();
    // View holders of the selected rows, locked on itself; additions compare holder references,
    // while removal and lookup match on fileID.
    ArrayList<ViewHolder> mCheckItemViewHolderList = new ArrayList<ViewHolder>();
    
    // Each list is cleared under its own lock. The recent-ID list is cleared only when the source
    // is TYPE_RECENT. The select-all flag is reset before onItemSelectedChange so listeners see a
    // cleared state.
    protected void clearSelectedList(){
        synchronized (mCheckedItems) {
            mCheckedItems.clear();
        }
        synchronized (mCheckItemViewHolderList) {
            mCheckItemViewHolderList.clear();
        }
        // first clear recent-flags
        if(mDataSourceType == StorageType.TYPE_RECENT){
            synchronized (mCusRecentIDList) {
                mCusRecentIDList.clear();
            }
        }
        
        mIsSelectAll = false;
        // then call back to Tab and UI, check the 'select all' status
        onItemSelectedChange();
        
    }

    // Duplicates are skipped; contains boxes the long, and Long.equals compares values.
    protected void add2SelectedList(long id){
        synchronized (mCheckedItems) {
            if (!mCheckedItems.contains(id)) {
                mCheckedItems.add(id);
            }
        }
    }
    // Long.valueOf makes this call remove(Object) rather than remove(int index); a bare long would
    // be narrowed to a position and remove the wrong entry or throw. Any removal also clears the
    // select-all flag.
    protected void removeSelectedItem(long id){
        synchronized (mCheckedItems) {
            mCheckedItems.remove(Long.valueOf(id));
        }
        mIsSelectAll=false;
    }
    // ViewHolder does not override equals, so contains compares references, and two holders with
    // the same fileID can both be added.
    protected void add2SelectedViewHolderList(ViewHolder v){
        synchronized (mCheckItemViewHolderList) {
            if (!mCheckItemViewHolderList.contains(v)) {
                mCheckItemViewHolderList.add(v);
            }
        }
    }
    
    // Matches on fileID rather than the reference, and clears the select-all flag afterwards.
    protected void removeSelectedViewHolderItem(ViewHolder v){
        synchronized (mCheckItemViewHolderList) {
            if (mCheckItemViewHolderList != null) {
                for (int i = 0; i < mCheckItemViewHolderList.size(); i++) {
                    long id = mCheckItemViewHolderList.get(i).fileID;
                    if (v.fileID == id) {
                        mCheckItemViewHolderList.remove(i);
                    }
                }
            }
        }
        mIsSelectAll=false;
    }
    // Replaces the whole selection with aList, keeping any duplicates in it; it does not reset
    // mIsSelectAll or notify listeners.
    protected void addList2SelectedList(ArrayList<Long> aList){
        synchronized (mCheckedItems) {
            mCheckedItems.clear();
            mCheckedItems.addAll(aList);
        }
        
    }
    
    // An index at or past the end gives -1: with three selected IDs, index 3 returns -1. A
    // negative index reaches get and throws.
    protected long getSelectedItem(int index){
        long lResult;
    	synchronized (mCheckedItems) {
            if (mCheckedItems.size() > index)
                lResult = mCheckedItems.get(index);
            else
                lResult = -1;
        }
        
        return lResult;
    }
    // Returns the live list, not a copy; the lock covers only reading the reference, so a caller
    // that iterates must lock on the list itself.
    protected List<Long> getSelectedList(){
        synchronized (mCheckedItems) {
            return mCheckedItems;
        }
    }
    
    // Also returns the live list; callers that iterate must lock on it the same way.
    protected ArrayList<ViewHolder> getHolderSelectedList(){
        synchronized (mCheckItemViewHolderList) {
            return mCheckItemViewHolderList;
        }
    }
    protected int getSelectedSize(){
    	
    	int iSize = 0;
        
        synchronized (mCheckedItems) {
            iSize = mCheckedItems.size();
        }
    	
        return iSize;
    }

    protected boolean isSelectedListEmpty(){
        synchronized (mCheckedItems) {
            return mCheckedItems.isEmpty();
        }
    }
    // The long is boxed, and the list compares values through Long.equals.
    protected boolean isContainInSelectedList(long id){
        synchronized (mCheckedItems) {
            return mCheckedItems.contains(id);
        }
    }
    // True when any held view holder has the same fileID; the loop keeps going after a match and
    // only the flag changes.
    protected boolean isContainInSelectedViewHolderList(ViewHolder v){
        boolean bFlag= false;
        synchronized (mCheckItemViewHolderList) {
            if (mCheckItemViewHolderList != null) {
                for (int i = 0; i < mCheckItemViewHolderList.size(); i++) {
                    long id = mCheckItemViewHolderList.get(i).fileID;
                    if (v.fileID == id) {
                    	bFlag= true;
                    }
                }
            }
        }
        return bFlag;
    }
    
    // Returns the live recent-ID list rather than a copy.
    protected ArrayList<Long> getRecentIDList(){
        synchronized (mCusRecentIDList) {
            return mCusRecentIDList;
        }
    }
   
    public int getViewMode() {

        return mViewMode;
    }

    protected SpinnerListItem mPasteFromSpinner; 
    protected SpinnerListItem mPasteToSpinner;

    // Toggles between the two views: from list (0) it shows mGridView and sets 1, otherwise it
    // shows mListView and sets 0. The hidden view's adapter is detached, and the button, which
    // must be a TextImageView if given, gets the icon of the other mode. mGridView and mListView
    // must both be non-null.
    protected void switchViewModeMain(LinearLayout ll) {
        	if (mViewMode == 0) {
                mViewMode = 1;
                mGridView.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
                mListView.setAdapter(null);
                mCustView=mGridView;
                if (ll != null)
                    ((TextImageView) ll).setImageResource(R.drawable.ic_menu_mode_list);
            } else {
                mViewMode = 0;
                mGridView.setVisibility(View.GONE);
                mGridView.setAdapter(null);
                mListView.setVisibility(View.VISIBLE);
                mCustView=mListView;
                if (ll != null)
                    ((TextImageView) ll).setImageResource(R.drawable.ic_menu_mode_grid);
            }
    	
        // commit writes at once, so the saved mode is already stored when this returns.
        if (mSharedPFS != null) {
            SharedPreferences.Editor editor=mSharedPFS.edit();
            editor.putInt(m_strViewModeKey, mViewMode);
            editor.commit();
        }
        
        // The context menu is registered on whichever view has just become visible.
        registerForContextMenu(mCustView);
        
        //statistics for view mode switch
        Statistics.eventStatistics(getActivity(), R.id.viewmode_switch, Statistics.fihPageType[m_iFragmentType], mViewMode);
    }
    // The list_grid app bar item calls this with null, so implementations must accept a null
    // button.
    protected abstract void switchViewMode(LinearLayout ll);
    
    // Always the visible one of mGridView and mListView; getMyView and alignPosition work on it.
    protected AbsListView mCustView;

    protected GridView mGridView;

    protected ListView mListView;
    
    protected AbsListView getMyView() {
        return mCustView;
    }

    protected volatile int m_iMyViewState = 0;

    // Set to null in onDetach; startLocalApkScan checks for null, while addShortcut reads its
    // bitmap cache directly.
    protected FileManagerApp mAP = null;
    
    protected SpinnerListItem mCurSpinnerListItem = null;

    /**
     * call when select this fragment
     */
    public void onCustomPageSelected() {
        // Takes the data source type from the spinner item that is selected now, then clears the
        // activity's select-all flag, the selection and the shared search state, leaving the menu
        // in normal state 0.
        SpinnerListItem item = SpinnerList.getSpinnerListItem(SpinnerList.getCurrentSelection());
        mDataSourceType = item.type;
        
        ((FileManagerMain)getActivity()).mIsSelectAll=false;
        clearSelectedList();
        mOptionMenuState=0;
        clearSearchStatus();
    }

    /**
     * Pop WaitDialog dismiss WaitDialog
     */
    private void initWaitDialog() {
        // Back can cancel the dialog, but touching outside it cannot; it needs an attached
        // activity, which is why onCreate builds it.
        mFileLoaderPrgDialog = new ProgressDialog(getActivity(),
                R.style.CustomProgressDialogTheme);
        mFileLoaderPrgDialog
                .setMessage(getString(R.string.fih_file_browser_waiting_txt));
        mFileLoaderPrgDialog.setCancelable(true);
        mFileLoaderPrgDialog.setCanceledOnTouchOutside(false);
    }

    // The dialog is null until onCreate has run, so this does nothing before then.
    protected void showWaitDialog() {
        if(mFileLoaderPrgDialog!=null){
            mFileLoaderPrgDialog.show();
        }
    }

    protected void dissmissWaitDialog() {
    	Utils.DismissMyDialog(mFileLoaderPrgDialog);
    }
    
    
    // clearSelectedList checks this to decide whether the recent-ID list is cleared too.
    protected StorageType mDataSourceType = StorageType.TYPE_HOME;  //source type of the current spinner item
    // selectPath starts the picker with this code, and its result comes back with the same code.
    protected static final int REQUEST_CODE_PICK_PATH = 1; //pick paste to or copy to
        
    public void setDataSourceType(SpinnerListItem item){
        mDataSourceType = item.type;
    }
    
    /**
     * leave select mode and restore the normal or search menu state
     */
    public void doCancel(){

        //normal mode
        if (strWhere != null && TextUtils.isEmpty(strWhere)) {   
            // No search is active, so the menu goes back to normal state 0.
            mOptionMenuState = 0;
        } else {    //search mode
            // A search is active, so state 2 is kept and the current category fragment from
            // FileManagerMain refreshes its search title.
            mOptionMenuState = 2;   
            Fragment f = ((FileManagerMain)getActivity()).getCurrentFragment();
            if(null != f){
                if(f instanceof PhotoFragment){
                	((PhotoFragment)f).updateSearchTitle();
                }else if(f instanceof VideoFragment){
                	((VideoFragment)f).updateSearchTitle();
                }else if(f instanceof AudioFragment){
                	((AudioFragment)f).updateSearchTitle();
                }else if(f instanceof DocumentFragment){
                	((DocumentFragment)f).updateSearchTitle();
                }else if(f instanceof ApkFragment){
                	((ApkFragment)f).updateSearchTitle();
                } 
            }
        }
        // The flags are reset before clearSelectedList notifies listeners, and changeMenuState
        // runs last so the menu is rebuilt from the empty selection.
        bMultiSelectMode = false;
        mIsSelectAll = false;
        clearSelectedList();
        changeMenuState();
    }

    /*
     * Function of Paste Part
     */
    /**
     * Select destination directory
     */
    protected void selectPath(int fetchType, int optionID) {
        // Starts the destination picker by implicit intent action, passing the fetch type, the
        // operation ID and the current spinner item's root and removable flag; the result returns
        // with REQUEST_CODE_PICK_PATH.
        Intent intent = new Intent("com.melrolia.filemanager.DOWNLOAD_LOCATION");
        intent.putExtra("FETCH_FOLDER_FROM", getActivity().getPackageName());
        intent.putExtra("FETCH_FOLDER_TYPE", fetchType);
        intent.putExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY", optionID);
        intent.putExtra("SPINNER_CURRENT_ITEM_ISREMOVABLE", SpinnerList.getCurrentSpinnerItem().isRemovable);
        intent.putExtra("IS_FROM_FILEMANAGER", true);
        intent.putExtra("SPINNERITEM_ROOT", SpinnerList.getCurrentSpinnerItem().root);
        
        startActivityForResult(intent, REQUEST_CODE_PICK_PATH);
    }
    
    // copy or move the selected files to the destination directory
    protected void doLocalPaste(String strDestDir, boolean bNeedDelSource,
            List<Long> selectedFileList, Handler mHandler,SpinnerListItem fromSpinnerItem,SpinnerListItem toSpinnerItem) {
        // The move flag is set first because PasteThread receives mFileOperator.isMoveState(). Row
        // IDs are turned into paths through DeleteDialog using the fragment type, and copyFileList
        // must be called before PasteThread.
        mFileOperator.SetMove(bNeedDelSource);
        LogTool.d(TAG, "doLocalPaste="+selectedFileList.size()+" getActivity()="+getActivity()+" mActivity="+mActivity);
        ArrayList<String> strArrayList = DeleteDialog.getFilePathArrayFromID(
                mActivity, selectedFileList, m_iFragmentType);
        mFileOperator.copyFileList(strArrayList);
        mFileOperator.PasteThread(strDestDir, mFileOperator.isMoveState(),
                mHandler,fromSpinnerItem,toSpinnerItem);
    }

    // Same order as the other overload, but it also passes a DocumentFile target and a flag for
    // deleting the SD card source, and it resolves paths with getActivity() instead of mActivity.
    protected void doLocalPaste(String strDestDir, DocumentFile file,
            boolean bIsNeedDelSdCardFile, boolean bNeedDelSource,
            List<Long> selectedfilelist,
            Handler mHandler,SpinnerListItem fromSpinnerItem,SpinnerListItem toSpinnerItem) {
        mFileOperator.SetMove(bNeedDelSource);
        ArrayList<String> strArrayList = DeleteDialog.getFilePathArrayFromID(
                getActivity(), selectedfilelist, m_iFragmentType);
        mFileOperator.copyFileList(strArrayList);
        mFileOperator.PasteThread(strDestDir, file, bIsNeedDelSdCardFile,
                mFileOperator.isMoveState(), mHandler,fromSpinnerItem,toSpinnerItem);
    }

    // Does nothing while the fragment has no activity.
    protected void showToast(int remindstring, int length) {
        Context context = getActivity();
        if (context != null) {
            Toast.makeText(context, remindstring, length).show();
        }
    }
    
    //clear search
    public static void clearSearchStatus() {

        // Static, so it clears the search for every instance; only search state 2 goes back to 0,
        // while select state 1 is left as it is.
        strWhere = "";
        //reset mOptionMenuState
        if(mOptionMenuState==2){
            mOptionMenuState = 0;
        }
    }
    
    /**
     * Group Items selecting
     */
    public boolean mIsSelectAll = false;
    
    /**
     * second layer fragment selected all items
     */
    protected void doSelectAll() {

        // A list size is never negative, so this block runs on every call and always enters
        // multi-select state 1.
        if (getSelectedSize() >= 0) {
            bMultiSelectMode = true;
            mOptionMenuState = 1;
            getActivity().invalidateOptionsMenu();
            //statistics of exit,all the executes are the same as exit
            Statistics.pageEnd(getActivity(), Statistics.customType[m_iFragmentType], Statistics.fihPageType[m_iFragmentType]);
            Statistics.pageStatistics(getActivity(), "file_select_view", 138);
        }
        // The method sets the flag but adds no IDs to mCheckedItems; listeners then get the
        // current count with the flag set, and the menu is rebuilt.
        mIsSelectAll = true;
        onItemSelectedChange();
        changeMenuState();
        dissmissWaitDialog();
    }

    // Reports only when this fragment is FileManagerMain's top view. It sends the checked count,
    // the cursor's row count, the select-all flag and the menu state to countListener, which is
    // null after onDetach.
    protected void onItemSelectedChange() {
    	FileManagerMain fileManager = (FileManagerMain)getActivity();
        if(fileManager!=null && fileManager.isFragmentTopView(this)){
            int argcheckCount = mCheckedItems.size();
            int argfileCount = getCusCount();
            if (countListener != null) {
                countListener.onItemSelectedChange(argcheckCount, argfileCount, mIsSelectAll,mOptionMenuState);
            }
        }
    }

    // Shows the share apps from Utils.getShareAppList in a themed dialog and does nothing when
    // detached. Touching outside the dialog does not close it, though that is set only after show.
    private void showShareDialog(final String strURL) {
    	Context ctx = null;
        if(getActivity() != null){
        	ctx = new ContextThemeWrapper(getActivity(), R.style.Theme_DeviceDefault_Light);
        }
        if(ctx != null){
        	View view = View.inflate(ctx, R.layout.share_link_dialog, null);
            ListView mListView = (ListView) view.findViewById(R.id.list_view);
            final ShareLinkListAdapter linkListAdapter = new ShareLinkListAdapter(Utils.getShareAppList(getActivity()), getActivity());
            mListView.setAdapter(linkListAdapter);
        	
            final Dialog dialog = new AlertDialog.Builder(ctx).setTitle(R.string.share_link_title).setView(view).create();
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    
            	@Override
            	public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
            		// Row 0 is handled as the copy-link entry and puts the URL on the clipboard;
            		// every other row sends it to that app.
            		if(position == 0){
            			ClipboardManager clip = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);     
                        clip.setText(strURL);  
                        dialog.dismiss();
            		}else{
                		Intent intent = new Intent(Intent.ACTION_SEND);
                		final AppInfo appInfo = (AppInfo)linkListAdapter.getItem(position);
                		// An explicit component sends the text straight to the chosen app with no
                		// system chooser.
                		intent.setComponent(new ComponentName(appInfo.getAppPkgName(), appInfo.getAppLauncherClassName()));  
        		        intent.setType("text/plain");  
        		        intent.putExtra(Intent.EXTRA_TEXT, strURL);  
        		        // NEW_TASK starts the target app in its own task.
        		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	            startActivity(intent);  
                		dialog.dismiss();
            		}
            	}
    
            });
        }
    }
    
    // show or hide the hidden file or directory
    protected boolean mIsShowHide = false;
    // A selection fragment appended to the category query; it is empty when hidden files are
    // shown.
    protected String strShowHide = "";
    // When hidden files are not shown, it excludes any path that contains a separator followed by
    // a dot. For example, with a data column "_data" the clause is "_data NOT LIKE '%/.%'", which
    // drops "/sdcard/.thumbs/a.jpg". A non-empty strWhere makes it start with " AND ". A null
    // context is only logged.
    protected void doCusShowHideQuery(Context context) {
        
    	if(context!=null){

            mIsShowHide = Utils.getSharedPreferenceValueCustom(context,"pref_show_hide", false);
            if (!mIsShowHide) {
                if(!TextUtils.isEmpty(strWhere)){
    	            strShowHide = " AND " + m_strQuery_DATA + " NOT LIKE '%" + File.separator + ".%'";
                }
                else{
                    strShowHide = m_strQuery_DATA+" NOT LIKE '%" + File.separator + ".%'";
                }
            } else {
                strShowHide ="";
            }
    	}
    	else
    	{
    		Log.e(TAG, this+": Activity that fragment is currently associated with is null!");
    	}
    }
    
    // Leaves multi-select and restores normal or search state after the storage changes; it does
    // not rebuild the menu itself.
    protected void clearOptionStatusStorageChanged(){

        bMultiSelectMode = false;
        clearSelectedList();
        //normal mode
        if (strWhere != null && TextUtils.isEmpty(strWhere)) {
            mOptionMenuState = 0;   // switch storage, restore the menu state
        } else {
            mOptionMenuState = 2;
        }
    }
    
    // Asks FileManagerMain to refresh the menu and, in search state 2, also applies its search
    // menu for other tabs.
    public void changeMenuState(){
        if(getActivity() != null){
            FileManagerMain activity = (FileManagerMain) getActivity();
            activity.refreshOptionsMenu();
            if (mOptionMenuState != 0) {
                if (1 == mOptionMenuState) {
                    if (mCheckedItems!= null && mCheckedItems.size() == 0) {
                    }
                } else if (2 == mOptionMenuState) {
                    activity.setMenuForOtherTabSearch();
                }
            }
        }
    }

    // Called at the end of myCreateOptionsMenu so each subclass can adjust the inflated menu.
    abstract void initOptionMenu(Menu menu);
    
    // The menu state is set before clearSelectedList, so listeners are told about the cleared
    // selection together with the new state.
    public void initOptionMenuState(){

        if (strWhere != null && TextUtils.isEmpty(strWhere)) {
            mOptionMenuState = 0;
        } else {
            mOptionMenuState = 2;
        }
        bMultiSelectMode = false;
        clearSelectedList();
    }

    // Calls the single-file overload for each path with SpinnerList's current item and the same
    // holder, so every file gets mCurHolder's MIME type, and each call ends in doCancel.
    public void addShortcut(SpinnerListItem item, ArrayList<String> fileListPath, ViewHolder mCurHolder) {
        for (String path : fileListPath) {
            File f = new File(path);
            addShortcut(SpinnerList.getCurrentSpinnerItem(), f, mCurHolder);
        }
    }
    
    /**
     * add shortcut into main screen
     */
    public void addShortcut(SpinnerListItem item,
            File contextFile,ViewHolder mCurHolder){

        // Below API 26 the success toast is shown before the broadcast, since sendBroadcast
        // returns nothing.
        if(Build.VERSION.SDK_INT < 26){
            ToastUtil.showToast(mActivity, R.string.fih_file_Add_shortcut_success);
        }
        StorageType type = item.type;
        String mimetype = mCurHolder.mimeType;
        String extension = FileUtils.getExtFromFilename(contextFile.getAbsolutePath()); 
        
        if (mimetype != null) {

            // For "video/3gpp" it asks MediaMetadataRetriever for the file's own MIME type and
            // keeps it when non-null; any error is logged and the holder's type is kept.
            if (mimetype.equals("video/3gpp")) {
                try {
                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    metaRetriever.setDataSource(contextFile.getAbsolutePath());
                    String actualMimeType = metaRetriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                    metaRetriever.release();
                    if (actualMimeType != null) {
                        mimetype = actualMimeType;
                    }
                } catch (Exception ex) {
                    MyLog.custException(TAG, "", ex);
                }
            } else if (mimetype.equals("*/*")) {
                mimetype = "unknown";
            }

        } else {
            mimetype = "unknown";
        }

        int resource_id = MimeTypeResource.getResourceId(mimetype, extension, TYPE_SHORTCUT);
        Uri contentUri = mCurHolder.uri;
        Intent shortcut_content = new Intent();
        shortcut_content.setAction(Intent.ACTION_VIEW);

        shortcut_content.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcut_content.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri contentURI = Uri.fromFile(contextFile);
        shortcut_content.setDataAndType(contentURI, mimetype);
        
        Log.d(TAG, "add shortcut. sdk " + CDAUtils.getAndroidSDKVerdion());
        // From API 26 the shortcut is pinned through ShortcutManager; the absolute path is its ID,
        // so each file has one shortcut ID.
        if (CDAUtils.getAndroidSDKVerdion() >= 26 ) {
            Icon icon;
            Bitmap bitmapFile = null;
        	// The cached thumbnail is looked up by holder path, modification time and length; mAP
        	// must be non-null here.
        	Bitmap bitmap = mAP.getBitmapFromCache(mCurHolder.strPath,contextFile.lastModified(),contextFile.length());
            if(bitmap!=null)
            {
                bitmapFile = Utils.getZoomImage(bitmap);
            }
            // A bitmap icon is used only for image types that have a cached thumbnail; everything
            // else gets the file-type resource.
            if (mimetype.startsWith("image/")
                    && bitmapFile != null) {
                icon = Icon.createWithBitmap(bitmapFile);
            } else {
                icon = Icon.createWithResource(getActivity(),resource_id);
            }
            ShortcutManager shortcutsMgr = getActivity().getSystemService(ShortcutManager.class);
            ShortcutInfo info = new ShortcutInfo.Builder(getActivity(), contextFile.getAbsolutePath())
                        .setShortLabel(contextFile.getName())
                        .setLongLabel(contextFile.getName())
                        .setIcon(icon)
                        .setIntent(shortcut_content)
                        .build();
            shortcutsMgr.requestPinShortcut(info, null);
        }else{
            // Before API 26 the launcher install-shortcut broadcast is used, with the same view
            // intent and the file name as label.
            Intent shortcut = new Intent(
            "com.android.launcher.action.INSTALL_SHORTCUT");
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut_content);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, contextFile.getName());

            Bitmap bitmapFile = null;
            Bitmap bitmap = mAP.getBitmapFromCache(contextFile.getAbsolutePath(),contextFile.lastModified(),contextFile.length());
            if(bitmap!=null)
            {
                bitmapFile = Utils.getZoomImage(bitmap);
            }
            if (mimetype.startsWith("image/")
                    && bitmapFile != null) {
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmapFile);
            } else {
                shortcut.putExtra(
                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(getActivity()
                            ,
                            resource_id));
            }
            getActivity().sendBroadcast(shortcut);
        }
        
        // Leaves select mode after the shortcut request.
        doCancel();
    }
    
    protected Intent mPasteIntent;
    
    // Returns early while the file system is busy or when the holder or its path is null.
    // Otherwise it opens a rename dialog with the old name filled in. A second dialog asks for
    // confirmation when the extension changes. Both OK handlers check that the file exists and the
    // name is valid, rename through FileOperator, and on success send message 261 to the handler.
    // doCancel runs on every OK and Cancel path.
    public void doRename(final Context context, final ViewHolder holder,final Handler mSkyDriveCommonHandler,final SpinnerListItem item) {

        
        if (FileOperator.getFileSystemBusyFlg()) {
            Toast.makeText(getActivity(),
                    R.string.fih_file_browser_error_filesystem_busy,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (holder == null || holder.strPath == null) {
            Log.w(TAG, "doRename failed due to null argument.");
            return;
        }

        final File f = new File(holder.strPath);
        final long fileID = holder.fileID;
        final String oldFileName = f.getName();

        final Dialog alertDialog;

        Context ctx = new ContextThemeWrapper(getActivity(), R.style.Theme_DeviceDefault_Light);
        View mView = View.inflate(ctx, R.layout.newfolderview, null);
        final EditText editName = (EditText) mView
                .findViewById(R.id.folder_name);
        TextView tvPath = (TextView) mView.findViewById(R.id.path);
        final TextView tvError = (TextView) mView.findViewById(R.id.error_log);
        
        editName.setText(oldFileName);
        tvPath.setText("(" + StorageVolumeUtil.getDescriptionPath(f.getAbsolutePath())+ ")");
        
        // Checked once when the dialog opens; it picks the selection range here and the toast text
        // after a rename.
        final boolean isFile = new File(holder.strPath).isFile();
        if(isFile){
            // Only the base name is selected: "photo.jpg" selects 0 to 5 ("photo"), "a.b.c"
            // selects "a.b", and a name with no dot such as "README" is selected whole.
            int stop = oldFileName.lastIndexOf(".");
            if(stop < 0){
            	stop = oldFileName.length();
            }
            editName.setSelection(0, stop);
        }else{
        	editName.setSelection(0, oldFileName.length());
        }

        // Built in advance but shown only from the main dialog's OK button when the extension
        // check fails.
        final Dialog alertDialog_filename_extention_check = new AlertDialog.Builder(ctx)
            .setMessage(R.string.change_file_name_extension_warning)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, with line breaks turned into spaces: "  new\nname.txt " becomes
                        // "new name.txt".
                        String editTextString = editName.getText().toString().trim().replaceAll("\n", " ");
                        // Check source file existence
                        if (!f.exists()) {
                            Toast.makeText(getActivity(),
                                    R.string.fih_file_browser_error_file_not_exists_txt,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            if (!Utils.checkFilenameValid(editTextString)) {
                                // show warning message ,when input name is
                                // invalid;
                                Toast.makeText(getActivity(),
                                        R.string.fih_file_browser_error_rename_txt,
                                        Toast.LENGTH_SHORT).show();
                            } else if (!oldFileName.equals(editName.getText().toString())) {
                                // close dialog and go on
                                File tempFile = new File(new File(f.getAbsolutePath()).getParentFile(),editTextString);
                                tempFile.getPath();
                                // FileOperator does the rename and reports success; the toast and
                                // handler message follow only when it succeeds.
                                boolean bResult = mFileOperator.doRename(getActivity(),item, f.getAbsolutePath(),editTextString);

                                if (bResult) {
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
                                    Message msg = new Message();
                                    // 261 is the message code the caller's handler receives after
                                    // a successful rename.
                                    msg.what = 261;
                                    mSkyDriveCommonHandler.sendMessage(msg);
                                }
                            }
                        }
                        // Runs whether or not the rename happened, so the page always leaves
                        // select mode.
                        doCancel();
                    }
                }
            ).setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	doCancel();
                    }
                }
            ).create();

        alertDialog = new AlertDialog.Builder(ctx)
                .setTitle(R.string.fih_file_browser_rename_menu_txt)
                .setView(mView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String editTextString = editName.getText().toString().trim().replaceAll("\n", " ");
                            String oldNameExtension = Utils.getFileNameExtension(oldFileName);
                            LogTool.d(TAG, "oldFileName extension: " + oldNameExtension);
                            
                            String newNameExtension = Utils.getFileNameExtension(editTextString);
                            LogTool.d(TAG,"newNameExtension extension: " + newNameExtension);
                            // The confirmation dialog is shown when the old and new extensions
                            // differ, or when the whole new name equals its extension; otherwise
                            // the rename runs here directly.
                            if(!oldNameExtension.equals(newNameExtension) || editTextString.equals(newNameExtension)){
                                alertDialog_filename_extention_check.show();
                            }else{
                                
                                // Check source file existence
                                if (!f.exists()) {
                                    Toast.makeText(getActivity(),R.string.fih_file_browser_error_file_not_exists_txt,Toast.LENGTH_SHORT).show();
                                } else {
                                    if (!Utils.checkFilenameValid(editTextString)) {
                                        // show warning message ,when input name is
                                        // invalid;
                                        Toast.makeText(getActivity(),
                                                R.string.fih_file_browser_error_rename_txt,
                                                Toast.LENGTH_SHORT).show();
                                    } else if (!oldFileName.equals(editName.getText().toString())) {
                                        // close dialog and go on
                                        File tempFile = new File(new File(f.getAbsolutePath()).getParentFile(),editTextString);
                                        tempFile.getPath();
                                        boolean bResult = mFileOperator.doRename(getActivity(),item, f.getAbsolutePath(),editTextString);

                                        if (bResult) {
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
                                            Message msg = new Message();
                                            msg.what = 261;
                                            mSkyDriveCommonHandler.sendMessage(msg);
                                        }
                                    }
                                }
                                doCancel();
                            }
                        }
                    }
                ).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	doCancel();
                        }
                    }
                ).create();
        // Touching outside does not close the dialog, so typed text is not lost by accident.
        alertDialog.setCanceledOnTouchOutside(false);
        // The keyboard is asked to be visible, and the window is not resized for it.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // The keyboard request runs 300 ms later, after alertDialog.show() below has put the field
        // on screen.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                /** Show soft keyboard */
                InputMethodManager inputmanager = (InputMethodManager) mActivity.getApplicationContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputmanager.showSoftInput(editName, 0);
            }
        }, 300);
        alertDialog.show();

        // Attached after show. An empty name disables OK and shows an error. An invalid name is
        // corrected in place, with a toast naming the illegal characters and a 50 ms vibration,
        // and a valid one re-enables OK.
        editName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // enable and disable button while with or without
                // words
                int iMax = 0;
                if (editName.getText().toString().trim().length() == 0) {
                    ((AlertDialog) alertDialog).getButton(
                            DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    editName.setHint(null);
                    tvError.setText(R.string.fih_file_browser_error_empty_name_txt);
                } else {
                    boolean bResult = Utils.checkFilenameValid(editName.getText().toString().trim());
                    if (!bResult) {
                        // correctFileName edits the Editable, and editing it inside
                        // afterTextChanged calls this watcher again with the corrected text.
                        Utils.correctFileName(s,isFile);
                        Toast.makeText(getActivity(), getString(R.string.fih_file_browser_cannot_contain_characters,getIllegalString()),Toast.LENGTH_LONG).show();
                        Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE); 
                        v.vibrate(50); 
                    } else {
                        tvError.setText(null);
                        ((AlertDialog) alertDialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    }

                    // else if reach max length,correct it and stop
                    // input
                    bResult = false;

                    // If the first check is positive the name is corrected and bResult becomes
                    // true; the check is then repeated. The limit message is shown when the new
                    // value is 0 with no correction, or below 0 after a correction.
                    iMax = Utils.isMaxFileName(editName.getText().toString().trim());
                    if (iMax > 0) {
                        Utils.correctFileName(s,isFile);
                        bResult = true;
                    }
                    iMax = Utils.isMaxFileName(editName.getText().toString().trim());
                    if ((iMax == 0 && !bResult) || (iMax < 0 && bResult)) {
                        tvError.setText(R.string.fih_file_browser_reach_max_characters);
                    }
                }
            }
        });
    }

	// Internal storage rejects only "/", while other storage lists the wider set of characters;
	// the string is put into the "cannot contain" toast.
	private String getIllegalString(){
		return Utils.isCurrentInteralSdCard()?"/":"/ \\ : * ? \" < > |";
	}
	
	// Uses reflection on the private field mShowing, which must be declared by the dialog's direct
	// superclass; otherwise the exception is printed and the dialog is not dismissed.
	public void dismiss(DialogInterface dialog) {
		try {
			Field field = dialog.getClass().getSuperclass().getDeclaredField(
					"mShowing");
			field.setAccessible(true);
			// mark the dialog as showing so that dismiss() really closes it
			field.set(dialog, true);
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void show(DialogInterface dialog) {
		try {
			Field field = dialog.getClass().getSuperclass().getDeclaredField(
					"mShowing");
			field.setAccessible(true);
			// 将mShowing的值改为false，就可以重新打开了
			field.set(dialog, false);
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Doubling single quotes keeps the path inside the SQL literal: "/a/b's" gives "_data LIKE
	// '/a/b''s%'". A non-empty where makes the fragment start with " AND " so it can be appended
	// to it.
	public String getAppSourceDirQuery(String where, String source) {
		String strAppDir;
		// escape single quotes so the path stays inside the SQL literal
		String escapedSource = source == null ? null : source.replace("'", "''");
		if (!TextUtils.isEmpty(where)) {
			strAppDir = " AND _data LIKE '" + escapedSource + "%'";
		} else {
			strAppDir = "_data LIKE '" + escapedSource + "%'";
		}
		return strAppDir;
	}
	
	// Opens FileSearchFilter marked as coming from this fragment; its result returns with
	// Constants.FIH_SEARCH_FILTER.
	public void doSearch() {
        Intent intent = new Intent(
        		getActivity().getApplicationContext(),
                FileSearchFilter.class);
        intent.putExtra("IS_FROM_CUSTOMFRAGMENT",true);
        startActivityForResult(intent, Constants.FIH_SEARCH_FILTER);
    }
	
	public int getOptionMenuState(){
		return mOptionMenuState;
	}
	// Static, so the new state applies to every CustomFragment instance.
	public static void setOptionMenuState(int state){
		mOptionMenuState=state;
	}
	
	// Called by the refresh and show-hidden menu items to reload the page.
	abstract public void startQuery();
	
	public int getFragmentType() {
		return m_iFragmentType;
	}
	
	// Clears the popup menu first so items are not added twice, then inflates the app bar menu and
	// lets MenuHelper adjust it for the non-select main page.
	public void initAppBarOptionMenu(PopupMenu popup , FihFile file){
	      popup.getMenu().clear();
	      Menu menu = popup.getMenu();
          popup.getMenuInflater().inflate(R.menu.option_menu_right_top_cust_fragment, menu);
          MenuHelper.NoSelectMode_Main_Page_AppBar(getActivity(), menu);
	}
	
	// Posted so it runs after pending layout. It scrolls to the first visible position so that row
	// sits at the top edge, and any exception is printed.
	public void alignPosition() {

        mCustView.post(new Runnable() {
            @Override
            public void run() {
            	try {
            		mCustView.setSelection(mCustView.getFirstVisiblePosition());
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        });
    }
	
	// Highlights the first case-insensitive match of keyStr. For "MyPhoto.jpg" and "photo", start
	// is 2 and end is 7. A null text gives null; a null key or no match gives the plain text.
	public SpannableStringBuilder fillColor(String resStr ,String keyStr){
		if(resStr == null){
			return null;
		}
		if(keyStr != null){
			int start = resStr.toUpperCase().indexOf(keyStr.toUpperCase());
			if(start > -1){
				int end = start + keyStr.length();
				int color = Color.parseColor("#3cb5e6");
				return new SearchResultsFormat(resStr, start, end, color).fillColor().getResult();
			}
		}
		return new SpannableStringBuilder(resStr);
	}
	
	abstract public void doSort();
	
	// Returns false for every item, handled or not.
	public boolean mAppBarOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
			case R.id.refresh:
	        {
	        	LogTool.d(TAG,"refresh");
	            startQuery();
	            break;
	        }
	        case R.id.show_hide:
	        {
	            // Flips the show-hidden preference; commit writes at once, so the new value is
	            // stored before startQuery runs.
	            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
	            boolean isChecked = sp.getBoolean("pref_show_hide", false);
	            sp.edit().putBoolean("pref_show_hide", !isChecked)
	                                   .commit();
	            startQuery();
	            break;
	        }
	        case R.id.list_grid:
	        {
	            // Passing null means no button icon is updated.
	            switchViewMode(null);
	            break;
	        }
	        case R.id.about:
	        {
	        	Intent about = new Intent();
                about.setClass(getActivity(), About.class);
                startActivity(about);
	        	break;
	        }
	        default:
	        {
	            break;
	        }
	     }
		
		return false;
	}
	
	// Outside state 1 both grid layers are hidden and the image filter is cleared. In
	// multi-select, a selected row is ticked and, in grid mode, darkened with the mask colour and
	// given the selected layer; an unselected grid row gets the normal layer. check and image must
	// be non-null, and in grid mode the layers must be too.
	public void updateMultiSelectModeViewholder(ViewHolder mHolder){
        //set check-box visibility for the state from other tab
        if(mOptionMenuState != 1){
			if (mHolder.checkBox_deco_selected_layer != null) {
				mHolder.checkBox_deco_selected_layer.setVisibility(View.GONE);
			}
			if (mHolder.checkBox_deco_normal_layer != null) {
				mHolder.checkBox_deco_normal_layer.setVisibility(View.GONE);
			}
            mHolder.image.clearColorFilter();
        }
        if (bMultiSelectMode) {
            if(isContainInSelectedList(mHolder.fileID)){
                mHolder.check.setChecked(true);
				if (mViewMode == 1) {
					int maskColor = getContext().getResources().getColor(R.color.selection_mask_color);
					mHolder.image.setColorFilter(maskColor,PorterDuff.Mode.DARKEN);
					mHolder.checkBox_deco_selected_layer.setVisibility(View.VISIBLE);
					mHolder.checkBox_deco_normal_layer.setVisibility(View.GONE);
				}
            }else{
                mHolder.check.setChecked(false);
                if(mViewMode==1){
                    mHolder.image.clearColorFilter();
                    mHolder.checkBox_deco_selected_layer.setVisibility(View.GONE);
					mHolder.checkBox_deco_normal_layer.setVisibility(View.VISIBLE);
                }
            }
        }else{
			mHolder.check.setChecked(false);
		}
	}
	
	// State 0 inflates the normal menu with sort, search, copy and delete always shown. State 1
	// inflates the empty-selection menu when nothing is checked, and otherwise the selection menu
	// with delete, move and share always shown. State 2 clears the menu. initOptionMenu then lets
	// the subclass adjust the result.
	public void myCreateOptionsMenu(Menu menu, MenuInflater inflater){
		LogTool.d(TAG, "myPrepareOptionsMenu");
		
	    if(mOptionMenuState == 0){  //normal mode
	        inflater.inflate(R.menu.normal_option_menu, menu);
	        
	        for (int i = 0; i < menu.size(); i++) {
	            MenuItem item = menu.getItem(i);
	            if(item.getItemId() == R.id.sort 
	                    || item.getItemId() == R.id.search 
	                    || item.getItemId() == R.id.copy
	                    || item.getItemId() == R.id.delete){   //(for sort,search,copy,delete)
	                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            }
	        }
	    }else if (1 == mOptionMenuState) {
	        if (mCheckedItems!= null) {
	            if(mCheckedItems.size() == 0){
	            	inflater.inflate(R.menu.select_mode_nothing, menu);
	            }else if(mCheckedItems.size()==0 && mIsSelectAll){	//must code like this. 
	            												//for ApkFragment, if mIsSelectAll is true and mCheckedItems size is 0, means empty dir.
	            	inflater.inflate(R.menu.select_mode_nothing, menu);
	            }else {
					inflater.inflate(R.menu.selection_option_menu, menu);

					for (int i = 0; i < menu.size(); i++) {
						MenuItem item = menu.getItem(i);
						if (item.getItemId() == R.id.delete
								|| item.getItemId() == R.id.move
								|| item.getItemId() == R.id.share) {
							item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
						}
					}
				}
	        }
	    }else if (2 == mOptionMenuState) {  //search state
	    	menu.clear();
	    }
		
		initOptionMenu(menu);
		
	}
	
}
