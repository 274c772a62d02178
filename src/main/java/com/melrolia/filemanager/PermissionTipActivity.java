/*
 * Shows an agreement dialog over a transparent, edge-to-edge window, then either opens
 * FileManagerMain or closes the app's activities. Depending on CDAUtils.isShowPrivacyDetails, the
 * dialog either shows a clickable privacy statement with the checkbox hidden, or shows the
 * checkbox and hides the link. Agreeing stores the checkbox state in shared preferences before
 * leaving.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Utils;

public class PermissionTipActivity extends Activity {

	private Context mContext;
    /**
     * Span that opens PrivacyPageActivity when tapped; the text kept in mURL is returned by getURL
     * but has no effect on the click.
     */
    public class URLSpanNoUnderline extends ClickableSpan {
        public String mURL;
        public URLSpanNoUnderline(String url) {
            this.mURL = url;
        }

        public String getURL() {
            return mURL;
        }
        @Override
        public void onClick(View widget) {
            Intent intent = new Intent( PermissionTipActivity.this,PrivacyPageActivity.class);
            startActivity(intent);
        }
    }
	@SuppressLint("InlinedApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext =  this;
        // Clearing the translucent flags and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the
        // window paint the bar colors itself, color 0 makes both bars fully transparent, and the
        // layout flags let content extend under them.
        Window mWindow = PermissionTipActivity.this.getWindow();
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        mWindow.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        mWindow.setStatusBarColor(0);
        mWindow.setNavigationBarColor(0);
		showPermissionAlertDlg();
	}
	
	private void showPermissionAlertDlg() {
		Context context = new ContextThemeWrapper( PermissionTipActivity.this,R.style.CustomDialogTheme);
        View check_box_layout = View.inflate(context, R.layout.tip_checkbox, null);
        final TextView text = (TextView)check_box_layout.findViewById(R.id.message);
        final TextView privacy = (TextView)check_box_layout.findViewById(R.id.privacy_link);
        final CheckBox checkBox = (CheckBox) check_box_layout.findViewById(R.id.tip_checkbox);
        if (CDAUtils.isShowPrivacyDetails(mContext)) {
            checkBox.setVisibility(View.GONE);
            // The hidden checkbox is forced on, so agreeing in this branch always stores true.
            checkBox.setChecked(true);
            text.setText(R.string.fih_not_fih_phone_tips);
            SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.fih_about_privacy_statement));
            // The span covers the whole statement, from 0 to its length, so any tap on the link
            // opens the privacy page; LinkMovementMethod is what lets the span receive clicks.
            sb.setSpan(new URLSpanNoUnderline(getString(R.string.fih_about_privacy_statement)), 0,
                    getString(R.string.fih_about_privacy_statement).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            privacy.setText(sb);
            privacy.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            text.setText(R.string.fih_file_browser_network_indicator_txt2);
            privacy.setVisibility(View.GONE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.fih_file_browser_network_indicator_title_txt);
        builder.setView(check_box_layout);
        builder.setPositiveButton(R.string.fih_file_browser_network_indicator_Agree,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The checkbox state is saved under this key before this screen finishes and the
                // main screen starts.
                Utils.setSharedPreferenceValue(mContext, "FILEMANAGER_PREFS_NOT_SHOW_NETWORK_INDICATOR", checkBox.isChecked());
                PermissionTipActivity.this.finish();
                Intent intent = new Intent( PermissionTipActivity.this,FileManagerMain.class);
                PermissionTipActivity.this.startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.fih_file_browser_network_indicator_Exit,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Exit and back-cancel both call finishAffinity, which finishes this activity
                // along with those below it in the task that share its affinity.
                PermissionTipActivity.this.finishAffinity();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				
				PermissionTipActivity.this.finishAffinity();
			}
		});
        
        builder.show();
		
	}


}
