/*
 * Keeps a static, process-wide list of spinner entries for storage roots, plus the index of the
 * current selection; there are no instances. Entries come in from volume lists in bulk, or one at
 * a time placed after the first local entry. Removable entries whose root no longer matches a
 * given volume are dropped, and cloud entries can be cleared. The selection starts at -1, and the
 * selection getters throw IllegalStateException until setCurrentSelection has been called.
 * clearSpinnerListItems leaves the selection index as it is.
 */
package com.melrolia.filemanager.data;

import com.melrolia.filemanager.util.StorageVolumeHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectFileSpinnerList {
    private static final List<SpinnerListItem> items = new ArrayList<SpinnerListItem>();
    /**
     * -1 marks that no selection has been made yet; this class never sets it back to -1.
     */
    private static int sCurrentSelection = -1;

    private SelectFileSpinnerList() {
    };

    public static void addVolumeInfo(List<SpinnerListItem> list) {
        items.addAll(list);
    }

    public synchronized static void addCloudVolumeInfo(List<SpinnerListItem> list) {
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

    public static void clearSpinnerListItems() {
        items.clear();
    }

    /**
     * Returns -1 without adding when an entry with the same root already exists. Otherwise it
     * inserts directly after the first TYPE_LOCAL entry and returns that index. For example,
     * [local A, local B, cloud C] plus D gives [A, D, B, C] and returns 1. With no local entry,
     * including an empty list, nothing is added and -1 is returned.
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
        
        return -1;
    }

    /**
     * Filters a copy, so the live list is replaced in one locked step and only when something was
     * removed. Only isRemovable entries are checked; local fixed and cloud entries are always
     * kept. Returns how many were removed; for example, a removable root absent from volumes gives
     * 1.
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
     * Removal goes through the iterator, under the same lock as resetLocalSpinnerItem, so no
     * ConcurrentModificationException arises from this loop.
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
