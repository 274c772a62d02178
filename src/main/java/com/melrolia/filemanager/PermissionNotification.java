/*
 * Cancels the permission notification, then on API 23 and later walks the user through two grants:
 * the system write-settings permission, then READ_PHONE_STATE. Write settings is sent to the
 * system settings screen through a dialog, and the return is handled in onActivityResult. Phone
 * state is requested through RequestSinglePermission, whose two request codes tell
 * onRequestPermissionsResult whether a rationale dialog came first. When both are already held,
 * the file manager is started for result. onResume finishes the activity whenever both conditions
 * hold, and the result paths mostly finish it directly; the dialogs are kept in fields so
 * onDestroy can dismiss them.
 */
package com.melrolia.filemanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.widget.CustomDialog;
import com.melrolia.statistics.Statistics;

public class PermissionNotification extends Activity{
    /**
     * Built at most once, on the first granted phone-state result; the null checks stop later
     * grants from building another.
     */
    private Statistics mStatistics = null;
    /**
     * Request codes for the write-settings screen, the app details screen and the file manager
     * launch; each is matched in onActivityResult.
     */
    private static final int PERMISSIONS_WRITE_SETTINGS_REQCODE = 10;
    private static final int PERMISSIONS_MODIFY_REQCODE = 11;
    private Activity mActivty;
    private static final int REQUEST_CODE_START_FILEMANAGER = 12;
    /**
     * Holds the CustomDialog built last, by CheckSettingsPermission or RequestSinglePermission; it
     * and mSettingDialog are dismissed in onDestroy when set.
     */
    private CustomDialog mPermissionDialog = null;
    private AlertDialog mSettingDialog = null;
  @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       mActivty = this;
       NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
       // The notification is cancelled on every creation, before any permission check runs.
       notificationManager.cancel(Constants.FILEMANAGER_PERMISSION_NOTIFICATION_ID);
       // Below API 23 nothing more happens here, and onResume alone decides whether to finish.
       if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!Settings.System.canWrite(this)) {
           CheckSettingsPermission(this);
      }else{
          //read phone state
          int permissionStatus = ContextCompat.checkSelfPermission(mActivty,
                  "android.permission.READ_PHONE_STATE");
          if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
              RequestSinglePermission("android.permission.READ_PHONE_STATE", Constants.PERMISSIONS_REQUEST_READ_PHONE_STATE, Constants.PERMISSIONS_REQUEST_READ_PHONE_STATE_AGAIN);
          }else {
              // Both are already granted: the file manager is started through its action, and
              // onResume, which follows onCreate, then finishes this activity because both
              // conditions hold.
              Intent i = new Intent("com.melrolia.action.START_FILEMANAGER");
              i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivityForResult(i, REQUEST_CODE_START_FILEMANAGER);
          }
      }
       }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Example: on API 23+ with write settings allowed and phone state granted, this finishes
        // on every resume, including returns from the settings screens; below API 23 only the
        // phone-state check counts.
        if((Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this))&&ContextCompat.checkSelfPermission(mActivty,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
            this.finish();
        }
    }

    private void CheckSettingsPermission(final Context context) {
        // Nothing is shown when write settings is already allowed.
        if (!Settings.System.canWrite(context)) {
            Context contextThemeWrapper = null;
            if (CDAUtils.getAndroidSDKVerdion() >= 21) {
                contextThemeWrapper = new ContextThemeWrapper(mActivty, R.style.InLifeTheme);
            } else {
                contextThemeWrapper = mActivty.getActionBar().getThemedContext();
                contextThemeWrapper.setTheme(android.R.style.Theme_DeviceDefault_Light);
            }
            mPermissionDialog = new CustomDialog.Builder(contextThemeWrapper)
                    .setMessage(getString(R.string.m_permission_additional_tip1))
                    .setTitle(R.string.app_name)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @SuppressLint("InlinedApi")
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            // Opens the system screen where this package can be allowed to modify
                            // settings; the return lands in onActivityResult under
                            // PERMISSIONS_WRITE_SETTINGS_REQCODE.
                            Uri packageURI = Uri.parse("package:"+ context.getPackageName());
                            Intent intentPermission = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,packageURI);
                            startActivityForResult(intentPermission,PERMISSIONS_WRITE_SETTINGS_REQCODE);
                        }
                    })
                    .create();
            mPermissionDialog.setCancelable(false);
            // Showing is skipped while the activity is finishing, so no window is attached to an
            // activity already on its way out.
            if(!mActivty.isFinishing()&&
                    !mPermissionDialog.isShowing()){
                mPermissionDialog.show();
            }

        }
    }
    /**
     * reqCode1 tags a direct request and reqCode2 a request made from the rationale dialog, so
     * onRequestPermissionsResult can tell the paths apart; an already granted permission leads to
     * no dialog and no request.
     */
    private void RequestSinglePermission(final String permission, int reqCode1,final int reqCode2){
        int permissionStatus = ContextCompat.checkSelfPermission(mActivty,
                permission);
        //Request Permission
        if(permissionStatus != PackageManager.PERMISSION_GRANTED) {
            boolean shouldPermissionRequest =
                    ActivityCompat.shouldShowRequestPermissionRationale(mActivty,
                            permission);
            // When the system asks for a rationale, the dialog comes first and its OK makes the
            // same single-permission request, but under reqCode2.
            if(shouldPermissionRequest){
                Context contextThemeWrapper = null;
                if (CDAUtils.getAndroidSDKVerdion() >= 21) {
                    contextThemeWrapper = new ContextThemeWrapper(mActivty, R.style.InLifeTheme);
                } else {
                    contextThemeWrapper = mActivty.getActionBar().getThemedContext();
                    contextThemeWrapper.setTheme(android.R.style.Theme_DeviceDefault_Light);
                }
                    mPermissionDialog = new CustomDialog.Builder(contextThemeWrapper)
                            .setTitle(R.string.app_name)
                        .setMessage(getString(R.string.m_permission_additional_tip1))
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                            final int which) {
                            ActivityCompat.requestPermissions(mActivty,
                                    new String[] { permission }, reqCode2);
                        }
                        }).create();
                    mPermissionDialog.setCancelable(false);
                    if (!mActivty.isFinishing()
                            && !mPermissionDialog.isShowing()) {
                        mPermissionDialog.show();
                    }
            } else {
                ActivityCompat.requestPermissions(mActivty,
                        new String[] { permission}, reqCode1);
            }
        }
    }
    /**
     * Returns the label used in the go-to-settings message for storage write or phone state, and
     * null for any other permission.
     */
    private String getPermissionName(String permission) {
        String permissiontext = null;
        if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))
        {
            permissiontext =getString (R.string.m_permission_granting_storage);
        }else
        if(Manifest.permission.READ_PHONE_STATE.equals(permission))
        {
            permissiontext =getString(R.string.m_permission_granting_phone);
        }
        return permissiontext;
    }
    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constants.PERMISSIONS_REQUEST_READ_PHONE_STATE:
            {
                // Direct request path; an empty grantResults, as after an interrupted request,
                // counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mStatistics == null) {
                        if (mActivty != null) {
                            Log.d("Data collection",
                                    "Data collection start...");
                            mStatistics = new Statistics(mActivty);
                        }
                    }
                    this.finish();
                }else {
                    boolean shouldPhoneRequest =
                            ActivityCompat.shouldShowRequestPermissionRationale(mActivty,
                                    Manifest.permission.READ_PHONE_STATE);
                    // Denied while a rationale is still offered just closes; denied with no
                    // rationale left, as after the user chose not to be asked again, offers the
                    // app details screen instead.
                    if (shouldPhoneRequest) {
                        this.finish();
                    } else {
                        showGoSettingsDialog(mActivty, Manifest.permission.READ_PHONE_STATE);
                    }
                }
            }
                break;
            // Rationale-dialog path: the activity finishes whether or not the grant came, so the
            // settings dialog is reachable only from the direct path.
            case Constants.PERMISSIONS_REQUEST_READ_PHONE_STATE_AGAIN:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mStatistics == null) {
                        if (mActivty != null) {
                            Log.d("Data collection",
                                    "Data collection start 2...");
                            mStatistics = new Statistics(mActivty);
                        }
                    }
                }
                this.finish();
            }
                break;
            default:
        }
    }

    /**
     * The context argument only supplies the package name for the app details URI; the theming
     * comes from mActivty.
     */
    private void showGoSettingsDialog(Context context,String permission){
        Context contextThemeWrapper = null;
        if (CDAUtils.getAndroidSDKVerdion() >= 21) {
            contextThemeWrapper = new ContextThemeWrapper(mActivty, R.style.InLifeTheme);
        } else {
            contextThemeWrapper = mActivty.getActionBar().getThemedContext();
            contextThemeWrapper.setTheme(android.R.style.Theme_DeviceDefault_Light);
        }
        final Context finalContext = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        // Not cancelable: the settings button leads out through PERMISSIONS_MODIFY_REQCODE in
        // onActivityResult, and the cancel button finishes directly.
        builder.setTitle(R.string.app_name)
                .setMessage(getString(R.string.m_permission_additional_tip2, getPermissionName(permission)))
                .setCancelable(false)
                .setPositiveButton(
                        R.string.m_permission_granting_dialog_setting,
                        new DialogInterface.OnClickListener() {
                            @SuppressLint("InlinedApi")
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                Uri packageURI = Uri.parse("package:" + finalContext.getPackageName());
                                Intent intentPermission = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,packageURI);
                                startActivityForResult(intentPermission,
                                        PERMISSIONS_MODIFY_REQCODE);
                            }
                        })
                .setNegativeButton(R.string.m_permission_granting_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                finish();
                            }
                        });
        mSettingDialog  = builder.create();
        if(!mActivty.isFinishing()&&
                !mSettingDialog.isShowing()){
            mSettingDialog.show();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Back from the write-settings screen, canWrite is not checked again; phone state is
            // requested if still missing, otherwise the activity finishes.
            case PERMISSIONS_WRITE_SETTINGS_REQCODE:{
            int permissionStatus = ContextCompat.checkSelfPermission(mActivty,
                    "android.permission.READ_PHONE_STATE");
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                RequestSinglePermission("android.permission.READ_PHONE_STATE", Constants.PERMISSIONS_REQUEST_READ_PHONE_STATE, Constants.PERMISSIONS_REQUEST_READ_PHONE_STATE_AGAIN);
            }else
            {
                this.finish();
            }
            }
            break;
            // Returns from app details and from the file manager both finish, whatever the result
            // code.
            case PERMISSIONS_MODIFY_REQCODE:
                this.finish();
                break;
            case REQUEST_CODE_START_FILEMANAGER:
                this.finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps the dialogs from outliving the activity's
        // window.
        if (mPermissionDialog != null) {
            mPermissionDialog.dismiss();
        }
        if (mSettingDialog != null) {
            mSettingDialog.dismiss();
        }
        super.onDestroy();
    }
}
