/*
 * Wraps one raw storage-volume object and reads its path, description and emulated flag by
 * reflection, so callers never touch the platform type directly. Each public getter looks up a
 * method by name with getMethod, then a matching invoke helper calls it on the held object.
 * Failures are logged and replaced by a fallback instead of being thrown. Path and description
 * fall back to an empty string, and the emulated flag falls back to true.
 */
package com.melrolia.filemanager.util;

import android.content.Context;
import android.os.Build;

import com.melrolia.log.MyLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageVolumeHelper {
    private static final String TAG = "StorageManagerHelper";
    /**
     * This is a raw volume from the manager's getVolumeList and is not type-checked. Each getter
     * relies on its runtime class exposing the named public method.
     */
    private Object mStorageVolume = null;

    public StorageVolumeHelper(Object volume) {
        mStorageVolume = volume;
    }

    /**
     * Never returns null: a missing method, a failed call or a null path from the platform all
     * yield "".
     */
    public String getPath() {
        Method methodObj = getMethod("getPath");
        String result = invokeGetPathMethod(methodObj);
        if (result == null) {
            LogTool.e(TAG, "volume path is null.");
            result = "";
        }
        return result;
    }

    /**
     * Chooses the signature by API level: from SDK 16 getDescription takes a Context, and before
     * that it takes none. The boolean passed down tells the invoker which form to call. On SDK 21,
     * for example, it looks up getDescription(Context) and invokes it with the given context.
     */
    public String getDescription(Context context) {
        String result = null;
        if (Build.VERSION.SDK_INT >= 16) {
            Method methodObj = getMethod("getDescription", Context.class);
            result = invokeGetDescriptionMethod(methodObj, context, true);
        } else {
            Method methodObj = getMethod("getDescription");
            result = invokeGetDescriptionMethod(methodObj, context, false);
        }
        if (result == null) {
            LogTool.e(TAG, "volume description is null.");
            result = "";
        }
        return result;
    }

    public boolean isEmulated() {
        Method methodObj = getMethod("isEmulated");
        return invokeIsEmulatedMethod(methodObj);
    }

    /**
     * Because getMethod is used, only public methods, inherited ones included, can be found.
     * Returns null after logging when no method matches the name and parameter types.
     */
    private Method getMethod(String methodName, Class<?>... parameterTypes) {
        Method result = null;
        try {
            result = mStorageVolume.getClass().getMethod(methodName,
                    parameterTypes);
        } catch (NoSuchMethodException e) {
            MyLog.custException(TAG, "", e);
        }
        return result;
    }

    private String invokeGetPathMethod(Method methodObj) {
        String result = null;
        if (methodObj == null) {
            LogTool.e(TAG, "method is null.");
        } else {
            try {
                result = (String) methodObj.invoke(mStorageVolume);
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
     * hasContext must agree with how methodObj was looked up. Invoking a one-parameter method with
     * no argument raises IllegalArgumentException, which is caught here and leaves the result
     * null.
     */
    private String invokeGetDescriptionMethod(Method methodObj,
            Context context, boolean hasContext) {
        String result = null;
        if (methodObj == null) {
            LogTool.e(TAG, "method is null.");
        } else if (hasContext) {
            try {
                result = (String) methodObj.invoke(mStorageVolume, context);
            } catch (IllegalArgumentException e) {
                MyLog.custException(TAG, "", e);
            } catch (IllegalAccessException e) {
                MyLog.custException(TAG, "", e);
            } catch (InvocationTargetException e) {
                MyLog.custException(TAG, "", e);
            }
        } else {
            try {
                result = (String) methodObj.invoke(mStorageVolume);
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

    private boolean invokeIsEmulatedMethod(Method methodObj) {
        // Starts at true, so any failure reports the volume as emulated; only a successful call
        // can yield false.
        boolean result = true;
        if (methodObj == null) {
            LogTool.e(TAG, "method is null.");
        } else {
            try {
                result = (boolean) ((Boolean) methodObj.invoke(mStorageVolume));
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
