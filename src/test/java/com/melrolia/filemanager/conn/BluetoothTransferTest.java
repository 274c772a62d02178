/*
 * Runs the app's Bluetooth send and receive screens against Robolectric's Bluetooth shadows, with
 * a helper thread playing the paired device at the far end of each shadow socket. setUp enables
 * the adapter and bonds one peer at MAC. Sender tests write files, build the sender, connect the
 * peer to the sender's listening socket and decode what it writes. Receiver tests start the
 * receiver through an NFC beam record and let the peer write files to the socket the receiver
 * connects with. Both sides use one framing: five-byte ASCII tags, an int length before each
 * variable part, and an OKAY: reply after each file. waitFor drives the main looper while the
 * threads work; the tests then check the toast, the full progress bar and the bytes at each end.
 */
package com.melrolia.filemanager.conn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolia.filemanager.R;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import phone.Phone;

/** Sending and receiving files over Bluetooth, and the NFC touch that starts a receiver; the shadows' socket is the other device. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTransferTest {
    // The receive folder is fixed when the Bluetooth classes load, so the tests share one storage folder.
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Address of the single bonded peer; it also goes into beam payloads and must come back as the
     * receiver's MAC_KEY extra.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * MIME type given to both the NFC intent and its record.
     */
    private static final String BEAM = "application/com.nbc.filemanager.beam";

    private Application app;
    private File root;
    private BluetoothDevice peer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Phone.install(folder.getRoot());
        // Canonical so the paths built from it match those the app and the media store report.
        root = folder.getRoot().getCanonicalFile();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        peer = adapter.getRemoteDevice(MAC);
        shadowOf(peer).setBondState(BluetoothDevice.BOND_BONDED);
        // The peer is marked bonded and is the adapter's only bonded device.
        shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
    }

    @Test
    public void sendsOneFileToPairedDevice() throws Exception {
        // 3000 random bytes; the peer must get the same bytes under the bare file name, and the
        // bar's max and progress must both reach 3000.
        byte[] data = write("DCIM/beach.png", 3000);
        Intent intent = new Intent(app, BtSingleFileSender.class)
                .putExtra(BtSingleFileSender.PATH, root + "/DCIM/beach.png")
                .putExtra(BtSingleFileSender.TYPE, "photo");
        BtSingleFileSender sender = Robolectric.buildActivity(BtSingleFileSender.class, intent).setup().get();
        // accepted reaches into mSendService, so the peer can only start once setup has created
        // it.
        Future<Map<String, byte[]>> received = peer(() -> receive(accepted(sender.mSendService)));
        waitFor(sender::isFinishing);
        assertEquals(app.getString(R.string.transfer_finish), ShadowToast.getTextOfLatestToast());
        assertProgress(sender, 3000);
        Map<String, byte[]> files = received.get(20, TimeUnit.SECONDS);
        assertEquals(Collections.singleton("beach.png"), files.keySet());
        assertArrayEquals(data, files.get("beach.png"));
    }

    @Test
    public void sendsSeveralFilesToPairedDevice() throws Exception {
        // 1500 + 2048 + 10 = 3558 bytes, the total the progress bar must reach; the paths travel
        // in the photo, music and files extras.
        byte[] photo = write("DCIM/a.png", 1500), song = write("Music/b.mp3", 2048), doc = write("Documents/c.txt", 10);
        Intent intent = new Intent(app, BtMultiFileSender.class)
                .putStringArrayListExtra("photo", new ArrayList<>(Arrays.asList(root + "/DCIM/a.png")))
                .putStringArrayListExtra("music", new ArrayList<>(Arrays.asList(root + "/Music/b.mp3")))
                .putStringArrayListExtra("files", new ArrayList<>(Arrays.asList(root + "/Documents/c.txt")));
        BtMultiFileSender sender = Robolectric.buildActivity(BtMultiFileSender.class, intent).setup().get();
        Future<Map<String, byte[]>> received = peer(() -> receive(accepted(ReflectionHelpers.getField(sender, "mSendService"))));
        waitFor(sender::isFinishing);
        assertEquals(app.getString(R.string.transfer_finish), ShadowToast.getTextOfLatestToast());
        Map<String, byte[]> files = received.get(20, TimeUnit.SECONDS);
        // The peer keeps insertion order, so this list checks the send order a.png, b.mp3, c.txt.
        assertEquals(Arrays.asList("a.png", "b.mp3", "c.txt"), new ArrayList<>(files.keySet()));
        assertArrayEquals(photo, files.get("a.png"));
        assertArrayEquals(song, files.get("b.mp3"));
        assertArrayEquals(doc, files.get("c.txt"));
        assertProgress(sender, 3558);
    }

    @Test
    public void ndefRecordStartsMatchingReceiver() {
        // A single# payload with the MAC starts BtSingleFileReceiver; a multi# payload with the
        // MAC and five more #-fields starts BtMultiFileReceiver; both pass the MAC under MAC_KEY.
        Intent single = touch("single#" + MAC);
        assertEquals(BtSingleFileReceiver.class.getName(), single.getComponent().getClassName());
        assertEquals(MAC, single.getStringExtra(BtSingleFileReceiver.MAC_KEY));
        Intent multi = touch("multi#" + MAC + "#2#1#0#3#Pixel");
        assertEquals(BtMultiFileReceiver.class.getName(), multi.getComponent().getClassName());
        assertEquals(MAC, multi.getStringExtra(BtSingleFileReceiver.MAC_KEY));
    }

    @Test
    public void unreadableRecordEndsWithoutReceiver() {
        // An unknown prefix, a multi record with too few fields, and one with a word where the
        // other tests put digits must each start nothing.
        for (String payload : new String[] { "beam", "multi#" + MAC + "#2", "multi#" + MAC + "#two#1#0#3#Pixel" }) {
            assertNull(payload, touch(payload));
        }
    }

    @Test
    public void receivesOneFile() throws Exception {
        // Built from the intent the beam touch started, so it carries the peer's MAC under
        // MAC_KEY.
        BtSingleFileReceiver receiver = Robolectric.buildActivity(BtSingleFileReceiver.class, touch("single#" + MAC))
                .setup().get();
        Map<String, byte[]> files = files("song.mp3", 2500);
        Future<?> sent = peer(() -> send(connecting(receiver.mReceiveService), "audio/mpeg", files));
        // Completion shows as the media store listing bluetooth/song.mp3 under the root at 2500
        // bytes, so the file must be saved there and indexed.
        waitFor(() -> indexed("bluetooth/song.mp3") == 2500);
        // The peer thread is joined afterwards, so an assertion failure inside it surfaces here
        // through the future.
        sent.get(20, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.transfer_finish), ShadowToast.getTextOfLatestToast());
        assertProgress(receiver, 2500);
        assertArrayEquals(files.get("song.mp3"), Files.readAllBytes(new File(root, "bluetooth/song.mp3").toPath()));
    }

    @Test
    public void receivesSeveralFiles() throws Exception {
        BtMultiFileReceiver receiver = Robolectric.buildActivity(BtMultiFileReceiver.class,
                touch("multi#" + MAC + "#1#0#0#1#Pixel")).setup().get();
        // Two files totalling 1400 bytes, sent with the type "file".
        Map<String, byte[]> files = files("pic.png", 1100, "notes.txt", 300);
        Future<?> sent = peer(() -> send(connecting(ReflectionHelpers.getField(receiver, "mReceiveService")), "file", files));
        waitFor(() -> indexed("bluetooth/pic.png") == 1100 && indexed("bluetooth/notes.txt") == 300);
        sent.get(20, TimeUnit.SECONDS);
        waitFor(() -> app.getString(R.string.transfer_finish).equals(ShadowToast.getTextOfLatestToast()));
        assertProgress(receiver, 1400);
        for (String name : files.keySet()) {
            assertArrayEquals(files.get(name), Files.readAllBytes(new File(root, "bluetooth/" + name).toPath()));
        }
    }

    /**
     * Max and progress must both equal the byte total and the label must read 100%, so a transfer
     * that stops short fails.
     */
    private void assertProgress(Activity screen, int max) {
        ProgressBar bar = screen.findViewById(R.id.transfering_progress);
        assertEquals(max, bar.getMax());
        assertEquals(max, bar.getProgress());
        assertEquals("100%", ((TextView) screen.findViewById(R.id.transfering_percent)).getText().toString());
    }

    /** Touches the phone with a beam record: the intent the receive screen started, or null when it started none. */
    private Intent touch(String payload) {
        // One MIME record of type BEAM carrying the payload in ASCII, delivered as
        // ACTION_NDEF_DISCOVERED.
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(BEAM).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new Parcelable[] { new NdefMessage(NdefRecord.createMime(BEAM, payload.getBytes(StandardCharsets.US_ASCII))) });
        NFCReceiveActivity nfc = Robolectric.buildActivity(NFCReceiveActivity.class, intent).setup().get();
        // NFCReceiveActivity must finish straight after the touch; the started intent is read from
        // the application shadow, which gives null when nothing was started.
        assertTrue(nfc.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    /** The paired device connects to the sender's listening socket; the sender's end of the connection. */
    private BluetoothSocket accepted(Object service) {
        // Reads the insecure accept thread's server socket by field name; deviceConnected makes
        // the peer connect and returns the socket the sender accepts.
        BluetoothServerSocket server = ReflectionHelpers.getField(
                ReflectionHelpers.getField(service, "mInsecureAcceptThread"), "mmServerSocket");
        return shadowOf(server).deviceConnected(peer);
    }

    /** The socket the receiver connects to the paired device with. */
    private static BluetoothSocket connecting(Object service) {
        // Reads mmSocket from mConnectThread by field name.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mConnectThread"), "mmSocket");
    }

    /**
     * Runs the device on its own thread, because the screens only progress while the test thread
     * drives the main looper; get rethrows any failure from the device.
     */
    private static <T> Future<T> peer(Callable<T> device) {
        FutureTask<T> task = new FutureTask<>(device);
        new Thread(task).start();
        return task;
    }

    /** The paired device receiving: reads the commands, confirms each file, returns the files by name. */
    private static Map<String, byte[]> receive(BluetoothSocket socket) throws IOException {
        // The sink holds what the app wrote and the feeder supplies what the app reads, so the
        // peer's in and out are the reverse of the app's.
        DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        DataOutputStream out = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
        Map<String, byte[]> files = new LinkedHashMap<>();
        // Each pass reads one five-byte tag; TOTA: is followed by a four-byte total that is
        // skipped, and DONE: ends the loop.
        for (String cmd; !(cmd = new String(read(in, 5))).equals("DONE:"); ) {
            if (cmd.equals("TOTA:")) {
                in.readInt();
                continue;
            }
            assertEquals("FILE:", cmd);
            // FILE: is followed by a length and the name, TYPE: by a length and a type that is
            // dropped, DATA: by a length and the content, then ENDF:; OKAY: is sent only after all
            // of these.
            String name = new String(read(in, in.readInt()));
            assertEquals("TYPE:", new String(read(in, 5)));
            read(in, in.readInt());
            assertEquals("DATA:", new String(read(in, 5)));
            files.put(name, read(in, in.readInt()));
            assertEquals("ENDF:", new String(read(in, 5)));
            out.write("OKAY:".getBytes());
            out.flush();
        }
        return files;
    }

    /** The paired device sending the files as the senders do, waiting for each confirmation. */
    private static Void send(BluetoothSocket socket, String type, Map<String, byte[]> files) throws IOException {
        DataOutputStream out = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
        DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        out.write("TOTA:".getBytes());
        // The total is the sum of all file lengths, e.g. 1100 + 300 = 1400 in
        // receivesSeveralFiles.
        out.writeInt(files.values().stream().mapToInt(b -> b.length).sum());
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            out.write("FILE:".getBytes());
            // The length comes from String.length() and the bytes from getBytes(); the two agree
            // only when each char encodes to one byte, as for every name and type used here.
            out.writeInt(file.getKey().length());
            out.write(file.getKey().getBytes());
            out.write("TYPE:".getBytes());
            out.writeInt(type.length());
            out.write(type.getBytes());
            out.write("DATA:".getBytes());
            out.writeInt(file.getValue().length);
            out.write(file.getValue());
            out.write("ENDF:".getBytes());
            out.flush();
            // Blocks until the app confirms each file before sending the next.
            assertEquals("OKAY:", new String(read(in, 5)));
        }
        out.write("DONE:".getBytes());
        out.flush();
        return null;
    }

    /**
     * readFully blocks until length bytes arrive and throws EOFException if the stream ends first.
     */
    private static byte[] read(DataInputStream in, int length) throws IOException {
        byte[] b = new byte[length];
        in.readFully(b);
        return b;
    }

    /**
     * Takes name and Integer size pairs, e.g. files("a", 10, "b", 20), keeping their order; an odd
     * count fails on the missing size.
     */
    private static Map<String, byte[]> files(Object... nameAndSize) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (int i = 0; i < nameAndSize.length; i += 2) {
            files.put((String) nameAndSize[i], random((Integer) nameAndSize[i + 1]));
        }
        return files;
    }

    private static byte[] random(int size) {
        byte[] b = new byte[size];
        // Seeded with the size, so equal sizes always give equal bytes.
        new Random(size).nextBytes(b);
        return b;
    }

    private byte[] write(String path, int size) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), random(size));
        // Returns the bytes read back from disk, so comparisons use what the sender will actually
        // read.
        return Files.readAllBytes(f.toPath());
    }

    /** The media store's size of the file under the storage folder, or -1 while it is not indexed. */
    private long indexed(String path) {
        // Matches the file's full path in the DATA column and reads its SIZE.
        try (Cursor c = app.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] { MediaStore.Files.FileColumns.SIZE }, MediaStore.Files.FileColumns.DATA + " = ?",
                new String[] { new File(root, path).getPath() }, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** Runs the main looper, giving the transfer threads time, until the condition holds; fails after 20 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 20 s deadline runs on nanoTime; each pass advances the main looper's clock by 50 ms,
        // running tasks due by then, and sleeps 10 ms to give the worker threads time.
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
