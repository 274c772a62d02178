/*
 * Keeps the launcher's dynamic shortcuts in step with recently opened files, and rebuilds the
 * Download shortcut. updateRecentFile takes the Uri and MIME type from an intent, wraps them in a
 * RecentFile and publishes a shortcut whose id is ID_FILE_PREFIX plus the current dynamic-shortcut
 * count. Once three exist, the list is reloaded from the system in id order, the oldest is dropped
 * and the whole set is replaced and renumbered. A single instance holds the first Context it was
 * given.
 */
package com.melrolia.filemanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.util.Log;

import com.melrolia.filemanager.util.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppShortCutManager {

    private static final String TAG = AppShortCutManager.class.getSimpleName();

    public static String ID_DOWNLOAD = "ID_DOWNLOAD";
    public static String ID_FILE_PREFIX = "ID_FILE_";
    private static AppShortCutManager mInstance;
    private ArrayList<RecentFile> mRecentFile = new ArrayList<RecentFile>();
    private ShortcutManager mShortcutManager;
    private Context mContext;

    private AppShortCutManager(Context context) {
        mContext = context;
        mShortcutManager = context.getSystemService(ShortcutManager.class);
    }

    /**
     * Creates the instance on first call; later calls ignore their context argument and return the
     * existing one.
     */
    public static AppShortCutManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AppShortCutManager(context);
        }
        return mInstance;
    }

    public void updateRecentFile(String label, Intent intent) {
        updateRecentFile(label, intent.getData(), intent.getType());
    }

    private void updateRecentFile(String label, Uri uri, String mimeType) {
        Log.d(TAG, "updateRecentFile " + label + " " + mimeType + " " + uri);
        RecentFile recent = new RecentFile(label, uri, mimeType);
        // The count comes from the shortcuts the system holds, not from mRecentFile, so with
        // ID_FILE_0 and ID_FILE_1 published the new shortcut gets ID_FILE_2.
        int size = mShortcutManager.getDynamicShortcuts().size();
        // Counts of 0 to 2 each append one shortcut; a count above 3 matches no branch and changes
        // nothing.
        if (size == 0) {
            mRecentFile.add(recent);
            mShortcutManager.addDynamicShortcuts(Arrays.asList(recent.buildShortCutInfo(ID_FILE_PREFIX + size)));
        } else if (size == 1) {
            mRecentFile.add(recent);
            mShortcutManager.addDynamicShortcuts(Arrays.asList(recent.buildShortCutInfo(ID_FILE_PREFIX + size)));
        } else if (size == 2) {
            mRecentFile.add(recent);
            mShortcutManager.addDynamicShortcuts(Arrays.asList(recent.buildShortCutInfo(ID_FILE_PREFIX + size)));
        } else if (size == 3) {
            // Reloads mRecentFile from the published shortcuts so the list matches what the system
            // stores, ordered by id.
            loadRecentFiles(mShortcutManager.getDynamicShortcuts());
            mRecentFile.add(recent);
            // With four entries, dropping index 0 keeps the three newest; they are rebuilt as
            // ID_FILE_0 to ID_FILE_2, so the newest file always takes ID_FILE_2.
            mRecentFile.remove(0);// Remove the first item
            List<ShortcutInfo> tmp = new ArrayList<ShortcutInfo>();
            for (int i = 0; i < mRecentFile.size(); i++) {
                tmp.add(mRecentFile.get(i).buildShortCutInfo(ID_FILE_PREFIX + i));
            }
            mShortcutManager.setDynamicShortcuts(tmp);
        }
    }

    /**
     * The outer index looks up ID_FILE_0, ID_FILE_1 and so on in turn, so entries come out in id
     * order whatever order the system returns; shortcuts with other ids are skipped.
     */
    private void loadRecentFiles(List<ShortcutInfo> shortcuts) {
        mRecentFile.clear();
        for (int i = 0; i < shortcuts.size(); i++) {
            for (ShortcutInfo info : shortcuts) {
                if ((ID_FILE_PREFIX + i).equals(info.getId())) {
                    Intent intent = info.getIntent();
                    mRecentFile.add(new RecentFile(String.valueOf(info.getShortLabel()),
                            intent.getData(), intent.getType()));
                }
            }
        }
    }

    public void updateDownloadShortCut() {
        // updateShortcuts only changes an already published shortcut with id ID_DOWNLOAD; it does
        // not add one.
        mShortcutManager.updateShortcuts(Arrays.asList(makeDownloadShortCut()));
    }

    private ShortcutInfo makeDownloadShortCut() {
        Intent mDownloadIntent = new Intent();

        // The explicit component, custom action, spinner position 0 and the download directory's
        // content Uri tell FileManagerMain what to open.
        mDownloadIntent.setAction("com.melrolia.action.SHORTCUT_VIEW");
        mDownloadIntent.putExtra("SPINNERLIST_CUR_POSITION", 0);
        mDownloadIntent.setData(FileOperator.getContentUri(mContext, Constants.DOWNLOAD_DIRECTORY));
        ComponentName cmp = new ComponentName(mContext, FileManagerMain.class);
        mDownloadIntent.setComponent(cmp);

        return new ShortcutInfo.Builder(mContext, ID_DOWNLOAD).setShortLabel(
                mContext.getString(R.string.tabs_title_download)).setLongLabel(
                mContext.getString(R.string.tabs_title_download)).setIcon(
                Icon.createWithResource(mContext, R.drawable.ic_shortcut_download)).setIntent(
                mDownloadIntent).build();
    }

    private ShortcutInfo makeFileShortCut(String id, String label, Uri uri, String mimeType) {
        Intent fileIntent = new Intent(Intent.ACTION_VIEW);

        // mimeType must be non-null, since it is lowercased here.
        fileIntent.setDataAndType(uri, mimeType.toLowerCase());

        return new ShortcutInfo.Builder(mContext, id).setShortLabel(label).setLongLabel(label)
                .setIcon(Icon.createWithResource(mContext, R.drawable.ic_shortcut_file)).setIntent(fileIntent).build();
    }

    /**
     * Inner rather than static so buildShortCutInfo can use the outer makeFileShortCut and its
     * Context.
     */
    private class RecentFile {
        private String mLabel;

        private Uri mUri;

        private String mMimeType;

        RecentFile(String label, Uri uri, String mimeType) {
            mLabel = label;
            mUri = uri;
            mMimeType = mimeType;
        }

        ShortcutInfo buildShortCutInfo(String id) {
            return makeFileShortCut(id, mLabel, mUri, mMimeType);
        }
    }
}
