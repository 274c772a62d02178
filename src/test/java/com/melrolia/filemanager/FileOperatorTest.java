package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.MimeTypeMap;

import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.filescanner.FileDataBase;
import com.melrolia.filemanager.filescanner.FileScanThread;
import com.melrolia.filemanager.filescanner.UpdateItem;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.util.CustProgressDialog;
import com.melrolia.filemanager.util.FihFile;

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

@RunWith(RobolectricTestRunner.class)
public class FileOperatorTest {
    private Activity activity;
    private FileOperator operator;
    private File root;
    private SpinnerListItem local;
    private final List<Message> msgs = new ArrayList<Message>();
    private Handler handler;

    @Before
    public void setUp() {
        // scans stay queued, so the file DB updates can be read off the queue
        FileScanThread.setScanEnbale(false);
        while (FileDataBase.pollItem() != null) {
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        operator = new FileOperator(activity);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        root = Environment.getExternalStorageDirectory();
        local = new SpinnerListItem(StorageType.TYPE_LOCAL, root.getPath(), "Internal storage", false, null);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                msgs.add(Message.obtain(msg));
            }
        };
    }

    @After
    public void tearDown() {
        while (FileDataBase.pollItem() != null) {
        }
        FileScanThread.setScanEnbale(true);
    }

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
        assertEquals("com.nbc.filemanager.fileprovider", uri.getAuthority());
        return new BufferedReader(new InputStreamReader(activity.getContentResolver().openInputStream(uri))).readLine();
    }

    private Cursor favorites() {
        return activity.getContentResolver().query(FavoriteDBUtil.MyFavorite.CONTENT_URI,
                new String[] { "_data", "_display_name" }, null, null, null);
    }

    private Message got(int what) {
        for (Message m : msgs) {
            if (m.what == what) {
                return m;
            }
        }
        return null;
    }

    private void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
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

    private void paste(String dest, boolean move, String... paths) throws Exception {
        ArrayList<String> list = new ArrayList<String>();
        for (String p : paths) {
            list.add(new File(root, p).getPath());
        }
        msgs.clear();
        operator.SetMove(move);
        operator.copyFileList(list);
        operator.PasteThread(new File(root, dest).getPath(), operator.isMoveState(), handler, local, local);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return got(Constants.FRAGMENT_MSG_PASTE_FINISH) != null || got(Constants.MSG_PASTE_SAME_FILE) != null;
            }
        });
    }

    /** The paths queued for the file DB with that operation (UpdateItem keeps its fields to its package). */
    private List<String> queued(UpdateItem.DbOpType type) throws Exception {
        Field op = UpdateItem.class.getDeclaredField("dbOpType");
        Field path = UpdateItem.class.getDeclaredField("path");
        op.setAccessible(true);
        path.setAccessible(true);
        List<String> paths = new ArrayList<String>();
        for (Iterator<UpdateItem> it = FileDataBase.getQueueIteraotr(); it.hasNext();) {
            UpdateItem item = it.next();
            if (op.get(item) == type) {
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
        paste("dest", false, "src/a.txt", "src/dir");
        assertEquals("alpha", read(new File(root, "dest/a.txt")));
        assertEquals("beta", read(new File(root, "dest/dir/b.txt")));
        assertTrue(new File(root, "src/dir/b.txt").exists());
        assertEquals("dir", got(FileListFragment.FILELIST_MSG_NEWFILENAME_UPDATE).obj);
        assertEquals(null, got(Constants.MSG_SHOW_MOVE_SUCCESS_TOAST));
        CustProgressDialog dlg = (CustProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(9, dlg.getMax());
        assertEquals(9, dlg.getProgress());
        assertFalse(dlg.isShowing());
        assertFalse(FileOperator.getFileSystemBusyFlg());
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
        assertEquals(Arrays.asList("src/a.txt", "src/dir"), queued(UpdateItem.DbOpType.DELETE));
    }
    @Test
    public void deleteDialogDeletesFilesAndFoldersAndEndsWith4097() throws Exception {
        File a = write("del/a.txt", "alpha");
        write("del/dir/b.txt", "beta");
        write("keep.txt", "k");
        FavoriteDBUtil.MyFavorite.addToFavoriteMenu(activity, local, new ArrayList<FihFile>(Arrays.asList(new FihFile(a))));
        new DeleteDialog().addFileListDeleteDialog(activity, local, new ArrayList<String>(Arrays.asList(
                new File(root, "del/a.txt").getPath(), new File(root, "del/dir").getPath())), operator, handler);
        final AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return dlg.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
            }
        });
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitMsg(Constants.FRAGMENT_MSG_DELETE_FINISH);
        assertEquals(0, new File(root, "del").list().length);
        assertEquals(0, favorites().getCount());
        assertTrue(new File(root, "keep.txt").exists());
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
        assertEquals(Arrays.asList("r/old.txt"), queued(UpdateItem.DbOpType.DELETE));
        assertEquals(Arrays.asList("r/new.txt"), queued(UpdateItem.DbOpType.INSERT));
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
        assertEquals("A file or folder with this name already exists", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailsDialogShowsNameLocationSizeAndType() throws Exception {
        File f = write("d/a.txt", "alpha");
        operator.getDetails(f, null);
        String text = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(text, text.startsWith("Name: a.txt\nLocation: " + f.getParent() + "\nSize: 5"));
        assertTrue(text, text.endsWith("Type: text/plain"));
    }

    @Test
    public void openStartsActionViewWithAFileProviderUriAndType() throws Exception {
        File f = write("o/a.txt", "alpha");
        operator.openFile(f, 0, null);
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("text/plain", i.getType());
        assertEquals("alpha", readUri(i.getData()));
    }

    @Test
    public void shareSendsOneOrManyFilesForRequest8724() throws Exception {
        Fragment fragment = new Fragment();
        activity.getFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        File a = write("s/a.txt", "a");
        File b = write("s/b.png", "b");
        operator.sendFile(a, null, fragment);
        ShadowActivity.IntentForResult one = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Constants.REQ_MULTI_SHARE, one.requestCode);
        Intent send = one.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("a", readUri((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
        operator.sendFile(new ArrayList<String>(Arrays.asList(a.getPath(), b.getPath(), a.getParent())), fragment);
        ShadowActivity.IntentForResult many = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Constants.REQ_MULTI_SHARE, many.requestCode);
        send = many.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }
}
