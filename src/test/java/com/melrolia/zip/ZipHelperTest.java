/*
 * Checks that unzipping a text file named like a RAR archive ends with the "Invalid compressed
 * file" toast, polling the main looper for up to 20 seconds until it shows.
 */
package com.melrolia.zip;

import static com.melrolia.zip.ZipTestHelper.waitForToast;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.melrolia.filemanager.FileOperator;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The unzip task as the file list and the category pages start it through FileOperator. */
@RunWith(RobolectricTestRunner.class)
public class ZipHelperTest {
    private File mRoot;
    private FileOperator mOperator;
    /**
     * Bound to the main looper, which waitForToast keeps idling, so anything posted to this
     * handler runs during the wait.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Before
    public void setUp() throws Exception {
        mRoot = Environment.getExternalStorageDirectory();
        mOperator = new FileOperator(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void nonArchiveRarGivesTheInvalidArchiveMessage() throws Exception {
        File rar = new File(mRoot, "r.rar");
        // Plain text bytes, so only the .rar name makes this look like an archive.
        Files.write(rar.toPath(), "not an archive".getBytes("UTF-8"));
        mOperator.unzip(rar, null, mHandler, null, ZipHelper.UnCompressType.NORMAL);
        waitForToast("Invalid compressed file");
    }
}
