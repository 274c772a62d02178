// Stands in for the phone's media store (MediaStore, authority "media") and its media scanner: an
// SQLite index of the files under the storage volumes with the tables the app reads (files, images,
// video, audio, albums, playlists and their members). It rescans on MediaStore.scanFile, on
// MediaScannerConnection (with the Scanner shadow below) and on the scan broadcasts Phone takes.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaProvider extends ContentProvider {
    private static final int FORMAT_DIR = 0x3001;
    private static final List<String> TYPES = Arrays.asList("", "images", "audio", "video");
    /**
     * Extensions missing from this list get no MIME type here, and so no media type. The real
     * scanner looks them up in the platform's much wider type table.
     */
    static final String[] MIME = ("jpg image/jpeg jpeg image/jpeg png image/png gif image/gif bmp image/bmp"
            + " webp image/webp mp3 audio/mpeg wav audio/x-wav ogg audio/ogg m4a audio/mp4 aac audio/aac amr audio/amr"
            + " flac audio/flac mid audio/midi mp4 video/mp4 3gp video/3gpp mkv video/x-matroska webm video/webm"
            + " avi video/avi txt text/plain pdf application/pdf doc application/msword xls application/vnd.ms-excel"
            + " ppt application/mspowerpoint"
            + " docx application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            + " xlsx application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            + " pptx application/vnd.openxmlformats-officedocument.presentationml.presentation zip application/zip"
            + " rar application/rar 7z application/x-7z-compressed tar application/x-tar lzh application/x-lzh"
            + " iso application/x-iso9660-image apk application/vnd.android.package-archive htm text/html"
            + " html text/html xml text/xml vcf text/x-vcard").split(" ");
    private static final int[] KBPS = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320,
            0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
    private static final String[] SCHEMA = {
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                    + " title TEXT, title_key TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER,"
                    + " date_modified INTEGER, datetaken INTEGER, media_type INTEGER DEFAULT 0, format INTEGER,"
                    + " parent INTEGER, bucket_id TEXT, bucket_display_name TEXT, width INTEGER, height INTEGER,"
                    + " orientation INTEGER DEFAULT 0, duration INTEGER, artist TEXT, album TEXT, album_id INTEGER,"
                    + " is_music INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                    + " is_notification INTEGER DEFAULT 0)",
            "CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, artist, count(*) AS numsongs FROM files"
                    + " WHERE media_type = 2 GROUP BY album_id",
            "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                    + " date_added INTEGER, date_modified INTEGER)",
            "CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                    + " audio_id INTEGER, play_order INTEGER)",
            "CREATE VIEW members AS SELECT m._id AS _id, playlist_id, audio_id, play_order, _data, _display_name,"
                    + " title, mime_type, _size, duration, artist, album, album_id FROM playlist_members m"
                    + " JOIN files f ON f._id = m.audio_id",
            "CREATE TRIGGER audio_gone AFTER DELETE ON files BEGIN"
                    + " DELETE FROM playlist_members WHERE audio_id = old._id; END",
            "CREATE TRIGGER playlist_gone AFTER DELETE ON playlists BEGIN"
                    + " DELETE FROM playlist_members WHERE playlist_id = old._id; END" };
    private final File[] roots;
    private SQLiteDatabase db;

    /** Robolectric's MediaScannerConnection only records paths; with this shadow the real one runs and scans here. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
    }

    public MediaProvider(File... roots) {
        this.roots = roots;
    }

    @Override
    public boolean onCreate() {
        // The index lives in an in-memory database, so each provider starts empty and holds only
        // what scans and inserts put there. The real media store keeps its database on disk.
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
        return true;
    }

    /** The table to read, the table to write, the rows the uri names and what an insert there sets. */
    private static class Target {
        String read, write, where;
        String[] args;
        ContentValues set = new ContentValues();
    }

    private static Target target(Uri uri, boolean write) {
        List<String> s = uri.getPathSegments();
        int n = s.size(), id;
        String kind = n > 1 && "external".equals(s.get(0)) ? s.get(1) : "", sub = n > 2 ? s.get(2) : "";
        Target t = new Target();
        if (kind.equals("file")) {
            t.read = t.write = "files";
            id = 2;
        } else if (sub.equals("media") && TYPES.indexOf(kind) > 0) {
            t.read = t.write = "files";
            t.where = "media_type = ?";
            t.args = new String[] { String.valueOf(TYPES.indexOf(kind)) };
            t.set.put("media_type", TYPES.indexOf(kind));
            id = 3;
        } else if (kind.equals("audio") && sub.equals("albums")) {
            t.read = "albums";
            id = 3;
        } else if (kind.equals("audio") && sub.equals("playlists") && n > 4 && s.get(4).equals("members")) {
            t.read = "members";
            t.write = "playlist_members";
            t.where = "playlist_id = ?";
            t.args = new String[] { s.get(3) };
            t.set.put("playlist_id", Long.parseLong(s.get(3)));
            id = 5;
        } else if (kind.equals("audio") && sub.equals("playlists")) {
            t.read = t.write = "playlists";
            id = 3;
        } else {
            // Any other uri is rejected here, including the internal volume and the thumbnails,
            // genres and artists tables, though the real media store serves them.
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        if (write && t.write == null) {
            throw new UnsupportedOperationException("Read-only URL " + uri);
        }
        if (n > id) {
            t.where = DatabaseUtils.concatenateWhere(t.where, "_id = ?");
            t.args = join(t.args, new String[] { s.get(id) });
        }
        return t;
    }

    private static String[] join(String[] args, String[] more) {
        return more == null ? args : DatabaseUtils.appendSelectionArgs(args, more);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (uri.getPathSegments().contains("media_scanner")) {
            // Always an empty cursor, so callers never see a scan in progress. The real media
            // store returns a row naming the volume while it scans.
            return new MatrixCursor(new String[] { MediaStore.MEDIA_SCANNER_VOLUME });
        }
        Target t = target(uri, false);
        Cursor c = db.query(t.read, projection, DatabaseUtils.concatenateWhere(t.where, selection),
                join(t.args, args), null, null, sort);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Only uris ending in a row id get a type here. The real media store also answers
        // collection uris with their directory types.
        if (!TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
            return null;
        }
        try (Cursor c = query(uri, new String[] { "mime_type" }, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri, true);
        ContentValues v = new ContentValues(values);
        v.putAll(t.set);
        long id;
        synchronized (this) {
            id = t.write.equals("files") ? put(v) : db.insert(t.write, null, v);
        }
        changed(uri);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        Target t = target(uri, true);
        ContentValues v = new ContentValues(values);
        int n;
        synchronized (this) {
            if (t.write.equals("files")) {
                fill(v);
            }
            n = db.update(t.write, v, DatabaseUtils.concatenateWhere(t.where, selection),
                    join(t.args, args));
        }
        changed(uri);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        Target t = target(uri, true);
        int n;
        synchronized (this) {
            n = db.delete(t.write, DatabaseUtils.concatenateWhere(t.where, selection),
                    join(t.args, args));
        }
        changed(uri);
        return n;
    }

    /** MediaStore.scanFile (and so MediaScannerConnection) reaches the scanner through this call. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if (MediaStore.SCAN_FILE_CALL.equals(method)) {
            out.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
        }
        return out;
    }

    /** Opens the file of a row; no file has album art. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"albumart".equals(uri.getLastPathSegment()) && !uri.getPathSegments().contains("albumart")) {
            try (Cursor c = query(uri, new String[] { "_data" }, null, null, null)) {
                if (c.moveToFirst()) {
                    return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
                }
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    /** Brings the rows of f, and of everything under it, in line with the disk; f's uri, or null when it is gone. */
    public Uri scan(File f) {
        Uri uri = null;
        String p = f.getPath();
        synchronized (this) {
            try (Cursor c = db.query("files", new String[] { "_data" }, "_data = ? OR substr(_data, 1, ?) = ?",
                    new String[] { p, String.valueOf(p.length() + 1), p + "/" }, null, null, null)) {
                while (c.moveToNext()) {
                    if (!new File(c.getString(0)).exists()) {
                        db.delete("files", "_data = ?", new String[] { c.getString(0) });
                    }
                }
            }
            if (f.exists()) {
                uri = walk(f);
            }
        }
        changed(MediaStore.Files.getContentUri("external"));
        return uri;
    }

    private Uri walk(File f) {
        Uri uri = f.equals(rootOf(f)) ? null
                : ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), index(f));
        File[] list = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            walk(list[i]);
        }
        return uri;
    }

    private long index(File f) {
        ContentValues v = new ContentValues();
        boolean dir = f.isDirectory();
        String p = f.getPath(), mime = dir ? null : mimeOf(f.getName());
        int type = mediaType(mime);
        v.put("_data", p);
        v.put("_size", dir ? 0 : f.length());
        v.put("date_modified", f.lastModified() / 1000);
        v.put("format", dir ? FORMAT_DIR : 0x3000);
        v.put("mime_type", mime);
        if (type == 1) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            int turn = 1;
            try (FileInputStream in = new FileInputStream(f); FileInputStream exif = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, o);
                turn = "image/jpeg".equals(mime)
                        ? new ExifInterface(exif).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) : 1;
            } catch (IOException e) {
                // unreadable: no size
            }
            v.put("width", o.outWidth);
            v.put("height", o.outHeight);
            v.put("orientation", turn == 6 ? 90 : turn == 3 ? 180 : turn == 8 ? 270 : 0);
        }
        // Width and height are read for images only, and date taken is always the file's modified
        // time. The real scanner also records video dimensions and takes an image's date taken
        // from its EXIF data when present.
        if (type == 1 || type == 3) {
            v.put("datetaken", f.lastModified());
        } else if (type == 2) {
            // Tags are never read: artist is always the unknown marker and album is the folder
            // name. The real scanner uses these only when the file carries no tags.
            v.put("artist", MediaStore.UNKNOWN_STRING);
            v.put("album", f.getParentFile().getName());
            // A hash of the folder path, not the row id of an album as in the real media store.
            v.put("album_id", f.getParent().toLowerCase(Locale.ROOT).hashCode() & 0x7fffffff);
            v.put("is_music", 1);
        }
        if (type > 1) {
            v.put("duration", duration(f));
        }
        return put(v);
    }

    /** Inserts or updates the row of the path in v. */
    private long put(ContentValues v) {
        fill(v);
        String p = v.getAsString("_data");
        long id = p == null ? -1 : idOf(p);
        if (id > 0) {
            db.update("files", v, "_id = ?", new String[] { String.valueOf(id) });
            return id;
        }
        if (!v.containsKey("date_added")) {
            v.put("date_added", System.currentTimeMillis() / 1000);
        }
        return db.insert("files", null, v);
    }

    private long idOf(String path) {
        try (Cursor c = db.query("files", new String[] { "_id" }, "_data = ?", new String[] { path },
                null, null, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** Derives from the path what the values leave out: parent row, bucket, names, MIME and media types. */
    private void fill(ContentValues v) {
        String p = v.getAsString("_data");
        if (p == null) {
            return;
        }
        File f = new File(p), dir = f.getParentFile(), root = dir == null ? null : rootOf(dir);
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        boolean folder = Integer.valueOf(FORMAT_DIR).equals(v.getAsInteger("format")) || f.isDirectory();
        if (!v.containsKey("parent")) {
            long parent = root == null || root.equals(dir) ? 0 : idOf(dir.getPath());
            v.put("parent", parent < 0 ? index(dir) : parent);
        }
        if (dir != null) {
            v.put("bucket_id", String.valueOf(dir.getPath().toLowerCase(Locale.ROOT).hashCode()));
            v.put("bucket_display_name", dir.getName());
        }
        if (!v.containsKey("_display_name")) {
            v.put("_display_name", name);
        }
        if (!v.containsKey("title")) {
            v.put("title", folder || dot <= 0 ? name : name.substring(0, dot));
        }
        if (v.getAsString("title") != null) {
            v.put("title_key", v.getAsString("title").toLowerCase(Locale.ROOT));
        }
        if (!folder && !v.containsKey("mime_type")) {
            v.put("mime_type", mimeOf(name));
        }
        if (!v.containsKey("media_type")) {
            v.put("media_type", mediaType(v.getAsString("mime_type")));
        }
    }

    private File rootOf(File f) {
        for (File root : roots) {
            if (f.equals(root) || f.getPath().startsWith(root.getPath() + "/")) {
                return root;
            }
        }
        return null;
    }

    /** The MIME type of a file name's extension, as the phone's media store gives it. */
    public static String mimeOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        for (int i = 0; name.indexOf('.') >= 0 && i < MIME.length; i += 2) {
            if (MIME[i].equals(ext)) {
                return MIME[i + 1];
            }
        }
        return null;
    }

    private static int mediaType(String mime) {
        return mime == null ? 0 : TYPES.indexOf(mime.startsWith("image/") ? "images"
                : mime.startsWith("audio/") ? "audio" : mime.startsWith("video/") ? "video" : "");
    }

    /** Milliseconds of a constant-rate MP3, a WAV or an MP4 file, read from its headers; null when unknown. */
    private static Long duration(File f) {
        // Other formats, such as OGG, FLAC or variable-rate MP3, get no duration here. The real
        // scanner reads durations through the platform's media extractors.
        String name = f.getName().toLowerCase(Locale.ROOT);
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            byte[] h = new byte[32];
            in.read(h);
            if (name.endsWith(".wav")) {
                return (f.length() - 44) * 1000 / ((h[28] & 0xff) | (h[29] & 0xff) << 8 | (h[30] & 0xff) << 16);
            }
            if (name.endsWith(".mp3")) {
                long at = h[0] == 'I' && h[1] == 'D' && h[2] == '3'
                        ? 10 + (h[6] << 21 | h[7] << 14 | h[8] << 7 | h[9]) : 0;
                in.seek(at);
                in.read(h, 0, 3);
                int rate = KBPS[((h[1] & 8) == 0 ? 15 : 0) + ((h[2] >> 4) & 15)];
                return (h[0] & 0xff) == 0xff ? (f.length() - at) * 8 / rate : null;
            }
            for (long pos = 0; pos + 8 <= f.length(); ) {
                in.seek(pos);
                long size = in.readInt() & 0xffffffffL;
                byte[] box = new byte[4];
                in.readFully(box);
                String type = new String(box, StandardCharsets.ISO_8859_1);
                if (type.equals("mvhd")) {
                    int version = in.read();
                    in.skipBytes(version == 1 ? 19 : 11);
                    long scale = in.readInt(), length = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                    return length * 1000 / scale;
                }
                pos += type.equals("moov") ? 8 : size < 8 ? f.length() : size;
            }
        } catch (IOException | ArithmeticException e) {
            // unreadable or not the format its name says: no duration
        }
        return null;
    }

    private void changed(Uri uri) {
        if (uri.getPathSegments().contains("playlists")) {
            getContext().getContentResolver().notifyChange(uri, null);
            return;
        }
        for (String table : new String[] { "file", "images/media", "audio/media", "video/media" }) {
            getContext().getContentResolver().notifyChange(Uri.parse("content://media/external/" + table), null);
        }
    }
}
