/*
 * Exercises the favorites content provider both through the FavoriteDBUtil.MyFavorite helpers and
 * through raw ContentResolver calls. setUp stores one file and one folder as favorites under a
 * local storage item. id looks up a row's id by its path, and row reads one column of a single row
 * through its id URI. The first test takes a row through lookup, rename, status update and
 * removal. The second pins down how id URIs treat selections, which URIs are refused, and the
 * unique index on storage and path.
 */
package com.melrolia.filemanager.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.myfavorite.FavoriteItem;
import com.melrolia.filemanager.myfavorite.FavoriteService;
import com.melrolia.filemanager.provider.FavoriteDBUtil.MyFavorite;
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

@RunWith(RobolectricTestRunner.class)
public class FavoriteProviderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    /**
     * Set in setUp and shared by both tests.
     */
    private SpinnerListItem local;
    private FihFile file;
    private FihFile folder;

    @Before
    public void setUp() throws Exception {
        File root = tmp.newFolder("storage").getCanonicalFile();
        Files.write(new File(root, "a.txt").toPath(), "alpha".getBytes());
        new File(root, "Music").mkdir();
        phone.Phone.install(root);
        local = new SpinnerListItem(StorageType.TYPE_LOCAL, root.getPath(), "Internal storage", false, null);
        file = new FihFile(new File(root, "a.txt"));
        folder = new FihFile(new File(root, "Music"));
        // Both entries are added in one call, so the table holds exactly these two rows at the
        // start of each test.
        MyFavorite.addToFavorite(app, local, new ArrayList<FihFile>(Arrays.asList(file, folder)));
    }

    /**
     * Returns -1 when no row has this _data, which the tests use to confirm a deletion.
     */
    private long id(FihFile f) {
        try (Cursor c = cr.query(MyFavorite.CONTENT_URI, new String[] { "_id" }, "_data = ?", new String[] { f.mPath },
                null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /**
     * Returns null when the id URI matches no row; getString reads any column as text, which is
     * why is_exists is later compared with "0".
     */
    private String row(long id, String column) {
        try (Cursor c = cr.query(ContentUris.withAppendedId(MyFavorite.CONTENT_URI, id), new String[] { column },
                null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void favoriteDbUtilQueriesInsertsUpdatesAndDeletesThroughTheProvider() {
        long id = id(file);
        assertTrue(MyFavorite.isExitsInFavorite(app, local, file));
        // The lookup takes the id as a string; the item maps the storage type label to mFType, the
        // storage root to mFName and the file path to mFID.
        FavoriteItem item = MyFavorite.getFileListCheckID(app, String.valueOf(id));
        assertEquals(Arrays.asList("TYPE_LOCAL_INTERNAL", local.root, file.mPath),
                Arrays.asList(item.mFType, item.mFName, item.mFID));

        // The row's id is copied into the file before renaming, and the check that follows reads
        // that same row back by id.
        file.mCustFileColumns.mFavoriteID = id;
        assertTrue(MyFavorite.doFavoriteRename(app, file, "b.txt"));
        assertEquals("b.txt", row(id, "_display_name"));
        // CheckItem is an inner class, so it needs a FavoriteService instance; with these
        // arguments one row is updated and its is_exists becomes "0".
        assertEquals(1, MyFavorite.updateFavoriteInfo(app, new FavoriteService(app).new CheckItem(-1, 0, 0, 0), (int) id));
        assertEquals("0", row(id, "is_exists"));

        // Only the file is removed here; the folder stays until it is deleted through its id URI
        // below.
        MyFavorite.RemoveFromFavorite(app, null, local, new ArrayList<FihFile>(Arrays.asList(file)));
        assertFalse(MyFavorite.isExitsInFavorite(app, local, file));
        assertEquals(1, cr.delete(ContentUris.withAppendedId(MyFavorite.CONTENT_URI, id(folder)), null, null));
        assertEquals(-1, id(folder));
    }

    @Test
    public void rowPathsMatchTheIdAndOtherPathsAreRefused() {
        long id = id(file);
        Uri row = ContentUris.withAppendedId(MyFavorite.CONTENT_URI, id);
        // a row's query ANDs the caller's selection; its update and delete take the id alone
        try (Cursor c = cr.query(row, null, "_data = ?", new String[] { folder.mPath }, null)) {
            // No rows come back, because the id belongs to the file while the selection names the
            // folder's path.
            assertEquals(0, c.getCount());
        }
        ContentValues values = new ContentValues();
        values.put("title", "t");
        assertEquals(1, cr.update(row, values, "_data = 'elsewhere'", null));
        // the table path updates nothing
        assertEquals(0, cr.update(MyFavorite.CONTENT_URI, values, null, null));

        // A non-numeric segment after myfavorite matches no URI pattern: query returns null and
        // delete removes nothing.
        Uri other = Uri.parse("content://" + FavoriteProvider.AUTHORITY + "/myfavorite/x");
        assertNull(cr.query(other, null, null, null, null));
        // Insert on an id URI is refused with a null result.
        assertNull(cr.insert(row, values));
        assertEquals(0, cr.delete(other, null, null));

        // a second row with the same storage and path is refused by the unique index
        values.put(MyFavorite.FAVORITE_NAME, local.root);
        values.put(MyFavorite.FAVORITE_TYPE, "TYPE_LOCAL_INTERNAL");
        values.put(MyFavorite.DATA, file.mPath);
        // The values still carry title "t" alongside the three key columns; a duplicate insert
        // returns a URI ending in -1 rather than null.
        assertEquals("-1", cr.insert(MyFavorite.CONTENT_URI, values).getLastPathSegment());

        // The mismatched selection is ignored here too, and the row is gone afterwards.
        assertEquals(1, cr.delete(row, "_data = 'elsewhere'", null));
        assertEquals(-1, id(file));
    }
}
