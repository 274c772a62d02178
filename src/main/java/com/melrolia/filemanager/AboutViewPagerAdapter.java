/*
 * Supplies the about page's pager with one half-width page per icon, each inflated from
 * about_viewpager_item with the icon, the app name and a store label. Pages 0 and 1 open their
 * app's store page on click, choosing a Google Play or Baidu page by the gmsversion system
 * property just as the about page does. The inflated view serves as both the page and its key, and
 * isViewFromObject and destroyItem rely on this.
 */
package com.melrolia.filemanager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

public class AboutViewPagerAdapter extends PagerAdapter{

    int[] other_app;
    LayoutInflater inflater;
    String[] text_other_app;
    Context context;

    public AboutViewPagerAdapter(Context context ,int[] other_app ,String[] text_other_app) {
        this.context = context;
        this.other_app = other_app ;
        this.text_other_app = text_other_app;
    }

    @Override
    public int getCount() {
        // The count follows the icon array; text_other_app needs at least as many entries, or the
        // name lookup below throws ArrayIndexOutOfBoundsException.
        return other_app.length;
    }
    

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the key, so an identity comparison is enough;
        // the cast requires the item layout's root to be a RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false so the container's layout params apply; the view is
        // then added to the pager explicitly before being returned.
        View itemView = inflater.inflate(R.layout.about_viewpager_item, container, false);

        ImageView img_other_app = (ImageView) itemView.findViewById(R.id.other_app);
        img_other_app.setImageResource(other_app[position]);

        // Position 0 is the safe box and 1 the note app, matching the icon order the about
        // activity passes in; any later position gets no click listener.
        if(position == 0){
            img_other_app.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    String url ;
                    // The property is checked on every click, and an empty result picks the Baidu
                    // page. If no app can view the URL, a short toast appears.
                    if ("".equals(getGMSProp())) {
                         url = "http://shouji.baidu.com/soft/item?docid=6635897";                 
                    }
                    else {
                         url = "https://play.google.com/store/apps/details?id=com.melrolia.safebox";
                        }
                    try {
                        Intent intent= new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.setData(Uri.parse(url));
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, R.string.fih_file_browser_application_not_available_txt,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else if(position == 1){
            img_other_app.setOnClickListener(new View.OnClickListener() {                
                @Override
                public void onClick(View v) {
                    String url ;
                    if ("".equals(getGMSProp())) {
                         url = "http://shouji.baidu.com/software/item?docid=6890615";
                    }
                    else {
                         url = "https://play.google.com/store/apps/details?id=com.melrolia.note";
                        }                 
                    try {
                        Intent intent= new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.setData(Uri.parse(url));
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, R.string.fih_file_browser_application_not_available_txt,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        TextView txt_other_app = (TextView) itemView.findViewById(R.id.other_app_name);
        txt_other_app.setText(text_other_app[position]);
        
        TextView txt_other_app_goto = (TextView) itemView.findViewById(R.id.text_about_page_goto);
        // The label is chosen at inflate time with the same check, so it names the store that a
        // click will open.
        if( "".equals(getGMSProp()))     
            txt_other_app_goto.setText(R.string.baidu);
        else
            txt_other_app_goto.setText(R.string.google_play);
        
        ((ViewPager) container).addView(itemView);

        return itemView;
    }
    // Half width so that two pages are shown in one view
    @Override
    public float getPageWidth(int position) {
        // With two pages, this puts both side by side and leaves nothing to scroll to.
        return 0.5F;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }
    
    /**
     * Same reflective lookup as in AboutForNonFocusPhone; it returns the empty string when the
     * property is unset or any step fails.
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
