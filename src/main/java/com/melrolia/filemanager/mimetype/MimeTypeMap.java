package com.melrolia.filemanager.mimetype;

import com.melrolia.filemanager.util.FileUtils;

/**
 * The platform map plus a lookup by path. Both lookups may return null.
 */
public final class MimeTypeMap {
    private static final MimeTypeMap sMimeTypeMap = new MimeTypeMap();

    private MimeTypeMap() {
    }

    public static MimeTypeMap getSingleton() {
        return sMimeTypeMap;
    }

    public String getMimeTypeFromExtension(String extension) {
        return MimeUtils.guessMimeTypeFromExtension(extension);
    }

    public String getMimeTypeFromPath(String path) {
        return getMimeTypeFromExtension(FileUtils.getExtFromFilename(path));
    }
}
