/*
 * Keeps pending file-database updates in one static queue shared by all callers, and starts the
 * app's file scan. Callers add path operations with addItem2Queue, renameItem or ScanFolder, and a
 * consumer takes them in FIFO order with pollItem.
 */
package com.melrolia.filemanager.filescanner;

import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.util.LogTool;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class FileDataBase {
	/**
	 * With no capacity given, the queue is bounded only by Integer.MAX_VALUE and is thread-safe.
	 */
	private static Queue<UpdateItem> mUpdateQueue = new LinkedBlockingQueue<UpdateItem>();

	
	/**
	 * Below API 19 this returns true without queuing anything, so callers cannot tell a skip from
	 * a success.
	 */
	public static boolean addItem2Queue(String path, UpdateItem.DbOpType dboptype, boolean isDir) {
		//do nothing if androidver < KK
		if(android.os.Build.VERSION.SDK_INT < 19){
			return true;
		}
		
		boolean isSuc = mUpdateQueue.offer(new UpdateItem(path, dboptype, isDir));
		return isSuc;
	}
	
	public static UpdateItem pollItem() {
		return mUpdateQueue.poll();
	}

	public static Iterator<UpdateItem> getQueueIteraotr() {
		return mUpdateQueue.iterator();
	}

	public static void startFileScan() 
	{
	    // If scanning is disabled, the call is logged and dropped.
	    if(!FileScanThread.gIsScanEnable){
	        LogTool.e("FileDataBase", "cancel startFileScan, gIsScanEnable = false");
	        return;
	    }
		FileManagerApp.getApp().doFileScan();
	}
	
	public static void renameItem(String oldPath, String newPath, boolean isDirectory)
	{
		//do nothing if androidver < KK
		if(android.os.Build.VERSION.SDK_INT < 19){
			return;
		}
		// The delete is queued before the insert so that a FIFO consumer removes the old path
		// first.
		addItem2Queue(oldPath, UpdateItem.DbOpType.DELETE, isDirectory);
		addItem2Queue(newPath, UpdateItem.DbOpType.INSERT, isDirectory);
	}

	public static void renameItem(String oldPath, String newPath)
	{
		//do nothing if androidver < KK
		if(android.os.Build.VERSION.SDK_INT < 19){
			return;
		}
		// Both paths are queued as UPDATE with isDir false.
		addItem2Queue(oldPath, UpdateItem.DbOpType.UPDATE, false);
		addItem2Queue(newPath, UpdateItem.DbOpType.UPDATE, false);
	}
	
	public static void ScanFolder(String path)
	{
		// Below API 19 the check still passes, so the scan runs; gIsScanEnable is not checked
		// here.
		if(addItem2Queue(path, UpdateItem.DbOpType.INSERT, true)){
			FileManagerApp.getApp().doFileScan();
		}
	}
}
