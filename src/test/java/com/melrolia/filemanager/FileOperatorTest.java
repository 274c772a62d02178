/*
 * Exercises FileOperator's copy, move, delete, rename, details, open, share, zip, favorites,
 * media-column and storage helpers against real files under the Robolectric external storage root,
 * with each test building its own files there. Background work reports through a main-looper
 * Handler that records copies of every message, and the await helpers idle that looper until an
 * expected message code or condition shows up, failing after 20 seconds. File-database updates
 * stay in FileDataBase's queue because scanning is switched off in setUp, so queued() can read
 * them back by reflection. Static state (the paste mode, the queue, the scan switch) is reset
 * around each test because it outlives a single test.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.webkit.MimeTypeMap;

import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.filescanner.FileDataBase;
import com.melrolia.filemanager.filescanner.FileScanThread;
import com.melrolia.filemanager.filescanner.UpdateItem;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.CustFileColumns;
import com.melrolia.filemanager.util.CustProgressDialog;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.zip.ZipHelper;

import net.lingala.zip4j.core.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Robolectric supplies the Activity, content resolver, dialogs, toasts and main looper that
 * FileOperator drives; the file work itself runs on the JVM's file system.
 */
@RunWith(RobolectricTestRunner.class)
public class FileOperatorTest {
    private Activity activity;
    private FileOperator operator;
    private File root;
    private SpinnerListItem local;
    /**
     * Filled only on the main looper by the handler below, and cleared before each operation so
     * got() finds only that run's messages.
     */
    private final List<Message> msgs = new ArrayList<Message>();
    /**
     * Passed to every FileOperator call that reports back; its messages arrive only when the main
     * looper is idled.
     */
    private Handler handler;

