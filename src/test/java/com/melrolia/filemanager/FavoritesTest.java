/*
 * Robolectric tests that drive FileManagerMain the way a person would, adding, opening, removing
 * and renaming favorites. Each test then checks two things: what the favorites page lists, and the
 * rows the app keeps under FavoriteDBUtil.MyFavorite.CONTENT_URI. setUp builds a temporary storage
 * holding three small files, hands it to phone.Phone.install and grants every requested
 * permission. A test either seeds favorites straight into the provider before launch or adds them
 * through the home cards and the selection menu. Pages are reached by index in mFragmentMap, as
 * the tests use them: 0 home, 1 phone storage list, 5 the Documents category and 8 favorites.
 * Loading runs off the main thread, so every step pumps the main looper through idle or await.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.myfavorite.FavoriteSelectActivity;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.util.FihFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A fixed phone-sized screen keeps the set of laid-out rows the same on every run, and the helpers
 * can only find and tap rows that are laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = phone.Receivers.class)
public class FavoritesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File root;
    private phone.MediaProvider media;
    private FileManagerMain main;

    @Before
    public void setUp() throws Exception {
        // The path is made canonical so that the paths the app stores start with root.getPath();
        // favorites() cuts that prefix off by its length.
        root = tmp.newFolder("storage").getCanonicalFile();
        write("Documents/notes.txt", "milk");
        write("Documents/list.txt", "eggs");
        write("Music/song.mp3", "mp3");
        // The returned media provider is kept so a test can rescan a file it rewrote.
        media = phone.Phone.install(root);
        // Every permission the manifest requests is granted, so launch never stops at a permission
        // prompt.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /**
     * Creates any missing parent folders and overwrites an existing file; the file is returned so
     * it can be handed straight to media.scan.
     */
    private File write(String path, String text) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** Favorites already kept on the phone storage before the app starts. */
    private void seed(String... paths) {
        // All paths go in one call, under a single local-storage item rooted at root.
        ArrayList<FihFile> files = new ArrayList<FihFile>();
        for (String path : paths) {
            files.add(new FihFile(new File(root, path)));
        }
        FavoriteDBUtil.MyFavorite.addToFavorite(app, new SpinnerListItem(StorageType.TYPE_LOCAL, root.getPath(),
                "Internal storage", false, null), files);
    }

    private void launch() throws Exception {
        // The activity is started as the launcher would start it; setup runs it through create,
        // start and resume.
        main = Robolectric.buildActivity(FileManagerMain.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idle();
    }

    /**
     * Each round advances the looper clock by 50 ms and sleeps 10 ms of real time. Ten rounds let
     * messages delayed up to 500 ms run, and give background threads time to post their results.
     */
    private void idle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * The condition is checked before each round, and the test fails once it is still false after
     * 50 rounds, about 25 s of looper time. One more idle after it holds lets follow-up work
     * settle.
     */
    private void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; !done.call(); i++) {
            assertTrue("timed out", i < 50);
            idle();
        }
        idle();
    }

    /**
     * A depth-first search that returns the first shown TextView whose whole text matches. Views
     * that are not shown are skipped, so copies of the same text on hidden pages are ignored.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Joins the text of every shown TextView in tree order, each followed by "|". For example, a
     * title and its count become "Favorites|3 items|", which lets one contains() check match
     * adjacent labels.
     */
    private static String texts(View view) {
        String s = view instanceof TextView && view.isShown() ? ((TextView) view).getText() + "|" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s += texts(((ViewGroup) view).getChildAt(i));
        }
        return s;
    }

    /** Taps the card with this title on the home page. */
    private void card(String title) throws Exception {
        // The title text sits inside the card, so the code climbs to the first clickable ancestor.
        // A title that is not shown yields null here and fails on the climb.
        View v = find(main.mFragmentMap.get(0).getView(), title);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    private void home() throws Exception {
        // Presses back until the pager is on page 0, failing after five presses.
        for (int i = 0; main.mViewPager.getCurrentItem() != 0; i++) {
            assertTrue(i < 5);
            main.onBackPressed();
            idle();
        }
    }

    /** The page's list, or its grid in grid mode. */
    private AbsListView list(int page) {
        // The grid is used only when the list view is not VISIBLE, so either mode can be checked
        // with one call.
        View view = main.mFragmentMap.get(page).getView();
        AbsListView list = (AbsListView) view.findViewById(R.id.list_view);
        return list.getVisibility() == View.VISIBLE ? list : (AbsListView) view.findViewById(R.id.grid_view);
    }

    private TextView name(AbsListView list, String name) {
        View v = find(list, name);
        assertNotNull(name + " not listed", v);
        return (TextView) v;
    }

    /**
     * Climbs from the name's TextView to the list's direct child, because getPositionForView only
     * knows rows. This works only for rows that are currently laid out.
     */
    private int at(AbsListView list, String name) {
        View v = name(list, name);
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        return list.getPositionForView(v);
    }

    private void select(AbsListView list, String... names) throws Exception {
        for (String name : names) {
            int i = at(list, name);
            // The child index is the adapter position minus the first visible position. The
            // position is also passed as the row id.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
        }
        idle();
    }

    private void open(AbsListView list, String name) throws Exception {
        int i = at(list, name);
        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
        idle();
    }

    /** An item of the selection menu behind the toolbar's more button. */
    private void menu(int id) throws Exception {
        // The more button opens the selection popup. performIdentifierAction returns true only if
        // an item with that id exists and was handled.
        main.findViewById(R.id.more).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0));
        idle();
    }

    private List<String> names(int page) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list(page).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof FihFile) { // not the list's footer
                names.add(((FihFile) adapter.getItem(i)).mName);
            }
        }
        return names;
    }

    private void awaitNames(final int page, String... expected) throws Exception {
        final List<String> want = Arrays.asList(expected);
        await(() -> want.equals(names(page)));
    }

    private List<String> favorites() {
        List<String> paths = new ArrayList<String>();
        // Rows are sorted by _data, so the result is in path order. Each entry reads "relative
        // path, is_exists, size", for example "Documents/notes.txt 1 4" for the present 4-byte
        // "milk" file.
        try (Cursor c = app.getContentResolver().query(FavoriteDBUtil.MyFavorite.CONTENT_URI,
                new String[] { "_data", "is_exists", "_size" }, null, null, "_data")) {
            while (c.moveToNext()) {
                // The +1 also removes the separator after root, leaving a path such as
                // "Documents/list.txt".
                paths.add(c.getString(0).substring(root.getPath().length() + 1) + " " + c.getInt(1) + " " + c.getLong(2));
            }
        }
        return paths;
    }

    private int color(int id) {
        return ContextCompat.getColor(main, id);
    }

    @Test
    public void filesAndFoldersAddedFromTheFileListAndACategoryPageAreCountedAndListed() throws Exception {
        launch();
        card("Documents");
        select(list(5), "list.txt");
        menu(R.id.add_to_my_favorite);
        await(() -> "\"list.txt\" added to favorites".equals(ShadowToast.getTextOfLatestToast()));
        home();
        card("Phone storage");
        select(list(1), "Music");
        menu(R.id.add_to_my_favorite);
        await(() -> "\"Music\" added to favorites".equals(ShadowToast.getTextOfLatestToast()));
        open(list(1), "Documents");
        select(list(1), "notes.txt");
        menu(R.id.add_to_my_favorite);
        // the home page stayed next to the file list; it counts again as favorites change
        home();
        await(() -> texts(main.mFragmentMap.get(0).getView()).contains("Favorites|3 items|"));
        card("Favorites");
        awaitNames(8, "Music", "list.txt", "notes.txt");
        // The favorites query sorts by path, so the two Documents rows come before Music. The
        // folder's size is not asserted because it depends on the file system.
        assertEquals(Arrays.asList("Documents/list.txt 1 4", "Documents/notes.txt 1 4"), favorites().subList(0, 2));
        assertTrue(favorites().get(2).startsWith("Music 1 "));
    }

    @Test
    public void aFavoriteFolderOpensInTheListAFileInItsViewerAndAMissingOneShowsAsMissing() throws Exception {
        seed("Music", "Documents/notes.txt", "Documents/list.txt");
        // list.txt is deleted after it was seeded, so on launch the app must mark it is_exists 0
        // while keeping its recorded size of 4.
        new File(root, "Documents/list.txt").delete();
        launch();
        await(() -> favorites().contains("Documents/list.txt 0 4"));
        card("Favorites");
        awaitNames(8, "Music", "list.txt", "notes.txt");
        // the grid view marks the missing ones
        shadowOf(main).clickMenuItem(R.id.list_grid_switcher);
        idle();
        assertEquals(color(R.color.fih_favorite_type_no_exist), name(list(8), "list.txt").getCurrentTextColor());
        assertEquals(color(R.color.filelist_item_text_color), name(list(8), "notes.txt").getCurrentTextColor());

        // A favorite folder opens in place on page 8, and back returns to the favorites list.
        open(list(8), "Music");
        awaitNames(8, "song.mp3");
        main.onBackPressed();
        awaitNames(8, "Music", "list.txt", "notes.txt");

        open(list(8), "notes.txt");
        // Opening a favorite file starts a viewer; its content URI must read back as "milk"
        // through the resolver.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("milk", new BufferedReader(new InputStreamReader(
                app.getContentResolver().openInputStream(view.getData()))).readLine());

        select(list(8), "list.txt");
        menu(R.id.detail);
        // Details of a missing favorite use a different title but still give its name, folder and
        // last known size.
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The file does not exist", shadowOf(details).getTitle().toString());
        assertTrue(shadowOf(details).getMessage().toString().startsWith("Name: list.txt\nLocation: "
                + new File(root, "Documents") + "\nSize: 4"));
    }

    @Test
    public void favoritesAreRemovedOneAndSeveralAndFollowTheirRenamedTarget() throws Exception {
        seed("Music", "Documents/notes.txt", "Documents/list.txt", "Music/song.mp3");
        // song.mp3 is seeded and then deleted, so the launch stores it as missing with its 3-byte
        // size.
        new File(root, "Music/song.mp3").delete();
        launch();
        await(() -> favorites().contains("Music/song.mp3 0 3"));
        card("Favorites");

        open(list(8), "song.mp3");
        // Tapping a missing favorite asks whether to drop it; confirming removes only the favorite
        // row.
        AlertDialog remove = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("song.mp3 no longer exists. Remove it from favorites?", shadowOf(remove).getMessage().toString());
        remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitNames(8, "Music", "list.txt", "notes.txt");

        // Removing several favorites at once touches only the favorite rows; the files stay on
        // disk, as the assertion below checks.
        select(list(8), "Music", "list.txt");
        menu(R.id.remove_from_my_favorite);
        awaitNames(8, "notes.txt");
        assertTrue(new File(root, "Documents/list.txt").exists());

        select(list(8), "notes.txt");
        // Renaming from favorites renames the file on disk and moves its favorite row to the new
        // path, keeping the size of 4.
        menu(R.id.rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.folder_name)).setText("todo.txt");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitNames(8, "todo.txt");
        assertEquals("File renamed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Documents/todo.txt 1 4"), favorites());
        assertEquals("milk", new String(Files.readAllBytes(new File(root, "Documents/todo.txt").toPath())));
    }

    @Test
    public void theAddButtonPicksFilesOnTheChosenStorage() throws Exception {
        launch();
        card("Favorites");
        main.mFragmentMap.get(8).getView().findViewById(R.id.fab).performClick();
        idle();
        AlertDialog source = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Choose a storage", shadowOf(source).getTitle().toString());
        open((ListView) source.findViewById(R.id.favorite_source_list), "Internal storage");
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("*/*", pick.intent.getType());
        // Robolectric does not start the picker itself, so the test resolves the matching activity
        // and builds it with the same intent.
        Intent intent = new Intent(pick.intent).setComponent(new ComponentName(app, app.getPackageManager()
                .queryIntentActivities(pick.intent, PackageManager.MATCH_DEFAULT_ONLY).get(0).activityInfo.name));

        Activity select = Robolectric.buildActivity(FavoriteSelectActivity.class, intent).setup().get();
        idle();
        ListView files = select.findViewById(R.id.selectfile_list_view);
        open(files, "Documents");
        open(files, "notes.txt");
        open(files, "list.txt");
        select.findViewById(R.id.favorite).performClick();
        assertTrue(select.isFinishing());
        // The picker's result is handed back to main as the system would; both picked files then
        // show up as favorites.
        shadowOf(main).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        awaitNames(8, "list.txt", "notes.txt");
    }

    @Test
    public void favoriteServiceMarksEachFavoriteAfterFilesChange() throws Exception {
        seed("Documents/notes.txt", "Documents/list.txt");
        // notes.txt is rewritten to the 11 bytes "milk, bread" and rescanned before launch. The
        // service must record the new size, and mark the deleted list.txt missing with its old 4.
        media.scan(write("Documents/notes.txt", "milk, bread"));
        new File(root, "Documents/list.txt").delete();
        launch();
        await(() -> Arrays.asList("Documents/list.txt 0 4", "Documents/notes.txt 1 11").equals(favorites()));

        // Recreating list.txt with 9 bytes and launching again must flip it back to present with
        // size 9, and its row must use the normal text colour.
        media.scan(write("Documents/list.txt", "eggs, ham"));
        launch();
        await(() -> Arrays.asList("Documents/list.txt 1 9", "Documents/notes.txt 1 11").equals(favorites()));
        card("Favorites");
        awaitNames(8, "list.txt", "notes.txt");
        assertEquals(color(R.color.filelist_item_text_color), name(list(8), "list.txt").getCurrentTextColor());
    }

    @Test
    public void theFilePickerAnswersGetContentWithTheChosenFile() throws Exception {
        // it offers the storages of the main screen
        launch();
        // A plain GET_CONTENT request opens the same picker. Tapping one file finishes it with
        // RESULT_OK and that file's path, and adds no favorite.
        Activity pick = Robolectric.buildActivity(FavoriteSelectActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")).setup().get();
        idle();
        ListView files = pick.findViewById(R.id.selectfile_list_view);
        open(files, "Documents");
        open(files, "notes.txt");
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(new File(root, "Documents/notes.txt").getPath(), shadowOf(pick).getResultIntent().getData().getPath());
        assertFalse(favorites().contains("Documents/notes.txt 1 4"));
    }
}
