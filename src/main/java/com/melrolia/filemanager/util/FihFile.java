/*
 * Holds one file entry's metadata (path, name, size, times, ids and flags) as public fields, plus
 * a CustFileColumns record, and carries it between components as a Parcelable. The File
 * constructor fills the fields from a local file, while the no-argument constructor leaves
 * defaults for a caller such as CREATOR to set. writeToParcel and CREATOR must handle the same
 * fields in the same order, because a Parcel is read back by position.
 */
package com.melrolia.filemanager.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * Actually it Operate File and cloud file object.
 */
public class FihFile implements Parcelable {
    /**
     * Kept private behind getCount/setCount and not written to the parcel, so an instance rebuilt
     * by CREATOR always has a count of 0.
     */
    private long mCount = 0;
    public long mSize = 0;
    public long mModified = 0;
    public long mID = 0;
    public long mPID = -1;
    public String mPath;
    public String mName;
    public String mAppID = "";
    public boolean mIsFolder = false;
    public boolean mIsCloudFile = false;
    public boolean mIsDisk = false;
    public boolean mIsSelected = false;

    /**
     * Null after the no-argument constructor; writeToParcel reads its fields, so it has to be
     * assigned before the object is parceled.
     */
    public CustFileColumns mCustFileColumns;

    public FihFile() {
    }

    public FihFile(File file) {
        mIsCloudFile = false;
        mPath = file.getAbsolutePath();
        mName = file.getName();
        mModified = file.lastModified();
        mIsFolder = file.isDirectory();

        mCustFileColumns = new CustFileColumns();
        mCustFileColumns.mPath = mPath;

        // Folders keep size 0, and their column id, media type and MIME type stay at
        // CustFileColumns' own initial values; only files get a length and the catch-all MIME
        // type.
        if (!mIsFolder) {
            mSize = file.length();
            // Default file ID, media type and MIME type
            mCustFileColumns.mFileID = 0;
            mCustFileColumns.mMediaType = 0;
            mCustFileColumns.mMIMEType = "*/*";
        }
    }

    public long getCount() {
        return mCount;
    }

    public void setCount(long count) {
        mCount = count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mSize);
        dest.writeLong(mModified);
        dest.writeLong(mID);
        dest.writeLong(mPID);
        dest.writeString(mPath);
        dest.writeString(mName);
        dest.writeString(mAppID);
        // Booleans are written as ints, 1 for true and 0 for false, and the reader treats only 1
        // as true.
        dest.writeInt(mIsFolder ? 1 : 0);
        dest.writeInt(mIsCloudFile ? 1 : 0);
        dest.writeInt(mIsDisk ? 1 : 0);
        dest.writeInt(mIsSelected ? 1 : 0);
        dest.writeLong(mCustFileColumns.mFileID);
        dest.writeInt(mCustFileColumns.mMediaType);
        dest.writeString(mCustFileColumns.mMIMEType);
        dest.writeString(mCustFileColumns.mPath);
    }

    public static final Creator<FihFile> CREATOR = new Parcelable.Creator<FihFile>() {
        @Override
        public FihFile createFromParcel(Parcel source) {
            FihFile in = new FihFile();
            in.mSize = source.readLong();
            in.mModified = source.readLong();
            in.mID = source.readLong();
            in.mPID = source.readLong();
            in.mPath = source.readString();
            in.mName = source.readString();
            in.mAppID = source.readString();
            in.mIsFolder = (source.readInt() == 1);
            in.mIsCloudFile = (source.readInt() == 1);
            in.mIsDisk = (source.readInt() == 1);
            in.mIsSelected = (source.readInt() == 1);
            in.mCustFileColumns = new CustFileColumns();
            in.mCustFileColumns.mFileID = source.readLong();
            in.mCustFileColumns.mMediaType = source.readInt();
            in.mCustFileColumns.mMIMEType = source.readString();
            in.mCustFileColumns.mPath = source.readString();
            return in;
        }

        @Override
        public FihFile[] newArray(int size) {
            return new FihFile[size];
        }
    };

}
