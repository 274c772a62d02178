/*
 * Robolectric tests for the two about screens. The first launches FileManagerMain over storage
 * that phone.Phone sets up in a temporary folder, and reaches About through the home page's more
 * popup. The second builds AboutForNonFocusPhone directly. Both end in assertPrivacyPage, which
 * checks that the started intent targets PrivacyPageActivity and then builds that activity to read
 * its title.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The home page's menu opens About, which shows the version and opens the privacy page. */
    @Test
    public void aboutFromTheHomeMenuShowsVersionAndOpensPrivacy() throws Exception {
        Phone.install(folder.getRoot());
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted before the activity is built and set up.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FileManagerMain main = Robolectric.buildActivity(FileManagerMain.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        main.findViewById(R.id.more).performClick();
        // The About item is performed through the popup's menu rather than a tap on a shown view;
        // its intent is then read as the next started activity.
        main.getPopup().getMenu().performIdentifierAction(R.id.about, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(About.class.getName(), intent.getComponent().getClassName());
        About about = Robolectric.buildActivity(About.class, intent).setup().get();
        assertEquals("About", about.getActionBar().getTitle().toString());
        Preference version = about.findPreference("about_version");
        // Compared with a fixed string, so it must match the app's version name.
        assertEquals("8.1000.70", version.getSummary().toString());
        ListView list = about.getListView();
        // The preference list fills on the main looper, so the looper is idled before the rows are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getCount());
        assertEquals("Privacy statement", ((Preference) list.getItemAtPosition(1)).getTitle().toString());
        // Row 1 is the privacy entry; its child view, position and id are passed as a real tap
        // would pass them.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertPrivacyPage(shadowOf(about).getNextStartedActivity());
    }

    /** The other about screen: two app pages, one indicator dot, the version, and the privacy link. */
    @Test
    public void aboutForNonFocusPhoneShowsPagesAndOpensPrivacy() {
        AboutForNonFocusPhone about = Robolectric.buildActivity(AboutForNonFocusPhone.class).setup().get();
        ViewPager pager = about.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // Two children means both pages are built, not only the shown one.
        assertEquals(2, pager.getChildCount());
        assertEquals(1, ((LinearLayout) about.findViewById(R.id.points)).getChildCount());
        assertEquals("8.1000.70", ((TextView) about.findViewById(R.id.version_number)).getText().toString());
        about.findViewById(R.id.textView_privacy).performClick();
        assertPrivacyPage(shadowOf(about).getNextStartedActivity());
    }

    /**
     * Package-private and static, so other tests in this package can use it as well.
     */
    static void assertPrivacyPage(Intent intent) {
        assertEquals(PrivacyPageActivity.class.getName(), intent.getComponent().getClassName());
        PrivacyPageActivity page = Robolectric.buildActivity(PrivacyPageActivity.class, intent).setup().get();
        assertEquals("Privacy statement", page.getTitle().toString());
    }
}
