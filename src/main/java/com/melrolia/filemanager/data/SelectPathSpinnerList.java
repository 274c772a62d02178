/*
 * Keeps a second static list of storage-root spinner entries with its own selection index,
 * separate from SelectFileSpinnerList but with the same add, dedupe and removable-volume pruning.
 * Its positional getters are lenient: a position equal to the size is logged and answered with the
 * last entry, and other out-of-range positions throw. On an empty list, position 0 equals the
 * size, so get(-1) still throws. The selection starts at -1, and the selection getters throw
 * IllegalStateException until it is set.
 */
package com.melrolia.filemanager.data;

import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.StorageVolumeHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectPathSpinnerList {
    private static String TAG = "SeletPathSpinnerList";
    private static final List<SpinnerListItem> items = new ArrayList<SpinnerListItem>();
    private static int sCurrentSelection = -1;

    private SelectPathSpinnerList() {
    };

    public static void addVolumeInfo(List<SpinnerListItem> list) {
        items.addAll(list);
    }

    public static int getCount() {
        return items.size();
    }

    public static void setCurrentSelection(int pos) {
        if (pos < 0 || pos > items.size())
            throw new IndexOutOfBoundsException();
        sCurrentSelection = pos;
    }

    public static int getCurrentSelection() {
        if (sCurrentSelection == -1)
            throw new IllegalStateException();
        return sCurrentSelection;
    }

    public static SpinnerListItem getCurrentSpinnerItem() {
        if (sCurrentSelection == -1)
            throw new IllegalStateException();
        return items.get(sCurrentSelection);
    }

    public static StorageType getCurrentSpinnerItemType() {
        if (sCurrentSelection == -1)
            throw new IllegalStateException();
        return items.get(sCurrentSelection).type;
    }

    /**
     * For example, with 3 entries, pos 3 logs an error and returns the entry at index 2, while pos
     * 4 or -1 throws IndexOutOfBoundsException.
     */
    public static SpinnerListItem getSpinnerListItem(int pos) {
        int size = items.size();
        SpinnerListItem item;
        if ((pos >= 0) && (pos < size)) {
            item = items.get(pos);
        } else {
            LogTool.e(TAG, "IndexOutOfBoundsException pos=" + pos + " size=" + size);
            if (pos == size) {
                item = items.get(size - 1);
            } else {
                throw new IndexOutOfBoundsException();
            }
        }
        return item;
    }

    /**
     * Uses the same clamping rule as getSpinnerListItem, but returns only the entry's type.
     */
    public static StorageType getSpinnerListItemType(int pos) {
        int size = items.size();
        StorageType type;
        if ((pos >= 0) && (pos < size)) {
            type = items.get(pos).type;
        } else {
            LogTool.e(TAG, "IndexOutOfBoundsException pos=" + pos + " size=" + size);
            if (pos == size) {
                type = items.get(size - 1).type;
            } else {
                throw new IndexOutOfBoundsException();
            }
        }
        return type;
    }

    public static List<SpinnerListItem> getSpinnerListItems() {
        return items;
    }

    public static void clearSpinnerListItems() {
        items.clear();
    }

    /**
     * Duplicate roots give -1. A new entry goes right after the first TYPE_LOCAL entry, and its
     * index is returned. If there is no local entry, -1 is returned and the list stays unchanged.
     */
    public static int addSpinnerListItem(SpinnerListItem item) {

        for (int i = 0; i < items.size(); i++) {
            if (item.root.equals(items.get(i).root))
                return -1;
        }

        for (int j = 0; j < items.size(); j++) {
            if (!item.root.equals(items.get(j).root)) {
                if (items.get(j).type == StorageType.TYPE_LOCAL) {
                    items.add(j + 1, item);
                    return j + 1;
                    
                }
            }
        }
        return 	-1;
    }

    /**
     * Drops removable entries whose root matches no given volume's path, swaps the filtered copy
     * into the live list under its lock only if any were dropped, and returns the count.
     */
    public static int resetLocalSpinnerItem(StorageVolumeHelper[] volumes) {
        ArrayList<SpinnerListItem> copyItems = new ArrayList<SpinnerListItem>(items);
        int iRemoveCount = 0;
        Iterator<SpinnerListItem> spinIT = copyItems.iterator();

        while (spinIT.hasNext()) {
            SpinnerListItem item = spinIT.next();

            if (item.isRemovable) {
                boolean isFound = false;
                for (StorageVolumeHelper volume : volumes) {
                    if (volume.getPath().equals(item.root)) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    spinIT.remove();
                    iRemoveCount++;
                }
            }
        }
        if (iRemoveCount > 0) {
            synchronized (items) {
                items.clear();
                items.addAll(copyItems);
            }
        }
        return iRemoveCount;
    }

}
