/*
 * Image button whose constructor replaces any XML background with an oval GradientDrawable in a
 * fixed ARGB color and shows the platform's add icon.
 */
package com.melrolia.filemanager.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Round "+" button floating over the file list.
 */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFF1E88E5);
        setBackground(circle);
        setImageResource(android.R.drawable.ic_input_add);
    }
}
