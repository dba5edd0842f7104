/*
 * Volley NetworkImageView that forces its LinearLayout width to MATCH_PARENT and always measures
 * itself with a height of four ninths of the available width. It must sit inside a LinearLayout,
 * because onMeasure casts its layout params to that type.
 */
package com.welleto.market.view.template;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.android.volley.toolbox.NetworkImageView;

public class TempFooterView extends NetworkImageView {
    private Context mContext;
    private String name = "null";
    public TempFooterView(Context context) {
        super(context);
        mContext = context;
    }


    public TempFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }


    public TempFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.i("", "onMeasure width:" + getLayoutParams().width+"|onMeasure height:"+getLayoutParams().height);
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) getLayoutParams();
        // The params are rewritten only when the width is not already MATCH_PARENT, so the
        // relayout that setLayoutParams requests happens once and not on every measure pass.
        if(param.width != LinearLayout.LayoutParams.MATCH_PARENT){
            param.width = LinearLayout.LayoutParams.MATCH_PARENT;
            setLayoutParams(param);
            invalidate();
            Log.i("", "invalidate");
        }
        // The height comes from the width spec, and the height spec is ignored. A width of 900 px
        // gives 900 * 4 / 9 = 400 px, and because of integer division a width of 1000 px gives 444
        // px.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(widthMeasureSpec) * 4 / 9);
    }
}
