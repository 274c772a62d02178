/*
 * Checks the first-run consent dialog of PermissionTipActivity, and what PermissionNotification
 * does depending on whether phone-state and write-settings access are granted. Dialog buttons are
 * pressed on the latest shown AlertDialog, and the main looper is idled so their handlers finish.
 * Permission state is set through Robolectric's application shadow, while write-settings access is
 * set through its app-op mode.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melrolia.filemanager.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The first-run consent screen and the permission notification's steps. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Each test builds a single activity, so the latest dialog is that activity's own dialog.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Write-settings access is an app op the user allows on the settings page. */
    private void canWrite(boolean allowed) {
        // Setting the mode to errored, rather than allowed, is what makes the app see
        // write-settings access as denied.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void agreeKeepsTheCheckboxAndOpensTheApp() {
        PermissionTipActivity activity = Robolectric.buildActivity(PermissionTipActivity.class).setup().get();
        AlertDialog dialog = dialog();
        ((CheckBox) dialog.findViewById(R.id.tip_checkbox)).setChecked(true);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The checked box is stored as a true preference before the app opens.
        assertTrue(Utils.getSharedPreferenceValue(app, "FILEMANAGER_PREFS_NOT_SHOW_NETWORK_INDICATOR", false));
        assertTrue(activity.isFinishing());
        assertEquals(FileManagerMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitLeaves() {
        PermissionTipActivity activity = Robolectric.buildActivity(PermissionTipActivity.class).setup().get();
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // Exit starts nothing, and the preference keeps its default of false.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(Utils.getSharedPreferenceValue(app, "FILEMANAGER_PREFS_NOT_SHOW_NETWORK_INDICATOR", false));
    }

    /** Before Android N (and off the maker's phones) the tip links the privacy statement. */
    @Test
    public void privacyLinkOpensThePrivacyPage() {
        // The SDK string is saved, set to "23" for this test, and restored in finally so later
        // tests see the real value.
        String sdk = Build.VERSION.SDK;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "23");
        try {
            PermissionTipActivity activity = Robolectric.buildActivity(PermissionTipActivity.class).setup().get();
            AlertDialog dialog = dialog();
            // On this branch the checkbox is hidden.
            assertEquals(View.GONE, dialog.findViewById(R.id.tip_checkbox).getVisibility());
            TextView link = dialog.findViewById(R.id.privacy_link);
            Spanned text = (Spanned) link.getText();
            // Clicks the first clickable span of the link text, as a tap on the link would.
            text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
            AboutTest.assertPrivacyPage(shadowOf(activity).getNextStartedActivity());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
        }
    }

    @Test
    public void notificationWithItsPermissionsStartsTheFileManager() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        canWrite(true);
        // With both accesses granted, create alone is enough to start the file manager, and no
        // dialog is shown.
        PermissionNotification activity = Robolectric.buildActivity(PermissionNotification.class).create().get();
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.melrolia.action.START_FILEMANAGER", start.getAction());
        // The start action resolves to FileManagerMain.
        assertEquals(FileManagerMain.class.getName(), app.getPackageManager().resolveActivity(start, 0).activityInfo.name);
        // The activity finishes once the started app returns.
        shadowOf(activity).receiveResult(start, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationWithoutItsPermissionsAsksForThem() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        canWrite(false);
        PermissionNotification activity = Robolectric.buildActivity(PermissionNotification.class).setup().get();
        // The dialog's positive button leads to the system write-settings page for this package.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        canWrite(true);
        // Returning from settings with access allowed makes the activity ask for the phone-state
        // permission next.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Granting that permission finishes the activity.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.READ_PHONE_STATE }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(activity.isFinishing());
    }
}
