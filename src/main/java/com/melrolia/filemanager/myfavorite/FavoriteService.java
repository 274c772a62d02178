/*
 * Runs as a background task that walks every favorites row and refreshes its stored state. For a
 * local entry it checks whether the file exists, then looks it up in MediaStore to write back its
 * id, existence flag, size and modification time. Entries whose storage cannot be resolved are
 * marked missing, and cloud-agent entries are also deleted. On newer SDKs, paths under
 * "/storage/sdcard" are rewritten to the current removable volume's root, with the outcome saved
 * under "UPDATE_FAVORITE_SDCARD_PATH" so later runs skip the rewrite. Content observers of the
 * favorites URI are notified at the end, and the app's scanning flag is cleared.
 */
package com.melrolia.filemanager.myfavorite;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.util.Log;

import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.data.LocalType;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.File;

public class FavoriteService implements Runnable {
    private static final String TAG = "FavoriteService";
    private Context mContext;
    /**
     * Combined across every row of one run: it starts true and turns false once any path rewrite
     * fails. It is saved even if no rewrite was attempted, in which case it stays true.
     */
    private boolean updateSharedPreferenceValue =  true;
    public FavoriteService(Context context) {
        mContext = context;
    }

    public void run() {
        try {
            checkFavorite();
        } catch (Exception e) {
            MyLog.custException(TAG, "", e);
        } finally {
            // Cleared in finally, so the flag does not stay set when checkFavorite throws.
            FileManagerApp.getApp().setScanFavoriteFlg(false);
        }
    }

