/*
 * Runs the file list's actions on files and folders: paste (copy or move), delete, rename,
 * details, open, share, zip, favorites and storage-permission checks. Paste and delete run on
 * worker threads and show a progress dialog through CommonDlgFragment. Both use the static cancel
 * and busy flags, and end() posts back to the main thread to close the dialog, reset the flags,
 * start a file scan and deliver the queued reply messages. Paste depends on state set before it
 * runs: the list recorded by copyFileList, and the pause fields in Constants that carry a name
 * clash from one call to the next. Storage is written either through java.io.File or through a SAF
 * DocumentFile tree; the permission helpers choose between them and record the choice in
 * Constants.mOTGPermission. The URI helpers map provider, document and MediaStore URIs back to
 * file paths and rows.
 */
package com.melrolia.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.filescanner.FileDataBase;
import com.melrolia.filemanager.filescanner.UpdateItem;
import com.melrolia.filemanager.mimetype.MimeTypeMap;
import com.melrolia.filemanager.provider.ApksProvider;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.CustFileColumns;
import com.melrolia.filemanager.util.CustProgressDialog;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.zip.ZipHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * File operations of the lists: paste (copy/move), delete, rename, details, open, share, zip,
 * favorites, and the storage permission and URI helpers. The context must be an Activity: the
 * progress dialogs and the zip tasks need one.
 */
public class FileOperator {
    private static final String TAG = "FileOperator";
    /**
     * Matches a path itself or anything that sorts between "path/" and path followed by the
     * character after the separator, which covers everything beneath it under byte-wise
     * comparison. For "/s/A" the arguments are "/s/A", "/s/A/" and "/s/A0". "/s/A/b.txt" falls in
     * that range, but "/s/AB" does not, because 'B' sorts after '0'.
     */
    private static final String FILES_SUBTREE = "_data = ? OR (_data >= ? AND _data < ?)";

