/*
 * Lists app usage statistics in a RecyclerView. The adapter starts with an empty list. An
 * AsyncTask fetches the data through Utils.getApkUsageStats() in the background, then hands the
 * result to the adapter on the UI thread. Tapping a row starts SourceCategoryActivity with that
 * row's path and app name as the "PATH" and "AppName" extras. Both the toolbar navigation button
 * and the home menu item leave the screen.
 */
package com.melrolia.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import com.melrolia.filemanager.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SourceListActivity extends Activity {
    private RecyclerView mRecyclerView;
    private SourceListRecyAdapter mRecyAdapter;
    private Toolbar mToolBar;
    private List<ApkUsageStats> apkUsageStatsList;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.source_list_layout);
        initView();
    }
    @Override
    protected void onResume() {

        super.onResume();
    }

    private void initView() {

        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        setActionBar(mToolBar);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.more_source_list_title);

        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionBarBackPressed();
            }
        });

        apkUsageStatsList = new ArrayList<>();
        // Starting with an empty list makes getItemCount() return 0 until loading finishes, so the
        // list is blank rather than failing.
        mRecyAdapter = new SourceListRecyAdapter(apkUsageStatsList, this, getApplication());
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mRecyAdapter);
        // The click listener is set later in this same UI-thread call, before onPostExecute can
        // run. So by the time any row is bound, the listener already exists, which
        // onBindViewHolder requires before it wires the click.
        new initDataAsyncTask().execute();
        mRecyAdapter.setOnItemClickLitener(new SourceListRecyAdapter.OnItemClickLitener() {
            @Override
            public void OnItemClick(View view, int positon, String path, String appName) {
                Intent i = new Intent(SourceListActivity.this, SourceCategoryActivity.class);
                i.putExtra("PATH", path);
                i.putExtra("AppName", appName);
                SourceListActivity.this.startActivity(i);
            }

            @Override
            public void OnItemLongClick(View view, int position) {

            }
        });
    }

    class initDataAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread and only replaces the field. The adapter keeps the old
            // empty list until onPostExecute passes the new one in.
            apkUsageStatsList = Utils.getApkUsageStats(SourceListActivity.this);
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ((SourceListRecyAdapter) mRecyclerView.getAdapter()).refreshData(apkUsageStatsList);
            // refreshData() only swaps the list reference, so this notification is what makes the
            // rows appear.
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;
        switch (item.getItemId()) {
            // The action bar's up button finishes the activity; every other item goes to the
            // default handling.
            case android.R.id.home: {
                finish();
                break;
            }
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Called from the toolbar navigation button; it skips any onBackPressed() override and uses
     * the framework's back behaviour.
     */
    public void onActionBarBackPressed()
    {
        super.onBackPressed();
    }
}
