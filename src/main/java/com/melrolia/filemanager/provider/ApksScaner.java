/*
 * Keeps the apks table in step with MediaStore's APK files on a background thread, one scan at a
 * time. run claims a running flag on the application object inside a class-wide lock. checkApks
 * then deletes rows whose paths no longer exist, and scanApks adds rows for new archives. scanApks
 * gets only the paths not yet stored from getExternalApks and parses each with PackageManager
 * through parseApks and getAppInfo. It inserts the archives that parse, then clears the scan and
 * running flags and sends the broadcast. If run catches an exception, it clears both flags and
 * sends the same broadcast itself.
 */
package com.melrolia.filemanager.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.FileManagerMain;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.log.MyLog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Brings the apks table in line with the APK files MediaStore lists: rows whose files are gone are
 * removed, new files are added, then "com.melrolia.filemanager.apkscaner" is broadcast.
 */
public class ApksScaner implements Runnable {
    private static final String TAG = "ApksScaner";
    private Context mContext;
    private PackageManager mPm;

    public ApksScaner(Context context) {
        mContext = context;
        mPm = mContext.getPackageManager();
    }

    @Override
    public void run() {
        // The check and the set happen under one lock on the class, so two threads cannot both see
        // the flag clear and both start; the thread that finds it set returns without scanning.
        synchronized (ApksScaner.class) {
            if ((((FileManagerApp)mContext.getApplicationContext()).isRunningScanApk())) {
                LogTool.e(TAG, "drop ApksScaner, since another ApksScaner thread is running");
                return;
            }
            ((FileManagerApp)mContext.getApplicationContext()).setRunningScanApk(true);
        }
        
        try {
            // Stale rows are removed before new files are added, so checkApks never has to examine
            // rows that this run inserts.
            checkApks();
            scanApks();
        }catch (Exception e) {
            // Flags are cleared and the broadcast is sent here too, so a failure still ends the
            // scan and lets a later run start.
            MyLog.custException(TAG,"",e);
            ((FileManagerApp)mContext.getApplicationContext()).setScanApkFlg(false);
            ((FileManagerApp)mContext.getApplicationContext()).setRunningScanApk(false);
            Intent intent = new Intent("com.melrolia.filemanager.apkscaner");
            mContext.sendBroadcast(intent);
        }
    }
    private void checkApks() {
        ContentResolver cr = mContext.getContentResolver();
        Uri uri = ApksProvider.getContentUri();
        String[] projection = {
                ApksProvider._ID,
                ApksProvider.PATH
        };
        Cursor c = null;
        try {
            c = cr.query(uri, projection, null, null, null);
            // moveToFirst is false on an empty table, which skips the loop; the loop reads the
            // path from column 1, the second entry of the projection.
            if(c != null && c.moveToFirst()){
                int count = c.getCount();
                for(int i = 0; i < count; i++){
                    String path = c.getString(1);
                    File f = new File(path);
                    if(!f.exists()){
                        // Deletes go through the collection URI with the path as a bound argument,
                        // so every row holding that path is removed and observers of that URI are
                        // notified.
                        cr.delete(uri, ApksProvider.PATH + " = ?", new String[]{path});
                    }
                    c.moveToNext();
                }
            }
            
        } catch (Exception e) {
            MyLog.custException(TAG,"",e);
        }finally{
            if(c != null)
                c.close();
        }
    }

    private void scanApks() {
        List<File> apks = getExternalApks();
        // With no new files the scan ends at once, with the same broadcast and flag reset as the
        // other branch.
        if (apks.isEmpty()) {
            Intent intent = new Intent("com.melrolia.filemanager.apkscaner");
            mContext.sendBroadcast(intent);
            ((FileManagerApp)mContext.getApplicationContext()).setScanApkFlg(false);
            ((FileManagerApp)mContext.getApplicationContext()).setRunningScanApk(false);
        }
        else {
            List<CustAppInfo> apk_info=parseApks(apks);        
            ContentResolver cr = mContext.getContentResolver();
            Uri uri = ApksProvider.getContentUri();
            Cursor c = null;
            String[] projection = {
                    ApksProvider._ID,
                    ApksProvider.PATH
            };
            // Add apks that are not in the database yet.
            for (CustAppInfo ai : apk_info) {
                try {
                 // The path is looked up again for each file, so an APK stored since
                 // getExternalApks ran is not inserted twice.
                 c = cr.query(uri, projection, ApksProvider.PATH + " = ?", new String[]{ai.mAppInfo.sourceDir}, null);                
                    // Only a zero count leads to an insert; a null cursor inserts nothing.
                    if(c != null && c.getCount() == 0){
                        ContentValues cv = new ContentValues();
                        cv.put(ApksProvider.PATH, ai.mAppInfo.sourceDir);
                        cv.put(ApksProvider.NAME, ai.mAppLabel);
                        File f = new File(ai.mAppInfo.sourceDir);
                        // Size and modification time are read from the file at insert time; ICON
                        // is left unset.
                        cv.put(ApksProvider.SIZE, f.length());
                        cv.put(ApksProvider.MODIFY_DATE, f.lastModified());
                        cr.insert(uri, cv);
                    }
                } catch (Exception e) {
                    MyLog.custException(TAG,"",e);
                }finally{
                    if(c != null)
                        c.close();
                }

            }
            LogTool.d(TAG, "setScanApkFlg(false)  3");
            ((FileManagerApp)mContext.getApplicationContext()).setScanApkFlg(false);
            ((FileManagerApp)mContext.getApplicationContext()).setRunningScanApk(false);
            Intent intent = new Intent("com.melrolia.filemanager.apkscaner");
            mContext.sendBroadcast(intent);
        }
    }

