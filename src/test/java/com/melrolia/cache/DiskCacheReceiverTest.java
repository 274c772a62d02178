/*
 * Checks DiskCacheReceiver by resolving each broadcast through the app's manifest and calling the
 * matched receiver's onReceive on the app itself. It then inspects the thumbnails folder in the
 * cache dir, FileScanThread's scan flag and the archive temp folder.
 */
package com.melrolia.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.filescanner.FileScanThread;
import com.melrolia.zip.ZipHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The system's unmount and low-storage broadcasts clear the thumbnail disk cache (and the archive temp folder). */
@RunWith(RobolectricTestRunner.class)
public class DiskCacheReceiverTest {
    private final FileManagerApp app = FileManagerApp.getApp();
    /**
     * One AddBitmap2Cache call is expected to leave exactly one file here.
     */
    private final File thumbs = new File(app.getCacheDir(), "thumbnails");

    /** Delivers as the system does to the receivers whose manifest filters match (Robolectric's own
     *  registration drops the filters' data schemes). */
    private void broadcast(Intent intent) throws Exception {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Only the first match is used, and it must be DiskCacheReceiver; a new instance is made
        // by reflection for each broadcast.
        assertEquals(DiskCacheReceiver.class.getName(), receivers.get(0).activityInfo.name);
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
    }

    @Test
    public void unmountAndLowStorageClearTheDiskCache() throws Exception {
        app.AddBitmap2Cache("/sdcard/a.png", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 1, 2);
        assertEquals(1, thumbs.list().length);
        // A mount turns the scan flag off; the unmount that follows must empty the thumbnails
        // folder and turn the flag back on.
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        assertFalse(FileScanThread.gIsScanEnable);
        broadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
        assertEquals(0, thumbs.list().length);
        assertTrue(FileScanThread.gIsScanEnable);

        app.AddBitmap2Cache("/sdcard/b.png", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 1, 2);
        // The file sits in a subfolder, so the low-storage clearing must reach nested folders and
        // leave the temp folder itself empty.
        File temp = new File(ZipHelper.FileManager_Temp_Dir, "x/entry.txt");
        temp.getParentFile().mkdirs();
        assertTrue(temp.createNewFile());
        broadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        assertEquals(0, thumbs.list().length);
        assertEquals(0, new File(ZipHelper.FileManager_Temp_Dir).list().length);
    }
}
