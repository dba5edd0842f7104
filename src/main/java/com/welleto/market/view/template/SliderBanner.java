/*
 * Shows a list of BannerData entries as an auto-cycling SliderLayout carousel and turns a tap on a
 * slide into an activity launch. The view has to be inflated from a layout that holds R.id.slider,
 * so that onFinishInflate finds the slider before fillData runs. Each slide carries its BannerData
 * in its bundle under "extra", and onSliderClick reads it back to choose a target by jumpType.
 * onRefresh and onDestroy start and stop the auto cycle, and getView hands the layout itself to
 * FrameTemplate callers.
 */
package com.welleto.market.view.template;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welleto.market.data.BannerData;
import com.welleto.market.data.ContainerData;
import com.welleto.market.fragment.ContainerFragment;
import com.welleto.market.ui.ContainerFrameActivity;
import com.welleto.market.ui.MoreAppActivity;
import com.welleto.market.util.IntentUtil;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.shenyingyong.market.R;

import java.util.List;

/**
 * ViewPager 实现的 Banner 容器
 */
public class SliderBanner extends RelativeLayout implements BaseSliderView.OnSliderClickListener, FrameTemplate {

    /**
     * Set only in onFinishInflate, so it stays null when the view is built through a constructor
     * without inflation, and the methods that touch it then throw NullPointerException.
     */
    private SliderLayout mSlider;

    public SliderBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SliderBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SliderBanner(Context context){
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        mSlider = (SliderLayout) findViewById(R.id.slider);
    }


    public void fillData(List<BannerData> datas){
        initSliderView(datas);
    }


    /**
     * A null or empty list returns without adding slides or setting the transformer, indicator,
     * interval or margin.
     */
    private void initSliderView(List<BannerData> datas){
        if(datas != null && datas.size() != 0){
            for(BannerData data : datas){
                SliderBannerContainer content = new SliderBannerContainer(getContext());
                content.description(data.title).image(data.pic).setScaleType(BaseSliderView.ScaleType.Fit);
                // The key "extra" must match the one onSliderClick reads, or every tap returns
                // early.
                content.getBundle().putSerializable("extra", data);
                content.setOnSliderClickListener(this);
                content.empty(R.drawable.image_banner_default);
                mSlider.addSlider(content);
            }
            // Carousel settings are applied once, after all slides are added, so every slide
            // shares them.
            mSlider.setPresetTransformer(SliderLayout.Transformer.Default);
            mSlider.setCustomIndicator((PagerIndicator)findViewById(R.id.custom_indicator));
            // The value is in milliseconds, so the auto cycle advances every 5 seconds.
            mSlider.setDuration(5000);
            mSlider.setPageMargin(10);
        }
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        // Null when a slide has no "extra" entry, and such a tap is ignored.
        BannerData data = (BannerData) slider.getBundle().getSerializable("extra");
        if(data == null){
            return;
        }
        // 1 opens ContainerFrameActivity with jumpUrl as the fetch URL, 2 opens the app detail
        // page only when appinfo is present, 3 opens MoreAppActivity with jumpUrl, and 4 hands
        // jumpUrl to the system as an ACTION_VIEW URI. Any other value does nothing.
        switch(data.jumpType){
            case 1:
                Intent frame = new Intent(getContext(), ContainerFrameActivity.class);
                frame.putExtra(ContainerFragment.EXTRA_FETCH_URL, data.jumpUrl);
                getContext().startActivity(frame);
                break;
            case 2:
                if(data.appinfo != null){
                    Intent i = IntentUtil.getDetailActivityIntent(getContext(), data.appinfo);
                    getContext().startActivity(i);
                }
                break;
            case 3:
                Intent more = new Intent(getContext(), MoreAppActivity.class);
                more.putExtra("EXTRA_url", data.jumpUrl);
                getContext().startActivity(more);
                break;
            case 4:
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(data.jumpUrl));
                getContext().startActivity(it);
                break;
        }

    }

    @Override
    public void onRefresh() {
        mSlider.startAutoCycle();//重启 定时滚动
    }

    /**
     * Banner content arrives only through the List<BannerData> overload, so container data is
     * ignored here.
     */
    @Override
    public void fillData(ContainerData data) {

    }

    @Override
    public void onDestroy() {
        mSlider.stopAutoCycle();//在页面销毁的时候停止定时滚动
    }

    @Override
    public View getView() {
        return this;
    }


    /**
     * Forwards the given views to the slider so that they are not allowed to intercept touch
     * events while a swipe is in progress.
     */
    public void setDisallowInterceptTouchEventView(ViewGroup... views){
        mSlider.setOtherSliderView(views);//设置滑动时不可拦截控件
    }
}
