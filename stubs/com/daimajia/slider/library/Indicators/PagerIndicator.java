/*
 * Stand-in for the image slider library's PagerIndicator (served only as an AAR), written from the
 * app's callers: a row of dots, one per slide, the current one selected (white) and the others
 * grey. The SliderLayout it is given to keeps it up to date. XML attributes are not read.
 */
package com.daimajia.slider.library.Indicators;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class PagerIndicator extends LinearLayout {

    public PagerIndicator(Context context) {
        this(context, null);
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /** Shows count dots with the one at current selected. */
    public void showPosition(int count, int current) {
        if (getChildCount() != count) {
            removeAllViews();
            int size = (int) (7 * getResources().getDisplayMetrics().density);
            for (int i = 0; i < count; i++) {
                View dot = new View(getContext());
                dot.setBackground(makeDot());
                LayoutParams lp = new LayoutParams(size, size);
                lp.leftMargin = lp.rightMargin = size / 2;
                addView(dot, lp);
            }
        }
        for (int i = 0; i < count; i++) {
            getChildAt(i).setSelected(i == current);
        }
    }

    private static StateListDrawable makeDot() {
        StateListDrawable dot = new StateListDrawable();
        dot.addState(new int[] { android.R.attr.state_selected }, oval(Color.WHITE));
        dot.addState(new int[0], oval(Color.argb(0x88, 0x99, 0x99, 0x99)));
        return dot;
    }

    private static GradientDrawable oval(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }
}
