package com.melrolia.filemanager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager that enhance_selectfile and favorite_select_layout name (viewpager_select_file).
 */
public class MyViewPager extends NoCacheViewPager {

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
