/*
 * Activity that sets its title to the privacy statement string and shows the privacy_page layout;
 * it keeps no state of its own.
 */
package com.melrolia.filemanager;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the privacy statement.
 */
public class PrivacyPageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.fih_about_privacy_statement);
        setContentView(R.layout.privacy_page);
    }
}
