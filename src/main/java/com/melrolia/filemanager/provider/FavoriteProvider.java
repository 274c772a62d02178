/*
 * Content provider for the myfavorite table of FavoriteDBHelper, under the
 * com.melrolia.filemanager.myfavorite authority. A UriMatcher sorts each URI into either the whole
 * table or a single row addressed by numeric id. query, insert, delete and update then turn that
 * into SQLiteDatabase calls on one helper created in onCreate. Delete and update notify observers
 * of the URI they were given. For URIs matching neither pattern, those four methods return null or
 * 0 without changing the table.
 */
package com.melrolia.filemanager.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class FavoriteProvider extends ContentProvider {
    public static final String AUTHORITY = "com.melrolia.filemanager.myfavorite";
    /**
     * Base URI taken from FavoriteDBUtil.MyFavorite. insert and getContentUri append the table
     * path to it.
     */
    public static final Uri CONTENT_AUTHORITY_SLASH =FavoriteDBUtil.MyFavorite.CONTENT_ID_URI_BASE;
    public static final String MYFAVORITE_TABLE = "myfavorite";
    public static final String _ID = "_id";
    public static final String NAME = "name";
    public static final String ICON = "icon";
    public static final String PATH = "path";
    public static final String SIZE = "size";
    public static final String MODIFY_DATE = "modify";

    /**
     * Match codes: FAVOROTES for the path myfavorite, FAVOROTE for myfavorite followed by one
     * numeric segment.
     */
    private static final int FAVOROTES = 1;
    private static final int FAVOROTE = 2;
    private static final UriMatcher sURIMatcher = buildUriMatcher();

    private FavoriteDBHelper mDatabaseHelper;

    /**
     * "#" matches digits only, so a FAVOROTE URI always ends in a parsable id. For example,
     * myfavorite/12 gives FAVOROTE, while myfavorite/abc gives NO_MATCH.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, MYFAVORITE_TABLE, FAVOROTES);
        matcher.addURI(AUTHORITY, MYFAVORITE_TABLE + "/#", FAVOROTE);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Building the helper runs its favorite.db migration at provider startup; the database
        // file itself opens on the first query or write.
        mDatabaseHelper = new FavoriteDBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        int code = sURIMatcher.match(uri);

        Cursor cursor = null;
        switch (code) {
            case FAVOROTES:
                cursor = db.query(MYFAVORITE_TABLE, projection, selection, selectionArgs, null,
                        null, sortOrder);
                break;
             case FAVOROTE:
                 long rowId = ContentUris.parseId(uri);
                 // For myfavorite/12 with selection "name = ?", the clause becomes "_id = 12 AND
                 // (name = ?)". The caller's selectionArgs still bind to the caller's own
                 // placeholders.
                 String where = _ID + " = " + rowId;
                 if (!TextUtils.isEmpty(selection))
                     where += " AND (" + selection + ")";
                 cursor = db.query(MYFAVORITE_TABLE, projection, where, selectionArgs, null, null, sortOrder);
                 break;
            default:
                // Unmatched URIs leave cursor null, and that null is returned.
                break;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        throw new RuntimeException("Not implement");
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {

        Uri resultUri = null;
        int code = sURIMatcher.match(uri);
        switch (code) {

        case FAVOROTES:

            long id = -1;
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
            // db.insert returns -1 when the row is rejected, for example by the unique name, type
            // and _data index. That -1 is then appended to the returned URI.
            id = db.insert(MYFAVORITE_TABLE, null, contentValues);
            // Result is the base URI plus "myfavorite/" plus the new row id; row id 7 gives the
            // base followed by myfavorite/7.
            resultUri = Uri.withAppendedPath(CONTENT_AUTHORITY_SLASH, MYFAVORITE_TABLE + "/" + id);
            break;
        default:
            break;
        }
        return resultUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int iResult = 0;
        String strID = null;
        String strSelection = null;

        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        switch (uriType) {

        case FAVOROTES:
            strSelection = selection;
            // Following SQLiteDatabase.delete, a null selection removes every row in the table.
            iResult = db.delete(MYFAVORITE_TABLE, strSelection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            break;
        case FAVOROTE:
            // For a single-row URI the id replaces the caller's selection and its arguments are
            // dropped, so any selection passed along with an id URI has no effect.
            strID = uri.getLastPathSegment();
            strSelection = selection;
            if (strID != null) {
                strSelection = _ID + "=" + strID;
                selectionArgs = null;
            }
            iResult = db.delete(MYFAVORITE_TABLE, strSelection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            break;
        default:
            break;
        }
        return iResult;

    }

    @Override
    public int update(Uri uri, ContentValues contentValues,
            String selection, String[] selectionArgs) {
        int iResult = 0;
        String strID = null;
        String strSelection = null;
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        switch (uriType) {
        // Only single-row URIs are updated. A FAVOROTES URI falls to default, returns 0 and
        // changes nothing.
        case FAVOROTE:
            strID = uri.getLastPathSegment();
            strSelection = selection;
            if (strID != null) {
                strSelection = _ID + "=" + strID;
                selectionArgs = null;
            }
            iResult = db.update(MYFAVORITE_TABLE, contentValues, strSelection,
                    selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            break;
        default:
            break;
        }
        return iResult;
    }

    /**
     * Joins the base URI's string form and the table name directly, with no separator added
     * between them.
     */
    public static Uri getContentUri() {
        return Uri.parse(CONTENT_AUTHORITY_SLASH+MYFAVORITE_TABLE);
    }
}
