package com.melrolia.filemanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that lists files for the current storage item and runs the option-menu actions on the
 * checked items. It works on local storage and on favorites, where each favorite entry points at
 * its own target storage item.
 */
public class FileListFragment extends ListGridSwitchFragment {
	/**
	 * Taken from the runtime class, so a subclass logs under its own name.
	 */
	private final String TAG = getClass().getSimpleName();
	private ArrayList<String> mCheckItemPathList;
	private ArrayList<FihFile> mCheckItemFihFileList;
	private ArrayList<String> mFavoritePathList;
	private File mContextFile;
	private FihFile mFihFile;
	private SharedPreferences mSharedPFS;
	private String mCurFilePath;
	private long mFileID;
    private String mFileName ;
    private short fihpageid;
    private PopupMenu setAudioPopup;
    /**
     * Passed to the favorite add and remove threads started from this fragment.
     */
    @SuppressLint("HandlerLeak")
    private Handler mUpdateFileListHandler;
    private OptionMenuState mOptionMenuState;
    private CopyState mCopyState;
    private FileOperator mFileOperator;
    private Activity mActivity;
    
    /**
     * This method switches to SELECTION and tests for NORMAL and SELECTION. The other states are
     * not referenced here.
     */
    public static enum OptionMenuState { NORMAL, SELECTION, PASTE_COPY, PASTE_CUT, PASTE_UPLOAD, 
		PASTE_DOWNLOAD, DISK};
    
