/*
 * Holds one app's usage figures copied from a UsageStats record, plus its app name and apk path,
 * and carries them between components as a Parcelable. writeToParcel and CREATOR must write and
 * read the fields in the same order. mAppIcon is not written, so a copy rebuilt from a parcel has
 * a null icon.
 */
package com.melrolia.filemanager;

import android.app.usage.UsageStats;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public final class ApkUsageStats implements Parcelable {

    public String mPackageName;
    public String mAppName;
    public String mPath;
    public long mFirstTimeStamp;
    public long mLastTimeUsed;
    public long mLastTimeStamp;
    public long mTotalTimeInForeground;
    public int mLaunchCount;
    public Bitmap mAppIcon;

    public ApkUsageStats() {
    }

    /**
     * Time figures come from usageStats; the launch count, name and path are supplied by the
     * caller.
     */
    public ApkUsageStats(UsageStats usageStats, int appLaunchCount, String appName, String apkPath) {
        mPackageName = usageStats.getPackageName();
        mFirstTimeStamp = usageStats.getFirstTimeStamp();
        mLastTimeUsed = usageStats.getLastTimeUsed();
        mTotalTimeInForeground = usageStats.getTotalTimeInForeground();
        mLaunchCount = appLaunchCount;
        mLastTimeStamp = usageStats.getLastTimeStamp();
        mAppName = appName;
        mPath = apkPath;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getmAppName() {
        return mAppName;
    }

    public String getmPath() {
        return mPath;
    }

    public void setmPath(String mPath) {
        this.mPath = mPath;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: three strings, three longs,
     * an int, then mLastTimeStamp; changing only one side misaligns every later field.
     */
    public static final Creator<ApkUsageStats> CREATOR = new Creator<ApkUsageStats>() {
        @Override
        public ApkUsageStats createFromParcel(Parcel in) {
            ApkUsageStats stats = new ApkUsageStats();
            stats.mPackageName = in.readString();
            stats.mAppName = in.readString();
            stats.mPath = in.readString();
            stats.mFirstTimeStamp = in.readLong();
            stats.mLastTimeUsed = in.readLong();
            stats.mTotalTimeInForeground = in.readLong();
            stats.mLaunchCount = in.readInt();
            stats.mLastTimeStamp = in.readLong();
            return stats;
        }

        @Override
        public ApkUsageStats[] newArray(int size) {
            return new ApkUsageStats[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPackageName);
        dest.writeString(mAppName);
        dest.writeString(mPath);
        dest.writeLong(mFirstTimeStamp);
        dest.writeLong(mLastTimeUsed);
        dest.writeLong(mTotalTimeInForeground);
        dest.writeInt(mLaunchCount);
        dest.writeLong(mLastTimeStamp);
    }
}
