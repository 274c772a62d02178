// Stands in for the maker's on-device analytics com.melrolia.DataCollect.DataCollect: records nothing.
package com.melrolia.DataCollect;

import android.content.Context;

public class DataCollect {
    public static void onResume(Context context, int pageId) {
    }

    public static void onPause(Context context, int pageId) {
    }

    public static void sendEvent(Context context, int pageId, int eventId, String extra) {
    }
}
