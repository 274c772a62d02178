// Stands in for the providers of the phone's own apps that the app writes to: the clock app's alarms
// (com.android.deskclock: alarm) and the contacts (com.android.contacts: contacts with
// custom_ringtone). Each is an SQLite database made from the statements Phone gives; a uri names a
// table by its first segment and a row by a numeric last segment.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class TableProvider extends ContentProvider {
    private final String[] schema;
    private SQLiteDatabase db;

    public TableProvider(String... schema) {
        this.schema = schema;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : schema) {
            db.execSQL(sql);
        }
        return true;
    }

    private static String id(Uri uri) {
        return uri.getPathSegments().size() > 1 && TextUtils.isDigitsOnly(uri.getLastPathSegment())
                ? uri.getLastPathSegment() : null;
    }

    private static String where(Uri uri, String selection) {
        return id(uri) == null ? selection : DatabaseUtils.concatenateWhere("_id = ?", selection);
    }

    private static String[] args(Uri uri, String[] args) {
        String[] id = { id(uri) };
        return id[0] == null ? args : args == null ? id : DatabaseUtils.appendSelectionArgs(id, args);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        Cursor c = db.query(uri.getPathSegments().get(0), projection, where(uri, selection), args(uri, args),
                null, null, sort);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(uri.getPathSegments().get(0), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = db.update(uri.getPathSegments().get(0), values, where(uri, selection), args(uri, args));
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = db.delete(uri.getPathSegments().get(0), where(uri, selection), args(uri, args));
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }
}
