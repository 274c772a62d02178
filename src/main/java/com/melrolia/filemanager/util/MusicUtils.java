/*
 * Music helpers: makeTimeString passes straight to Utils, and isSongExist asks MediaStore whether
 * a playlist on the external volume has a member with the given audio id.
 */
package com.melrolia.filemanager.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

public class MusicUtils {

    public static String makeTimeString(Context context, long secs) {
        return Utils.makeTimeString(context, secs);
    }

    /** True when the playlist already holds the song. */
    public static boolean isSongExist(Context context, long playlistId, long audioId) {
        Cursor c = context.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID },
                MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?",
                new String[] { String.valueOf(audioId) }, null);
        // A null cursor from the resolver counts as not present.
        if (c == null) {
            return false;
        }
        // The cursor is closed in finally whether or not getCount throws.
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }
}