    /***
     * Get information of the given APK files
     * 
     * @param list
     *            A list of APK files
     * @return list of apk information
     * @exception NullPointerException
     *                if list is null;
     */
    private List<CustAppInfo> parseApks(List<File> list) {
        if (list == null) {
            throw new NullPointerException();
        }
        List<CustAppInfo> appinfo = new ArrayList<CustAppInfo>();
        // Files that fail getAppInfo are dropped, so the result can be shorter than the input, or
        // empty.
        if (list.isEmpty()) {
            LogTool.e(TAG, "List empty.");
        }
        else {
            for (File file : list) {
                CustAppInfo info = getAppInfo(file);
                if (info != null) {
                    appinfo.add(info);
                }
            }
        }
        return appinfo;
    }

    /***
     * Get basic information of a application
     * 
     * @param file
     *            the apk file
     * @return application information. null if the file is not exist or is not
     *         a file.
     */
    private CustAppInfo getAppInfo(File file) {
        if (file == null) {
            return null;
        }
        if (!file.isFile()) {
            return null;
        }
        if (!file.exists()) {
            LogTool.e(TAG, "File is not exist!");
            return null;
        }
        String filePath = file.getPath();
        LogTool.d(TAG, "get filePath=" + filePath);
        String hotRemovedPath = FileManagerMain.getHotRemovedPath();
        // Files on storage marked as hot-removed are skipped. The appended separator makes this a
        // directory match: with "/storage/A", the file "/storage/A/x.apk" is skipped but
        // "/storage/AB/x.apk" is not.
        if (!TextUtils.isEmpty(hotRemovedPath)
                && filePath.startsWith(hotRemovedPath + File.separator)) {
            LogTool.e(TAG, "storage was removed!");
            return null;
        }
        // Checked only when assertions are enabled; otherwise any path goes on to parsing.
        assert filePath.toLowerCase(Locale.US).endsWith(".apk");
        PackageInfo packageInfo = null;
        try {
            // GET_ACTIVITIES also asks for the archive's activities. A null result means the
            // archive could not be parsed and leads to the null return below.
            packageInfo = mPm.getPackageArchiveInfo(filePath,
                    PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            MyLog.custException(TAG,"",e);
        }
        if (packageInfo != null) {
            CustAppInfo ai = new CustAppInfo();
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            if (Build.VERSION.SDK_INT >= 8) {
                // Pointing sourceDir and publicSourceDir at the archive lets loadLabel read the
                // label from its resources, and sourceDir is the path that scanApks stores and
                // looks up.
                appInfo.sourceDir = filePath;
                appInfo.publicSourceDir = filePath;
            }
            ai.mAppInfo = appInfo;
            ai.mAppLabel = appInfo.loadLabel(mPm).toString();            
            return ai;
        }
        else {
            LogTool.e(TAG, "fail parse apk: " + filePath);
            return null;
        }
    }
   

    private List<File> getExternalApks() {
        List<File> apks = new ArrayList<File>();
        Uri fileUri = MediaStore.Files.getContentUri("external");
        ContentResolver cr = mContext.getContentResolver();
        String[] proj = new String[] {
                MediaStore.Files.FileColumns.DATA
        };
        //check database if exist same apk
        Uri apkUri = ApksProvider.getContentUri();
        String[] apkProj = new String[] {
                ApksProvider._ID,
                ApksProvider.PATH
        };
        Cursor existCursor = null;
        List<String> existList = new ArrayList<String>();
        try {
            // Paths already stored are collected first so the MediaStore pass can skip them.
            existCursor = cr.query(apkUri, apkProj, null, null, ApksProvider.PATH + " ASC");
            if(existCursor != null && existCursor.moveToFirst()){
                while(!existCursor.isAfterLast()){
                    existList.add(existCursor.getString(1));
                    existCursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // ignored; continue with the paths read so far
        }finally{
            if(existCursor != null)
                existCursor.close();
        }
        
        // Only MediaStore rows whose DATA path ends in .apk are requested, in path order.
        String where = MediaStore.Files.FileColumns.DATA + " LIKE '%.apk'";
        Cursor cursor = null;
        try {            
            cursor = cr.query(fileUri, proj, where, null, MediaStore.Files.FileColumns.DATA + " ASC");
            if(cursor != null && cursor.moveToFirst()){
                while(!cursor.isAfterLast()){
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    // Paths already in the table are skipped, and of the rest only files that
                    // still exist are returned.
                    if(existList.contains(filePath)){
                        cursor.moveToNext();
                        continue;
                    }
                    File file = new File(filePath);
                    if(file.exists())
                        apks.add(file);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            MyLog.custException(TAG,"",e);
        }finally{
            if(cursor != null)
                cursor.close();
        }        
        return apks;
    }

    class FileTypeFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            if (filename == null) {
                return false;
            }
            int iDot = filename.lastIndexOf('.');
            if (iDot <= 0) {
                // no extension, or a name starting with a dot
                return false;
            }
            String extName = filename.substring(iDot);
            if (extName == null) {
                return false;
            }
            if (extName.toLowerCase(Locale.US).equals(".apk")) {
                return true;
            }
            return false;
        }

    }
  
    /**
     * Pairs the parsed ApplicationInfo, whose sourceDir holds the archive path, with the label
     * loaded at parse time.
     */
    private class CustAppInfo {
        ApplicationInfo mAppInfo;
        String mAppLabel;        
    }
}
