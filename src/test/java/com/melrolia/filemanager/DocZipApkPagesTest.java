package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.format.Formatter;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.AbsListView;
import android.widget.TextView;

import com.melrolia.filemanager.provider.ApksProvider;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.zip.ZipActivity;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = phone.Receivers.class)
public class DocZipApkPagesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private FileManagerMain main;
    private File apk;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("storage");
        write("Documents/notes.txt", "hello notes");
        write("Documents/report.pdf", "%PDF-1.4 report");
        write("Documents/sheet.xlsx", "sheet bytes here");
        write("Documents/letter.docx", "docx");
        write("Pictures/a.png", "png");
        zip("Download/plain.zip", null, "a.txt");
        zip("Download/locked.zip", "pw", "b.txt");
        write("Download/old.rar", "Rar!");
        // the app's own linked package is a real APK that PackageManager parses
        apk = new File(root, "Download/app.apk");
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
        phone.Phone.install(root);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    private File write(String path, String text) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private void await(Callable<Boolean> done) throws Exception {
        // the APK scan parses a whole package: allow for a busy machine
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Starts the app as the launcher does and taps the home page's card for page (docs 5, zips 6, apks 7). */
    private CustomFragment open(int page) throws Exception {
        main = Robolectric.buildActivity(FileManagerMain.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        RecyclerView cards = main.findViewById(R.id.recyclerView);
        await(() -> cards.findViewHolderForAdapterPosition(page - 1) != null);
        cards.findViewHolderForAdapterPosition(page - 1).itemView.findViewById(R.id.photo_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (CustomFragment) main.mFragmentMap.get(page);
    }

    /** Texts of the page's shown rows, each "name size". */
    private List<String> rows(CustomFragment page) {
        AbsListView list = page.mCustView;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.add(((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.size)).getText());
        }
        return out;
    }

    /** Taps the row whose name starts with name. */
    private void tap(CustomFragment page, String name) {
        AbsListView list = page.mCustView;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().startsWith(name)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row (entering selection) and picks item in the "more" popup. */
    private void select(CustomFragment page, String name, int item) {
        AbsListView list = page.mCustView;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().startsWith(name)) {
                list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        menu(item);
    }

    private void menu(int item) {
        main.findViewById(R.id.more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem mi = popup.getMenu().findItem(item);
        assertTrue(mi.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(mi);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void documentsPageListsDocumentsAndOpensOne() throws Exception {
        CustomFragment page = open(5);
        await(() -> page.mCustView.getChildCount() == 4);
        assertEquals(Arrays.asList("letter.docx 4 B", "notes.txt 11 B", "report.pdf 15 B", "sheet.xlsx 16 B"), sorted(rows(page)));
        tap(page, "report.pdf");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    /** Types the password into the uncompress dialog and confirms it. */
    private void password(String pw) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.fih_file_browser_uncompress_title), shadowOf(d).getTitle().toString());
        ((EditText) d.findViewById(R.id.uncompass_pw)).setText(pw);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> sorted(List<String> l) {
        Collections.sort(l);
        return l;
    }

    private File zip(String path, String password, String... names) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        ZipParameters p = new ZipParameters();
        if (password != null) {
            p.setEncryptFiles(true);
            p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            p.setPassword(password);
        }
        ArrayList<File> files = new ArrayList<>();
        for (String n : names) {
            File src = new File(tmp.getRoot(), n);
            Files.write(src.toPath(), n.getBytes(StandardCharsets.UTF_8));
            files.add(src);
        }
        new ZipFile(f).addFiles(files, p);
        return f;
    }

    @Test
    public void zipsPageListsArchivesOpensAndUncompresses() throws Exception {
        CustomFragment page = open(6);
        await(() -> page.mCustView.getChildCount() == 3);
        assertEquals(Arrays.asList("locked.zip 146 B", "old.rar 4 B", "plain.zip 134 B"), sorted(rows(page)));
        tap(page, "plain.zip");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals("application/zip", view.getType());
        assertEquals("com.melrolia.zip.ZipActivity", main.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Activity zip = Robolectric.buildActivity(ZipActivity.class, view).setup().get();
        ListView entries = zip.findViewById(R.id.list);
        await(() -> entries.getChildCount() == 1);
        assertEquals("a.txt", ((TextView) entries.getChildAt(0).findViewById(R.id.name)).getText().toString());
        select(page, "plain.zip", R.id.uncompress);
        await(() -> new File(root, "Download/plain/a.txt").isFile());
        // an encrypted archive asks for its password; a wrong one gets the code's message
        select(page, "locked.zip", R.id.uncompress);
        password("nope");
        await(() -> main.getString(R.string.fih_file_browser_uncompress_error_password).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(new File(root, "Download/locked/b.txt").exists());
        menu(R.id.uncompress);
        password("pw");
        await(() -> new File(root, "Download/locked/b.txt").isFile());
        assertEquals("b.txt", new String(Files.readAllBytes(new File(root, "Download/locked/b.txt").toPath()), StandardCharsets.UTF_8));
    }

    private int apkRows() {
        try (Cursor c = main.getContentResolver().query(ApksProvider.getContentUri(), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void apksPageScansListsInstallsAndDeletes() throws Exception {
        CustomFragment page = open(7);
        // the page's start runs the scan; the row holds the label and icon read from the archive
        await(() -> page.mCustView.getChildCount() == 1);
        assertEquals(View.INVISIBLE, page.getView().findViewById(R.id.prgbar).getVisibility());
        assertEquals(Arrays.asList("File Manager " + Formatter.formatFileSize(main, apk.length())), rows(page));
        ImageView icon = page.mCustView.getChildAt(0).findViewById(R.id.icon);
        Bitmap launcher = BitmapFactory.decodeResource(main.getResources(), R.drawable.ic_launcher);
        await(() -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(launcher));
        tap(page, "File Manager");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals(apk.getCanonicalPath(), FileOperator.getPathFromUri(main, view.getData()));
        select(page, "File Manager", R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !apk.exists() && apkRows() == 0 && page.mCustView.getChildCount() == 0);
    }

    @Test
    public void apksReceiverMarksRescanAndLocaleChangeRescansWhileProgressShows() throws Exception {
        FileManagerApp app = FileManagerApp.getApp();
        ContentValues gone = new ContentValues();
        gone.put(ApksProvider.PATH, new File(root, "gone.apk").getPath());
        gone.put(ApksProvider.NAME, "Gone");
        assertEquals("content://com.melrolia.filemanager/apk/1",
                app.getContentResolver().insert(ApksProvider.getContentUri(), gone).toString());
        // while another scan runs, the page's own stands back and the progress stays up
        app.setRunningScanApk(true);
        CustomFragment page = open(7);
        View progress = page.getView().findViewById(R.id.prgbar);
        await(() -> page.mCustView.getChildCount() == 1);
        assertEquals(View.VISIBLE, progress.getVisibility());
        app.setRunningScanApk(false);
        // the home page's scan request only marks a rescan
        app.setScanApkFlg(false);
        main.sendBroadcast(new Intent(Constants.APK_SCANER_BROADCAST_INTENT_START_SCAN));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isNeedScanApk());
        assertEquals(1, apkRows());
        // a locale change empties the table and scans again
        main.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        await(() -> progress.getVisibility() == View.INVISIBLE);
        assertEquals(Arrays.asList("File Manager " + Formatter.formatFileSize(main, apk.length())), rows(page));
        assertFalse(app.isNeedScanApk());
    }
}
