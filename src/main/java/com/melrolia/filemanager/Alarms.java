package com.melrolia.filemanager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.text.DateFormatSymbols;

/**
 * Access to the clock app's alarms (provider com.android.deskclock, table alarm).
 */
public class Alarms {

    public static class AlarmColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.android.deskclock/alarm");
        public static final String LABEL = "label";
        public static final String ALERT = "alert";
    }

    /**
     * All alarms, earliest time first; null when the clock's provider can't be reached.
     */
    public static Cursor getAlarmsCursor(ContentResolver cr) {
        return cr.query(AlarmColumns.CONTENT_URI, null, null, null, "hour, minutes");
    }

    /**
     * Makes alert the sound of alarm id.
     */
    public static void updateInstance(Uri alert, ContentResolver cr, int id) {
        ContentValues values = new ContentValues(1);
        values.put(AlarmColumns.ALERT, alert.toString());
        cr.update(ContentUris.withAppendedId(AlarmColumns.CONTENT_URI, id), values, null, null);
    }

    /**
     * The repeat days of an alarm: bit 0 is Monday through bit 6, Sunday.
     */
    public static class DaysOfWeek {
        private final int mDays;

        public DaysOfWeek(int days) {
            mDays = days;
        }

        public String toString(Context context, boolean showNever) {
            if (mDays == 0) {
                return showNever ? context.getString(R.string.alarm_never) : "";
            }
            if ((mDays & 0x7f) == 0x7f) {
                return context.getString(R.string.alarm_every_day);
            }
            String[] names = new DateFormatSymbols().getShortWeekdays();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 7; i++) {
                if ((mDays & (1 << i)) != 0) {
                    // Calendar numbers Sunday 1, Monday 2 ... Saturday 7.
                    sb.append(sb.length() == 0 ? "" : ", ").append(names[(i + 1) % 7 + 1]);
                }
            }
            return sb.toString();
        }
    }
}
