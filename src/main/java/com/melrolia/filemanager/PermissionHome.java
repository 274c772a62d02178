/*
 * Gates entry to FileManagerMain behind five runtime permissions: storage write and read, phone
 * state, accounts and contacts write. onCreate runs one check that either relaunches the main
 * screen at once or asks the system for the missing permissions, sometimes after a tip dialog
 * first. The answer arrives in onRequestPermissionsResult, which looks only at storage write. If
 * it is granted, reStartActivity runs; otherwise a Permissions activity is started for result, and
 * onActivityResult relaunches only when that returns RESULT_OK with hasStoragePremission true. The
 * two permission lists are fields shared between the check and the dialog's OK handler.
 */
package com.melrolia.filemanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.LogTool;

import java.util.ArrayList;
import java.util.List;

public class PermissionHome extends Activity {
    private static final String TAG = "PermissionHome";
    private Context mContext;
    private Activity mActivity;
    private AlertDialog mNoPermissionTip = null;
    /**
     * Every permission found missing in RequestStoragePermission, in a fixed order; it is filled
     * during onCreate and never cleared.
     */
    private List<String> mPermissionList = new ArrayList<String>();
    /**
     * The missing-or-not permissions for which the system reports a rationale; when non-empty it,
     * not mPermissionList, is what the tip dialog's OK button requests.
     */
    private List<String> mRequestPermissionList = new ArrayList<String>();
    /**
     * Extra key shared with the main screen and the Permissions activity: it is put as true when
     * relaunching without a shortcut URI, and read back from the Permissions result.
     */
    public static String hasStoragePremission = "hasStoragePremission";
    /**
     * Request code for the Permissions activity, matched in onActivityResult.
     */
    private final int REQ_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mActivity = this;
        // Runs once per creation, so a recreated activity checks all permissions again from
        // scratch.
        RequestStoragePermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Collects every missing permission into mPermissionList. If the system wants a rationale for
     * any of them, a tip dialog is shown first and its OK button requests only the flagged ones.
     * Otherwise all missing ones are requested at once. When nothing is missing, FileManagerMain is
     * started again.
     */
    private void RequestStoragePermission(){
        // One flag per permission, set when checkSelfPermission reports anything but granted; the
        // flags only decide which names are added to mPermissionList below.
        boolean STORAGE_PERMISSION = false;
        boolean READ_STORAGE_PERMISSION = false;
        boolean PHONE_PERMISSION = false;
        boolean ACCOUNTS_PERMISSION = false;
        boolean WRITE_CONTACTS_PERMISSION = false;
        int permissionStatus = ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionStatus != PackageManager.PERMISSION_GRANTED) {
            STORAGE_PERMISSION = true;
        }
        permissionStatus = ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if(permissionStatus != PackageManager.PERMISSION_GRANTED) {
            READ_STORAGE_PERMISSION = true;
        }
        permissionStatus = ContextCompat.checkSelfPermission(mActivity,
                "android.permission.READ_PHONE_STATE");
        if(permissionStatus != PackageManager.PERMISSION_GRANTED) {
            PHONE_PERMISSION = true;
        }
        permissionStatus = ContextCompat.checkSelfPermission(mActivity,
                "android.permission.GET_ACCOUNTS");
        if(permissionStatus != PackageManager.PERMISSION_GRANTED) {
            ACCOUNTS_PERMISSION = true;
        }
        permissionStatus = ContextCompat.checkSelfPermission(mActivity,
                "android.permission.WRITE_CONTACTS");
        if(permissionStatus != PackageManager.PERMISSION_GRANTED) {
            WRITE_CONTACTS_PERMISSION = true;
        }
        //Request Permission
        if(STORAGE_PERMISSION) {
            mPermissionList.add("android.permission.WRITE_EXTERNAL_STORAGE");
            LogTool.d(TAG, " PermissionList Add " + "WRITE_EXTERNAL_STORAGE " );
        }
        if(READ_STORAGE_PERMISSION) {
            mPermissionList.add("android.permission.READ_EXTERNAL_STORAGE");
            LogTool.d(TAG, " PermissionList Add " + "READ_EXTERNAL_STORAGE " );
        }
        if(PHONE_PERMISSION) {
            mPermissionList.add("android.permission.READ_PHONE_STATE");
            LogTool.d(TAG, "PermissionList Add " + "READ_PHONE_STATE " );
        }
        if(ACCOUNTS_PERMISSION) {
            mPermissionList.add("android.permission.GET_ACCOUNTS");
            LogTool.d(TAG, "PermissionList Add  " + "GET_ACCOUNTS " );
        }
        if(WRITE_CONTACTS_PERMISSION){
            mPermissionList.add("android.permission.WRITE_CONTACTS");
            LogTool.d(TAG, "PermissionList Add  " + "WRITE_CONTACTS " );
        }
        // Example: if READ_PHONE_STATE is the only missing permission and the system reports a
        // rationale for it, it lands in mRequestPermissionList and the tip dialog is shown; with
        // no rationale flags, the one-entry mPermissionList is requested directly.
        if(mPermissionList !=null && mPermissionList.size() > 0){
            // Rationale is queried for all five permissions, not only those in mPermissionList,
            // and the true results fill mRequestPermissionList in the same order.
            boolean shouldStoragePermission  = ActivityCompat.shouldShowRequestPermissionRationale(
                    mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean shouldReadStoragePermission = ActivityCompat.shouldShowRequestPermissionRationale(
                    mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
            boolean shouldPhoneRequest = ActivityCompat.shouldShowRequestPermissionRationale(
                    mActivity, "android.permission.READ_PHONE_STATE");
            boolean shouldAccountRequest = ActivityCompat.shouldShowRequestPermissionRationale(
                    mActivity, "android.permission.GET_ACCOUNTS");
            boolean shouldWriteContactsRequest = ActivityCompat.shouldShowRequestPermissionRationale(
                    mActivity, "android.permission.WRITE_CONTACTS");
            if(shouldStoragePermission){
                mRequestPermissionList.add("android.permission.WRITE_EXTERNAL_STORAGE");
                LogTool.d(TAG, "ReqPermissionList Add " + "WRITE_EXTERNAL_STORAGE " );
            }
            if(shouldReadStoragePermission){
                mRequestPermissionList.add("android.permission.READ_EXTERNAL_STORAGE");
                LogTool.d(TAG, "ReqPermissionList Add " + "READ_EXTERNAL_STORAGE " );
            }
            if(shouldPhoneRequest){
                mRequestPermissionList.add("android.permission.READ_PHONE_STATE");
                LogTool.d(TAG, "ReqPermissionList Add " + "READ_PHONE_STATE " );
            }
            if(shouldAccountRequest){
                mRequestPermissionList.add("android.permission.GET_ACCOUNTS");
                LogTool.d(TAG, "ReqPermissionList Add " + "GET_ACCOUNTS " );
            }
            if(shouldWriteContactsRequest){
                mRequestPermissionList.add("android.permission.WRITE_CONTACTS");
                LogTool.d(TAG, "ReqPermissionList Add " + "WRITE_CONTACTS " );
            }
            // With a non-empty rationale list, the dialog's OK requests only those entries, so
            // other missing permissions are not part of that request.
            if(mRequestPermissionList !=null && mRequestPermissionList.size() > 0){
                showNoPermissionTip(mContext);
            }
            else{
                // No rationale is needed here, so every missing permission goes into one request,
                // answered in onRequestPermissionsResult under the same code the dialog path uses.
                ActivityCompat.requestPermissions(mActivity,
                        mPermissionList.toArray(
                                new String[mPermissionList.size()]),
                                Constants.PERMISSIONS_REQUEST_MULTIPLE_PERMISSIONS);
            }
        }
        else{
            // Nothing is missing, so no request is made and no result callback will follow.
            reStartActivity();
        }
    }

    /**
     * Used to create dialog.
     *
     * @param context the context.
     */
    private void showNoPermissionTip(Context context) {
        Context contextThemeWrapper;
        if (CDAUtils.getAndroidSDKVerdion() >= 21) {
            contextThemeWrapper = new ContextThemeWrapper(context,R.style.InLifeTheme);
        } else {
            contextThemeWrapper = mActivity.getActionBar().getThemedContext();
            contextThemeWrapper.setTheme(android.R.style.Theme_DeviceDefault_Light);
        }
        View check_box_layout = View.inflate(context, R.layout.dialog_no_permission_tip, null);

        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this,5);
        builder.setTitle(getString(R.string.app_name))
                .setMessage(R.string.m_permission_additional_tip1)
                .setCancelable(false)
                .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The list is read at click time, and the system answer comes back
                                // to onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(mActivity ,
                                        mRequestPermissionList.toArray(
                                                new String[mRequestPermissionList.size()]),
                                                Constants.PERMISSIONS_REQUEST_MULTIPLE_PERMISSIONS);
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
        mNoPermissionTip = builder.create();
        mNoPermissionTip.setCancelable(false);
        // The cast requires context to be an Activity, which holds here since mContext is this;
        // when it is null or finishing, the dialog is built but never shown and no request is
        // made.
        if (null == context || ((Activity) context).isFinishing()) {
            Log.d(TAG, "Activity Exception stop!");
            return;
        } else if (null != mNoPermissionTip) {
            // isShowing keeps the same dialog from being shown twice.
            if(!mNoPermissionTip.isShowing()) {
                mNoPermissionTip.show();
            }
        }
    }

    private void reStartActivity(){
        // A data URI on the launching intent marks a shortcut start and is forwarded to
        // FileManagerMain with the SHORTCUT_VIEW action.
        Intent intent = getIntent();
        Uri shortcut_uri = null;
        if(intent != null){
            shortcut_uri = intent.getData();
        }
        Intent intentMain = new Intent(this, FileManagerMain.class);
        if(shortcut_uri != null ) {
            intentMain.setAction("com.melrolia.action.SHORTCUT_VIEW");
            intentMain.setData(shortcut_uri);
            // NEW_TASK together with CLEAR_TASK starts FileManagerMain in a task emptied of its
            // previous activities.
            intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        else{
            // A plain launch tells the main screen through this extra that the permission check
            // passed.
            intentMain.putExtra(hasStoragePremission,true);
        }
        startActivity(intentMain);
        // Finishing in both cases removes this screen from the back stack.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults){
         // grantResults is not read; the decision rests on a fresh check of WRITE_EXTERNAL_STORAGE
         // alone, so denying phone, accounts or contacts still relaunches the main screen once
         // storage write is granted.
         switch (requestCode){
             case Constants.PERMISSIONS_REQUEST_MULTIPLE_PERMISSIONS:{
                 int permissionStatus = ContextCompat.checkSelfPermission(mActivity,
                         Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if(permissionStatus == PackageManager.PERMISSION_GRANTED){
                    reStartActivity();
                }
                else{
                    Intent intentPermission = new Intent();
                    intentPermission.setClass(mContext, Permissions.class);
                    intentPermission.putExtra("m_permission_req_list",
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // The Permissions activity receives the storage-write permission name under
                    // m_permission_req_list, and its result lands in onActivityResult with
                    // REQ_PERMISSION.
                    startActivityForResult(intentPermission, REQ_PERMISSION);
                }
             }
             break;
             default:
         }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_PERMISSION:
                // Only RESULT_OK with hasStoragePremission true relaunches; any other result, or a
                // missing or false extra, leaves this activity open with no dialog.
                if (resultCode == Activity.RESULT_OK) {
                    if (data.hasExtra(hasStoragePremission)) {
                        boolean isAllowed = data.getBooleanExtra(hasStoragePremission, false);
                        if (isAllowed) {
                            reStartActivity();
                        }
                    }
                }
                break;
        }
    }
}
