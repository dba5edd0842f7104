/*
 * Volley NetworkImageView that forces its LinearLayout width to MATCH_PARENT both when it is
 * measured and when it is given an image URL. Unlike TempFooterView, it keeps whatever width and
 * height sizes its specs give. Its layout params must be LinearLayout.LayoutParams, or the casts
 * fail.
 */
package com.welleto.market.view.template;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class TopicImageView extends NetworkImageView {
    private Context mContext;
    public TopicImageView(Context context) {
        super(context);
        mContext = context;
    }


    public TopicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }


    public TopicImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.i("", "onMeasure width:" + getLayoutParams().width+"|onMeasure height:"+getLayoutParams().height);
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) getLayoutParams();
        // The width is rewritten only when it differs, so the relayout that follows does not
        // repeat on every measure pass.
        if(param.width != LinearLayout.LayoutParams.MATCH_PARENT){
            param.width = LinearLayout.LayoutParams.MATCH_PARENT;
            setLayoutParams(param);
            invalidate();
            Log.i("", "invalidate");
        }

        // Both dimensions are taken straight from the specs, whatever their mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }


    /**
     * Repeats the width fix after the image load is started, so the view stretches even if a URL
     * is set before its first measure pass.
     */
    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
            super.setImageUrl(url, imageLoader);
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) getLayoutParams();
            if(param.width != LinearLayout.LayoutParams.MATCH_PARENT){
                param.width = LinearLayout.LayoutParams.MATCH_PARENT;
                setLayoutParams(param);
                invalidate();
                Log.i("", "invalidate");
            }
    }
}
