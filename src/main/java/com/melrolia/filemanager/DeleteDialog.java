/*
 * Builds delete-confirmation dialogs and dialogs that ask for access to a storage tree. Each
 * delete dialog starts a worker thread that turns the selection into paths and tallies how many
 * items and bytes will go. The selection is either a path list walked on disk, or database IDs
 * looked up in batches of 100. The worker posts formatted progress text to deletehandler, and the
 * OK button stays disabled until its finish message arrives. On OK, mDelList and mDelCount go to
 * FileOperator.DeleteAsyncThread, while cancelling or dismissing interrupts the worker. Every call
 * overwrites the shared dialog, list, count, view and thread fields, so a second dialog from the
 * same instance replaces the state the first one's callbacks read.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.provider.ApksProvider;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.filemanager.widget.CustomDialog;
import com.melrolia.log.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Deletion dialog create.
 */
public class DeleteDialog {
	private static final String TAG = "DeleteDialog";
	/**
	 * Message updating the file count and size text
	 */
	protected final int FILE_DELETE_FOLDER_SIZE = 1;
	/**
	 * Message code sent once a worker has its final list and count; it unlocks the OK button.
	 */
	private final int FILE_DELETE_GETLISTFINISH = 2;
	/**
	 * Kept in a field so the cancel button's listener can cancel the dialog that owns it.
	 */
	private Dialog mGetDocumentFileUirdialog;
	
