/*
 * Checks and acts on the cloud agent app. isCloudAgentOnline maps the package manager's enabled
 * setting for a package to one of the STATUS constants. install opens a store listing for the
 * agent, and detail opens the system app-details screen for a package. The methods share no state
 * and can be called in any order. Each returns early when the context is null or the package name
 * is empty; for the status check that return is STATUS_UNKNOWN.
 */
package com.melrolia.common.cloud;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.melrolia.filemanager.util.CDAUtils;
import com.nbc.filemanager.R;

public class CloudHelper {

    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_INSTALLED = 1;
    public static final int STATUS_NOT_INSTALLED = 2;
    public static final int STATUS_DISABLED = 3;

    public static final String CLOUDAGENT_PACKAGE_NAME = "com.melrolia.cloudagent2";

    public static int isCloudAgentOnline(Context context, String packageName) {
        int ret = STATUS_UNKNOWN;
        if (context == null || TextUtils.isEmpty(packageName)) {
            return ret;
        }

        final PackageManager pm = context.getPackageManager();
        try {
            // getApplicationEnabledSetting throws IllegalArgumentException for a package that does
            // not exist, which is the only way STATUS_NOT_INSTALLED is reached.
            int status = pm.getApplicationEnabledSetting(packageName);
            switch (status) {
                // The default state means the app keeps its manifest setting, so it counts as
                // installed alongside an explicit enable.
                case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                    ret = STATUS_INSTALLED;
                    break;
                case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
                case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
                    ret = STATUS_DISABLED;
                    break;
                // Any other value leaves the result at STATUS_UNKNOWN.
                default:
                    break;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            ret = STATUS_NOT_INSTALLED;
        }
        return ret;
    }

    public static void install(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }

        // Runs before isLocaleChinaModeDownLoad, whose result picks which store branch builds the
        // link.
        CDAUtils.initCDAOneImageChinaMode(context);
        Uri link = null;
        Intent intent_open_market = new Intent(Intent.ACTION_VIEW);
        // The packageName argument only gates the early return; every link built below targets
        // CLOUDAGENT_PACKAGE_NAME.
        if (CDAUtils.isLocaleChinaModeDownLoad(context)) {
            PackageInfo packinfo = null;
            try {
                // A NameNotFoundException means this store app is absent, so the web listing is
                // used instead of a market: link.
                packinfo = context.getPackageManager().getPackageInfo("com.qihoo.appstore", 0);
            } catch (NameNotFoundException e1) {
                packinfo = null;
                e1.printStackTrace();
            }
            if (packinfo != null) {
                // Setting the component sends the market: URI straight to that store's activity
                // rather than letting the system pick a handler.
                ComponentName cn = new ComponentName("com.qihoo.appstore",
                        "com.qihoo.appstore.activities.SearchDistributionActivity");
                intent_open_market.setComponent(cn);
                link = Uri.parse("market://details?id=" + CLOUDAGENT_PACKAGE_NAME);
            } else {
                link = Uri.parse("http://m.app.so.com/detail/index?pname=" + CLOUDAGENT_PACKAGE_NAME
                        + "&id=2147700");
            }
        } else {
            PackageInfo packinfo = null;
            try {
                // This is the same probe for the Play Store app: if it is present, a market: URI
                // is used; if it is absent, the https web listing is used.
                packinfo = context.getPackageManager().getPackageInfo("com.android.vending", 0);
            } catch (NameNotFoundException e2) {
                packinfo = null;
                e2.printStackTrace();
            }
            if (packinfo != null) {
                link = Uri.parse("market://details?id=" + CLOUDAGENT_PACKAGE_NAME);
            } else {
                link = Uri.parse("https://play.google.com/store/apps/details?id=" + CLOUDAGENT_PACKAGE_NAME);
            }
        }

        // If no activity can handle the intent, the failure is shown as a short toast rather than
        // ending the app.
        try {
            intent_open_market.setData(link);
            context.startActivity(intent_open_market);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.download_cloudagent_page_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public static void detail(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }

        // The package: scheme URI is how ACTION_APPLICATION_DETAILS_SETTINGS selects the app; if
        // the screen cannot be opened, the error is only logged.
        final Uri link = Uri.parse("package:" + packageName);
        final Intent intent_detail = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent_detail.setData(link);

        try {
            context.startActivity(intent_detail);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }

}
