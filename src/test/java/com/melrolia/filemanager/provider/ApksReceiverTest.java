package com.melrolia.filemanager.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.melrolia.filemanager.FileManagerApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import phone.Phone;

/** The APK scan request sets the rescan flag; a locale change empties the APK table and rescans it. */
@RunWith(RobolectricTestRunner.class)
public class ApksReceiverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final FileManagerApp app = FileManagerApp.getApp();

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanRequestSetsTheFlagAndLocaleChangeRelabels() throws Exception {
        File apk = new File(folder.getRoot(), "Download/app.apk");
        apk.getParentFile().mkdirs();
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
        Phone.install(folder.getRoot());
        apk = apk.getCanonicalFile();
        app.setScanApkFlg(false);
        broadcast(new Intent("APK_SCANER_BROADCAST_INTENT_START_SCAN"));
        assertTrue(app.isNeedScanApk());

        ContentValues stale = new ContentValues();
        stale.put(ApksProvider.PATH, apk.getPath());
        stale.put(ApksProvider.NAME, "Old label");
        app.getContentResolver().insert(ApksProvider.getContentUri(), stale);
        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        for (int i = 0; i < 400 && (app.isNeedScanApk() || app.isRunningScanApk()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        try (Cursor c = app.getContentResolver().query(ApksProvider.getContentUri(),
                new String[] { ApksProvider.NAME }, ApksProvider.PATH + " = ?", new String[] { apk.getPath() }, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("File Manager", c.getString(0));
        }
    }
}
