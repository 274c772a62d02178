/*
 * Robolectric tests for the file manager's main activity and its storage-permission screens.
 * Before each test, setUp rebuilds a small external-storage tree: one file per category, a
 * Bluetooth file, and a real package archive in Download. The tests launch the activity with every
 * requested permission granted, poll the main looper until asynchronous loading shows the expected
 * text, and then tap home-page cards, press back or open the menu. The last test launches without
 * permissions and follows the refusal path through the permission activities.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.StatFs;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The qualifier fixes a 360 by 640 dp screen so the home list lays out the same way in every run.
 * findViewHolderForAdapterPosition returns null for rows that are not laid out, so the taps at
 * positions 3, 9 and 11 rely on this size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FileManagerMainTest {
    private Application app;
    private File root;
    /**
     * Kept after start so tap can hand any newly started intent back to the same running activity.
     */
    private ActivityController<FileManagerMain> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app reads its Download and Bluetooth folders off external storage once, at class load;
        // earlier tests may have left files there.
        root = new File(Constants.DOWNLOAD_DIRECTORY).getParentFile();
        // Entries are deleted deepest first through the reverse path order, because File.delete
        // fails on a directory that still has children.
        if (root.exists()) {
            try (Stream<Path> old = Files.walk(root.toPath())) {
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // These files produce the counts the tests expect: the two .txt files give Documents "2
        // items", and a.zip plus app.apk give Downloads "2 items".
        for (String name : new String[] { "DCIM/a.jpg", "Music/s.mp3", "Movies/c.mp4", "Documents/n.txt",
                "Bluetooth/b.txt", "Download/a.zip" }) {
            write(name, new byte[] { 1 });
        }
        // The apk is the build's packaged resources file, so it is a real package archive rather
        // than a one-byte file; setUp throws if that build output is absent.
        write("Download/app.apk", Files.readAllBytes(new File("target/resources.ap_").toPath()));
        phone.Phone.install(root);
    }

    private void write(String name, byte[] data) throws Exception {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /**
     * Without these grants the activity finishes and starts PermissionHome instead, as the last
     * test shows.
     */
    private FileManagerMain start() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, FileManagerMain.class.getName());
        // setup drives the activity through create, start, resume and visible before the test sees
        // it.
        controller = Robolectric.buildActivity(FileManagerMain.class, launcher).setup();
        return controller.get();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // The condition is checked before the deadline, so a condition that becomes true just
        // after 20 seconds still passes; a false one fails with "timed out".
        for (long end = System.currentTimeMillis() + 20000; !done.call(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the main looper's clock by 50 ms and runs the tasks that fall due, and the
            // real sleep gives background loaders time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * Flattens a view tree depth first into the text of each visible TextView followed by "|". A
     * card showing Audio and 1 item yields "Audio|1 item|". Buttons are TextViews, so a dialog's
     * OK appears as "OK|", and a hidden parent drops its whole subtree.
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        String s = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s += texts(((ViewGroup) view).getChildAt(i));
        }
        return s;
    }

    private static RecyclerView home(FileManagerMain main) {
        // Page 0 of the fragment map is the home page holding the category list.
        return (RecyclerView) main.mFragmentMap.get(0).getView().findViewById(R.id.recyclerView);
    }

    @Test
    public void homePageShowsCategoryCountsAndStorageSpace() throws Exception {
        final FileManagerMain main = start();
        final String counts = "Audio|1 item|Videos|1 item|Photos|1 item|Documents|2 items|Archives|1 item|Apps|1 item|"
                + "Favorites|0 item|Bluetooth|1 item|Downloads|2 items|Storage|Phone storage|";
        await(new Callable<Boolean>() {
            public Boolean call() {
                return texts(home(main)).contains(counts);
            }
        });
        String total = Formatter.formatFileSize(app, root.getTotalSpace());
        // After the counts, the used size is matched only by its shape, for example "12.3 GB / ",
        // while the total must equal the formatted total space of the storage root, followed by
        // "|".
        assertTrue(texts(home(main)), Pattern.compile(Pattern.quote(counts) + "[\\d.,]+ [kKMGT]?B / "
                + Pattern.quote(total) + "\\|").matcher(texts(home(main))).find());
    }

    /** Waits for the home page's counts. */
    private static FileManagerMain awaitHome(final FileManagerMain main) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The null check covers the time before the home fragment is registered; the Apps
                // count is used as the sign that category counting has finished.
                return main.mFragmentMap.get(0) != null && texts(home(main)).contains("Apps|1 item|");
            }
        });
        return main;
    }

    private void tap(FileManagerMain main, int position, int id) throws Exception {
        // Throws NullPointerException if the row at this position is not laid out.
        home(main).findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        // Runs the click's posted work before checking for a started activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) {
            // singleTask: the running activity gets the intent it starts.
            controller.newIntent(next);
        }
    }

    private static void awaitText(final FileManagerMain main, final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return texts(main.getCurrentFragment().getView()).contains(text);
            }
        });
    }

    @Test
    public void categoryCardOpensItsPage() throws Exception {
        FileManagerMain main = awaitHome(start());
        tap(main, 3, R.id.photo_layout);
        // The Photos card at adapter position 3 moves the pager to page 4.
        assertEquals(4, main.mViewPager.getCurrentItem());
        assertEquals("Photos", main.getActionBar().getTitle());
        // Returns to the home page; awaitHome then waits again so the next tap finds a laid-out
        // row.
        main.foreBackToMainPage();
        tap(awaitHome(main), 9, R.id.photo_layout);
        // The Downloads list loads asynchronously, so the test waits for one of its files before
        // checking the page.
        awaitText(main, "a.zip|");
        assertEquals(10, main.mViewPager.getCurrentItem());
        assertEquals("Downloads", main.getActionBar().getTitle());
    }

    @Test
    public void phoneStorageCardOpensTheVolumesFileList() throws Exception {
        FileManagerMain main = awaitHome(start());
        // Position 11 is the storage card; its title area opens the file list rooted at the
        // storage directory on page 1.
        tap(main, 11, R.id.title_relativeLayout);
        awaitText(main, "Music|");
        assertEquals(1, main.mViewPager.getCurrentItem());
        assertEquals(root.getPath(), ((FileListFragment) main.getCurrentFragment()).getCurrentPath());
        String list = texts(main.getCurrentFragment().getView());
        // The pattern requires the six folders in alphabetical order and allows any other text
        // between them.
        assertTrue(list, list.matches(".*Bluetooth\\|.*DCIM\\|.*Documents\\|.*Download\\|.*Movies\\|.*Music\\|.*"));
    }

    @Test
    public void backReturnsHomeThenLeaves() throws Exception {
        FileManagerMain main = awaitHome(start());
        tap(main, 11, R.id.title_relativeLayout);
        awaitText(main, "Music|");
        // The first back press only returns to the home page and keeps the activity; the second
        // one finishes it.
        main.onBackPressed();
        assertEquals(0, main.mViewPager.getCurrentItem());
        assertEquals("File Manager", main.getActionBar().getTitle());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuShowsMemoryStatus() throws Exception {
        FileManagerMain main = awaitHome(start());
        tap(main, 11, R.id.title_relativeLayout);
        awaitText(main, "Music|");
        // Selects the menu item by calling the handler directly with the toolbar's own item.
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.memory_status));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        StatFs fs = new StatFs(root.getPath());
        // Capacity comes from File.getTotalSpace, Used is StatFs total minus free bytes, and
        // Available is StatFs available bytes, so the expected text matches the real volume on
        // every run.
        assertEquals("Memory status|Internal storage|Capacity|" + Utils.formatSize(root.getTotalSpace(), app) + "|Used|"
                + Utils.formatSize(fs.getTotalBytes() - fs.getFreeBytes(), app) + "|Available|"
                + Utils.formatSize(fs.getAvailableBytes(), app) + "|OK|", texts(dialog.getWindow().getDecorView()));
    }

    @Test
    public void refusedStoragePermissionIsAskedExplainedAndExits() throws Exception {
        // No permissions are granted here, so the activity finishes at once and forwards to
        // PermissionHome.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        FileManagerMain main = Robolectric.buildActivity(FileManagerMain.class, launcher).setup().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionHome.class.getName(), next.getComponent().getClassName());
        PermissionHome home = Robolectric.buildActivity(PermissionHome.class, next).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // One denial per requested permission, matching the request's length.
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        // A refusal makes PermissionHome start the explanation screen for a result.
        next = shadowOf(home).getNextStartedActivityForResult().intent;
        Permissions explain = Robolectric.buildActivity(Permissions.class, next).setup().get();
        assertEquals("This feature needs the following permission: - Storage",
                ((TextView) explain.findViewById(R.id.permission_content)).getText().toString());
        // The same key-down event is sent twice: the first shows the exit toast and keeps the
        // screen, and the second finishes it and starts PermissionExit in a cleared task.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        explain.dispatchKeyEvent(back);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(explain.isFinishing());
        explain.dispatchKeyEvent(back);
        assertTrue(explain.isFinishing());
        next = shadowOf(explain).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        // PermissionExit finishes itself during setup.
        assertTrue(Robolectric.buildActivity(PermissionExit.class, next).setup().get().isFinishing());
        // granted meanwhile in the phone's settings: the permission screen goes straight on
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_CONTACTS);
        home = Robolectric.buildActivity(PermissionHome.class, new Intent(app, PermissionHome.class)).setup().get();
        // With all five permissions held, PermissionHome asks nothing and forwards straight to the
        // main activity.
        assertTrue(home.isFinishing());
        assertEquals(FileManagerMain.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