	/**
	 * Created with the no-argument constructor, so it runs on the Looper of the thread that
	 * constructs DeleteDialog. Worker threads therefore never touch views directly: they only post
	 * messages here.
	 */
	@SuppressLint("HandlerLeak")
	Handler deletehandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FILE_DELETE_FOLDER_SIZE:
				// The view is assigned before any worker starts; this only skips the update if the
				// layout had no such view.
				if(del_msg_result != null){
					del_msg_result.setText((String) msg.obj);
				}
				break;
			case FILE_DELETE_GETLISTFINISH: 
			    // mDialog is assigned after the worker starts, but this message cannot run until
			    // the building method returns to the Looper. When that is the same thread, the
			    // dialog exists by then and the setEnabled(false) after show() has already run.
			    if(mDialog != null){
			        ((AlertDialog) mDialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			    }
			    break;
			}
		}
	};


	/**
	 * Paths to delete. The path-list dialogs point this at the caller's own list (same object, not
	 * a copy), while the ID dialogs fill a new list from the worker thread.
	 */
	private ArrayList<String> mDelList;
	private Dialog mDialog;
	TextView del_msg_result;
	/**
	 * Interrupted from the cancel, dismiss and cancel-button callbacks. The worker polls
	 * isInterrupted() on this field to stop early.
	 */
	Thread del_count_thread = null;
	/**
	 * Written by the worker just before it sends FILE_DELETE_GETLISTFINISH. Since OK is enabled
	 * only by that message, the OK click reads the final tally.
	 */
	private long mDelCount;
	private FileOperator mFileOperator;

	/**
	 * ListView selected on the deletion of dialogue
	 */
	public void addFileListDeleteDialog (final Context context,
			final SpinnerListItem spinner, 
			final ArrayList<String> selectedFiles, 
			final FileOperator operator, 
			final Handler updatehandler) {
		View view = View.inflate(context, R.layout.delete_dialog, null);
		final Handler handler = updatehandler;
		del_msg_result = (TextView) view.findViewById(R.id.delete_dialog_message);
		// Counting runs off the UI thread because the walk may visit many directories. Results
		// come back only through deletehandler.
		del_count_thread = new Thread(new Runnable() {
			public void run() {
				mDelCount = 0;
				mDelList =  selectedFiles;
				calLocalDeleteInfo(context);
			}
		});
		// Started before the dialog is built. Any progress it posts waits in the Looper queue
		// until this method returns.
		del_count_thread.start();

		Context ctx = new ContextThemeWrapper(context, R.style.CustomDialogTheme);

		mDialog = new AlertDialog.Builder(ctx).setView(view)
		.setTitle(R.string.fih_file_browser_delete_txt)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) {
	            // Storage is treated as USB/OTG when the description contains "usb" in any case,
	            // or contains FileManagerApp.mFrameworkOTGstr exactly. The root passed on is the
	            // current spinner item's root, not the spinner argument's.
	            if(spinner != null && spinner.description != null && (spinner.description.toLowerCase().contains("usb")||spinner.description.contains(FileManagerApp.mFrameworkOTGstr))){
                    operator.getOTGPermission(context,
                            SpinnerList.getCurrentSpinnerItem().root);
                    // After getOTGPermission, Constants.mOTGPermission picks the route. FILE
                    // deletes by plain path. DOCUMENTFILE with a non-empty Utils.OTG_URI also
                    // passes that URI. Any other case sends nothing and deletes nothing.
                    if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
                        // The caller's handler gets what 4096 before the delete is started.
                        handler.sendEmptyMessage(4096);
                        // null is passed for the ID list and 0 for the fragment type, since this
                        // dialog works from paths rather than database IDs.
                        operator.DeleteAsyncThread(mDelList, null, handler, 0, mDelCount);
                    } else if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE && !TextUtils.isEmpty(Utils.OTG_URI)) {
                        handler.sendEmptyMessage(4096);
                        operator.DeleteAsyncThread(mDelList, null, handler, 0, mDelCount, Utils.OTG_URI);
                    }
	            }else {
	                handler.sendEmptyMessage(4096);
                    operator.DeleteAsyncThread(mDelList, null, handler, 0, mDelCount);
	            }
			}})
	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { 
		public void onClick(DialogInterface dialog, int which) {
			// Stops the count, tells the caller the confirmation was cancelled, then dismisses.
			// Dismissing also fires onDismiss, which interrupts again; a second interrupt has no
			// extra effect.
			if (del_count_thread != null) {
				del_count_thread.interrupt();
			}
			handler.sendEmptyMessage(Constants.FRAGMENT_MSG_LOCAL_DELETE_CONFIRM_CANCEL);
			dialog.dismiss();
		}})
	.create();	
		// Reached through back press or an outside touch, which do not go through the cancel
		// button.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (del_count_thread != null) {
					del_count_thread.interrupt();
				}
			}
		});
		// Runs on every close, including after OK. By then the worker has already finished,
		// because OK was only enabled after its finish message.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (del_count_thread != null) {
					del_count_thread.interrupt();
				}
			}
		});
		mDialog.show();
		((AlertDialog) mDialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}
	
	/**
	 * ListView selected on the deletion of dialogue
	 */
    public void addFileListDeleteDialog (final Context context,final Fragment fragment,
            final SpinnerListItem spinner, 
            final ArrayList<String> selectedFiles, 
            final FileOperator operator, 
            final Handler updatehandler) {
        // Same flow as the overload without a fragment: path-list count on a worker, OK disabled
        // until it finishes, and the USB/OTG branch choosing how DeleteAsyncThread is called.
        View view = View.inflate(context, R.layout.delete_dialog, null);
        final Handler handler = updatehandler;
        del_msg_result = (TextView) view.findViewById(R.id.delete_dialog_message);
        del_count_thread = new Thread(new Runnable() {
            public void run() {
                mDelCount = 0;
                mDelList =  selectedFiles;
                calLocalDeleteInfo(context);
            }
        });
        del_count_thread.start();

        Context ctx = new ContextThemeWrapper(context, R.style.CustomDialogTheme);

        mDialog = new AlertDialog.Builder(ctx).setView(view)
        .setTitle(R.string.fih_file_browser_delete_txt)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int whichButton) {
                // Same USB/OTG test as above. If the permission is neither FILE nor DOCUMENTFILE
                // with a non-empty URI, the click does nothing.
                if(spinner != null && spinner.description != null && (spinner.description.toLowerCase().contains("usb")||spinner.description.contains(FileManagerApp.mFrameworkOTGstr))){
                    operator.getOTGPermission(context,
                            SpinnerList.getCurrentSpinnerItem().root);
                    if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
                        handler.sendEmptyMessage(4096);
                        operator.DeleteAsyncThread(mDelList, null, handler, 0, mDelCount);
                    } else if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE && !TextUtils.isEmpty(Utils.OTG_URI)) {
                        handler.sendEmptyMessage(4096);
                        operator.DeleteAsyncThread(mDelList, null, handler, 0, mDelCount, Utils.OTG_URI);
                    }
                }else {
                    handler.sendEmptyMessage(4096);
                    operator.DeleteAsyncThread(mDelList, null, handler, 0, mDelCount);
                }
            }})
    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { 
        public void onClick(DialogInterface dialog, int which) {
            // Interrupt the count, notify the caller of the cancellation, then close.
            if (del_count_thread != null) {
                del_count_thread.interrupt();
            }
            handler.sendEmptyMessage(Constants.FRAGMENT_MSG_LOCAL_DELETE_CONFIRM_CANCEL);
            dialog.dismiss();
        }})
    .create();  
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (del_count_thread != null) {
                    del_count_thread.interrupt();
                }
            }
        });
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (del_count_thread != null) {
                    del_count_thread.interrupt();
                }
            }
        });
        mDialog.show();
        ((AlertDialog) mDialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }
    
    /**
     * OTG storage permission request dialog
     * 
     * @param context
     * @param requestCode
     * @param dialogtype
     * 
     * **/
    public void getDocumentFileUriDialog(final Activity context, final int requestCode,
            Constants.DocumentFileUriDialogType dialogtype){
        View view;
        
        // Every dialog type, OTG_URI_DIALOG included, falls through to default and inflates the
        // same layout.
        switch (dialogtype) {
        case OTG_URI_DIALOG:
        default:
            view = View.inflate(context, R.layout.get_otg_uri_dialog, null);
            break;
        }
        mGetDocumentFileUirdialog = new AlertDialog.Builder(context).setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This action string opens the system document-tree picker. The chosen
                        // tree comes back through the activity's onActivityResult, tagged with
                        // requestCode.
                        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                        context.startActivityForResult(intent, requestCode);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancels through the field, which holds this dialog until another
                        // getDocumentFileUriDialog call replaces it.
                        mGetDocumentFileUirdialog.cancel();
                    }
                })
                .create();
        mGetDocumentFileUirdialog.show();
    }
    
    /**
     * OTG storage permission request dialog
     * 
     * @param context
     * @param requestCode
     * @param dialogtype
     * 
     * **/
    public void getDocumentFileUriDialog(final Context context, 
                                           final Fragment fragment,
                                           final int requestCode,
                                           Constants.DocumentFileUriDialogType dialogtype){
        View view;
        
        switch (dialogtype) {
        case OTG_URI_DIALOG:
        default:
            view = View.inflate(context, R.layout.get_otg_uri_dialog, null);
            break;
        }
        mGetDocumentFileUirdialog = new AlertDialog.Builder(context).setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                        // A fragment that is not attached to an activity throws
                        // IllegalStateException from startActivityForResult, so the picker is
                        // launched only while it is added. Otherwise the click does nothing.
                        if (fragment.isAdded()){
                            fragment.startActivityForResult(intent, requestCode);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mGetDocumentFileUirdialog.cancel();
                    }
                })
                .create();
        mGetDocumentFileUirdialog.show();
    }
    
    /**
     * OTG storage permission request dialog
     * 
     * @param context
     * @param requestCode
     * @param dialogtype
     * 
     * **/
    public void getDocumentFileUriDialog(final Context context, 
                                           final Activity activity,
                                           final int requestCode,
                                           Constants.DocumentFileUriDialogType dialogtype){
        View view;
        
        switch (dialogtype) {
        case OTG_URI_DIALOG:
        default:
            // The context is used only to inflate the view and build the dialog. The picker result
            // goes to the separate activity argument.
            view = View.inflate(context, R.layout.get_otg_uri_dialog, null);
            break;
        }
        mGetDocumentFileUirdialog = new AlertDialog.Builder(context).setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                        // The result is delivered to this activity's onActivityResult, not to
                        // whatever the context is.
                        activity.startActivityForResult(intent, requestCode);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mGetDocumentFileUirdialog.cancel();
                    }
                })
                .create();
        mGetDocumentFileUirdialog.show();
    }
	/**
	 * Customes the delete dialog.
	 *
	 * @param context the context
	 * @param itemList the item list
	 * @param operator the operator
	 * @param updateHandler the update handler
	 * @param iFragmentType the i fragment type
	 */
	public void addCustomeDeleteDialog(final Context context, final List<Long> itemList, final FileOperator operator, final Handler updateHandler, final int iFragmentType) {
		// Deletes items given as database IDs. The worker resolves them to paths through
		// getFilePathArrayFromID, and OK passes both the paths and the original IDs to
		// DeleteAsyncThread.
		View view = View.inflate(context, R.layout.delete_dialog, null);
		final Handler handler = updateHandler;
		// Created on the calling thread and then filled by the worker, so the OK handler always
		// finds a list object.
		mDelList = new ArrayList<String>();
		del_msg_result = (TextView) view.findViewById(R.id.delete_dialog_message);
		
		del_count_thread = new Thread(new Runnable() {
			public void run() {
				// The worker iterates a copy, so changes the caller makes to itemList do not
				// disturb the iteration.
				ArrayList<Long> IDs = new ArrayList<Long>(itemList);
				Iterator<Long> it = IDs.iterator();
				ArrayList<String> files = null;
				List<Long> tmpList = new ArrayList<Long>();
				String del_size;
				String template;
				Message msg;
				DeleteInfo infos = new DeleteInfo();
				mDelCount=0;
				mDelList.clear();
			    try {
                    // IDs are resolved 100 at a time, with progress posted after each batch.
                    // Example: 250 IDs give lookups at the 100th and 200th ID, and the remaining
                    // 50 are handled after the loop.
                    while (it.hasNext()) {
                        // Interruption is checked before each ID, so a cancel stops the lookups
                        // within one batch.
                        if (del_count_thread.isInterrupted()) {
                            return;
                        }
                        tmpList.add(it.next());
                        if (tmpList.size() == 100) {
                            files = getFilePathArrayFromID(context, tmpList, iFragmentType);
                            mDelList.addAll(files);
                            for(String str :files){
                                File file=new File(str);
                                // The count rises for every returned path, even if the file is
                                // missing. The size only grows for files that exist.
                                infos.m_iDelCount++;
                                if(file.exists()){
                                    infos.m_lDelSize += file.length();      
                                }
                            }
                            del_size = Utils.formatSize(infos.m_lDelSize,context);
                            template = context.getResources().getString(R.string.fih_file_delete_message);
                            msg = deletehandler.obtainMessage(FILE_DELETE_FOLDER_SIZE);
                            msg.obj = String.format(template, infos.m_iDelCount, del_size);
                            deletehandler.sendMessage(msg);
                            tmpList.clear();
                        }
                    }
                    // Handles the final partial batch. If the ID count is an exact multiple of
                    // 100, tmpList is already empty here.
                    if (tmpList.size() > 0) {
                        files = getFilePathArrayFromID(context, tmpList, iFragmentType);
                        mDelList.addAll(files);
                        for(String str :files){
                            File file=new File(str);
                            infos.m_iDelCount++;
                            if(file.exists()){
                                infos.m_lDelSize += file.length();      
                            }
                        }
                        del_size = Utils.formatSize(infos.m_lDelSize, context);
                        template = context.getResources().getString(R.string.fih_file_delete_message);
                        msg = deletehandler.obtainMessage(FILE_DELETE_FOLDER_SIZE);
                        msg.obj = String.format(template, infos.m_iDelCount, del_size);
                        deletehandler.sendMessage(msg);
                    }
                    // Set before the finish message is sent, so an OK click sees the complete
                    // count.
                    mDelCount = infos.m_iDelCount;
                    deletehandler.sendEmptyMessage(FILE_DELETE_GETLISTFINISH);
			    } catch (Exception e) {
                    // After an exception only the log entry is written. FILE_DELETE_GETLISTFINISH
                    // is not sent, so OK stays disabled.
                    MyLog.custException(TAG, "", e);
                }
			}
		});
		del_count_thread.start();
		mDialog = new CustomDialog.Builder(context)
		.setView(view)
		.setTitle(R.string.fih_file_browser_delete_txt)
		.setPositiveButton(android.R.string.ok, 
				new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) {
						handler.sendEmptyMessage(4096);
						// Passes the IDs and fragment type along with the paths, unlike the
						// path-list dialogs.
						operator.DeleteAsyncThread(mDelList, itemList, handler, iFragmentType, mDelCount);
					}})
					                   	.setNegativeButton (android.R.string.cancel, new DialogInterface.OnClickListener() { 
					                   		public void onClick(DialogInterface dialog, int which) {
					                   			if (del_count_thread != null) {
					                   				del_count_thread.interrupt();
					                   			}
					                   			handler.sendEmptyMessage(Constants.FRAGMENT_MSG_LOCAL_DELETE_CONFIRM_CANCEL);
					                   		}})
					                   		.create();	
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (del_count_thread != null) {
					del_count_thread.interrupt();
				}
			}
		});
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (del_count_thread != null) {
					del_count_thread.interrupt();
				}
			}
		});
		mDialog.show();
		((AlertDialog) mDialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}
	/**
	 * Same ID-based flow as the overload above, but built as a themed AlertDialog instead of
	 * through CustomDialog.
	 */
	public void addCustomeDeleteDialog(final Context context, final Fragment fragment,
            final List<Long> itemList, final FileOperator operator, final Handler updateHandler, final int iFragmentType) {
        View view = View.inflate(context, R.layout.delete_dialog, null);
        final Handler handler = updateHandler;
        mDelList = new ArrayList<String>();
        del_msg_result = (TextView) view.findViewById(R.id.delete_dialog_message);
        
        del_count_thread = new Thread(new Runnable() {
            public void run() {
                ArrayList<Long> IDs = new ArrayList<Long>(itemList);
                Iterator<Long> it = IDs.iterator();
                ArrayList<String> files = null;
                List<Long> tmpList = new ArrayList<Long>();
                String del_size;
                String template;
                Message msg;
                DeleteInfo infos = new DeleteInfo();
                mDelCount=0;
                mDelList.clear();
                try {
                    while (it.hasNext()) {
                        // Polled once per ID. A cancel returns without a finish message, leaving
                        // OK disabled on a dialog that is already closing.
                        if (del_count_thread.isInterrupted()) {
                            return;
                        }
                        tmpList.add(it.next());
                        // Every 100 IDs are turned into paths in one query, then tallied and
                        // reported.
                        if (tmpList.size() == 100) {
                            files = getFilePathArrayFromID(context, tmpList, iFragmentType);
                            mDelList.addAll(files);
                            for(String str :files){
                                File file=new File(str);
                                infos.m_iDelCount++;
                                if(file.exists()){
                                    infos.m_lDelSize += file.length();      
                                }
                            }
                            del_size = Utils.formatSize(infos.m_lDelSize,context);
                            template = context
                                    .getResources()
                                    .getString(
                                            R.string.fih_file_delete_message);
                            msg = deletehandler.obtainMessage(FILE_DELETE_FOLDER_SIZE);
                            msg.obj = String.format(template, infos.m_iDelCount, del_size);
                            deletehandler.sendMessage(msg);
                            tmpList.clear();
                        }
                    }
                    // The leftover IDs that did not fill a batch of 100.
                    if (tmpList.size() > 0) {
                        files = getFilePathArrayFromID(context, tmpList,
                                iFragmentType);
                        mDelList.addAll(files);
                        for(String str :files){
                            File file=new File(str);
                            infos.m_iDelCount++;
                            if(file.exists()){
                                infos.m_lDelSize += file.length();      
                            }
                        }
                        del_size = Utils.formatSize(infos.m_lDelSize,
                                context);
                        template = context
                                .getResources()
                                .getString(
                                        R.string.fih_file_delete_message);
                        msg = deletehandler
                                .obtainMessage(FILE_DELETE_FOLDER_SIZE);
                        msg.obj = String.format(template, infos.m_iDelCount,
                                del_size);
                        deletehandler.sendMessage(msg);
                    }
                    // Final count is stored before the finish message unlocks OK.
                    mDelCount = infos.m_iDelCount;
                    deletehandler.sendEmptyMessage(FILE_DELETE_GETLISTFINISH);
                    } catch (Exception e) {
                        MyLog.custException(TAG, "", e);
                    }
            }
        });
        del_count_thread.start();
        
        Context ctx = new ContextThemeWrapper(context, R.style.CustomDialogTheme);

        mDialog = new AlertDialog.Builder(ctx)
        .setView(view)
        .setTitle(R.string.fih_file_browser_delete_txt)
        .setPositiveButton(android.R.string.ok, 
                new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dialog, int whichButton) {
                        handler.sendEmptyMessage(4096);
                        // The OK click hands the ID list and fragment type along with the resolved
                        // paths.
                        operator.DeleteAsyncThread(mDelList, itemList, handler, iFragmentType, mDelCount);
                    }})
        .setNegativeButton (android.R.string.cancel, new DialogInterface.OnClickListener() { 
                            public void onClick(DialogInterface dialog, int which) {
                                if (del_count_thread != null) {
                                    del_count_thread.interrupt();
                                }
                                handler.sendEmptyMessage(Constants.FRAGMENT_MSG_LOCAL_DELETE_CONFIRM_CANCEL);
                            }})
                            .create();  
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (del_count_thread != null) {
                    del_count_thread.interrupt();
                }
            }
        });
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (del_count_thread != null) {
                    del_count_thread.interrupt();
                }
            }
        });
        mDialog.show();
        ((AlertDialog) mDialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }
	/**
	 * Adds the custom delete dialog.
	 *
	 * @param context the context
	 * @param fragment the fragment
	 * @param itemList the item list
	 * @param operator the operator
	 * @param updateHandler the update handler
	 * @param iFragmentType the i fragment type
	 */
	public void addCustomDeleteDialog(final Context context, final Fragment fragment, final List<Long> itemList, final FileOperator operator, final Handler updateHandler, final int iFragmentType) {
	    // Delegates to the fragment overload of addCustomeDeleteDialog with the same arguments.
	    addCustomeDeleteDialog(context, fragment, itemList, operator, updateHandler, iFragmentType);
    }

	/**
	 * Running tally shared by a counting pass: how many items and their total length in bytes.
	 */
	private class DeleteInfo {
		long m_lDelSize;
		int m_iDelCount;
	}

	/**
	 * Runs on del_count_thread in two phases. First, one pass over mDelList counts plain files and
	 * queues directories. Then a breadth-first walk counts everything under those directories.
	 * Example: select folder A holding file f of 10 bytes and subfolder B holding file g of 5
	 * bytes. The first pass counts 0 and queues A. Walking A counts f (1, 10 bytes) and B (2, plus
	 * B's length) and queues B. Walking B counts g (3). Selected top-level folders themselves are
	 * not counted.
	 */
	private void calLocalDeleteInfo(Context context) {
		int iLoopCount;
		File file;
		String curPath;
		String del_size;
		String template;
		Message msg;
		DeleteInfo infos = new DeleteInfo();
		try {
			ArrayList<String> folderArray = new ArrayList<String>();
			iLoopCount = 0;
			// Selected paths that no longer exist are skipped without counting.
			for (String listItem : mDelList) {
				if (del_count_thread.isInterrupted()) {
					return;
				}
				file = new File(listItem);
				if (file.exists()) {
					if (file.isDirectory()) {
						folderArray.add(listItem);
					} else if (file.isFile()) {
						infos.m_iDelCount++;
						infos.m_lDelSize += file.length();
					}
				}
				iLoopCount++;
				// Progress is posted every 100 selected entries, and iLoopCount restarts from zero
				// each time.
				if (iLoopCount % 100 == 0) {
					del_size = Utils.formatSize(infos.m_lDelSize, context);
					template = context.getResources().getString(R.string.fih_file_delete_message);
					msg =  deletehandler.obtainMessage(FILE_DELETE_FOLDER_SIZE);
					msg.obj = String.format(template, infos.m_iDelCount, del_size);
					deletehandler.sendMessage(msg);
					iLoopCount = 0;
				}
			}				
			// Posts the first-phase total before the directory walk starts, so the text is current
			// even if the selection held no folders.
			del_size = Utils.formatSize(infos.m_lDelSize, context);
			template = context.getResources().getString(R.string. fih_file_delete_message);
			msg =  deletehandler.obtainMessage(FILE_DELETE_FOLDER_SIZE);
			msg.obj = String.format(template, infos.m_iDelCount, del_size);
			deletehandler.sendMessage(msg);


			// The queue is consumed from the front while new subfolders are appended at the back,
			// giving level-by-level order.
			while (!folderArray.isEmpty()) {
				if (del_count_thread.isInterrupted()) {
					return;
				}
				curPath = folderArray.remove(0);
				// listFiles returns null for a path that is not a directory or cannot be read.
				// Such folders add nothing and are skipped.
				File[] files = new File(curPath).listFiles();
				if (files != null) {
					iLoopCount = 0;
					for (File subFile : files) {
						if (del_count_thread.isInterrupted()) {
							return;
						}

						iLoopCount++;

						if (subFile.exists()) {
							if (subFile.isFile()) {
								infos.m_iDelCount++;
								infos.m_lDelSize += subFile.length();
							} else if (subFile.isDirectory()) {
								// Subdirectories are queued for a later visit and also counted,
								// with their own File.length added to the size.
								folderArray.add(subFile.getAbsolutePath());
								infos.m_iDelCount++;
								infos.m_lDelSize += subFile.length();
							}
						}

						// Within a large folder, progress is posted every 100 children, plus once
						// after each folder at the line below.
						if (iLoopCount % 100 == 0) {
							iLoopCount = 0;
							del_size =  Utils.formatSize(infos.m_lDelSize, context);
							template = context.getResources().getString(R.string. fih_file_delete_message);
							msg =  deletehandler.obtainMessage(FILE_DELETE_FOLDER_SIZE);
							msg.obj = String.format(template, infos.m_iDelCount, del_size);
							deletehandler.sendMessage(msg);
						}
					}
					del_size = Utils.formatSize(infos.m_lDelSize, context);
					template = context.getResources().getString(R.string.fih_file_delete_message);
					msg =  deletehandler.obtainMessage(FILE_DELETE_FOLDER_SIZE);
					msg.obj = String.format(template, infos.m_iDelCount, del_size);
					deletehandler.sendMessage(msg);
				}
			}

			// Final total after the walk completes.
			del_size = Utils.formatSize(infos.m_lDelSize, context);
			template = context.getResources().getString(R.string.fih_file_delete_message);
			msg =  deletehandler.obtainMessage(FILE_DELETE_FOLDER_SIZE);
			msg.obj = String.format(template, infos.m_iDelCount, del_size);	
			deletehandler.sendMessage(msg);

		} catch (Exception e) {
			// On an exception the partial tally is still used. The two lines after the try still
			// set mDelCount and send the finish message, so OK is enabled.
			LogTool.e(TAG, e.toString());
		}
		mDelCount=infos.m_iDelCount;//delete count
		// Sent even after an exception, but not after an interruption, which returns earlier.
		deletehandler.sendEmptyMessage(FILE_DELETE_GETLISTFINISH);
	}

	 /**
	  * Looks up the DATA column of the external media-store Files table for the given IDs. It
	  * returns an empty list for a null context or no IDs.
	  */
	 private static ArrayList<String> getFilePathArrayByIDFromMediaStore(Context context, List<Long> IDs) {
	        ArrayList<String> paths = new ArrayList<String>();
	        if (context == null)
	            return paths;
	        // An empty list would otherwise build the invalid clause "IN ()".
	        if (IDs == null || IDs.size() == 0) {
	            return paths;
	        }

	        // "[1, 2, 3]" -> "1, 2, 3"
	        String strArrayList = IDs.toString();
	        String query = strArrayList.substring(1, strArrayList.length() - 1);

	        // The IDs are Long values, so the joined text holds only digits, commas and spaces.
	        String where = MediaStore.Files.FileColumns._ID + " In (" + query + ")";
			String[] selection = { MediaStore.Files.FileColumns.DATA};
	        Uri uri = MediaStore.Files.getContentUri("external");

	        Cursor cursor = null;
	        try {
	            cursor = context.getContentResolver().query(uri, selection, where, null, null);
	            // Paths come back in cursor order, not input order. IDs with no matching row are
	            // simply absent, so the result can be shorter than the input.
	            if (cursor != null && cursor.moveToFirst()) {
	                while (!cursor.isAfterLast()) {
							String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
		                    paths.add(path);
	                    cursor.moveToNext();
	                }
	            }
	        } catch (Exception e) {
	            MyLog.custException(TAG, "", e);
	        } finally {
	            if (cursor != null)
	                cursor.close();
	        }
	        return paths;
	    }

	 /**
	  * Same lookup against ApksProvider, reading its "path" column. The IDs are quoted here.
	  */
	 private static ArrayList<String> getFilePathArrayByIDFromMediaStoreAPKs(Context context, List<Long> IDs) {
	        ArrayList<String> paths = new ArrayList<String>();
	        if (context == null)
	            return paths;
	        if (IDs == null || IDs.size() == 0) {
	            return paths;
	        }

	        // build a quoted, comma separated id list
	        String valueArray = "";
	        Iterator<Long> it = IDs.iterator();
	        while (it.hasNext()) {
	            long id= it.next();
	    	    // valueArray still refers to the initial empty literal only before the first
	    	    // append, so this identity test is true for the first ID alone. Example: IDs 7 and
	    	    // 9 build "'7', '9'", giving "_id In ('7', '9')".
	    	    if (valueArray == "") {
	                valueArray += "'" + id + "'";
	            } else {
	                valueArray += ", " + "'" + id + "'";
	            }
	        }
	        String where = "_id In (" + valueArray + ")";
	        
	        String[] selection = { "path" };
	        Uri uri = ApksProvider.getContentUri();

	        Cursor cursor = null;
	        try {
	            cursor = context.getContentResolver().query(uri, selection, where, null, null);
	            if (cursor != null && cursor.moveToFirst()) {
	                while (!cursor.isAfterLast()) {
	                    String path = cursor.getString(cursor.getColumnIndex("path"));
	                    paths.add(path);
	                    cursor.moveToNext();
	                }
	            }
	        } catch (Exception e) {
	            MyLog.custException(TAG, "", e);
	        } finally {
	            if (cursor != null)
	                cursor.close();
	        }
	        return paths;
	    }
	 
	public static ArrayList<String> getFilePathArrayFromID(Context context, List<Long> IDs, int iFragmentType) {
	    // Only fragment type 5 reads from ApksProvider. Every other value uses the media-store
	    // Files table.
	    if(iFragmentType == 5) {
	        return getFilePathArrayByIDFromMediaStoreAPKs(context, IDs);
	    } else {
	        return getFilePathArrayByIDFromMediaStore(context, IDs);
	    }
	}
	
}
