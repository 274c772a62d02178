/*
 * Reads the primary storage size, the primary volume's free space and whether the current user is
 * the owner, each by reflecting on platform methods looked up by name. On failure each returns a
 * fallback value instead of throwing: getPrimaryStorageSize and getInternalStorageFreeSpace return
 * -1, and isCurrentUserIsOwner returns false. The methods share no state and can be called in any
 * order.
 */
package com.melrolia.filemanager.util;

import android.content.Context;
import android.os.UserManager;
import android.os.storage.StorageManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class SysUtil {
    private static final String TAG = SysUtil.class.getSimpleName();
    /**
     * The nested try blocks send each reflective failure to a printed stack trace and the -1
     * return. This includes a null class from a failed lookup, which surfaces as a
     * NullPointerException. setAccessible lets the call go through even when the declared method
     * is not public.
     */
    public static long getPrimaryStorageSize(StorageManager sm) {
        try {
            Class<?> cls = null;
            try {
                cls = Class.forName("android.os.storage.StorageManager");
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
            }
            Method m;
            try {
                m = cls.getDeclaredMethod("getPrimaryStorageSize");
                m.setAccessible(true);
                try {
                    return (Long) m.invoke(sm);
                } catch (InvocationTargetException e1) {
                    e1.printStackTrace();
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        }
        return -1l;
    }

    /**
     * Walks the list returned by getVolumes and reports the free bytes of the first volume whose
     * isPrimary is true. Returns -1 when no volume is primary or when any of the caught reflective
     * exceptions is thrown.
     */
    public static long getInternalStorageFreeSpace(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> volumeInfoCls = Class.forName("android.os.storage.VolumeInfo");
            Method getVolumesMethod = sm.getClass().getMethod("getVolumes");
            Method getPathMethod = volumeInfoCls.getMethod("getPath");
            Method isPrimaryMethod = volumeInfoCls.getMethod("isPrimary");
            Object volumeInfoObjects = getVolumesMethod.invoke(sm);
            List<Object> volumeVector = (List<Object>)volumeInfoObjects;
            int total = volumeVector.size();
            for (int i = 0; i < total; i++) {
                Object volumeObj = volumeVector.get(i);
                boolean isPrimary = (boolean)(Boolean) isPrimaryMethod.invoke(volumeObj);
                if (isPrimary) {
                    File file = (File) getPathMethod.invoke(volumeObj);
                    LogTool.d(TAG, "getInternalStorageFreeSpace path= " + file.getAbsolutePath());
                    LogTool.d(TAG, "getInternalStorageFreeSpace free=" + file.getFreeSpace());
                    return file.getFreeSpace();
                }
            }
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Reflects getUserHandle on the user service and treats handle 0 as the owner. Any exception,
     * including a missing method, is swallowed and leaves the result false.
     */
    public static boolean isCurrentUserIsOwner(Context context) {
        boolean isOwner = false;
        try {
            Method method = UserManager.class.getMethod("getUserHandle");
            int user = (Integer) method.invoke(context.getSystemService(Context.USER_SERVICE));
            isOwner = (user == 0);
        } catch (Exception e) {
        }
        return isOwner;
    }
}
