package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.support.v7.widget.RecyclerView;

import com.melrolia.filemanager.data.SpinnerList;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class FileSearchTest {
    private static final long DAY = 24L * 3600 * 1000;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private FileManagerMain main;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("storage");
        write("Notes/report.txt", 10, 0);
        write("Music/Report.mp3", 3000, 0);
        write("other.txt", 5, 0);
        write("sizes/sz1.bin", 5 << 10, 0);
        write("sizes/sz2.bin", 50 << 10, 0);
        write("sizes/sz3.bin", 500 << 10, 0);
        write("sizes/sz4.bin", 2 << 20, 0);
        write("sizes/sz5.bin", 6 << 20, 0);
        write("dates/age1.txt", 1, 2);
        write("dates/age2.txt", 1, 10);
        write("dates/age3.txt", 1, 20);
        write("dates/age4.txt", 1, 60);
        write("dates/age5.txt", 1, 200);
        Phone.install(root);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        main = Robolectric.buildActivity(FileManagerMain.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File write(String path, int size, int daysOld) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        RandomAccessFile out = new RandomAccessFile(f, "rw");
        out.setLength(size);
        out.close();
        f.setLastModified(System.currentTimeMillis() - daysOld * DAY);
        return f;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Opens the home page's search: the filter screen, as started for a result. */
    private FileSearchFilter openFilter() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.search));
        return Robolectric.buildActivity(FileSearchFilter.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Picks a row (0 date, 1 size) of the filter list and an item of its choice dialog. */
    private void pick(FileSearchFilter filter, int row, int item) {
        ListView rows = (ListView) filter.findViewById(R.id.list_view);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_view_radio_button);
        items.performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static EditText input(FileSearchFilter filter) {
        return (EditText) filter.getActionBar().getCustomView().findViewById(R.id.search_input);
    }

    /** Enters the name; the results screen the home page starts with the filter's result, once its search is done. */
    private FileSearchActivity search(FileSearchFilter filter, String name) throws Exception {
        input(filter).setText(name);
        input(filter).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(filter.isFinishing());
        shadowOf(main).receiveResult(new Intent(filter, FileSearchFilter.class), shadowOf(filter).getResultCode(),
                shadowOf(filter).getResultIntent());
        final FileSearchActivity results = Robolectric.buildActivity(FileSearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return results.getListView().getAdapter() != null || results.findViewById(R.id.empty).isShown();
            }
        });
        return results;
    }

    private static List<String> names(FileSearchActivity results) {
        List<String> names = new ArrayList<String>();
        ListView list = results.getListView();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((FihFile) list.getAdapter().getItem(i)).mName);
        }
        Collections.sort(names);
        return names;
    }

    private List<String> search(String name, int row, int item) throws Exception {
        FileSearchFilter filter = openFilter();
        pick(filter, row, item);
        return names(search(filter, name));
    }

    @Test
    public void searchByNameListsEveryMatchAndRefusesAnEmptyName() throws Exception {
        FileSearchFilter filter = openFilter();
        input(filter).setText("  ");
        input(filter).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(filter.isFinishing());
        assertEquals("", input(filter).getText().toString());
        FileSearchActivity results = search(filter, "REPort");
        assertEquals(Arrays.asList("Report.mp3", "report.txt"), names(results));
        assertEquals(results.getString(R.string.search_results_text_format, 2, "report"), results.getActionBar().getTitle());
    }

    @Test
    public void sizePresetsKeepToTheirRange() throws Exception {
        assertEquals(Arrays.asList("sz1.bin", "sz2.bin", "sz3.bin", "sz4.bin", "sz5.bin"), search("sz", 1, 0));
        for (int i = 1; i <= 5; i++) {
            assertEquals(Arrays.asList("sz" + i + ".bin"), search("sz", 1, i));
        }
    }

    @Test
    public void datePresetsKeepToTheirRange() throws Exception {
        assertEquals(Arrays.asList("age1.txt", "age2.txt", "age3.txt", "age4.txt", "age5.txt"), search("age", 0, 0));
        assertEquals(Arrays.asList("age1.txt"), search("age", 0, 1));
        assertEquals(Arrays.asList("age1.txt", "age2.txt"), search("age", 0, 2));
        assertEquals(Arrays.asList("age1.txt", "age2.txt", "age3.txt"), search("age", 0, 3));
        assertEquals(Arrays.asList("age1.txt", "age2.txt", "age3.txt", "age4.txt"), search("age", 0, 4));
    }

    /** Fills the custom range dialog's two fields and presses OK; whether the dialog stayed open. */
    private static boolean custom(int start, int end, String from, String to) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(start)).setText(from);
        ((EditText) dialog.findViewById(end)).setText(to);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.isShowing();
    }

    @Test
    public void customRangesKeepToTheirBoundsAndWrongOnesAreRefused() throws Exception {
        FileSearchFilter filter = openFilter();
        pick(filter, 1, 6);
        assertTrue(custom(R.id.startsize_EditText, R.id.endsize_EditText, "100", "10"));
        assertEquals(filter.getString(R.string.fih_file_search_size_toast), ShadowToast.getTextOfLatestToast());
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.end_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(custom(R.id.startsize_EditText, R.id.endsize_EditText, "40", "3"));
        assertEquals(Arrays.asList("sz2.bin", "sz3.bin", "sz4.bin"), names(search(filter, "sz")));
        filter = openFilter();
        pick(filter, 0, 5);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String from = df.format(new Date(System.currentTimeMillis() - 70 * DAY));
        String to = df.format(new Date(System.currentTimeMillis() - 15 * DAY));
        assertTrue(custom(R.id.starttime_TextView, R.id.endtime_TextView, to, from));
        assertEquals(filter.getString(R.string.fih_file_search_date_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(custom(R.id.starttime_TextView, R.id.endtime_TextView, from, to));
        assertEquals(Arrays.asList("age3.txt", "age4.txt"), names(search(filter, "age")));
    }

    private static void click(FileSearchActivity results, String name) {
        ListView list = results.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FihFile) list.getAdapter().getItem(i)).mName.equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
    }

    /** Long-presses the result's row and picks the context menu item. */
    private static void menu(FileSearchActivity results, String name, int item) {
        ListView list = results.getListView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((FihFile) list.getAdapter().getItem(i)).mName.equals(name)) {
                list.getChildAt(i).performLongClick();
            }
        }
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == item) {
                items.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aResultIsDeletedOrDetailed() throws Exception {
        final FileSearchActivity results = search(openFilter(), "report");
        File file = new File(root, "Notes/report.txt");
        menu(results, "report.txt", R.id.details_in_searching);
        String text = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(text, text.startsWith("Name: report.txt\nLocation: " + file.getParent() + "\nSize: 10"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
        menu(results, "report.txt", R.id.delete_in_searching);
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return confirm.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
            }
        });
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return names(results).size() == 1;
            }
        });
        assertFalse(file.exists());
        assertEquals(Arrays.asList("Report.mp3"), names(results));
        assertEquals(results.getString(R.string.search_result_text_format, 1, "report"), results.getActionBar().getTitle());
    }

    @Test
    public void aResultOpensItsFileOrFolder() throws Exception {
        FileSearchActivity results = search(openFilter(), "o");
        click(results, "report.txt");
        Intent view = shadowOf(results).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals(10, results.getContentResolver().openFileDescriptor(view.getData(), "r").getStatSize());
        click(results, "Notes");
        Intent folder = shadowOf(results).getNextStartedActivity();
        assertTrue(results.isFinishing());
        FileManagerMain opened = Robolectric.buildActivity(FileManagerMain.class, folder).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(opened.getCurrentFragment() instanceof FileListFragment);
        assertEquals(new File(root, "Notes").getPath(), FileListFragment.getCurrentPath());
    }

    @Test
    public void aSearchOnTheFavoritesPageKeepsToFavoritesAndTheFilter() throws Exception {
        ArrayList<FihFile> favorites = new ArrayList<FihFile>();
        for (String path : new String[] { "dates/age3.txt", "dates/age4.txt", "sizes/sz2.bin", "sizes/sz4.bin" }) {
            favorites.add(new FihFile(new File(root, path)));
        }
        FavoriteDBUtil.MyFavorite.addToFavoriteMenu(main, SpinnerList.getSpinnerListItem(0), favorites);
        // APK scan done, so none starts as the pages change (Robolectric would still hand its end to the
        // home page's receiver after the page is gone, which a phone does not)
        FileManagerApp.getApp().setScanApkFlg(false);
        RecyclerView cards = (RecyclerView) main.findViewById(R.id.recyclerView);
        cards.findViewHolderForAdapterPosition(7).itemView.findViewById(R.id.photo_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getCurrentFragment() instanceof FavoriteFileListFragment);
        assertEquals(Arrays.asList("age3.txt", "age4.txt"), search("age", 0, 0));
        assertEquals(Arrays.asList("age3.txt"), search("age", 0, 3));
        assertEquals(Arrays.asList("sz2.bin"), search("sz", 1, 2));
    }
}
