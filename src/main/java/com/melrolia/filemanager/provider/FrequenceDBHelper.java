/*
 * Opens the private frequence.db database. Its frequence table stores one row per file path, with
 * media columns and a frequence counter, kept unique by an index on _data. The constructor first
 * moves a frequence.db left under the hidden file-manager folder into the app's databases folder,
 * so SQLiteOpenHelper opens the moved data on first use. A stored version above DB_VERSION sends
 * SQLiteOpenHelper to onDowngrade, which drops the frequence table and recreates it empty.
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

public class FrequenceDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "FrequenceDBHelper";

    private static final boolean DEBUG = false;

    /**
     * Shared by SQLiteOpenHelper and the migration, so the copied file is the one that gets
     * opened.
     */
    private static final String Frequence_DbName = "frequence.db";

    private static final int DB_VERSION = 1000;

    private static final String sql = "CREATE TABLE IF NOT EXISTS "
            + "frequence"
            + " (" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "name" + " TEXT COLLATE LOCALIZED,"
            + "icon" + " TEXT,"
            + "path" + " TEXT,"
            + "size" + " INTEGER,"
            + "modify" + " INTEGER"
            + "open_time" + " INTEGER"
            + ");";
    private static final String FileManager_Cache_Dir =
            Constants.FILEMANAGER_HIDEN_PATH + File.separator + "frequence" + File.separator;
    /**
     * Location of the old database: the hidden path followed by /frequence/frequence.db.
     * syncFrequenceDB moves any file found here.
     */
    public static final String mDbName =
            FileManager_Cache_Dir + Frequence_DbName;

    public FrequenceDBHelper(Context context) {
        // SQLiteOpenHelper defers opening until getReadableDatabase or getWritableDatabase, so the
        // copy made next completes before the file is read.
        super(context, Frequence_DbName, null, DB_VERSION);
        // Migration for an old frequence.db kept in the external cache dir
        syncFrequenceDB();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when frequence.db has no schema yet, such as a first install with nothing to
        // migrate.
        createFrequenceTable(db);
    }

    private void createFrequenceTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE frequence(" + "_id INTEGER PRIMARY KEY ,"
                + "file_id INTEGER," + "_data TEXT," + "parent INTEGER,"
                + "_size INTEGER," + "format INTEGER," + "mime_type TEXT,"
                + "_display_name TEXT," + "date_modified INTEGER,"
                + "media_type INTEGER," + "title TEXT," + "frequence INTEGER"
                + ")");
        // With this index a second insert for the same _data fails, so a repeated open has to be
        // counted by updating the existing row.
        db.execSQL(" CREATE UNIQUE INDEX FREQUENCE_INDEX ON frequence ( _data ) ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {
        throw new RuntimeException("Not implement");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){

        Log.d(TAG, "onDowngrade..... oldVersion= " + oldVersion + " newVersion"+ newVersion);

        // newVersion always equals DB_VERSION here, so every downgrade discards the stored counts.
        if(newVersion == 1000){

            dropAllTables(db);
            createFrequenceforV1000(db);

        }
    }

    /**
     * Lists table names from sqlite_master, leaving out android_metadata and sqlite_sequence. It
     * logs each name and compares it with FrequenceDBUtil.Frequence.TABLE_NAME before dropping.
     */
    public void dropAllTables(SQLiteDatabase db){

        String tableName;
        List<String> tables = new ArrayList<String>();
        Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table';", null);
        if (cursor != null) {
            cursor.moveToFirst();
            while(cursor != null && !cursor.isAfterLast()){
                // Index 1 reads the name column of sqlite_master; index 0 is type.
                tableName = cursor.getString(1);
                if(!tableName.equals("android_metadata") && !tableName.equals("sqlite_sequence"))
                    tables.add(tableName);
                cursor.moveToNext();

            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // only the frequence table is actually dropped
        for(String name : tables){
            Log.d(TAG, "tableName= " + name);
            if(FrequenceDBUtil.Frequence.TABLE_NAME.equals(name))
                db.execSQL("DROP TABLE IF EXISTS " + name);
        }

    }

    /**
     * Matches createFrequenceTable, so a downgraded database ends up with the same schema and
     * index as a fresh one.
     */
    private void createFrequenceforV1000(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE frequence(" + "_id INTEGER PRIMARY KEY ,"
                + "file_id INTEGER," + "_data TEXT," + "parent INTEGER,"
                + "_size INTEGER," + "format INTEGER," + "mime_type TEXT,"
                + "_display_name TEXT," + "date_modified INTEGER,"
                + "media_type INTEGER," + "title TEXT," + "frequence INTEGER"
                + ")");
        db.execSQL(" CREATE UNIQUE INDEX FREQUENCE_INDEX ON frequence ( _data ) ");
    }

    /**
     * Copies the old file over any frequence.db already in the app's databases folder. The source
     * is deleted only after the copy returns; a failed copy leaves it in place for the next
     * construction to retry.
     */
    private void syncFrequenceDB() {
        File oldDb = new File(mDbName);
        File folder = new File("/data/data/com.melrolia.filemanager/databases");
        File newDb = new File(folder, Frequence_DbName);

        // If there is old DB, move it
        if (oldDb.exists()) {
            try {
                copyFile(oldDb, newDb);
                oldDb.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Channel copy of src into a created or truncated dst. The finally block closes whichever
     * channels were opened, including when opening dst throws.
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
