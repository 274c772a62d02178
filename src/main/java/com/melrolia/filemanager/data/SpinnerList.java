/*
 * Holds the main static list of storage-root spinner entries and the current selection shared
 * across the app. Bulk adds are synchronized on the class. Cloud volumes are inserted just before
 * the last entry, and single entries go after the first local one. Removable entries are pruned
 * against the given volumes, and cloud entries are removed under the list's lock.
 * clearSpinnerListItems also resets the selection to -1. getCurrentSpinnerItem returns null while
 * nothing is selected, but the other selection getters throw.
 */
package com.melrolia.filemanager.data;

import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.StorageVolumeHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SpinnerList {
    private static String TAG = "SpinnerList";
    private static final List<SpinnerListItem> items = new ArrayList<SpinnerListItem>();
    private static int sCurrentSelection = -1;

    private SpinnerList() {
    };

    public synchronized static void addVolumeInfo(List<SpinnerListItem> list) {
        items.addAll(list);
    }
    
    /**
     * Inserts before the current last entry, so the list must be non-empty, or size()-1 is -1 and
     * addAll throws. For example, [A, B, X] with [C1, C2] gives [A, B, C1, C2, X].
     */
    public synchronized static void addCloudVolumeInfo(List<SpinnerListItem> list) {
        items.addAll(items.size()-1, list);
    }
    
    public static int getCount() {
        return items.size();
    }

    /**
     * Accepts only indexes of existing entries, 0 to size()-1.
     */
    public static void setCurrentSelection(int pos) {
        if (pos < 0 || pos >= items.size())
            throw new IndexOutOfBoundsException();
        sCurrentSelection = pos;
        LogTool.d(TAG, "setCurrentSelection="+sCurrentSelection);
    }

    public static int getCurrentSelection() {
        if (sCurrentSelection == -1)
            throw new IllegalStateException();
        return sCurrentSelection;
    }

    /**
     * Returns null instead of throwing when no selection is set, so callers can test for that
     * case.
     */
    public static SpinnerListItem getCurrentSpinnerItem() {
        return sCurrentSelection == -1 ? null : items.get(sCurrentSelection);
    }
    
    public static StorageType getCurrentSpinnerItemType() {
        if (sCurrentSelection == -1)
            throw new IllegalStateException();
        return items.get(sCurrentSelection).type;
    }

    public static SpinnerListItem getSpinnerListItem(int pos) {
        int size = items.size();
        if (pos < 0 || pos > size)
            throw new IndexOutOfBoundsException();
        return items.get(pos);
    }

    public static StorageType getSpinnerListItemType(int pos) {
        int size = items.size();
        if (pos < 0 || pos > size)
            throw new IndexOutOfBoundsException();
        return items.get(pos).type;
    }

    public static List<SpinnerListItem> getSpinnerListItems() {
        return items;
    }

    /**
     * Resetting the selection along with the list keeps a stale index from pointing past the
     * emptied list.
     */
    public static void clearSpinnerListItems() {
        items.clear();
        sCurrentSelection = -1;
    }

    /**
     * Returns -1 for a duplicate root, and also when no TYPE_LOCAL entry exists. Otherwise the
     * entry goes right after the first local entry and its new index is returned.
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
     * Only isRemovable entries are checked against the volume paths. The live list is rewritten
     * from the filtered copy, under its lock, only when the returned count is above zero.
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
    
    /**
     * Removes every TYPE_CLOUD entry in place through the iterator while holding the list's lock;
     * other entries keep their relative order.
     */
    public static void clearCloudItems() {
        synchronized (items) {
            Iterator<SpinnerListItem> it = items.iterator();
            while (it.hasNext()) {
                SpinnerListItem item = it.next();
                if (item.type == StorageType.TYPE_CLOUD) {
                    it.remove();
                }
            }
        }
    }
}
