/*
 * Wraps the platform StorageManager as one shared instance and reaches its volume methods through
 * reflection, so callers get plain Java results. getInstance builds the instance from the
 * application context on the first call. getVolumeList and getVolumeState each look up a method by
 * name and invoke it on the held manager. When the lookup or the call fails, they log it and
 * return an empty array or null.
 */
package com.melrolia.filemanager.util;

import android.app.Application;
import android.content.Context;
import android.os.storage.StorageManager;

import com.melrolia.log.MyLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageManagerHelper {
    private static final String TAG = "StorageManagerHelper";
    /**
     * Set once in the constructor, and every reflective call in this class is invoked on it.
     */
    private StorageManager mStorageManager = null;
    private static StorageManagerHelper sHelper = null;

    private StorageManagerHelper(Context context) {
        mStorageManager = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. Later calls ignore
     * their argument and return the existing helper, which holds the manager taken from the
     * application context.
     */
    public synchronized static StorageManagerHelper getInstance(Context application) {
        if (application == null) {
            throw new NullPointerException("application can't be null");
        }
        if (sHelper == null) {
            sHelper = new StorageManagerHelper(application.getApplicationContext());
        }
        return sHelper;
    }

    public synchronized static StorageManagerHelper getInstance(Application application) {
        if (application == null) {
            throw new NullPointerException("application can't be null");
        }
        if (sHelper == null) {
            sHelper = new StorageManagerHelper(application.getApplicationContext());
        }
        return sHelper;
    }

    /**
     * Never returns null: a failed lookup or invocation yields a zero-length array. Otherwise it
     * returns one wrapper per raw volume, in the order the platform returned them.
     */
    public StorageVolumeHelper[] getVolumeList() {
        Method methodObj = getVolumeListMethod();
        Object[] volumeList = invokeVolumeListMethod(methodObj);
        StorageVolumeHelper[] result = null;
        if (volumeList == null) {
            result = new StorageVolumeHelper[0];
        } else {
            result = new StorageVolumeHelper[volumeList.length];
            for (int index = 0; index < volumeList.length; index++) {
                result[index] = new StorageVolumeHelper(volumeList[index]);
            }
        }
        return result;
    }

    private Method getVolumeListMethod() {
        Method result = null;
        try {
            result = mStorageManager.getClass().getMethod("getVolumeList");
        } catch (NoSuchMethodException e) {
            MyLog.custException(TAG, "", e);
        }
        return result;
    }

    /**
     * Returns null when the method is missing or the call throws, and logs each failure instead of
     * propagating it.
     */
    private Object[] invokeVolumeListMethod(Method methodObj) {
        Object[] result = null;
        if (methodObj == null) {
            LogTool.e(TAG, "method is null.");
        } else {
            try {
                result = (Object[]) methodObj.invoke(mStorageManager);
            } catch (IllegalArgumentException e) {
                MyLog.custException(TAG, "", e);
            } catch (IllegalAccessException e) {
                MyLog.custException(TAG, "", e);
            } catch (InvocationTargetException e) {
                MyLog.custException(TAG, "", e);
            }
        }
        return result;
    }

    /**
     * Returns the platform's state string for the volume at path, or null when reflection fails.
     * Callers should therefore call equals on a known constant rather than on this result.
     */
    public String getVolumeState(String path) {
        Method methodObj = getVolumeStateMethod();
        String result = (String) invokeVolumeStateMethod(methodObj, path);
        return result;
    }

    private Method getVolumeStateMethod() {
        Method result = null;
        try {
            result = mStorageManager.getClass().getMethod("getVolumeState",
                    String.class);
        } catch (NoSuchMethodException e) {
            MyLog.custException(TAG, "", e);
        }
        return result;
    }

    /**
     * The varargs are passed straight to Method.invoke, so args must match the single String
     * parameter looked up in getVolumeStateMethod.
     */
    private Object invokeVolumeStateMethod(Method methodObj, Object... args) {
        Object result = null;
        if (methodObj == null) {
            LogTool.e(TAG, "method is null.");
        } else {
            try {
                result = methodObj.invoke(mStorageManager, args);
            } catch (IllegalArgumentException e) {
                MyLog.custException(TAG, "", e);
            } catch (IllegalAccessException e) {
                MyLog.custException(TAG, "", e);
            } catch (InvocationTargetException e) {
                MyLog.custException(TAG, "", e);
            }
        }
        return result;
    }

}
