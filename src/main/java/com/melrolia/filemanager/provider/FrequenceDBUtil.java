/*
 * Counts how often each file path is used, through the content provider at the
 * com.melrolia.filemanager.frequence authority. Frequence holds that table's URIs and column
 * names, which match the schema FrequenceDBHelper creates. Each updateFrequence overload first
 * runs getRefreshFileInfo, which fills the file's id, format, title, media type and MIME type from
 * the external MediaStore Files table. It then looks the path up by _data and either raises each
 * matching row's count by one or inserts a single row with count 1. Exceptions thrown by the
 * resolver calls are logged or swallowed rather than passed to the caller.
 */
package com.melrolia.filemanager.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.Utils;

import java.io.File;

public class FrequenceDBUtil {

    public static final String AUTHORITY = "com.melrolia.filemanager.frequence";

    private static final String SCHEME = "content://";

    private static final String TAG = "frequence";

    /**
     * Contract for the frequence table: URIs built from AUTHORITY, column names equal to those in
     * FrequenceDBHelper.createFrequenceTable, and the two counting helpers.
     */
    public static final class Frequence implements BaseColumns {

        public static final String TABLE_NAME = "frequence";

        private static final String PATH_FREQUENCE = "/frequence";
        private static final String PATH_FREQUENCE_ID = "/frequence/";
        /** The content:// style URL for this table */
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
                + PATH_FREQUENCE);

