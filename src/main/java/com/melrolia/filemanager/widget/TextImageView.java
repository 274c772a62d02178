/*
 * Layout of two children built in the constructor: an ImageView with the android:src drawable and
 * a TextView with the android:text text, added in that order. Their arrangement follows the
 * orientation that LinearLayout reads from the same attributes. setImageResource later swaps only
 * the icon.
 */
package com.melrolia.filemanager.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bottom-bar button: an icon (android:src) above a label (android:text).
 */
public class TextImageView extends LinearLayout {

    /**
     * Indices into the TypedArray follow this order: 0 is src and 1 is text.
     */
    private static final int[] ATTRS = {android.R.attr.src, android.R.attr.text};

    private final ImageView mIcon;

    public TextImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        mIcon = new ImageView(context);
        mIcon.setImageDrawable(a.getDrawable(0));
        TextView label = new TextView(context);
        label.setText(a.getText(1));
        // Recycled only after both values have been read.
        a.recycle();
        addView(mIcon);
        addView(label);
    }

    public void setImageResource(int resId) {
        mIcon.setImageResource(resId);
    }
}
