/*
 * Stand-in for the image slider library's SliderLayout (served only as an AAR; the app calls the
 * fork-only setPageMargin and setOtherSliderView), written from the app's callers. The slides are
 * pages of a support ViewPager, shown one at a time; the indicator follows the current page, and
 * the auto cycle moves one page on every duration while it runs. XML attributes are not read.
 */
package com.daimajia.slider.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import java.util.ArrayList;
import java.util.List;

public class SliderLayout extends RelativeLayout {

    /**
     * This enum holds just Default. The library's Transformer lists many more presets (Accordion,
     * CubeIn, Fade and others).
     */
    public enum Transformer {
        Default
    }

    private final List<BaseSliderView> mSliders = new ArrayList<BaseSliderView>();
    private final ViewPager mViewPager;
    private PagerIndicator mIndicator;
    private Transformer mTransformer = Transformer.Default;
    private long mDuration = 4000;
    private boolean mCycling = false;
    private ViewGroup[] mOtherSliderViews;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mCycleTask = new Runnable() {
        @Override
        public void run() {
            int count = mSliders.size();
            if (count > 1) {
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % count, true);
            }
            mHandler.postDelayed(this, mDuration);
        }
    };

    private final PagerAdapter mAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return mSliders.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = mSliders.get(position).getView();
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    };

    public SliderLayout(Context context) {
        this(context, null);
    }

    public SliderLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SliderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mViewPager = new ViewPager(context);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator();
            }
        });
        addView(mViewPager, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public <T extends BaseSliderView> void addSlider(T slider) {
        mSliders.add(slider);
        mAdapter.notifyDataSetChanged();
        updateIndicator();
    }

    /**
     * Only stores the transformer. The library's SliderLayout installs the matching page
     * transformer on its pager, so choosing a preset here changes no slide animation.
     */
    public void setPresetTransformer(Transformer transformer) {
        mTransformer = transformer;
    }

    public void setCustomIndicator(PagerIndicator indicator) {
        mIndicator = indicator;
        updateIndicator();
    }

    private void updateIndicator() {
        if (mIndicator != null) {
            mIndicator.showPosition(mSliders.size(), mViewPager.getCurrentItem());
        }
    }

    /** Time each slide stays before the auto cycle moves on, in ms. */
    public void setDuration(long duration) {
        mDuration = duration;
        if (mCycling) {
            startAutoCycle();
        }
    }

    /** Gap between pages, in pixels. */
    public void setPageMargin(int margin) {
        mViewPager.setPageMargin(margin);
    }

    public void startAutoCycle() {
        mCycling = true;
        mHandler.removeCallbacks(mCycleTask);
        mHandler.postDelayed(mCycleTask, mDuration);
    }

    public void stopAutoCycle() {
        mCycling = false;
        mHandler.removeCallbacks(mCycleTask);
    }

    /** Views that must not take a touch begun on the slider (e.g. a sliding menu around it). */
    public void setOtherSliderView(ViewGroup... views) {
        mOtherSliderViews = views;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // the cycle waits while a finger is on the slider
                mHandler.removeCallbacks(mCycleTask);
                if (mOtherSliderViews != null) {
                    for (ViewGroup view : mOtherSliderViews) {
                        if (view != null) {
                            view.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mCycling) {
                    startAutoCycle();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(mCycleTask);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mCycling) {
            startAutoCycle();
        }
    }
}
