/*
 * Seeds the favorites provider with nine one-byte files under a temporary storage root, one of
 * them inside a dot-named folder, and checks how FavoriteClient filters them. One test turns on
 * the pref_show_hide preference and expects both the client's file listing and a raw provider
 * query using its strShowHide clause to grow from eight rows to nine. The other builds where
 * clauses with favoriteWhere for each filter code and queries the provider directly.
 */
package com.melrolia.filemanager.myfavorite;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.util.FihFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoriteClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The canonical form is used so the storage root and each file path share one resolved
        // form.
        File root = tmp.newFolder("storage").getCanonicalFile();
        ArrayList<FihFile> files = new ArrayList<FihFile>();
        // data.bin appears in none of the filter results expected below, and .secret/key.bin is
        // the one entry inside a dot-named folder.
        for (String name : new String[] { "pic.png", "clip.mp4", "song.mp3", "app.apk", "notes.txt", "report.pdf",
                "letter.docx", "data.bin", ".secret/key.bin" }) {
            File f = new File(root, name);
            // Creates .secret for the last entry; for the other entries the parent is the root
            // itself.
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[] { 1 });
            files.add(new FihFile(f));
        }
        phone.Phone.install(root);
        // All nine files are added in one call under a local storage item whose path is the root.
        FavoriteDBUtil.MyFavorite.addToFavorite(app, new SpinnerListItem(StorageType.TYPE_LOCAL, root.getPath(),
                "Internal storage", false, null), files);
    }

    /**
     * Queries the provider with a raw where clause and no arguments, sorted by display name, so
     * expected lists below are in name order; try-with-resources closes the cursor.
     */
    private List<String> names(String where) {
        List<String> names = new ArrayList<String>();
        try (Cursor c = app.getContentResolver().query(FavoriteDBUtil.MyFavorite.CONTENT_URI,
                new String[] { "_display_name" }, where, null, "_display_name")) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    private List<String> listed() {
        List<String> names = new ArrayList<String>();
        for (FihFile f : FavoriteClient.getFilesFromFavorite(app, null)) {
            names.add(f.mName);
        }
        return names;
    }

    @Test
    public void favoritesInHiddenFoldersShowOnlyWithHiddenFiles() {
        FavoriteClient client = new FavoriteClient();
        // strShowHide is read only after this call, and it is called again after the preference
        // changes so the clause reflects the new value.
        client.doFavoriteShowHideQuery(app);
        assertEquals(8, listed().size());
        // "1" is a where that is always true, so the appended clause alone decides which rows
        // remain; with the preference unset, the hidden-folder file is left out.
        assertEquals(8, names("1" + client.strShowHide).size());
        // commit writes synchronously, so the next query already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_show_hide", true).commit();
        client.doFavoriteShowHideQuery(app);
        assertEquals(9, listed().size());
        assertEquals(9, names("1" + client.strShowHide).size());
    }

    @Test
    public void eachFilterCodeKeepsItsKindOfFile() {
        assertEquals(Arrays.asList("pic.png"), names(FavoriteClient.favoriteWhere(FavoriteClient.FILTER_IMAGE, "")));
        assertEquals(Arrays.asList("clip.mp4"), names(FavoriteClient.favoriteWhere(FavoriteClient.FILTER_VIDEO, "")));
        assertEquals(Arrays.asList("song.mp3"), names(FavoriteClient.favoriteWhere(FavoriteClient.FILTER_MUSIC, "")));
        // Three extensions fall under the document filter, returned in display-name order.
        assertEquals(Arrays.asList("letter.docx", "notes.txt", "report.pdf"),
                names(FavoriteClient.favoriteWhere(FavoriteClient.FILTER_DOC, "")));
        // appended to a condition it joins with AND; an unknown code adds nothing
        String where = "is_exists = 1";
        assertEquals(Arrays.asList("app.apk"), names(where + FavoriteClient.favoriteWhere(FavoriteClient.FILTER_APK, where)));
        assertEquals("", FavoriteClient.favoriteWhere(0, ""));
    }
}
