/*
 * Stand-in for the image slider library's BaseSliderView (served only as an AAR), written from the
 * app's callers: one slide, built fluently, carrying a Bundle; a subclass makes its view and calls
 * bindEventAndShow, which wires the click and loads the image through Universal Image Loader.
 */
package com.daimajia.slider.library.SliderTypes;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class BaseSliderView {

    public enum ScaleType {
        CenterCrop, CenterInside, Fit, FitCenterCrop
    }

    public interface OnSliderClickListener {
        void onSliderClick(BaseSliderView slider);
    }

    protected Context mContext;
    private final Bundle mBundle = new Bundle();
    private String mDescription;
    private String mUrl;
    private int mEmptyPlaceHolderRes;
    private ScaleType mScaleType = ScaleType.Fit;
    protected OnSliderClickListener mOnSliderClickListener;

    protected BaseSliderView(Context context) {
        mContext = context;
    }

    public BaseSliderView description(String description) {
        mDescription = description;
        return this;
    }

    public BaseSliderView image(String url) {
        mUrl = url;
        return this;
    }

    public BaseSliderView empty(int resId) {
        mEmptyPlaceHolderRes = resId;
        return this;
    }

    public BaseSliderView setScaleType(ScaleType type) {
        mScaleType = type;
        return this;
    }

    public BaseSliderView setOnSliderClickListener(OnSliderClickListener listener) {
        mOnSliderClickListener = listener;
        return this;
    }

    public Context getContext() {
        return mContext;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    /** The slide's view; called each time the slider shows the slide. */
    public abstract View getView();

    /** A click on v reaches the listener; target shows the placeholder, then the image when loaded. */
    protected void bindEventAndShow(View v, ImageView target) {
        final BaseSliderView me = this;
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnSliderClickListener != null) {
                    mOnSliderClickListener.onSliderClick(me);
                }
            }
        });
        if (target == null) {
            return;
        }
        switch (mScaleType) {
            case Fit:
                target.setScaleType(ImageView.ScaleType.FIT_XY);
                break;
            case CenterInside:
                target.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                break;
            default:
                target.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
        }
        if (mEmptyPlaceHolderRes != 0) {
            target.setImageResource(mEmptyPlaceHolderRes);
        }
        if (mUrl != null && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage(mUrl, target);
        }
    }
}
