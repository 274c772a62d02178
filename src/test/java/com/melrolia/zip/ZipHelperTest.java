package com.melrolia.zip;

import static com.melrolia.zip.ZipTestHelper.read;
import static com.melrolia.zip.ZipTestHelper.waitFor;
import static com.melrolia.zip.ZipTestHelper.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melrolia.filemanager.FileOperator;
import com.melrolia.filemanager.util.Constants;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The zip and unzip tasks as the file list and the category pages start them through FileOperator. */
@RunWith(RobolectricTestRunner.class)
public class ZipHelperTest {
    private File mRoot;
    private FileOperator mOperator;
    private final List<Message> mMsgs = new ArrayList<Message>();
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            mMsgs.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        mRoot = Environment.getExternalStorageDirectory();
        mOperator = new FileOperator(Robolectric.buildActivity(Activity.class).setup().get());
        ZipTestHelper.write(new File(mRoot, "src"), "a.txt", "dir/b.txt");
    }

    private Object zip(String password, String... paths) throws Exception {
        mMsgs.clear();
        ArrayList<String> files = new ArrayList<String>();
        for (String p : paths) {
            files.add(new File(mRoot, "src/" + p).getPath());
        }
        mOperator.zip(files, password, mHandler);
        waitFor(() -> has(7));
        assertEquals("Compression finished", ShadowToast.getTextOfLatestToast());
        for (Message m : mMsgs) {
            if (m.what == 0) {
                return m.obj;
            }
        }
        return null;
    }

    private boolean has(int what) {
        for (Message m : mMsgs) {
            if (m.what == what) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void compressesWithAndWithoutPasswordAndTells8736OnASameNamedArchive() throws Exception {
        assertEquals("a.zip", zip(null, "a.txt", "dir"));
        assertFalse(has(Constants.MSG_SHOW_HAVE_SAME_FILE_TOAST));
        File src = new File(mRoot, "src");
        ZipFile plain = new ZipFile(new File(src, "a.zip"));
        assertFalse(plain.isEncrypted());
        assertEquals("[a.txt, dir/b.txt, dir/]", names(plain));
        assertEquals("a 1.zip", zip("secret", "a.txt"));
        assertTrue(has(Constants.MSG_SHOW_HAVE_SAME_FILE_TOAST));
        ZipFile locked = new ZipFile(new File(src, "a 1.zip"));
        assertTrue(locked.isEncrypted());
        locked.setPassword("secret");
        locked.extractAll(new File(mRoot, "out").getPath());
        assertEquals("a.txt", read(new File(mRoot, "out/a.txt")));
    }

    private static String names(ZipFile zip) throws Exception {
        List<String> names = new ArrayList<String>();
        for (Object h : zip.getFileHeaders()) {
            names.add(((net.lingala.zip4j.model.FileHeader) h).getFileName());
        }
        return names.toString();
    }

    @Test
    public void nonArchiveRarGivesTheInvalidArchiveMessage() throws Exception {
        File rar = new File(mRoot, "r.rar");
        Files.write(rar.toPath(), "not an archive".getBytes("UTF-8"));
        mOperator.unzip(rar, null, mHandler, null, ZipHelper.UnCompressType.NORMAL);
        waitForToast("Invalid compressed file");
    }
}
