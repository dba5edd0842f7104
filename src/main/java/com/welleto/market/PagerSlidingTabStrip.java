package com.welleto.market;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip over a ViewPager. Child 0 is a LinearLayout holding one TextView tab per page, titled
 * by the adapter's getPageTitle. The strip registers itself as the pager's page listener and passes
 * every page change on to the listener given to setOnPageChangeListener. The selected tab is shown
 * in the highlight colour with a line under it.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
	private static final int NORMAL_COLOR = 0xff666666;
	private static final int SELECTED_COLOR = 0xff1e9ae0;
	// setNewColor(true): the colours of the home page's top tabs
	private static final int NEW_NORMAL_COLOR = 0xff333333;
	private static final int NEW_SELECTED_COLOR = 0xffff7e00;

	private final LinearLayout mTabsContainer;
	private final PageListener mPageListener = new PageListener();
	private final Paint mIndicatorPaint = new Paint();
	private ViewPager mPager;
	private ViewPager.OnPageChangeListener mDelegatePageListener;
	private boolean mEqualWeight = true;
	private boolean mNewColor = false;
	private int mSelectedPosition = 0;
	/** Page and offset of the current scroll, for the indicator line. */
	private int mCurrentPosition = 0;
	private float mCurrentOffset = 0f;
	private final int mIndicatorHeight;
	private final int mTabPadding;
	private final int mScrollOffset;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		setWillNotDraw(false);
		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		mTabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		addView(mTabsContainer);
		float density = getResources().getDisplayMetrics().density;
		mIndicatorHeight = (int) (3 * density);
		mTabPadding = (int) (12 * density);
		mScrollOffset = (int) (52 * density);
	}

	/**
	 * Builds one tab per page of the pager's adapter, which must already be set.
	 */
	public void setViewPager(ViewPager pager) {
		mPager = pager;
		pager.setOnPageChangeListener(mPageListener);
		mSelectedPosition = pager.getCurrentItem();
		mCurrentPosition = mSelectedPosition;
		mCurrentOffset = 0f;
		mTabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			CharSequence title = adapter.getPageTitle(i);
			addTab(i, title == null ? "" : title);
		}
		updateTabStyles();
		post(new Runnable() {
			@Override
			public void run() {
				scrollToChild(mSelectedPosition, 0);
			}
		});
	}

	/**
	 * The listener may be set before or after setViewPager.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mDelegatePageListener = listener;
	}

	/**
	 * Tabs take the width of their titles instead of sharing the strip equally.
	 */
	public void disableEqualWeight() {
		mEqualWeight = false;
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			mTabsContainer.getChildAt(i).setLayoutParams(genTabLayoutParams());
		}
	}

	public void setNewColor(boolean newColor) {
		mNewColor = newColor;
		updateTabStyles();
		invalidate();
	}

	/**
	 * Rewrites the title of one tab, e.g. with a count after it.
	 */
	public void updateTitleInfor(int index, String title) {
		if (index >= 0 && index < mTabsContainer.getChildCount()) {
			((TextView) mTabsContainer.getChildAt(index)).setText(title);
		}
	}

	private void addTab(final int position, CharSequence title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tab.setPadding(mTabPadding, 0, mTabPadding, 0);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(position);
			}
		});
		mTabsContainer.addView(tab, genTabLayoutParams());
	}

	private LinearLayout.LayoutParams genTabLayoutParams() {
		return mEqualWeight
				? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
				: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	private int getSelectedColor() {
		return mNewColor ? NEW_SELECTED_COLOR : SELECTED_COLOR;
	}

	private void updateTabStyles() {
		int normal = mNewColor ? NEW_NORMAL_COLOR : NORMAL_COLOR;
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) mTabsContainer.getChildAt(i);
			tab.setTextColor(i == mSelectedPosition ? getSelectedColor() : normal);
			tab.setSelected(i == mSelectedPosition);
		}
	}

	private void scrollToChild(int position, int offset) {
		if (position < 0 || position >= mTabsContainer.getChildCount()) {
			return;
		}
		int newScrollX = mTabsContainer.getChildAt(position).getLeft() + offset;
		// Keeps part of the previous tab in sight.
		if (position > 0 || offset > 0) {
			newScrollX -= mScrollOffset;
		}
		scrollTo(newScrollX, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mTabsContainer.getChildCount();
		if (count == 0 || mCurrentPosition >= count) {
			return;
		}
		View current = mTabsContainer.getChildAt(mCurrentPosition);
		float left = current.getLeft();
		float right = current.getRight();
		// While swiping, the line moves from the current tab towards the next one.
		if (mCurrentOffset > 0f && mCurrentPosition < count - 1) {
			View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
			left = mCurrentOffset * next.getLeft() + (1f - mCurrentOffset) * left;
			right = mCurrentOffset * next.getRight() + (1f - mCurrentOffset) * right;
		}
		mIndicatorPaint.setColor(getSelectedColor());
		int height = getHeight();
		canvas.drawRect(left, height - mIndicatorHeight, right, height, mIndicatorPaint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			mCurrentPosition = position;
			mCurrentOffset = positionOffset;
			if (position < mTabsContainer.getChildCount()) {
				scrollToChild(position, (int) (positionOffset
						* mTabsContainer.getChildAt(position).getWidth()));
			}
			invalidate();
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				scrollToChild(mPager.getCurrentItem(), 0);
			}
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			mSelectedPosition = position;
			// A tab click moves the pager without scroll callbacks in between.
			mCurrentPosition = position;
			mCurrentOffset = 0f;
			updateTabStyles();
			invalidate();
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageSelected(position);
			}
		}
	}
}
