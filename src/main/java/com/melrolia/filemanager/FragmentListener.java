package com.melrolia.filemanager;

import android.app.Fragment;

/**
 * Host side of the pager fragments: they register under their FRAGMENT_INDEX_KEY position and
 * report selection changes.
 */
public interface FragmentListener {
    void onFragmentAttach(Fragment fragment, int position);

    void onFragmentDetach(Fragment fragment, int position);

    void onFragmentResume(Fragment fragment, int position);

    void onItemSelectedChange(int checkCount, int fileCount, boolean isSelectAll, int optionMenuState);

    void onOpenTargetPath(int spinnerPos, String path);
}
