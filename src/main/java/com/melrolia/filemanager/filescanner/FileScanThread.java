/*
 * A HandlerThread that drains queued UpdateItem changes from FileDataBase and brings the
 * MediaStore external Files table in line with what is on disk. startFileScan posts
 * MSG_START_SCANFILES to a handler bound to this thread's looper, and runScan handles each
 * message. For every batch of queued items, runScan sends directories through scanFolder and
 * checkFolder and files into pending lists, then flushes deletes, empty-folder inserts and
 * media-scanner requests. Static flags let setScanEnbale, on any thread, stop or restart a running
 * scan. Lists of in-flight scanner paths are also changed by scanner callbacks, so they are only
 * touched under a lock on the list. start() must run before startFileScan does anything, because
 * mHandler stays null until the looper is prepared.
 */
package com.melrolia.filemanager.filescanner;

import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.filemanager.filescanner.UpdateItem.DbOpType;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * mHandler is static, so every instance's onLooperPrepared writes the same field, and the static
 * methods post to whichever instance set it last.
 */
public class FileScanThread extends HandlerThread {

    private static final String TAG = "FileScanThread";
    /**
     * While this is false, runScan leaves isNeedStopScan set after it stops, so a later pass also
     * stops until setScanEnbale(true) clears it.
     */
    public static boolean gIsScanEnable = true;
    /**
     * Written by setScanEnbale on the caller's thread and read by the scan thread between steps;
     * every provider write and scanner call checks it first.
     */
    private static volatile boolean isNeedStopScan = false;
    /**
     * Null until onLooperPrepared runs; the static methods check for null and do nothing until
     * then.
     */
    private static Handler mHandler = null;
    public static final int MSG_START_SCANFILES = 1;
    /**
     * Column name filled once by initFileFormatValue; every query, projection and insert that
     * reads or writes the format column uses it.
     */
    private static String FILE_FORMAT = "";
    /**
     * Flush threshold for mDelList: a flush happens when the size goes above 100, so one batch
     * holds 101 paths.
     */
    private final int FILES_DELETE_COUNT = 100;
    /**
     * The same threshold applies to mNeedScanFileList before scanFiles2DB runs.
     */
    private final int FILES_SCAN_COUNT = FILES_DELETE_COUNT;
    /**
     * Every query, delete, update and bulk insert in this class goes to this external-volume Files
     * URI.
     */
    private final Uri FILES_URI = MediaStore.Files.getContentUri("external");
    /**
     * File paths waiting for the media scanner, kept free of duplicates by addItem2InsertFileList
     * and drained by scanFiles2DB.
     */
    private List<String> mNeedScanFileList = new ArrayList<String>();
    /**
     * Paths whose rows are to be deleted in a single IN query by removeFileListInDB.
     */
    private List<String> mDelList = new ArrayList<String>();
    /**
     * Empty folders waiting to be inserted; only insertEmptyFolders2DB drains it, at the end of
     * each pass.
     */
    private List<String> mNeedScanEmptyFolderList = new ArrayList<String>();
    /**
     * File paths handed to the media scanner whose completion callback has not yet arrived; used
     * to avoid scanning the same path twice.
     */
    private List<String> mScanningFileList = new ArrayList<String>();
    /**
     * Folder paths being inserted or scanned; entries are removed after bulkInsert or in the
     * scanner callback.
     */
    private List<String> mScanningFolderList = new ArrayList<String>();
    /**
     * True only while runScan's loop runs on API 19 or later; setScanEnbale reads it to choose
     * between stopping and starting.
     */
    private static volatile boolean isScanRunning = false;
    private Context mContext;

