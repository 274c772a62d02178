/*
 * Shows favorites, where the path "#" stands for the top-level list of favorite entries. The last
 * spinner entry is selected before the parent's setup. Going back from a favorite's own folder, or
 * showing an empty path, resets the path, spinner and data source to that list and refreshes it.
 * At "#" back returns true, elsewhere the parent decides. Tab titles put the favorites label in
 * place of the favorite's parent directory.
 */
package com.melrolia.filemanager;

import android.os.Bundle;

import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.FihFile;

import java.io.File;
import java.util.regex.Pattern;

public class FavoriteFileListFragment extends FileListFragment {

    private String TAG = this.getClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        SpinnerList.setCurrentSelection(SpinnerList.getSpinnerListItems().size() - 1);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onBackPressed() {
        // Only the favorite folder itself jumps back to "#"; deeper folders fall through to the
        // parent's back handling.
        for (FihFile file : mFavoriteFileList) {
            if (getCurrentPath().equals(file.mPath)) {
                setPath("#");
                setCurrentPath("#");
                SpinnerList.setCurrentSelection(SpinnerList.getSpinnerListItems().size() - 1);
                setDataSourceType(StorageType.TYPE_FAVORITE);
                doRefresh();
                return false;
            }
        }
        if ("#".equals(getCurrentPath())) {
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void setPath(String path) {
        boolean isFavoriteFileList = false;
        if (mFavoriteFileList == null) {
            // With no favorites loaded the whole path is replaced, so the tab shows just the
            // favorites label.
            mTabManager.refreshTab(path.replaceFirst(Pattern.quote(path), getString(R.string.drag_type_my_favorite)));
            return;
        }
        for (FihFile file : mFavoriteFileList) {
            // Example: favorite /a/b/Docs and path /a/b/Docs/x show as the label followed by
            // /Docs/x; Pattern.quote makes the parent match literally, and without a break a later
            // match overwrites the tab.
            if (path.startsWith(file.mPath)) {
                mTabManager.refreshTab(path.replaceFirst(Pattern.quote(new File(file.mPath).getParent()),
                        getString(R.string.drag_type_my_favorite)));
                isFavoriteFileList = true;
            }
        }

        if (!isFavoriteFileList) {
            mTabManager.refreshTab(path.replaceFirst(Pattern.quote(path), getString(R.string.drag_type_my_favorite)));
        }
    }

    @Override
    public void showDirectoryContent(String path) {
        // An empty path resets to the "#" list the same way back navigation does.
        if ("".equals(path)) {
            this.setPath("#");
            setCurrentPath("#");
            SpinnerList.setCurrentSelection(SpinnerList.getSpinnerListItems().size() - 1);
            setDataSourceType(StorageType.TYPE_FAVORITE);
            doRefresh();
        } else {
            super.showDirectoryContent(path);
        }
    }
}
