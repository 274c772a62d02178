/*
 * Static holder for the favorite picker's storage entries and for the index of the chosen one,
 * shared by every caller in the process. addVolumeInfo appends entries, which are then read by
 * position. The three current-selection getters throw IllegalStateException until
 * setCurrentSelection has run.
 */
package com.melrolia.filemanager.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide static list of storage spinner entries for the favorite picker, apart from the
 * other lists. A selection of -1 means nothing has been chosen yet.
 */
public class FavoriteSelectList {
    private static final List<SpinnerListItem> items = new ArrayList<SpinnerListItem>();
    private static int sCurrentSelection = -1;

    /**
     * Private so the class is used only through its static members.
     */
    private FavoriteSelectList() {
    };

    /**
     * Appends without checking for duplicates, so adding the same volumes twice lists them twice.
     */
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

    public static SpinnerListItem getSpinnerListItem(int pos) {
        int size = items.size();
        if (pos < 0 || pos > size)
            throw new IndexOutOfBoundsException();
        return items.get(pos);
    }

    /**
     * Returns the live backing list, so a caller's edits change what every other method sees.
     */
    public static List<SpinnerListItem> getSpinnerListItems() {
        return items;
    }

    public static void clearSpinnerListItems() {
        // The selection index is left unchanged.
        items.clear();
    }
}
