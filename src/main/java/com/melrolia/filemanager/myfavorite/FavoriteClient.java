/*
 * Loads the user's favorites from the favorites content provider and turns the local entries into
 * FihFile objects for display. It also builds SQL WHERE fragments for the favorites table. One
 * fragment narrows rows to a category such as images or documents. Another, kept in instance
 * state, hides local entries that sit under a dot-prefixed directory. The show-hidden preference
 * "pref_show_hide" drives both the SQL fragment and the in-memory path check in
 * getFilesFromFavorite, and both use the same "separator then dot" test.
 */
package com.melrolia.filemanager.myfavorite;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides the Client to help fetching favorite file.
 */
public class FavoriteClient {
    private static final String TAG = "FavoriteClient";
    /**
     * Media type codes compared against the media_type column in favoriteWhere. They do not line
     * up with the FILTER_ codes: FILTER_VIDEO (2) maps to MEDIA_TYPE_VIDEO (3), and FILTER_MUSIC
     * (3) maps to MEDIA_TYPE_AUDIO (2).
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_AUDIO = 2;
    public static final int MEDIA_TYPE_VIDEO = 3;
    /**
     * Category codes accepted by favoriteWhere. Any other value adds no category condition.
     */
    public static final int FILTER_IMAGE = 1;
    public static final int FILTER_VIDEO = 2;
    public static final int FILTER_MUSIC = 3;
    public static final int FILTER_APK = 4;
    public static final int FILTER_DOC = 5;
    /**
     * SQL fragment that callers append to a favorites query. It begins with " AND ", so it must
     * follow an existing condition. An empty value means no hidden-path restriction.
     */
    protected String strShowHide="";
    /**
     * Holds the last value read from the preference. It stays false until doFavoriteShowHideQuery
     * runs with a non-null context.
     */
    protected boolean mIsShowHide=false;;
    /**
     * it will help to query , whether including the file that in a hidden
     * directory.
     */
    protected void doFavoriteShowHideQuery(Context context) {
        // With a null context both fields keep their previous values and only an error is logged.
        if (context != null) {
            mIsShowHide = Utils.getSharedPreferenceValueCustom(context, "pref_show_hide", false);
            // When hidden files are not shown, the fragment drops local-type rows whose _data
            // contains a separator followed by a dot. For example, "/sdcard/.thumbs/a.jpg" matches
            // '%/.%' and is excluded, while rows of other favorite types are unaffected.
            if (!mIsShowHide) {
                // not show the file that in a hidden directory.
                strShowHide = " AND NOT (" + FavoriteDBUtil.MyFavorite.FAVORITE_TYPE + " LIKE '"
                        + Favorite.FAVORITE_TYPE_LOCAL + "%' AND _data LIKE '%"
                        + java.io.File.separator + ".%')";
            } else {
                // Cleared here so a hiding fragment from an earlier call does not outlive the
                // preference being switched on.
                strShowHide = "";
            }
        } else {
            Log.e(TAG, this + ": Activity that fragment is currently associated with is null!");
        }
    }
    
