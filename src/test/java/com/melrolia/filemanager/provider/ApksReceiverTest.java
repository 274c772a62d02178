package com.melrolia.filemanager.provider;

import static org.junit.Assert.assertEquals;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    /** Runs the main looper until the APK scan the receiver marked has ended, 20 s at most. */
    private void awaitScan() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && (app.isNeedScanApk() || app.isRunningScanApk()); ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private List<String> names(File apk) {
        List<String> names = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(ApksProvider.getContentUri(),
                new String[] { ApksProvider.NAME }, ApksProvider.PATH + " = ?", new String[] { apk.getPath() }, null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    @Test
    public void scanRequestSetsTheFlagAndLocaleChangeRelabels() throws Exception {
        File apk = new File(folder.getRoot(), "Download/app.apk");
        apk.getParentFile().mkdirs();
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
        Phone.install(folder.getRoot());
        apk = apk.getCanonicalFile();
        // the request marks a rescan, and the scan it starts adds the APK
        app.setScanApkFlg(false);
        broadcast(new Intent("APK_SCANER_BROADCAST_INTENT_START_SCAN"));
        awaitScan();
        assertEquals(Arrays.asList("File Manager"), names(apk));
        // a locale change empties the table, with a row labelled in the old locale, and scans again
        ContentValues stale = new ContentValues();
        stale.put(ApksProvider.PATH, apk.getPath());
        stale.put(ApksProvider.NAME, "Old label");
        app.getContentResolver().insert(ApksProvider.getContentUri(), stale);
        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        awaitScan();
        assertEquals(Arrays.asList("File Manager"), names(apk));
    }
}
