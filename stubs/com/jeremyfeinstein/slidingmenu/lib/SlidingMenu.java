/*
 * Stand-in for the SlidingMenu library's SlidingMenu (a customised fork; no artifact can be had).
 * Written from the app's callers, with only the members they use: a layout holding the menu
 * ("behind") under the content ("above"). Opening slides the content right, leaving the behind
 * offset of it uncovered; a rightward swipe opens, a leftward swipe or a tap on the content closes.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private boolean mMenuShowing = false;
	private boolean mSlidingEnabled = true;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindOffsetRes, mShadowWidthRes, mShadowDrawableRes;
	private boolean mFadeEnabled, mFadeEnabledAbove;
	private float mFadeDegree, mFadeDegreeAbove;
	private OnOpenListener mOpenListener;
	private OnCloseListener mCloseListener;
	private CanvasTransformer mTransformer;

	// touch state of the current gesture
	private final int mTouchSlop;
	private float mDownX, mDownY;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mBehind = new FrameLayout(context) {
			@Override
			protected void dispatchDraw(Canvas canvas) {
				if (mTransformer == null) {
					super.dispatchDraw(canvas);
					return;
				}
				canvas.save();
				mTransformer.transformCanvas(canvas, getPercentOpen());
				super.dispatchDraw(canvas);
				canvas.restore();
			}
		};
		mBehind.setVisibility(View.INVISIBLE);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Moves the activity's content into the above view and puts this menu in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// There is no check that the menu is already attached, and none of slideStyle; any value
		// but SLIDING_CONTENT takes the decor view. The library's attachToActivity throws in both
		// cases.
		ViewGroup parent = slideStyle == SLIDING_CONTENT
				? (ViewGroup) activity.findViewById(android.R.id.content)
				: (ViewGroup) activity.getWindow().getDecorView();
		View content = parent.getChildAt(0);
		if (content != null) {
			parent.removeView(content);
			setContent(content);
		}
		parent.addView(this, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view) {
		setContent(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view, ViewGroup.LayoutParams params) {
		mAbove.removeAllViews();
		mAbove.addView(view, params);
	}

	public void setMenu(int layoutRes) {
		setMenu(LayoutInflater.from(getContext()).inflate(layoutRes, mBehind, false));
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view);
	}

	public ViewGroup getAboveView() {
		return mAbove;
	}

	public ViewGroup getBehindView() {
		return mBehind;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOpenListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mCloseListener = listener;
	}

	public void setBehindCanvasTransformer(CanvasTransformer transformer) {
		mTransformer = transformer;
	}

	public void setTouchModeAbove(int mode) {
		if (mode != TOUCHMODE_MARGIN && mode != TOUCHMODE_FULLSCREEN && mode != TOUCHMODE_NONE) {
			throw new IllegalStateException("TouchMode must be set to either "
					+ "TOUCHMODE_FULLSCREEN or TOUCHMODE_MARGIN or TOUCHMODE_NONE.");
		}
		mTouchModeAbove = mode;
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public boolean isSlidingEnabled() {
		return mSlidingEnabled;
	}

	/**
	 * Only stored, as is the fade degree. The menu never fades here, whereas the library dims the
	 * behind view by this degree while it slides.
	 */
	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setFadeEnabledAbove(boolean enabled) {
		mFadeEnabledAbove = enabled;
	}

	public void setFadeDegree2Above(float degree) {
		mFadeDegreeAbove = degree;
	}

	/**
	 * Only stored, as is the shadow drawable. No shadow is drawn here, whereas the library draws
	 * that drawable, this wide, along the content's edge.
	 */
	public void setShadowWidthRes(int resId) {
		mShadowWidthRes = resId;
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawableRes = resId;
	}

	/** The width of content left uncovered on the right while the menu shows; resolved when used. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffsetRes = resId;
	}

	private int getBehindOffset() {
		try {
			return mBehindOffsetRes == 0 ? 0
					: getResources().getDimensionPixelSize(mBehindOffsetRes);
		} catch (Resources.NotFoundException e) {
			return 0;
		}
	}

	private int getOpenOffset() {
		return Math.max(0, getWidth() - getBehindOffset());
	}

	private float getPercentOpen() {
		int open = getOpenOffset();
		return open == 0 ? (mMenuShowing ? 1f : 0f) : mAbove.getTranslationX() / open;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (mMenuShowing) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		slideTo(true, animate);
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		slideTo(false, animate);
	}

	/** Changes the state at once and fires the listener; the content then slides into place. */
	private void slideTo(final boolean open, boolean animate) {
		boolean changed = open != mMenuShowing;
		mMenuShowing = open;
		if (open) {
			mBehind.setVisibility(View.VISIBLE);
		}
		mAbove.animate().cancel();
		Runnable end = new Runnable() {
			@Override
			public void run() {
				if (!mMenuShowing) {
					mBehind.setVisibility(View.INVISIBLE);
				}
			}
		};
		float target = open ? getOpenOffset() : 0f;
		if (animate && getWidth() > 0) {
			mAbove.animate().translationX(target).setDuration(250).withEndAction(end);
		} else {
			mAbove.setTranslationX(target);
			end.run();
		}
		if (changed && open && mOpenListener != null) {
			mOpenListener.onOpen();
		} else if (changed && !open && mCloseListener != null) {
			mCloseListener.onClose();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mAbove.setTranslationX(mMenuShowing ? getOpenOffset() : 0f);
	}

	/** Whether the gesture begun at mDownX has become a horizontal drag this menu should take. */
	private boolean isMenuDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (!mSlidingEnabled || Math.abs(dx) < mTouchSlop || Math.abs(dx) < Math.abs(dy)) {
			return false;
		}
		if (mMenuShowing) {
			return dx < 0;
		}
		if (dx < 0 || mTouchModeAbove == TOUCHMODE_NONE) {
			return false;
		}
		float margin = 48 * getResources().getDisplayMetrics().density;
		return mTouchModeAbove == TOUCHMODE_FULLSCREEN || mDownX <= margin;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			// while the menu shows, the uncovered strip of content belongs to the menu
			return mMenuShowing && mDownX >= mAbove.getTranslationX();
		case MotionEvent.ACTION_MOVE:
			mDragging = isMenuDrag(ev);
			return mDragging;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging) {
				mDragging = isMenuDrag(ev);
			}
			if (mDragging) {
				float base = mMenuShowing ? getOpenOffset() : 0f;
				float x = Math.min(getOpenOffset(), Math.max(0f, base + ev.getX() - mDownX));
				mBehind.setVisibility(View.VISIBLE);
				mAbove.setTranslationX(x);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				slideTo(ev.getX() > mDownX, true);
			} else if (mMenuShowing) {
				showContent(true);
			}
			mDragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			slideTo(mMenuShowing, true);
			mDragging = false;
			return true;
		}
		return true;
	}
}
