package com.melrolia.filemanager;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started with NEW_TASK|CLEAR_TASK to end the app: the task is cleared and this finishes at once.
 */
public class PermissionExit extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
