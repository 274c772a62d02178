/*
 * Drives the documents, archives and APK pages of FileManagerMain as a user would, under
 * Robolectric. setUp writes a fixed tree under a temporary storage root, copies the build's own
 * package in as a real APK and hands the root to phone.Phone. open launches the main activity and
 * taps a home-page card. The helpers then tap rows, pick popup and app-bar items, sort, search and
 * answer the uncompress password dialog. Work done off the main thread is waited for through
 * await, and the APK tests also seed and count rows of ApksProvider's table.
 */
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
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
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
import android.widget.Toolbar;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DocZipApkPagesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private FileManagerMain main;
    private File apk;
    private phone.MediaProvider media;

    @Before
    public void setUp() throws Exception {
        // Every path given to write, zip and addApk is relative to this folder.
        root = tmp.newFolder("storage");
        write("Documents/notes.txt", "hello notes");
        write("Documents/report.pdf", "%PDF-1.4 report");
        write("Documents/sheet.xlsx", "sheet bytes here");
        write("Documents/letter.docx", "docx");
        write("Pictures/a.png", "png");
        // Each archive holds one entry with the given name, whose bytes are that name; locked.zip
        // is encrypted with the password pw.
        zip("Download/plain.zip", null, "a.txt");
        zip("Download/locked.zip", "pw", "b.txt");
        // old.rar is only four bytes, yet the archives page must list it.
        write("Download/old.rar", "Rar!");
        // the app's own linked package is a real APK that PackageManager parses
        apk = new File(root, "Download/app.apk");
        // The build must have made target/resources.ap_ relative to the working directory, or
        // setUp fails here.
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
        // The returned provider is kept so a test can scan the storage again.
        media = phone.Phone.install(root);
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the app's manifest requests, as read back from its own package
        // info.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    private File write(String path, String text) throws Exception {
        File f = new File(root, path);
        // Parent folders are made on demand; the listed sizes are these UTF-8 byte counts, so
        // hello notes shows as 11 B.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private void await(Callable<Boolean> done) throws Exception {
        // the APK scan parses a whole package: allow for a busy machine
        long end = System.currentTimeMillis() + 30000;
        // Each round checks the 30-second deadline, runs what is queued on the main looper so
        // posted results land, then sleeps 5 ms to let background threads move on.
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Starts the app as the launcher does and taps the home page's card for page (docs 5, zips 6, apks 7). */
    private CustomFragment open(int page) throws Exception {
        // A new main activity is built on each call and kept in main for the other helpers.
        main = Robolectric.buildActivity(FileManagerMain.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        RecyclerView cards = main.findViewById(R.id.recyclerView);
        // Adapter positions start at 0, so page 5's card is at position 4; its holder exists only
        // once the RecyclerView has bound it.
        await(() -> cards.findViewHolderForAdapterPosition(page - 1) != null);
        cards.findViewHolderForAdapterPosition(page - 1).itemView.findViewById(R.id.photo_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is looked up by page number after the tap has been processed.
        return (CustomFragment) main.mFragmentMap.get(page);
    }

    /** The texts of ids in each shown row of the page, in order. */
    private static List<String> rows(CustomFragment page, int... ids) {
        List<String> out = new ArrayList<>();
        // Only the list's current children are read, so rows scrolled out of view would be
        // missing; a row's texts are joined by single spaces, as in notes.txt 11 B.
        for (int i = 0; i < page.mCustView.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : ids) {
                row.append(row.length() > 0 ? " " : "").append(((TextView) page.mCustView.getChildAt(i).findViewById(id)).getText());
            }
            out.add(row.toString());
        }
        return out;
    }

    /** Taps the named row, or long-presses it (entering selection) and picks item in the "more" popup. */
    private void tap(CustomFragment page, String name, int item) {
        AbsListView list = page.mCustView;
        // The row's index in that order is also passed as the click position and id.
        int i = rows(page, R.id.name).indexOf(name);
        if (item == 0) {
            list.performItemClick(list.getChildAt(i), i, i);
        } else {
            // The long-click listener is called directly, which enters selection before the popup
            // is opened.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
            menu(item);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int item) {
        main.findViewById(R.id.more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem mi = popup.getMenu().findItem(item);
        // The item must be visible in the popup, or the test fails before the item is clicked.
        assertTrue(mi.isVisible());
        // The popup's own item listener is called, as a tap on the item would call it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(mi);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the app bar's menu. */
    private void option(int item) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the menu is rebuilt on the next frame
        MenuItem mi = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(item);
        assertTrue(mi.isVisible());
        // The toolbar's item is passed straight to onOptionsItemSelected.
        main.onOptionsItemSelected(mi);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sorts the page by the sort dialog's entry at, which must offer count entries. */
    private void sort(int count, int at) {
        option(R.id.sort);
        ListView items = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list_view_sort);
        // count is how many entries the sort dialog offers on this page; at is a zero-based row,
        // clicked with no view.
        assertEquals(count, items.getAdapter().getCount());
        items.performItemClick(null, at, at);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Searches the page for keywords as the search filter screen returns them. */
    private void search(String keywords) {
        option(R.id.search);
        Intent filter = shadowOf(main).getNextStartedActivity();
        assertEquals(FileSearchFilter.class.getName(), filter.getComponent().getClassName());
        // The filter screen is not run: its result, an ACTION_SEARCH intent with the keywords
        // extra, is delivered to main as though that screen had returned it.
        shadowOf(main).receiveResult(filter, Activity.RESULT_OK, new Intent(Intent.ACTION_SEARCH).putExtra("keywords", keywords));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the password into the uncompress dialog and confirms it. */

    private void password(String pw) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // First checks that the latest dialog is the uncompress dialog and not an error dialog
        // left from before.
        assertEquals(main.getString(R.string.fih_file_browser_uncompress_title), shadowOf(d).getTitle().toString());
        ((EditText) d.findViewById(R.id.uncompass_pw)).setText(pw);
        // Pressing OK starts the unpacking with the typed password.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sorts in place and returns the same list, for checks that don't depend on the page's order.
     */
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
            // Sources are written to the temporary folder's root, outside storage, so they are not
            // listed themselves.
            File src = new File(tmp.getRoot(), n);
            Files.write(src.toPath(), n.getBytes(StandardCharsets.UTF_8));
            files.add(src);
        }
        // zip4j creates the archive at f with the given parameters.
        new ZipFile(f).addFiles(files, p);
        return f;
    }

    private void addApk(String path, String name, long size, long modify) {
        ContentValues v = new ContentValues();
        // Stores the absolute path under root; no icon is given.
        v.put(ApksProvider.PATH, new File(root, path).getPath());
        v.put(ApksProvider.NAME, name);
        v.put(ApksProvider.SIZE, size);
        v.put(ApksProvider.MODIFY_DATE, modify);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ApksProvider.getContentUri(), v);
    }

    private int apkRows() {
        // try-with-resources closes the cursor once the rows are counted.
        try (Cursor c = main.getContentResolver().query(ApksProvider.getContentUri(), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void documentsPageSortsByTypeAndSearchesOnlyDocuments() throws Exception {
        CustomFragment page = open(5);
        // Four rows: the image, the archives and the APK are not documents.
        await(() -> page.mCustView.getChildCount() == 4);
        sort(4, 3);
        // Entry 3 of the four orders the rows pdf, xlsx, docx, txt.
        await(() -> rows(page, R.id.name).equals(Arrays.asList("report.pdf", "sheet.xlsx", "letter.docx", "notes.txt")));
        // old.rar holds an "r" too, but is no document
        search("r");
        // The search keeps that order, and only report.pdf and letter.docx contain an r.
        await(() -> rows(page, R.id.name).equals(Arrays.asList("report.pdf", "letter.docx")));
    }

    @Test
    public void documentsPageListsDocumentsAndOpensOne() throws Exception {
        CustomFragment page = open(5);
        await(() -> page.mCustView.getChildCount() == 4);
        // Row order isn't checked here; the sizes are the written bytes, for example docx gives 4
        // B and %PDF-1.4 report gives 15 B.
        assertEquals(Arrays.asList("letter.docx 4 B", "notes.txt 11 B", "report.pdf 15 B", "sheet.xlsx 16 B"), sorted(rows(page, R.id.name, R.id.size)));
        tap(page, "report.pdf", 0);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The view intent's Uri must map back to the file's canonical path.
        assertEquals(new File(root, "Documents/report.pdf").getCanonicalPath(), FileOperator.getPathFromUri(main, view.getData()));
        // the launcher keeps the three files opened last, also after the app's process was restarted
        tap(page, "letter.docx", 0);
        tap(page, "notes.txt", 0);
        // With the static instance cleared, the last open goes through a new AppShortCutManager;
        // of the four files opened, report.pdf, the first, must be the one left out.
        ReflectionHelpers.setStaticField(AppShortCutManager.class, "mInstance", null);
        tap(page, "sheet.xlsx", 0);
        List<String> recent = new ArrayList<String>();
        for (ShortcutInfo s : main.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            recent.add(s.getShortLabel().toString());
        }
        assertEquals(Arrays.asList("letter.docx", "notes.txt", "sheet.xlsx"), sorted(recent));
    }

    @Test
    public void zipsPageListsArchivesOpensAndUncompresses() throws Exception {
        CustomFragment page = open(6);
        await(() -> page.mCustView.getChildCount() == 3);
        // Three archives, the rar included; the sizes are those of the files written in setUp.
        assertEquals(Arrays.asList("locked.zip 146 B", "old.rar 4 B", "plain.zip 134 B"), sorted(rows(page, R.id.name, R.id.size)));
        // A plain tap opens the archive rather than unpacking it.
        tap(page, "plain.zip", 0);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals("application/zip", view.getType());
        // The zip VIEW intent must resolve to the app's own ZipActivity.
        assertEquals("com.melrolia.zip.ZipActivity", main.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Activity zip = Robolectric.buildActivity(ZipActivity.class, view).setup().get();
        ListView entries = zip.findViewById(R.id.list);
        // The archive is read in the background; its one entry must be a.txt.
        await(() -> entries.getChildCount() == 1);
        assertEquals("a.txt", ((TextView) entries.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // Unpacking writes into a folder beside the archive, named after it without its extension.
        tap(page, "plain.zip", R.id.uncompress);
        // the selection ends when the unpacking has finished, a moment after the file is there
        await(() -> new File(root, "Download/plain/a.txt").isFile() && page.isSelectedListEmpty());
        // an encrypted archive asks for its password; a wrong one gets the code's message
        tap(page, "locked.zip", R.id.uncompress);
        password("nope");
        // A wrong password gives an error dialog whose title is that message.
        await(() -> main.getString(R.string.fih_file_browser_uncompress_error_password).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Dismisses the error dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(new File(root, "Download/locked/b.txt").exists());
        // No new long press: the selection from the failed attempt is still active and is
        // uncompressed again.
        menu(R.id.uncompress);
        password("pw");
        await(() -> new File(root, "Download/locked/b.txt").isFile());
        // The entry's bytes are its own name, as zip wrote them.
        assertEquals("b.txt", new String(Files.readAllBytes(new File(root, "Download/locked/b.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void apksPageSortsAndSearchesTheScannedRows() throws Exception {
        // A second copy of the real APK, so both seeded rows point at existing files.
        Files.copy(apk.toPath(), new File(root, "Download/b.apk").toPath());
        media.scan(root);
        // rows the scan already made: it keeps them, as their files are there
        addApk("Download/app.apk", "Beta", 2, 1);
        // Beta has the larger size and Alpha the later date, while the page first lists them by
        // name as Alpha, Beta.
        addApk("Download/b.apk", "Alpha", 1, 2);
        CustomFragment page = open(7);
        await(() -> rows(page, R.id.name).equals(Arrays.asList("Alpha", "Beta")));
        // no sort by type here
        sort(3, 1);
        // Entry 1 of the three puts Beta ahead of Alpha.
        await(() -> rows(page, R.id.name).equals(Arrays.asList("Beta", "Alpha")));
        // sharing both sends the files the rows name
        tap(page, "Beta", R.id.select_all);
        // After the long press on Beta, select_all has taken in Alpha too.
        menu(R.id.share);
        // The started activity is a chooser whose EXTRA_INTENT holds the send intent, with one
        // stream Uri per row.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        List<String> sent = new ArrayList<>();
        for (Uri u : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            sent.add(new File(FileOperator.getPathFromUri(main, u)).getName());
        }
        assertEquals(Arrays.asList("app.apk", "b.apk"), sorted(sent));
        // Back leaves the selection before the search.
        main.onBackPressed();
        // Of the two names, only Alpha contains lph.
        search("lph");
        await(() -> rows(page, R.id.name).equals(Arrays.asList("Alpha")));
    }

    @Test
    public void apksPageScansListsInstallsAndDeletes() throws Exception {
        CustomFragment page = open(7);
        // the page's start runs the scan; the row holds the label and icon read from the archive
        await(() -> page.mCustView.getChildCount() == 1);
        // The progress bar is hidden once the scan has ended.
        assertEquals(View.INVISIBLE, page.getView().findViewById(R.id.prgbar).getVisibility());
        // The size column uses Formatter.formatFileSize of the copied file's length.
        assertEquals(Arrays.asList("File Manager " + Formatter.formatFileSize(main, apk.length())), rows(page, R.id.name, R.id.size));
        ImageView icon = page.mCustView.getChildAt(0).findViewById(R.id.icon);
        Bitmap launcher = BitmapFactory.decodeResource(main.getResources(), R.drawable.ic_launcher);
        // The icon arrives after the row, so await compares it pixel for pixel with the launcher
        // bitmap.
        await(() -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(launcher));
        tap(page, "File Manager", 0);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals(apk.getCanonicalPath(), FileOperator.getPathFromUri(main, view.getData()));
        tap(page, "File Manager", R.id.delete);
        // Confirms the delete dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The file, its provider row and its list row must all be gone.
        await(() -> !apk.exists() && apkRows() == 0 && page.mCustView.getChildCount() == 0);
    }

    @Test
    public void apksReceiverMarksRescanAndLocaleChangeRescansWhileProgressShows() throws Exception {
        FileManagerApp app = FileManagerApp.getApp();
        // gone.apk has no file under root, while Download/app.apk exists.
        addApk("gone.apk", "Gone", 0, 0);
        addApk("Download/app.apk", "Old", 0, 0);
        // while another scan runs, the page's own stands back and the progress stays up
        app.setRunningScanApk(true);
        CustomFragment page = open(7);
        View progress = page.getView().findViewById(R.id.prgbar);
        // Both seeded rows are listed, the missing file's too, since no scan has run yet.
        await(() -> page.mCustView.getChildCount() == 2);
        assertEquals(View.VISIBLE, progress.getVisibility());
        app.setRunningScanApk(false);
        // the home page's scan request marks a rescan, which drops the gone file's row and keeps the other
        app.setScanApkFlg(false);
        main.sendBroadcast(new Intent(Constants.APK_SCANER_BROADCAST_INTENT_START_SCAN));
        await(() -> progress.getVisibility() == View.INVISIBLE && rows(page, R.id.name).equals(Arrays.asList("Old")));
        // a locale change empties the table and scans again, reading the label anew
        main.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Old is replaced by the label read from the package, and isNeedScanApk is false once the
        // scan ends.
        await(() -> !app.isNeedScanApk() && rows(page, R.id.name, R.id.size).equals(
                Arrays.asList("File Manager " + Formatter.formatFileSize(main, apk.length()))));
    }
}