        /** The content URI base for a single entry. Callers must
         * append a numeric entry id to this Uri to retrieve an entry
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME
                + AUTHORITY + PATH_FREQUENCE_ID);

        /**
         * The content URI match pattern for a single entry, specified by its ID.
         */
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME
                + AUTHORITY
                + PATH_FREQUENCE + "/" + "/#");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of entries.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.frequence";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single entry.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.frequences";

        /**
         * Column names of the frequence table; FREQUENCE is the use counter and DATA is the file
         * path that every lookup matches on.
         */
        public static final String FREQUENCE_ID = "_id";
        public static final String FREQUENCE = "frequence";
        public static final String FILE_ID = "file_id";
        public static final String FORMAT = "format";
        public static final String MEDIA_TYPE = "media_type";
        public static final String TITLE_TYPE = "title";
        public static final String MIME_TYPE = "mime_type";
        public static final String SIZE = "_size";
        public static final String DATA = "_data";
        public static final String PARENT = "parent";
        public static final String DISPLAY_NAME = "_display_name";
        public static final String DATE_MODIFIED = "date_modified";

        /**
         * Position of the id among the path segments of a single-entry URI: for /frequence/42,
         * segment 0 is frequence and segment 1 is 42.
         */
        public static final int EVENTTYPE_ID_PATH_POSITION = 1;

        private static final int FREQUENCE_ADDED_NONE = 0;
        private static final int FREQUENCE_ADDED_SOME = 1;
        private static final int FREQUENCE_ADDED_ALL = 2;

        /**
         * Raises the count for file.mPath by one, or inserts the path with count 1 when no row has
         * it. The path goes into selectionArgs before getRefreshFileInfo runs. That call returns
         * the same object with media columns filled in, so the lookup and the insert use the same
         * path.
         */
        public static void updateFrequence(Context context, FihFile file) {
            // check exist before add.
            Cursor c = null;
            Uri contentURI = CONTENT_URI;
            // Matching with a bound argument means a path containing quotes needs no escaping in
            // this query.
            String selection = "_data" + " = ? ";
            String[] selectionArgs = { file.mPath };
            file = FrequenceDBUtil.getRefreshFileInfo(context, file);
            try {
                c = context.getContentResolver().query
                                (contentURI, null, selection, selectionArgs, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        if(c.isAfterLast()) {
                            break;
                        }
                        // Id and current count are read from the row. They are used to write count
                        // plus one back through the row's own URI.
                        long id    = c.getLong(c.getColumnIndex(Frequence.FREQUENCE_ID));
                        int frequence = c.getInt(c.getColumnIndex(Frequence.FREQUENCE));
                        Uri uri = Uri.withAppendedPath(contentURI, Long.toString(id));
                        ContentValues values = new ContentValues();
                        values.put(Frequence.FREQUENCE, frequence + 1);
                        context.getContentResolver().update(uri, values, null, null);
                        context.getContentResolver().notifyChange(uri, null);
                    } while (c.moveToNext());
                    // Returning here skips the insert, and the finally block still closes the
                    // cursor.
                    return;
                }
                // No row has this path, so a new row is built from the refreshed file, with parent
                // fixed at 0 and the count starting at 1.
                contentURI = CONTENT_URI;
                ContentValues values = new ContentValues();
                values.put(Frequence.FILE_ID, file.mCustFileColumns.mFileID);
                values.put(Frequence.DATA, file.mPath);
                values.put(Frequence.PARENT, 0);
                values.put(Frequence.SIZE, file.mSize);
                values.put(Frequence.FORMAT, file.mCustFileColumns.mFormat);
                values.put(Frequence.MIME_TYPE, file.mCustFileColumns.mMIMEType);
                values.put(Frequence.DISPLAY_NAME, file.mName);
                values.put(Frequence.DATE_MODIFIED, file.mModified);
                values.put(Frequence.MEDIA_TYPE, file.mCustFileColumns.mMediaType);
                values.put(Frequence.TITLE_TYPE, file.mCustFileColumns.mTitle);
                values.put(Frequence.FREQUENCE, 1);
                context.getContentResolver().insert(contentURI, values);
                // Observers of the table URI are told about the new row. Updated rows above notify
                // their own row URIs instead.
                context.getContentResolver().notifyChange(contentURI, null);
            } catch (Exception e) {
                // Any exception from the query, update or insert is logged at debug level and not
                // rethrown. The cursor is still closed in finally.
                Log.d(TAG, "e:" + e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        /**
         * Same steps as the FihFile overload after wrapping the File in a new FihFile. newFile is
         * the very object getRefreshFileInfo received, so fihFile and newFile share one path and
         * one set of media columns.
         */
        public static void updateFrequence(Context context, File file) {
            // check exist before add.
            Cursor c = null;
            Uri contentURI = CONTENT_URI;
            String selection = "_data" + " = ? ";
            FihFile fihFile = new FihFile(file);
            String[] selectionArgs = { fihFile.mPath };
            FihFile newFile = getRefreshFileInfo(context, fihFile);
            try {
                c = context.getContentResolver().query
                                (contentURI, null, selection, selectionArgs, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        if(c.isAfterLast()) {
                            break;
                        }
                        long id    = c.getLong(c.getColumnIndex(Frequence.FREQUENCE_ID));
                        int frequence = c.getInt(c.getColumnIndex(Frequence.FREQUENCE));
                        Uri uri = Uri.withAppendedPath(contentURI, Long.toString(id));
                        ContentValues values = new ContentValues();
                        values.put(Frequence.FREQUENCE, frequence + 1);
                        context.getContentResolver().update(uri, values, null, null);
                        context.getContentResolver().notifyChange(uri, null);
                    } while (c.moveToNext());
                    return;
                }
                // Insert values come from newFile, which carries MediaStore's id, format, MIME
                // type, media type and title when the refresh found a matching row.
                contentURI = CONTENT_URI;
                ContentValues values = new ContentValues();
                values.put(Frequence.FILE_ID, newFile.mCustFileColumns.mFileID);
                values.put(Frequence.DATA, newFile.mPath);
                values.put(Frequence.PARENT, 0);
                values.put(Frequence.SIZE, newFile.mSize);
                values.put(Frequence.FORMAT, newFile.mCustFileColumns.mFormat);
                values.put(Frequence.MIME_TYPE, newFile.mCustFileColumns.mMIMEType);
                values.put(Frequence.DISPLAY_NAME, newFile.mName);
                values.put(Frequence.DATE_MODIFIED, newFile.mModified);
                values.put(Frequence.MEDIA_TYPE, newFile.mCustFileColumns.mMediaType);
                values.put(Frequence.TITLE_TYPE, newFile.mCustFileColumns.mTitle);
                values.put(Frequence.FREQUENCE, 1);
                context.getContentResolver().insert(contentURI, values);
                context.getContentResolver().notifyChange(contentURI, null);
            } catch (Exception e) {
                Log.d(TAG, "e:" + e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

    }

    /**
     * For a non-folder whose mFileID is still 0, copies id, format, title, media type and MIME
     * type from the first MediaStore Files row whose _data equals the path. Folders and files with
     * a nonzero id are returned without any query. Every return hands back the same mFile object,
     * changed in place. When MediaStore has no row, mFileID stays 0 and the next call queries
     * again.
     */
    public static FihFile getRefreshFileInfo(Context context, FihFile mFile) {

        if (!mFile.mIsFolder && (mFile.mCustFileColumns.mFileID == 0)) {
            ContentResolver resolver = context.getContentResolver();
            // The path is placed into the where clause through Utils.getDBString instead of
            // selectionArgs, which is why the query passes null arguments.
            String whereClause = MediaStore.Files.FileColumns.DATA + " = "
                    + Utils.getDBString(mFile.mPath);
            String[] columns = new String[] {
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.FORMAT,
                    MediaStore.Files.FileColumns.TITLE,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE
            };

            Cursor cursor = null;
            try {
                // The "external" volume name selects the MediaStore Files collection of the
                // primary external storage.
                cursor = resolver.query(MediaStore.Files.getContentUri("external"),
                        columns, whereClause, null, null);

                // Only the first row is read; any further rows for the same path are ignored.
                if (cursor != null && cursor.moveToFirst()) {
                    // Fields are assigned one at a time, so an exception partway leaves the
                    // earlier ones set even though the catch then returns the file.
                    mFile.mCustFileColumns.mFileID = cursor.getInt(cursor.getColumnIndex(
                            MediaStore.Files.FileColumns._ID));
                    mFile.mCustFileColumns.mFormat = cursor.getInt(cursor.getColumnIndex(
                            MediaStore.Files.FileColumns.FORMAT));
                    mFile.mCustFileColumns.mTitle = cursor.getString(cursor.getColumnIndex(
                            MediaStore.Files.FileColumns.TITLE));
                    mFile.mCustFileColumns.mMediaType = cursor.getInt(cursor.getColumnIndex(
                            MediaStore.Files.FileColumns.MEDIA_TYPE));
                    mFile.mCustFileColumns.mMIMEType = cursor.getString(cursor.getColumnIndex(
                            MediaStore.Files.FileColumns.MIME_TYPE));
                }
            } catch (Exception e) {
                // ignore the exception and return the file unchanged
                return mFile;
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return mFile;
    }

}
