package com.melrolia.filemanager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of the select screens; callers use ViewPager's API and its OnPageChangeListener.
 */
public class NoCacheViewPager extends ViewPager {

    public NoCacheViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
