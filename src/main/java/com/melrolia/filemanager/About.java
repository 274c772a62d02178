/*
 * Shows an about screen built from the about_preference XML and fills the version entry's summary
 * with the installed version name. The action-bar up arrow and the homeback view both go back
 * through PreferenceActivity's onBackPressed. onResume and onPause report the page's start and end
 * to Statistics with the same key and id, so the two calls pair up. Two private helpers build
 * intents for an external feedback app's comment and feedback actions, each tagged with this
 * package name.
 */
package com.melrolia.filemanager;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.melrolia.statistics.Statistics;

public class About extends PreferenceActivity implements View.OnClickListener {
    
    private ImageView mHomeBack;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = getActionBar();
        ab.setTitle(R.string.fih_file_browser_about_txt);
        ab.setDisplayHomeAsUpEnabled(true);
        addPreferencesFromResource(R.xml.about_preference);
        // The preference may be missing from the XML, so the summary is set only when it is found;
        // if the package lookup fails, the summary keeps whatever the XML gave it.
        Preference pVersion = findPreference(getString(R.string.fih_file_browser_about_version_key));
        if (pVersion != null) {
            try {
                pVersion.setSummary(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        int itemId = aItem.getItemId();
        switch (itemId) {
            case android.R.id.home:
                // Goes back the same way as the hardware back key rather than navigating up to a
                // parent activity.
                About.super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(aItem);
        }
    }
    
    private void sendFIHRate() {
        // Any exception from startActivity, such as no app handling the action, becomes a short
        // toast instead of a crash.
        try {
            Intent rateIntent = new Intent("com.melrolia.customerfeedback.appComment");
            rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            rateIntent.putExtra("PKG_NAME", this.getPackageName());
            startActivity(rateIntent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.fih_file_browser_application_not_available_txt,
                    Toast.LENGTH_SHORT).show();
        }
    }
    
    private void sendFIHFeedback() {
        Intent launchIntent = new Intent("com.melrolia.customerfeedback.appFeedback");

        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Bundle bundle = new Bundle();
        bundle.putString("PKG_NAME", this.getPackageName());
        // Passes the resource id of the array, not its strings; the extras travel nested in the
        // FeedbackSet bundle rather than as top-level extras like the rating intent.
        bundle.putInt("CATEGORY_ARRAY", R.array.issueTypes);
        launchIntent.putExtra("FeedbackSet", bundle);

        startActivity(launchIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Statistics.pageStatistics(About.this, "about_view", 133);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Statistics.pageEnd(About.this, "about_view", 133);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.homeback:
            About.super.onBackPressed();
            break;
        default:
            break;
        }
    }
}
