/*
 * Sets up app-wide state when the process starts and gives other classes access to it through
 * getApp(). onCreate records this instance, reads the framework's USB label, creates a memory
 * bitmap cache and a thumbnails folder under the app cache dir, sets the thumbnail size, and
 * starts the scan thread. Thumbnails are looked up in memory first, then on disk, under one key
 * built from the path, modification time and size. Scan flags and the two checked-item lists are
 * held here so that screens and worker threads share one copy.
 */
package com.melrolia.filemanager;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.melrolia.filemanager.filescanner.FileScanThread;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Application object: thumbnail caches (memory and disk), scan flags and the file scan thread.
 */
public class FileManagerApp extends Application {
    private static final String TAG = "FileManagerApp";
    /**
     * Assigned in onCreate, so getApp() returns null before the Application has been created.
     */
    private static FileManagerApp sApp = null;
    /**
     * Framework label of USB/OTG volumes. Never null, since descriptions are tested with contains().
     */
    public static String mFrameworkOTGstr = "USB";
    public final boolean DEBUG = BuildConfig.DEBUG;

    /**
     * The budget is in bytes, because sizeOf below reports each bitmap's byte count.
     */
    private LruCache<String, Bitmap> mMemCache;
    private File mDiskCacheDir;
    /**
     * These scan flags are volatile, so a value set on one thread is seen by the scan threads.
     */
    private volatile boolean mNeedScanApk = true;
    private volatile boolean mRunningScanApk = false;
    private volatile boolean mScanFavorite = false;
    /**
     * The setters keep the caller's list itself, so later changes made by the caller show through
     * the getters.
     */
    private ArrayList<String> mCheckItemPathList = null;
    private ArrayList<FihFile> mCheckItemFihFileList = null;

    public static FileManagerApp getApp() {
        return sApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getApp() already returns this instance to the scan thread started at the
        // end.
        sApp = this;
        initFrameworkOTGstr();
        // An eighth of the heap limit; for example, a 256 MB limit gives a 32 MB cache.
        mMemCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        mDiskCacheDir = new File(getCacheDir(), "thumbnails");
        // If this fails, createTempFile in AddBitmap2Cache throws an IOException, which is caught
        // and logged, so thumbnails then live only in memory.
        mDiskCacheDir.mkdirs();
        // Thumbnails fill one cell of the three-column grid unless the preferences say otherwise.
        int px = getResources().getDisplayMetrics().widthPixels / 3;
        // Height comes first, then width; both default to a third of the screen width, for example
        // 360 px on a 1080 px wide screen.
        Utils.initThumnailSize(Utils.getSharedPreferenceValue(this, Constants.FILEMANAGER_PREFS_THUMB_H_PX, px),
                Utils.getSharedPreferenceValue(this, Constants.FILEMANAGER_PREFS_THUMB_W_PX, px));
        // Started last, once the caches and thumbnail size are ready.
        new FileScanThread(TAG, this).start();
    }

    /**
     * load framework OTG storage title
     */
    public void initFrameworkOTGstr() {
        // getIdentifier returns 0 when the framework has no such string, and then the "USB"
        // default stays.
        int id = Resources.getSystem().getIdentifier("storage_usb_drive", "string", "android");
        if (id != 0) {
            mFrameworkOTGstr = Resources.getSystem().getString(id);
        }
    }

    /**
     * A changed file gets a new key, so stale thumbnails are never hit; for example
     * "/sdcard/a.jpg#1700#2048", or "pkg#0#0" for app icons.
     */
    private static String cacheKey(String key, long modified, long size) {
        return key + "#" + modified + "#" + size;
    }

    public Bitmap getBitmapFromMemCache(String key, long modified, long size) {
        // Looks only in memory and never reads the disk cache.
        return key == null ? null : mMemCache.get(cacheKey(key, modified, size));
    }

