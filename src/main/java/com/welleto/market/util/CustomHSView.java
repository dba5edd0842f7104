/*
 * Keeps horizontal drags inside this scroll view when it sits within a ViewPager. On every
 * intercept, touch and key event it asks mSlide to stop intercepting, a request the framework
 * clears at each new gesture. While a touch moves it turns off the activity's sliding menu, and
 * turns it back on at release or cancel. setSlideView must be called before any touch or key event
 * arrives.
 */
package com.welleto.market.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.welleto.market.DetailActivity;

public class CustomHSView extends HorizontalScrollView {
	private DetailActivity mDetailActivity;
	private ViewPager mSlide = null;
	public CustomHSView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public void setSlideView(ViewPager view){
		mSlide = view;
	}
	
	public void setParentActivity(DetailActivity context){
		mDetailActivity = context;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mSlide.requestDisallowInterceptTouchEvent(true);
		// The sliding-menu calls are skipped until setParentActivity supplies an activity.
		if(ev.getAction()==MotionEvent.ACTION_MOVE && mDetailActivity != null){
			mDetailActivity.enableSlidingMenu(false);
		}else if((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) && mDetailActivity != null){
			mDetailActivity.enableSlidingMenu(true);
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		mSlide.requestDisallowInterceptTouchEvent(true);
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		mSlide.requestDisallowInterceptTouchEvent(true);
		return super.onInterceptTouchEvent(ev);
	}
	
	

}
