package com.melrolia.filemanager.filescanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.melrolia.filemanager.FileManagerMain;
import com.melrolia.filemanager.FileOperator;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.data.SpinnerList;

import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class FileScanThreadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private Application app;

    /** Waits until the media store's rows for the paths are there (or gone). */
    private void await(boolean there, String... paths) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        for (String path : paths) {
            while (true) {
                Cursor c = app.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                        new String[] { "_id" }, "_data = ?", new String[] { new File(root, path).getPath() }, null);
                boolean found = c.moveToFirst();
                c.close();
                if (found == there) {
                    break;
                }
                assertTrue(path + (there ? " not indexed" : " still indexed"), System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        }
    }

    @Test
    public void theIndexFollowsNewRenamedAndMovedFiles() throws Exception {
        root = tmp.newFolder("storage");
        new File(root, "old/dir").mkdirs();
        assertTrue(new File(root, "old/dir/x.txt").createNewFile());
        assertTrue(new File(root, "a.txt").createNewFile());
        Phone.install(root);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        FileManagerMain main = Robolectric.buildActivity(FileManagerMain.class,
                new Intent("com.melrolia.action.SEARCH_RESULT_VIEW").setClass(app, FileManagerMain.class)
                        .setData(Uri.fromFile(root))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.new_folder));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.folder_name)).setText("Fresh");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(true, "Fresh");
        FileOperator operator = new FileOperator(main);
        assertTrue(operator.doRename(main, SpinnerList.getCurrentSpinnerItem(), new File(root, "a.txt").getPath(), "b.txt"));
        await(true, "b.txt");
        await(false, "a.txt");
        operator.SetMove(true);
        operator.copyFileList(new ArrayList<String>(Arrays.asList(new File(root, "old/dir").getPath())));
        operator.PasteThread(new File(root, "Fresh").getPath(), true, new Handler(Looper.getMainLooper()),
                SpinnerList.getCurrentSpinnerItem(), SpinnerList.getCurrentSpinnerItem());
        await(true, "Fresh/dir/x.txt");
        await(false, "old/dir/x.txt", "old/dir");
    }
}