    private void checkFavorite() {
        ContentResolver cr = mContext.getContentResolver();
        Uri localUri = FavoriteDBUtil.MyFavorite.CONTENT_URI;
        String[] projection = {
                "_id", FavoriteDBUtil.MyFavorite.FAVORITE_TYPE, FavoriteDBUtil.MyFavorite.FAVORITE_NAME, "_data", "is_exists"
        };

        Cursor c = null;
        try {
            c = cr.query(localUri, projection, null, null, null);
            if (c != null && c.moveToFirst()) {
                // The loop is driven by getCount with moveToNext at the end of the body. The
                // indexes 0 to 3 rely on the projection order above.
                for (int i = 0; i < c.getCount(); i++) {
                    int FId = c.getInt(0);
                    String FType = c.getString(1);
                    String FName = c.getString(2);
                    String FPath = c.getString(3);
                    CheckItem item;
                    // A null result sends the row to the else branch, which handles SD card, USB
                    // and cloud types.
                    SpinnerListItem getCurrentItem = Utils.getCurrentItem(FType, FName);
                    if(getCurrentItem!=null){
                        if (getCurrentItem.type == StorageType.TYPE_LOCAL) {
                            File f = new File(FPath);
                            if (!f.exists()) {
                                // A missing local file is recorded as id -1, not existing, with
                                // zero size and date.
                                item = new CheckItem(-1, 0, 0, 0);
                                FavoriteDBUtil.MyFavorite.updateFavoriteInfo(mContext, item, FId);
                            } else {
                                item = checkLocal(FType, FName, FPath);
                                // The row is updated only when MediaStore holds an exact path
                                // match. Otherwise the stored info is left as it was.
                                if (item.itemExist == 1) {
                                    FavoriteDBUtil.MyFavorite.updateFavoriteInfo(mContext, item, FId);
                                }
                            }
                        }
                    }else{
                        // SD card and USB entries that cannot be resolved are marked missing but
                        // kept in the table.
                        if (FType.equals(LocalType.TYPE_LOCAL_SD_CARD.toString()) || FType.equals(LocalType.TYPE_LOCAL_USB.toString())) {
                            item = new CheckItem(-1, 0, 0, 0);
                            FavoriteDBUtil.MyFavorite.updateFavoriteInfo(mContext, item, FId);
                        } else {
                            // Entries whose type starts with the cloud agent prefix are first
                            // marked missing and then deleted by type and name.
                            if (FType.startsWith("com.melrolia.cloudagent2")) {
                                item = new CheckItem(-1, 0, 0, 0);
                                FavoriteDBUtil.MyFavorite.updateFavoriteInfo(mContext, item, FId);
                                FavoriteDBUtil.MyFavorite.deleteFavoriteInfo(mContext, FType, FName);
                            }
                        }
                    }
                    // Called for every row, whichever branch ran above.
                    checkSdCardPath(FPath,FId);
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            MyLog.custException(TAG, "", e);
        } finally {
            // In finally, so the flag is saved and observers are notified even when the loop stops
            // early with an exception.
            Utils.setSharedPreferenceValue(mContext,"UPDATE_FAVORITE_SDCARD_PATH",updateSharedPreferenceValue);
            mContext.getContentResolver().notifyChange(FavoriteDBUtil.MyFavorite.CONTENT_URI, null);
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Looks the path up in MediaStore's external files table by exact _data. The flag becomes 1
     * only when a returned row's path equals fpath.
     */
    private CheckItem checkLocal(String ftype, String fname, String fpath) {
        int flag = 0;

        Uri fileUri = MediaStore.Files.getContentUri("external");
        ContentResolver cr = mContext.getContentResolver();
        String[] proj = {
                "_id", "_data", "_size", "date_modified"
        };
        String[] selectionArg = new String[] {
                fpath
        };
        Cursor c = null;
        long id = 0;
        long size = 0;
        long modifiedDate = 0;
        try {
            c = cr.query(fileUri, proj, "_data = ? ", selectionArg, null);
            if (c != null && c.moveToFirst()) {
                do {
                    if (c.isAfterLast())
                        break;
                    id = c.getInt(c.getColumnIndex("_id"));
                    String path = c.getString(c.getColumnIndex("_data"));
                    size = c.getLong(c.getColumnIndex("_size"));
                    modifiedDate = c.getLong(c.getColumnIndex("date_modified"));
                    if (path.equals(fpath)) {
                        flag = 1;
                        break;
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        // MediaStore stores date_modified in seconds. It is scaled to milliseconds here, so 1,000
        // becomes 1,000,000.
        modifiedDate = modifiedDate * 1000;
        CheckItem item = new CheckItem(id, flag, size, modifiedDate);

        return item;
    }

    /**
     * Returns the path of the first volume that is removable and has a UUID, or null when there is
     * none.
     */
    private String getSdCardRootPath(){
        StorageManager storage = (StorageManager) mContext
                .getSystemService(Context.STORAGE_SERVICE);
        final StorageVolume[] volumeList = storage.getVolumeList();
        if(volumeList!=null){
            final int length = volumeList.length;
            for (int i = 0; i < length; ++i) {
                if(volumeList[i].isRemovable()&&volumeList[i].getUuid()!=null){
                    String sdCardpath = volumeList[i].getPath();
                    
                    return sdCardpath;
                }
            }
        }
        return null;
    }
    
    private void checkSdCardPath(String FPath,int FId){
        // Rewrites only when the SDK check passes, the saved flag is still false, and the favorite
        // lives under "/storage/sdcard".
        if(Utils.getIsSDKVersionAboveMarshmallow()
                && !Utils.getSharedPreferenceValue(mContext, "UPDATE_FAVORITE_SDCARD_PATH", false)
                && FPath.startsWith("/storage/sdcard")){
            String sdCardRootPath = getSdCardRootPath();
            // A root that itself starts with "/storage/sdcard" needs no rewrite, so the row is
            // left alone.
            if(sdCardRootPath!=null&&!sdCardRootPath.startsWith("/storage/sdcard")){
                try{
                String oldPath = Utils.getReplacePath(sdCardRootPath, FPath);
                int success = FavoriteDBUtil.MyFavorite.updateFavoritePath(mContext, oldPath, sdCardRootPath, FId);
                boolean issuccess = false;
                // Only a return value of exactly 1 counts as success.
                if(success ==1){
                    issuccess = true;
                }
                // Once false, it stays false for the rest of the run, so the whole pass is retried
                // next time.
                updateSharedPreferenceValue  = (updateSharedPreferenceValue&&issuccess)?true:false;
                }catch(Exception e){
                    // An exception counts as a failed rewrite for this run.
                    updateSharedPreferenceValue = false;
                    e.printStackTrace();
                    Log.d(TAG, "checkSdCardPath FPath "+FPath);
                }
            }
        }
    }
    /**
     * check Favorite information.
     */
    public class CheckItem {
        /**
         * Carries the checkLocal results: the MediaStore id (-1 when the file is missing),
         * existence as 1 or 0, size in bytes, and modification time in milliseconds.
         */
        public CheckItem(long ItemId, int ItemExist, long ItemSize, long ItemDateModified) {
            itemId = ItemId;
            itemExist = ItemExist;
            itemSize = ItemSize;
            itemDateModified = ItemDateModified;

        }

        public long itemId = 0;

        public int itemExist = 0;

        public long itemSize;

        public long itemDateModified;
    };
}
