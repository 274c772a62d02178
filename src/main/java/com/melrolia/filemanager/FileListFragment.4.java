package com.melrolia.filemanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.myfavorite.FavoriteItem;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileSortHelper;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.MimeTypeResource;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.filemanager.widget.CustomDialog;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class FileListFragment extends ListGridSwitchFragment {

    private final String TAG = getClass().getSimpleName();

    private Toast mToast;

    /**
     * Every removal or clear sets this false; nothing in this class sets it true.
     */
    public boolean mIsSelectAll = false;

    private File mContextFile;

    private FihFile mFihFile;
    private String mFileName;
    private long mFileID;
    private String mCurFilePath;

    /**
     * Static, so the path and the hidden-files flag are shared by all instances and outlive any
     * single fragment.
     */
    private static String mCurrentPath = null; // mCurrentPath is used for
    // recording directory location
    private static String mSdCardPath = null;
    private static boolean m_bShowHiden = false;
    private ArrayList<String> mCheckItemPathList;

    private FileManagerApp mMyAP;
    private Activity mActivity;

    private Locale mLocale;
    private ArrayList<FihFile> mCheckItemFihFileList;


    private ArrayList<String> mFavoritePathList;

    /**
     * When exactly one item is checked, its name, id and path are first cached in fields for later
     * actions. With zero or several checked, those fields keep their earlier values. Returns false
     * in every case.
     */
    public boolean mAppBarOptionsItemSelected(MenuItem item) {

        if(mCheckItemFihFileList!=null && mCheckItemFihFileList.size()==1){
            mFihFile = mCheckItemFihFileList.get(0);
            mFileName = mFihFile.mName;
            mFileID = mFihFile.mID;

            mContextFile = new File(mFihFile.mPath);
            mCurFilePath = mContextFile.getAbsolutePath();
        }

        // Every selection is recorded before dispatch, including ids not handled below.
        Statistics.eventStatistics(getActivity(), item.getItemId(), Statistics.fihPageType[0], -1);

        switch (item.getItemId()) {
            case R.id.refresh :
                doRefresh();
                break;
            case R.id.show_hide :
                doShowHide();
                break;
            case R.id.about:
            {
                Intent about = new Intent();
                about.setClass(getActivity(), About.class);
                startActivity(about);
                break;
            }
            default :
                break;
        }
        return false;
    }

    /**
     * Requests one runtime permission, and only if it is not yet granted. When a rationale should
     * be shown, a non-cancelable dialog explains first and requests with reqcode2 on OK. Otherwise
     * the request goes out at once with reqcode1, so the result handler can tell the two paths
     * apart.
     */
    private static void RequestSinglePermission(final Activity context, final String permission, int reqcode1,
                                                final int reqcode2) {
        if (ContextCompat.checkSelfPermission(context,
                permission) != PackageManager.PERMISSION_GRANTED) {

            boolean shouldShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(context, permission);

            if (shouldShowRequest) {
                CustomDialog dialog = new CustomDialog.Builder(context)
                        .setTitle(R.string.app_name)
                        .setMessage(context.getString(R.string.m_permission_additional_tip1))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(context, new String[]{permission}, reqcode2);
                            }
                        }).create();
                dialog.setCancelable(false);
                dialog.show();
            } else {
                ActivityCompat.requestPermissions(context, new String[]{permission}, reqcode1);
            }
        }
    }

    /**
     * Fills in media type and MIME type from MediaStore for a file, then returns the same object,
     * changed in place.
     */
    private FihFile getRefreshFileInfo(FihFile fihFile) {
        String oldMimeType = fihFile.mCustFileColumns.mMIMEType;
        // Only files without a MediaStore id are looked up. Folders and files that already carry
        // an id keep their columns.
        if (!fihFile.mIsFolder && (fihFile.mCustFileColumns.mFileID == 0)) {
            ContentResolver resolver = getActivity().getContentResolver();
            String where = MediaStore.Files.FileColumns.DATA + " = " + Utils.getDBString(fihFile.mPath);
            Cursor cursor = null;
            try {
                cursor = resolver.query(MediaStore.Files.getContentUri("external"),
                        new String[]{MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE}
                        , where, null, null);
                // With no matching row the columns stay as they were. Query errors are logged and
                // swallowed, so the caller still gets the object back.
                if (cursor != null && cursor.moveToFirst()) {
                    fihFile.mCustFileColumns.mMediaType = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
                    fihFile.mCustFileColumns.mMIMEType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                }
            } catch (Exception e) {
                MyLog.custException(TAG, "", e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if(fihFile.mCustFileColumns.mMIMEType == null){
            if(oldMimeType!=null){
                fihFile.mCustFileColumns.mMIMEType = oldMimeType;
            }else{
                fihFile.mCustFileColumns.mMIMEType = "*/*";
            }
        }
        return fihFile;
    }

    /**
     * Does nothing once the fragment is detached, since getActivity() then returns null.
     */
    private void showToast(int remindstring, int length) {

            Context context = getActivity();
            if (context != null) {
                Toast.makeText(context, remindstring,
                        length
                ).show();
            }
    }

    /**
     * One Toast is reused, so quick messages replace its text instead of queueing. The first call
     * must come while attached, as the Toast is built from getActivity().
     */
    public void showToast(String message) {
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        } else {
            mToast.setText(message);
        }
        mToast.show();
    }

    /**
     * Pins a launcher shortcut through the INSTALL_SHORTCUT broadcast. Folders reopen in
     * FileManagerMain via the SHORTCUT_VIEW action. Files open with ACTION_VIEW under their MIME
     * type. Ends with doCancel().
     */
    private void addShortcut(File contextFile, String mimetype) {
        if (contextFile.isDirectory()) {
            Intent shortcut_content = new Intent();
            shortcut_content.setAction("com.melrolia.action.SHORTCUT_VIEW");
            shortcut_content.setClass(mActivity, FileManagerMain.class);
            shortcut_content.setData(Uri.fromFile(contextFile));
            // Together these flags start FileManagerMain in a fresh task, dropping any stack left
            // from before.
            shortcut_content.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcut_content.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            shortcut_content.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut_content);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, contextFile.getName());
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(getActivity(), R.drawable.ic_type_folder_shortcut));

            getActivity().sendBroadcast(shortcut);
        } else {
            String extension = FileUtils.getExtFromFilename(contextFile.getAbsolutePath());
            if (mimetype != null) {
                // A 3GP container may hold audio only, so the type is read from the file itself.
                // If reading throws or yields null, the stored type stays.
                if (mimetype.equals("video/3gpp")) {
                    try {
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        metaRetriever.setDataSource(contextFile.getAbsolutePath());
                        String actualMimeType = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                        if (actualMimeType != null) {
                            mimetype = actualMimeType;
                        }
                    } catch (Exception e) {
                        MyLog.custException(TAG, "", e);
                    }
                } else if (mimetype.equals("*/*")) {
                    mimetype = "unknown";
                }
            } else {
                mimetype = "unknown";
            }
            int resource_id = MimeTypeResource.getResourceId(mimetype, extension, 2);
            Intent shortcut_content = new Intent();
            shortcut_content.setAction(Intent.ACTION_VIEW);
            shortcut_content.setDataAndType(Uri.fromFile(contextFile), mimetype);
            shortcut_content.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut_content);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, contextFile.getName());
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getActivity(), resource_id));
            getActivity().sendBroadcast(shortcut);
        }

        doCancel();
    }

    /**
     * Folders get a shortcut from any storage type, but their URI is set only for local storage.
     * Plain files are handled only for local storage; other types add nothing.
     */
    private void addShortcut(SpinnerListItem item, File contextFile, FihFile mFihFile) {
        // Only below API 26 is the success toast shown, and it appears before the broadcast is
        // sent.
        if (Build.VERSION.SDK_INT < 26)
            ToastUtil.showToast(mActivity, R.string.fih_file_Add_shortcut_success);
        StorageType curDataSourceType = item.type;
        Intent shortcut_content = null;
        Intent shortcut = null;
        Uri contentURI = null;
        String mimetype = mFihFile.mCustFileColumns.mMIMEType;
        if (contextFile.isDirectory()) {
            shortcut_content = new Intent();
            shortcut_content.setAction("com.melrolia.action.SHORTCUT_VIEW");
            shortcut_content.setClass(mActivity, FileManagerMain.class);
            if (curDataSourceType == StorageType.TYPE_LOCAL) {
                contentURI = Uri.fromFile(contextFile);
                shortcut_content.setData(contentURI);
            }
            shortcut_content.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcut_content.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            shortcut_content.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Log.d(TAG, "add folder shortcut. sdk " + CDAUtils.getAndroidSDKVerdion());
            // requestPinShortcut exists only from API 26; older releases use the launcher
            // broadcast.
            if (CDAUtils.getAndroidSDKVerdion() >= Build.VERSION_CODES.O) {
                ShortcutManager shortcutsMgr = getActivity().getSystemService(ShortcutManager.class);
                // The id is the absolute path, so each file or folder maps to one shortcut id.
                ShortcutInfo info = new ShortcutInfo.Builder(getActivity(), contextFile.getAbsolutePath())
                        .setShortLabel(contextFile.getName())
                        .setLongLabel(contextFile.getName())
                        .setIcon(Icon.createWithResource(getActivity(), R.drawable.ic_type_folder_shortcut))
                        .setIntent(shortcut_content)
                        .build();
                shortcutsMgr.requestPinShortcut(info, null);
            } else {
                shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut_content);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, contextFile.getName());
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(getActivity(), R.drawable.ic_type_folder_shortcut));
                getActivity().sendBroadcast(shortcut);
            }
        } else if (curDataSourceType == StorageType.TYPE_LOCAL) {
            String extension = FileUtils.getExtFromFilename(contextFile.getAbsolutePath());
            if (mimetype != null) {
                if (mimetype.equals("video/3gpp")) {
                    try {
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        metaRetriever.setDataSource(contextFile.getAbsolutePath());
                        String actualMimeType = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                        if (actualMimeType != null) {
                            mimetype = actualMimeType;
                        }
                    } catch (Exception e) {
                        MyLog.custException(TAG, "", e);
                    }
                } else if (mimetype.equals("*/*")) {
                    mimetype = "unknown";
                }
            } else {
                mimetype = "unknown";
            }
            int resource_id = MimeTypeResource.getResourceId(mimetype, extension, 2);
            shortcut_content = new Intent();
            shortcut_content.setAction(Intent.ACTION_VIEW);
            contentURI = Uri.fromFile(contextFile);
            shortcut_content.setDataAndType(contentURI, mimetype);
            shortcut_content.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Lets the app that handles the view intent read the file URI.
            shortcut_content.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Log.d(TAG, "add file shortcut. sdk " + CDAUtils.getAndroidSDKVerdion());
            if (CDAUtils.getAndroidSDKVerdion() >= Build.VERSION_CODES.O) {
                Icon icon;
                Bitmap compressBitmap = null;
                // A cached thumbnail, keyed by path, modified time and size, is scaled down. It
                // becomes the icon only for image types; otherwise, or with no cached bitmap, the
                // MIME type resource is used.
                Bitmap bitmap = mMyAP.getBitmapFromCache(mFihFile.mPath, mFihFile.mModified, mFihFile.mSize);
                if (bitmap != null) {
                    compressBitmap = Utils.getZoomImage(bitmap);
                }

                if (mimetype.startsWith("image/") && compressBitmap != null) {
                    icon = Icon.createWithBitmap(compressBitmap);
                } else {
                    icon = Icon.createWithResource(getActivity(), resource_id);
                }

                ShortcutManager shortcutsMgr = getActivity().getSystemService(ShortcutManager.class);
                ShortcutInfo info = new ShortcutInfo.Builder(getActivity(), contextFile.getAbsolutePath())
                        .setShortLabel(contextFile.getName())
                        .setLongLabel(contextFile.getName())
                        .setIcon(icon)
                        .setIntent(shortcut_content)
                        .build();
                shortcutsMgr.requestPinShortcut(info, null);
            } else {
                shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut_content);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, contextFile.getName());
                // Same icon choice for the broadcast, with the bitmap passed as
                // EXTRA_SHORTCUT_ICON.
                Bitmap compressBitmap = null;
                Bitmap bitmap = mMyAP.getBitmapFromCache(mFihFile.mPath, mFihFile.mModified, mFihFile.mSize);
                if (bitmap != null) {
                    compressBitmap = Utils.getZoomImage(bitmap);
                }
                if (mimetype.startsWith("image/") && compressBitmap != null) {
                    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, compressBitmap);
                } else {
                    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getActivity(), resource_id));
                }
                getActivity().sendBroadcast(shortcut);
            }

        }

    }

    /**
     * Tells whether MediaStore's audio table has an entry for the path. A folder is matched with
     * the clause from Utils.getDBStringWithLike, a file by exact equality. Returns false when the
     * cursor is null or the query throws before rows are counted.
     */
    private static boolean isAudioItem(Context context, String path) {
        Cursor c = null;
        boolean result = false;
        String selection;
        File f = new File(path);
        if (f.isDirectory()) {
            selection = MediaStore.Audio.Media.DATA + Utils.getDBStringWithLike(path);
        } else {
            selection = MediaStore.Audio.Media.DATA + " = " + Utils.getDBString(path);
        }
        try {
            c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Audio.Media.DATA
                    },
                    selection,
                    null,
                    null);
            if (c == null)
                return result;
            if (c.getCount() > 0)
                result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                if (c.getCount() > 0)
                    result = true;
                c.close();
            }
        }
        return result;
    }

    public void DoSearch(String strQuery, Bundle extra) {
        searchFiles(strQuery, extra);
    }

    /**
     * Caller extras are added first, so the later "searchPath" and "isshowhiden" puts override
     * same-named keys. Local storage starts the search directly. Favorites start it for a result
     * with code 8718. Other storage types start nothing.
     */
    protected void searchFiles(String query, Bundle extra) {
        LogTool.d(TAG, "searchFiles: mEntryPath = " + mSdCardPath);
        LogTool.d(TAG, "searchFiles: query = " + query);
        Intent startSearch = new Intent(getActivity().getApplicationContext(), FileSearchActivity.class);
        startSearch.putExtra("keyword", query);
        if (extra != null) {
            startSearch.putExtras(extra);
        }
        startSearch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startSearch.putExtra("searchPath", mCurrentPath);
        startSearch.putExtra("isshowhiden", m_bShowHiden);
        if (mDataSourceType.equals(StorageType.TYPE_LOCAL)) {
            startActivity(startSearch);
        } else if (mDataSourceType.equals(StorageType.TYPE_FAVORITE)) {
            startActivityForResult(startSearch, 8718);
        }
    }

    public void notifyAdapterChange() {
        FilesAdapter adapter = (FilesAdapter) getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The stored locale, when set, is applied to the sorter first. Without an adapter nothing is
     * sorted.
     */
    public void sortCurrentList(FileSortHelper sort) {
        FilesAdapter adapter = (FilesAdapter) getAdapter();
        if (adapter != null) {
            if (mLocale != null) {
                sort.setCurLocale(mLocale);
            }
            adapter.sort(sort.getComparator());
        }
    }

    /**
     * Requires an adapter to be set.
     */
    public int getItemCount() {
        FilesAdapter adapter = (FilesAdapter) getAdapter();
        return adapter.getCount();
    }

    /**
     * Local storage yields file paths and favorites yield favorite ids as strings. Any other type
     * yields an empty list.
     */
    public ArrayList<String> getAllFiles() {
        FilesAdapter adapter = (FilesAdapter) getAdapter();
        ArrayList<String> files = new ArrayList<String>();
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        if (item.type == StorageType.TYPE_LOCAL) {
            for (int i = 0; i < adapter.getCount(); i++) {
                files.add(adapter.getItem(i).mPath);
            }
        } else if (item.type == StorageType.TYPE_FAVORITE) {
            for (int i = 0; i < adapter.getCount(); i++) {
                files.add(String.valueOf(adapter.getItem(i).mCustFileColumns.mFavoriteID));
            }
        }
        return files;
    }


    /**
     * Check state lives in parallel lists: paths, FihFile objects and, in favorites mode, favorite
     * ids. Each list is guarded by locking on itself.
     */
    private boolean containIDinCheckIDList(String path) {
        synchronized (mCheckItemPathList) {
            return mCheckItemPathList.contains(path);
        }
    }

    /**
     * In favorites mode the path and file are added only if the favorite lookup did not throw. A
     * lookup that returns null still adds them, but records no favorite id. Duplicates are not
     * filtered, so adding one path twice keeps two entries.
     */
    private void addItemToCheckItemIDList(String path, FihFile file) {
        if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            boolean flag = true;
            synchronized (mFavoritePathList) {
                // The type is checked again after taking the lock. If it is no longer favorites,
                // no id is recorded, but the path is still added below.
                if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    try {
                        FavoriteItem favoriteItem = FavoriteDBUtil.MyFavorite.getFileListCheckID(getActivity(), path);
                        if (favoriteItem != null) {
                            mFavoritePathList.add(favoriteItem.mFID);
                        }
                    } catch (Exception e) {
                        flag = false;
                        Log.d("favorite", "e:" + e.getMessage());
                        Log.e("favorite", "mDataSourceType:" + mDataSourceType + "current spinner:" + SpinnerList.getCurrentSpinnerItemType() + "path:" + path);
                    }
                }
            }
            if (flag) {
                synchronized (mCheckItemPathList) {
                    mCheckItemPathList.add(path);
                }
                addItemToCheckItemFihFileList(file);
            }
        } else {
            synchronized (mCheckItemPathList) {
                mCheckItemPathList.add(path);
            }
            addItemToCheckItemFihFileList(file);
        }
    }

    /**
     * Mirrors the add. A failed lookup leaves all lists untouched, yet select-all is cleared
     * either way. Each remove drops only the first equal entry.
     */
    private void removeItemFromCheckList(String path, FihFile file) {
        if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            boolean flag = true;
            synchronized (mFavoritePathList) {
                if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    try {
                        FavoriteItem favoriteItem = FavoriteDBUtil.MyFavorite.getFileListCheckID(getActivity(), path);
                        if (favoriteItem != null) {
                            mFavoritePathList.remove(favoriteItem.mFID);
                        }
                    } catch (Exception e) {
                        flag = false;
                        Log.d("favorite", "e:" + e.getMessage());
                        Log.e("favorite", "mDataSourceType:" + mDataSourceType + "current spinner:" + SpinnerList.getCurrentSpinnerItemType() + "path:" + path);
                    }
                }
            }
            if (flag) {
                synchronized (mCheckItemPathList) {
                    mCheckItemPathList.remove(path);
                }
                removeItemFromCheckFihFileList(file);
            }
        } else {
            synchronized (mCheckItemPathList) {
                mCheckItemPathList.remove(path);
            }
            removeItemFromCheckFihFileList(file);
        }
        mIsSelectAll = false;
    }

    /**
     * Paths and files are always cleared. Favorite ids are cleared only in favorites mode, so ids
     * gathered earlier stay if the mode has changed.
     */
    private void clearCheckedList() {
        synchronized (mCheckItemPathList) {
            mCheckItemPathList.clear();
        }
        synchronized (mCheckItemFihFileList) {
            mCheckItemFihFileList.clear();
        }
        if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            synchronized (mFavoritePathList) {
                mFavoritePathList.clear();
            }
        }
        mIsSelectAll = false;
    }

    private void addItemToCheckItemFihFileList(FihFile f) {
        synchronized (mCheckItemFihFileList) {
            mCheckItemFihFileList.add(f);
        }
    }

    private void removeItemFromCheckFihFileList(FihFile f) {
        synchronized (mCheckItemFihFileList) {
            mCheckItemFihFileList.remove(f);
        }
        mIsSelectAll = false;
    }

    private void clearCheckedFihFileList() {
        synchronized (mCheckItemFihFileList) {
            mCheckItemFihFileList.clear();
        }
        mIsSelectAll = false;
    }

    private int getCheckItemIDListSize() {
        synchronized (mCheckItemPathList) {
            return mCheckItemPathList.size();
        }
    }

    /**
     * Returns the live list itself. The lock covers only the read of the reference, so a caller
     * that iterates it should lock on the list too.
     */
    private ArrayList<String> getCheckedList() {
        synchronized (mCheckItemPathList) {
            return mCheckItemPathList;
        }
    }

    private ArrayList<String> getFavoriteCheckedList() {
        synchronized (mFavoritePathList) {
            return mFavoritePathList;
        }
    }

    /**
     * Replaces the checked paths with the given list; null leaves them empty. In favorites mode
     * the ids are rebuilt with one database lookup per path while the favorites lock is held. Here
     * a lookup exception is not caught and reaches the caller.
     */
    private void addList2CheckedList(ArrayList<String> list) {
        synchronized (mCheckItemPathList) {
            mCheckItemPathList.clear();
            if (list != null) {
                mCheckItemPathList.addAll(list);
            }
        }
        if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            synchronized (mFavoritePathList) {
                mFavoritePathList.clear();
                if (list != null) {
                    for (String path : list) {
                        FavoriteItem favoriteItem = FavoriteDBUtil.MyFavorite.getFileListCheckID(getActivity(), path);
                        if (favoriteItem != null) {
                            mFavoritePathList.add(favoriteItem.mFID);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the checked FihFile list; null leaves it empty. The select-all flag is not touched
     * here.
     */
    private void addList2CheckedFihFileList(ArrayList<FihFile> list) {
        synchronized (mCheckItemFihFileList) {
            mCheckItemFihFileList.clear();
            if (list != null) {
                mCheckItemFihFileList.addAll(list);
            }
        }
    }

}
