package com.melrolia.filemanager.myfavorite;

/**
 * mFID is the path for local favorites and the cloud file id otherwise.
 */
public class FavoriteItem {
    public String mFName;
    public String mFType;
    public String mFID;

    public FavoriteItem(String fName, String fType, String fId) {
        mFName = fName;
        mFType = fType;
        mFID = fId;
    }
}
