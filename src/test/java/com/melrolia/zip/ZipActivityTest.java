/*
 * Drives the archive viewer over zip and rar files written to the external storage directory.
 * Tests cover listing, folder navigation with back and the path tabs, recreation and preview in an
 * outside viewer. They also cover selection, extraction with its progress dialog, cancel and
 * passwords, deletion inside the archive, and damaged input. Archives handed over as content URIs
 * by mail or Bluetooth providers are covered too. Private helpers read the list's ZipTag names,
 * the tab labels and the row check boxes, and drive long clicks, the more popup and the extract
 * confirmation. Most results arrive after further work, so assertions go through waitFor or
 * waitForToast.
 */
package com.melrolia.zip;

import static com.melrolia.zip.ZipTestHelper.makeZip;
import static com.melrolia.zip.ZipTestHelper.read;
import static com.melrolia.zip.ZipTestHelper.waitFor;
import static com.melrolia.zip.ZipTestHelper.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.CustProgressDialog;
import com.nbc.filemanager.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZipActivityTest {
    private File mRoot;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Archives and their extraction folders sit at this root; for example, t.zip extracts into
        // t, then into "t 1" once t exists.
        mRoot = Environment.getExternalStorageDirectory();
        mRoot.mkdirs();
    }

    private ZipActivity open(Uri uri, String type) throws Exception {
        final ZipActivity a = Robolectric.buildActivity(ZipActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)).setup().get();
        // Rows appear only after the archive has been read, so open waits for at least one. A
        // damaged archive never gets there, which is why that test builds the activity itself.
        waitFor(() -> list(a).getAdapter().getCount() > 0);
        return a;
    }

    private static ListView list(ZipActivity a) {
        return (ListView) a.findViewById(R.id.list);
    }

    private static List<String> names(ZipActivity a) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list(a).getAdapter().getCount(); i++) {
            names.add(((ZipTag) list(a).getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void opensZipFromFileListsRootFoldersFirst() throws Exception {
        // b.txt was added first, yet the root must list the docs folder first and then the files
        // by name. Nested entries show only inside docs.
        File zip = makeZip(new File(mRoot, "t.zip"), null, "b.txt", "docs/x.txt", "docs/sub/y.txt", "a.txt");
        ZipActivity a = open(Uri.fromFile(zip), "application/zip");
        assertEquals("[docs, a.txt, b.txt]", names(a).toString());
    }

    private static void shows(ZipActivity a, String expected) throws Exception {
        // Polls until the list's names, joined as a list string such as "[sub, x.txt]", equal
        // expected.
        waitFor(() -> expected.equals(names(a).toString()));
    }

    private static void click(ZipActivity a, int position, String expected) throws Exception {
        list(a).performItemClick(null, position, position);
        shows(a, expected);
    }

    private static String tabs(ZipActivity a) {
        ViewGroup holder = (ViewGroup) a.findViewById(R.id.unzip_file_tabs_holder);
        StringBuilder sb = new StringBuilder();
        // Only even children are read as labels, with the odd children between them skipped. The
        // path t.zip>docs>sub> comes from children 0, 2 and 4.
        for (int i = 0; i < holder.getChildCount(); i += 2) {
            sb.append(((TextView) holder.getChildAt(i)).getText()).append('>');
        }
        return sb.toString();
    }

    @Test
    public void opensFoldersAndGoesBackWithBackAndTabs() throws Exception {
        File zip = makeZip(new File(mRoot, "t.zip"), null, "b.txt", "docs/x.txt", "docs/sub/y.txt");
        final ZipActivity a = open(Uri.fromFile(zip), "application/zip");
        click(a, 0, "[sub, x.txt]");
        click(a, 0, "[y.txt]");
        assertEquals("t.zip>docs>sub>", tabs(a));
        ViewGroup holder = (ViewGroup) a.findViewById(R.id.unzip_file_tabs_holder);
        // Child 2 is the docs tab, so clicking it drops the sub level and lists docs again.
        holder.getChildAt(2).performClick();
        shows(a, "[sub, x.txt]");
        assertEquals("t.zip>docs>", tabs(a));
        a.onBackPressed();
        shows(a, "[docs, b.txt]");
        assertEquals("t.zip>", tabs(a));
        a.onBackPressed();
        // Back at the archive's root finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void rebuiltInAFolderListsThatFolder() throws Exception {
        File zip = makeZip(new File(mRoot, "t.zip"), null, "b.txt", "docs/x.txt", "docs/sub/y.txt");
        ActivityController<ZipActivity> c = Robolectric.buildActivity(ZipActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(zip), "application/zip")).setup();
        shows(c.get(), "[docs, b.txt]");
        click(c.get(), 0, "[sub, x.txt]");
        // as after a turn of the phone
        c.recreate();
        shows(c.get(), "[sub, x.txt]");
        assertEquals("t.zip>docs>", tabs(c.get()));
    }

    @Test
    public void previewExtractsTheEntryToTheTempFolderAndViewsIt() throws Exception {
        // Mapping txt to text/plain and registering a viewer for ACTION_VIEW of text/plain gives
        // the preview an activity to resolve to.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        File zip = makeZip(new File(mRoot, "t.zip"), null, "b.txt", "docs/x.txt");
        final ZipActivity a = open(Uri.fromFile(zip), "application/zip");
        // Row 1 is b.txt, after the docs folder. The read below shows that the entry was extracted
        // under ZipHelper.FileManager_Temp_Dir with its text intact.
        list(a).performItemClick(null, 1, 1);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("b.txt", read(new File(ZipHelper.FileManager_Temp_Dir, "b.txt")));
    }

    private static String checked(ZipActivity a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list(a).getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with a null convertView, so its check box
            // shows the adapter's current selection.
            View row = list(a).getAdapter().getView(i, null, list(a));
            sb.append(((CheckBox) row.findViewById(R.id.unzip_file_check_icon)).isChecked() ? 'x' : '-');
        }
        return sb.toString();
    }

    private static void longClick(ZipActivity a, int position) {
        // The listener is called directly, as a long press would, which starts selection with that
        // row checked.
        list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, position, position);
    }

    private static void popup(ZipActivity a, int item) {
        a.findViewById(R.id.more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item must be visible in the popup before its click is sent.
        assertTrue(menu.getMenu().findItem(item).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /** Extracts the checked rows through the bottom menu and its confirmation. */
    private static void extract(ZipActivity a) {
        a.findViewById(R.id.unzip_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void selectsAllAndUnselects() throws Exception {
        File zip = makeZip(new File(mRoot, "t.zip"), null, "b.txt", "docs/x.txt", "a.txt");
        ZipActivity a = open(Uri.fromFile(zip), "application/zip");
        // Rows are docs, a.txt, b.txt, so the long click on row 1 checks only a.txt. Select all
        // then checks all three and the counter reads 3.
        longClick(a, 1);
        assertEquals("-x-", checked(a));
        popup(a, R.id.select_all);
        assertEquals("xxx", checked(a));
        assertEquals("3", ((TextView) a.findViewById(R.id.select_count)).getText().toString());
        popup(a, R.id.unselect_all);
        assertEquals("---", checked(a));
    }

    @Test
    public void extractsSelectedEntriesThenAllToNumberedFolders() throws Exception {
        File zip = makeZip(new File(mRoot, "t.zip"), null, "b.txt", "docs/x.txt", "docs/sub/y.txt");
        final ZipActivity a = open(Uri.fromFile(zip), "application/zip");
        // Only docs is checked, so extraction must write t/docs/sub/y.txt and leave b.txt out.
        // Afterwards the selection is cleared and the progress dialog is closed.
        longClick(a, 0);
        extract(a);
        waitForToast("Extraction finished");
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("docs/sub/y.txt", read(new File(mRoot, "t/docs/sub/y.txt")));
        assertFalse(new File(mRoot, "t/b.txt").exists());
        assertEquals("--", checked(a));
        // Clearing the toasts makes the second waitForToast wait for a new "Extraction finished".
        ShadowToast.reset();
        longClick(a, 0);
        popup(a, R.id.select_all);
        extract(a);
        waitForToast("Extraction finished");
        // t already exists from the first run, so the full extraction goes into "t 1".
        assertEquals("b.txt", read(new File(mRoot, "t 1/b.txt")));
        assertEquals("docs/x.txt", read(new File(mRoot, "t 1/docs/x.txt")));
    }

    @Test
    public void cancelStopsExtractionAndRemovesTheFolder() throws Exception {
        // Forty entries give the extraction enough work for the progress dialog to be caught while
        // it is still showing.
        String[] many = new String[40];
        for (int i = 0; i < many.length; i++) {
            many[i] = "f" + i + ".txt";
        }
        File zip = makeZip(new File(mRoot, "t.zip"), null, many);
        final ZipActivity a = open(Uri.fromFile(zip), "application/zip");
        longClick(a, 0);
        popup(a, R.id.select_all);
        extract(a);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustProgressDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After cancel, the dialog must close and the partly written t folder must be removed,
        // with no toast at all.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && !new File(mRoot, "t").exists());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Types the password into the dialog the viewer shows and confirms it. */
    private static void password(String pw) throws Exception {
        // The prompt is recognised by its uncompass_pw field, because other alert dialogs may be
        // the latest one at that moment.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.uncompass_pw) != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.uncompass_pw)).setText(pw);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void passwordZipAsksForThePasswordAndRejectsAWrongOne() throws Exception {
        File zip = makeZip(new File(mRoot, "p.zip"), "secret", "b.txt", "docs/x.txt");
        final ZipActivity a = open(Uri.fromFile(zip), "application/zip");
        longClick(a, 0);
        popup(a, R.id.select_all);
        extract(a);
        password("wrong");
        // A wrong password shows a dialog titled "Wrong password" and writes nothing into p.
        // Confirming that dialog leads to a new prompt, which takes the right password.
        waitFor(() -> "Wrong password".equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertFalse(new File(mRoot, "p").exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        password("secret");
        waitForToast("Extraction finished");
        assertEquals("docs/x.txt", read(new File(mRoot, "p/docs/x.txt")));
    }

    @Test
    public void deletesSelectedEntriesFromTheZip() throws Exception {
        File zip = makeZip(new File(mRoot, "t.zip"), null, "b.txt", "docs/x.txt", "docs/sub/y.txt", "a.txt");
        final ZipActivity a = open(Uri.fromFile(zip), "application/zip");
        longClick(a, 0);
        // While selecting, a tap on row 2 checks b.txt too. Deleting docs and b.txt leaves only
        // a.txt.
        list(a).performItemClick(null, 2, 2);
        a.findViewById(R.id.delete_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shows(a, "[a.txt]");
        // Reading the file again through ZipVfs shows that the deletion was written into the
        // archive itself, not only removed from the list.
        List<ZipTag> left = new ZipVfs(zip).listRoot();
        assertEquals(1, left.size());
        assertEquals("a.txt", left.get(0).getName());
    }

    /**
     * sample.rar (RAR 2.9, stored): a.txt "hello rar\n", folder docs, docs\b.txt "bee\n". With
     * encrypted, a.txt's header says encrypted and its data is scrambled as a cipher would.
     */
    private File rar(boolean encrypted) throws Exception {
        byte[] b = Files.readAllBytes(new File(getClass().getResource("sample.rar").toURI()).toPath());
        if (encrypted) {
            b[23] |= 4;
            for (int i = 57; i < 67; i++) {
                b[i] ^= 0x5a;
            }
        }
        // Naming the copy r.rar makes extraction write into r at the storage root.
        File f = new File(mRoot, "r.rar");
        Files.write(f.toPath(), b);
        return f;
    }

    @Test
    public void opensRarListsAndExtractsIt() throws Exception {
        final ZipActivity a = open(Uri.fromFile(rar(false)), "application/x-rar-compressed");
        assertEquals("[docs, a.txt]", names(a).toString());
        // A rar folder opens like a zip folder, and back returns to its root.
        click(a, 0, "[b.txt]");
        a.onBackPressed();
        shows(a, "[docs, a.txt]");
        longClick(a, 0);
        popup(a, R.id.select_all);
        extract(a);
        waitForToast("Extraction finished");
        assertEquals("hello rar\n", read(new File(mRoot, "r/a.txt")));
        assertEquals("bee\n", read(new File(mRoot, "r/docs/b.txt")));
    }

    @Test
    public void encryptedRarGivesItsMessage() throws Exception {
        ZipActivity a = open(Uri.fromFile(rar(true)), "application/x-rar-compressed");
        // Row 1 is a.txt, the entry whose header is marked as encrypted, so extracting it must end
        // in that toast.
        longClick(a, 1);
        extract(a);
        waitForToast("Encrypted RAR files are not supported");
    }

    @Test
    public void damagedZipOpensToTheEmptyText() throws Exception {
        File zip = new File(mRoot, "t.zip");
        Files.write(zip.toPath(), "not an archive".getBytes("UTF-8"));
        final ZipActivity a = Robolectric.buildActivity(ZipActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(zip), "application/zip")).setup().get();
        final TextView empty = (TextView) a.findViewById(R.id.zip_empty_filelist);
        // The damaged file never lists a row, so the test waits for the empty text to become
        // visible instead of calling open.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No compressed files", empty.getText().toString());
    }

    /** Another app's provider (mail, attachments, Bluetooth) that names a file by its URI's last segment. */
    public static class SenderProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            c.addRow(new Object[] { uri.getLastPathSegment() });
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Reports application/zip for any URI.
            return "application/zip";
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** Opens zip as the sender's content URI, the way a mail or Bluetooth app hands it over. */
    private ZipActivity openSent(String authority, final File zip) throws Exception {
        // the app's hidden folder is fixed at class load, under the storage of the sandbox's first test
        new File(Constants.FILEMANAGER_HIDEN_PATH).getParentFile().mkdirs();
        // Registers the provider under the given authority so the viewer can query the display
        // name for the content URI.
        Robolectric.setupContentProvider(SenderProvider.class, authority);
        Uri uri = Uri.parse("content://" + authority + "/" + zip.getName());
        // The shadow resolver serves the archive's bytes for that URI, with a new FileInputStream
        // for each open.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(zip);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        });
        return open(uri, "application/zip");
    }

    @Test
    public void opensZipFromMailAttachmentAndBluetoothThroughTheirCacheFolders() throws Exception {
        File zip = makeZip(new File(mRoot, "t.zip"), null, "b.txt", "docs/x.txt");
        String[][] cases = { { "com.android.email.provider", "Email cache" },
                { "com.android.email.attachmentprovider", "Email attachment" },
                { "com.android.bluetooth.opp", "Bluetooth cache" } };
        // Each sender's authority must lead to its own cache folder under the hidden path: Email
        // cache, Email attachment and Bluetooth cache.
        for (String[] c : cases) {
            ZipActivity a = openSent(c[0], zip);
            assertEquals("[docs, b.txt]", names(a).toString());
            assertTrue(c[1], new File(Constants.FILEMANAGER_HIDEN_PATH, c[1] + "/t.zip").isFile());
            // Deleting b.txt must also work for an archive opened through a content URI.
            longClick(a, 1);
            a.findViewById(R.id.delete_layout).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shows(a, "[docs]");
        }
    }

    @Test
    public void aCopyFromMailThatBreaksOffLeavesNoCachedArchive() throws Exception {
        final byte[] zip = Files.readAllBytes(makeZip(new File(mRoot, "cut.zip"), null, "b.txt").toPath());
        new File(Constants.FILEMANAGER_HIDEN_PATH).getParentFile().mkdirs();
        Robolectric.setupContentProvider(SenderProvider.class, "com.android.email.provider");
        Uri uri = Uri.parse("content://com.android.email.provider/cut.zip");
        // The stream gives the first half of the zip and then throws an IOException, like a
        // transfer that breaks off.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                () -> new SequenceInputStream(new ByteArrayInputStream(zip, 0, zip.length / 2), new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("connection lost");
                    }
                }));
        Robolectric.buildActivity(ZipActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/zip"))
                .setup();
        // The test waits for the copy's dialog to close; the half-copied archive must then be gone
        // from Email cache.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(Constants.FILEMANAGER_HIDEN_PATH, "Email cache/cut.zip").exists());
    }

    @Test
    public void passwordZipFromMailAsksForThePassword() throws Exception {
        ZipActivity a = openSent("com.android.email.provider", makeZip(new File(mRoot, "p.zip"), "secret", "b.txt"));
        longClick(a, 0);
        extract(a);
        password("secret");
        waitForToast("Extraction finished");
        // An archive opened from mail extracts beside its cached copy, into Email cache/p.
        assertEquals("b.txt", read(new File(Constants.FILEMANAGER_HIDEN_PATH, "Email cache/p/b.txt")));
    }
}
