/*
 * Shows a list screen whose adapter holds SearchingResult items and, on creation, starts a
 * SearchingTask on a background thread with a new SearchingParams object. The task is kept in a
 * field so onDestroy can cancel it while it is still pending or running; list clicks go straight
 * to SearchingBaseActivity.
 */
package com.melrolia.filemanager.search;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melrolia.filemanager.BuildConfig;
import com.melrolia.filemanager.R;

import java.io.File;

public class SearchingActivity extends SearchingBaseActivity {
    @SuppressWarnings("unused")
    private static final boolean DEBUG = BuildConfig.DEBUG & true, DBGV = true;
    private static final String TAG = SearchingActivity.class.getSimpleName();

    /**
     * Set in onCreate; onDestroy reads it, so it must be non-null by then.
     */
    private SearchingTask mSearchingTask = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListAdapter adapter = new SearchingAdapter(this);
        setContentView(R.layout.search);
        setListAdapter(adapter);

        /* start computing */
        Intent paramsIntent = getIntent();
        SearchingParams params = new SearchingParams();
        mSearchingTask = new SearchingTask();
        // An AsyncTask instance can be executed only once, so each onCreate builds a fresh task;
        // execute must be called on the main thread, as it is here.
        mSearchingTask.execute(params);

    }

    @Override
    protected void onDestroy() {
        // cancel(true) also interrupts the worker thread; a FINISHED task is left alone.
        if (mSearchingTask.getStatus() == AsyncTask.Status.RUNNING
                || mSearchingTask.getStatus() == AsyncTask.Status.PENDING) {
            mSearchingTask.cancel(true);
        }
		super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected boolean onListItemLongClick(ListView l, View v, int position, long id) {
        return super.onListItemLongClick(l, v, position, id);
    }

    static final class SearchingParams {
        String mPath;
        String mFilter;
    }


    static final class SearchingResult {
        File mFile;
    }

    /**
     * Inner, non-static class, so a running task keeps a reference to this activity.
     */
    class SearchingTask extends AsyncTask<SearchingParams, Void, SearchingResult> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected SearchingResult doInBackground(SearchingParams... params) {
            return null;
        }

        @Override
        protected void onPostExecute(SearchingResult result) {
        }

        @Override
        protected void onCancelled(SearchingResult result) {
        }
    }

    private class SearchingAdapter extends ArrayAdapter<SearchingResult> {

        private final LayoutInflater mInflater;

        public SearchingAdapter(Context context) {
            // The adapter starts empty; simple_list_item_1 is only the default resource, since
            // getView inflates search_list_item instead.
            super(context, android.R.layout.simple_list_item_1);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            // Reuses the recycled row when the list offers one and inflates a new row only
            // otherwise.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.search_list_item, parent, false);
            } else {
                view = convertView;
            }
            final SearchingResult item = getItem(position);
            return view;
        }
    }
}
