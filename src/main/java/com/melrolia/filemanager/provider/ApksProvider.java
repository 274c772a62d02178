/*
 * Exposes the apks SQLite table through a ContentProvider, with rows reached either as the whole
 * collection or by numeric id. Each operation matches the URI against two patterns, "apks" and
 * "apk/#", and acts only on the patterns it handles: query serves both, insert only the
 * collection, update only a single row, and delete both. Insert returns an "apk/<id>" URI that the
 * id paths of query, update and delete accept. Delete and update notify the content resolver of
 * the change on the URI they were given. getContentUri builds the collection URI used to reach the
 * table.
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

public class ApksProvider extends ContentProvider {
    public static final String AUTHORITY = "com.melrolia.filemanager";
    public static final String APKS_TABLE = "apks";
    public static final Uri CONTENT_AUTHORITY_SLASH = Uri.parse("content://"
            + AUTHORITY + "/");

    public static final String _ID = "_id";

    public static final String PATH = "path";
    public static final String NAME = "name";
    public static final String SIZE = "size";
    public static final String ICON = "icon";
    public static final String MODIFY_DATE = "modify";

    private static final int APKS = 1;
    private static final int APK_ID = 2;
    private DatabaseHelper mDatabaseHelper;

    /**
     * Unmatched URIs map to NO_MATCH, which the operations below treat as a no-op: query and
     * insert return null, while update and delete return 0.
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, "apks", APKS);
        // # matches only a numeric segment, so apk/12 is an id URI while apk/abc matches nothing.
        matcher.addURI(AUTHORITY, "apk/#", APK_ID);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Only creates the helper; the database is opened by the get*Database calls inside each
        // operation.
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        final int match = sURIMatcher.match(uri);
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        switch (match) {
        case APKS:
            cursor = db.query(APKS_TABLE, projection, selection, selectionArgs,
                    null, null, sortOrder);
            break;
        case APK_ID:
            long id = ContentUris.parseId(uri);
            // The id comes from the URI's last segment and is ANDed with any caller selection:
            // apk/7 with selection "name = ?" runs "_id = 7 AND name = ?", still bound by
            // selectionArgs.
            String where = "_id = " + id;
            if (!TextUtils.isEmpty(selection)) {
                where += " AND " + selection;
            }

            cursor = db.query(APKS_TABLE, projection, where, selectionArgs,
                    null, null, sortOrder);
            break;
        default:
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        throw new RuntimeException("Not implement");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        Uri insertUri = null;
        final int match = sURIMatcher.match(uri);
        switch (match) {
        case APKS:
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
            long id = db.insert(APKS_TABLE, null, values);
            // Builds the row URI from the new row id, e.g. id 5 gives .../apk/5, which query,
            // update and delete match as APK_ID.
            insertUri = Uri.withAppendedPath(CONTENT_AUTHORITY_SLASH, "apk/"
                    + id);
            break;
        }
        return insertUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int iResult = 0;
        final int match = sURIMatcher.match(uri);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        switch (match) {
        case APKS:
            iResult = db.delete(APKS_TABLE, selection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            break;
        case APK_ID:
            String strSelection = selection;
            String strID = uri.getLastPathSegment();
            if (strID != null) {
                // For an id URI the caller's selection is replaced by the id match, not combined
                // with it: apk/5 deletes where _id=5 whatever selection was passed.
                strSelection = "_id=" + strID;
            }
            iResult = db.delete(APKS_TABLE, strSelection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            break;
        }
        return iResult;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int iResult = 0;
        final int match = sURIMatcher.match(uri);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        switch (match) {
        // Only single-row updates are handled; an "apks" URI updates nothing and returns 0.
        case APK_ID:
            String strSelection = selection;
            String strID = uri.getLastPathSegment();
            if (strID != null) {
                strSelection = "_id=" + strID;
            }
            iResult = db.update(APKS_TABLE, values, strSelection,
                    selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            break;
        }
        return iResult;

    }

    public static Uri getContentUri() {
        // Joining the base, which ends in a slash, with the table name gives the "apks" collection
        // URI that the matcher maps to APKS.
        return Uri.parse(CONTENT_AUTHORITY_SLASH + APKS_TABLE);
    }
}
