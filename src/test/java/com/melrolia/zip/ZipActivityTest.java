package com.melrolia.zip;

import static com.melrolia.zip.ZipTestHelper.makeZip;
import static com.melrolia.zip.ZipTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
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

@RunWith(RobolectricTestRunner.class)
public class ZipActivityTest {
    private File mRoot;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mRoot = Environment.getExternalStorageDirectory();
        mRoot.mkdirs();
    }

    private ZipActivity open(Uri uri, String type) throws Exception {
        final ZipActivity a = Robolectric.buildActivity(ZipActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)).setup().get();
        waitFor(() -> list(a).getAdapter().getCount() > 0);
        return a;
    }

    private static ListView list(ZipActivity a) {
        return (ListView) a.findViewById(com.nbc.filemanager.R.id.list);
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
        File zip = makeZip(new File(mRoot, "t.zip"), null, "b.txt", "docs/x.txt", "docs/sub/y.txt", "a.txt");
        ZipActivity a = open(Uri.fromFile(zip), "application/zip");
        assertEquals("[docs, a.txt, b.txt]", names(a).toString());
    }

    private static void click(ZipActivity a, int position, String expected) throws Exception {
        list(a).performItemClick(null, position, position);
        waitFor(() -> expected.equals(names(a).toString()));
    }

    private static String tabs(ZipActivity a) {
        ViewGroup holder = (ViewGroup) a.findViewById(com.nbc.filemanager.R.id.unzip_file_tabs_holder);
        StringBuilder sb = new StringBuilder();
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
        ViewGroup holder = (ViewGroup) a.findViewById(com.nbc.filemanager.R.id.unzip_file_tabs_holder);
        holder.getChildAt(2).performClick();
        waitFor(() -> "[sub, x.txt]".equals(names(a).toString()));
        assertEquals("t.zip>docs>", tabs(a));
        a.onBackPressed();
        waitFor(() -> "[docs, b.txt]".equals(names(a).toString()));
        assertEquals("t.zip>", tabs(a));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** Another app's provider (mail, attachments, Bluetooth) that names its file mail.zip. */
    public static class SenderProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            c.addRow(new Object[] { "mail.zip" });
            return c;
        }

        @Override
        public String getType(Uri uri) {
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

    @Test
    public void opensZipFromMailAttachmentAndBluetoothThroughTheirCacheFolders() throws Exception {
        final File zip = makeZip(new File(mRoot, "t.zip"), null, "b.txt", "docs/x.txt");
        String[][] cases = { { "com.android.email.provider", "Email cache" },
                { "com.android.email.attachmentprovider", "Email attachment" },
                { "com.android.bluetooth.opp", "Bluetooth cache" } };
        for (String[] c : cases) {
            Robolectric.setupContentProvider(SenderProvider.class, c[0]);
            Uri uri = Uri.parse("content://" + c[0] + "/1");
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStreamSupplier(uri, () -> { try { return new FileInputStream(zip); }
                            catch (FileNotFoundException e) { throw new RuntimeException(e); } });
            ZipActivity a = open(uri, "application/zip");
            assertEquals("[docs, b.txt]", names(a).toString());
            assertTrue(c[1], new File(mRoot, ".com.nbc.filemanager/" + c[1] + "/mail.zip").isFile());
        }
    }
}