    /**
     * Reads every favorites row with no projection, selection or sort order, and returns a new
     * list of local entries only. The list is empty if the query throws or returns no cursor.
     */
    public static List<FihFile> getFilesFromFavorite(Context mContext, WeakReference<Activity> mActivityRef) {
        List<FihFile> fihFiles = new ArrayList<FihFile>();
        Uri uri = FavoriteDBUtil.MyFavorite.CONTENT_URI;
        Cursor cursor = null;
        try {
            // A failing query is only logged. The cursor stays null, so the method skips straight
            // to returning the empty list.
            cursor = mContext.getContentResolver().query(uri, null, null, null, null);
        } catch(Exception e) {
            Log.d("favorite", "util: db is not exists...");
        }
        // Read directly from the preference, because this static method cannot see the instance
        // field that doFavoriteShowHideQuery sets.
        boolean mIsShowHide = Utils.getSharedPreferenceValueCustom(mContext, "pref_show_hide", false);
        if (cursor != null) {
            try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String favoriteType = cursor.getString(cursor.getColumnIndex(FavoriteDBUtil.MyFavorite.FAVORITE_TYPE));
                    // Rows whose type does not start with the local prefix produce no entry and
                    // fall through to the cursor advance at the end of the loop.
                    if (favoriteType.startsWith(Favorite.FAVORITE_TYPE_LOCAL)) {
                        String path = cursor.getString(cursor.getColumnIndex("_data"));
                        if (!mIsShowHide) {
                            // The same test as the SQL fragment: any path containing "/." is
                            // skipped, such as "/storage/emulated/0/.data/x.txt". The cursor must
                            // be advanced before continue, otherwise the loop would read the same
                            // row again and never end.
                            if (path.contains(java.io.File.separator + ".")) {
                                if (!cursor.moveToNext()) {
                                    break;
                                }
                                continue;
                            }
                            File file = new File(path);
                            FihFile entry = new FihFile(file);
                            // Copies the provider's columns into the entry. The _id column becomes
                            // the favorite id, and file_id is kept separately.
                            entry.mCustFileColumns.mFileID = cursor.getInt(cursor.getColumnIndex("file_id"));
                            entry.mName = cursor.getString(cursor.getColumnIndex("_display_name"));
                            entry.mCustFileColumns.mFavoriteID = cursor.getInt(cursor.getColumnIndex("_id"));
                            entry.mCustFileColumns.mMediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
                            entry.mCustFileColumns.mMIMEType = cursor.getString(cursor.getColumnIndex("mime_type"));
                            entry.mCustFileColumns.mFavoriteType = favoriteType;
                            entry.mCustFileColumns.mFavoriteName = cursor.getString(cursor.getColumnIndex(FavoriteDBUtil.MyFavorite.FAVORITE_NAME));
                            entry.mCustFileColumns.mIsExists = cursor.getInt(cursor.getColumnIndex("is_exists"));
                            // Date and size are taken from the row only when is_exists is 0.
                            // Otherwise they keep whatever the FihFile construction gave them.
                            if(entry.mCustFileColumns.mIsExists == 0){
                                entry.mModified = cursor.getLong(cursor.getColumnIndex("date_modified"));
                                entry.mSize = cursor.getInt(cursor.getColumnIndex("_size"));
                            }
                            // Expands short stored MIME values into full audio types: "mp3"
                            // becomes "audio/mpeg" and "aac" becomes "audio/aac". Only the iMelody
                            // comparison ignores case. All other values are kept as they are.
                            if ("mp3".equals(entry.mCustFileColumns.mMIMEType)) {
                                entry.mCustFileColumns.mMIMEType = "audio/mpeg";
                            } else if ("text/x-imelody".equalsIgnoreCase(entry.mCustFileColumns.mMIMEType)) {
                                entry.mCustFileColumns.mMIMEType = "audio/imelody";
                            } else if ("aac".equals(entry.mCustFileColumns.mMIMEType)) {
                                entry.mCustFileColumns.mMIMEType = "audio/aac";
                            }
                            fihFiles.add(entry);
                        } else {
                            // Show-hidden branch: the same column mapping and MIME rewrite as
                            // above, without the dot-directory check.
                            File file = new File(path);
                            FihFile entry = new FihFile(file);
                            entry.mCustFileColumns.mFileID = cursor.getInt(cursor.getColumnIndex("file_id"));
                            entry.mName = cursor.getString(cursor.getColumnIndex("_display_name"));
                            entry.mCustFileColumns.mFavoriteID = cursor.getInt(cursor.getColumnIndex("_id"));
                            entry.mCustFileColumns.mMediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
                            entry.mCustFileColumns.mMIMEType = cursor.getString(cursor.getColumnIndex("mime_type"));
                            entry.mCustFileColumns.mFavoriteType = favoriteType;
                            entry.mCustFileColumns.mFavoriteName = cursor.getString(cursor.getColumnIndex(FavoriteDBUtil.MyFavorite.FAVORITE_NAME));
                            entry.mCustFileColumns.mIsExists = cursor.getInt(cursor.getColumnIndex("is_exists"));
                            if(entry.mCustFileColumns.mIsExists == 0){
                            	entry.mModified = cursor.getLong(cursor.getColumnIndex("date_modified"));
                            	entry.mSize = cursor.getInt(cursor.getColumnIndex("_size"));
                            }
                            if ("mp3".equals(entry.mCustFileColumns.mMIMEType)) {
                                entry.mCustFileColumns.mMIMEType = "audio/mpeg";
                            } else if ("text/x-imelody".equalsIgnoreCase(entry.mCustFileColumns.mMIMEType)) {
                                entry.mCustFileColumns.mMIMEType = "audio/imelody";
                            } else if ("aac".equals(entry.mCustFileColumns.mMIMEType)) {
                                entry.mCustFileColumns.mMIMEType = "audio/aac";
                            }
                            fihFiles.add(entry);
                        }
                    }
                    // Moving past the last row ends the loop here. Together with the isAfterLast
                    // check, this means each row is visited once.
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
            } finally {
                // Runs even if a column read throws, so the cursor is released. The exception
                // itself still propagates to the caller.
                cursor.close();
            }
        }
        LogTool.d("FavoriteClient", "getFilesFromFavorite:  fihFiles.size() = " + fihFiles.size());
        return fihFiles;
    }

    /**
     * Returns only the category condition, never strwhere itself. strwhere only decides whether
     * the result is prefixed with " AND " so it can be appended. For example, type 1 with "x=1"
     * gives " AND (mime_type LIKE 'image/%' OR media_type = '1')". An unknown type with a
     * non-empty strwhere returns just " AND ".
     */
    public static String favoriteWhere(int type, String strwhere) {
        String favoritewhere = "";
        if (!TextUtils.isEmpty(strwhere)) {
            favoritewhere = " AND ";
        }
        switch (type) {
            case FILTER_IMAGE:// 1
                // A row qualifies by either its MIME prefix or its numeric media_type. The number
                // is written as a quoted string literal.
                favoritewhere = favoritewhere + "(mime_type LIKE 'image/%' OR media_type = '" + MEDIA_TYPE_IMAGE + "')";
                break;
                
            case FILTER_VIDEO:// 2
                favoritewhere = favoritewhere + "(mime_type LIKE 'video/%' OR media_type = '" + MEDIA_TYPE_VIDEO + "')";
                break;
                
            case FILTER_MUSIC:// 3
                favoritewhere = favoritewhere + "(mime_type LIKE 'audio/%' OR media_type = '" + MEDIA_TYPE_AUDIO + "')";
                break;
                
            case FILTER_APK:// 4
                // APKs are recognised only by the ".apk" suffix of the path, regardless of MIME
                // type.
                favoritewhere = favoritewhere + "(_data LIKE '%.apk')";
                break;
                
            case FILTER_DOC:// 5
                // Documents are exact matches on a fixed set of MIME types, plus a LIKE prefix
                // that covers every Office Open XML type (docx, xlsx, pptx and so on).
                favoritewhere = favoritewhere
                        + "( ( mime_type = '"
                        + "text/plain"
                        + "' OR mime_type = '"
                        + "application/pdf"
                        + "' OR mime_type =  '"
                        + "application/msword"
                        + "' OR mime_type =  '"
                        + "application/vnd.ms-powerpoint"
                        + "' OR mime_type =  '"
                        + "application/mspowerpoint"
                        + "' OR mime_type =  '"
                        + "application/vnd.ms-excel"
                        + "' OR mime_type LIKE '" + "application/vnd.openxmlformats-officedocument%" + "' )) ";
                break;
            default:
                break;
        }
        return favoritewhere;
    }
}
