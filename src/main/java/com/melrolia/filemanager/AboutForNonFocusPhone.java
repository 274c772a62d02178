/*
 * Builds a full-screen about page with no title bar. It shows a banner scaled to the screen width,
 * the installed version name and a pager of other apps with indicator dots, plus clickable icon
 * and text pairs for privacy, rating, email feedback and going back, where each icon and its label
 * get identical listeners. The rating links and the pager's store links pick a Google Play page
 * when getGMSProp returns a non-empty gmsversion property and a Baidu page otherwise.
 * GuidePageChangeListener keeps the dots in step with the selected page, reading mPoints, which
 * onCreate fills before attaching it. onResume and onPause bracket the page for Statistics.
 */
package com.melrolia.filemanager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.statistics.Statistics;

import java.lang.reflect.Method;

public class AboutForNonFocusPhone extends Activity {

    private final static String      TAG       = "FileManager-AboutForNonFocusPhone";

    /**
     * Holds this activity so the anonymous listeners can pass it to Toast.makeText.
     */
    private Context                  mContext;
    class App{
        
        public String    mAppName;
        public String   mAppID;
        
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        String appver = "";
        mContext = this;
        
        // Must run before setContentView; the platform rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about_for_non_focus_phone_page);
        
        // Icons and labels are matched by index, and AboutViewPagerAdapter wires positions 0 and 1
        // to the safe box and note store pages, so this order must stay in step with it.
        int[] otherapp = {R.drawable.about_page_otherappicon_safebox,R.drawable.about_page_otherappicon_note };
        
        String[] textotherapp = {getString(R.string.safe_box),getString(R.string.note) };
        
        LinearLayout  mLinearLayout=(LinearLayout)findViewById(R.id.points);
        // One dot fewer than pages: with two apps only one dot is made, and the adapter shows each
        // page at half width, so both apps fit in one view.
        mPoints = new ImageView[otherapp.length-1];
        
        // Each dot is 20 by 20 pixels with 7 pixel side margins; the first starts focused to match
        // the pager's initial page 0.
        LinearLayout.LayoutParams mParams = new  LinearLayout.LayoutParams(20,20);
        mParams.setMargins(7, 0, 7, 0);
        
        for (int i = 0; i < mPoints.length; i++) 
        {
            ImageView indicator = new ImageView(this);
            indicator.setLayoutParams(mParams);
            if(i == 0){
                indicator.setBackgroundResource(R.drawable.page_indicator_focused);
            }else{
                indicator.setBackgroundResource(R.drawable.page_indicator);
            }    
            mPoints[i] = indicator;
            mLinearLayout.addView(mPoints[i]);
        }

        ImageView banner = (ImageView)findViewById(R.id.banner);
        Resources r = getResources();
        
        Drawable gradient = r.getDrawable(R.drawable.about_banner_filemanager_en);
        DisplayMetrics dm = new DisplayMetrics();
        // Scale the banner to the screen width, keeping its aspect ratio
        float Displaywidth = getResources().getDisplayMetrics().widthPixels;
        // For example, a 1080 pixel wide screen and a 720 by 240 drawable give a rate of 1.5 and a
        // minimum height of 360, keeping the drawable's 3 to 1 ratio at full width.
        float rate = Displaywidth/gradient.getIntrinsicWidth();
        int  DisplaywidthPx = (int)(gradient.getIntrinsicHeight()*rate);
        banner.setMinimumHeight(DisplaywidthPx);
        banner.setMinimumWidth((int)Displaywidth);
        
        banner.setImageDrawable(gradient);
  
        ViewPager viewPager=(ViewPager) findViewById(R.id.viewpager);
        PagerAdapter adapter = new AboutViewPagerAdapter(this,otherapp,textotherapp);
       
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new GuidePageChangeListener());
        
        try {
            // If the package lookup fails, appver stays empty, so the version text is blank.
            appver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            
            e.printStackTrace();
        }
        
        TextView version_number = (TextView) findViewById(R.id.version_number);
        version_number.setText(appver);
        
