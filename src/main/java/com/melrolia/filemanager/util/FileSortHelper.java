/*
 * Builds one comparator per sort method (name, size, date, type) over FihFile entries and returns
 * the one for the current method. Each comparator inherits FileComparator's rule that folders come
 * before files, then applies its own key. Size and type fall back to the name comparator for ties.
 * The name comparator uses a locale Collator once setCurLocale has been called, and
 * case-insensitive String order before that.
 */
package com.melrolia.filemanager.util;

import android.text.TextUtils;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class FileSortHelper {
    public enum SortMethod {
        name, size, date, type
    }

    /**
     * Raw type because it holds a Collator, which compares Objects; it stays null until
     * setCurLocale runs.
     */
    private Comparator mComparator;

    private HashMap<SortMethod, Comparator<FihFile>> mComparatorList;

    private Comparator<FihFile> cmpName;
    private Comparator<FihFile> cmpSize;
    private Comparator<FihFile> cmpDate;
    private Comparator<FihFile> cmpType;

    private SortMethod mSort;

    public void setSortMethod(SortMethod s) {
        mSort = s;
    }

    /**
     * Maps 0 to name, 1 to size, 2 to date and 3 to type, and getSortMethodType gives the inverse.
     * Any other value falls back to name.
     */
    public void setSortMethod(int iSort) {
        switch (iSort) {
        case 0:
            mSort = SortMethod.name;
            break;
        case 1:
            mSort = SortMethod.size;
            break;
        case 2:
            mSort = SortMethod.date;
            break;
        case 3:
            mSort = SortMethod.type;
            break;
        default:
            mSort = SortMethod.name;
            break;
        }
    }

    public SortMethod getSortMethod() {
        return mSort;
    }

    public int getSortMethodType() {
        int ret = 0;
        switch (mSort) {
        case name:
            ret = 0;
            break;
        case size:
            ret = 1;
            break;
        case date:
            ret = 2;
            break;
        case type:
            ret = 3;
            break;
        }
        return ret;
    }

    public Comparator<FihFile> getComparator() {
        return mComparatorList.get(mSort);
    }

    public FileSortHelper() {
        mSort = SortMethod.name;
        mComparatorList = new HashMap<SortMethod, Comparator<FihFile>>();
        cmpName = new FileComparator() {
            @Override
            public int doCompare(FihFile object1, FihFile object2) {
                // Empty names go first.
                if (TextUtils.isEmpty(object1.mName)) {
                    // An empty or null first name sorts first; this is checked before the second
                    // name.
                    return -1;
                }
                if (TextUtils.isEmpty(object2.mName)) {
                    return 1;
                }

                // Compare the names.
                return mComparator != null ? mComparator.compare(object1.mName, object2.mName)
                        : object1.mName.compareToIgnoreCase(object2.mName);
            }
        };
        cmpSize = new FileComparator() {
            @Override
            public int doCompare(FihFile object1, FihFile object2) {
                // We can break the tie between directories by comparing
                // their names.
                if (object1.mIsFolder && object2.mIsFolder)
                    return cmpName.compare(object1, object2);
                // The operands are reversed so that larger sizes come first: sizes 10 and 30 give
                // 30 - 10 = 20, so the first entry sorts after the second.
                return longToCompareInt(object2.mSize - object1.mSize);
            }
        };
        cmpDate = new FileComparator() {
            @Override
            public int doCompare(FihFile object1, FihFile object2) {
                // Reversed the same way, so newer modification times come first.
                return longToCompareInt(object2.mModified - object1.mModified);
            }
        };
        cmpType = new FileComparator() {
            @Override
            public int doCompare(FihFile object1, FihFile object2) {
                int result = 0;
                // We can break the tie between directories by comparing
                // their names.
                if (object1.mIsFolder && object2.mIsFolder) {
                    result = cmpName.compare(object1, object2);
                } else {
                    // Extensions compare case-insensitively, so .JPG and .jpg group together;
                    // equal extensions fall back to name order.
                    result = FileUtils.getExtFromFilename(object1.mName).compareToIgnoreCase(
                            FileUtils.getExtFromFilename(object2.mName));
                    if (result == 0) {
                        result = cmpName.compare(object1, object2);
                    }
                }
                return result;
            }
        };
        mComparatorList.put(SortMethod.name, cmpName);
        mComparatorList.put(SortMethod.size, cmpSize);
        mComparatorList.put(SortMethod.date, cmpDate);
        mComparatorList.put(SortMethod.type, cmpType);
    }

    /**
     * Reduces a long difference to its sign instead of casting it, because a cast keeps only the
     * low 32 bits: a difference of 4294967296 would become 0.
     */
    private int longToCompareInt(long result) {
        return result > 0 ? 1 : result < 0 ? -1 : 0;
    }

    public void setCurLocale(Locale locale) {
        mComparator = Collator.getInstance(locale);
    }

    private abstract class FileComparator implements Comparator<FihFile> {
        @Override
        public int compare(FihFile object1, FihFile object2) {
            // Directories go before all files
            if (object1.mIsFolder ^ object2.mIsFolder)
                return object1.mIsFolder ? -1 : 1;
            else {
                return doCompare(object1, object2);
            }
        }

        protected abstract int doCompare(FihFile object1, FihFile object2);
    };
}
