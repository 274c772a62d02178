/*
 * Reorders a cursor's rows by one int column without copying the data. The constructor reads each
 * row's key once into an array of (key, source row) entries and sorts it. Every move method then
 * goes through moveToPosition, which maps a sorted position to the wrapped cursor's row. mPos
 * holds the sorted position, and that is what getPosition reports.
 */
package com.melrolia.filemanager.search;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Presents the rows of a cursor ordered by an int column, largest first; rows with equal values
 * keep their source order.
 */
public class SortCursor extends CursorWrapper {
    /**
     * One entry per source row; after sorting, the index is the presented position and order is
     * the wrapped cursor's row.
     */
    private final SortEntry[] mEntries;
    /**
     * Kept at -1 before the first row and at the entry count after the last, as a plain cursor
     * would be.
     */
    private int mPos = -1;

    public SortCursor(Cursor cursor, int column) {
        super(cursor);
        mEntries = new SortEntry[cursor.getCount()];
        // moveToPosition returns false past the last row, which ends the loop; keys 3, 7, 3 give
        // the entries (3,0), (7,1), (3,2).
        for (int i = 0; cursor.moveToPosition(i); i++) {
            SortEntry entry = new SortEntry();
            entry.key = cursor.getInt(column);
            entry.order = i;
            mEntries[i] = entry;
        }
        // Arrays.sort on objects is stable, so equal keys keep their source order: the example
        // sorts to (7,1), (3,0), (3,2).
        Arrays.sort(mEntries, new Comparator<SortEntry>() {
            @Override
            public int compare(SortEntry a, SortEntry b) {
                return b.key < a.key ? -1 : (b.key == a.key ? 0 : 1);
            }
        });
        // Puts the wrapped cursor before its first row, matching mPos.
        cursor.moveToPosition(-1);
    }

    @Override
    public int getPosition() {
        return mPos;
    }

    @Override
    public boolean moveToPosition(int position) {
        int count = mEntries.length;
        // A position past the end becomes the after-last state and a negative one becomes
        // before-first, so a large move offset never indexes outside mEntries.
        if (position >= count) {
            mPos = count;
            super.moveToPosition(count);
            return false;
        }
        if (position < 0) {
            mPos = -1;
            super.moveToPosition(-1);
            return false;
        }
        mPos = position;
        // In the example, position 0 moves the wrapped cursor to its row 1.
        return super.moveToPosition(mEntries[position].order);
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(mPos + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(mEntries.length - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(mPos + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(mPos - 1);
    }

    @Override
    public boolean isFirst() {
        return mPos == 0 && mEntries.length != 0;
    }

    @Override
    public boolean isLast() {
        return mPos == mEntries.length - 1 && mEntries.length != 0;
    }

    @Override
    public boolean isBeforeFirst() {
        return mEntries.length == 0 || mPos == -1;
    }

    @Override
    public boolean isAfterLast() {
        return mEntries.length == 0 || mPos == mEntries.length;
    }
}
