/*
 * Abstract LinearLayout base for child frames: subclasses must supply refresh() to reload their
 * data and fillData() to put default data into their views, while the three constructors only pass
 * through to LinearLayout.
 */
package com.welleto.market.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class ChildFrameTemplate extends LinearLayout {
    public ChildFrameTemplate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChildFrameTemplate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChildFrameTemplate(Context context) {
        super(context);
    }

    /**
     * refresh data
     */
    public abstract void refresh();

    /**
     * fill default data into views
     */
    public abstract void fillData();
}
