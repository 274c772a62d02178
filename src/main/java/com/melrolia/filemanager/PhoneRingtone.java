/*
 * Sets an audio Uri as the phone's call ringtone. On devices reporting more than one phone slot it
 * broadcasts the AP_SET_CALL_RINGTONE action with the Uri as a string extra and shows nothing
 * itself, adding a background-receiver flag from API 26 on. On other devices it marks the media
 * row as a ringtone on a separate thread, sets the system default ringtone directly and shows a
 * confirmation toast. The private constructor keeps this a static-only helper.
 */
package com.melrolia.filemanager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.util.LogTool;

import java.lang.reflect.Field;

public final class PhoneRingtone {

    private static final String TAG = PhoneRingtone.class.getSimpleName();

    private static final String ACTION_FIH_MULTI_RINGTONE = "AP_SET_CALL_RINGTONE";
    private static final String EXTRA_RINGTONE_URI_STR = "callringUri";

    private PhoneRingtone() {

    }

    /**
     * Throws NullPointerException if either argument is null, before anything is logged or
     * changed.
     */
    public static void setupFihMultiRingtone(final Context context, final Uri ringtone) {
        if (null == context || null == ringtone) {
            throw new NullPointerException("context/ringtone is null.");
        }
        LogTool.d(TAG, "setupFihMultiRingtone ringtone " + ringtone.toString());

        if (hasDualSim(context)) {
            Intent i = new Intent(ACTION_FIH_MULTI_RINGTONE);
            i.putExtra(EXTRA_RINGTONE_URI_STR, ringtone.toString());
            // From API 26, implicit broadcasts are not delivered to most manifest-declared
            // receivers unless a flag like this is set.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // hidden Intent flag, read by reflection
                int flag = getHideIntConstants("android.content.Intent", "FLAG_RECEIVER_INCLUDE_BACKGROUND", 0x01000000);
                // If reflection fails, getHideIntConstants returns the 0x01000000 default given
                // above, so a flag is added in every case.
                i.addFlags(flag);
            }
            context.sendBroadcast(i);
        } else {
            // The IS_RINGTONE update runs on its own thread and is not waited for, so the default
            // ringtone is set and the toast shown without knowing whether the update succeeded.
            new Thread(new Runnable() {
                public void run() {
                    ContentValues ctvl=new ContentValues(1);
                    ctvl.put(MediaStore.Audio.Media.IS_RINGTONE, "1"); 
                    ContentResolver mCr=context.getContentResolver();
                    mCr.update(ringtone, ctvl, null, null);
                }
            }).start();
            // only set ringtone for one sim phone
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ringtone);
            // show toast
            ToastUtil.showToast(context, R.string.fih_file_browser_ringtone_changed_txt);
        }
    }

    /**
     * Uses TelephonyManager.getPhoneCount; any count above 1 is treated as dual SIM.
     */
    private static boolean hasDualSim(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int count = telephonyManager.getPhoneCount();
        LogTool.d(TAG, "hasDualSim? count: " + count);
        return count > 1;
    }

    /**
     * Reads a static int field by name through reflection, making it accessible first. Any
     * failure, such as a missing class or field, is printed and defVal is returned unchanged; for
     * example a missing field yields 0x01000000 for the caller above.
     */
    private static int getHideIntConstants(String classAndPkgName, String fieldName, int defVal) {
        int value = defVal;
        try {
            Field field = Class.forName(classAndPkgName).getDeclaredField(fieldName);
            field.setAccessible(true);
            value = field.getInt(null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

}
