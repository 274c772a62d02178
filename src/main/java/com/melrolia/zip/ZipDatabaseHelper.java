/*
 * Defines the SQLite schema for one table of zip entry rows (name, level, path, isdir, crc,
 * modifytime) and hands it to the platform open helper. SQLiteOpenHelper calls onCreate when the
 * database file is first created and onUpgrade when the stored version is older than DB_VERSION.
 * onUpgrade drops the table and then reuses onCreate, so stored rows are discarded rather than
 * migrated.
 */
package com.melrolia.zip;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrolia.filemanager.util.LogTool;

/**
 * zip file table define helper
 *
 */
public class ZipDatabaseHelper extends SQLiteOpenHelper{
    /**
     * log TAG
     */
    private static final String TAG = "ZipDatabaseHelper";

    /**
     * Always true, so onCreate and onUpgrade log on every call.
     */
    private static final boolean DEBUG = true;
    /**
     * database name
     */
    private static final String DB_NAME = "zipfile.db";
    /**
     * database version
     */
    private static final int DB_VERSION = 1001;

    /**
     * create table
     */
    private static final String sql = "CREATE TABLE IF NOT EXISTS zipfiles ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT COLLATE LOCALIZED,"
                    + "level INTEGER,"
                    + "path TEXT,"
                    + "isdir TEXT,"
                    + "crc TEXT,"
                    + "modifytime TEXT"
                    + ");";

    /**
     * constructor
     * @param context context
     */
    public ZipDatabaseHelper(Context context) {
        // The null cursor factory selects the default cursor; DB_VERSION is what decides whether
        // onUpgrade runs when the database is opened.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if(DEBUG) {
            LogTool.d(TAG, "sql = " + sql);
        }
        //create table
        db.execSQL(sql);
    }

    /**
     * Any version step wipes the table, so the table must hold only data that can be rebuilt from
     * the zip files.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(DEBUG) {
            LogTool.d(TAG, "onUpgrade: oldVersion: " + oldVersion + "newVersion: " + newVersion);
        }
        //delete table if exist
        db.execSQL("DROP TABLE IF EXISTS zipfiles");
        //create new table
        onCreate(db);
    }
}
