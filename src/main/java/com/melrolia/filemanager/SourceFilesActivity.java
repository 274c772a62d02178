/*
 * Runs FileManagerMain's startup unchanged but overrides checkSelfPermission() with an empty body,
 * so the parent's version of that method does nothing here.
 */
package com.melrolia.filemanager;

import android.os.Bundle;

public class SourceFilesActivity extends FileManagerMain {
    private final static String TAG = SourceFilesActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void checkSelfPermission()
    {
    }
}
