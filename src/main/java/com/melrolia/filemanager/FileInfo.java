package com.melrolia.filemanager;

import com.melrolia.filemanager.util.Constants;

/**
 * A file received over Bluetooth: its path and the MIME type the sender gave.
 */
public class FileInfo {
    private final String mPath;
    private final String mMimeType;

    public FileInfo(String path, String mimeType) {
        mPath = path;
        mMimeType = mimeType == null ? "" : mimeType;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * The media kind of the MIME type as a Constants.FRAGMENT_ITEM_TYPE_* code; ALL when it is
     * neither image, video nor audio.
     */
    public int getType() {
        if (mMimeType.startsWith("image/")) return Constants.FRAGMENT_ITEM_TYPE_IMAGE;
        if (mMimeType.startsWith("video/")) return Constants.FRAGMENT_ITEM_TYPE_VIDEO;
        if (mMimeType.startsWith("audio/")) return Constants.FRAGMENT_ITEM_TYPE_AUDIO;
        return Constants.FRAGMENT_ITEM_TYPE_ALL;
    }
}
