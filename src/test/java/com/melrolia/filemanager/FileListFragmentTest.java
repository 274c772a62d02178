/*
 * Robolectric tests that do each file-list job from launch, as a person would: browsing, sorting,
 * selecting, creating, renaming, deleting, copying, moving, sharing, zipping, pinning shortcuts,
 * and the favorites, Download and Bluetooth pages. setUp wipes and refills the storage folder that
 * is the parent of Constants.DOWNLOAD_DIRECTORY. start installs it as phone storage, with any
 * extra folders as SD cards, and launches FileManagerMain; tearDown destroys that activity again.
 * Helpers tap rows and menus, fill dialogs and play the SelectPathActivity round trip. Every check
 * waits on the current page's adapter names and FileListFragment.getCurrentPath().
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toolbar;

import com.melrolia.filemanager.selectpath.SelectPathActivity;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.CustProgressDialog;
import com.melrolia.filemanager.util.FihFile;

import net.lingala.zip4j.core.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.xmlpull.v1.XmlPullParser;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class FileListFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    /**
     * Kept so tearDown can destroy the activity, and so shortcut intents can be delivered through
     * newIntent.
     */
    private ActivityController<FileManagerMain> controller;
    private FileManagerMain main;
    /**
     * The name and time of the last tap, read by pace to space out repeated taps on the same row.
     */
    private String lastTap;
    private long lastTapAt;

    @Before
    public void setUp() throws Exception {
        // The app keeps the Download and Bluetooth folders it read at class load, as a phone's storage never
        // moves: the storage is their parent, a temporary folder of Robolectric or of an earlier test.
        root = new File(Constants.DOWNLOAD_DIRECTORY).getParentFile();
        // The wipe below is only allowed under the JVM's temporary directory.
        assertTrue(root.getPath(), root.getPath().startsWith(System.getProperty("java.io.tmpdir")));
        // deleteAll also removes root itself; the writes that follow recreate it through mkdirs.
        deleteAll(root);
        write("DCIM/Camera/a.jpg", "jpeg");
        write("Documents/notes.txt", "Shopping: milk.");
        write("Download/archive.zip", "zip");
        write("Bluetooth/received.txt", "sent");
        // A dot file, listed only after the show_hide popup item is used.
        write(".hidden.txt", "hidden");
    }

    @After
    public void tearDown() {
        // the pages' receivers live in the process-wide LocalBroadcastManager until they are destroyed
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Deletes depth-first. listFiles returns null for a plain file, which ends the recursion.
     */
    private static void deleteAll(File f) {
        File[] kids = f.listFiles();
        for (int i = 0; kids != null && i < kids.length; i++) {
            deleteAll(kids[i]);
        }
        f.delete();
    }

    private File write(String path, String text) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private void start(File... sdcard) throws Exception {
        // Root goes first, so it is the phone storage and spinner index 0; each SD folder follows
        // in the order given.
        File[] folders = new File[sdcard.length + 1];
        folders[0] = root;
        System.arraycopy(sdcard, 0, folders, 1, sdcard.length);
        Phone.install(folders);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(FileManagerMain.class, launch).setup();
        main = controller.get();
        idle();
    }

    /** A person's pace: the page drops a second tap on the same row within 500 ms. */
    private void pace(String name) throws InterruptedException {
        // For example, tapping "DCIM" 100 ms after the last tap on "DCIM" sleeps 450 ms. The 550
        // keeps 50 ms of margin over the page's 500 ms limit. A tap on a different name never
        // waits.
        long wait = lastTapAt + 550 - System.currentTimeMillis();
        if (name.equals(lastTap) && wait > 0) {
            Thread.sleep(wait);
        }
        lastTap = name;
        lastTapAt = System.currentTimeMillis();
    }

    private static void idle() {
        // Runs only the messages already due; it does not move the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds or 20 s have passed; says whether it holds. */
    private static boolean await(Callable<Boolean> done) throws Exception {
        // The deadline is 20 s of real time, while each round also advances the looper by 50 ms.
        // The final call returns the condition's own result, so callers can assert on it.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        return done.call();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View got = find(((ViewGroup) v).getChildAt(i), text);
            if (got != null) {
                return got;
            }
        }
        return null;
    }

    /** Taps the view showing text, or its nearest clickable parent. */
    private void tap(View in, String text) throws Exception {
        // Waits for the text to appear, then climbs to the first ancestor that has a click
        // listener, because the label itself usually has none.
        assertTrue(await(() -> find(in, text) != null));
        View v = find(in, text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    private FileListFragment page() {
        // Subclasses such as the favorites, Download and Bluetooth pages also pass this cast.
        return (FileListFragment) main.getCurrentFragment();
    }

    private List<String> names() {
        return names(page().getAdapter());
    }

    /** Waits until the page lists the folder with those names. */
    private void shows(String path, String... expected) throws Exception {
        File dir = new File(root, path);
        // Waits until both the path and the listed names match, then asserts them, so a timeout
        // fails with the actual values in the message.
        await(() -> page() != null && dir.getPath().equals(FileListFragment.getCurrentPath())
                && names().equals(Arrays.asList(expected)));
        assertEquals(dir.getPath(), FileListFragment.getCurrentPath());
        assertEquals(Arrays.asList(expected), names());
    }

    private void openStorage(File... sdcard) throws Exception {
        start(sdcard);
        // the storage cards sit below the categories: scroll down to them, as a person would
        RecyclerView cards = (RecyclerView) main.findViewById(R.id.recyclerView);
        // Scrolling to the last card lays out the storage cards, so the "Phone storage" card is
        // shown and can be found.
        cards.scrollToPosition(cards.getAdapter().getItemCount() - 1);
        tap(main.mFragmentMap.get(0).getView(), "Phone storage");
        assertTrue(await(() -> page() != null && names().contains("DCIM")));
    }

    /** Taps the row of the current list that shows name. */
    private void click(String name) throws InterruptedException {
        pace(name);
        AbsListView list = page().getMyView();
        // The index in names() is used as the list position. This holds because names() reads the
        // same adapter, and footers come after the items.
        int pos = names().indexOf(name);
        assertTrue(name + " in " + names(), pos >= 0);
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        idle();
    }

    /** Taps an action of the activity's options menu. */
    private void menu(int id) {
        // Idles first, so the toolbar menu has caught up with the latest selection change, then
        // insists the item is visible and enabled before pressing it.
        idle();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        MenuItem item = menu.findItem(id);
        assertTrue(item.isVisible() && item.isEnabled());
        menu.performIdentifierAction(id, 0);
        idle();
    }

    /** Taps the "more" button and then an item of its popup. */
    private void popup(int id) {
        main.findViewById(R.id.more).performClick();
        // The popup's click listener is called directly with the item, just as a tap on that popup
        // row would.
        MenuItem item = main.getPopup().getMenu().findItem(id);
        assertTrue(item.isVisible() && item.isEnabled());
        shadowOf(main.getPopup()).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
    }

    /** Taps row of the list view of the latest dialog. */
    private void choose(int list, int row) {
        ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(list);
        // populateItems lays out the dialog's rows, so getChildAt returns the row to press.
        shadowOf(rows).populateItems();
        rows.performItemClick(rows.getChildAt(row), row, row);
        idle();
    }

    /**
     * Rows, as the tests use them: 0 name, 1 size largest first, 2 date newest first, 3 type by
     * extension.
     */
    private void sortBy(int row) {
        menu(R.id.sort);
        choose(R.id.list_view_sort, row);
    }

    /** Long-presses the row of the current list that shows name. */
    private void select(String name) throws InterruptedException {
        pace(name);
        AbsListView list = page().getMyView();
        int pos = names().indexOf(name);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        idle();
    }

    private AlertDialog dialog() {
        // Idles first, so the dialog that the last action opens is already the latest one.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types name into the name field of the latest dialog and presses its OK button if it is enabled. */
    private boolean typeName(String name) {
        // Returns whether OK is enabled after the attempt. A refused name leaves OK disabled and
        // unpressed, so false means it was refused.
        AlertDialog dlg = dialog();
        ((EditText) dlg.findViewById(R.id.folder_name)).setText(name);
        Button ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        if (ok.isEnabled()) {
            ok.performClick();
            idle();
        }
        return ok.isEnabled();
    }

    private String title() {
        return main.getActionBar().getTitle().toString();
    }

    private static List<String> names(ListAdapter a) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // Every item is cast to FihFile, so this fits only adapters with no footer or header
            // items.
            names.add(((FihFile) a.getItem(i)).mName);
        }
        return names;
    }

    /** Opens folder path (under root) in the SelectPathActivity the page started, taps OK and hands its result back. */
    private void pickTarget(String path) throws Exception {
        // The page asks for a folder with the DOWNLOAD_LOCATION action. The test builds
        // SelectPathActivity itself from that intent, since Robolectric does not start it.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.melrolia.filemanager.DOWNLOAD_LOCATION", asked.intent.getAction());
        ActivityController<SelectPathActivity> picker = Robolectric.buildActivity(SelectPathActivity.class,
                new Intent(asked.intent).setClass(main, SelectPathActivity.class)).setup();
        final ListView list = (ListView) picker.get().findViewById(R.id.selectfile_list_view);
        // Walks the path one segment at a time, waiting for each segment to be listed before
        // tapping it. An empty path stays at the storage top.
        for (final String name : path.isEmpty() ? new String[0] : path.split("/")) {
            assertTrue(name, await(() -> names(list.getAdapter()).contains(name)));
            int pos = names(list.getAdapter()).indexOf(name);
            list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
            idle();
        }
        // Waits until the picker lists as many entries as FileShowFilter accepts in the target, so
        // OK is pressed on the loaded target folder and not on its parent.
        final File[] shown = new File(root, path).listFiles(new FileListFragment.FileShowFilter());
        assertTrue(await(() -> list.getAdapter() != null && list.getAdapter().getCount() == shown.length));
        picker.get().findViewById(R.id.selectfile_ok).performClick();
        idle();
        assertTrue(picker.get().isFinishing());
        // The result goes back to main as the system would deliver it; the picker is then
        // destroyed so its receivers do not outlive it.
        shadowOf(main).receiveResult(asked.intent, shadowOf(picker.get()).getResultCode(),
                shadowOf(picker.get()).getResultIntent());
        picker.pause().stop().destroy();
        idle();
    }

    /** Picks row choice of the name-clash dialog. */
    private void clash(int choice) throws Exception {
        // Rows, as the tests use them: 0 keep both, 1 keep both for all, 2 replace, 3 replace for
        // all. Waiting for the radio list tells the clash dialog apart from other dialogs.
        assertTrue(await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.list_view_radio_button) != null));
        choose(R.id.list_view_radio_button, choice);
    }

    /** From the storage's top folder, opens folder from, selects names there, copies them and picks folder to. */
    private void copy(String from, String to, String... names) throws Exception {
        // Expects the top folder to hold Docs and Box, so this only fits tests that wrote those
        // folders.
        shows("", "Bluetooth", "Box", "DCIM", "Docs", "Documents", "Download");
        click(from);
        assertTrue(await(() -> names().contains(names[0])));
        // A long press on the first name starts the selection; plain taps then add the rest.
        select(names[0]);
        for (int i = 1; i < names.length; i++) {
            click(names[i]);
        }
        menu(R.id.copy);
        pickTarget(to);
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
    }

    private String content(Uri uri) throws IOException {
        // URIs must come from the app's file provider authority; the first line of the file is
        // returned.
        assertEquals("com.nbc.filemanager.fileprovider", uri.getAuthority());
        return new BufferedReader(new InputStreamReader(main.getContentResolver().openInputStream(uri))).readLine();
    }

    /** The intent offered in the chooser the page started. */
    private Intent shared() {
        // Share starts a chooser for a result; the intent it wraps is what the receiving app would
        // get.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Taps a category card of the home page; Download and Bluetooth hand the app a shortcut intent, as singleTask delivers it. */
    private void openCard(String card) throws Exception {
        tap(main.mFragmentMap.get(0).getView(), card);
        // The Download and Bluetooth cards start FileManagerMain again. Delivering that intent
        // through newIntent follows the singleTask path.
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) {
            assertEquals(FileManagerMain.class.getName(), next.getComponent().getClassName());
            controller.newIntent(next);
            idle();
        }
    }

    // The jobs, one each, as a person does them from the start.

    @Test
    public void browseOpensFoldersGoesBackJumpsByTabsAndHome() throws Exception {
        // A nested folder makes the tabs hold three levels. The "Phone storage" tab jumps straight
        // to the top, which lists no hidden file, and the home tab returns to page 0.
        write("DCIM/Camera/Old/b.jpg", "jpeg");
        openStorage();
        click("DCIM");
        shows("DCIM", "Camera");
        click("Camera");
        shows("DCIM/Camera", "Old", "a.jpg");
        click("Old");
        shows("DCIM/Camera/Old", "b.jpg");
        main.onBackPressed();
        shows("DCIM/Camera", "Old", "a.jpg");
        View tabs = page().getView().findViewById(R.id.tabs_holder);
        tap(tabs, "DCIM");
        shows("DCIM", "Camera");
        tap(tabs, "Phone storage");
        shows("", "Bluetooth", "DCIM", "Documents", "Download");
        tap(tabs, main.getString(R.string.home_page));
        assertEquals(0, main.mViewPager.getCurrentItem());
    }

    @Test
    public void spinnerSwitchesToTheSdCard() throws Exception {
        // The spinner shows only when an SD folder is installed. Index 1 is that folder, which
        // holds just Music.
        File sd = tmp.newFolder("sd");
        new File(sd, "Music").mkdirs();
        openStorage(sd);
        Spinner spinner = (Spinner) main.findViewById(R.id.volume_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        spinner.setSelection(1);
        assertTrue(await(() -> sd.getPath().equals(FileListFragment.getCurrentPath())
                && names().equals(Arrays.asList("Music"))));
        spinner.setSelection(0);
        shows("", "Bluetooth", "DCIM", "Documents", "Download");
    }

    @Test
    public void openFileViewsItThroughTheFileProviderWithItsType() throws Exception {
        // The viewer intent carries the text/plain type and a provider URI that reads back
        // "Shopping: milk.".
        openStorage();
        click("Documents");
        shows("Documents", "notes.txt");
        click("notes.txt");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("Shopping: milk.", content(view.getData()));
    }

    @Test
    public void listGridSwitchShowsTheOtherViewAndIsKept() throws Exception {
        openStorage();
        ListView list = (ListView) page().getView().findViewById(R.id.list_view);
        GridView grid = (GridView) page().getView().findViewById(R.id.grid_view);
        assertTrue(list.isShown() && !grid.isShown());
        menu(R.id.list_grid_switcher);
        assertTrue(grid.isShown() && !list.isShown());
        // The grid shows 4 entries at the top because the dot file is hidden. After opening DCIM
        // the mode is switched back, and the list count excludes its footer.
        assertEquals(4, grid.getAdapter().getCount());
        click("DCIM");
        shows("DCIM", "Camera");
        menu(R.id.list_grid_switcher);
        assertTrue(list.isShown() && !grid.isShown());
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    @Test
    public void sortByNameSizeDateAndTypeKeepsFoldersFirst() throws Exception {
        // Sizes are b 30, c 20 and a 10 bytes; dates are a newest, then c, then b. So size order
        // gives b, c, a; date order gives a, c, b; type order by extension (jpg, txt, zip) gives
        // c, b, a. The folder z stays first in every order.
        write("Sort/b.txt", "thirty bytes of text, more....").setLastModified(1000000000000L);
        write("Sort/a.zip", "ten bytes.").setLastModified(1300000000000L);
        write("Sort/c.jpg", "twenty bytes of jpeg").setLastModified(1200000000000L);
        new File(root, "Sort/z").mkdir();
        openStorage();
        click("Sort");
        shows("Sort", "z", "a.zip", "b.txt", "c.jpg");
        sortBy(1);
        assertEquals(Arrays.asList("z", "b.txt", "c.jpg", "a.zip"), names());
        sortBy(2);
        assertEquals(Arrays.asList("z", "a.zip", "c.jpg", "b.txt"), names());
        sortBy(3);
        assertEquals(Arrays.asList("z", "c.jpg", "b.txt", "a.zip"), names());
        // the choice is kept for the next list
        main.onBackPressed();
        shows("", "Bluetooth", "DCIM", "Documents", "Download", "Sort");
        click("Sort");
        shows("Sort", "z", "c.jpg", "b.txt", "a.zip");
        sortBy(0);
        assertEquals(Arrays.asList("z", "a.zip", "b.txt", "c.jpg"), names());
    }

    @Test
    public void showHideListsHiddenFilesOrNot() throws Exception {
        openStorage();
        popup(R.id.show_hide);
        // The dot file is listed after the folders once hidden files are shown.
        shows("", "Bluetooth", "DCIM", "Documents", "Download", ".hidden.txt");
        popup(R.id.show_hide);
        shows("", "Bluetooth", "DCIM", "Documents", "Download");
    }

    @Test
    public void newFolderIsMadeAndEmptyOrTakenNamesAreRefused() throws Exception {
        openStorage();
        click("Documents");
        shows("Documents", "notes.txt");
        page().getView().findViewById(R.id.fab).performClick();
        // The new-folder dialog opens with a default name already filled in.
        assertEquals(main.getString(R.string.fih_filebrowser_new_folder_name),
                ((EditText) dialog().findViewById(R.id.folder_name)).getText().toString());
        // A name of only spaces disables OK and shows the empty-name error.
        assertFalse(typeName("  "));
        assertEquals(main.getString(R.string.fih_file_browser_error_empty_folder_txt),
                ((TextView) dialog().findViewById(R.id.error_log)).getText().toString());
        // "NOTES.TXT" clashes with notes.txt despite the case difference: OK stays enabled, but
        // the exists toast is shown and nothing is made.
        assertTrue(typeName("NOTES.TXT"));
        assertEquals(main.getString(R.string.fih_file_browser_file_folder_exsit), ShadowToast.getTextOfLatestToast());
        page().getView().findViewById(R.id.fab).performClick();
        typeName("Trips");
        // Trips is listed before notes.txt because folders come first.
        shows("Documents", "Trips", "notes.txt");
        assertTrue(new File(root, "Documents/Trips").isDirectory());
    }

    @Test
    public void renameRenamesAFileAndAFolder() throws Exception {
        openStorage();
        click("Documents");
        shows("Documents", "notes.txt");
        select("notes.txt");
        menu(R.id.rename);
        typeName("list.txt");
        shows("Documents", "list.txt");
        assertEquals(main.getString(R.string.file_renamed), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        shows("", "Bluetooth", "DCIM", "Documents", "Download");
        select("Documents");
        menu(R.id.rename);
        typeName("Papers");
        shows("", "Bluetooth", "DCIM", "Download", "Papers");
        // Renaming the folder moves its contents with it, including the file renamed just before.
        assertTrue(new File(root, "Papers/list.txt").exists());
    }

    @Test
    public void selectOneSeveralAllThenDeleteTheSelection() throws Exception {
        openStorage();
        select("Documents");
        // The action bar title shows the selection count: a long press starts at 1, and each tap
        // adds one.
        assertEquals("1", title());
        click("Bluetooth");
        assertEquals("2", title());
        menu(R.id.select_all);
        // Select all gives 4, because the hidden dot file is not listed.
        assertEquals("4", title());
        click("DCIM");
        click("Download");
        // Tapping a selected row deselects it, leaving Documents and Bluetooth.
        assertEquals("2", title());
        menu(R.id.delete);
        final AlertDialog dlg = dialog();
        // The confirm button only becomes usable after a moment, so the test waits for it.
        assertTrue(await(() -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()));
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shows("", "DCIM", "Download");
        assertFalse(new File(root, "Documents").exists() || new File(root, "Bluetooth").exists());
        // The last progress dialog shown must end full and closed.
        CustProgressDialog progress = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            progress = d instanceof CustProgressDialog ? (CustProgressDialog) d : progress;
        }
        assertEquals(progress.getMax(), progress.getProgress());
        assertFalse(progress.isShowing());
    }

    @Test
    public void copyPastesIntoThePickedFolder() throws Exception {
        openStorage();
        click("Documents");
        shows("Documents", "notes.txt");
        select("notes.txt");
        menu(R.id.copy);
        pickTarget("DCIM/Camera");
        shows("DCIM/Camera", "a.jpg", "notes.txt");
        assertTrue(new File(root, "Documents/notes.txt").exists());
    }

    @Test
    public void cutMovesIntoThePickedFolderButNotIntoItsOwn() throws Exception {
        // Moving into the folder the file already sits in is refused with a toast, and the list is
        // unchanged. The second move, into DCIM, removes the source.
        openStorage();
        click("Documents");
        shows("Documents", "notes.txt");
        select("notes.txt");
        menu(R.id.move);
        pickTarget("Documents");
        assertEquals(main.getString(R.string.fih_file_browser_error_move_to_org), ShadowToast.getTextOfLatestToast());
        shows("Documents", "notes.txt");
        select("notes.txt");
        menu(R.id.move);
        pickTarget("DCIM");
        shows("DCIM", "Camera", "notes.txt");
        assertEquals(main.getString(R.string.fih_file_browser_move_success), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(root, "Documents/notes.txt").exists());
    }

    @Test
    public void pasteOverTakenNamesKeepsBothOrReplacesAsChosen() throws Exception {
        write("Docs/a.txt", "new a");
        write("Docs/b.txt", "new b");
        write("Box/a.txt", "old a");
        write("Box/b.txt", "old b");
        openStorage();
        copy("Docs", "Box", "a.txt", "b.txt");
        clash(0);
        clash(2);
        // Keep both gives the copy a " 1" suffix before the extension and leaves the old a.txt;
        // replace overwrites b.txt.
        shows("Box", "a.txt", "a 1.txt", "b.txt");
        assertEquals("old a", read("Box/a.txt"));
        assertEquals("new a", read("Box/a 1.txt"));
        assertEquals("new b", read("Box/b.txt"));
    }

    @Test
    public void shareSendsOneOrSeveralFilesButNoFolder() throws Exception {
        write("Documents/todo.txt", "Call Bob.");
        openStorage();
        select("DCIM");
        idle();
        // Share is disabled while a folder is selected.
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share).isEnabled());
        main.onBackPressed();
        click("Documents");
        shows("Documents", "notes.txt", "todo.txt");
        select("notes.txt");
        menu(R.id.share);
        // One file goes out with ACTION_SEND and its own type.
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Shopping: milk.", content((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
        select("notes.txt");
        click("todo.txt");
        menu(R.id.share);
        send = shared();
        // Two files go out with ACTION_SEND_MULTIPLE, their URIs in list order.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("Shopping: milk.", content(uris.get(0)));
        assertEquals("Call Bob.", content(uris.get(1)));
    }

    @Test
    public void detailsShowNameLocationSizeAndType() throws Exception {
        openStorage();
        click("Documents");
        shows("Documents", "notes.txt");
        select("notes.txt");
        menu(R.id.detail);
        String text = shadowOf(dialog()).getMessage().toString();
        assertTrue(text, text.startsWith("Name: notes.txt\nLocation: " + new File(root, "Documents")));
        // Size 15 is the byte length of "Shopping: milk.".
        assertTrue(text, text.contains("Size: 15") && text.endsWith("Type: text/plain"));
        main.onBackPressed();
        shows("", "Bluetooth", "DCIM", "Documents", "Download");
        select("Documents");
        menu(R.id.detail);
        text = shadowOf(dialog()).getMessage().toString();
        // A folder's details give the storage root as its location and "Folder" as its type.
        assertTrue(text, text.startsWith("Name: Documents\nLocation: " + root) && text.endsWith("Type: Folder"));
    }

    @Test
    public void favoritesAreAddedListedAndRemoved() throws Exception {
        openStorage();
        click("Documents");
        shows("Documents", "notes.txt");
        select("notes.txt");
        menu(R.id.add_to_my_favorite);
        // the add ends with its tip and then the message that ends the selection and reloads the list
        assertTrue(await(() -> "\"notes.txt\" added to favorites".equals(ShadowToast.getTextOfLatestToast())));
        main.onBackPressed();
        shows("", "Bluetooth", "DCIM", "Documents", "Download");
        select("DCIM");
        menu(R.id.add_to_my_favorite);
        tap(page().getView().findViewById(R.id.tabs_holder), main.getString(R.string.home_page));
        // the APK page next to favorites would start the APK scan, whose end broadcast Robolectric, unlike a
        // phone, still hands to the home page after the page switch unregistered it: take the scan as done
        FileManagerApp.getApp().setScanApkFlg(false);
        openCard("Favorites");
        assertTrue(page() instanceof FavoriteFileListFragment);
        assertTrue(await(() -> names().size() == 2));
        // DCIM comes before notes.txt because folders are listed first.
        assertEquals(Arrays.asList("DCIM", "notes.txt"), names());
        select("notes.txt");
        menu(R.id.remove_from_my_favorite);
        assertTrue(await(() -> names().equals(Arrays.asList("DCIM"))));
        // Removing a favorite leaves the file itself on disk.
        assertTrue(new File(root, "Documents/notes.txt").exists());
    }

    @Test
    public void compressToZipWithAndWithoutPasswordAndUncompressHere() throws Exception {
        write("Documents/todo.txt", "Call Bob.");
        openStorage();
        click("Documents");
        shows("Documents", "notes.txt", "todo.txt");
        select("notes.txt");
        click("todo.txt");
        menu(R.id.compress);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With two files selected, the zip takes the first selected file's name, notes.zip.
        shows("Documents", "notes.txt", "notes.zip", "todo.txt");
        assertFalse(new ZipFile(new File(root, "Documents/notes.zip")).isEncrypted());
        select("todo.txt");
        menu(R.id.compress);
        AlertDialog dlg = dialog();
        ((CheckBox) dlg.findViewById(R.id.compass_btn)).setChecked(true);
        ((EditText) dlg.findViewById(R.id.compass_pw)).setText("secret");
        // With a password set, OK stays disabled until the repeated password matches.
        assertFalse(dlg.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) dlg.findViewById(R.id.compass_pw_again)).setText("secret");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shows("Documents", "notes.txt", "notes.zip", "todo.txt", "todo.zip");
        assertTrue(new ZipFile(new File(root, "Documents/todo.zip")).isEncrypted());
        select("notes.zip");
        menu(R.id.uncompress);
        shows("Documents", "notes", "notes.txt", "notes.zip", "todo.txt", "todo.zip");
        assertEquals("Call Bob.", read("Documents/notes/todo.txt"));
        select("todo.zip");
        menu(R.id.uncompress);
        ((EditText) dialog().findViewById(R.id.uncompass_pw)).setText("secret");
        // The encrypted zip asks for its password before it extracts.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shows("Documents", "notes", "todo", "notes.txt", "notes.zip", "todo.txt", "todo.zip");
        assertEquals("Call Bob.", read("Documents/todo/todo.txt"));
    }

    @Test
    public void shortcutPinsTheFolderAndOpensIt() throws Exception {
        openStorage();
        click("DCIM");
        shows("DCIM", "Camera");
        select("Camera");
        menu(R.id.shortcut);
        List<ShortcutInfo> pinned = main.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // Exactly one shortcut is pinned, labelled with the folder's name.
        assertEquals(1, pinned.size());
        assertEquals("Camera", pinned.get(0).getShortLabel().toString());
        Intent open = pinned.get(0).getIntent();
        assertEquals(Constants.ACTION_FIH_FILEMANAGER_SHORTCUT_OPEN, open.getAction());
        // the launcher starts it in a cleared task
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(FileManagerMain.class, open).setup();
        main = controller.get();
        shows("DCIM/Camera", "a.jpg");
    }

    @Test
    public void launcherDownloadsShortcutListsTheDownloadFolder() throws Exception {
        start();
        // the launcher's static shortcut, its intent as res/xml/shortcuts.xml gives it
        XmlResourceParser xml = main.getResources().getXml(R.xml.shortcuts);
        // The loop skips every event until the first intent start tag; its empty body is intended.
        while (xml.next() != XmlPullParser.START_TAG || !xml.getName().equals("intent")) {
        }
        Intent open = Intent.parseIntent(main.getResources(), xml, xml);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(FileManagerMain.class, open).setup();
        main = controller.get();
        shows("Download", "archive.zip");
    }

    @Test
    public void downloadAndBluetoothPagesListTheirFolders() throws Exception {
        start();
        openCard("Downloads");
        assertTrue(page() instanceof DownloadFileListFragment);
        // Each card opens its own page subclass on its folder; back returns to home.
        shows("Download", "archive.zip");
        main.onBackPressed();
        assertEquals(0, main.mViewPager.getCurrentItem());
        openCard("Bluetooth");
        assertTrue(page() instanceof BluetoothFileListFragment);
        shows("Bluetooth", "received.txt");
    }

    // The rules they rest on.

    @Test
    public void pasteClashChoicesForAllAndReplacingTheSourcesParentRefused() throws Exception {
        write("Docs/a.txt", "new a");
        write("Docs/b.txt", "new b");
        write("Box/a.txt", "old a");
        write("Box/b.txt", "old b");
        write("Docs/Docs/c.txt", "c");
        openStorage();
        copy("Docs", "Box", "a.txt", "b.txt");
        // Keep both for all renames both copies with the " 1" suffix.
        clash(1);
        shows("Box", "a.txt", "a 1.txt", "b.txt", "b 1.txt");
        tap(page().getView().findViewById(R.id.tabs_holder), "Phone storage");
        copy("Docs", "Box", "a.txt", "b.txt");
        // Replace for all overwrites both originals with the new text, and adds no extra names.
        clash(3);
        shows("Box", "a.txt", "a 1.txt", "b.txt", "b 1.txt");
        assertEquals("new a", read("Box/a.txt"));
        assertEquals("new b", read("Box/b.txt"));
        tap(page().getView().findViewById(R.id.tabs_holder), "Phone storage");
        // Copying Docs to the top, where Docs already exists, and choosing replace is refused with
        // a toast; the nested Docs/Docs/c.txt survives.
        copy("Docs", "", "Docs");
        clash(2);
        assertEquals(main.getString(R.string.fih_file_browser_error_replace_parent_folder), ShadowToast.getTextOfLatestToast());
        assertEquals("c", read("Docs/Docs/c.txt"));
    }

    @Test
    public void slashesAreTakenOutTakenNamesRefusedAndAnExtensionChangeAsked() throws Exception {
        write("Documents/todo.txt", "Call Bob.");
        openStorage();
        click("Documents");
        shows("Documents", "notes.txt", "todo.txt");
        page().getView().findViewById(R.id.fab).performClick();
        EditText name = (EditText) dialog().findViewById(R.id.folder_name);
        // A slash is taken out as it is typed, with a toast naming the character.
        name.setText("Trip/s");
        assertEquals("Trips", name.getText().toString());
        assertEquals(main.getString(R.string.fih_file_browser_cannot_contain_characters, "/"), ShadowToast.getTextOfLatestToast());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        select("notes.txt");
        menu(R.id.rename);
        typeName("todo.txt");
        // A rename onto an existing name is refused with the exists toast, and both files stay
        // listed.
        assertEquals(main.getString(R.string.fih_file_browser_file_folder_exsit), ShadowToast.getTextOfLatestToast());
        shows("Documents", "notes.txt", "todo.txt");
        select("notes.txt");
        menu(R.id.rename);
        typeName("notes.md");
        // Changing the extension asks for confirmation first; the file keeps its old name until OK
        // is pressed.
        assertEquals(main.getString(R.string.change_file_name_extension_warning), shadowOf(dialog()).getMessage().toString());
        assertTrue(new File(root, "Documents/notes.txt").exists());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shows("Documents", "notes.md", "todo.txt");
    }
}
