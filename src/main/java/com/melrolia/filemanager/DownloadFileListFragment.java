/*
 * Shows a file list rooted at the Download directory, which becomes the current path on creation.
 * The first spinner entry is selected before the parent's setup runs. Tab titles show paths inside
 * that directory relative to the spinner item's root and other paths with the phone storage label,
 * and back navigation stops at the Download directory itself.
 */
package com.melrolia.filemanager;

import android.os.Bundle;

import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.util.Constants;

import java.io.File;

public class DownloadFileListFragment extends FileListFragment {

    private String TAG = this.getClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCurrentPath(Constants.DOWNLOAD_DIRECTORY);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        SpinnerList.setCurrentSelection(0);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setPath(String path) {
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        if (path.startsWith(Constants.DOWNLOAD_DIRECTORY)) {
            // replaceFirst treats the root as a regular expression; with root R, the path R/X/a
            // shows as X/a.
            mTabManager.refreshTab(path.replaceFirst(item.root + File.separator, ""));
        } else {
            mTabManager.refreshTab(path.replaceFirst(item.root, getString(R.string.mainpage_phone_storage)));
        }
    }

    @Override
    public boolean onBackPressed() {
        if (Constants.DOWNLOAD_DIRECTORY.equals(getCurrentPath())) {
            return true;
        } else {
            return super.onBackPressed();
        }
    }
}
