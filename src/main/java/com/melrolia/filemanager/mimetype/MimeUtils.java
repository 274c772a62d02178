package com.melrolia.filemanager.mimetype;

import android.text.TextUtils;

import java.util.Locale;

/**
 * MIME type lookup by extension over the platform's android.webkit.MimeTypeMap.
 */
public final class MimeUtils {

    private MimeUtils() {
    }

    /** Returns null for an empty or unknown extension. */
    public static String guessMimeTypeFromExtension(String extension) {
        if (TextUtils.isEmpty(extension)) {
            return null;
        }
        return android.webkit.MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }
}
