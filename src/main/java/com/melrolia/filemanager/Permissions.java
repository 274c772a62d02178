/*
 * Shows a screen explaining that a permission is still needed and sends the user to this app's
 * system settings page to grant it. onResume reads the requested permission name from the
 * launching intent and fills the tip for storage or phone state. The settings button starts the
 * app-details screen for a result; when the user comes back, onActivityResult checks the storage
 * grant and, if granted, returns RESULT_OK with a boolean extra and finishes. Back never simply
 * leaves: for a storage request, a second press within two seconds opens PermissionExit in a fresh
 * task.
 */
package com.melrolia.filemanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrolia.common.ui.ToastUtil;

public class Permissions extends Activity implements View.OnClickListener {
    /**
     * Request code sent with the settings intent; onActivityResult acts only on this code.
     */
    private static final int REQ_PERMISSION_STORGAE = 0;
    private static final int REQ_PERMISSION_STORGAE_AGAIN = 1;
    /**
     * Intent extra key holding a single Manifest.permission name, read in both onResume and
     * onKeyDown.
     */
    public static final String M_PERMISSION_REQ_LIST = "m_permission_req_list";
    private Button goSetting;
    private Context mContext;
    private TextView permissionTip;
    private static final String TAG = "MarshMallowPermission" ;
    /**
     * Time in milliseconds of the last Back press that showed the exit toast; starting at 0 makes
     * the first press always show the toast.
     */
    private long exitTime = 0 ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m_permission);
        mContext = this;
        permissionTip = (TextView)findViewById(R.id.permission_content) ;
        goSetting = (Button)findViewById(R.id.permission_gosettings) ;
        goSetting.setOnClickListener(this);
    }

    /**
     * Runs on every resume, so the tip is rebuilt each time the user returns from the settings
     * screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent() ;
        String permission = intent.getStringExtra(M_PERMISSION_REQ_LIST) ;
        String permissiontext = null ;
        if(intent!=null) {
            // A permission other than these two leaves permissiontext null, and string
            // concatenation then inserts the text "null" into the tip.
            if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                permissiontext = getString(R.string.m_permission_granting_storage) ;
            }
            else if(Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                permissiontext = getString(R.string.m_permission_granting_phone) ;
            }
            // The chosen text is inserted, prefixed with "- ", into the
            // m_permission_additional_tip3 format string.
            permissionTip.setText(getString(R.string.m_permission_additional_tip3, "- " + permissiontext)) ;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.permission_gosettings:
                // The "package:" URI opens the details page for this app rather than a general
                // settings list.
                Uri packageURI = Uri.parse("package:" + mContext.getPackageName());
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                // Started for a result so that onActivityResult runs when the user comes back,
                // whatever they did in settings.
                startActivityForResult(intent,REQ_PERMISSION_STORGAE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_PERMISSION_STORGAE:
                // The grant is checked directly instead of reading resultCode; if storage is still
                // denied, this screen stays open with its tip.
                if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Intent iData = new Intent() ;
                    // This value is always true, because the branch is only entered after the same
                    // check passed.
                    iData.putExtra(PermissionHome.hasStoragePremission, ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                    setResult(RESULT_OK, iData);
                    finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens this app's overlay-permission settings page with request code 10, which
     * onActivityResult has no case for.
     */
    @SuppressLint("NewApi")
    private void OVERLAY_PERMISSION() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 10);
    }

    /**
     * Back key-down is always consumed by returning true, so Back never closes this activity; only
     * a storage request starts the double-press exit, and for other permissions Back does nothing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Intent intent = getIntent() ;
            String tip = intent.getStringExtra(M_PERMISSION_REQ_LIST) ;
            if(intent!=null) {
                if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(tip)) {
                    appExitTip();
                }
            }
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * A press more than 2000 ms after the recorded time shows a toast and records the time; a
     * press within 2000 ms exits. Example: presses at t=5000 and t=6500 differ by 1500, so the
     * second exits; presses at t=5000 and t=7500 differ by 2500, so the second only shows the
     * toast again.
     */
    private void appExitTip() {
        if(System.currentTimeMillis() - exitTime > 2000) {
            ToastUtil.showToast(mContext, R.string.m_permission_app_exit_ask);
            exitTime = System.currentTimeMillis();
        }
        else {
            Intent intent = new Intent() ;
            // NEW_TASK together with CLEAR_TASK clears the current task's activities, so
            // PermissionExit starts alone in it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK) ;
            intent.setClass(this, PermissionExit.class) ;
            startActivity(intent);
            finish();
        }
    }
}
