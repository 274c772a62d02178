package com.melrolia.filemanager.search;

import android.app.ListActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListActivity that also hands long clicks on its list to onListItemLongClick.
 */
public class SearchingBaseActivity extends ListActivity {

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // The list exists once the content is set, so the long-click listener is attached here.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                return onListItemLongClick((ListView) parent, v, position, id);
            }
        });
    }

    /**
     * Called when an item of the list is long-clicked; returns true when the click is consumed.
     */
    protected boolean onListItemLongClick(ListView l, View v, int position, long id) {
        return false;
    }
}