        ImageView showPrivacy = (ImageView) findViewById(R.id.imageView_privacy);
        showPrivacy.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent toPrivacyPage = new Intent(AboutForNonFocusPhone.this,PrivacyPageActivity.class);
                startActivity(toPrivacyPage);
                
            }
        });
        
        TextView showPrivacybyText = (TextView) findViewById(R.id.textView_privacy);
        showPrivacybyText.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View v) {
                Intent toPrivacyPage = new Intent(AboutForNonFocusPhone.this,PrivacyPageActivity.class);
                startActivity(toPrivacyPage);                
            }
        });
        
        ImageView showRate = (ImageView) findViewById(R.id.imageView_rate);
        showRate.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                try {
                    // The property is read on each click; an empty value, which getGMSProp also
                    // returns on any reflection failure, selects the Baidu page, and anything else
                    // selects the Google Play listing. Any exception from startActivity shows a
                    // short toast.
                    if ("".equals(getGMSProp())) {
                        String url = "http://shouji.baidu.com/soft/item?docid=6897391";
                        Intent intent= new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                    else {
                        String url = "https://play.google.com/store/apps/details?id=com.melrolia.filemanager";
                        Intent intent= new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, R.string.fih_file_browser_application_not_available_txt,
                            Toast.LENGTH_SHORT).show();
                }
                
            }
        });
        
        TextView showRatebyText = (TextView) findViewById(R.id.textView_rate);
        showRatebyText.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View v) {
                try {
                    // Same behaviour as the rating icon's listener; a change to one must be copied
                    // to the other.
                    if ("".equals(getGMSProp())) {
                        String url = "http://shouji.baidu.com/soft/item?docid=6897391";
                        Intent intent= new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                    else {
                        String url = "https://play.google.com/store/apps/details?id=com.melrolia.filemanager";
                        Intent intent= new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, R.string.fih_file_browser_application_not_available_txt,
                            Toast.LENGTH_SHORT).show();
                }                
            }
        });
        
        ImageView showFeedback = (ImageView) findViewById(R.id.imageView_feedback);
        showFeedback.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent triggerSendMail = new Intent();
                // ACTION_SENDTO with a mailto URI limits the handlers to email apps; when none is
                // installed, the ActivityNotFoundException is logged and a long toast is shown.
                triggerSendMail.setAction(Intent.ACTION_SENDTO);
                triggerSendMail.setData(Uri
                        .parse("mailto:info@support.example"));
                try {
                    startActivity(triggerSendMail);
                } catch (ActivityNotFoundException ex) {
                    Log.e(TAG, ex.toString());
                    Toast.makeText(mContext, R.string.send_not_available_txt,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        
        TextView showFeedbackText = (TextView) findViewById(R.id.textView_feedback);
        showFeedbackText.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View v) {
                // Same as the feedback icon's listener.
                Intent triggerSendMail = new Intent();
                triggerSendMail.setAction(Intent.ACTION_SENDTO);
                triggerSendMail.setData(Uri
                        .parse("mailto:info@support.example"));
                try {
                    startActivity(triggerSendMail);
                } catch (ActivityNotFoundException ex) {
                    Log.e(TAG, ex.toString());
                    Toast.makeText(mContext, R.string.send_not_available_txt,
                            Toast.LENGTH_LONG).show();
                }                
            }
        });

        ImageView backToSetting = (ImageView) findViewById(R.id.back_icon);
        backToSetting.setOnClickListener(new View.OnClickListener() {     
            @Override
            public void onClick(View v) {
                // Finishes this activity, returning to whichever screen started it.
                finish();                
            }
        });

        
        TextView backToSettingText = (TextView) findViewById(R.id.back_text);
        backToSettingText.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View v) {
                finish();                
            }
        });
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Ends the page under the same key and id that onResume started, so each visible period is
        // counted once.
        Statistics.pageEnd(this, "about_evenwell_view", 1311);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Statistics.pageStatistics(this, "about_evenwell_view", 1311);
    }
    
    
    /**
     * Dots made in onCreate, one per page minus one; GuidePageChangeListener reads this array, so
     * it is non-null only after onCreate has built it.
     */
    private ImageView[] mPoints;
    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {  
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {  
        }

        @Override
        public void onPageSelected(int arg0) { 
            // Skips an index equal to the dot count, which would run past mPoints: with two pages
            // and one dot, selecting page 1 changes nothing, while page 0 focuses dot 0 and clears
            // the rest.
            if(arg0 != mPoints.length){
                for (int i = 0; i < mPoints.length; i++) {  
                    // Sets the focused background on the selected dot on every pass, then clears
                    // each other dot, leaving exactly one focused.
                    mPoints[arg0].setBackgroundResource(R.drawable.page_indicator_focused);                
                    if (arg0 != i) {                
                        mPoints[i].setBackgroundResource(R.drawable.page_indicator); 
                    }  
                }  
            }
        }

    }
    
    /**
     * Reads the ro.com.google.gmsversion system property through reflection, since
     * android.os.SystemProperties is not public API; the class object is passed as the receiver,
     * which invoke ignores for a static method. Any failure is swallowed and yields the empty
     * string, the same result as an unset property.
     */
    private static String getGMSProp() {
        String GMSProp = "";
        try {
            Class<?> SystemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = SystemPropertiesClass.getDeclaredMethod("get", new Class<?>[] {
                String.class
            });
            GMSProp = (String) method.invoke(SystemPropertiesClass, new Object[] {
                    "ro.com.google.gmsversion"
            });
        } catch (Exception e) {
        }
        return GMSProp;
    }
}
