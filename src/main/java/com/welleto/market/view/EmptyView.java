/*
 * Shows one of three placeholder states for a content area: a loading view, an offline view with
 * an error image that can be tapped to retry, or nothing at all. Taps on the offline view are
 * forwarded to whatever reload listener was set.
 */
package com.welleto.market.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welleto.market.view.template.RandomDataSource;
import com.shenyingyong.market.R;

public class EmptyView extends LinearLayout implements View.OnClickListener {
    public static final int EMPTY_LOADING = 0;
    public static final int EMPTY_ERROR = 1;
    public static final int EMPTY_NON = 2;
    private RandomDataSource mRandomSource;
    private OnClickListener mReloadListener;

    public EmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        mRandomSource = new RandomDataSource();
        View reloadBtn = findViewById(R.id.empty_offline);
        reloadBtn.setOnClickListener(this);
    }

    /**
     * Unknown values change nothing; EMPTY_NON hides this whole view but leaves the children's
     * visibility as it was, which is why each visible state sets both children explicitly.
     */
    public void switchEmptyView(int which) {
        View loading = findViewById(R.id.empty_loading);
        View reload = findViewById(R.id.empty_offline);
        switch (which) {
            case EMPTY_LOADING:
                setVisibility(VISIBLE);
                loading.setVisibility(VISIBLE);
                reload.setVisibility(GONE);
                break;
            case EMPTY_ERROR:
                setVisibility(VISIBLE);
                loading.setVisibility(GONE);
                reload.setVisibility(VISIBLE);
                ImageView img = (ImageView) findViewById(R.id.empty_wrong_img);
                // The error image is fetched again from the RandomDataSource each time the error
                // state is shown.
                img.setImageResource(mRandomSource.getBitmapForIndex());
                break;
            case EMPTY_NON:
                setVisibility(GONE);
                break;
        }
    }

    public void setOnReloadDataListener(OnClickListener onReloadListener) {
        mReloadListener = onReloadListener;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps on the offline view are ignored.
        if (mReloadListener != null) {
            mReloadListener.onClick(v);
        }
    }
}
