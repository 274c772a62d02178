package com.melrolia.filemanager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.filescanner.FileDataBase;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.lanclient.LanDeviceUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FileListFragment extends ListGridSwitchFragment{
    private final String TAG = getClass().getSimpleName();
    private int mFileListLocalCount;
    /**
     * This is static, so every instance and the static getter share one current path. It starts
     * out null.
     */
    private static String mCurrentPath = null;
    public static String mNewFileName = null;
    private FihFile mFihFile;
    private Activity mActivity;
    
    /**
     * With hidden files shown, only ".nomedia" is left out. Otherwise every entry that
     * File.isHidden reports is dropped, which on Android means names starting with ".".
     */
    public static class FileShowFilter implements FilenameFilter{
        @Override
        public boolean accept(File dir, String filename) {
            File file = new File (dir.getAbsolutePath() + File.separator + filename);
            
            if (m_bShowHiden) {
                return file != null && !filename.equals(".nomedia");
            }else{
                return file != null && !file.isHidden();
            }
        }
    }

    /**
     * The first item in list order whose root is a prefix of toPath wins and becomes the current
     * selection. Returns null, and leaves the selection unchanged, when nothing matches.
     */
    private SpinnerListItem setSpinnerItem(String toPath) {
        final List<SpinnerListItem> spinnerItemList = SpinnerList.getSpinnerListItems();
        for (int i = 0; i < spinnerItemList.size(); i++) {
            SpinnerListItem currentSpinnerListItem = spinnerItemList.get(i);
            if (toPath.startsWith(currentSpinnerListItem.root)) {
                SpinnerList.setCurrentSelection(i);
                LogTool.d(TAG, "setCurrentSelection 8" + i);
                return currentSpinnerListItem;
            }
        }
        return null;
    }
        
    /**
     * Returns an empty list for an empty path or when listing fails. mFileListLocalCount is
     * updated only after a successful listing, so on failure it keeps the earlier count.
     */
    private List<FihFile> getFilesFromLocal(String path) {
        List<FihFile> fihFiles = new ArrayList<FihFile>();
        if (TextUtils.isEmpty(path)) {
            LogTool.e(TAG, "path == null");
        } else {
            LogTool.d(TAG, "open path = " + path);
            File f = new File(path);
            File[] files = f.listFiles(new FileShowFilter());

            if (files == null) {
                LogTool.e(TAG,"files == null");
            } else {
                for (int i = 0; i < files.length; i++) {
                    FihFile entry = new FihFile(files[i]);
                    fihFiles.add(entry);
                }
                getMyFileOperator().setFileArrayFileColumns(path, fihFiles);
                mFileListLocalCount = fihFiles.size();
            }
        }
        return fihFiles;
    }
    
    /**
     * Non-local storage types always report 0.
     */
    public int getFileListCount(SpinnerListItem currentSpinnerListItem) {
        int iCount = 0;
        if (currentSpinnerListItem.type == StorageType.TYPE_LOCAL) {
            iCount = mFileListLocalCount;
        }
        return iCount;
    }

    public static String getCurrentPath() {
        return mCurrentPath;
    }
    
    /**
     * True for any mount point and for the one fixed path compared here.
     */
    private static boolean isRoot(String path) {
        if (StorageVolumeUtil.isMountPoint(path) || path.equals("/storage/emulated/999")) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * The comparison ignores case. An unreadable directory, where list() returns null, counts as
     * no match.
     */
    private static boolean checkFilenameExist(String currentPath,String newFilename){
        boolean isExsitname = false;
        File currentfile = new File(currentPath);
        String[] filename = currentfile.list();
        if(filename != null){
            for (String file_name : filename) {
                if(file_name.equalsIgnoreCase(newFilename)){
                    return true;
                }
            }
        }
        return isExsitname;
    }
    
    /**
     * Appends " 1", " 2" and so on until the name is free. For example, in "/a/b", if "New folder"
     * and "New folder 1" exist, the result is "New folder 2". A null path falls back to
     * "/sdcard/". Only TYPE_LOCAL is probed; other types get folder_name back unchanged.
     */
    private String getNewFolderName(String current_path, String folder_name, StorageType type,
            String appKey) {
        String default_name = folder_name;
        String head_name = "/sdcard/";
        if (current_path != null) {
            if (current_path.endsWith(File.separator)) {
                head_name = current_path;
            } else {
                head_name = current_path + File.separator;
            }
        }

        int i = 1;
        switch (type) {
        case TYPE_LOCAL:
            File f = new File(head_name + folder_name);
            while (f.exists()) {
                folder_name = default_name + " " + (i++);
                f = new File(head_name + folder_name);
            }
            break;
        }
        return folder_name;
    }

    private void doNewFolder() {

        LogTool.d(TAG, "doNewFolder");

        if(FileOperator.isBreakOtgOperation(getContext())){
            ToastUtil.showToast(getActivity(),R.string.fih_file_browser_error_illegal_operation);
            LogTool.d(TAG, "cancel doNewFolder because isBreakOtgOperation");
			((FileManagerMain) getActivity()).foreBackToMainPage();
            return;
        }
           
        Context ctx = new ContextThemeWrapper(getActivity(),
                R.style.Theme_DeviceDefault_Light);
        final View view = View.inflate(ctx, R.layout.newfolderview, null);
        final EditText name = (EditText) view.findViewById(R.id.folder_name);
        final TextView path = (TextView) view.findViewById(R.id.path);
        final TextView error = (TextView) view.findViewById(R.id.error_log);
        final SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();

        // The path label swaps the storage root prefix of the current path for a readable storage
        // name. An item counts as OTG when "usb" appears in its root or description, or when its
        // description contains the framework OTG string.
        if (item.root != null) {
            if (mDataSourceType == StorageType.TYPE_LOCAL) {
                if (item.isRemovable) {   // otg or sdcard
                    if ((item.root != null && item.root.toLowerCase().contains("usb"))
                            || (item.description != null && (item.description
                                    .contains(FileManagerApp.mFrameworkOTGstr) || item.description.toLowerCase()
                                    .contains("usb")))) {
                                 //OTG
                                 path.setText("("
                                         + mCurrentPath.replaceFirst(
                                                 item.root,
                                                 getString(R.string.mainpage_OTG_storage)) + ")");
                    }else{  //sdcard
                        path.setText("("
                                + mCurrentPath.replaceFirst(
                                        item.root,
                                        getString(R.string.mainpage_sdcard_storage))
                                + ")");
                    }
                }else{  // emulate
                    path.setText("("
                            + mCurrentPath
                                    .replaceFirst(
                                            item.root,
                                            getString(R.string.mainpage_phone_storage)) + ")");
                }
            } else if (item.root.equals(LanDeviceUtil.LAN_DISK_ROOT_PATH)) {
                path.setText("(" + item.description + getCurrentPath() + ")");
            } else {
                path.setText("("
                        + getCurrentPath().replaceFirst(item.root,
                                item.description) + ")");
            }

            // On full storage only a toast is shown, and no dialog opens.
            if (FileOperator.isStorageFull(item.root)) {
                ToastUtil.showToast(getActivity(),R.string.str_netstorage_insufficient_storage);
                LogTool.d(TAG, "Storage is full at " + item.root + " isOTg " +item.isOtg);
            } else {
                // The suggested name is preselected in full so typing replaces it.
                name.setText(getNewFolderName(getCurrentPath(),
                        getString(R.string.fih_filebrowser_new_folder_name),
                        item.type, item.appid));
                name.setSelection(0, name.getText().length());
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The dialog can outlive the fragment's attachment, so a click after
                        // detach is ignored.
                        if(getActivity() == null){
                            return ;
                        }

                        LogTool.d(TAG, "which = " + which);
                        // The same listener serves both buttons, so this check keeps Cancel from
                        // doing anything.
                        if (which == DialogInterface.BUTTON_POSITIVE) {

                            final String folder_name = name.getText()
                                    .toString().trim();

                            // The checks run in this order: empty name, invalid characters, then
                            // an existing entry. The existence check applies only to local storage
                            // and ignores case, so "Photos" blocks "photos".
                            if (folder_name.equals("")) {
                                Toast.makeText(
                                        getActivity(),
                                        R.string.fih_file_browser_error_empty_folder_txt,
                                        Toast.LENGTH_SHORT).show();
                                return ;
                            } else if (!Utils.checkFilenameValid(folder_name)) {
                                Toast.makeText(
                                        getActivity(),
                                        R.string.fih_file_browser_error_invalid_folder_txt,
                                        Toast.LENGTH_SHORT).show();
                                return ;
                            } else if (mDataSourceType == StorageType.TYPE_LOCAL
                                    && checkFilenameExist(getCurrentPath(),
                                            folder_name)) {
                                Toast.makeText(
                                        getActivity(),
                                        R.string.fih_file_browser_file_folder_exsit,
                                        Toast.LENGTH_SHORT).show();
                                return ;
                            }
                            
                            if (mActivity != null) {
                                InputMethodManager imm = (InputMethodManager) mActivity
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
                            }

                            final StorageType type = SpinnerList
                                    .getCurrentSpinnerItemType();
                            if (type == StorageType.TYPE_LOCAL) {
                                
                                switchFileManagerDebugStatus(folder_name);
                                
                                final File folder = new File(getCurrentPath(),
                                            folder_name);
                                final SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
                                boolean result = false;
                                boolean isNotFindFile = false;
                                
                                if(item.description != null && 
                                        (item.description.toLowerCase().contains("usb") || item.description.contains(FileManagerApp.mFrameworkOTGstr))){
                                    // OTG state is checked again at confirm time because the
                                    // device can change while the dialog is open. As at the start
                                    // of doNewFolder, this leaves for the main page instead of
                                    // creating anything.
                                    if(FileOperator.isBreakOtgOperation(getContext())){
	                                    ToastUtil.showToast(getActivity(),R.string.fih_file_browser_error_illegal_operation);
	                                    LogTool.d(TAG, "cancel doNewFolder because isBreakOtgOperation");
						 				((FileManagerMain) getActivity()).foreBackToMainPage();
	                                    return;
	                                }
                                	
                                    FileOperator.getOTGPermission(getActivity(), SpinnerList.getCurrentSpinnerItem().root);
                                    
                                    if(Constants.mOTGPermission == Constants.OTGPermissionType.FILE){
                                        result = folder.mkdir();
                                        
                                    }else if(Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE){
                                        // The DocumentFile branch builds on the tree URI in
                                        // Utils.OTG_URI, which is read only after
                                        // getOTGUriPreferences has run.
                                        Utils.getOTGUriPreferences(getActivity());
                                        DocumentFile pickedDir = DocumentFile.fromTreeUri(
                                                getActivity(),
                                                Uri.parse(Utils.OTG_URI));
                                        DocumentFile pickedDirTemp = null;
                                        
                                        pickedDirTemp = FileOperator.getDocumentFilePath(getActivity(), item, getCurrentPath(), pickedDir);
                                        // A null lookup means the current path has no match under
                                        // the granted tree. isNotFindFile selects the "not found"
                                        // toast instead of the generic create error.
                                        if(pickedDirTemp == null){
                                        	result = false;
                                        	isNotFindFile = true;

                                        } else {
                                            pickedDirTemp = FileOperator.getDocumentFilePath(getActivity(), item, getCurrentPath(), pickedDir).createDirectory(folder_name);
                                            if(pickedDirTemp != null){
                                                result = pickedDirTemp.exists();
                                            }                                        
                                        }                                        
                                    }
                                }else{   
                                    result = folder.mkdir();
                                }   
                                mNewFileName = folder_name;
                                // Only a successful create rescans the new folder and reloads the
                                // list so it shows up.
                                if(result){ 
                                    FileDataBase.ScanFolder(folder.getAbsolutePath()); 
                                    FileListResetLoader();
                                }else{
                                	if(isNotFindFile){
                                        Toast.makeText(getActivity(),R.string.fih_file_browser_error_not_find_file, Toast.LENGTH_SHORT).show();
                                	}else{   
                                    Toast.makeText(getActivity(),R.string.fih_file_browser_error_create_folder_txt,Toast.LENGTH_SHORT).show();
                                }
                                }

                            }
                        }
                    }
                };

                final AlertDialog new_folder = new AlertDialog.Builder(ctx)
                        .setTitle(R.string.add_new_folder_menu)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create();
               // The keyboard is requested visible, and the dialog layout is not resized when it
               // opens.
               new_folder.getWindow().setSoftInputMode(
                       WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                       WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
               // This runs at least 300 ms after posting, which is after new_folder.show() below
               // has run, so the field is on screen when the keyboard is asked for.
               new Handler().postDelayed(new Runnable() {
                       @Override
                       public void run() {
                               InputMethodManager inputmanager = (InputMethodManager)mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                               inputmanager.showSoftInput(name, 0);
                       }
               }, 300);
                new_folder.show();
                // The watcher is attached only after show(), so the name set by setText above does
                // not trigger it, and getButton() already has buttons to return.
                TextWatcher tw = new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start,
                            int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void afterTextChanged(Editable s) {
                        if (name.getText().toString().trim().length() == 0) {
                            new_folder.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            error.setText(R.string.fih_file_browser_error_empty_folder_txt);
                        }else{
                            boolean isChange = false;
                            if(!Utils.checkFilenameValid(name.getText().toString().trim())){
                                // correctFileName edits s in place, which runs this watcher again
                                // on the corrected text. The toast is shown only while the
                                // fragment is attached, because getString needs it.
                                Utils.correctFileName(s,isChange);
                                if(isAdded()){
                                    showToast(getString(R.string.fih_file_browser_cannot_contain_characters,getIllegalString()));
                                }
                                // A 50 ms vibration accompanies the invalid-character toast.
                                Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                                vibrator.vibrate(50);
                            }else{
                                error.setText(null);
                                new_folder.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            }
                                
                            // A positive value from isMaxFileName triggers a second correction
                            // with isChange set. The error below appears when the result is
                            // exactly 0 with no such correction, or negative after one.
                            if(Utils.isMaxFileName(name.getText().toString().trim()) > 0){
                                isChange = true;
                                Utils.correctFileName(s,isChange);
                            }
                            
                            int iMaxLength = Utils.isMaxFileName(name.getText().toString().trim());
                            if((iMaxLength == 0	&& !isChange) ||(iMaxLength < 0 && isChange)){
                                error.setText(R.string.fih_file_browser_reach_max_characters);
                            }
                        }
                    }
                };
                name.addTextChangedListener(tw);
            }
        }
    }
    
    /**
     * Does nothing for a null item or while the fragment is detached.
     */
    private void requestRename(SpinnerListItem item, FihFile fihfile){
        if(item == null ){
            return;
        }
        
        if(getActivity() == null){
            return ;
        }

        // For USB/OTG items the rename runs only when getOTGPermission returns true. Otherwise the
        // document-URI dialog is shown instead.
        if(item.description != null && (item.description.toLowerCase().contains("usb") || item.description.contains(FileManagerApp.mFrameworkOTGstr))){
            
    		if (FileOperator
                    .getOTGPermission(getActivity(), item.root)) {
                doRename(item, mFihFile);
    		}else{
                DeleteDialog deleteDialog = new DeleteDialog();
                deleteDialog.getDocumentFileUriDialog(mActivity, this, 8722, Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
                
            }
    	}else{
            doRename(item, mFihFile) ;
    	}
    }
}
