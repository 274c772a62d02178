/*
 * Hosts a SourceCategoryFragment for one app's path. onCreate() reads the "PATH" and "AppName"
 * extras, which SourceListActivity puts in its launch intent. It titles the toolbar with the app
 * name and passes the path to the fragment through an arguments bundle under the same "PATH" key.
 * The toolbar's navigation button calls onBackPressed().
 */
package com.melrolia.filemanager;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toolbar;

public class SourceCategoryActivity extends AppCompatActivity implements SourceCategoryFragment.OnFragmentInteractionListener {

    Fragment mSourceCategoryFragment = null;
    private Toolbar mToolBar;
    private final static String TAG = SourceCategoryActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before initToolBar() and the fragment transaction, since both
        // look up views in it.
        setContentView(R.layout.activity_source_category);
        Intent intent = getIntent();
        String path = intent.getStringExtra("PATH");
        String appName = intent.getStringExtra("AppName");
        initToolBar(appName);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        mSourceCategoryFragment = new SourceCategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PATH",path);
        mSourceCategoryFragment.setArguments(bundle);
        // The fragment is placed in the R.id.fragmemt_content container, which must exist in
        // activity_source_category.
        fragmentTransaction.add(R.id.fragmemt_content, mSourceCategoryFragment);
        fragmentTransaction.commit();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {

        return super.onCreateView(name, context, attrs);
    }

    /**
     * Interaction callbacks from the fragment have no effect in this activity.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    private void initToolBar(String appName) {
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        // Uses the framework Toolbar and setActionBar(), so the bar is reached through
        // getActionBar() rather than the support action bar.
        setActionBar(mToolBar);
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(appName);

        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
