package com.melrolia.filemanager.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens apks.db, which holds the apks table that ApksProvider serves and ApksScaner fills.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String Apks_DbName = "apks.db";
    private static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, Apks_DbName, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + ApksProvider.APKS_TABLE
                + " (" + ApksProvider._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ApksProvider.PATH + " TEXT,"
                + ApksProvider.NAME + " TEXT COLLATE LOCALIZED,"
                + ApksProvider.SIZE + " INTEGER,"
                + ApksProvider.ICON + " TEXT,"
                + ApksProvider.MODIFY_DATE + " INTEGER"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is only a cache of the scan, so it is rebuilt.
        db.execSQL("DROP TABLE IF EXISTS " + ApksProvider.APKS_TABLE);
        onCreate(db);
    }
}
