/*
 * Opens the private favorite.db database that holds the myfavorite table. The table stores a
 * favorite's name and type with file and media columns, and a unique index covers name, type and
 * _data. Construction first runs syncFavoriteDB, which copies a favorite.db left under the hidden
 * file-manager folder into the app's databases folder and then deletes the old file.
 * SQLiteOpenHelper then finds the moved data when it later opens the database. A stored schema
 * version above DB_VERSION leads to onDowngrade, which drops the myfavorite table and recreates it
 * empty.
 */
package com.melrolia.filemanager.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.melrolia.filemanager.util.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class FavoriteDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "FavoriteDBHelper";
    private static final boolean DEBUG = false;
    /**
     * One name serves both the helper's database and the migration target, so the copied file is
     * the one SQLiteOpenHelper opens.
     */
    private static final String MyFavorite_DbName = "favorite.db";
    /**
     * Version handed to SQLiteOpenHelper; a database stamped with any higher version reaches
     * onDowngrade with newVersion equal to this 1000.
     */
    private static final int DB_VERSION = 1000;

    private static final String sql = "CREATE TABLE IF NOT EXISTS "
            + FavoriteProvider.MYFAVORITE_TABLE
            + " (" + FavoriteProvider._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + FavoriteProvider.NAME + " TEXT COLLATE LOCALIZED,"
            + FavoriteProvider.ICON + " TEXT,"
            + FavoriteProvider.PATH + " TEXT,"
            + FavoriteProvider.SIZE + " INTEGER,"
            + FavoriteProvider.MODIFY_DATE + " INTEGER"
            + ");";
    private static final String FileManager_Cache_Dir =
            Constants.FILEMANAGER_HIDEN_PATH + File.separator + "myfavorite" + File.separator;
    /**
     * Location of the old favorite.db: the hidden path followed by /myfavorite/favorite.db.
     * syncFavoriteDB moves any file found here.
     */
    public static final String mDbName =
            FileManager_Cache_Dir + MyFavorite_DbName;

    public FavoriteDBHelper(Context context) {
        // SQLiteOpenHelper does not open the file in its constructor, so the copy made next
        // finishes before the first getReadableDatabase or getWritableDatabase call.
        super(context, MyFavorite_DbName, null, DB_VERSION);
        // Migration for an old favorite.db kept in the external cache dir
        syncFavoriteDB();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when favorite.db has no schema yet, such as a first
        // install where no old file was migrated.
        createMyFavoriteTable(db);
    }

    private void createMyFavoriteTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE myfavorite(" + "_id INTEGER PRIMARY KEY ,"
                + FavoriteDBUtil.MyFavorite.FAVORITE_NAME + " TEXT NOT NULL,"
                + FavoriteDBUtil.MyFavorite.FAVORITE_TYPE + " TEXT NOT NULL,"
                + "file_id INTEGER," + "_data TEXT," + "parent INTEGER," + "_size INTEGER,"
                + "format INTEGER," + "mime_type TEXT," + "_display_name TEXT,"
                + "date_modified INTEGER," + "media_type INTEGER," + "title TEXT,"
                + "is_exists INTEGER"
                + ")");

        // Because of this index, a second row with the same name, type and _data is rejected, so a
        // path is stored at most once per name and type.
        db.execSQL(" CREATE UNIQUE INDEX FAVORITE_INDEX ON myfavorite ( "
                + FavoriteDBUtil.MyFavorite.FAVORITE_NAME + ","
                + FavoriteDBUtil.MyFavorite.FAVORITE_TYPE + ",_data ) ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {
        throw new RuntimeException("Not implement");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onDowngrade..... oldVersion= " + oldVersion + " newVersion"+ newVersion);

        // newVersion always equals DB_VERSION here, so this branch runs on every downgrade and
        // discards all stored favorites instead of converting them.
        if(newVersion == 1000){

            dropAllTables(db);
            createFavoriteforV1000(db);

        }

    }

    /**
     * Collects every table name from sqlite_master except the android_metadata and sqlite_sequence
     * tables that Android and SQLite maintain, logs each one, and compares it with
     * MYFAVORITE_TABLE before dropping.
     */
    public void dropAllTables(SQLiteDatabase db){

        String tableName;
        List<String> tables = new ArrayList<String>();
        Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table';", null);
        if (cursor != null) {
            cursor.moveToFirst();
            while(cursor != null && !cursor.isAfterLast()){
                // Column 1 of sqlite_master is the name column, after type at column 0.
                tableName = cursor.getString(1);
                if(!tableName.equals("android_metadata") && !tableName.equals("sqlite_sequence"))
                    tables.add(tableName);
                cursor.moveToNext();

            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // only the favorite table is actually dropped
        for(String name : tables){
            Log.d(TAG, "tableName= " + name);
            if(FavoriteProvider.MYFAVORITE_TABLE.equals(name))
                db.execSQL("DROP TABLE IF EXISTS " + name);
        }

    }

    /**
     * Builds the same schema and index as createMyFavoriteTable, so a database rebuilt by
     * onDowngrade matches a fresh install.
     */
    private void createFavoriteforV1000(SQLiteDatabase db ){

        db.execSQL("CREATE TABLE myfavorite(" + "_id INTEGER PRIMARY KEY ,"
                + FavoriteDBUtil.MyFavorite.FAVORITE_NAME + " TEXT NOT NULL,"
                + FavoriteDBUtil.MyFavorite.FAVORITE_TYPE + " TEXT NOT NULL,"
                + "file_id INTEGER," + "_data TEXT," + "parent INTEGER," + "_size INTEGER,"
                + "format INTEGER," + "mime_type TEXT," + "_display_name TEXT,"
                + "date_modified INTEGER," + "media_type INTEGER," + "title TEXT,"
                + "is_exists INTEGER"
                + ")");

        db.execSQL(" CREATE UNIQUE INDEX FAVORITE_INDEX ON myfavorite ( "
                + FavoriteDBUtil.MyFavorite.FAVORITE_NAME + ","
                + FavoriteDBUtil.MyFavorite.FAVORITE_TYPE + ",_data ) ");

    }

    private void createTableforV1001(SQLiteDatabase db){

    }

    /**
     * Copies the old file over any favorite.db already in the app's databases folder, then deletes
     * the source.
     */
    private void syncFavoriteDB() {
        File oldDb = new File(mDbName);
        File folder = new File("/data/data/com.melrolia.filemanager/databases");
        File newDb = new File(folder, MyFavorite_DbName);

        // If there is old DB, move it
        if (oldDb.exists()) {
            try {
                copyFile(oldDb, newDb);
                // Delete runs only after copyFile returns. If the copy throws, the source stays
                // and the next helper construction tries again.
                oldDb.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies src into dst, which is created or truncated, through file channels. The finally block
     * closes whichever channels were opened, and that includes the input channel when opening dst
     * throws.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }
}
