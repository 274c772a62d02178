/*
 * Compresses chosen files into a new zip archive and extracts zip or rar archives. Both jobs run
 * in AsyncTasks that show a progress dialog and set the file-system busy flag.
 * ZipTask.doInBackground picks an unused archive name beside the first path and calls zip.
 * UnzipTask.doInBackground picks unZipengine or unrar by extension. Each returns a RESULT_ code
 * that onPostExecute turns into toasts, handler messages and file database updates. Static fields
 * carry the output path, new name and rar progress range from the background methods to
 * onPostExecute, and cancellation is polled from FileOperator.getOperationCancelStatus.
 */
package com.melrolia.zip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Toast;

import com.melrolia.filemanager.CommonDlgFragment;
import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.FileOperator;
import com.melrolia.filemanager.filescanner.FileDataBase;
import com.melrolia.filemanager.filescanner.UpdateItem;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.log.MyLog;
import com.nbc.filemanager.R;

import de.innosystec.unrar.Archive;
import de.innosystec.unrar.UnrarCallback;
import de.innosystec.unrar.exception.RarException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;

public class ZipHelper {
	private static final boolean DEBUG = true;
	private static final String TAG = "ZipHelper";
	/**
	 * Outcome codes returned by zip, unZipengine and unrar and kept in each task's m_iResult.
	 * RESULT_WRONG_PARAMETER has no case in either onPostExecute, so it reaches the default branch
	 * and shows no toast.
	 */
	private static final int RESULT_SUCCESS = 0;
	private static final int RESULT_WRONG_PASSWORD = 1;
	private static final int RESULT_LOW_MEMORY = 2;
	private static final int RESULT_WRONG_PARAMETER = 3;
	private static final int RESULT_OPERATION_FAIL = 4;
	private static final int RESULT_FILE_NAME_TOO_LONG = 5;
	private static final int RESULT_CANCELLED = 6;
	private static final int RESULT_FAILED_INVALID_COMPRESS_FILE = 7;
	private static final int RESULT_FAILED_ENCRYPTED_RAR_FILE = 8;
	private static final int RESULT_FAILED_UNRAR_EXCEPTION = 9;
	/**
	 * Absolute path of the folder the latest extraction writes to. unZipengine and unrar set it,
	 * and UnzipTask.onPostExecute scans it, hands it to the preview handler or deletes it on
	 * cancel.
	 */
	private static String mUncompressPath="";
	/**
	 * Archive path chosen by ZipTask.doInBackground. zip deletes it on cancel, and
	 * ZipTask.onPostExecute registers or unregisters it with the file database and MediaStore.
	 */
	private static String mCompressedFilePath="";
	/**
	 * ZipTask first sets this to the base path without extension, then to the final archive path;
	 * the destZip parameter of zip shadows it.
	 */
	private static String destZip="";
	/**
	 * File name of the new archive or extraction folder, sent to the handler with the success
	 * message.
	 */
	private static String mNewFileName=null;
	/**
	 * Scratch folder used only by PREVIEW extractions, which write the selected entry here instead
	 * of beside the archive.
	 */
	public final static String FileManager_Temp_Dir = Constants.FILEMANAGER_HIDEN_PATH + File.separator + "ziptemp";
	
	/**
	 * Progress range for rar extraction: the sum of unpacked sizes of the entries to extract.
	 * calcTotalwork adds to it, so UnzipTask resets it to zero for each new task.
	 */
	private static long mRarTotalWork = 0;
	
	/**
	 * NORMAL extracts everything into a new folder beside the archive, MULTIPLE extracts the
	 * entries whose names equal or start with a listed name, and PREVIEW extracts one listed entry
	 * into FileManager_Temp_Dir.
	 */
	public static enum UnCompressType {
		NORMAL,
		MULTIPLE,
		PREVIEW
	}
	
