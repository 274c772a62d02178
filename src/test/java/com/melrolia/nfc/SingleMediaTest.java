/*
 * Checks the single photo, music and video screens over media files written into a temporary
 * folder that Phone.install takes as storage. setUp backdates each file by a number of minutes,
 * and the expected positions show that newest comes first within each type. Each screen is opened
 * at the "position" extra; the tests check what the current page shows and what paging to another
 * page changes. The photo screen is also checked after recreation and for its NFC message and the
 * Bluetooth send that follows a push.
 */
package com.melrolia.nfc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.filemanager.conn.BtSingleFileSender;
import com.nbc.filemanager.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import phone.Phone;

/** The single photo, music and video screens over the media store: open on an item, page to the next. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SingleMediaTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set in setUp and used by open to build each screen's intent.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Ages are square 1, tall 2 and wide 3 minutes. Newest first gives square, tall, wide, so
        // position 1 is the 30×60 picture and position 2 is the 60×30 one.
        picture("DCIM/wide.png", 60, 30, 3);
        picture("DCIM/tall.png", 30, 60, 2);
        picture("DCIM/square.png", 40, 40, 1);
        // MPEG audio of 128 kbit/s: 16 bytes a millisecond
        byte[] mp3 = new byte[16 * 5000];
        mp3[0] = (byte) 0xff;
        mp3[1] = (byte) 0xfb;
        mp3[2] = (byte) 0x90;
        // At 16 bytes a millisecond, alpha's 16×5000 bytes last 5000 ms and beta's 16×2000-byte
        // copy lasts 2000 ms. alpha is newer, so it is position 0.
        write("Music/alpha.mp3", mp3, 1);
        write("Music/beta.mp3", Arrays.copyOf(mp3, 16 * 2000), 2);
        // second.mp4 is newer, so position 0 is its 7000 ms clip and position 1 is first.mp4 at
        // 3000 ms.
        write("Movies/first.mp4", mp4(3000), 2);
        write("Movies/second.mp4", mp4(7000), 1);
        Phone.install(folder.getRoot());
    }

    @Test
    public void photoScreenShowsTheItemAndPagesToTheNext() throws Exception {
        SinglePhotoActivity photos = open(SinglePhotoActivity.class, 1);
        ViewPager pager = photos.findViewById(R.id.view_pager_photo);
        // Both the page count and the decoded picture appear only after looper turns, so the test
        // polls for three pages and the 30x60 bitmap together.
        waitFor(() -> pager.getAdapter().getCount() == 3 && "30x60".equals(shown(pager)));
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        waitFor(() -> "60x30".equals(shown(pager)));
        // rebuilt by the system, as after a turn of the phone, the screen shows the same picture
        ViewPager turned = Robolectric.buildActivity(SinglePhotoActivity.class, photos.getIntent()).setup().recreate()
                .get().findViewById(R.id.view_pager_photo);
        waitFor(() -> "30x60".equals(shown(turned)));
    }

    @Test
    public void photoScreenGivesNfcItsAddressThenSendsThePhoto() throws Exception {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched on so the adapter has an address for the screen to put into its
        // NFC payload.
        shadowOf(bluetooth).setEnabled(true);
        SinglePhotoActivity photos = open(SinglePhotoActivity.class, 1);
        ViewPager pager = photos.findViewById(R.id.view_pager_photo);
        waitFor(() -> pager.getAdapter().getCount() == 3 && pager.getCurrentItem() == 1);
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(photos));
        // The registered push callback is called directly to get the message the screen would
        // beam. Its first record carries the MIME type and an ASCII payload of "single#" and the
        // adapter address.
        NdefRecord record = nfc.getNdefPushMessageCallback().createNdefMessage(null).getRecords()[0];
        assertEquals("application/com.nbc.filemanager.beam", record.toMimeType());
        assertEquals("single#" + bluetooth.getAddress(), new String(record.getPayload(), StandardCharsets.US_ASCII));
        // the touching phone took the message; NFC says so on its own thread
        Thread pushed = new Thread(() -> nfc.getOnNdefPushCompleteCallback().onNdefPushComplete(null));
        // A real thread is started and joined so the completion callback runs off the main thread.
        // The idle afterwards runs what the screen posted back to the main looper, which starts
        // the sender.
        pushed.start();
        pushed.join();
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = shadowOf(photos).getNextStartedActivity();
        assertEquals(BtSingleFileSender.class.getName(), send.getComponent().getClassName());
        // The sender must get the canonical path of the current photo, tall.png, and the type
        // "photo".
        assertEquals(new File(folder.getRoot(), "DCIM/tall.png").getCanonicalPath(), send.getStringExtra(BtSingleFileSender.PATH));
        assertEquals("photo", send.getStringExtra(BtSingleFileSender.TYPE));
    }

    @Test
    public void musicScreenShowsTheSongsLengthAndPagesToTheNext() throws Exception {
        SingleMusicActivity music = open(SingleMusicActivity.class, 1);
        ViewPager pager = music.findViewById(R.id.view_pager_music);
        TextView time = music.findViewById(R.id.music_timestamp);
        // The music screen has both pages and the length label right after setup, so these checks
        // need no wait.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Position 1 is beta at 2000 ms. Paging to 0 must update the label to alpha's 5000 ms.
        assertEquals(time(2000), time.getText().toString());
        pager.setCurrentItem(0);
        assertEquals(time(5000), time.getText().toString());
    }

    @Test
    public void videoScreenShowsTheClipsLengthAndPagesToTheNext() throws Exception {
        SingleVideoActivity videos = open(SingleVideoActivity.class, 0);
        ViewPager pager = videos.findViewById(R.id.view_pager_video);
        TextView time = videos.findViewById(R.id.playback_timestamp);
        // The video adapter fills only after looper turns, so the test waits for its two pages
        // before reading the label.
        waitFor(() -> pager.getAdapter().getCount() == 2);
        assertEquals(time(7000), time.getText().toString());
        pager.setCurrentItem(1);
        assertEquals(time(3000), time.getText().toString());
    }

    /**
     * Builds the screen with only the "position" extra set and runs it through setup to resume.
     */
    private <T extends Activity> T open(Class<T> screen, int position) {
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("position", position)).setup().get();
    }

    /** The size of the picture on the current page, or null while it shows none. */
    private static String shown(ViewPager pager) {
        // The current page's fragment is taken from the adapter, then its single_photo image. Any
        // drawable other than a BitmapDrawable counts as no picture.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        Drawable d = ((ImageView) page.getView().findViewById(R.id.single_photo)).getDrawable();
        Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        return b == null ? null : b.getWidth() + "x" + b.getHeight();
    }

    private static String time(long ms) {
        // For example, time(2000) gives 2 seconds, and formatElapsedTime(2) gives "00:02", so the
        // label reads "00:00/00:02".
        return "00:00/" + DateUtils.formatElapsedTime(ms / 1000);
    }

    private void picture(String path, int width, int height, int age) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File f = new File(folder.getRoot(), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Moves the modified time back by age minutes; for example, age 3 makes the file 180000 ms
        // older than now.
        f.setLastModified(System.currentTimeMillis() - age * 60_000L);
    }

    private void write(String path, byte[] data, int age) throws IOException {
        File f = new File(folder.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        f.setLastModified(System.currentTimeMillis() - age * 60_000L);
    }

    /** A movie box holding just the movie header with its length. */
    private static byte[] mp4(int ms) {
        // The 36-byte moov box is an 8-byte header plus a 28-byte mvhd. After mvhd's own 8 bytes
        // come five ints: version and flags, creation and modification times as zero, a timescale
        // of 1000 and the duration. The duration is therefore in milliseconds.
        return ByteBuffer.allocate(36).putInt(36).put("moov".getBytes()).putInt(28).put("mvhd".getBytes())
                .putInt(0).putInt(0).putInt(0).putInt(1000).putInt(ms).array();
    }

    /**
     * Each try advances the main looper's clock by 50 ms and runs what is due, including delayed
     * posts. It then checks the condition and sleeps 10 ms of real time for background threads. It
     * fails after 20 s of real time.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
