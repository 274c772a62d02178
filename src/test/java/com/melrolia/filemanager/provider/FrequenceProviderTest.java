package com.melrolia.filemanager.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.melrolia.filemanager.FileListFragment;
import com.melrolia.filemanager.FileManagerMain;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.util.FihFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class FrequenceProviderTest {
    private static final Uri SUGGEST = Uri.parse("content://com.melrolia.filemanager.frequence/search_suggest_query");
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private Application app;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("storage");
        for (String path : new String[] { "Notes/report.txt", "Music/Report.mp3", "reports/inner.txt", "other.txt",
                "it's report.doc", "logs/1.log", "logs/2.log", "logs/3.log", "logs/4.log", "logs/5.log", "logs/6.log" }) {
            new File(root, path).getParentFile().mkdirs();
            assertTrue(new File(root, path).createNewFile());
        }
        Phone.install(root);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** Rows of the suggestion query: name, path, intent action and whether it has intent data. */
    private List<String> suggest(String key) {
        Cursor c = app.getContentResolver().query(SUGGEST, null, "?", new String[] { key }, null);
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            rows.add(c.getString(2) + "|" + c.getString(3).substring(root.getPath().length()) + "|" + c.getString(4)
                    + "|" + (c.getString(5) != null) + "|" + (c.getInt(1) == R.drawable.ic_type_folder_l));
        }
        c.close();
        return rows;
    }

    @Test
    public void openingAFolderRecordsItAndPutsItFirstInTheSuggestions() throws Exception {
        Intent open = new Intent("com.melrolia.action.SEARCH_RESULT_VIEW").setClass(app, FileManagerMain.class)
                .setData(Uri.fromFile(root));
        FileManagerMain main = Robolectric.buildActivity(FileManagerMain.class, open).setup().get();
        ListView list = null;
        long end = System.currentTimeMillis() + 10000;
        while ((list == null || list.getAdapter() == null || list.getAdapter().getCount() == 0)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            list = (ListView) main.getCurrentFragment().getView().findViewById(R.id.list_view);
            Thread.sleep(5);
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof FihFile && ((FihFile) list.getAdapter().getItem(i)).mName.equals("reports")) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        assertEquals(new File(root, "reports").getPath(), FileListFragment.getCurrentPath());
        Cursor c = app.getContentResolver().query(FrequenceDBUtil.Frequence.CONTENT_URI,
                new String[] { "_data", "frequence" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(new File(root, "reports").getPath(), c.getString(0));
        assertEquals(1, c.getInt(1));
        c.close();
        List<String> rows = suggest("REPORT");
        assertEquals("reports|/reports|com.melrolia.action.SEARCH_RESULT_VIEW|true|true", rows.remove(0));
        Collections.sort(rows);
        assertEquals(Arrays.asList("Report.mp3|/Music/Report.mp3|android.intent.action.VIEW|true|false",
                "it's report.doc|/it's report.doc|android.intent.action.VIEW|true|false",
                "report.txt|/Notes/report.txt|android.intent.action.VIEW|true|false"), rows);
    }

    @Test
    public void suggestionsNeedAKeyMatchQuotesAndGiveDataToTheFirstFive() {
        assertNull(app.getContentResolver().query(SUGGEST, null, "?", new String[] { "" }, null));
        assertEquals(Arrays.asList("it's report.doc|/it's report.doc|android.intent.action.VIEW|true|false"),
                suggest("IT'S"));
        List<String> logs = suggest(".LOG");
        assertEquals(6, logs.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(i < 5, logs.get(i).contains("|true|false"));
        }
    }
}
