/*
 * Starts the search screen through Robolectric and drains the main looper so that queued work
 * runs. It then checks that the list is shown, that it is empty, and that its long-click listener
 * returns false for position 0. The activity is destroyed at the end.
 */
package com.melrolia.filemanager.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchingActivityTest {
    @Test
    public void opensAndListsWhatItsTaskGives() throws Exception {
        ActivityController<SearchingActivity> controller = Robolectric.buildActivity(SearchingActivity.class,
                new Intent().setClassName("com.nbc.filemanager", SearchingActivity.class.getName())).setup();
        SearchingActivity activity = controller.get();
        // Idling the main looper runs the callbacks already posted to it, so the adapter is read
        // only after the screen's pending work has run.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.getListView();
        assertTrue(list.isShown());
        // the task gives no result, so the list stays empty and a long click is not consumed
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        controller.destroy();
    }
}