    /**
     * Memory first, then the disk cache; a disk hit is put back into memory.
     */
    public Bitmap getBitmapFromCache(String key, long modified, long size) {
        if (key == null) {
            return null;
        }
        String cKey = cacheKey(key, modified, size);
        Bitmap bitmap = mMemCache.get(cKey);
        if (bitmap == null) {
            File file = diskFile(cKey);
            if (file.exists()) {
                // decodeFile returns null for an unreadable file; the miss is then returned and
                // nothing is cached.
                bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) {
                    mMemCache.put(cKey, bitmap);
                }
            }
        }
        return bitmap;
    }

    public void AddBitmap2Cache(String key, Bitmap bitmap, long modified, long size) {
        if (key == null || bitmap == null) {
            return;
        }
        String cKey = cacheKey(key, modified, size);
        mMemCache.put(cKey, bitmap);
        File file = diskFile(cKey);
        // Equal keys stand for the same content, so an existing file is kept as it is.
        if (file.exists()) {
            return;
        }
        try {
            // Written to a temporary file and renamed, so a reader never sees half a file.
            File tmp = File.createTempFile("thumb", null, mDiskCacheDir);
            FileOutputStream out = new FileOutputStream(tmp);
            boolean written;
            try {
                written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            // Fails softly: if compress reports failure or the rename fails, the temp file is
            // deleted and the cache stays without the entry.
            if (!written || !tmp.renameTo(file)) {
                tmp.delete();
            }
        } catch (IOException e) {
            LogTool.w(TAG, "AddBitmap2Cache", e);
        }
    }

    /**
     * App icons, keyed by package name.
     */
    public Bitmap getBitmapFromCache(String key) {
        // Modification time and size are 0, so the key is just the package name followed by
        // "#0#0".
        return getBitmapFromCache(key, 0, 0);
    }

    public void AddBitmap2Cache(String key, Bitmap bitmap) {
        AddBitmap2Cache(key, bitmap, 0, 0);
    }

    private File diskFile(String cKey) {
        String name;
        try {
            // Signum 1 keeps the digest positive. toString(16) drops leading zeros, so a name may
            // be shorter than 32 characters but is still the same for each key. The hashCode
            // fallback is used only if MD5 or UTF-8 is unavailable.
            name = new BigInteger(1, MessageDigest.getInstance("MD5").digest(cKey.getBytes("UTF-8"))).toString(16);
        } catch (Exception e) {
            name = Integer.toHexString(cKey.hashCode());
        }
        return new File(mDiskCacheDir, name);
    }

    public void clearDiskCache() {
        // listFiles returns null when the folder is missing or can't be read.
        File[] files = mDiskCacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public boolean isNeedScanApk() {
        return mNeedScanApk;
    }

    public void setScanApkFlg(boolean need) {
        mNeedScanApk = need;
    }

    public boolean isRunningScanApk() {
        return mRunningScanApk;
    }

    public void setRunningScanApk(boolean running) {
        mRunningScanApk = running;
    }

    public void setScanFavoriteFlg(boolean scan) {
        mScanFavorite = scan;
    }

    public boolean isHDC() {
        // Defaults to false when the preference was never written.
        return Utils.getSharedPreferenceValue(this, Constants.FILEMANAGER_PREFS_HDC_KEY, false);
    }

    public boolean IsUseSetAlarm() {
        // Defaults to true when the preference was never written.
        return Utils.getSharedPreferenceValue(this, Constants.FILEMANAGER_PREFS_USE_SETALARM, true);
    }

    /**
     * Scans the items queued in FileDataBase on the scan thread.
     */
    public void doFileScan() {
        FileScanThread.startFileScan();
    }

    public ArrayList<String> getCheckItemPathList() {
        return mCheckItemPathList;
    }

    public void setCheckItemPathList(ArrayList<String> list) {
        mCheckItemPathList = list;
    }

    public ArrayList<FihFile> getCheckItemFihFileList() {
        return mCheckItemFihFileList;
    }

    public void setCheckItemFihFileList(ArrayList<FihFile> list) {
        mCheckItemFihFileList = list;
    }
}
