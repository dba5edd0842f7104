/*
 * Builds one page for the slider library: an ImageView sized to fill the page, which the base
 * class loads and makes clickable.
 */
package com.welleto.market.view.template;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

/**
 * SliderBanner 的一页：一张填满整页的横幅图片，点击交给 SliderBanner 处理
 */
public class SliderBannerContainer extends BaseSliderView {

    public SliderBannerContainer(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        ImageView image = new ImageView(getContext());
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The same ImageView is both the clicked view and the image target, so a tap anywhere on
        // the page counts.
        bindEventAndShow(image, image);
        return image;
    }
}
