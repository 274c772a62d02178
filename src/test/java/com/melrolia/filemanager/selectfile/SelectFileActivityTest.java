/*
 * Drives the file picker the way other apps call it, over a temporary folder that Phone.install
 * takes as storage. setUp writes Documents/notes.txt, two blue 320×240 pictures and an empty
 * list.txt in DCIM, then grants the storage and phone-state permissions. Each test starts the
 * picker with a GET_CONTENT intent through start and taps rows through PickerRows.open. It then
 * checks the result code and reads back what the returned URIs point to. The tests cover a plain
 * pick and cancel, an extension filter, an image filter with multiple selection, and the hand-off
 * to the crop screen.
 */
package com.melrolia.filemanager.selectfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.melrolia.filemanager.selectfile.PickerRows.names;
import static com.melrolia.filemanager.selectfile.PickerRows.open;
import static com.melrolia.filemanager.selectfile.PickerRows.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.melrolia.filemanager.R;
import com.melrolia.filemanager.cropimage.CropImageActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectFileActivityTest {
    /**
     * JUnit makes a new folder for each test, so files one test adds, such as linux.torrent, never
     * show in another test's listing.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new File(storage.getRoot(), "Documents").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(storage.getRoot(), "Documents/notes.txt"))) {
            out.write("milk, bread".getBytes());
        }
        picture("DCIM/a.jpg", Bitmap.CompressFormat.JPEG);
        picture("DCIM/b.png", Bitmap.CompressFormat.PNG);
        new FileOutputStream(new File(storage.getRoot(), "DCIM/list.txt")).close();
        Phone.install(storage.getRoot());
        // The permissions are granted on the shadow application, so the picker's runtime checks
        // pass without a request dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void anotherAppPicksOneFileOrCancels() throws Exception {
        SelectFileActivity picker = start(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
        open(picker, "Documents");
        open(picker, "notes.txt");
        ShadowActivity result = shadowOf(picker);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // The returned data URI is opened through the content resolver, so the test checks the
        // file's bytes rather than a path string.
        try (InputStream in = picker.getContentResolver().openInputStream(result.getResultIntent().getData())) {
            assertEquals("milk, bread", new Scanner(in).nextLine());
        }

        // A second picker checks that back at the top level cancels: the first back leaves DCIM,
        // the second finishes with RESULT_CANCELED.
        SelectFileActivity cancelled = start(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
        open(cancelled, "DCIM");
        cancelled.onBackPressed();
        // The parent listing may only arrive after further looper turns. Waiting for Documents
        // keeps the second back press from acting while DCIM is still shown.
        waitFor(() -> names(cancelled).contains("Documents"));
        cancelled.onBackPressed();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void torrentPickerShowsOnlyFoldersAndTorrents() throws Exception {
        // An empty linux.torrent sits beside notes.txt. With FETCH_FILE_EXT_NAME "torrent", only
        // linux.torrent must remain in Documents.
        new FileOutputStream(new File(storage.getRoot(), "Documents/linux.torrent")).close();
        SelectFileActivity picker = start(new Intent(Intent.ACTION_GET_CONTENT).setType("application/x-bittorrent")
                .putExtra("FETCH_FILE_EXT_NAME", "torrent"));
        open(picker, "Documents");
        assertEquals(List.of("linux.torrent"), names(picker));
    }

    @Test
    public void imagePickerShowsOnlyImagesAndReturnsSeveral() throws Exception {
        SelectFileActivity picker = start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        open(picker, "DCIM");
        assertEquals(List.of("a.jpg", "b.png"), names(picker));
        // With multiple selection, a tap on a file row marks it instead of finishing, so both taps
        // land on the same open picker and OK returns them together.
        open(picker, "a.jpg");
        open(picker, "b.png");
        picker.findViewById(R.id.selectfile_ok).performClick();
        ClipData clip = shadowOf(picker).getResultIntent().getClipData();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(2, clip.getItemCount());
        // Each of the two ClipData URIs must decode as a bitmap, which shows that the returned
        // items lead to the picture bytes.
        for (int i = 0; i < 2; i++) {
            try (InputStream in = picker.getContentResolver().openInputStream(clip.getItemAt(i).getUri())) {
                assertNotNull(BitmapFactory.decodeStream(in));
            }
        }
    }

    @Test
    public void imageWithCropExtrasIsCroppedToTheAskedSize() throws Exception {
        // These extras ask for a 1:1 crop, a 96×96 output and the bitmap returned inline under
        // "data".
        Intent ask = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra("crop", "true")
                .putExtra("aspectX", 1).putExtra("aspectY", 1).putExtra("outputX", 96).putExtra("outputY", 96)
                .putExtra("return-data", true);
        SelectFileActivity picker = start(ask);
        open(picker, "DCIM");
        open(picker, "b.png");
        // With crop extras, picking b.png starts CropImageActivity for a result instead of
        // finishing. The test builds that screen from the same intent.
        Intent started = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), started.getComponent().getClassName());
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, started).setup().get();
        crop.onOptionsItemSelected(new RoboMenuItem(R.id.edit_ok));
        // The crop finishes only after its own work has run on later looper turns, so the test
        // waits for isFinishing.
        waitFor(crop::isFinishing);
        // Robolectric does not pass one activity's result to another, so the crop's code and
        // intent are handed to the picker through receiveResult.
        shadowOf(picker).receiveResult(started, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Bitmap cropped = shadowOf(picker).getResultIntent().getParcelableExtra("data");
        // The 320×240 source must come back scaled to exactly 96×96.
        assertEquals(96, cropped.getWidth());
        assertEquals(96, cropped.getHeight());
    }

    /**
     * Creates the parent folder if needed, then writes a 320×240 ARGB bitmap filled with blue in
     * the given format at quality 90.
     */
    private void picture(String path, Bitmap.CompressFormat format) throws Exception {
        File file = new File(storage.getRoot(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            bitmap.compress(format, 90, out);
        }
    }

    private static SelectFileActivity start(Intent intent) throws Exception {
        SelectFileActivity activity = Robolectric.buildActivity(SelectFileActivity.class, intent).setup().get();
        // setup runs the picker up to resume, but its first listing arrives later. The helper
        // waits for any row; open then waits for its own row and for the loading flags to clear.
        waitFor(() -> !names(activity).isEmpty());
        return activity;
    }
}
