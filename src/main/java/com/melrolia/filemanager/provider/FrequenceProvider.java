/*
 * Runs a content provider over a local SQLite table that stores how often each file has been
 * opened, and also answers search-suggestion queries. A UriMatcher routes each request to the
 * whole table, a single row by numeric id, or the suggestion path; a URI that matches none of
 * these gets null or 0 back. For suggestions, files are first found in MediaStore by path, then
 * narrowed by name and given their open count from the local table. They are then sorted on that
 * count and turned into suggestion rows with an icon, name, path, intent action and, for the first
 * few, a MediaStore URI. onCreate must run first because it creates the database helper that every
 * other method uses.
 */
package com.melrolia.filemanager.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.search.SortCursor;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FrequenceProvider extends ContentProvider  {
    private static final String TAG = "FrequenceProvider";

    public static final String AUTHORITY = "com.melrolia.filemanager.frequence";

    /**
     * Also used as the name of the count column, both in the extra column added by
     * matrixCursorFromCursor and in getFileUseFreqence's projection and ORDER BY.
     */
    public static final String FREQUENCE_TABLE = "frequence";
    /**
     * insert appends "frequence/<rowId>" to this base with withAppendedPath, while the static
     * getContentUri() joins the table name onto its string form directly.
     */
    public static final Uri CONTENT_AUTHORITY_SLASH = FrequenceDBUtil.Frequence.CONTENT_ID_URI_BASE;
    public static final String _ID = "_id";
    public static final String NAME = "name";
    public static final String PATH = "path";
    public static final String MODIFY_DATE = "modify";
    public static final String SIZE = "size";
    public static final String ICON = "icon";
    public static final String OPEN_TIME = "open_time";

    private static final int FREQUENCES = 1;
    private static final int FREQUENCE = 2;
    private static final int SEARCH_SUGGEST = 3;
    private FrequenceDBHelper mDatabaseHelper;

    private static final UriMatcher sURIMatcher = buildUriMatcher();

    /**
     * "frequence" maps to all rows, "frequence/<digits>" maps to one row, and the suggestion path,
     * with or without a trailing segment, maps to SEARCH_SUGGEST.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, FREQUENCE_TABLE, FREQUENCES);
        matcher.addURI(AUTHORITY, FREQUENCE_TABLE + "/#", FREQUENCE);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        // The helper is created once; each call then asks it for a readable or writable database.
        mDatabaseHelper = new FrequenceDBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String whereClause,
            String[] whereArgs, String sortOrder) {
        // Opened even for suggestion queries, whose file list comes from MediaStore rather than
        // this database.
        SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
        int match = sURIMatcher.match(uri);
        Cursor cursor = null;
        switch (match) {
        case FREQUENCES: {
            cursor = database.query(FREQUENCE_TABLE, projection, whereClause, whereArgs, null, null, sortOrder);
            break;
        }
        case FREQUENCE: {
            long frequenceId = ContentUris.parseId(uri);
            // parseId returns a long, so only digits enter the SQL text; the caller's clause is
            // ANDed inside parentheses, so an OR in it cannot widen the match past this row. For
            // example, .../frequence/7 with "name=?" gives "_id = 7 AND (name=?)".
            String mWhere = _ID + " = " + frequenceId;
            if (!TextUtils.isEmpty(whereClause)) {
                mWhere += (" AND (" + whereClause + ")");
            }
            cursor = database.query(FREQUENCE_TABLE, projection, mWhere, whereArgs, null, null, sortOrder);
            break;
        }
         // The search key is read from whereArgs[0], not from the URI's last segment.
         case SEARCH_SUGGEST:
             String[] columns = {
                     ("_id"),
                     SearchManager.SUGGEST_COLUMN_ICON_1,
                     SearchManager.SUGGEST_COLUMN_TEXT_1,
                     SearchManager.SUGGEST_COLUMN_TEXT_2,
                     SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
                     SearchManager.SUGGEST_COLUMN_INTENT_DATA
                 };

             Cursor extCursor = null;
             Cursor sorCursor = null;
             try {

                 final String[] extcolumns = {
                         MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                         MediaStore.Files.FileColumns.MIME_TYPE
                 };
                 // A null or empty whereArgs throws here, and the catch below then returns a null
                 // cursor; an empty key breaks out with cursor still null.
                 String searchKey = whereArgs[0];
                 if (TextUtils.isEmpty(searchKey)) {
                     break;
                 } else {

                     // Matches the key anywhere in the full path, and the escape clause lets a
                     // backslash mark % or _ as literal; for a key such as "doc" the bound pattern
                     // is "%doc%".
                     String extWhereClause = MediaStore.Files.FileColumns.DATA + " LIKE ? "
                             + " escape '\\'";
                     // a bound value, so a quote stays single
                     String[] extWhereArgs = {
                             "%" + Utils.strQueryFilter(searchKey).replace("''", "'") + "%"
                     };
                     // If MediaStore returns null, matrixCursorFromCursor returns null, the next
                     // line throws, and the catch makes the result null.
                     extCursor = getContext().getContentResolver().query(
                             MediaStore.Files.getContentUri("external"),
                             extcolumns, extWhereClause, extWhereArgs, null);

                     // Keeps only rows whose file name contains the key, adds each file's open
                     // count as a last column, and wraps the result in SortCursor keyed on that
                     // column's index.
                     sorCursor = matrixCursorFromCursor(extCursor, searchKey);
                     sorCursor = new SortCursor(sorCursor, sorCursor
                             .getColumnIndex(FREQUENCE_TABLE));

                 }

                 MatrixCursor cur = new MatrixCursor(columns);
                 cursor = cur;
                 int count = 0;
                 while (sorCursor.moveToNext()) {
                     Object[] objs = new Object[6];
                     count++;
                     int j = sorCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);

                     String adsPath = sorCursor.getString(j);
                     sorCursor.getString(sorCursor
                             .getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                     String intent_action = null;
                     File f = new File(adsPath);
                     boolean isDirectory = f.isDirectory();
                     // Directories get the app's own search-result view action and other files get
                     // the standard view action.
                     if (isDirectory) {
                         intent_action = "com.melrolia.action.SEARCH_RESULT_VIEW";
                     } else {
                         intent_action = Intent.ACTION_VIEW;
                     }
                     Uri dataUri = null;
                     // Only the first N rows, with N taken from an integer resource, cost an extra
                     // MediaStore lookup for a data URI. With N = 5, rows 1 to 5 carry a URI and
                     // row 6 onward carries null.
                     if (count <= FileManagerApp.getApp().getResources().getInteger(R.integer.config_searchSuggestCount)) {
                         dataUri = getContentUri(getContext(), adsPath);
                     }

                     // The values must follow the order of the columns array: _id, icon, name as
                     // text 1, full path as text 2, action, data.
                     objs[0] = (Integer.valueOf(sorCursor.getInt(sorCursor.getColumnIndex("_id"))));
                     objs[1] = Integer.valueOf(Utils.getIconResourceId(adsPath));
                     objs[2] = Utils.getNameFromPath(adsPath);
                     objs[3] = adsPath;
                     objs[4] = intent_action;
                     objs[5] = dataUri;
                     cur.addRow(objs);
                 }

             } catch (Exception e) {
                 Log.e(TAG, "FrequenceProvider: Universal search exception," + e.getMessage());
                 cursor = null;
             } finally {
                 // extCursor is already closed inside matrixCursorFromCursor, so only the wrapped
                 // result is closed here.
                 if (sorCursor != null) {
                     sorCursor.close();
                 }

             }
             break;
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Throws for every URI, matched or not.
        throw new RuntimeException("Not implement");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertUri = null;
        int match = sURIMatcher.match(uri);
        switch (match) {
        // Inserts are accepted only on the table URI; the single-row URI and unmatched URIs leave
        // insertUri null. If SQLiteDatabase.insert fails it returns -1, which ends up in the
        // returned URI.
        case FREQUENCES: {
            long rowId = mDatabaseHelper.getWritableDatabase().insert(FREQUENCE_TABLE, null, values);
            insertUri = Uri.withAppendedPath(CONTENT_AUTHORITY_SLASH, FREQUENCE_TABLE + "/" + rowId);
            break;
        }
        case FREQUENCE: {
            break;
        }
        }
        return insertUri;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int iresult = 0;
        int match = sURIMatcher.match(uri);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        String strSelectin = where;
        switch (match) {
        case FREQUENCES: {
            iresult = db.delete(FREQUENCE_TABLE, where, whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            break;
        }
        case FREQUENCE: {
            // For a row URI, the id from the last segment replaces the caller's selection and
            // arguments entirely, so .../frequence/12 deletes only _id=12 whatever where says.
            String strID = uri.getLastPathSegment();
            if (strID != null) {
                strSelectin = _ID + "=" + strID;
                whereArgs = null;
            }
            iresult = db.delete(FREQUENCE_TABLE, strSelectin, whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
        }
        default:
            break;
        }
        return iresult;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int iResult = 0;
        int match = sURIMatcher.match(uri);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        switch (match) {
        // Updates are applied only to a single row; the table URI and unmatched URIs return 0 and
        // change nothing.
        case FREQUENCE: {
            String strID = uri.getLastPathSegment();
            String strSelectin = where;
            if (strID != null) {
                strSelectin = _ID + "=" + strID;
                whereArgs = null;
            }
            iResult = db.update(FREQUENCE_TABLE, values, strSelectin, whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            break;
        }
        default:
            break;
        }
        return iResult;
    }

    /**
     * Built by string concatenation of the base URI and the table name.
     */
    public static Uri getContentUri() {
        Uri uri = Uri.parse(CONTENT_AUTHORITY_SLASH + FREQUENCE_TABLE);
        return uri;
    }

    /**
     * Copies each source row as strings and appends the file's open count. A row is kept only if
     * the last path segment contains the filter, compared in upper case. A null source returns
     * null, the source is closed in every other case, and filter must be non-null.
     */
    public MatrixCursor matrixCursorFromCursor(Cursor cursor, String filter) {
        MatrixCursor newCursor = null;
        if (cursor == null) {
            return null;
        }
        // Locale.US keeps the case mapping the same on every device, so letters such as i are not
        // converted by locale-specific rules like Turkish.
        String KEY_WORD = filter.toUpperCase(Locale.US);

        String[] columnNames = cursor.getColumnNames();
        List<String> columnlist = Arrays.asList(columnNames);

        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and add would
        // throw.
        List<String> columnList = new ArrayList<String>(columnlist);
        columnList.add(FREQUENCE_TABLE);

        String[] columns = new String[columnList.size()];
        columns = columnList.toArray(columns);

        newCursor = new MatrixCursor(columns);
        // One array is reused for every row because MatrixCursor.addRow copies the values it is
        // given.
        Object[] rowdata = new Object[columns.length];
        try {
            int position = -1;
            // Rewinds to before the first row so the loop sees every row even if the cursor was
            // moved earlier.
            cursor.moveToPosition(position);
            while (cursor.moveToNext()) {
                int j = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                String path = cursor.getString(j);
                if (!(Utils.getNameFromPath(path).toUpperCase(Locale.US).contains(KEY_WORD))) {
                    continue;
                }
                // Relies on the new columns following the source order. With source columns _id,
                // _data and mime_type, indices 0 to 2 are copied and index 3 holds the count.
                for (int i = 0; i < columns.length - 1; i++) {
                    rowdata[i] = cursor.getString(i);
                }
                rowdata[columns.length - 1] = getFileUseFreqence(path);

                newCursor.addRow(rowdata);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return newCursor;
    }

    /**
     * Returns the count column of the table row whose _data equals the path, or 0 when no row
     * exists or the query fails. If several rows share a path, the ascending ORDER BY returns the
     * smallest count.
     */
    private int getFileUseFreqence(String filepath) {
        SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();

        final String[] freqcolumns = {
                FrequenceProvider._ID, "_data", FrequenceProvider.FREQUENCE_TABLE
        };
        String freqquery = "_data" + " = ? ";
        String[] QueryArgs = {
            filepath
        };
        Cursor cursor = null;
        try {
            cursor = database.query(FrequenceProvider.FREQUENCE_TABLE, freqcolumns, freqquery,
                    QueryArgs, null, null, FrequenceProvider.FREQUENCE_TABLE);
            cursor.moveToFirst();
            if (cursor != null && cursor.getCount() > 0) {
                return cursor.getInt(cursor.getColumnIndex(FrequenceProvider.FREQUENCE_TABLE));
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    /**
     * Get the content URI
     **/
    public Uri getContentUri(Context context, String path) {
        // Looks up the MediaStore files id for an exact path and returns the external files
        // content URI with that id appended; the result is null if the path is not indexed or the
        // query fails.
        final Uri contentUri = MediaStore.Files.getContentUri("external");
        final ContentResolver contentResolver = context.getContentResolver();
        String where = MediaStore.Files.FileColumns.DATA + " = ?";
        final String[] whereArgs = {
                path
        };

        final String[] columns = {
                MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA
        };

        Cursor cr = null;
        Uri uri = null;
        try {
            // Exact equality on the DATA column, and only the first matching row is used.
            cr = contentResolver.query(contentUri, columns, where, whereArgs, null);
            if (cr != null && cr.moveToFirst()) {
                final int id = cr.getInt(cr.getColumnIndex(MediaStore.Files.FileColumns._ID));
                uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
            }
        } catch (Exception e) {
            LogTool.w(TAG, "", e);
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return uri;
    }

}
