package com.melrolia.filemanager.util;

/**
 * Class for Media Provider table files.
 *
 */
public class CustFileColumns {
    /**
     * Fields start null or zero except mIsExists, so unset entries still count as existing.
     */
    public String mTitle;
    public String mPath;
    public int mFormat;
    public long mFileID;
    public int mMediaType;
    public String mMIMEType;
    public long mFavoriteID;
    public long mRecentID;
    public String mFavoriteName;
    public String mFavoriteType;
    public String mRecentName;
    public String mRecentType;
    public int mIsExists = 1;// default value is 1, it exists

}
