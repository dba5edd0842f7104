/*
 * Wraps an inner ViewPager found in its own layout and decides, during each horizontal drag,
 * whether that pager or an outer ViewPager gets the swipe. onPageSelected keeps the inner page
 * index current, and onInterceptTouchEvent uses that index to decide whether to forbid the outer
 * pager from intercepting. setParentViewPager and setAdapter must both be called before the first
 * horizontal drag, since the move branch uses the outer pager and the inner adapter.
 */
package com.welleto.market.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.shenyingyong.market.R;

public class CustomViewPagerProxy extends LinearLayout implements ViewPager.OnPageChangeListener {

    private ViewPager mParentViewPager;
    private ViewPager mCocoplayViewPager;

    private int mPageIndex;
    private int mLastMotionX;

    public CustomViewPagerProxy(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The layout must contain a ViewPager with this id; setAdapter forwards to it, so it
        // cannot be called before inflation finishes.
        mCocoplayViewPager = (ViewPager) findViewById(R.id.handpicked_view_page);
        mCocoplayViewPager.setPageMargin(0);
        mCocoplayViewPager.setOffscreenPageLimit(3);

        mCocoplayViewPager.setOnPageChangeListener(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mLastMotionX = x;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The distance is measured from the ACTION_DOWN position, not from the previous move,
            // and a zero distance falls into the leftward branch.
            int deltaY = x - mLastMotionX;
            if (deltaY > 0) {
                // finger move to right, go to previous page
                if (mPageIndex > 0) {
                    Log.d("proxy", "move left " + mPageIndex);
                    mParentViewPager.requestDisallowInterceptTouchEvent(true);
                } else {
                    Log.d("proxy", "parent move left " + mPageIndex);
                    // we donot take over touch event let parent take it
                }
            } else {
                // finger move to left, go to next page
                if (mPageIndex < mCocoplayViewPager.getAdapter().getCount() - 1) {
                    Log.d("proxy", "move right = " + mPageIndex);
                    mParentViewPager.requestDisallowInterceptTouchEvent(true);

                } else {
                    Log.d("proxy", "parent move right  " + mPageIndex);
                    // we donot take over touch event let parent take it
                }
            }
        }
        // The decision reaches the outer pager only through requestDisallowInterceptTouchEvent;
        // the return value itself comes from LinearLayout.
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int pageIndex) {
        mPageIndex = pageIndex;
    }

    /**
     * set parent view pager
     * @param parent
     */
    public void setParentViewPager(ViewPager parent) {
        mParentViewPager = parent;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void setAdapter(PagerAdapter adapter) {
        mCocoplayViewPager.setAdapter(adapter);
    }
}
