/*
 * Maps the app twins storage area, a fixed directory under /storage/emulated, to a display label
 * and tracks whether the UI is currently inside it. replaceAppTwinsPath swaps that directory
 * prefix for a localized label, and shouldShowMenu decides from a title and the directory on disk.
 * setInAppTwins and isInAppTwins share one static flag for the whole process.
 */
package com.melrolia.filemanager.util;

import android.content.Context;

import com.melrolia.filemanager.R;

import java.io.File;

public class AppTwinsUtils {
    private static final String TAG = AppTwinsUtils.class.getSimpleName();

    public static final String APP_TWINS_INDEX = "999";
    public static final String APP_TWINS_NAME = "AppTwins";
    /**
     * Base of every per-app twin path below; replaceAppTwinsPath and shouldShowMenu both use it
     * directly.
     */
    public static final String APP_TWINS_DIRECTORY = "/storage/emulated/" + APP_TWINS_INDEX;
    public static final String WECHAT_TWINS_DIRECTORY = APP_TWINS_DIRECTORY + File.separator + "tencent" + File.separator + "MicroMsg" + File.separator + "Wechat";
    public static final String WEIXIN_TWINS_DIRECTORY = APP_TWINS_DIRECTORY + File.separator + "tencent" + File.separator + "MicroMsg" + File.separator + "WeiXin";
    public static final String QQ_TWINS_DIRECTORY = APP_TWINS_DIRECTORY + File.separator + "Tencent" + File.separator + "QQ_Images";
    public static final String ALIPAY_TWINS_DIRECTORY = APP_TWINS_DIRECTORY + File.separator + "DCIM" + File.separator + "Camera";


    public static final int TYPE_NONE   = 0;
    public static final int TYPE_WECHAT = 1;
    public static final int TYPE_QQ     = 2;
    public static final int TYPE_ALIPAY = 3;
    public static final int TYPE_APPTWINS     = 4;

    public static final String APP_TWINS_SUFFIX = "_" + APP_TWINS_NAME;
    public static final String WECHAT_APP_TWINS_NAME = "WeChat";
    public static final String QQ_APP_TWINS_NAME = "QQ";
    public static final String ALIPAY_APP_TWINS_NAME = "Alipay";

    /**
     * Shared static flag holding whatever the last setInAppTwins call stored; false when the class
     * loads.
     */
    private static boolean mInAppTwins = false;

    /**
     * Only the first occurrence is swapped, and replaceFirst reads the directory as a regular
     * expression. Example: "/storage/emulated/999/DCIM" becomes the label followed by "/DCIM"; a
     * path without the directory is returned unchanged.
     */
    public static String replaceAppTwinsPath(Context context, String path) {
        if (path.contains(APP_TWINS_DIRECTORY)) {
            path = path.replaceFirst(APP_TWINS_DIRECTORY, context.getString(R.string.mainpage_apptwins_storage));
        }
        return path;
    }

    /**
     * True only when the title equals the phone storage or app twins storage label and
     * File.length() of the directory is non-zero. File.length() gives 0 for a path that does not
     * exist, so the menu is hidden then.
     */
    public static boolean shouldShowMenu(Context context, CharSequence title) {
        if (title.equals(context.getString(R.string.mainpage_phone_storage)) || title.equals(context.getString(R.string.mainpage_apptwins_storage))) {
            File appTwins = new File(APP_TWINS_DIRECTORY);
            if (appTwins.length() != 0) {
                return true;
            }
        }
        return false;
    }

    public static void setInAppTwins(boolean in) {
        mInAppTwins = in;
    }

    public static boolean isInAppTwins() {
        return mInAppTwins;
    }
}