    /** Projection on MediaStore.Audio.Media used to find an audio row by path. */
    public static String[] mColumns = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME };

    /**
     * Volatile because worker loops poll this flag while the main-thread cancel handler raises it;
     * end() clears it once an operation finishes.
     */
    private static volatile boolean sCancel = false;
    /**
     * Raised when a paste or delete starts and cleared in end(), so other code can see that a long
     * file operation is still running.
     */
    private static volatile boolean sBusy = false;

    /** Receives 4352 from the progress dialog's Cancel button. */
    public static final Handler mProcessCancelHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Cancel only raises the flag. The copy loop, deleteTree and the per-item loops check
            // it between items or 64 KiB chunks, so the chunk or item in progress still completes.
            // This handler also runs on the main looper, which is why end() posts through it.
            if (msg.what == Constants.MSG_COMMONDLG_CANCEL) {
                setOperationCancelStatus(true);
            }
        }
    };

    /**
     * Cast to Activity when the progress dialogs are shown, so it must be an Activity for paste
     * and delete.
     */
    private final Context mContext;
    private Handler mUpdateHandler;
    /**
     * Only stored here and reported by isMoveState; paste follows its own move argument, not this
     * field.
     */
    private boolean mMove;
    /**
     * The paths to paste. It is replaced, not cleared, by copyFileList, so a paste already running
     * keeps the list it captured.
     */
    private ArrayList<String> mCopyList = new ArrayList<String>();

    public FileOperator(Context context) {
        mContext = context;
    }

    public void setUpdateHandler(Handler handler) {
        mUpdateHandler = handler;
    }

    public static boolean getOperationCancelStatus() {
        return sCancel;
    }

    public static void setOperationCancelStatus(boolean cancel) {
        sCancel = cancel;
    }

    public static boolean getFileSystemBusyFlg() {
        return sBusy;
    }

    public static void setFileSystemBusyFlg(boolean busy) {
        sBusy = busy;
    }

    public void SetMove(boolean move) {
        mMove = move;
    }

    public boolean isMoveState() {
        return mMove;
    }

    public void copyFileList(ArrayList<String> paths) {
        // Copies the paths so that later edits to the caller's selection cannot change what a
        // paste walks.
        mCopyList = new ArrayList<String>(paths);
    }

    /**
     * Plain-file paste: no destination tree and no SAF deletion of the sources.
     */
    public void PasteThread(String destDir, boolean move, Handler h, SpinnerListItem from, SpinnerListItem to) {
        paste(destDir, null, false, move, h, from, to);
    }

    /**
     * Paste whose destination may be a SAF tree. When needDelSdCardSrc is set, moved sources on
     * the removable card are deleted through that card's persisted grant.
     */
    public void PasteThread(String destDir, DocumentFile destTree, boolean needDelSdCardSrc, boolean move,
            Handler h, SpinnerListItem from, SpinnerListItem to) {
        paste(destDir, destTree, needDelSdCardSrc, move, h, from, to);
    }

    /**
     * Copies or moves the recorded list into destDir on a worker thread. A name clash with
     * PASTE_MODE -1 pauses with 8728 at PausePosition; a later call resumes there in the chosen
     * mode (0 keep both, 1 keep both for all, 2 replace, 3 replace all).
     */
    private void paste(final String destDir, final DocumentFile tree, final boolean delSdSrc, final boolean move,
            final Handler h, final SpinnerListItem from, final SpinnerListItem to) {
        // The thread keeps this reference, so calling copyFileList during a paste affects only the
        // next paste.
        final ArrayList<String> list = mCopyList;
        int start = 0;
        int offset = 0;
        // A non-negative mode means the user answered a name-clash prompt, so this call resumes a
        // paused paste instead of starting over.
        if (Constants.PASTE_MODE >= 0) {
            // moved items may have left a list rebuilt from the media store, so resume at the paused path
            start = list.indexOf(Constants.PauseFilePath);
            if (start < 0) {
                // If the paused path is no longer in the list, fall back to the saved index,
                // clamped so that an index past the end gives an empty loop rather than an
                // exception.
                start = Math.min(Constants.PausePosition, list.size());
            }
            // Keeps PausePosition in the original list's numbering if this run pauses again.
            // Example: the saved position is 5 and the path is found at index 3, so shift is 2; a
            // new pause at i = 4 stores 6.
            offset = Constants.PausePosition - start;
        }
        final int first = start;
        final int shift = offset;
        setFileSystemBusyFlg(true);
        CommonDlgFragment.showCustPrgDlg((Activity) mContext,
                move ? R.string.fileop_moving : R.string.fileop_copying, 0, mProcessCancelHandler);
        new Thread() {
            @Override
            public void run() {
                // Only the items from the resume point on are sized, so a resumed paste's progress
                // bar restarts at zero for what is left. Folders are summed recursively.
                long total = 0;
                for (int i = first; i < list.size(); i++) {
                    total += size(new File(list.get(i)));
                }
                CommonDlgFragment.setProgress(0L, total);
                File dir = new File(destDir);
                // Resolves the destination folder inside the granted tree; null means that some
                // folder on the path was not found.
                DocumentFile doc = tree == null ? null : getDocumentFilePath(mContext, to, destDir, tree);
                // The removable card's write grant, looked up only when moved sources there must
                // be deleted through SAF.
                DocumentFile sdTree = delSdSrc ? sdCardTree(mContext, from) : null;
                ArrayList<Message> msgs = new ArrayList<Message>();
                // A tree was given but the folder did not resolve. In that case the loop below
                // starts at list.size(), copies nothing, and the run reports failure.
                boolean failed = tree != null && doc == null;
                String lastName = null;
                for (int i = failed ? list.size() : first; i < list.size() && !getOperationCancelStatus(); i++) {
                    File src = new File(list.get(i));
                    String name = src.getName();
                    // Sources that disappeared after they were selected are skipped silently.
                    if (!src.exists()) {
                        continue;
                    }
                    // Rejects pasting a folder into itself or below itself, and moving an item
                    // into the folder it already lives in. The added separators stop prefix
                    // matches between siblings: src "/s/A" and dest "/s/A/B" give "/s/A/B/"
                    // starting with "/s/A/", which is rejected, while dest "/s/AB" gives "/s/AB/",
                    // which passes.
                    if ((destDir + File.separator).startsWith(src.getPath() + File.separator)
                            || move && dir.equals(src.getParentFile())) {
                        msgs.add(h.obtainMessage(FileListFragment.FILELIST_MSG_MOVE_TO_ORIGINAL_PATH));
                        continue;
                    }
                    if (doc != null ? doc.findFile(name) != null : new File(dir, name).exists()) {
                        int mode = Constants.PASTE_MODE;
                        // No choice is made yet, so the run stops: it saves the index and path,
                        // queues the prompt message, and end() clears the busy and cancel flags.
                        // The next paste call continues from here.
                        if (mode < 0) {
                            Constants.PausePosition = shift + i;
                            Constants.PauseFilePath = src.getPath();
                            msgs.add(h.obtainMessage(Constants.MSG_PASTE_SAME_FILE));
                            end(h, 0, msgs);
                            return;
                        }
                        // Modes 0 and 2 answer this one clash only, so the mode goes back to -1
                        // and the next clash prompts again; modes 1 and 3 stay in force for the
                        // rest of the list.
                        if (mode == 0 || mode == 2) {
                            Constants.PASTE_MODE = -1;
                        }
                        // Modes below 2 keep both items under a numbered name; modes 2 and 3
                        // replace the existing target.
                        if (mode < 2) {
                            name = uniqueName(dir, doc, name, src.isFile());
                        } else if (dir.equals(src.getParentFile())) {
                            continue;
                        } else if (doc != null) {
                            doc.findFile(name).delete();
                        } else {
                            // The old target is removed and its index deletion is queued before
                            // the copy writes the new one.
                            FileUtils.DeleteDirs_Recursive(new File(dir, name).getPath());
                            FileDataBase.addItem2Queue(new File(dir, name).getPath(), UpdateItem.DbOpType.DELETE, src.isDirectory());
                        }
                    }
                    File dest = new File(dir, name);
                    boolean isDir = src.isDirectory();
                    // A move without a tree first tries a rename, which needs no copying. When
                    // renameTo returns false, for example across mounts, the move falls back to
                    // copy then delete. Moves into a tree always copy.
                    boolean renamed = move && doc == null && src.renameTo(dest);
                    // On a failed copy, the partial destination is deleted so no half-written item
                    // stays. The item counts as a failure and the loop goes on to the next one.
                    if (!renamed && !copy(src, doc == null ? dir : null, doc, name)) {
                        if (doc == null) {
                            FileUtils.DeleteDirs_Recursive(dest.getPath());
                        } else if (doc.findFile(name) != null) {
                            doc.findFile(name).delete();
                        }
                        failed = true;
                        continue;
                    }
                    // The last item pasted, sent back so the list can point at the new name.
                    lastName = name;
                    FileDataBase.addItem2Queue(dest.getPath(), UpdateItem.DbOpType.INSERT, isDir);
                    // Sources are deleted only after their copy succeeded; renamed ones are
                    // already gone. A source that could not be removed marks the move as failed
                    // even though the copy exists.
                    if (move && (renamed || deleteSource(src, sdTree, from))) {
                        FileDataBase.addItem2Queue(src.getPath(), UpdateItem.DbOpType.DELETE, isDir);
                    } else if (move) {
                        failed = true;
                    }
                }
                // A user cancel is not reported as a failure.
                failed &= !getOperationCancelStatus();
                // A move reports its outcome through the caller's handler; a failed copy instead
                // gets the generic error toast in end(). A move that had nothing to do sends
                // neither message.
                if (move && (failed || lastName != null)) {
                    msgs.add(h.obtainMessage(failed ? Constants.MSG_SHOW_MOVE_FAIL_TOAST : Constants.MSG_SHOW_MOVE_SUCCESS_TOAST));
                }
                msgs.add(h.obtainMessage(FileListFragment.FILELIST_MSG_NEWFILENAME_UPDATE, lastName));
                msgs.add(h.obtainMessage(Constants.FRAGMENT_MSG_PASTE_FINISH));
                // Clears the pause state so that the next paste starts from the beginning with
                // prompting on.
                Constants.PASTE_MODE = -1;
                Constants.PausePosition = 0;
                Constants.PauseFilePath = "";
                end(h, failed && !move ? R.string.fih_file_browser_error_gen_operation : 0, msgs);
            }
        }.start();
    }

    /** Copies src under name into the folder dir, or into the tree folder doc when dir is null. */
    private boolean copy(File src, File dir, DocumentFile doc, String name) {
        // Folders are recreated and then filled recursively. On disk that uses mkdir; in a tree it
        // uses createDirectory. Name clashes were settled beforehand, so an existing target here
        // counts as a failure.
        if (src.isDirectory()) {
            File d = dir == null ? null : new File(dir, name);
            DocumentFile dd = dir == null ? doc.createDirectory(name) : null;
            if (d != null ? !d.mkdir() : dd == null) {
                return false;
            }
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Stops at the first child that fails and leaves the partial folder for
                    // paste() to delete.
                    if (!copy(child, d, dd, child.getName())) {
                        return false;
                    }
                }
            }
            return true;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            if (dir != null) {
                out = new FileOutputStream(new File(dir, name));
            } else {
                // The tree file is created with the default type, and its bytes are written
                // through the content resolver.
                DocumentFile f = doc.createFile(Constants.CLOUD_DEFAULT_MIMETYPE, name);
                if (f == null) {
                    return false;
                }
                out = mContext.getContentResolver().openOutputStream(f.getUri());
            }
            byte[] buffer = new byte[64 * 1024];
            int n;
            // read returns -1 at end of stream; each chunk of up to 64 KiB advances the progress
            // bar by its length.
            while ((n = in.read(buffer)) > 0) {
                // A cancel in the middle of a file returns false. paste() then deletes the partial
                // file, but does not report an error because the cancel flag is set.
                if (getOperationCancelStatus()) {
                    return false;
                }
                out.write(buffer, 0, n);
                CommonDlgFragment.updateProgress((long) n);
            }
            return true;
        } catch (IOException e) {
            LogTool.e(TAG, "copy " + src + ": " + e);
            return false;
        } finally {
            // Both streams are closed on every exit, including the early returns inside the try.
            close(in);
            close(out);
        }
    }

    /**
     * Errors on close are logged rather than thrown, so they never replace the method's result.
     */
    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            LogTool.e(TAG, e.toString());
        }
    }

    /**
     * Deletes through the card's SAF grant when the source resolves inside it. Otherwise it
     * deletes recursively on disk and judges success by whether the path is gone.
     */
    private boolean deleteSource(File src, DocumentFile sdTree, SpinnerListItem from) {
        DocumentFile d = sdTree == null ? null : getDocumentFilePath(mContext, from, src.getPath(), sdTree);
        if (d != null) {
            return d.delete();
        }
        FileUtils.DeleteDirs_Recursive(src.getPath());
        return !src.exists();
    }

    /** "a.txt" gives "a 1.txt", "a 2.txt", ... as ZipHelper numbers archives. */
    private static String uniqueName(File dir, DocumentFile doc, String name, boolean isFile) {
        // Only files split off an extension, and only after a dot that is not the first character.
        // So ".nomedia" becomes ".nomedia 1", and a folder "my.dir" becomes "my.dir 1". The
        // counter rises until the name is free in the tree or folder being checked.
        int dot = isFile ? name.lastIndexOf('.') : -1;
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String result = name;
        for (int i = 1; doc != null ? doc.findFile(result) != null : new File(dir, result).exists(); i++) {
            result = base + " " + i + ext;
        }
        return result;
    }

    /**
     * Plain files give their length; folders give the sum over their whole subtree. Folders that
     * cannot be listed count as zero.
     */
    private static long size(File f) {
        if (!f.isDirectory()) {
            return f.length();
        }
        long total = 0;
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                total += size(child);
            }
        }
        return total;
    }

    /** Ends an operation on the main thread: closes the progress, clears the flags, replies. */
    private void end(final Handler h, final int toastId, final List<Message> msgs) {
        // Worker threads call this method; the posted block runs on the main thread in this order:
        // close the dialog, clear both flags, start a file scan, show the toast if any, then send
        // the queued messages to h.
        mProcessCancelHandler.post(new Runnable() {
            @Override
            public void run() {
                CommonDlgFragment.dismissDlgFragment();
                setOperationCancelStatus(false);
                setFileSystemBusyFlg(false);
                FileDataBase.startFileScan();
                if (toastId != 0) {
                    Toast.makeText(mContext, toastId, Toast.LENGTH_SHORT).show();
                }
                for (Message m : msgs) {
                    h.sendMessage(m);
                }
            }
        });
    }

    public void DeleteAsyncThread(ArrayList<String> paths, List<Long> ids, Handler h, int fragmentType, long count) {
        DeleteAsyncThread(paths, ids, h, fragmentType, count, null);
    }

    /**
     * Deletes the paths (folders recursively) with progress and cancel, through the OTG tree when
     * otgTreeUri is given, removes their media-store, favorite and APK rows, then replies 4097.
     * The paths already stand for ids/fragmentType, which DeleteDialog resolved.
     */
    public void DeleteAsyncThread(final ArrayList<String> paths, List<Long> ids, final Handler h, int fragmentType,
            long count, final String otgTreeUri) {
        // The count passed to the dialog is its total, and the dialog runs in count mode: each
        // removed entry adds one.
        setFileSystemBusyFlg(true);
        CommonDlgFragment.showCustPrgDlg((Activity) mContext, R.string.file_deleting, count, mProcessCancelHandler);
        CommonDlgFragment.setPrgType(CustProgressDialog.CUST_PRGDLG_TYPE_COUNT);
        // callers clear their list on the 4096 they were sent
        final List<String> list = new ArrayList<String>(paths);
        new Thread() {
            @Override
            public void run() {
                // The OTG tree is opened once per run, and each path is resolved against it using
                // the currently selected volume.
                DocumentFile tree = otgTreeUri == null ? null : DocumentFile.fromTreeUri(mContext, Uri.parse(otgTreeUri));
                SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
                for (String path : list) {
                    if (getOperationCancelStatus()) {
                        break;
                    }
                    if (tree != null) {
                        // Through SAF, each listed path advances the progress by one whatever its
                        // size. The on-disk branch advances once per entry it removes.
                        DocumentFile d = getDocumentFilePath(mContext, item, path, tree);
                        if (d != null) {
                            d.delete();
                        }
                        CommonDlgFragment.updateProgress(1L);
                    } else {
                        deleteTree(new File(path));
                    }
                    // Media-store, favorite and APK rows are removed only for paths that are
                    // actually gone, so a cancelled or failed delete keeps its rows.
                    if (!new File(path).exists()) {
                        removeRows(path);
                    }
                }
                ArrayList<Message> msgs = new ArrayList<Message>();
                msgs.add(h.obtainMessage(Constants.FRAGMENT_MSG_DELETE_FINISH));
                end(h, 0, msgs);
            }
        }.start();
    }

    /**
     * Depth first: children go before their parent, because a folder can only be removed once it
     * is empty. A cancel stops before the parent. For a plain file, listFiles gives null and the
     * file is deleted directly. Progress counts each attempt, even a failed delete.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                if (getOperationCancelStatus()) {
                    return;
                }
                deleteTree(child);
            }
        }
        f.delete();
        CommonDlgFragment.updateProgress(1L);
    }

    /** Removes the rows of path and everything under it. */
    private void removeRows(String path) {
        // The arguments for FILES_SUBTREE: the path itself, then the lower and upper bounds of
        // everything beneath it.
        String[] args = { path, path + File.separator, path + (char) (File.separatorChar + 1) };
        ContentResolver cr = mContext.getContentResolver();
        // The files are already gone, so a failing provider is only logged and the delete goes on.
        try {
            cr.delete(FavoriteDBUtil.MyFavorite.CONTENT_URI, FILES_SUBTREE, args);
            // The APK table keeps its path in its own column, so the same selection is reused with
            // that column's name.
            cr.delete(ApksProvider.getContentUri(), FILES_SUBTREE.replace("_data", ApksProvider.PATH), args);
            cr.delete(MediaStore.Files.getContentUri("external"), FILES_SUBTREE, args);
        } catch (Exception e) {
            LogTool.e(TAG, "removeRows " + path + ": " + e);
        }
    }

    /** Renames inside the parent folder, through the OTG tree when that is the permission. */
    public boolean doRename(Context context, SpinnerListItem item, String oldAbsPath, String newName) {
        // The new name is checked in the same parent folder; an existing item with that name
        // blocks the rename with a toast.
        File old = new File(oldAbsPath);
        File renamed = new File(old.getParentFile(), newName);
        if (renamed.exists()) {
            Toast.makeText(context, R.string.fih_file_browser_file_folder_exsit, Toast.LENGTH_SHORT).show();
            return false;
        }
        boolean isDir = old.isDirectory();
        boolean ok;
        // SAF is used only for an OTG volume whose permission check, which also updates the global
        // permission type, comes out as DOCUMENTFILE. Every other case uses File.renameTo.
        if (isOtg(item) && getOTGPermission(context, item.root)
                && Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE) {
            DocumentFile d = getDocumentFilePath(context, item, oldAbsPath,
                    DocumentFile.fromTreeUri(context, Uri.parse(Utils.OTG_URI)));
            ok = d != null && d.renameTo(newName);
        } else {
            ok = old.renameTo(renamed);
        }
        if (!ok) {
            Toast.makeText(context, R.string.fih_file_browser_error_rename_txt, Toast.LENGTH_SHORT).show();
            return false;
        }
        // The index and the favorites are updated only after a successful rename.
        FileDataBase.renameItem(oldAbsPath, renamed.getPath(), isDir);
        FileDataBase.startFileScan();
        // Favorites are matched on the exact old path, and each matching row gets the new path and
        // name.
        Cursor c = context.getContentResolver().query(FavoriteDBUtil.MyFavorite.CONTENT_URI,
                new String[] { FavoriteDBUtil.MyFavorite.FAVORITE_ID }, "_data = ?", new String[] { oldAbsPath }, null);
        while (c != null && c.moveToNext()) {
            FavoriteDBUtil.MyFavorite.renameFavoriteInfo(context, c.getLong(0), renamed.getPath(), newName);
        }
        if (c != null) {
            c.close();
        }
        return true;
    }

    /**
     * Folders show the recursive size of their subtree, computed on the calling thread; files show
     * a type taken from mimeOf.
     */
    public void getDetails(File f, String mime) {
        boolean isDir = f.isDirectory();
        showDetails(f.getName(), f.getParent(), size(f), Utils.getFileModifyTime(mContext, f.getPath()),
                isDir ? mContext.getString(R.string.fileop_folder) : mimeOf(f.getPath(), mime));
    }

    /**
     * The item no longer exists on disk, so the stored values are shown, under a title saying the
     * file is missing.
     */
    public void getFavoriteNoExistsDetail(FihFile f) {
        showDetails(f.mName, new File(f.mPath).getParent(), f.mSize, Utils.getFileModifyTime(mContext, f),
                f.mIsFolder ? mContext.getString(R.string.fileop_folder) : mimeOf(f.mPath, f.mCustFileColumns.mMIMEType))
                .setTitle(R.string.fih_file_browser_error_file_not_exists_txt);
    }

    private AlertDialog showDetails(String name, String parent, long size, String modified, String type) {
        return new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Theme_DeviceDefault_Light))
                .setTitle(R.string.fileop_details_title)
                .setMessage(mContext.getString(R.string.fileop_details, name, parent,
                        Utils.formatSize(size, mContext), modified, type))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The given type, or the one guessed from the path, or star/star. */
    private static String mimeOf(String path, String mime) {
        // An unknown type is treated like a missing one and guessed again from the path; the
        // result is lowercased.
        if (TextUtils.isEmpty(mime) || Constants.FILE_MIMETYPE_UNKNOWN.equals(mime)) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromPath(path);
        }
        return TextUtils.isEmpty(mime) ? Constants.FILE_MIMETYPE_UNKNOWN : mime.toLowerCase();
    }

    /** Opens the file with ACTION_VIEW; sortMethod has no use for a single file. */
    public void openFile(File f, int sortMethod, String mime) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // Opens a content URI from the FileProvider together with a read grant. getUriForFile
            // throws IllegalArgumentException for a file outside the provider's configured paths,
            // and that case gets the same toast as a missing viewer.
            intent.setDataAndType(FileProvider.getUriForFile(mContext, getFileProviderAuthority(mContext), f),
                    mimeOf(f.getPath(), mime));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            LogTool.e(TAG, "openFile " + f + ": " + e);
            Toast.makeText(mContext, R.string.fih_file_browser_application_not_available_txt, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Folders are skipped. If any file cannot get a provider URI, the whole list is dropped and
     * the no-files toast is shown.
     */
    public void sendFile(ArrayList<String> paths, Fragment fragment) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        String type = null;
        try {
            for (String path : paths) {
                File f = new File(path);
                if (f.isDirectory()) {
                    continue;
                }
                uris.add(FileProvider.getUriForFile(mContext, getFileProviderAuthority(mContext), f));
                String mime = mimeOf(path, null);
                int slash = mime.indexOf('/') + 1;
                type = type == null || type.equals(mime) ? mime
                        : type.regionMatches(0, mime, 0, slash) ? mime.substring(0, slash) + "*"
                        : Constants.FILE_MIMETYPE_UNKNOWN;
            }
        } catch (IllegalArgumentException e) {
            LogTool.e(TAG, "sendFile: " + e);
            uris.clear();
        }
        if (uris.isEmpty()) {
            Toast.makeText(mContext, R.string.no_files_to_sent, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        share(intent, type, fragment);
    }

    public void sendFile(File file, String mime, Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        try {
            intent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(mContext, getFileProviderAuthority(mContext), file));
        } catch (IllegalArgumentException e) {
            Toast.makeText(mContext, R.string.share_not_available_txt, Toast.LENGTH_SHORT).show();
            return;
        }
        share(intent, mimeOf(file.getPath(), mime), fragment);
    }

    /**
     * The chooser starts through the fragment, so its result returns to that fragment under
     * REQ_MULTI_SHARE.
     */
    private void share(Intent intent, String type, Fragment fragment) {
        intent.setType(type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            fragment.startActivityForResult(Intent.createChooser(intent, null), Constants.REQ_MULTI_SHARE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, R.string.share_not_available_txt, Toast.LENGTH_SHORT).show();
        }
    }

    /** Zips the files (first one names the archive); 8736 first when that archive name is taken. */
    public void zip(ArrayList<String> files, String password, Handler h) {
        // The archive is named after the first path. A folder keeps its whole path; a file loses
        // its extension only when the last dot comes after the last separator. "/s/doc.txt" gives
        // "/s/doc.zip", and "/s/a.b/c" gives "/s/a.b/c.zip".
        String first = files.get(0);
        int dot = first.lastIndexOf('.');
        String base = new File(first).isDirectory() || dot <= first.lastIndexOf(File.separatorChar) ? first : first.substring(0, dot);
        // Only warns through the handler; the zip task is started either way.
        if (new File(base + ".zip").exists()) {
            h.sendEmptyMessage(Constants.MSG_SHOW_HAVE_SAME_FILE_TOAST);
        }
        ArrayList<String> params = new ArrayList<String>();
        // The password goes first in the parameter list, ahead of the paths.
        params.add(password);
        params.addAll(files);
        new ZipHelper.ZipTask(mContext, h).execute(params);
    }

    public void unzip(File archive, String password, Handler h, ArrayList<String> selected,
            ZipHelper.UnCompressType type) {
        new ZipHelper.UnzipTask(mContext, h, selected, type).execute(archive.getAbsolutePath(), password);
    }

    /** Fills each entry's media columns from the MediaStore rows of the folder's direct children. */
    public void setFileArrayFileColumns(String dir, List<FihFile> files) {
        // Indexes the entries by path, so each cursor row finds its entry with one lookup.
        HashMap<String, FihFile> byPath = new HashMap<String, FihFile>();
        for (FihFile f : files) {
            byPath.put(f.mPath, f);
        }
        Cursor c = null;
        try {
            // The range keeps rows under dir, and NOT LIKE drops anything one level deeper or
            // more. For dir "/s/M", "/s/M/a.mp3" is kept and "/s/M/sub/b.mp3" is excluded.
            c = mContext.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                    new String[] { "_data", "_id", "media_type", "mime_type", Utils.getFilesFileFormatColumn(), "title" },
                    "_data >= ? AND _data < ? AND _data NOT LIKE ?",
                    new String[] { dir + File.separator, dir + (char) (File.separatorChar + 1), dir + "/%/%" }, null);
            while (c != null && c.moveToNext()) {
                FihFile f = byPath.get(c.getString(0));
                // Rows with no matching entry in the list are ignored.
                if (f == null) {
                    continue;
                }
                CustFileColumns col = f.mCustFileColumns;
                col.mFileID = c.getLong(1);
                col.mMediaType = c.getInt(2);
                // A null type in the store keeps whatever type the entry already had.
                if (!c.isNull(3)) {
                    col.mMIMEType = c.getString(3);
                }
                col.mFormat = c.getInt(4);
                col.mTitle = c.getString(5);
            }
        } catch (Exception e) {
            LogTool.e(TAG, "setFileArrayFileColumns " + dir + ": " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The same, keeping only folders and the files of the picker's kind: mediaType (1 image,
     * 2 audio, 3 video) and mime, or with special the mime alone.
     */
    public void setFileArrayFileColumnsWithType(String dir, List<FihFile> files, int mediaType, String mime,
            boolean special) {
        setFileArrayFileColumns(dir, files);
        for (Iterator<FihFile> it = files.iterator(); it.hasNext();) {
            FihFile f = it.next();
            String m = mimeOf(f.mPath, f.mCustFileColumns.mMIMEType);
            boolean mimeOk = TextUtils.isEmpty(mime) || Constants.FILE_MIMETYPE_UNKNOWN.equals(mime)
                    || mime.equalsIgnoreCase(m)
                    || mime.endsWith("/*") && m.startsWith(mime.substring(0, mime.length() - 1));
            // Folders are always kept so the picker can still navigate into them.
            if (!f.mIsFolder && !(mimeOk && (special || f.mCustFileColumns.mMediaType == mediaType))) {
                it.remove();
            }
        }
    }

    public void FavoriteOpeAddThread(ArrayList<FihFile> files, SpinnerListItem item, Activity activity, Handler h) {
        favoriteAdd(files, null, item, activity, h, FileListFragment.FIH_FILE_MSG_FAVORITE_FILELIST_UPDATE);
    }

    public void FavoriteOpeCusAddThread(ArrayList<CustomFragment.ViewHolder> holders, SpinnerListItem item,
            Activity activity, Handler h) {
        favoriteAdd(null, holders, item, activity, h, 16);
    }

    private void favoriteAdd(final ArrayList<FihFile> list, final ArrayList<CustomFragment.ViewHolder> holders,
            final SpinnerListItem item, final Activity activity, final Handler h, final int reply) {
        new Thread() {
            @Override
            public void run() {
                // View holders are turned into entries on this worker thread before anything is
                // added.
                final ArrayList<FihFile> files = holders == null ? list
                        : FavoriteDBUtil.getFihfileCus(activity, item, holders);
                // Counts the entries already present before adding, for the tip shown afterwards.
                int exists = 0;
                for (FihFile f : files) {
                    if (FavoriteDBUtil.MyFavorite.isExitsInFavorite(activity, item, f)) {
                        exists++;
                    }
                }
                if (!files.isEmpty()) {
                    FavoriteDBUtil.MyFavorite.addToFavoriteMenu(activity, item, files);
                }
                final int existing = exists;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With none already present, the tip shows the number of files; otherwise
                        // it shows the count of existing ones.
                        FavoriteDBUtil.MyFavorite.showMenuFavoriteAddTip(activity, files,
                                existing == 0 ? files.size() : existing, existing);
                    }
                });
                h.sendEmptyMessage(reply);
            }
        }.start();
    }

    public void FavoriteOpeRemoveThread(final ArrayList<FihFile> files, final SpinnerListItem item,
            final Activity activity, final Handler h) {
        new Thread() {
            @Override
            public void run() {
                // Entries without a stored favorite name are looked up first, so that the remove
                // can match them.
                for (FihFile f : files) {
                    if (f.mCustFileColumns.mFavoriteName == null) {
                        // fills the favorite name and type the delete matches on
                        FavoriteDBUtil.MyFavorite.isExitsInFavorite(activity, item, f);
                    }
                }
                FavoriteDBUtil.MyFavorite.RemoveFromFavorite(activity, h, item, files);
                h.sendEmptyMessage(FileListFragment.FIH_FILE_MSG_FAVORITE_FILELIST_UPDATE);
            }
        }.start();
    }

    public void FavoriteOpeCusRemoveThread(final ArrayList<CustomFragment.ViewHolder> holders,
            final SpinnerListItem item, final Activity activity, final Handler h) {
        new Thread() {
            @Override
            public void run() {
                for (CustomFragment.ViewHolder vh : holders) {
                    // Holders without a favorite name get the name and type derived from the
                    // current volume item before removal.
                    if (vh.fName == null) {
                        vh.fName = Utils.getFavoriteName(item);
                        vh.fType = Utils.getFavoriteType(item);
                    }
                }
                FavoriteDBUtil.MyFavorite.RemoveFromFavoriteCus(activity, item, holders);
                h.sendEmptyMessage(16);
            }
        }.start();
    }

    private static boolean isOtg(SpinnerListItem item) {
        if (item == null) {
            return false;
        }
        String d = item.description == null ? "" : item.description;
        // A null item is not OTG. Otherwise any one of these is enough: the item's flag, "usb" in
        // the description or root ignoring case, or the framework's OTG label in the description.
        // A null description is treated as empty.
        return item.isOtg || d.toLowerCase().contains("usb") || (item.root != null && item.root.toLowerCase().contains("usb"))
                || (FileManagerApp.mFrameworkOTGstr != null && d.contains(FileManagerApp.mFrameworkOTGstr));
    }

    /**
     * Sets Constants.mOTGPermission for the volume at root: FILE when it is writable as a File,
     * DOCUMENTFILE when the stored tree grant (Utils.OTG_URI) is this volume's and writable.
     */
    public static boolean getOTGPermission(Context context, String root) {
        // Reloads the stored tree URI from preferences before comparing against it.
        Utils.getOTGUriPreferences(context);
        // Direct file write access is checked first and wins over any tree grant.
        if (new File(root).canWrite()) {
            Constants.mOTGPermission = Constants.OTGPermissionType.FILE;
        } else if (!TextUtils.isEmpty(Utils.OTG_URI)
                && (new File(root).getName() + ":").equals(Uri.parse(Utils.OTG_URI).getLastPathSegment())
                && DocumentFile.fromTreeUri(context, Uri.parse(Utils.OTG_URI)).canWrite()) {
            Constants.mOTGPermission = Constants.OTGPermissionType.DOCUMENTFILE;
        } else {
            Constants.mOTGPermission = Constants.OTGPermissionType.NONE;
        }
        return Constants.mOTGPermission != Constants.OTGPermissionType.NONE;
    }

    /**
     * item must not be null here: isOtg returns false for null, and the line after that reads the
     * item's fields.
     */
    public static int getPermissionType(Context context, SpinnerListItem item) {
        if (isOtg(item)) {
            getOTGPermission(context, item.root);
            return Constants.mOTGPermission == Constants.OTGPermissionType.FILE ? Constants.FILE_PERMISSION_OTG
                    : Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE
                            ? Constants.DOCUMENTFILE_PERMISSION_OTG : Constants.NO_PERMISSION_OTG;
        }
        // A removable volume on the KitKat phones gets no permission; every other non-OTG volume
        // gets plain file access.
        return item.isRemovable && getIsFihPhoneAndCarryKitKat() ? Constants.NO_PERMISSION_OTG
                : Constants.FILE_PERMISSION;
    }

    /** KitKat on these phones gives apps no write access to removable storage. */
    public static boolean getIsFihPhoneAndCarryKitKat() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && CDAUtils.isFihPhone();
    }

    /** Whether moved sources on this removable SD card can only be deleted through a SAF grant. */
    public static boolean getIsNeedSdCardUri(SpinnerListItem from) {
        // Needed only for a removable volume that is not OTG, and only when the app lacks direct
        // SD-card permission.
        return from != null && from.isRemovable && !isOtg(from) && !CDAUtils.hasSDCardPermission();
    }

    /**
     * Makes sure a move can write its target (OTG permission) and says whether the source card's
     * SAF grant is in place. No picker is started: its result would come back under requestCode
     * (the path picker's code), which the callers read as a picked path.
     */
    public static boolean getSdCardPermission(Activity activity, SpinnerListItem from, SpinnerListItem to,
            int requestCode) {
        // The target's OTG permission is refreshed so that the paste which follows writes through
        // the right path.
        if (isOtg(to)) {
            getOTGPermission(activity, to.root);
        }
        return !getIsNeedSdCardUri(from) || sdCardTree(activity, from) != null;
    }

    /** The persisted SAF tree grant of the card that holds from.root, or null. */
    private static DocumentFile sdCardTree(Context context, SpinnerListItem from) {
        // The first persisted write grant whose last segment is the card folder's name plus ":"
        // wins; with no match, the result is null.
        String volume = new File(from.root).getName() + ":";
        for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
            if (p.isWritePermission() && volume.equals(p.getUri().getLastPathSegment())) {
                return DocumentFile.fromTreeUri(context, p.getUri());
            }
        }
        return null;
    }

    /** True when the current OTG volume has gone away. */
    public static boolean isBreakOtgOperation(Context context) {
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        // The volume counts as gone once its root path no longer exists.
        return isOtg(item) && !new File(item.root).exists();
    }

    public static boolean isStorageFull(String root) {
        // getUsableSpace returns 0 for a path that does not exist, so a missing root also counts
        // as full.
        return new File(root).getUsableSpace() <= 0;
    }

    /** The document at absPath under the tree of item's volume, or null when a part is missing. */
    public static DocumentFile getDocumentFilePath(Context context, SpinnerListItem item, String absPath,
            DocumentFile treeRoot) {
        // The path must start with the item's root. This is a plain string prefix test.
        if (treeRoot == null || item == null || !absPath.startsWith(item.root)) {
            return null;
        }
        DocumentFile doc = treeRoot;
        // The part after the root is split on the separator and each name is found one level at a
        // time; empty pieces, such as the leading one, are skipped. "/storage/USB1/Music/a.mp3"
        // under root "/storage/USB1" resolves to the tree, then "Music", then "a.mp3". A path
        // equal to the root returns the tree itself.
        for (String name : absPath.substring(item.root.length()).split(File.separator)) {
            if (!name.isEmpty() && (doc = doc.findFile(name)) == null) {
                return null;
            }
        }
        return doc;
    }

    /** The authority of the manifest's FileProvider. */
    public static String getFileProviderAuthority(Context context) {
        // Derived from the package name, so it must match the authority declared for the provider.
        return context.getPackageName() + ".fileprovider";
    }

    /** MediaStore URI of the path, or a file URI when it is not indexed. */
    public static Uri getContentUri(Context context, String path) {
        // Ids above zero mean the path is indexed.
        long id = Utils.getFileIDFromPath(context.getContentResolver(), path);
        return id > 0 ? ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id)
                : Uri.fromFile(new File(path));
    }

    public static String getPathFromUri(Context context, Uri uri) {
        // The app's FileProvider has no _data column: its "external" and "root" paths map back to files.
        List<String> s = uri.getPathSegments();
        // Needs at least two segments: the first names the root and the rest is the relative path.
        // For example ".../external/Download/a.pdf" gives the external storage folder plus
        // "/Download/a.pdf". Any first segment other than "external" maps to "/".
        if (getFileProviderAuthority(context).equals(uri.getAuthority()) && s.size() > 1) {
            return new File("external".equals(s.get(0)) ? Environment.getExternalStorageDirectory().getPath() : "/",
                    TextUtils.join("/", s.subList(1, s.size()))).getPath();
        }
        return Utils.getFilePathFromDB(context, uri);
    }

    /** Path of an external-storage, downloads or media document. */
    public static String getPathFromDocumentUri(Context context, Uri uri) {
        String id = DocumentsContract.getDocumentId(uri);
        // Splits at the first colon only, so a colon later in the id stays part of the path.
        String[] split = id.split(":", 2);
        String authority = uri.getAuthority();
        // "primary:Download/a.txt" maps under the external storage folder; another volume id such
        // as "USB1:x" maps to "/storage/USB1/x".
        if ("com.android.externalstorage.documents".equals(authority) && split.length == 2) {
            return ("primary".equalsIgnoreCase(split[0]) ? Environment.getExternalStorageDirectory().getPath()
                    : "/storage/" + split[0]) + File.separator + split[1];
        }
        // "raw:" ids carry the file path directly after the prefix.
        if ("com.android.providers.downloads.documents".equals(authority) && id.startsWith("raw:")) {
            return id.substring(4);
        }
        try {
            // A numeric download id is looked up as a row of the public downloads table.
            if ("com.android.providers.downloads.documents".equals(authority)) {
                return getPathFromUri(context, ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(id)));
            }
            // Media ids of the form "kind:number" use the number as an id on the external Files
            // URI.
            if ("com.android.providers.media.documents".equals(authority) && split.length == 2) {
                return getPathFromUri(context, ContentUris.withAppendedId(
                        MediaStore.Files.getContentUri("external"), Long.parseLong(split[1])));
            }
        } catch (NumberFormatException e) {
            LogTool.e(TAG, "getPathFromDocumentUri " + uri + ": " + e);
        }
        return getPathFromUri(context, uri);
    }

    /** Display name of a content URI, else its last segment. */
    public static String getNameFromUri(Context context, Uri uri) {
        Cursor c = null;
        try {
            // The first row's display name is used when present; failed queries and null names
            // fall back to the URI's last segment.
            c = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
        } catch (Exception e) {
            LogTool.e(TAG, "getNameFromUri " + uri + ": " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return uri.getLastPathSegment();
    }

    public static boolean isEmailProvider(Uri uri) {
        return "com.android.email.provider".equals(uri.getAuthority());
    }

    public static boolean isEmailAttachmentProvider(Uri uri) {
        return "com.android.email.attachmentprovider".equals(uri.getAuthority());
    }

    public static boolean isBluetoothOPPProvider(Uri uri) {
        return "com.android.bluetooth.opp".equals(uri.getAuthority());
    }

    /** MediaStore audio URI of path, null when it is not indexed. */
    private static Uri getAudioUri(Context context, String path) {
        // mColumns starts with _ID, so column 0 is the row id appended to the audio URI.
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mColumns,
                MediaStore.Audio.Media.DATA + " = ?", new String[] { path }, null);
        try {
            return c != null && c.moveToFirst()
                    ? ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0)) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** Sets the phone ringtone (type 100); a file the media store lacks throws NullPointerException. */
    public static void setRingtone(Context context, String path, int type) {
        PhoneRingtone.setupFihMultiRingtone(context, getAudioUri(context, path));
    }

    /** Sets the "item" extra's audio file as the ringtone of the contact in data. */
    public static void setContactRingtone(Activity activity, Intent data, boolean showToast) {
        ContentValues values = new ContentValues();
        // The "item" extra holds the audio file's path, and data.getData() is the contact row that
        // is updated; the custom ringtone column stores the audio URI as a string.
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, getAudioUri(activity, data.getStringExtra("item")).toString());
        activity.getContentResolver().update(data.getData(), values, null, null);
        if (showToast) {
            ToastUtil.showToast(activity, R.string.fih_file_browser_ringtone_changed_txt);
        }
    }
}
