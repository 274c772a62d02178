package com.melrolia.filemanager;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * An alarm row's time, as h:mm with AM/PM or as HH:mm in 24-hour form, shown before the children
 * of the layout (days of week, label).
 */
public class DigitalClock extends LinearLayout {
    private final TextView mTimeView;

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTimeView = new TextView(context);
        mTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(mTimeView, 0);
    }

    public void updateTime(Calendar c) {
        if (DateFormat.is24HourFormat(getContext())) {
            mTimeView.setText(DateFormat.format("HH:mm", c));
        } else {
            mTimeView.setText(DateFormat.format("h:mm", c) + " "
                    + new DateFormatSymbols().getAmPmStrings()[c.get(Calendar.AM_PM)]);
        }
    }
}
