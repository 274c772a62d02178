/*
 * Checks the home page's app-folder ("source") entries. setUp fills DCIM with five small PNGs and
 * a text file, installs the storage root, points Utils' cached root at it, and registers four
 * packages with launch counts before starting the app. One test taps the Gallery row, builds the
 * SourceCategoryActivity that the tap starts, and checks the per-type counts, the photo grid and
 * the full photo list opened from the grid's more view. The other opens the full sources list from
 * the Sources heading, expects two apps with Settings first, and checks that tapping the second
 * starts the category screen for DCIM with Gallery as AppName. The h1600dp qualifier gives a
 * 1600dp-tall screen, and the swapped shadow makes AsyncQueryHandler answer later, as on a phone.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import com.melrolia.filemanager.util.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import phone.Phone;

/** The apps' folders ("sources") from the home page: the folder's files by type, one type's list, all sources. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp", shadows = SourcesTest.PlatformAsyncQueryHandler.class)
public class SourcesTest {
    /** The framework's own AsyncQueryHandler (query on its worker, result on the main thread) in place of
     *  Robolectric's, which answers before startQuery returns, unlike a phone. */
    @Implements(AsyncQueryHandler.class)
    public static class PlatformAsyncQueryHandler {
    }

    /**
     * A fresh storage root per test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private File dcim;
    private FileManagerMain main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dcim = new File(folder.getRoot(), "DCIM");
        dcim.mkdirs();
        // Five 8×8 PNGs named IMG_1 to IMG_5 and one empty notes.txt give the "5 photos" and "1
        // documents" counts the first test waits for.
        for (int i = 1; i <= 5; i++) {
            try (OutputStream out = new FileOutputStream(new File(dcim, "IMG_" + i + ".png"))) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        new File(dcim, "notes.txt").createNewFile();
        Phone.install(folder.getRoot());
        // Canonicalised after install so the PATH extras compared below match it exactly.
        dcim = dcim.getCanonicalFile();
        // A new app process reads the storage root once.
        ReflectionHelpers.setStaticField(Utils.class, "rootPath", dcim.getParent() + "/");
        // Grants every requested permission so runtime permission requests do not block the home
        // page.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Launches today: settings 30, gallery 12, an app with no known folder 50, the music app 3.
        use("com.android.settings", "Settings", 30);
        use("com.melrolia.gallery", "Gallery", 12);
        use("com.example.other", "Other", 50);
        use("com.siui.android.filemanager", "Music", 3);
        // Launched last, so the files, root, packages and usage stats above are all in place when
        // the app starts.
        main = Robolectric.buildActivity(FileManagerMain.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /**
     * Installs a package under the given label and adds one daily usage entry for it with the
     * given launch count.
     */
    private void use(String pkg, String label, int launches) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        long now = System.currentTimeMillis();
        // The entry covers the hour before now, with its last use at now.
        UsageStats stats = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(now - 3600000).setLastTimeStamp(now).setLastTimeUsed(now).build();
        stats.mLaunchCount = launches;
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats);
    }

    /** The home page row whose text is given. */
    private View homeRow(String text) throws Exception {
        RecyclerView cards = main.findViewById(R.id.recyclerView);
        View[] found = new View[1];
        MediaPages.waitFor(() -> (found[0] = find(cards, text)) != null);
        return found[0];
    }

    /**
     * Depth-first search in child order returning the first TextView whose whole text equals the
     * string; a view that neither matches nor is a ViewGroup yields null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View v = find(((ViewGroup) view).getChildAt(i), text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void homeSourceShowsTheFolderByTypeAndOpensOneTypesList() throws Exception {
        homeRow("Gallery").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The Gallery row starts a screen for its folder, passing the canonical DCIM path as PATH.
        assertEquals(dcim.getPath(), intent.getStringExtra("PATH"));
        SourceCategoryActivity source = Robolectric.buildActivity(SourceCategoryActivity.class, intent).setup().get();
        assertEquals("Gallery", ((Toolbar) source.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView types = source.findViewById(R.id.app_file_recyclerView);
        // The per-type counts arrive asynchronously, so both labels are polled for.
        MediaPages.waitFor(() -> find(types, "5 photos") != null && find(types, "1 documents") != null);
        // Type row 0 holds the photos; its grid reports 4 items even with 5 photos, and the item
        // at position 3 carries the more view that opens the full list.
        RecyclerView photos = types.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.grid_recyclerview);
        assertEquals(4, photos.getAdapter().getItemCount());
        photos.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.more).performClick();
        intent = shadowOf(source).getNextStartedActivity();
        assertEquals(SourceFilesActivity.class.getName(), intent.getComponent().getClassName());
        SourceFilesActivity files = Robolectric.buildActivity(SourceFilesActivity.class, intent).setup().get();
        // The full list is a PhotoFragment counting all 5 photos, not the 4 grid items.
        MediaPages.waitFor(() -> files.getCurrentFragment() instanceof PhotoFragment
                && ((CustomFragment) files.getCurrentFragment()).getMyView().getCount() == 5);
    }

    @Test
    public void allSourcesListTheUsedAppsWithAFolderAndOpenOne() throws Exception {
        // Waits until Settings is on the home page, then taps the more link that shares a parent
        // with the Sources heading.
        homeRow("Settings");
        ((View) homeRow("Sources").getParent()).findViewById(R.id.more_linearlayout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SourceListActivity list = Robolectric.buildActivity(SourceListActivity.class, intent).setup().get();
        assertEquals("More sources", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView apps = list.findViewById(R.id.recyclerView);
        // Four packages were registered but exactly two are listed, with Settings at position 0;
        // the second holder is awaited too, since it is clicked below.
        MediaPages.waitFor(() -> apps.getAdapter().getItemCount() == 2 && apps.findViewHolderForAdapterPosition(1) != null);
        assertEquals("Settings", ((TextView) apps.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.storge_title_textview)).getText().toString());
        // Tapping the second entry starts the category screen with DCIM as PATH and Gallery as
        // AppName.
        apps.findViewHolderForAdapterPosition(1).itemView.performClick();
        intent = shadowOf(list).getNextStartedActivity();
        assertEquals(SourceCategoryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(dcim.getPath(), intent.getStringExtra("PATH"));
        assertEquals("Gallery", intent.getStringExtra("AppName"));
    }
}