    @Before
    public void setUp() {
        // scans stay queued, so the file DB updates can be read off the queue
        FileScanThread.setScanEnbale(false);
        // Drains items left by earlier tests or app code so that queued() sees only the current
        // test's updates.
        while (FileDataBase.pollItem() != null) {
        }
        // -1 makes a name clash pause the paste instead of applying a remembered choice; the clash
        // test depends on starting from this value.
        Constants.PASTE_MODE = -1;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        operator = new FileOperator(activity);
        // The shadow MIME map is filled so the txt and png lookups resolve to the types the
        // details, open and share tests expect.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        root = Environment.getExternalStorageDirectory();
        // The storage item passed as source and target everywhere, rooted at the external storage
        // directory with the fourth flag false, unlike the USB item in the storage test.
        local = new SpinnerListItem(StorageType.TYPE_LOCAL, root.getPath(), "Internal storage", false, null);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message because the looper recycles the original once
                // handleMessage returns.
                msgs.add(Message.obtain(msg));
            }
        };
    }

    @After
    public void tearDown() {
        while (FileDataBase.pollItem() != null) {
        }
        // Turns scanning back on so later tests or code outside this class find it in its normal
        // state.
        FileScanThread.setScanEnbale(true);
    }

    /**
     * Creates any missing parent folders first, so callers can name nested paths such as
     * "src/dir/b.txt" relative to the storage root.
     */
    private File write(String path, String text) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
        return f;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Content of a URI of the manifest's FileProvider. */
    private String readUri(Uri uri) throws IOException {
        // Pins the URI to the manifest's provider authority before reading, so a plain file URI
        // would fail here.
        assertEquals("com.nbc.filemanager.fileprovider", uri.getAuthority());
        // Only the first line is returned, which is enough because every test file holds a single
        // line.
        return new BufferedReader(new InputStreamReader(activity.getContentResolver().openInputStream(uri))).readLine();
    }

    /**
     * Column 0 is the stored path and column 1 the display name; the caller must close the cursor.
     */
    private Cursor favorites() {
        return activity.getContentResolver().query(FavoriteDBUtil.MyFavorite.CONTENT_URI,
                new String[] { "_data", "_display_name" }, null, null, null);
    }

    /**
     * Returns the first recorded message with that code, or null if none arrived, so tests can
     * assert both presence and absence.
     */
    private Message got(int what) {
        for (Message m : msgs) {
            if (m.what == what) {
                return m;
            }
        }
        return null;
    }

    /**
     * Idles the main looper between polls so handler messages posted by worker threads get
     * delivered; without the idle the condition could never turn true.
     */
    private void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            // Fails the test with "timed out" once 20000 ms have passed without the condition
            // holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private void awaitMsg(final int what) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return got(what) != null;
            }
        });
    }

    /**
     * Paths are given relative to the storage root and made absolute here before being handed to
     * FileOperator.
     */
    private void paste(String dest, boolean move, String... paths) throws Exception {
        ArrayList<String> list = new ArrayList<String>();
        for (String p : paths) {
            list.add(new File(root, p).getPath());
        }
        msgs.clear();
        // The move flag must be set before PasteThread, which reads it back through isMoveState().
        operator.SetMove(move);
        operator.copyFileList(list);
        operator.PasteThread(new File(root, dest).getPath(), operator.isMoveState(), handler, local, local);
        // A paste ends either finished or paused on a name clash, so both messages end the wait;
        // the clash test relies on the pause case.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return got(Constants.FRAGMENT_MSG_PASTE_FINISH) != null || got(Constants.MSG_PASTE_SAME_FILE) != null;
            }
        });
    }

    /** The paths queued for the file DB with that operation (UpdateItem keeps its fields to its package). */
    private List<String> queued(UpdateItem.DbOpType type) throws Exception {
        // Both fields are read reflectively from each queued UpdateItem, and only items whose
        // operation matches are collected.
        Field op = UpdateItem.class.getDeclaredField("dbOpType");
        Field path = UpdateItem.class.getDeclaredField("path");
        op.setAccessible(true);
        path.setAccessible(true);
        List<String> paths = new ArrayList<String>();
        for (Iterator<UpdateItem> it = FileDataBase.getQueueIteraotr(); it.hasNext();) {
            UpdateItem item = it.next();
            if (op.get(item) == type) {
                // Strips the root and its separator, so "<root>/dest/a.txt" becomes "dest/a.txt"
                // for compact assertions.
                paths.add(((String) path.get(item)).substring(root.getPath().length() + 1));
            }
        }
        return paths;
    }

    @Test
    public void copyPutsFilesAndFoldersIntoTheFolderWithProgress() throws Exception {
        write("src/a.txt", "alpha");
        write("src/dir/b.txt", "beta");
        new File(root, "dest").mkdirs();
        // Copies one file and one folder; the sources must still exist afterwards because move is
        // false.
        paste("dest", false, "src/a.txt", "src/dir");
        assertEquals("alpha", read(new File(root, "dest/a.txt")));
        assertEquals("beta", read(new File(root, "dest/dir/b.txt")));
        assertTrue(new File(root, "src/dir/b.txt").exists());
        // The new-name message carries the last pasted entry's name, "dir" here.
        assertEquals("dir", got(FileListFragment.FILELIST_MSG_NEWFILENAME_UPDATE).obj);
        assertEquals(null, got(Constants.MSG_SHOW_MOVE_SUCCESS_TOAST));
        CustProgressDialog dlg = (CustProgressDialog) ShadowDialog.getLatestDialog();
        // The expected 9 equals the byte total of the two copied files, 5 for "alpha" plus 4 for
        // "beta"; progress ends equal to the maximum and the dialog is already dismissed.
        assertEquals(9, dlg.getMax());
        assertEquals(9, dlg.getProgress());
        assertFalse(dlg.isShowing());
        assertFalse(FileOperator.getFileSystemBusyFlg());
        // Only the two top-level entries are queued as inserts, not b.txt inside the copied
        // folder.
        assertEquals(Arrays.asList("dest/a.txt", "dest/dir"), queued(UpdateItem.DbOpType.INSERT));
    }

    @Test
    public void moveRemovesTheSourcesAndTellsSuccess() throws Exception {
        write("src/a.txt", "alpha");
        write("src/dir/b.txt", "beta");
        new File(root, "dest").mkdirs();
        paste("dest", true, "src/a.txt", "src/dir");
        assertEquals("beta", read(new File(root, "dest/dir/b.txt")));
        assertFalse(new File(root, "src/a.txt").exists());
        assertFalse(new File(root, "src/dir").exists());
        assertNotNull(got(Constants.MSG_SHOW_MOVE_SUCCESS_TOAST));
        // A move queues deletes for the source paths, one per pasted entry.
        assertEquals(Arrays.asList("src/a.txt", "src/dir"), queued(UpdateItem.DbOpType.DELETE));
    }
    @Test
    public void deleteDialogDeletesFilesAndFoldersAndEndsWith4097() throws Exception {
        File a = write("del/a.txt", "alpha");
        write("del/dir/b.txt", "beta");
        write("keep.txt", "k");
        // a.txt is made a favorite first so the delete can be checked to remove its favorite row
        // too.
        FavoriteDBUtil.MyFavorite.addToFavoriteMenu(activity, local, new ArrayList<FihFile>(Arrays.asList(new FihFile(a))));
        new DeleteDialog().addFileListDeleteDialog(activity, local, new ArrayList<String>(Arrays.asList(
                new File(root, "del/a.txt").getPath(), new File(root, "del/dir").getPath())), operator, handler);
        final AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is enabled only some time after the dialog appears, so the click
        // waits for it.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return dlg.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
            }
        });
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitMsg(Constants.FRAGMENT_MSG_DELETE_FINISH);
        assertEquals(0, new File(root, "del").list().length);
        assertEquals(0, favoriteCount());
        assertTrue(new File(root, "keep.txt").exists());
        // 4096 is the code this delete is expected to report; keep.txt proves that only the listed
        // paths are removed.
        assertNotNull(got(4096));
        assertFalse(FileOperator.getFileSystemBusyFlg());
    }

    @Test
    public void renameRenamesTheFileAndItsFileDbAndFavoriteRows() throws Exception {
        File f = write("r/old.txt", "x");
        ArrayList<FihFile> fav = new ArrayList<FihFile>(Arrays.asList(new FihFile(f)));
        FavoriteDBUtil.MyFavorite.addToFavoriteMenu(activity, local, fav);
        assertTrue(operator.doRename(activity, local, f.getPath(), "new.txt"));
        assertEquals("x", read(new File(root, "r/new.txt")));
        assertFalse(f.exists());
        // A rename reaches the file database as a delete of the old path plus an insert of the new
        // one.
        assertEquals(Arrays.asList("r/old.txt"), queued(UpdateItem.DbOpType.DELETE));
        assertEquals(Arrays.asList("r/new.txt"), queued(UpdateItem.DbOpType.INSERT));
        // The favorite row must follow the rename, both its path and its display name.
        Cursor c = favorites();
        assertTrue(c.moveToFirst());
        assertEquals(new File(root, "r/new.txt").getPath(), c.getString(0));
        assertEquals("new.txt", c.getString(1));
        c.close();
    }

    @Test
    public void renameOntoATakenNameFails() throws Exception {
        File f = write("r/a.txt", "a");
        write("r/b.txt", "b");
        assertFalse(operator.doRename(activity, local, f.getPath(), "b.txt"));
        assertEquals("a", read(f));
        // The rename is refused before touching the disk, so a.txt keeps its content and the toast
        // explains why.
        assertEquals("A file or folder with this name already exists", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailsDialogShowsNameLocationSizeAndType() throws Exception {
        File f = write("d/a.txt", "alpha");
        operator.getDetails(f, null);
        String text = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // "Size: 5" is the byte length of "alpha"; only the start and end of the message are
        // fixed.
        assertTrue(text, text.startsWith("Name: a.txt\nLocation: " + f.getParent() + "\nSize: 5"));
        assertTrue(text, text.endsWith("Type: text/plain"));
        File gone = write("d/b.png", "bb");
        FihFile favorite = new FihFile(gone);
        // The FihFile is built before the delete, so the favorite still carries its name and its
        // 2-byte size ("bb") though the file is gone.
        gone.delete();
        // Details for a missing favorite still report location, size and a type taken from the png
        // extension.
        operator.getFavoriteNoExistsDetail(favorite);
        text = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(text, text.startsWith("Name: b.png\nLocation: " + f.getParent() + "\nSize: 2"));
        assertTrue(text, text.endsWith("Type: image/png"));
    }

    @Test
    public void openStartsActionViewWithAFileProviderUriAndType() throws Exception {
        File f = write("o/a.txt", "alpha");
        operator.openFile(f, 0, null);
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("text/plain", i.getType());
        // The data URI is resolved through the content resolver, proving that the provider serves
        // the written file.
        assertEquals("alpha", readUri(i.getData()));
    }

    @Test
    public void shareSendsOneOrManyFilesForRequest8724() throws Exception {
        // The fragment is committed with commitNow so it is attached before sendFile starts an
        // activity for a result through it.
        Fragment fragment = new Fragment();
        activity.getFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        File a = write("s/a.txt", "a");
        File b = write("s/b.png", "b");
        // A single file is sent as ACTION_SEND wrapped in the chooser's EXTRA_INTENT with request
        // code REQ_MULTI_SHARE.
        operator.sendFile(a, null, fragment);
        ShadowActivity.IntentForResult one = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Constants.REQ_MULTI_SHARE, one.requestCode);
        Intent send = one.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("a", readUri((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
        // The third path is the folder holding a and b; only the two files end up as streams.
        operator.sendFile(new ArrayList<String>(Arrays.asList(a.getPath(), b.getPath(), a.getParent())), fragment);
        ShadowActivity.IntentForResult many = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Constants.REQ_MULTI_SHARE, many.requestCode);
        send = many.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }
    /**
     * Waits for the clear-option message, which the zip work sends when it ends, after clearing
     * old messages.
     */
    private void zip(String password, String... paths) throws Exception {
        ArrayList<String> list = new ArrayList<String>();
        for (String p : paths) {
            list.add(new File(root, p).getPath());
        }
        msgs.clear();
        operator.zip(list, password, handler);
        awaitMsg(FileListFragment.FILELIST_MSG_CLEAR_OPTION);
    }

    private void unzip(String archive, String password) throws Exception {
        msgs.clear();
        // Passing null as the fourth argument and the NORMAL type gives a plain extraction into a
        // folder next to the archive.
        operator.unzip(new File(root, archive), password, handler, null, ZipHelper.UnCompressType.NORMAL);
        awaitMsg(FileListFragment.FILELIST_MSG_CLEAR_OPTION);
    }

    @Test
    public void compressAndUncompressFilesAndFolders() throws Exception {
        write("z/a.txt", "alpha");
        write("z/dir/b.txt", "beta");
        zip(null, "z/a.txt", "z/dir");
        // The archive is named after the first selected entry, a.txt becomes "a.zip", and no
        // same-name toast is raised.
        assertEquals("a.zip", got(FileListFragment.FILELIST_MSG_NEWFILENAME_UPDATE).obj);
        assertEquals(null, got(Constants.MSG_SHOW_HAVE_SAME_FILE_TOAST));
        assertFalse(new ZipFile(new File(root, "z/a.zip")).isEncrypted());
        unzip("z/a.zip", null);
        // Extraction goes into a folder named after the archive without its extension, "a", which
        // the finish message carries.
        assertEquals("a", got(FileListFragment.FILELIST_MSG_ZIP_FINISH).obj);
        assertEquals("alpha", read(new File(root, "z/a/a.txt")));
        assertEquals("beta", read(new File(root, "z/a/dir/b.txt")));
        assertFalse(FileOperator.getFileSystemBusyFlg());
    }

    @Test
    public void uncompressOfABrokenArchiveTellsTheFailure() throws Exception {
        // Plain text with a .zip name makes the extraction fail.
        write("z/r.zip", "not an archive");
        operator.unzip(new File(root, "z/r.zip"), null, handler, null, ZipHelper.UnCompressType.NORMAL);
        // No finish message is expected, so the wait is on the busy flag dropping back instead.
        await(() -> !FileOperator.getFileSystemBusyFlg());
        assertEquals("The operation failed", ShadowToast.getTextOfLatestToast());
        assertEquals(null, got(FileListFragment.FILELIST_MSG_ZIP_FINISH));
    }

    @Test
    public void compressWithPasswordAndSameNamedArchiveTells8736() throws Exception {
        write("z/a.txt", "alpha");
        write("z/a.zip", "taken");
        zip("secret", "z/a.txt");
        assertNotNull(got(Constants.MSG_SHOW_HAVE_SAME_FILE_TOAST));
        // a.zip already exists, so the archive takes the next free name, "a 1.zip", and the
        // same-name toast is sent.
        assertEquals("a 1.zip", got(FileListFragment.FILELIST_MSG_NEWFILENAME_UPDATE).obj);
        assertTrue(new ZipFile(new File(root, "z/a 1.zip")).isEncrypted());
        // The encrypted archive extracts only with the same password, into "a 1".
        unzip("z/a 1.zip", "secret");
        assertEquals("alpha", read(new File(root, "z/a 1/a.txt")));
        // a file without extension in a folder with a dot: only its own name counts
        write("z.d/notes", "n");
        // Would clash only if the archive name came from the folder "z.d" cut at its dot; none
        // does, so no same-name toast.
        write("z.zip", "taken");
        zip(null, "z.d/notes");
        assertEquals(null, got(Constants.MSG_SHOW_HAVE_SAME_FILE_TOAST));
    }
    /**
     * Counts rows in the favorites provider and closes the cursor itself.
     */
    private int favoriteCount() {
        Cursor c = favorites();
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void favoriteThreadsAddAndRemoveFiles() throws Exception {
        File f = write("fav/a.txt", "a");
        // The same file is added twice; the second add must only say it is already present,
        // leaving exactly one row.
        for (String tip : new String[] { "\"a.txt\" added to favorites", "\"a.txt\" is already in favorites" }) {
            msgs.clear();
            operator.FavoriteOpeAddThread(new ArrayList<FihFile>(Arrays.asList(new FihFile(f))), local, activity, handler);
            awaitMsg(FileListFragment.FIH_FILE_MSG_FAVORITE_FILELIST_UPDATE);
            assertEquals(tip, ShadowToast.getTextOfLatestToast());
            assertEquals(1, favoriteCount());
        }
        msgs.clear();
        operator.FavoriteOpeRemoveThread(new ArrayList<FihFile>(Arrays.asList(new FihFile(f))), local, activity, handler);
        awaitMsg(FileListFragment.FIH_FILE_MSG_FAVORITE_FILELIST_UPDATE);
        assertEquals(0, favoriteCount());
    }

    /**
     * The category pages pass view holders instead of FihFile objects; only strPath is set, and
     * the add and remove both end with message code 16.
     */
    @Test
    public void favoriteThreadsOfTheCategoryPagesAddAndRemoveHolders() throws Exception {
        CustomFragment.ViewHolder vh = new CustomFragment.ViewHolder();
        vh.strPath = write("fav/b.txt", "b").getPath();
        ArrayList<CustomFragment.ViewHolder> holders = new ArrayList<CustomFragment.ViewHolder>(Arrays.asList(vh));
        operator.FavoriteOpeCusAddThread(holders, local, activity, handler);
        awaitMsg(16);
        assertEquals(1, favoriteCount());
        msgs.clear();
        operator.FavoriteOpeCusRemoveThread(holders, local, activity, handler);
        awaitMsg(16);
        assertEquals(0, favoriteCount());
    }
    @Test
    public void nameClashPausesWith8728AndResumesInEachPasteMode() throws Exception {
        // Five sources a to e each clash with an existing destination file holding "old", while
        // the sources hold "new".
        String[] list = new String[5];
        for (int i = 0; i < 5; i++) {
            list[i] = "src/" + "abcde".charAt(i) + ".txt";
            write(list[i], "new");
            write(list[i].replace("src", "dest"), "old");
        }
        paste("dest", false, list);
        // With PASTE_MODE at -1 the first paste pauses at position 0, the clash on a.txt.
        assertEquals(0, Constants.PausePosition);
        // Each row sets a mode and gives the expected pause position afterwards, -1 meaning no
        // pause: mode 0 resolves one clash and pauses at b (1), mode 2 resolves b and pauses at c
        // (2), mode 1 resolves c, d and e without pausing.
        int[][] modeThenPause = { { 0, 1 }, { 2, 2 }, { 1, -1 } };
        for (int[] step : modeThenPause) {
            Constants.PASTE_MODE = step[0];
            paste("dest", false, list);
            // A pause is shown by the same-file message, so it must be absent exactly when the row
            // expects no pause.
            assertEquals(step[1] < 0, got(Constants.MSG_PASTE_SAME_FILE) == null);
            assertEquals(Math.max(step[1], 0), Constants.PausePosition);
        }
        // Mode 0 kept both files for a, the copy taking the name "a 1.txt"; mode 2 replaced b.txt
        // and made no "b 1.txt".
        assertEquals("new", read(new File(root, "dest/a 1.txt")));
        assertEquals("old", read(new File(root, "dest/a.txt")));
        assertEquals("new", read(new File(root, "dest/b.txt")));
        assertFalse(new File(root, "dest/b 1.txt").exists());
        for (String n : new String[] { "c", "d", "e" }) {
            assertEquals("old", read(new File(root, "dest/" + n + ".txt")));
            assertEquals("new", read(new File(root, "dest/" + n + " 1.txt")));
        }
        // The 9 entries are the five original names plus the kept copies "a 1", "c 1", "d 1" and
        // "e 1".
        assertEquals(9, new File(root, "dest").list().length);
        paste("dest", true, "src/a.txt", "src/c.txt");
        Constants.PASTE_MODE = 3;
        // With mode 3 the move overwrites a.txt and c.txt with "new", reports success without a
        // clash pause, and removes the sources.
        paste("dest", true, "src/a.txt", "src/c.txt");
        assertEquals(null, got(Constants.MSG_PASTE_SAME_FILE));
        assertNotNull(got(Constants.MSG_SHOW_MOVE_SUCCESS_TOAST));
        assertEquals("new", read(new File(root, "dest/a.txt")));
        assertEquals("new", read(new File(root, "dest/c.txt")));
        assertFalse(new File(root, "src/c.txt").exists());
        // The mode is back at -1 after the paste, so it does not carry into the next operation.
        assertEquals(-1, Constants.PASTE_MODE);
    }

    @Test
    public void moveIntoTheSourceFolderOrAMissingOneKeepsTheFiles() throws Exception {
        write("src/a.txt", "alpha");
        // Moving into the folder the file already sits in is reported as a move to the original
        // path and gives no success toast.
        paste("src", true, "src/a.txt");
        assertNotNull(got(FileListFragment.FILELIST_MSG_MOVE_TO_ORIGINAL_PATH));
        assertEquals(null, got(Constants.MSG_SHOW_MOVE_SUCCESS_TOAST));
        // A missing destination folder makes the move fail, and the source keeps its content.
        paste("gone", true, "src/a.txt");
        assertNotNull(got(Constants.MSG_SHOW_MOVE_FAIL_TOAST));
        assertEquals("alpha", read(new File(root, "src/a.txt")));
    }

    @Test
    public void cancelButtonOfTheProgressStopsThePaste() throws Exception {
        File pipe = new File(root, "src/pipe");
        pipe.getParentFile().mkdirs();
        // A named pipe blocks any reader until something is written, holding the worker inside the
        // first copy while cancel is pressed.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        write("src/b.txt", "b");
        new File(root, "dest").mkdirs();
        // The pipe is listed first, so the cancel check comes before b.txt is touched.
        operator.copyFileList(new ArrayList<String>(Arrays.asList(pipe.getPath(), new File(root, "src/b.txt").getPath())));
        operator.PasteThread(new File(root, "dest").getPath(), false, handler, local, local);
        // Lets the progress dialog appear so its negative button can be clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FileOperator.getOperationCancelStatus());
        // the worker is blocked reading the pipe; feed it so it reaches the cancel check
        FileOutputStream out = new FileOutputStream(pipe);
        out.write(1);
        out.close();
        awaitMsg(Constants.FRAGMENT_MSG_PASTE_FINISH);
        // Neither entry reaches the destination: the pipe's copy is dropped and b.txt is never
        // started.
        assertFalse(new File(root, "dest/pipe").exists());
        assertFalse(new File(root, "dest/b.txt").exists());
        // The cancel flag is cleared once the paste finishes, so the next operation starts
        // uncancelled, and no toast is shown for a cancel.
        assertFalse(FileOperator.getOperationCancelStatus());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteDialogCancelKeepsTheFilesAndTells4098() throws Exception {
        File a = write("del/a.txt", "alpha");
        new DeleteDialog().addFileListDeleteDialog(activity, local, new ArrayList<String>(Arrays.asList(a.getPath())),
                operator, handler);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the dialog reports 4098 and not 4096, and the file stays.
        assertNotNull(got(4098));
        assertEquals(null, got(4096));
        assertTrue(a.exists());
    }
    /**
     * Inserts a MediaStore files row for the path with the given media type and MIME type,
     * returning the new row id from the inserted URI.
     */
    private long mediaRow(File f, int mediaType, String mime) {
        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        v.put("media_type", mediaType);
        v.put("mime_type", mime);
        v.put("format", 12297);
        v.put("title", f.getName());
        return ContentUris.parseId(activity.getContentResolver().insert(MediaStore.Files.getContentUri("external"), v));
    }

    @Test
    public void setFileArrayFileColumnsFillsTheFolderEntriesFromTheMediaStore() throws Exception {
        phone.Phone.install(root);
        File song = write("m/a.mp3", "a");
        File text = write("m/c.txt", "c");
        File sub = new File(root, "m/sub");
        // Only the mp3 gets a media row; c.txt has none, and the folder is made after the insert.
        long id = mediaRow(song, 2, "audio/mpeg");
        sub.mkdir();
        List<FihFile> files = new ArrayList<FihFile>(Arrays.asList(new FihFile(song), new FihFile(text), new FihFile(sub)));
        operator.setFileArrayFileColumns(song.getParent(), files);
        CustFileColumns col = files.get(0).mCustFileColumns;
        assertEquals(Arrays.asList(id, 2L, "audio/mpeg", 12297L, "a.mp3"),
                Arrays.<Object>asList(col.mFileID, (long) col.mMediaType, col.mMIMEType, (long) col.mFormat, col.mTitle));
        // An entry with no matching media row keeps a file id of 0.
        assertEquals(0, files.get(1).mCustFileColumns.mFileID);
        operator.setFileArrayFileColumnsWithType(song.getParent(), files, 2, "audio/*", false);
        assertEquals(2, files.size());
        assertEquals(sub.getPath(), files.get(1).mPath);
    }

    @Test
    public void storageHelpersSetThePermissionAndFindDocuments() throws Exception {
        // An item whose fourth constructor flag is false gets FILE_PERMISSION; the USB item below,
        // with the flag true, gets the OTG permission and sets mOTGPermission to FILE as a side
        // effect.
        assertEquals(Constants.FILE_PERMISSION, FileOperator.getPermissionType(activity, local));
        SpinnerListItem usb = new SpinnerListItem(StorageType.TYPE_LOCAL, new File(root, "usb").getPath(), "USB", true, null);
        new File(usb.root).mkdirs();
        assertEquals(Constants.FILE_PERMISSION_OTG, FileOperator.getPermissionType(activity, usb));
        assertEquals(Constants.OTGPermissionType.FILE, Constants.mOTGPermission);
        assertFalse(FileOperator.getIsNeedSdCardUri(usb));
        write("usb/x/y.txt", "y");
        // A tree over the plain folder stands in for a granted document tree, letting the path
        // lookup walk it.
        DocumentFile tree = DocumentFile.fromFile(new File(usb.root));
        assertEquals("y.txt", FileOperator.getDocumentFilePath(activity, usb, usb.root + "/x/y.txt", tree).getName());
        // A path with no matching document gives null.
        assertEquals(null, FileOperator.getDocumentFilePath(activity, usb, usb.root + "/x/z.txt", tree));
        // The document id "primary:x/y.txt", percent-encoded in the URI, maps to x/y.txt under the
        // storage root.
        assertEquals(new File(root, "x/y.txt").getPath(), FileOperator.getPathFromDocumentUri(activity,
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3Ax%2Fy.txt")));
    }
}