    /**
     * Disabling removes queued start messages and, if a scan is running, asks it to stop at its
     * next check. Enabling starts a scan only when idle and the queue has items. Enabling while a
     * scan runs leaves isNeedStopScan set, but runScan clears it at its end because gIsScanEnable
     * is then true.
     */
    public static void setScanEnbale(boolean isEnable) {
        LogTool.d(TAG, "setScanEnbale: isEnable=" + isEnable);

        gIsScanEnable = isEnable;
        if (!gIsScanEnable) {
            if (mHandler != null)
                mHandler.removeMessages(MSG_START_SCANFILES);
            // When nothing is running there is nothing to stop, so the flag is left alone.
            if (isScanRunning)
                isNeedStopScan = true;
        } else {
            if (!isScanRunning) {
                // Clears a stop request left over from an earlier disable, so the next runScan
                // does not end at its first check.
                isNeedStopScan = false;
                // A scan is posted only when the queue has something in it, so an enable with an
                // empty queue posts nothing.
                if (FileDataBase.getQueueIteraotr().hasNext()) {
                    LogTool.d(TAG,
                            "!isScanRunning and mUpdateQueue hasNext, startFileScan");
                    startFileScan();
                }
            }

        }
    }

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        // Bound to this thread's looper, so runScan and everything it calls run on the scan
        // thread, not on the caller's thread.
        mHandler = new Handler(getLooper()) {

            @Override
            public void handleMessage(Message msg) {

                // Only MSG_START_SCANFILES is handled; every other message is ignored.
                switch (msg.what) {
                case MSG_START_SCANFILES:
                    runScan();
                    break;
                }
            }

        };
    }

    private void initThreadValues() {
        // FILE_FORMAT is resolved before the handler exists, so no scan message can run before the
        // column name is set.
        initFileFormatValue();
        initHandler();
    }

    @Override
    protected void onLooperPrepared() {
        // Runs on the new thread after start() and before any message is sent to the handler.
        super.onLooperPrepared();
        LogTool.d(TAG, "onLooperPrepared");
        initThreadValues();
    }

    public FileScanThread(String name, Context context) {
        // Only stores the context; the handler and column name are set up later, on the thread
        // itself.
        super(name);
        LogTool.d(TAG, "create FileScanThread");
        mContext = context;
    }

    public static void startFileScan() {
        LogTool.d(TAG, "startFileScan");
        // Each call queues one message, and each one runs runScan; later messages usually find the
        // queue empty and return at once.
        if (mHandler != null)
            mHandler.sendEmptyMessage(MSG_START_SCANFILES);
    }

    private void runScan() {
        // Below API 19 the only action is a mount broadcast through Utils, and isScanRunning is
        // never set.
        if (Build.VERSION.SDK_INT < 19) {
            Utils.sendScanBroadCastMounted(mContext);
            return;
        }
        isScanRunning = true;

        LogTool.d(TAG, "runScan -->");
        // Each pass drains the queue, routes the items, then flushes. The loop ends when a drain
        // yields nothing or when a stop is requested.
        do {
            if (isNeedStopScan) {
                LogTool.d(TAG, "isNeedStopScan, stop runScan<--");
                break;
            }
            List<UpdateItem> items = new ArrayList<UpdateItem>();
            // Takes everything queued at this moment; items added while the batch is processed are
            // picked up on the next pass.
            while (true) {
                UpdateItem item = FileDataBase.pollItem();
                if (item != null) {
                    items.add(item);
                } else {
                    break;
                }
            }
            if (items.isEmpty()) {
                LogTool.d(TAG, "items.isEmpty(), stop runScan<--");
                break;
            }
            Iterator<UpdateItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                UpdateItem update = iterator.next();
                // Directories are reconciled right away against the DB; files are only added to
                // pending lists and written at the flush below.
                if (update.isDirectory) {
                    scanFolder(update.path, update.dbOpType, update.isDirectory);
                } else {
                    switch (update.dbOpType) {
                    case DELETE:
                        addItemToRemoveFileList(update.path);
                        break;
                    case INSERT:
                        addItem2InsertFileList(update.path);
                        break;
                    case UPDATE:
                        // an update is followed by the item carrying the new path
                        UpdateItem newItem = iterator.next();
                        // The new-path item is taken from the iterator here, so the outer loop
                        // never handles it on its own. Both the old and the new path go to the
                        // media scanner, and the callback does nothing.
                        MediaScannerConnection.scanFile(mContext, new String[] { newItem.path, update.path }, null,
                                new OnScanCompletedListener() {

                                    @Override
                                    public void onScanCompleted(String paramString, Uri paramUri) {
                                    }
                                });
                        break;
                    default:
                        break;
                    }

                }
            }
            // The check comes before the flushes, so a stop request made during routing keeps this
            // batch from being written.
            if (isNeedStopScan)
                break;
            // Stale rows are removed first, then empty folders are inserted, then files are
            // scanned. A path queued both for deletion and for scanning therefore has its row
            // deleted before the scanner sees the file.
            removeFileListInDB();
            insertEmptyFolders2DB();
            scanFiles2DB();
            LogTool.d(TAG, "runScan <--");
        } while (true);
        // Pending and in-flight lists are dropped, so scanner callbacks that arrive later find
        // nothing to remove.
        if (isNeedStopScan)
            clearScanDataList();

        // If scanning has been disabled the flag stays set until setScanEnbale(true) clears it.
        if (gIsScanEnable)
            isNeedStopScan = false;

        isScanRunning = false;
    }

    /**
     * Looks up the static FORMAT field, so the object argument to field.get is ignored. If any
     * lookup fails, the stack trace is printed and FILE_FORMAT keeps its old value.
     */
    private void initFileFormatValue() {
        if (TextUtils.isEmpty(FILE_FORMAT)) {
            try {
                // the FORMAT column name is hidden, read it via reflection
                Field field = MediaStore.Files.FileColumns.class.getDeclaredField("FORMAT");
                FILE_FORMAT = (String) field.get(MediaStore.Files.FileColumns.class);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the _ID of the first row whose DATA equals path, or -1 when there is no row, the
     * cursor is null or the query throws.
     */
    private long getIdFromPath(String path) {
        long id = -1;
        Cursor cursor = null;
        String[] projection = new String[] { FileColumns._ID };
        Uri uri = FILES_URI;
        final String where = FileColumns.DATA + " = ?";
        final String[] selection = new String[] { path };
        try {
            cursor = mContext.getContentResolver().query(uri, projection, where, selection, null);
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(cursor.getColumnIndex(FileColumns._ID));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Deletes every row whose PARENT is id, then the row for id itself unless a stop was
     * requested. Only direct children are deleted here; deeper rows rely on
     * removeItemInDB_Recursive having visited subfolders first. A negative id does nothing.
     */
    private void removeSubItemsInDB(long id) {
        if (id >= 0) {
            final String where = FileColumns.PARENT + " = ?";
            final String[] selection = new String[] { Long.toString(id) };

            ContentProviderClient cpClient = mContext.getContentResolver().acquireContentProviderClient(FILES_URI);
            if (cpClient == null) {
                LogTool.e(TAG, "Not exist this uri");
                return;
            }
            try {
                int count = cpClient.delete(FILES_URI, where, selection);
                if (!isNeedStopScan)
                    cpClient.delete(FILES_URI, FileColumns._ID + " = ?", new String[] { Long.toString(id) });
                // The logged count covers only the child rows, not the folder's own row.
                LogTool.d(TAG, "delete:[" + count + "] in DB");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Released after the try, so the client is freed whether the delete succeeds or throws
            // RemoteException.
            cpClient.release();
        }

    }

    /**
     * One Files row: its _ID, its DATA path and whether its format equals FORMAT_ASSOCIATION,
     * which is how folders are told apart here.
     */
    class DB_Item {
        public DB_Item(boolean isDir, long id, String path) {
            this.isDir = isDir;
            this.id = id;
            this.path = path;
        }

        boolean isDir;
        long id;
        String path;

    }

    /**
     * Depth-first: a folder row's children are processed before the folder itself. After that, a
     * missing folder has its child rows and its own row deleted, and a missing file is queued for
     * deletion. A folder that still exists keeps its row, but any of its direct file rows with no
     * file on disk are queued for deletion.
     */
    private void removeItemInDB_Recursive(DB_Item item) {

        if (item.id >= 0) {
            // Existence is read before recursing, so the choice below does not depend on what the
            // children did.
            boolean isExist = new File(item.path).exists();
            if (item.isDir) {
                List<DB_Item> items = getSubItems(item.id);
                if (items != null && !items.isEmpty()) {
                    for (DB_Item item2 : items) {
                        removeItemInDB_Recursive(item2);
                    }
                }
            }
            if (!isExist) {
                if (item.isDir) {
                    removeSubItemsInDB(item.id);
                } else {
                    addItemToRemoveFileList(item.path);
                }
            } else {
                if (item.isDir) {
                    // Only direct non-folder children are checked here; subfolders were already
                    // handled by the recursion above.
                    List<DB_Item> fileItems = getSubFilesInDB(item.id);
                    for (DB_Item file : fileItems) {
                        if (!new File(file.path).exists())
                            addItemToRemoveFileList(file.path);
                    }
                }
            }
        }
    }

    /**
     * Returns only direct child rows whose format is not FORMAT_ASSOCIATION, so every isDir here
     * is false. On any exception it returns the rows collected so far.
     */
    private List<DB_Item> getSubFilesInDB(long parent) {
        List<DB_Item> items = new ArrayList<DB_Item>();

        Cursor cursor = null;
        String[] projection = new String[] { FileColumns._ID, FileColumns.DATA, FILE_FORMAT, };
        final String where = FileColumns.PARENT + " = ? AND " + FILE_FORMAT + " != ?";
        // The format is compared against the decimal string of FORMAT_ASSOCIATION, because
        // selection arguments are strings.
        final String[] selection = new String[] { Long.toString(parent), Long.toString(MtpConstants.FORMAT_ASSOCIATION) };

        try {
            cursor = mContext.getContentResolver().query(FILES_URI, projection, where, selection, null);
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    long id = cursor.getLong(cursor.getColumnIndex(FileColumns._ID));
                    String path = cursor.getString(cursor.getColumnIndex(FileColumns.DATA));
                    int fileType = cursor.getInt(cursor.getColumnIndex(FILE_FORMAT));

                    items.add(new DB_Item(fileType == MtpConstants.FORMAT_ASSOCIATION, id, path));

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Like getSubFilesInDB but without the format filter, so folders and files are both returned.
     */
    private List<DB_Item> getSubItems(long parent) {
        List<DB_Item> items = new ArrayList<DB_Item>();

        Cursor cursor = null;
        String[] projection = new String[] { FileColumns._ID, FileColumns.DATA, FILE_FORMAT };
        final String where = FileColumns.PARENT + " = ?";
        final String[] selection = new String[] { Long.toString(parent) };

        try {
            cursor = mContext.getContentResolver().query(FILES_URI, projection, where, selection, null);
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    long id = cursor.getLong(cursor.getColumnIndex(FileColumns._ID));
                    String path = cursor.getString(cursor.getColumnIndex(FileColumns.DATA));
                    int fileType = cursor.getInt(cursor.getColumnIndex(FILE_FORMAT));

                    items.add(new DB_Item(fileType == MtpConstants.FORMAT_ASSOCIATION, id, path));

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * A file path is queued as it is. A folder is walked recursively: one that is empty, or whose
     * listFiles returns null, is queued as an empty folder, and non-empty folders are not queued
     * themselves, only their contents.
     */
    private void insertItems2DB(String path, boolean isDir) {
        if (!isDir) {
            addItem2InsertFileList(path);
        } else {
            File subFolder = new File(path);
            File[] files = subFolder.listFiles();
            if (files == null || files.length == 0) {
                addItem2InsertFolderList(path);
            } else {
                for (File file : files) {
                    if (file.isDirectory()) {
                        insertItems2DB(file.getAbsolutePath(), true);
                    } else {
                        addItem2InsertFileList(file.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * id is looked up once. DELETE with no row does nothing. INSERT with no row walks the disk;
     * with a row, checkFolder reconciles its children. UPDATE does nothing here.
     */
    private void scanFolder(String path, DbOpType op, boolean isFolder) {
        LogTool.d(TAG, "scanFolder-path:[" + path + "] removed:[" + op + "]");
        long id = getIdFromPath(path);
        switch (op) {
        case DELETE:
            if (id == -1)
                break;
            removeItemInDB_Recursive(new DB_Item(isFolder, id, path));
            break;
        case INSERT:
            // An id of 0 counts as missing here too, while DELETE only treats -1 as missing.
            if (id <= 0) {
                insertItems2DB(path, isFolder);
            } else {
                checkFolder(path, id);
            }
            break;
        case UPDATE:
            break;
        default:
            break;
        }

    }

    private void addItemToRemoveFileList(String path) {
        // Example: adding the 101st path makes the size 101, which is more than 100, so the batch
        // is flushed at once.
        mDelList.add(path);
        if (mDelList.size() > FILES_DELETE_COUNT) {
            removeFileListInDB();
        }
    }

    /**
     * Sets DATA, TITLE and DISPLAY_NAME from newpath on the row whose DATA matches the
     * Utils.getDBString form of oldpath. The write is skipped if a stop was requested.
     */
    private void updateFileInDB(String oldpath, String newpath) {
        ContentValues values = new ContentValues();
        File file = new File(newpath);
        values.put(FileColumns.DATA, newpath);
        values.put(FileColumns.TITLE, file.getName());
        values.put(FileColumns.DISPLAY_NAME, file.getName());

        ContentProviderClient cpClient = mContext.getContentResolver().acquireContentProviderClient(FILES_URI);
        if (null != cpClient) {
            try {
                if (!isNeedStopScan) {
                    String valueArray = Utils.getDBString(oldpath);
                    int count = cpClient.update(FILES_URI, values, FileColumns.DATA + " = " + valueArray,
                            null);
                    Log.d(TAG, "update database " + count);
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }

            LogTool.d(TAG, "removed [" + mDelList.size() + "]");
            cpClient.release();
        }
    }

    /**
     * Joins every queued path, each passed through Utils.getDBString, into one IN clause and
     * issues one delete. For example, p1 and p2 give DATA In (x1, x2), where x1 and x2 are their
     * getDBString forms. The list is cleared even when the delete was skipped or no client was
     * acquired.
     */
    private void removeFileListInDB() {
        if (!mDelList.isEmpty()) {
            LogTool.d(TAG, "removeFileListInDB:[" + mDelList.size() + "]");
            String valueArray = "";
            for (String file : mDelList) {
                // valueArray still holds the starting literal only for the first path, so that
                // path gets no leading comma.
                if (valueArray == "") {
                    valueArray += Utils.getDBString(file);
                } else
                    valueArray += ", " + Utils.getDBString(file);
            }
            String where = FileColumns.DATA + " In (" + valueArray + ")";
            ContentProviderClient cpClient = mContext.getContentResolver().acquireContentProviderClient(FILES_URI);
            if (null != cpClient) {
                try {
                    if (!isNeedStopScan)
                        cpClient.delete(FILES_URI, where, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                LogTool.d(TAG, "removed [" + mDelList.size() + "]");
                cpClient.release();
            }
            mDelList.clear();
        }
    }

    /**
     * Duplicates are found by a linear contains. Going over the threshold starts a scan at once,
     * possibly in the middle of routing a batch.
     */
    private void addItem2InsertFileList(String path) {
        if (mNeedScanFileList.contains(path)) {
            return;
        } else {
            mNeedScanFileList.add(path);
            if (mNeedScanFileList.size() > FILES_SCAN_COUNT)
                scanFiles2DB();
        }
    }

    /**
     * Has no size threshold; the list only grows until the end-of-pass flush.
     */
    private void addItem2InsertFolderList(String path) {
        if (mNeedScanEmptyFolderList.contains(path)) {
            return;
        } else {
            mNeedScanEmptyFolderList.add(path);
        }

    }

    /**
     * Builds one row per folder with the association format, media type 0, size 0 and the folder's
     * lastModified, and inserts them all in one bulkInsert.
     */
    private void insertFolders2DB(List<String> folderList) {
        if (!folderList.isEmpty()) {
            LogTool.d(TAG, "insertFolders2DB:[" + folderList.size() + "]");
            ContentValues[] cvs = new ContentValues[folderList.size()];
            int i = 0;
            for (String path : folderList) {
                ContentValues values = new ContentValues();
                File file = new File(path);
                values.put(FILE_FORMAT, MtpConstants.FORMAT_ASSOCIATION);
                values.put(FileColumns.MEDIA_TYPE, 0);
                values.put(FileColumns.DATA, path);
                values.put(FileColumns.TITLE, file.getName());
                values.put(FileColumns.DATE_MODIFIED, file.lastModified());
                values.put(FileColumns.SIZE, 0);
                cvs[i++] = values;
            }

            ContentProviderClient cpClient = mContext.getContentResolver().acquireContentProviderClient(FILES_URI);
            if (null != cpClient) {
                try {
                    if (!isNeedStopScan)
                        cpClient.bulkInsert(FILES_URI, cvs);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                LogTool.d(TAG, "insert [" + i + "] folders!");
                cpClient.release();
            }

            // On a stop the paths stay in mScanningFolderList, and runScan then clears the whole
            // list through clearScanDataList.
            if (!isNeedStopScan)
                removeItemsSynchronized(mScanningFolderList, folderList);
        }
    }

    /**
     * The scanner callback removes each path from the in-flight list and, when a URI comes back,
     * marks that row with the association format and media type 0. The callback can arrive on
     * another thread, so the list is only touched through the locked helpers.
     */
    private void scanFolders2DB(List<String> folderList) {
        if (!folderList.isEmpty()) {
            LogTool.d(TAG, "scanFolders2DB--->[" + folderList.size() + "]");
            String[] scanFolders = new String[folderList.size()];
            folderList.toArray(scanFolders);
            if (!isNeedStopScan)
                MediaScannerConnection.scanFile(mContext, scanFolders, null, new OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        removeItemSynchronized(mScanningFolderList, path);
                        if (null != uri && mContext != null) {
                            ContentValues values = new ContentValues();
                            values.put(FILE_FORMAT, MtpConstants.FORMAT_ASSOCIATION);
                            values.put(FileColumns.MEDIA_TYPE, 0);
                            mContext.getContentResolver().update(uri, values, null, null);
                        }
                    }
                });
        }
    }

    private void insertEmptyFolders2DB() {
        List<String> insertFolderList = new ArrayList<String>();
        List<String> scanFolderList = new ArrayList<String>();

        if (!mNeedScanEmptyFolderList.isEmpty()) {
            // A stop request ends the drain early; the paths left are cleared later by runScan.
            while (!mNeedScanEmptyFolderList.isEmpty() && !isNeedStopScan) {
                String path = mNeedScanEmptyFolderList.remove(0);

                // Paths already in flight are skipped, and folders that no longer exist are
                // dropped before they are marked as in flight.
                if (!containsItemSynchronized(mScanningFolderList, path)) {
                    File folder = new File(path);
                    if (!folder.exists())
                        continue;
                    addItemSynchronized(mScanningFolderList, path);

                    // folders with a dot in the name go through the media scanner
                    if (folder.getName().contains(".")) {
                        scanFolderList.add(path);
                    } else {
                        insertFolderList.add(path);
                    }
                }
            }
        }
        // Both calls run even when the lists are empty; each one returns at once if its list is
        // empty.
        insertFolders2DB(insertFolderList);
        scanFolders2DB(scanFolderList);
    }

    /**
     * Drains the pending list and keeps only paths that exist and are not already in flight. The
     * whole batch is marked as in flight before the scanner call, and each callback removes its
     * own path.
     */
    private void scanFiles2DB() {
        if (!mNeedScanFileList.isEmpty()) {
            List<String> tmpList = new ArrayList<String>();
            while (!mNeedScanFileList.isEmpty()) {
                String path = mNeedScanFileList.remove(0);
                try {
                    if (!containsItemSynchronized(mScanningFileList, path) && new File(path).exists())
                        tmpList.add(path);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "IllegalStateException scanFiles2DB getCurrentSpinnerItem is -1");
                }
            }
            if (!tmpList.isEmpty()) {
                String[] scanList = new String[tmpList.size()];
                tmpList.toArray(scanList);
                addItemsSynchronized(mScanningFileList, tmpList);
                LogTool.d(TAG, "scanFiles2DB--->[" + scanList.length + "]");
                // On a stop the batch stays marked as in flight without being scanned; runScan
                // clears it when it ends.
                if (!isNeedStopScan)
                    MediaScannerConnection.scanFile(mContext, scanList, null, new OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            removeItemSynchronized(mScanningFileList, path);
                        }
                    });
            }
        }
    }

    /**
     * Reconciles the direct children of a folder that already has a row: DB rows with no file on
     * disk are removed, and disk entries with no row are queued or scanned. An empty folder only
     * has its stale children cleaned up; its own row is kept, because the folder exists.
     */
    private void checkFolder(String path, long id) {
        if (!TextUtils.isEmpty(path)) {
            File folderFile = new File(path);
            // Returns for any path that is not a directory, which includes paths that do not
            // exist.
            if (!folderFile.isDirectory())
                return;
            if (!folderFile.exists()) {
                if (id > 0)
                    removeItemInDB_Recursive(new DB_Item(true, id, path));
            } else {
                if (id <= 0) {
                    insertItems2DB(path, folderFile.isDirectory());
                } else {
                    File[] files = folderFile.listFiles();
                    if (files == null || files.length == 0) {
                        removeItemInDB_Recursive(new DB_Item(true, id, path));
                    } else {
                        List<String> filesList = new ArrayList<String>();
                        for (File file : files) {
                            filesList.add(file.getAbsolutePath());
                        }
                        Cursor cursor = null;
                        String[] projection = new String[] { FileColumns._ID, FileColumns.DATA, FILE_FORMAT, };
                        String selection = FileColumns.PARENT + " = ?";
                        String[] selectionArgs = new String[] { Long.toString(id) };
                        String sortOrder = FileColumns.DATA + " ASC";

                        // DB entries without a matching file on disk
                        List<DB_Item> dbRemovedList = new ArrayList<DB_Item>();
                        try {
                            // A null comparator means natural String order; the query is also
                            // sorted by DATA, although matching below is done by linear search.
                            Collections.sort(filesList, null);
                            cursor = mContext.getContentResolver().query(FILES_URI, projection, selection,
                                    selectionArgs, sortOrder);
                            if (cursor != null && cursor.moveToFirst()) {
                                while (!cursor.isAfterLast()) {
                                    // Columns are read by position, in projection order: 0 is _ID,
                                    // 1 is DATA and 2 is the format.
                                    long fileID = cursor.getLong(0);
                                    String dbFile = cursor.getString(1);
                                    int format = cursor.getInt(2);
                                    boolean isFound = false;
                                    if (!filesList.isEmpty()) {
                                        for (String strFile : filesList) {
                                            if (dbFile.equals(strFile)) {
                                                isFound = true;
                                                break;
                                            }
                                        }
                                        // Each matched path is removed, so after the loop
                                        // filesList holds only disk entries with no row. Example:
                                        // disk {a, b} and DB {b, c} leave c in dbRemovedList and
                                        // filesList as {a}.
                                        if (isFound)
                                            filesList.remove(dbFile);
                                        else
                                            dbRemovedList.add(new DB_Item(format == MtpConstants.FORMAT_ASSOCIATION, fileID, dbFile));
                                    } else {
                                        dbRemovedList.add(new DB_Item(format == MtpConstants.FORMAT_ASSOCIATION, fileID, dbFile));
                                    }

                                    cursor.moveToNext();
                                }
                            }
                        } catch (Exception e) {
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        if (!dbRemovedList.isEmpty()) {
                            while (!dbRemovedList.isEmpty()) {
                                DB_Item item = dbRemovedList.remove(0);
                                // A stale folder row goes through recursive cleanup, which deletes
                                // its child rows and itself because the folder is gone; a stale
                                // file row is batched.
                                if (item.isDir)
                                    removeItemInDB_Recursive(item);
                                else
                                    addItemToRemoveFileList(item.path);
                            }
                        }

                        // files on disk that are not yet in the DB
                        if (!filesList.isEmpty()) {
                            while (!filesList.isEmpty()) {
                                String filePath = filesList.remove(0);
                                if (new File(filePath).isDirectory()) {
                                    // A new subfolder goes back through scanFolder with INSERT,
                                    // which looks up its id and either walks it or reconciles it.
                                    scanFolder(filePath, DbOpType.INSERT, true);
                                } else {
                                    addItem2InsertFileList(filePath);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Pending lists belong to the scan thread alone; the in-flight lists are cleared under their
     * locks because scanner callbacks may still write to them.
     */
    private void clearScanDataList() {
        mNeedScanFileList.clear();
        mNeedScanEmptyFolderList.clear();
        clearListSynchronized(mScanningFileList);
        clearListSynchronized(mScanningFolderList);
    }

    private <T> boolean addItemSynchronized(List<T> list, T t) {
        // Each helper locks on the list itself, which keeps the scan thread and the scanner
        // callbacks from changing the same list at the same time.
        synchronized (list) {
            return list.add(t);
        }
    }

    private <T> boolean addItemsSynchronized(List<T> list, List<T> src) {
        synchronized (list) {
            return list.addAll(src);
        }
    }

    private <T> boolean removeItemSynchronized(List<T> list, Object t) {
        synchronized (list) {
            // Removes only the first matching element and returns false when there is none.
            if (list.contains(t))
                return list.remove(t);
            else
                return false;
        }
    }

    private <T> boolean containsItemSynchronized(List<T> list, Object t) {
        synchronized (list) {
            return list.contains(t);
        }
    }

    private <T> void clearListSynchronized(List<T> list) {
        synchronized (list) {
            list.clear();
        }
    }

    private <T> boolean removeItemsSynchronized(List<T> list, List<T> c) {
        synchronized (list) {
            // Removes every element equal to any element of c, including duplicates.
            return list.removeAll(c);
        }
    }

}