	/**
	 * Shows the wrong-password dialog. Pressing OK or cancelling it sends message 11 to the
	 * handler for a preview and message 6 otherwise, then the dialog closes.
	 */
	private static void showWrongPasswordDlg(final Context context,final Handler handler,final UnCompressType type) {
		DialogInterface.OnClickListener backClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (type == UnCompressType.PREVIEW) {
					handler.sendEmptyMessage(11);
				} else {
				handler.sendEmptyMessage(6);
				}
			}
		};
		
		DialogInterface.OnCancelListener backCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (type == UnCompressType.PREVIEW) {
					handler.sendEmptyMessage(11);
				} else {
				handler.sendEmptyMessage(6);
				}
			}
		};
		
		// The inflated layout only fills the dialog body; nothing is read back from it.
		View view = View.inflate(context, R.layout.zip_pwd_confirm_dialog, null);
		// Wrapping the context applies the light device-default theme to the dialog, whatever
		// theme the activity uses.
		ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.Theme_DeviceDefault_Light);
		Dialog pwdConfirmDlg = new AlertDialog.Builder(ctw)
        .setTitle(context.getString(R.string.fih_file_browser_uncompress_error_password))
        .setView(view)
        .setOnCancelListener(backCancelListener)
        .setPositiveButton(context.getString(android.R.string.ok), 
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	if (type == UnCompressType.PREVIEW) {
	            		handler.sendEmptyMessage(11);
	            	} else {
						handler.sendEmptyMessage(6);
	            	}
	            	dialog.dismiss();
	            }
        	}).create();
        pwdConfirmDlg.show();
	}
	/**
	 * Zips the paths in params[0]. Index 0 holds the password, or null for no encryption, and
	 * indices 1 and up are the files or folders to add. The constructor opens the progress dialog
	 * and sets the busy flag, and onPostExecute undoes both.
	 */
	public static class ZipTask extends AsyncTask< ArrayList<String>, Void, Void >
	{
		private Uri uri;
		public ZipTask(Context context,Handler handler)
		{
			mContext = context;
			mHandler = handler;
			try {
				// The context must be an Activity for the cast. A NoClassDefFoundError from the
				// dialog setup is logged so that the task can still be created.
				CommonDlgFragment.showCustPrgDlg((Activity)mContext, R.string.fih_file_browser_compress_waiting_txt, 0,FileOperator.mProcessCancelHandler);
				FileOperator.setFileSystemBusyFlg(true);
			} catch (NoClassDefFoundError e) {
				Log.e(TAG,"NoClassDefFoundError e="+e.toString());
			}
			
			}
		/**
		 * Same setup as the two-argument constructor, but it also stores uri.
		 */
		public ZipTask(Context context,Handler handler, Uri uri)
		{
			mContext = context;
			mHandler =handler;
			this.uri=uri;
			CommonDlgFragment.showCustPrgDlg((Activity)mContext, R.string.fih_file_browser_compress_waiting_txt, 0,FileOperator.mProcessCancelHandler);
			FileOperator.setFileSystemBusyFlg(true);
		}
		
		/**
		 * The host rebinds the context after recreation through onAttach and clears it through
		 * onDettach. While it is null, onPostExecute skips the feedback but still closes the
		 * dialog and clears the flags.
		 */
		public void onAttach(Context context)
		{
			mContext = context;
		}
		
		public void onDettach()
		{
			mContext = null;
		}
		
		@Override
		protected void onPreExecute() 
		{
			 
		}

		@Override
		protected Void doInBackground(ArrayList<String>... params) {
			
			// A missing argument array leaves the generic failure result.
			if(params == null)
			{
				m_iResult = RESULT_OPERATION_FAIL;
			}
			else
			{
				ArrayList<String> zip_params = new ArrayList<String>();
				zip_params = params[0];
				if (zip_params == null) {
					if (DEBUG) LogTool.e(TAG,"null zipfile");
					m_iResult = RESULT_OPERATION_FAIL;
				} else {
					
					// Fewer than two elements means there is a password slot but no path to add.
					if(zip_params.size() < 2)
					{
						m_iResult = RESULT_OPERATION_FAIL;
					}
					else
					{
						String zippw = zip_params.get(0);
						String firstFilePath = zip_params.get(1);
						File file = new File(firstFilePath);
						// The archive is named after the first path. For example, the file
						// /sdcard/a/photo.jpg becomes /sdcard/a/photo and the folder
						// /sdcard/a/docs stays /sdcard/a/docs, before .zip is appended.
						if (file.isDirectory()) {
							destZip = firstFilePath;
						} else {
							int dotIndex = firstFilePath.lastIndexOf('.');
							if (dotIndex >= 0)
								destZip = firstFilePath.substring(0,dotIndex);
							else
								destZip = firstFilePath;
						}

						if (destZip.equals("")) {
							if (DEBUG) LogTool.e(TAG,"RESULT_WRONG_PARAMETER");
					
						}
						mCompressedFilePath = destZip+".zip";
						int  i = 0;
						
                        // Avoids overwriting an existing archive: if photo.zip exists it tries
                        // photo 1.zip, then photo 2.zip, until a free name is found.
                        while(new File(mCompressedFilePath).exists())
                        {
							mCompressedFilePath = destZip + " " + (++i) + ".zip";
                        }
						
						destZip = mCompressedFilePath;
						String fileName=FileUtils.getNameFromFilepath(destZip);
						// The limit is counted in encoded bytes, not characters, so names with
						// multibyte characters reach it sooner.
						if(fileName.getBytes().length>255)
						{
							m_iResult= RESULT_FILE_NAME_TOO_LONG;
						}
						else
						{
							// If zip throws, m_iResult keeps its initial RESULT_OPERATION_FAIL.
							try {
								m_iResult = zip(zip_params, zippw, destZip);
							} catch( Exception e ) {
								MyLog.custException("ZipHelper", "", e);
							}
						}
					
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			if( mContext != null )
			{
				switch(m_iResult)
				{
				case RESULT_SUCCESS:
					Toast.makeText(mContext, R.string.compress_finish, Toast.LENGTH_SHORT).show();
					// Sends the bare archive name with message 0, then queues the archive for
					// insertion in the file database and starts a scan so it shows up.
					mNewFileName=FileUtils.getNameFromFilepath(destZip);
					mHandler.obtainMessage(0, mNewFileName).sendToTarget();
					if(!TextUtils.isEmpty(mCompressedFilePath)) {
					File file = new File(mCompressedFilePath);
						if (file.exists() && DEBUG) {
							LogTool.d(TAG, "Exist:[" + mCompressedFilePath + "]");
						}
						FileDataBase.addItem2Queue(mCompressedFilePath,
								UpdateItem.DbOpType.INSERT, false);
						FileManagerApp.getApp().doFileScan();
					}
					break;
				case RESULT_LOW_MEMORY:
					Toast.makeText(mContext, R.string.no_memory_space, Toast.LENGTH_SHORT).show();
					break;
				case RESULT_FILE_NAME_TOO_LONG:
					Toast.makeText(mContext, R.string.fih_file_browser_error_name_too_long, Toast.LENGTH_SHORT).show();
					break;
				case RESULT_OPERATION_FAIL:
					Toast.makeText(mContext, R.string.fih_file_browser_error_gen_operation, Toast.LENGTH_SHORT).show();
					break;
				// zip deletes a cancelled archive, so when the file is gone its row is also
				// removed from the MediaStore files table by its _data path.
				case RESULT_CANCELLED:
					 LogTool.d(TAG, "Finished with Cancelled!!");
					 if(!TextUtils.isEmpty(mCompressedFilePath)) {
						 File device = new File(mCompressedFilePath);
						 if(!device.exists()) {
							 mContext.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data = ?", new String[] { mCompressedFilePath});
						 }
					 }
					
					 break;
				default:
					if (DEBUG) LogTool.e(TAG,"Unkown result:"+m_iResult);
					break;
				}
					// Messages 1 and 7 follow every result, but only while a context is attached.
					mHandler.sendEmptyMessage(1);
			mHandler.sendEmptyMessage(7);
			}
			// Runs even when detached, so the dialog always closes and the cancel and busy flags
			// are reset for the next operation.
			CommonDlgFragment.dismissDlgFragment();
			FileOperator.setOperationCancelStatus(false);
			FileOperator.setFileSystemBusyFlg(false);
	
		}
		
		/**
		 * Any path that never assigns a result reports the generic failure.
		 */
		private int m_iResult = RESULT_OPERATION_FAIL;
		Context mContext = null;
		Handler mHandler = null; 
	}
			
	/**
	 * Extracts the archive given as the first execute argument, using the second as the zip
	 * password. mFileList names the entries for MULTIPLE and PREVIEW, and the constructor opens
	 * the progress dialog and sets the busy flag.
	 */
	public static class UnzipTask extends AsyncTask<String, Void, Void>
	{
			public UnzipTask(Context context,Handler handler,ArrayList<String> filelist,UnCompressType type)
			{
				mContext = context;
				mHandler = handler;
				mType = type;
				mFileList = filelist;
				
				// calcTotalwork adds to this static field, so without this reset a second rar task
				// would start from the first task's total.
				mRarTotalWork = 0;
				
				CommonDlgFragment.showCustPrgDlg((Activity)mContext, R.string.fih_file_browser_uncompress_waiting_txt, 0,FileOperator.mProcessCancelHandler);
				FileOperator.setFileSystemBusyFlg(true);
			}
		
			public void onAttach(Context context)
			{
				mContext = context;
			}
			
			public void onDettach()
			{
				mContext = null;
			}
			
			@Override
			protected void onPreExecute() 
			{
			}
			
			@Override
			protected Void doInBackground(String... zip_params) {
				// A null argument array or archive path only logs, and the result stays
				// RESULT_OPERATION_FAIL.
				if(zip_params == null)
				{
					if (DEBUG) LogTool.e(TAG,"null params");
				}
				else
				{
					String zipfile = zip_params[0];
					if (zipfile == null) {
						if (DEBUG) LogTool.e(TAG,"null zipfile");
					} else {
						//preview
						
						if (mType == UnCompressType.PREVIEW) {
							// Runs before the extension is checked, so the temp folder is cleared
							// even for an unsupported archive.
							FileUtils.ClearDirs_Recursive(FileManager_Temp_Dir);
						}
						
						// Read before the try block, so the caller must pass a second element; it
						// may be null for an unencrypted zip.
						String unzippw=zip_params[1];
						try
						{
							// The extension check ignores case, so B.ZIP and b.Rar both match. A
							// path with no dot or another extension leaves the failure result, and
							// the password is only used for zip.
							int extensionIndex =zipfile.lastIndexOf('.');
							if (extensionIndex >=0)
							{
								String extension = zipfile.substring(extensionIndex,zipfile.length());
								if(".zip".equalsIgnoreCase(extension))
								{
									m_iResult= unZipengine(zipfile,unzippw,mFileList,mType);
								}
								else if(".rar".equalsIgnoreCase(extension))
								{
									m_iResult = unrar(zipfile,mUnrarCallback,mFileList,mType);
								}
								else
								{
									if(DEBUG) LogTool.e(TAG, "Unsupport file format");
								}
							}
						} catch( Exception e ) {
							MyLog.custException("ZipHelper", "", e);
						}
					}
				}
				return null;
			}
	

			@Override
			protected void onPostExecute(Void result) {
				if( mContext != null)
				{
					switch(m_iResult)
					{
					// For a preview, message 10 carries the extracted folder path. Otherwise the
					// folder is scanned and messages 1 and 7 go out before message 3, which
					// carries the new folder name.
					case RESULT_SUCCESS:
						Message msg;
						if (mType == UnCompressType.PREVIEW) {
							msg = mHandler.obtainMessage(10, mUncompressPath);
						} else {
						Toast.makeText(mContext, R.string.uncompress_finish, Toast.LENGTH_SHORT).show();
						FileDataBase.ScanFolder(mUncompressPath);
						msg = mHandler.obtainMessage(3, mNewFileName);
						mHandler.sendEmptyMessage(1);
						mHandler.sendEmptyMessage(7);
						}
						msg.sendToTarget();
						break;
					// The dialog's buttons send the follow-up handler message, so nothing else is
					// sent here.
					case RESULT_WRONG_PASSWORD:
						showWrongPasswordDlg(mContext, mHandler,mType);
						break;
					case RESULT_LOW_MEMORY:
						Toast.makeText(mContext, R.string.no_memory_space, Toast.LENGTH_SHORT).show();
						break;		
					case RESULT_OPERATION_FAIL:
						Toast.makeText(mContext, R.string.fih_file_browser_error_gen_operation, Toast.LENGTH_SHORT).show();
						break;
					// Deleting the partial extraction folder can take time, so it runs on a new
					// thread, and message 3 is sent once the deletion returns. The thread reads
					// the static mUncompressPath when it runs.
					case RESULT_CANCELLED:
						Thread mDeleteThread=new Thread()
						{
							@Override
							public void run(){
								FileUtils.DeleteDirs_Recursive(mUncompressPath);
								mHandler.sendEmptyMessage(3);
							}		
						};
						mDeleteThread.start();
						break;
					case RESULT_FAILED_INVALID_COMPRESS_FILE:
						Toast.makeText(mContext, R.string.fih_file_browser_error_invalid_compress_file, Toast.LENGTH_SHORT).show();
						break;
					case RESULT_FAILED_ENCRYPTED_RAR_FILE:
						Toast.makeText(mContext, R.string.fih_file_browser_donot_support_encrypted_rar, Toast.LENGTH_SHORT).show();
						break;
					case RESULT_FAILED_UNRAR_EXCEPTION:
						Toast.makeText(mContext, R.string.result_failed_unrar_exception, Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}
				// Same cleanup as ZipTask: it runs whether or not a context is attached.
				CommonDlgFragment.dismissDlgFragment();
				FileOperator.setOperationCancelStatus(false);
				FileOperator.setFileSystemBusyFlg(false);
			}
			
		private Context mContext = null;
		private Handler mHandler = null;
		private int m_iResult = RESULT_OPERATION_FAIL;
		private UnCompressType mType = UnCompressType.NORMAL;
		private ArrayList<String> mFileList = null;
		/**
		 * Maps rar volume progress onto the mRarTotalWork range. For example, with a total work of
		 * 2,000,000 and current 500 of total 1000, the dialog is set to 1,000,000.
		 * isNextVolumeReady returns false, so no next volume is provided.
		 */
		private UnrarCallback mUnrarCallback =new UnrarCallback() {
			@Override
			public void volumeProgressChanged(long current, long total) {
				if (DEBUG) LogTool.e("Progress", "volumeProgressChanged-current:["+current+"] total:["+total+"]");
				// Skips the update when either range is zero, which also avoids a division by zero
				// when calcTotalwork found no matching entry.
				if (mRarTotalWork > 0 && total > 0) {
					CommonDlgFragment.setProgress(current*mRarTotalWork/total);
				}
			}
			
			@Override
			public boolean isNextVolumeReady(File nextVolume) {
				if (DEBUG) LogTool.e(TAG, "isNextVolumeReady-nextVolume:["+nextVolume.getAbsolutePath()+"]");
				return false;
			}
		};
	}
	/**
	 * Extracts a zip with zip4j and returns a RESULT_ code. It chooses and creates the output
	 * folder, starts the extraction for the given type on zip4j's worker thread, then polls the
	 * progress monitor until it finishes, is cancelled or fails.
	 */
	public static int unZipengine(String zipfile,String unzippw,ArrayList<String> filelist,UnCompressType type )
	{
		if (DEBUG) LogTool.e(TAG, "unZinengine");
		int result = RESULT_SUCCESS;
		boolean errorPassword=false;
		boolean haveExcepton=false;
		String dest = "";
		
		if (zipfile == null) {
			if (DEBUG) LogTool.e(TAG,"nul zip file");
			result = RESULT_WRONG_PARAMETER;
		} else {
			// For NORMAL and MULTIPLE the output folder is the archive path without its extension,
			// so /sdcard/a/b.zip becomes /sdcard/a/b. PREVIEW needs both a dot and a separator in
			// the path and uses the temp folder.
			int iFlag = zipfile.lastIndexOf('.');
			if (DEBUG) LogTool.d(TAG,"dest: ====" + dest +"type: "+type);
			switch(type){
			case PREVIEW:
				int iDirEnd = zipfile.lastIndexOf(File.separator);
				if (iFlag >= 0 && iDirEnd >= 0) {
					File temp = new File(FileManager_Temp_Dir);
					if (!temp.exists()) {
						if (!temp.mkdirs()) {
							if (DEBUG) LogTool.e(TAG,"Unable to create temp directory "+FileManager_Temp_Dir);
							// Returns before mUncompressPath is set, so the field still holds the
							// previous extraction's path.
							return RESULT_OPERATION_FAIL;
						}
					}
					dest = FileManager_Temp_Dir;
				}
				break;
			case MULTIPLE:
				if (iFlag >= 0) {
					dest = zipfile.substring(0,iFlag);
				}
				break;
			case NORMAL:
				if (iFlag >= 0) {
					dest = zipfile.substring(0,iFlag);
				}
				break;
			default:
				if (DEBUG) LogTool.e(TAG,"Not support type:["+type+"]");
				break;
			}
			if (DEBUG) LogTool.d(TAG,"dest: "+dest);

			// Reached when the path has no dot, or for a preview path without a separator.
			if (dest.equals("")) {
            	if (DEBUG) LogTool.e(TAG,"");
            	result=RESULT_WRONG_PARAMETER;
            } else {
            	String tmpfile = dest;
				File file = new File(tmpfile);
				
				int iFolderIndex = 1;
				//generate uncompressed folder
				if (type != UnCompressType.PREVIEW) {
	            	// Picks a free folder name such as b, then b 1, then b 2. mkdir creates one
	            	// level only, which is enough because the parent is the archive's own folder.
	            	while (file.exists()) 
					{
						dest = tmpfile + " " + (iFolderIndex++);
						file = new File(dest);
					} 

	            	mNewFileName=FileUtils.getNameFromFilepath(dest);
					if (file.mkdir() == false) {
						return RESULT_OPERATION_FAIL;
					}
				}
            	
				// For a preview this is the temp folder itself, which is reused instead of being
				// created anew.
				mUncompressPath = file.getAbsolutePath();
				
				long total = 0;
				File destFile = null;
				
           		try{
           			net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(zipfile);					
					// The password is only applied to an encrypted archive. A wrong one shows up
					// later through the monitor's exception or a thrown exception.
					if(zipFile.isEncrypted())
					{
						if (DEBUG) LogTool.d(TAG, "zip file is encrypted!");
						zipFile.setPassword(unzippw);
					}
					// In thread mode the extract calls return at once and the work goes on in the
					// background, which is why the loop below polls the monitor.
					zipFile.setRunInThread(true);
					net.lingala.zip4j.progress.ProgressMonitor progressMonitor = zipFile.getProgressMonitor();
					String fileName;
					List<net.lingala.zip4j.model.FileHeader> fileHeaders;
					ArrayList<net.lingala.zip4j.model.FileHeader> extrFileHeaders;
					switch (type) {
					case PREVIEW:
						// Extracts only the first listed entry, renamed to its last path
						// component, so docs/a/readme.txt lands as readme.txt directly in the temp
						// folder.
						if (filelist == null || filelist.isEmpty()) {
		            		if (DEBUG) LogTool.e(TAG, "filelist is empty");
		            		result = RESULT_WRONG_PARAMETER;
		            		return result;
						}
						fileName = filelist.get(0);
						int index = fileName.lastIndexOf(File.separator);
						if (index >= 0) {
							fileName = fileName.substring(index+1);
						}
						zipFile.extractFile(filelist.get(0), mUncompressPath, null, fileName);
						break;
					case MULTIPLE:
						if (filelist == null || filelist.isEmpty()) {
		            		if (DEBUG) LogTool.e(TAG, "filelist is empty");
		            		result = RESULT_WRONG_PARAMETER;
		            		return result;
						}
						fileHeaders = zipFile.getFileHeaders();
						extrFileHeaders = new ArrayList<net.lingala.zip4j.model.FileHeader>();
						for (String filename : filelist) {
							for (net.lingala.zip4j.model.FileHeader fileHeader : fileHeaders) {
								// The prefix test lets a folder entry such as docs/ select every
								// entry beneath it, besides exact matches.
								if (fileHeader.getFileName().equals(filename) || fileHeader.getFileName().startsWith(filename)){
									extrFileHeaders.add(fileHeader);
								}
							}
						}
						// one entry at a time: each runs in its own thread, so wait for the previous one
						for (net.lingala.zip4j.model.FileHeader fileHeader : extrFileHeaders) {
							while (progressMonitor.getState() == net.lingala.zip4j.progress.ProgressMonitor.STATE_BUSY) Thread.sleep(100);
							// A failed earlier entry ends the loop, leaving the error result for
							// the mapping below; the remaining entries are not extracted.
							if (progressMonitor.getResult() == net.lingala.zip4j.progress.ProgressMonitor.RESULT_ERROR) break;
							// Marks the monitor as cancelled so the result mapping below returns
							// RESULT_CANCELLED.
							if (FileOperator.getOperationCancelStatus()) {
								progressMonitor.setResult(net.lingala.zip4j.progress.ProgressMonitor.RESULT_CANCELLED);
								break;
							}
							zipFile.extractFile(fileHeader, mUncompressPath);
						}
						break;
					case NORMAL:
						zipFile.extractAll(mUncompressPath, null);
						break;
					default:
						if (DEBUG) LogTool.e(TAG,"Not support type:["+type+"]");
						break;
					}
					// Progress is scaled from the monitor's percentage: with a total work of 4000,
					// 25 percent sets 1000. The dialog is only updated when the percentage
					// changes.
					int per=0;
					int oldper=0;
					total = progressMonitor.getTotalWork();
					CommonDlgFragment.updateProgress(0, total); 
					while(progressMonitor.getState() == net.lingala.zip4j.progress.ProgressMonitor.STATE_BUSY) {
						// On cancel, the zip4j tasks are stopped and the loop exits at once
						// without waiting for the monitor to leave its busy state.
						if (FileOperator.getOperationCancelStatus()) {
							progressMonitor.cancelAllTasks();
							if (DEBUG) LogTool.e(TAG, "cancelAllTasks!!!!");
							progressMonitor.setResult(net.lingala.zip4j.progress.ProgressMonitor.RESULT_CANCELLED);
							break;
						}
						per = progressMonitor.getPercentDone();
						if (oldper != per) {
							oldper = per;
							CommonDlgFragment.setProgress(per*total/100);
						}
						// Every known operation is ignored; only an unknown operation code is
						// logged.
						switch (progressMonitor.getCurrentOperation()) {
						case net.lingala.zip4j.progress.ProgressMonitor.OPERATION_NONE:
							break;
						case net.lingala.zip4j.progress.ProgressMonitor.OPERATION_ADD:
							break;
						case net.lingala.zip4j.progress.ProgressMonitor.OPERATION_EXTRACT:
							break;
						case net.lingala.zip4j.progress.ProgressMonitor.OPERATION_REMOVE:
							break;
						case net.lingala.zip4j.progress.ProgressMonitor.OPERATION_CALC_CRC:
							break;
						case net.lingala.zip4j.progress.ProgressMonitor.OPERATION_MERGE:
							break;
						default:
							if (DEBUG) LogTool.e(TAG,"Operation Unknown:["+progressMonitor.getCurrentOperation()+"]");
							break;
						}
						Thread.sleep(100);
					}
					// zip4j reports a wrong password as an error whose exception names it
					int zip_result = String.valueOf(progressMonitor.getException()).indexOf("Wrong Password") != -1
							? 4 : progressMonitor.getResult();
					switch (zip_result) {
					case net.lingala.zip4j.progress.ProgressMonitor.RESULT_SUCCESS:
						if (DEBUG) LogTool.d(TAG,"RESULT_SUCCESS");
						result = RESULT_SUCCESS;
						break;
					case net.lingala.zip4j.progress.ProgressMonitor.RESULT_WORKING:
						if (DEBUG) LogTool.d(TAG,"RESULT_WORKING");
						break;
					case net.lingala.zip4j.progress.ProgressMonitor.RESULT_CANCELLED:
						if (DEBUG) LogTool.e(TAG,"RESULT_CANCELLED");
						result= RESULT_CANCELLED;
						break;
					case 4: // wrong password
						if (DEBUG) LogTool.d(TAG,"RESULT_WRONGPASSWORD");
						errorPassword=true;
						result = RESULT_WRONG_PASSWORD;
						break;
					case net.lingala.zip4j.progress.ProgressMonitor.RESULT_ERROR:
						if (DEBUG) LogTool.e(TAG,"RESULT_ERROR");
						result = RESULT_OPERATION_FAIL;
						break;
					default:
						if (DEBUG) LogTool.e(TAG,"Unknown result:"+zip_result);
					}
					
					
				} catch(ZipException zipEx)
				{
					haveExcepton=true;
					MyLog.custException("ZipHelper", "", zipEx);
					if (DEBUG) LogTool.e(TAG, "ZipException-unzip_error: "+zipEx.getMessage());
					result = RESULT_OPERATION_FAIL;
				}
				catch (Exception e) {
					haveExcepton=true;
					MyLog.custException("ZipHelper", "", e);
					if (DEBUG) LogTool.e(TAG, "Exception-unzip_error: "+e.getMessage());
					// String.valueOf turns a null message into "null", so the text checks never
					// throw. A message with "No space left" maps to low memory, and one with
					// "Wrong Password" maps to wrong password.
					if (String.valueOf(e.getMessage()).indexOf("No space left") != -1) {
							result = RESULT_LOW_MEMORY;
					} else if (String.valueOf(e.getMessage()).indexOf("Wrong Password") != -1) {
						result = RESULT_WRONG_PASSWORD;
						errorPassword=true;
					} else {
						result = RESULT_OPERATION_FAIL;
					}
				} finally {
					// After a wrong password, the preview temp folder is cleared and any other
					// output folder is deleted, so a failed attempt leaves no folder behind.
					if (errorPassword==true)
					{
						 if (type == UnCompressType.PREVIEW) {
                          FileUtils.ClearDirs_Recursive(mUncompressPath);
						 } else {
						 FileUtils.DeleteDirs_Recursive(mUncompressPath);
						 }
                    }
                    else if (haveExcepton == true && destFile != null)
					{
						destFile.delete();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Closes the output stream before the zip input stream; either argument may be null.
	 */
	private static void closeFileHandlers(ZipInputStream zipin, OutputStream os) throws IOException {
		if (os != null) {
			os.close();
		}
		if (zipin != null) {
			zipin.close();
		}
	}
	
	/**
	 * Adds filelist entries 1 and up, one by one, to the archive at destZip. Each pass opens the
	 * archive again so it adds to what earlier passes wrote, then waits for zip4j's worker thread.
	 * For example, [null, /a/x.txt, /a/dir] adds x.txt and then the dir folder without a password.
	 * The method returns the result of the last entry handled.
	 */
	public static int zip(ArrayList<String> filelist,String zippw,String destZip) {
		int result = RESULT_OPERATION_FAIL;
		boolean isZipFileExist = false;
		
		if (filelist == null) {
			if (DEBUG) LogTool.e(TAG,"null file");
			result = RESULT_WRONG_PARAMETER;
		} else {
			// Index 0 is the password slot, so a list of size 1 runs no pass and returns
			// RESULT_OPERATION_FAIL.
			int fileNum = filelist.size()-1;
			for (int i = 1;i<=fileNum;i++) {
				// Checked before each entry, so a cancel between entries returns at once and
				// leaves the entries already added.
				if (FileOperator.getOperationCancelStatus()) {
					return RESULT_CANCELLED;
				}
				String currentFilePath = filelist.get(i);
				try {
					net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(destZip);

					zipFile.setRunInThread(true);
					net.lingala.zip4j.model.ZipParameters parameters = new net.lingala.zip4j.model.ZipParameters();
					parameters.setCompressionMethod(net.lingala.zip4j.util.Zip4jConstants.COMP_DEFLATE);
					parameters.setCompressionLevel(net.lingala.zip4j.util.Zip4jConstants.DEFLATE_LEVEL_NORMAL);
					// Any non-null password turns on standard zip encryption for this entry.
					if (zippw != null) {
						parameters.setEncryptFiles(true);
						parameters.setEncryptionMethod(net.lingala.zip4j.util.Zip4jConstants.ENC_METHOD_STANDARD);
						parameters.setPassword(zippw);
					}
					File zipfile = new File(currentFilePath);
					if (zipfile.isDirectory()) {
						zipFile.addFolder(zipfile, parameters);
					} else {
						zipFile.addFile(zipfile, parameters);
					}
					
					
					net.lingala.zip4j.progress.ProgressMonitor progressMonitor = zipFile.getProgressMonitor();
					int per=0;
					int oldper=0;
					long totalWork = progressMonitor.getTotalWork();
					if (DEBUG) LogTool.d(TAG, "totalWork:"+totalWork);
					// With a password the progress range is halved. For example, a total work of
					// 10000 becomes 5000, and 40 percent then sets 2000 of 5000.
					if (zippw != null) {
						totalWork = totalWork/2;
					}
					CommonDlgFragment.updateProgress(0, totalWork);
					while(progressMonitor.getState() == net.lingala.zip4j.progress.ProgressMonitor.STATE_BUSY) {
						// Cancelling here does not leave the loop: polling goes on until the
						// monitor is no longer busy, and its result then decides the return value.
						if (FileOperator.getOperationCancelStatus()) {
							progressMonitor.cancelAllTasks();
							if (DEBUG) LogTool.e(TAG, "cancelAllTasks!!!!");
						}
						per = progressMonitor.getPercentDone();
						if (oldper != per) {
							if (DEBUG) LogTool.e(TAG,"per:["+per+"]");
							oldper = per;
							CommonDlgFragment.setProgress(per*totalWork/100, totalWork);
						}
						switch (progressMonitor.getCurrentOperation()) {
						case net.lingala.zip4j.progress.ProgressMonitor.OPERATION_NONE:
							if (DEBUG) LogTool.e(TAG,"OPERATION_NONE");
							break;
						case net.lingala.zip4j.progress.ProgressMonitor.OPERATION_ADD:
							break;
						case net.lingala.zip4j.progress.ProgressMonitor.OPERATION_EXTRACT:
							if (DEBUG) LogTool.e(TAG,"OPERATION_EXTRACT");
							break;
						case net.lingala.zip4j.progress.ProgressMonitor.OPERATION_REMOVE:
							if (DEBUG) LogTool.e(TAG,"OPERATION_REMOVE");
							break;
						case net.lingala.zip4j.progress.ProgressMonitor.OPERATION_CALC_CRC:
							if (DEBUG) LogTool.e(TAG,"OPERATION_CALC_CRC");
							break;
						case net.lingala.zip4j.progress.ProgressMonitor.OPERATION_MERGE:
							if (DEBUG) LogTool.e(TAG,"OPERATION_MERGE");
							break;
						default:
							if (DEBUG) LogTool.e(TAG,"Operation Unknown:["+progressMonitor.getCurrentOperation()+"]");
							break;
						}
						Thread.sleep(100);
					}
					int zip_result = progressMonitor.getResult();
					switch (zip_result) {
					case net.lingala.zip4j.progress.ProgressMonitor.RESULT_SUCCESS:
						if (DEBUG) LogTool.d(TAG,"RESULT_SUCCESS");
						result = RESULT_SUCCESS;
						break;
					case net.lingala.zip4j.progress.ProgressMonitor.RESULT_WORKING:
						if (DEBUG) LogTool.e(TAG,"RESULT_WORKING");
						break;
					case net.lingala.zip4j.progress.ProgressMonitor.RESULT_CANCELLED:
						if (DEBUG) LogTool.e(TAG,"RESULT_CANCELLED");
						// Deletes the partly written archive when it is a regular file, which lets
						// ZipTask.onPostExecute see it gone and remove its MediaStore row.
						if(!isZipFileExist&&!TextUtils.isEmpty(mCompressedFilePath)){
							File tmpFile = new File(mCompressedFilePath);
							if (tmpFile.exists() && !tmpFile.isDirectory()) {
								tmpFile.delete();
							}
						}
						result = RESULT_CANCELLED;
						break;
					case net.lingala.zip4j.progress.ProgressMonitor.RESULT_ERROR:
						if (DEBUG) LogTool.e(TAG,"RESULT_ERROR");
						result = RESULT_OPERATION_FAIL;
						break;
					default:
						if (DEBUG) LogTool.e(TAG,"Unknown result:"+zip_result);
					}
				} catch (ZipException e) {
					MyLog.custException("ZipHelper", "", e);
					if (String.valueOf(e.getMessage()).indexOf("No space left") != -1) {
						result = RESULT_LOW_MEMORY;
					} else if (String.valueOf(e.getMessage()).indexOf("File name too long") != -1) {
						result = RESULT_FILE_NAME_TOO_LONG;
					}else {
						result = RESULT_OPERATION_FAIL;
				    }
					break;
				} catch (Exception e) {
					MyLog.custException("ZipHelper", "", e);
					if (DEBUG) LogTool.e(TAG, "Exception-zip_error: "+e.getMessage());
					result = RESULT_OPERATION_FAIL;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Sets mRarTotalWork and the dialog range before rar extraction. For PREVIEW it takes the
	 * unpacked size of the one entry whose name equals the selection. For MULTIPLE it adds the
	 * size of each header that equals or starts with a listed name, and for NORMAL it adds every
	 * header. A cancel publishes the partial total and stops.
	 */
	private static void calcTotalwork(List<de.innosystec.unrar.rarfile.FileHeader> fileHeaders, ArrayList<String> filelist,UnCompressType type) {
		String szName = "";
		if (type == UnCompressType.PREVIEW) {
			if (filelist == null || filelist.isEmpty()) {
				if (DEBUG) LogTool.e(TAG, "RESULT_WRONG_PARAMETER");
				return;
			}
			String selectName = filelist.get(0);
			for (de.innosystec.unrar.rarfile.FileHeader fh : fileHeaders) {
				if (FileOperator.getOperationCancelStatus()) {
					CommonDlgFragment.updateProgress(0, mRarTotalWork);
					return ;
				}
				String name = fh.getFileNameW();
				if (!TextUtils.isEmpty(name)) {
					szName = name;
				} else {
					szName = fh.getFileNameString();
				}
				szName = szName.replaceAll("\\\\", File.separator);
				if (szName.equals(selectName)) {
					mRarTotalWork = fh.getFullUnpackSize();
					break;
				}
			}
		} else if (type == UnCompressType.MULTIPLE) {
			if (filelist == null || filelist.isEmpty()) {
				if (DEBUG) LogTool.e(TAG, "RESULT_WRONG_PARAMETER");
				return ;
			}
			for (String filename : filelist) {
				for (de.innosystec.unrar.rarfile.FileHeader fh : fileHeaders) {
					if (FileOperator.getOperationCancelStatus()) {
						CommonDlgFragment.updateProgress(0, mRarTotalWork);
						return ;
					}
					String name = fh.getFileNameW();
					if (!TextUtils.isEmpty(name)) {
						szName = name;
					} else {
						szName = fh.getFileNameString();
					}
					szName = szName.replaceAll("\\\\", File.separator);
					if (szName.equals(filename)||szName.startsWith(filename)) {
						mRarTotalWork += fh.getFullUnpackSize();
					}
				}
			}
		} else {
			for (de.innosystec.unrar.rarfile.FileHeader fh : fileHeaders) {
				if (FileOperator.getOperationCancelStatus()) {
					break;
				}
				mRarTotalWork += fh.getFullUnpackSize();
			}
		}
		CommonDlgFragment.updateProgress(0, mRarTotalWork);
	}
	
	/**
	 * Canonical paths resolve .. and symbolic links before the prefix test. The added separator
	 * keeps /x/out from matching /x/outside/f, and the folder itself does not count as inside.
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Extracts a rar archive with the unrar library and returns a RESULT_ code. It chooses and
	 * creates the output folder like unZipengine, sets the progress range through calcTotalwork,
	 * then writes each selected file through its own FileOutputStream. destFile points at the file
	 * being written, so the finally block can delete it if extraction fails.
	 */
	private static int unrar(String rarfile, UnrarCallback callback,ArrayList<String> filelist,UnCompressType type) {
		int result = RESULT_SUCCESS;
		String szName = "";
		File destFile = null;
		boolean haveExcepton=false;
		if (rarfile == null) {
			if (DEBUG) LogTool.e(TAG, "null rar file");
			result = RESULT_WRONG_PARAMETER;
		} else {
			int iFlag = rarfile.lastIndexOf('.');
			String dest = "";
			if (type == UnCompressType.PREVIEW) {
				int iDirEnd = rarfile.lastIndexOf(File.separator);
				if (iFlag >= 0 && iDirEnd >= 0) {
					File temp = new File(FileManager_Temp_Dir);
					// A failure to create the temp folder is only logged; the later file creation
					// then fails inside the try block.
					if (!temp.isDirectory()) {
						if (!temp.mkdirs()) {
							if (DEBUG) LogTool.e(TAG,"Unable to create temp directory "+FileManager_Temp_Dir);
						}
					}
					dest = FileManager_Temp_Dir;
				}
			} else {
				if (iFlag >= 0) {
					dest = rarfile.substring(0,iFlag);
				}
			}

			if (DEBUG) LogTool.d(TAG,"dest: "+dest);

			if (dest.equals("")) {
				if (DEBUG) LogTool.e(TAG,"");
				result = RESULT_WRONG_PARAMETER;
			} else {
				String tmp = dest;
				File file = new File(tmp);

				int iFolderIndex = 1;
				// Same free-name search as unZipengine: b, then b 1, then b 2.
				if (type != UnCompressType.PREVIEW) {
					while (file.exists()) {
						tmp = dest + " " + (iFolderIndex++);
						file = new File(tmp);
					}
					dest = tmp;
					if (file.mkdir() == false) {
						return RESULT_OPERATION_FAIL;
					}
				}
				mUncompressPath = file.getAbsolutePath();
				
			Archive archive = null;
			FileOutputStream parent = null;
			try {
				archive = new Archive(new File(rarfile), callback);

				List<de.innosystec.unrar.rarfile.FileHeader> fileHeaders = archive.getFileHeaders();
				// An archive with no headers is reported as invalid, and the folder just created
				// for it is removed.
				if (fileHeaders == null || fileHeaders.isEmpty()) {
					file.delete();
					haveExcepton=true;
					result = RESULT_FAILED_INVALID_COMPRESS_FILE;
					archive.close();
					return result;
				} else {
					// Matching and size totals run over the reversed list. A preview stops at its
					// first match, so among headers with the same name it picks the one listed
					// last in the archive.
					Collections.reverse(fileHeaders);
				}
				
				calcTotalwork(fileHeaders, filelist, type);
				if (type == UnCompressType.PREVIEW) {
					if (filelist == null || filelist.isEmpty()) {
						if (DEBUG) LogTool.e(TAG, "RESULT_WRONG_PARAMETER");
						result = RESULT_WRONG_PARAMETER;
						archive.close();
						return result;
					}
					String selectName = filelist.get(0);
					de.innosystec.unrar.rarfile.FileHeader destFileHeader = null;
					for (de.innosystec.unrar.rarfile.FileHeader fh : fileHeaders) {
						if (FileOperator.getOperationCancelStatus()) {
							result = RESULT_CANCELLED;
							archive.close();
							return result;
						}
						String name = fh.getFileNameW();
						if (!TextUtils.isEmpty(name)) {
							szName = name;
						} else {
							szName = fh.getFileNameString();
						}
						szName = szName.replaceAll("\\\\", File.separator);
						if (DEBUG) LogTool.d(TAG, "name1 = " +szName);
						if (szName.equals(selectName)) {
							destFileHeader = fh;
							break;
						}
					}
					if (destFileHeader == null) {
						result = RESULT_OPERATION_FAIL;
						archive.close();
						return result;
					}
					// After the match szName equals the selection and is cut to its last path
					// component, so the preview file lands directly in the temp folder.
					String tempselectName = szName;
					int index= tempselectName.lastIndexOf(File.separator);
					if(index>=0){
						tempselectName=tempselectName.substring(index+1);
					}
					if (dest.endsWith(File.separator)) {
						destFile = new File(dest+tempselectName); 
					} else {
						destFile = new File(dest+File.separator+tempselectName); 
					}
					// Refuses an entry whose resolved path falls outside the output folder;
					// destFile is cleared first so the finally block deletes nothing.
					if (!isInsideDir(new File(dest), destFile)) {
						destFile = null;
						result = RESULT_OPERATION_FAIL;
						archive.close();
						return result;
					}
					// An older preview file of the same name is replaced.
					if (destFile.exists()) {
						destFile.delete();
					}
					destFile.createNewFile();
					parent = new FileOutputStream(destFile);
					try {
						// On OutOfMemoryError destFile still points at the partial file, so the
						// finally block closes the stream and deletes it before the return takes
						// effect.
						archive.extractFile(destFileHeader, parent);
					} catch (OutOfMemoryError o) {
						Log.d("oom","UnCompressType.PREVIEW cause OOM!");
						haveExcepton=true;
						result = RESULT_FAILED_UNRAR_EXCEPTION;
						return result;
					}
					parent.close();
					// extracted completely, so it is kept if a later step fails
					destFile = null;
					archive.close();
				} else if (type ==  UnCompressType.MULTIPLE) {
					if (filelist == null || filelist.isEmpty()) {
		        		if (DEBUG) LogTool.e(TAG, "RESULT_WRONG_PARAMETER");
		        		result = RESULT_WRONG_PARAMETER;
		        		return result;
					}
					for (String filename : filelist) {
						for (de.innosystec.unrar.rarfile.FileHeader fh : fileHeaders) {
			            	if (FileOperator.getOperationCancelStatus()) {
			            		result = RESULT_CANCELLED;
			            		archive.close();
								return result;
							}
			            	String name = fh.getFileNameW();
			            	if (!TextUtils.isEmpty(name)) {
			            		szName = name;
			            	} else {
	            				szName = fh.getFileNameString();
			            	}
            				szName = szName.replaceAll("\\\\", File.separator);
		            		if (DEBUG) LogTool.d(TAG, "name1 = " +szName);
		
			            	// Same equal-or-prefix selection that calcTotalwork used to size the
			            	// progress range.
			            	if ((szName.equals(filename)||szName.startsWith(filename))) {
			            		if (fh.isDirectory()) {
			            			szName = szName.substring(0,szName.length());
			            			File f = new File(dest+File.separator+szName);
			            			// Directory entries are only created when they resolve inside
			            			// the output folder; others are skipped silently.
			            			if (isInsideDir(file, f)) {
			            				f.mkdirs();
			            			}
			            			continue;
			            		} else {
			            			destFile = new File(dest+File.separator+szName); 
			            			if (!isInsideDir(file, destFile)) {
			            				destFile = null;
			            				continue;
			            			}
			            		}
			            	} else {
			            		continue;
			            	}
			            	  
			            	// Creates the entry's parent folders first, so docs/sub/a.txt needs
			            	// dest/docs/sub to exist.
			            	int i = szName.lastIndexOf(File.separator);
			            	File tempDir;
			            	if (i != -1) {
			            		tempDir = new File(dest+File.separator+szName.substring(0,i));
							} else {
								tempDir = new File(dest);
							}
		
							if (!tempDir.exists()) {
								tempDir.mkdirs();
							}
							destFile.createNewFile();
		            	  
		            	  
			            	// Each entry gets a new stream, and the previous one was closed after
			            	// its extraction; the finally block closes the last one if an
			            	// exception left it open.
			            	parent = new FileOutputStream(destFile);
			            	try {
			              	  archive.extractFile(fh, parent);
			            	} catch (OutOfMemoryError o) {
                            o.printStackTrace();
                            haveExcepton=true;
                            result = RESULT_FAILED_UNRAR_EXCEPTION;
                            return result;
			            	}
			                parent.close();
			                // extracted completely, so it is kept if a later entry fails
			                destFile = null;
						}
					}
					archive.close();
				} else {
					for (de.innosystec.unrar.rarfile.FileHeader fh : fileHeaders) {
		            	if (FileOperator.getOperationCancelStatus()) {
		            		result = RESULT_CANCELLED;
		            		archive.close();
							return result;
						}
		            	
		            	String name = fh.getFileNameW();
		            	if (!TextUtils.isEmpty(name)) {
		            		szName = name;
		            	} else {
		                    szName = fh.getFileNameString();
		            	}
		            	szName = szName.replaceAll("\\\\", File.separator);
		            	if (DEBUG) LogTool.d(TAG, "name1 = " +szName);
		            	
						// Same directory and path-containment handling as the MULTIPLE branch,
						// applied to every header.
						if (fh.isDirectory()) {
							szName = szName.substring(0,szName.length());
							File f = new File(dest+File.separator+szName);
							if (isInsideDir(file, f)) {
								f.mkdirs();
							}
							continue;
						} else {
							destFile = new File(dest+File.separator+szName); 
							if (!isInsideDir(file, destFile)) {
								destFile = null;
								continue;
							}
						}
						 // Parent folders for nested entries are created the same way as in the
						 // MULTIPLE branch.
						 int i = szName.lastIndexOf(File.separator);
			            	File tempDir;
			            	if (i != -1) {
			            		tempDir = new File(dest+File.separator+szName.substring(0,i));
							} else {
								tempDir = new File(dest);
							}
		
							if (!tempDir.exists()) {
								tempDir.mkdirs();
							}
							destFile.createNewFile();
		            	  
		            	  
			            	// As in the MULTIPLE branch, an OutOfMemoryError leaves destFile set,
			            	// so the partial file is deleted in finally.
			            	parent = new FileOutputStream(destFile);
			            	try {
			              	  archive.extractFile(fh, parent);
			            	} catch (OutOfMemoryError o) {
                            o.printStackTrace();
                            haveExcepton=true;
                            result = RESULT_FAILED_UNRAR_EXCEPTION;
                            return result;
			            	}
			                parent.close();
			                // extracted completely, so it is kept if a later entry fails
			                destFile = null;
		
						}
					archive.close();
				}
			}
			catch (RarException e) {
				haveExcepton=true;
				MyLog.custException("ZipHelper", "", e);
				if (DEBUG) LogTool.e(TAG, "RarException-unrar_error: "+e.getMessage());
				// The message text decides the code: "crcError" gives the encrypted-rar result,
				// "unknowError" gives low memory and anything else gives the generic failure.
				if (String.valueOf(e.getMessage()).indexOf("crcError") != -1) {
					result = RESULT_FAILED_ENCRYPTED_RAR_FILE;
				} else if (String.valueOf(e.getMessage()).indexOf("unknowError") != -1) {
					result = RESULT_LOW_MEMORY;
				} else {
					result = RESULT_OPERATION_FAIL;
				}
			}
			catch(Exception e)
			{
				haveExcepton=true;
				MyLog.custException("ZipHelper", "", e);
				LogTool.e(TAG, "Exception-unrar_error: "+e.getMessage());
				result = RESULT_OPERATION_FAIL;
			}finally{
				// Closes the stream and archive again in case an exception cut the work short
				// before the body closed them; close errors are only logged and do not change the
				// result.
				if (parent != null) {
					try {
						parent.close();
					} catch (Exception e) {
						LogTool.e(TAG, "close output failed: "+e.getMessage());
					}
				}
				if (archive != null) {
					try {
						archive.close();
					} catch (Exception e) {
						LogTool.e(TAG, "close archive failed: "+e.getMessage());
					}
				}
				// Only a file left incomplete by an exception is deleted; files that finished
				// earlier stay because destFile was cleared after each one.
				if(haveExcepton==true&&destFile!=null){
					destFile.delete();
				}
			}
			}
		}
		return result;
	}
}