    public boolean myOptionsItemSelected(MenuItem item) {
	       // The single-item fields are refreshed only when exactly one item is checked. With zero
	       // or several checked items, mFihFile, mContextFile and the rest keep their earlier
	       // values. The single-file actions below (wallpaper, ringtone, alarm, contact, rename,
	       // detail, single share) all read these fields.
	       if ( mCheckItemFihFileList != null && mCheckItemFihFileList.size() == 1 ) {
               mFihFile = mCheckItemFihFileList.get(0);
               mFileName = mFihFile.mName;
               mFileID = mFihFile.mID;
               mContextFile = new File(mFihFile.mPath);
               mCurFilePath = mContextFile.getAbsolutePath();
	       }
	       
			// Logged before the OTG check, so an item rejected by that check is still counted.
			Statistics.eventStatistics(getActivity(), item.getItemId(), Statistics.fihPageType[0], -1);
	       	LogTool.d(TAG, "myOptionsItemSelected: item.getItemId()=" + item.getItemId());
            // Blocks every menu action, including cancel and about. The fragment returns to the
            // main page and reports the item as not handled.
            if (FileOperator.isBreakOtgOperation(getContext())) {
                ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
                LogTool.d(TAG, "cancel myOptionsItemSelected because isBreakOtgOperation");
                ((FileManagerMain)getActivity()).foreBackToMainPage();
                return false;
            }
	       
            // Only the favorite add and remove items, and the set_* items on local or favorite
            // storage, return true. Every other path ends at the final return false.
            switch (item.getItemId())  {
                case android.R.id.home:
                case R.id.menu_cancel:
                	doCancel();
                	// After doCancel the state is read again: if it is NORMAL, the select-page
                	// statistics end and the list-page statistics start.
                	if (mOptionMenuState == OptionMenuState.NORMAL) {
                		Statistics.pageEnd(getActivity(), "file_select_view", 138);
                		Statistics.pageStatistics(getActivity(), "file_list_all_view", 131);
                	}
                    break;
                case R.id.shortcut:
	               	 // Each favorite is resolved to its own target storage item, and entries whose
	               	 // target is null are skipped. The loop runs over mCheckItemPathList but
	               	 // indexes mCheckItemFihFileList, so the two lists must be the same length and
	               	 // in the same order.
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
                case R.id.compress:
                	// A new list is built so doZip gets its own copy of the selection.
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
                	if(mDataSourceType == StorageType.TYPE_FAVORITE)
            		{
                		setSpinnerCurFileItem();
            		}
                	mCopyState = CopyState.MOVE;
                    // Move is started only on local storage. Copy below calls selectPath with 1 as
                    // the second argument and no storage check, while move passes 2.
                    switch (SpinnerList.getCurrentSpinnerItemType()) {
                    case TYPE_LOCAL:
                        selectPath(1, 2);
                        break;
                    default:
                        break;
                    }
                    break;
                case R.id.share:
    				// The limit is checked before anything is sent. For example, 501 checked items
    				// show the limit toast with 501 filled in. The break skips doCancel, so the
    				// selection is kept.
    				if (mCheckItemPathList.size() > 500) {
    					Toast.makeText(getActivity().getBaseContext(), String.format(String.valueOf(getText(R.string.dialog_select_file_limitataion_description)), mCheckItemPathList.size()), Toast.LENGTH_LONG).show();
    					break;
    				}
                    if (mCheckItemPathList != null) {
                    	if(mDataSourceType == StorageType.TYPE_LOCAL) 
                    	{
	                    	// Several items are sent as a path list. A single item is sent as one
	                    	// file with its MIME type.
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
                    		// Favorites send the resolved target paths from
                    		// getFavoriteCheckedList, not the entries in mCheckItemPathList.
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
                    ListGridEnum mode = getListGridMode();
                	ListGridEnum newMode = ListGridEnum.LIST;
                	// The icon set here is the mode the next tap will switch to, not the current
                	// one.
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
            			// Stored as the enum ordinal, so reordering ListGridEnum changes what a
            			// saved value means. If mSharedPFS is null, the new mode is not saved.
            			ed.putInt("FRAGMENT_FILE_VIEWMODE_KEY", newMode.ordinal());
	            		ed.commit();
            		}
            		// Recorded under the sort item id, with the mode that was active before the
            		// switch.
            		Statistics.eventStatistics(getActivity(), R.id.sort, fihpageid, mode.ordinal());
                	break;
                case R.id.memory_status:
                	 SpinnerListItem item2 = SpinnerList.getCurrentSpinnerItem();
                     // Memory status is shown only for local storage. Other types do nothing.
                     if (item2.type == StorageType.TYPE_LOCAL) {
                         MemoryStatusDialog.showMemoryStatus(getActivity(), getCurrentPath(),
                                 getActivity().getResources().getString(R.string.fih_file_browser_menu_memory_status_txt));
                     }
                	break;
                case R.id.select_item:
                	mOptionMenuState = OptionMenuState.SELECTION;
                	((FilesAdapter)getAdapter()).setAdapterOptionMenuState(mOptionMenuState);
                	// The count shown is the current size of mCheckItemPathList.
                	if(getActivity() != null)
                		((FileManagerMain)(FileManagerMain)getActivity()).updateSelectionText(mCheckItemPathList.size());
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
                    if (getActivity() != null && mDataSourceType == StorageType.TYPE_LOCAL) {
                    	SpinnerListItem spinnerListItem = SpinnerList.getCurrentSpinnerItem();
                    	// A description containing "usb" in any case, or the framework OTG string
                    	// as-is, marks OTG storage. A null description counts as ordinary storage.
                    	if (spinnerListItem.description == null || !(spinnerListItem.description.toLowerCase().contains("usb")
                    			|| spinnerListItem.description.contains(FileManagerApp.mFrameworkOTGstr))) {
                    		doNewFolder();
                    	}
                    	else {
                    		// OTG storage needs permission on the item root. Without it, a dialog
                    		// asks for the document URI under request code 8721, and no folder is
                    		// created.
                    		if (FileOperator.getOTGPermission(getActivity(), 
                    				SpinnerList.getCurrentSpinnerItem().root)) {
                    			doNewFolder();
                    		}
                    		else {
                    			DeleteDialog deleteDialog = new DeleteDialog();
                        		deleteDialog.getDocumentFileUriDialog(mActivity, this, 
                        				8721, 
                        				Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
                    		}
                    	}
                    }
                    break;
                case R.id.copy:
                	mCopyState = CopyState.COPY;
                    selectPath(1, 1);
                    break;
                case R.id.unselect_all:
                    doCancel();
                    doSelectItemMode();
                    break;
                case R.id.remove_from_my_favorite:
            		{
	            		SpinnerListItem curitem = SpinnerList.getCurrentSpinnerItem();
	    				// A copy is handed to the background thread, so doCancel and later
	    				// selection changes do not change what it works on.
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
            			ArrayList<FihFile> filelist = new ArrayList<FihFile>(mCheckItemFihFileList);
                    	if (mFileOperator != null) {
                    		mFileOperator.FavoriteOpeAddThread(filelist, 
    								getCurrentItem, getActivity(), mUpdateFileListHandler);
                    	}
                	}
                    doCancel();
                    return true;
                case R.id.add_playlist:
                	// Favorites use only the first checked item to decide the storage type, then
                	// pass mFavoritePathList as the source paths.
                	if (mDataSourceType == StorageType.TYPE_LOCAL) {
                    	Intent playlistChooser = new Intent();
                        playlistChooser.setClass(getActivity(), PlayListChooserActivity.class);
                        playlistChooser.putStringArrayListExtra("PLAYLISTS_SOURCE_PATH", mCheckItemPathList);
                        startActivityForResult(playlistChooser,
                        		8729);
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
										8729);
							}
						}

					}
                    break;
                case R.id.set_wallpaper:
                    doCancel();
                    switch (SpinnerList.getCurrentSpinnerItemType()) {
                    case TYPE_LOCAL:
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
                    		 c.moveToFirst();
                    		 Uri  targetUri = null;
                    		 if(c.getCount() != 0){
                    			 int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
                    			 targetUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    		 }else{
                    			 targetUri = Uri.parse("file://"+mContextFile.getAbsolutePath());
                    		 }
                    		 Intent wallpaperintent = new Intent(Intent.ACTION_ATTACH_DATA);
                    		 wallpaperintent.setDataAndType(targetUri, "image/*");
                    		 wallpaperintent.putExtra("mimeType", "image/*");
                    		 startActivityForResult(Intent.createChooser(wallpaperintent, 
                    		 (CharSequence) getText(R.string.fih_file_browser_set_image_txt)), 8725);
                    	}
                        return true;

                        // Runs only when the favorite's target is local storage. Otherwise nothing
                        // happens but the item still counts as handled.
                        case TYPE_FAVORITE:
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
			                    		 c.moveToFirst();
			                    		 Uri  targetUri = null;
			                    		 if(c.getCount() != 0){
			                    			 int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
			                    			 targetUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			                    		 }else{
			                    			 targetUri = Uri.parse("file://"+mContextFile.getAbsolutePath());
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
                	// Built once and then reused. The set_alarm visibility is decided only at
                	// creation, so a later change to the app setting has no effect on this popup.
                	// Popup clicks come back into this method, so their ids are handled by cases
                	// in this same switch.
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
                	if (mDataSourceType == StorageType.TYPE_FAVORITE) {
						// Only the first checked path is unzipped. Favorites are guarded against
						// an empty list and a null path.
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
        				// Local selection: only a null first path is guarded here.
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
                	
                	SpinnerListItem spitem = SpinnerList.getCurrentSpinnerItem();
            		// A favorite can be renamed only when its target resolves to local storage.
            		// Other storage types are ignored.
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
                	SpinnerListItem curItem = SpinnerList.getCurrentSpinnerItem();
                	if(curItem.type == StorageType.TYPE_LOCAL)
                	{
                		mFileOperator.getDetails(mContextFile, mFihFile.mCustFileColumns.mMIMEType);
                	}
					else if(curItem.type == StorageType.TYPE_FAVORITE)
                	{
                		// An mIsExists value of 1 marks an existing file. A missing file, or a
                		// favorite whose target cannot be resolved, shows the not-exists detail
                		// instead.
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
                	// Favorites only log when the target cannot be resolved. The selection is
                	// cancelled in every case.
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
                	doCancel();
                    switch (SpinnerList.getCurrentSpinnerItemType()) {
                    case TYPE_LOCAL:
                        try {
                        	// A NullPointerException from this call is shown to the user as "file
                        	// cannot be used" instead of crashing.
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
                	doCancel();
                    switch (SpinnerList.getCurrentSpinnerItemType()) {
                    case TYPE_LOCAL:
                        try {
                            Intent alarm_intent = new Intent();
                            alarm_intent.setClass(getActivity().getApplicationContext(), AlarmClockListActivity.class);
                            // On local storage the raw absolute path is set as the data on every
                            // Android version.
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
						            // Favorites use a FileProvider URI from N on, with the same
						            // grant loop as the wallpaper case. Before N, they pass the
						            // raw path like the local case.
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
                	// On M and later, GET_ACCOUNTS must be granted first. If it is missing, the
                	// permission is requested and the method returns false before doCancel, so the
                	// selection stays for a retry.
                	if (CDAUtils.getAndroidSDKVerdion() >= Build.VERSION_CODES.M) {
                		int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                				Manifest.permission.GET_ACCOUNTS);
    					if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
    						RequestSinglePermission(getActivity(), Manifest.permission.GET_ACCOUNTS,
                                    25345,
                                    25346);
                			return false;
                		}
                	}
                	doCancel();
                    switch (SpinnerList.getCurrentSpinnerItemType()) {
                    case TYPE_LOCAL:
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
	       // Items that only break out of the switch report themselves as not handled.
	       return false;
    }
}
