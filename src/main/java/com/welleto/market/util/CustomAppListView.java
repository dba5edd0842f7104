/*
 * Extends ListView with a pull-down refresh header and a load-more footer, both driven by the one
 * state field mRefreshState. During a touch gesture, onTouchEvent tracks the downward drag, pads
 * or lays out the refresh header, and flips its arrow and label at a threshold. On release it
 * either starts a refresh or slides the header away through resetHeader. onScroll arms loading
 * more when the footer becomes the last visible row, and onScrollStateChanged starts that load
 * once scrolling goes idle. Both paths post a delayed runnable that calls RefreshListView, which
 * hands LOADING_LATEST_INFO or LOADING_MORE_INFO to the OnRefreshListener; the caller must then
 * call onRefreshComplete with the same value to leave REFRESHING so new loads can start.
 */
package com.welleto.market.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welleto.market.fragment.CustomSpecialView;
import com.shenyingyong.market.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CustomAppListView extends ListView implements
        AbsListView.OnScrollListener {
    // ***************************** Static Fields **********************************************
    private static final String TAG = "CustomAppListView";

    /**
     * Values passed to OnRefreshListener.onRefresh and expected back in onRefreshComplete: 0 comes
     * from a header pull and 1 from the footer.
     */
    public static final int LOADING_LATEST_INFO = 0;
    public static final int LOADING_MORE_INFO = 1;

    /**
     * refresh header view's state.
     */
    private static final int PULL_TO_REFRESH = 1;
    /**
     * The states are ordered so that "<= RELEASE_TO_REFRESH" means the header is being pulled.
     * REFRESHING blocks new pulls and load-more, and SCROLL_RESET blocks drag handling while
     * resetHeader slides the header away.
     */
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;
    private static final int SCROLL_RESET = 4;
    /**
     * Read as dp when computing mHeaderViewHeight (60 at density 2.0 gives 120 px), but used as
     * raw pixels by the measureView fallback.
     */
    private final static int DEFAULT_HEADER_HEIGHT = 60;
    /**
     * Milliseconds between the release or idle scroll that triggers a load and the
     * OnRefreshListener call.
     */
    private final static int DEFAULT_DELAY_TIMER = 1500;

    /**
     * tan(67.5°), about 2.414; onInterceptTouchEvent compares a release's vertical/horizontal
     * travel ratio against it to catch gestures more than 22.5° away from vertical.
     */
    private final static double CRITICAL_RATE_VALUE = Math.tan(Math.toRadians(67.5));

    // ***************************** Instance Fields *********************************************

    private boolean mIsChanged = false;
    /**
     * Set true unconditionally in init, so the pull check in ACTION_MOVE rests on its other
     * conditions.
     */
    private boolean mHaveRefreshHeaderView = false;
    /**
     * While true, both touch methods return false without reaching ListView, so the list ignores
     * touches.
     */
    private boolean locked;
    /**
     * Last state reported to onScrollStateChanged; ACTION_MOVE only animates the header while this
     * is SCROLL_STATE_TOUCH_SCROLL.
     */
    private int mCurrentScrollState;

    // *********************************** Refresh Header ********************************************
    private Handler mLatestHandler = new Handler();
    /**
     * Pull threshold in pixels, compared against the header's getTop()+getBottom() and subtracted
     * from the drag before padding grows.
     */
    private int mHeaderViewHeight;
    /**
     * Shared by header and footer: showLoadMoreContent and scrollToRefreshPosition both set
     * REFRESHING, so neither kind of load can start while the other is running.
     */
    private int mRefreshState;
    private RelativeLayout mRefreshHeaderView;
    private RotateAnimation mFlipAnimation;
    private RotateAnimation mReverseFlipAnimation;

    private TextView mRefreshText;
    private ImageView mRefreshImage;
    private ProgressBar mRefreshProgress;
    private TextView mUpdatedText;

    // ************************************* Footer View *********************************************
    private LayoutInflater mInflater = null;
    /**
     * Shows a text and a progress bar while more data loads, stays GONE otherwise, and is
     * clickable only after enableFooterViewClick.
     */
    private RelativeLayout mFooterView = null;
    /**
     * The second header is added after the refresh header, so the refresh header sits at position
     * 0 and this one at position 1; this is why several checks accept a first visible position of
     * 0 or 1.
     */
    private View mHeaderView = null;
    private TextView mMore = null;
    private ProgressBar mMoreProgress = null;
    /**
     * Last position that armed load-more; -1 means none, so reaching the same bottom again does
     * not re-arm it.
     */
    private int mSavedLastVisibleIndex = -1;
    private Handler mMoreHandler = new Handler();

    /**
     * The caller's scroll listener; this view registers itself as the real listener and forwards
     * each callback here.
     */
    private OnScrollListener mOnScrollListener = null;
    private OnRefreshListener mRefreshListener = null;

    /**
     * Armed by onScroll when the footer comes into view and consumed when scrolling goes idle;
     * cleared only in onRefreshComplete's footer branch.
     */
    private boolean needLoadMore = false;
    private boolean isError = false;
    /**
     * When true, ACTION_MOVE never starts or extends a pull.
     */
    private boolean mDisallowPullRefresh = false;
    /**
     * Once set by removeRefreshHeaderView, resetHeader does nothing.
     */
    private boolean mIsRefreshHeaderRemoved = false;
    private ReloadMoreListener mReloadMoreListener = new ReloadMoreListener();
    /**
     * Y of the gesture's down event; it is not updated on moves, so y - mLastMotionY is the total
     * downward drag since the finger went down.
     */
    private int mLastMotionY;
    private int mDownPosY;

    // ***************************** Runnable Fields **********************************************

    private final Runnable mLoadMore = new Runnable() {
        @Override
        public void run() {
            // Runs DEFAULT_DELAY_TIMER ms after load-more starts, either from the idle scroll
            // state or from a footer tap.
            RefreshListView(LOADING_MORE_INFO);
        }
    };

    /**
     * Posted on ACTION_UP after a release past the threshold.
     */
    private final Runnable mLoadLatest = new Runnable() {
        @Override
        public void run() {
            RefreshListView(LOADING_LATEST_INFO);
        }
    };

    /**
     * True until the first drag step of a gesture applies header padding, and set true again on
     * ACTION_UP; applyHeaderPadding lays the header out directly only on that first step.
     */
    private boolean mIsFirst = true;
    /**
     * Down position saved by onInterceptTouchEvent to measure the release's horizontal and
     * vertical travel.
     */
    private int mDownPosX = 0;

    // ***************************** Constructors ************************************************
    public CustomAppListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // init must finish before any touch or scroll callback, because the handlers use the
        // header and footer views it creates.
        init(context, attrs);
    }

    public void disallowPullRefresh(boolean disallow) {
        mDisallowPullRefresh = disallow;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && getAdapter() != null) {
        } else {

        }
        mCurrentScrollState = scrollState;
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
        // When scrolling settles with load-more armed and no load running, the footer's loading
        // row is shown and the next page is requested after DEFAULT_DELAY_TIMER ms.
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            if (!needLoadMore || mRefreshState == REFRESHING) {
            } else {
                PBLog.i(TAG, "load more : " + needLoadMore + ", isError : " + isError);
                showLoadMoreContent();
                mRefreshState = REFRESHING;
                mMoreHandler.postDelayed(mLoadMore, DEFAULT_DELAY_TIMER);
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Load-more is armed only when all of these hold: the last visible row is the last adapter
        // row (the footer, since headers and footers count in totalItemCount); that row is a new
        // bottom; nothing is loading; the rows do not all fit on screen; and the list has scrolled
        // past positions 0 and 1. Example: 25 rows, last visible 24, saved index -1, so it is
        // armed and 24 is saved.
        if ( visibleItemCount > 0) {
            if (getLastVisiblePosition() == totalItemCount - 1) {
                if (getLastVisiblePosition() != mSavedLastVisibleIndex && mRefreshState != REFRESHING) {
                    if(visibleItemCount != totalItemCount && getLastVisiblePosition() > 1){
                        mSavedLastVisibleIndex = getLastVisiblePosition();
                        needLoadMore = true;
                    }
                }
            }
        }
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Keeps the caller's listener instead of replacing this view, which init registered
        // through super.setOnScrollListener; replacing it would stop load-more detection.
        mOnScrollListener = l;
    }
    /**
     * The listener receives onRefresh with LOADING_LATEST_INFO or LOADING_MORE_INFO.
     */
    public void SetOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void scrollToTop() {
        if (!isStackFromBottom()) {
            setStackFromBottom(true);
        }
        setStackFromBottom(false);
        // Also clears the saved last-visible index through onRefreshError, which shows the offline
        // toast when there is no network.
        onRefreshError();
    }
    // ***************************** Public Methods **********************************************

    public void RefreshListView(int which) {
        // Removes both pending load runnables before calling the listener, so a delayed runnable
        // still queued cannot send a second request after this one.
        if (mLatestHandler != null) {
            mLatestHandler.removeCallbacks(mLoadLatest);
        }
        if (mMoreHandler != null) {
            mMoreHandler.removeCallbacks(mLoadMore);
        }
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh(which);
        }
        // Removes the footer's click listener so a load-more request cannot be repeated by
        // tapping; enableFooterViewClick restores it.
        if(which == LOADING_MORE_INFO){
            mFooterView.setOnClickListener(null);
        }
    }


    /**
     * Shows the footer's loading row and marks a load as running; the footer stays visible until
     * onRefreshComplete.
     */
    private void showLoadMoreContent() {
        setFooterDividersEnabled(true);
        mFooterView.setVisibility(View.VISIBLE);
        mMore.setVisibility(View.VISIBLE);
        mMoreProgress.setVisibility(View.VISIBLE);
        mRefreshState = REFRESHING;
    }

    public void onRefreshComplete(int which) {
        // A LOADING_LATEST_INFO completion slides the refresh header away and clears the saved
        // bottom index. Any other value, while a load runs, hides the footer and disarms
        // load-more. When nothing is REFRESHING, neither branch runs.
        if (mRefreshHeaderView != null && mRefreshState == REFRESHING
                && (which == LOADING_LATEST_INFO)) {
            PBLog.i(TAG, "onRefreshComplete");
            // Set before resetHeader, which on API 11 and above replaces it at once with
            // SCROLL_RESET until the header is hidden.
            mRefreshState = PULL_TO_REFRESH;
            resetHeader();
            resetLastVisibleIndex();

            if (mRefreshHeaderView != null && mRefreshHeaderView.getBottom() > 0) {
            }
        } else if (mFooterView != null && mRefreshState == REFRESHING) {
            mRefreshState = PULL_TO_REFRESH;
            mMore.setVisibility(View.GONE);
            mMoreProgress.setVisibility(View.GONE);
            setFooterDividersEnabled(false);
            mFooterView.setVisibility(View.GONE);
            needLoadMore = false;
        }
    }

    public void onRefreshError() {
        PBLog.i(TAG, "onRefreshError : " + isError);
        // The toast appears only when Utils reports no connection; mRefreshState is left
        // unchanged, so a footer tap can still retry through ReloadMoreListener.
        if(!Utils.isNetworkConnected(getContext())){
            Toast.makeText(getContext(), getContext().getString(R.string.offline_text), Toast.LENGTH_SHORT).show();
        }
        resetLastVisibleIndex();
        isError = true;
    }

    public void resetLastVisibleIndex() {
        // -1 never equals a real position, so onScroll can arm load-more again at the current
        // bottom.
        mSavedLastVisibleIndex = -1;
    }

    public void removeRefreshHeaderView() {
        // Removal is tried only when some header exists. Exceptions from removeHeaderView are
        // printed and swallowed, but mIsRefreshHeaderRemoved is already set by then.
        if (getHeaderViewsCount() > 0) {
            mIsRefreshHeaderRemoved = true;
            try {
                if (mRefreshHeaderView != null) {
                    removeHeaderView(mRefreshHeaderView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    // ***************************** Private Methods **********************************************
    private void init(Context context, AttributeSet attrs) {
        mRefreshState = PULL_TO_REFRESH;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        super.setOnScrollListener(this);

        // Get the footer view
        mFooterView = (RelativeLayout) mInflater.inflate(R.layout.list_footer_view, this, false);
        mMore = (TextView) mFooterView.findViewById(R.id.more_content);
        mMoreProgress = (ProgressBar) mFooterView.findViewById(R.id.more_process);

        // Setup the header view if needed.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListView);
        // The first attribute of the app's ListView styleable, default false, chooses between two
        // setups. When true, a visible second header is added: a plain layout, or a
        // CustomSpecialView when the view's tag is "viewpager_header". When false, a plain header
        // is added and hidden at once.
        boolean haveHeaderView = a.getBoolean(0, false);
        a.recycle();

        mHaveRefreshHeaderView = true;
        // Called before the second header is added, so the refresh header takes position 0.
        initRefreshHeaderView();
        String tag = (String) this.getTag();

        if (haveHeaderView) {
            if (TextUtils.isEmpty(tag)) {
                mHeaderView = (RelativeLayout) mInflater.inflate(R.layout.list_header_view_v3,
                        this, false);
            } else if (tag.equals("viewpager_header")) {
                mHeaderView = (CustomSpecialView) mInflater.inflate(
                        R.layout.list_viewpager_header, this, false);
            }
            addHeaderView(mHeaderView);
        } else {
            mHeaderView = (RelativeLayout) mInflater
                    .inflate(R.layout.list_header_view, this, false);
            addHeaderView(mHeaderView);
            hideHeaderView();
        }
        // The footer is added last and starts GONE; showLoadMoreContent makes it visible.
        addFooterView(mFooterView);
        setHeaderDividersEnabled(false);
        setFooterDividersEnabled(false);
        mFooterView.setVisibility(View.GONE);
        setDividerHeight(0);
    }

    public void hideHeaderView() {
        if (mHeaderView != null) {
            // 20 passed as a MeasureSpec has zero mode bits, so the header is measured in
            // UNSPECIFIED mode. Its measured height then becomes a negative top padding that pulls
            // it up, and GONE hides it.
            int h = 20;
            mHeaderView.measure(h, h);
            mHeaderView
                    .setPadding(0, mHeaderView.getMeasuredHeight() * -1, 0, 0);
            mHeaderView.setVisibility(View.GONE);
        }
    }

    public View getSpecialHeaderView(){
        return mHeaderView;
    }

    public View getSpecialFooterView(){
        return mFooterView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returns false without calling ListView while locked; otherwise ListView receives every
        // event after the header logic.
        boolean isTouched = false;
        if (!locked) {
            final int action = event.getAction();
            final int y = (int) event.getY();

            if (mRefreshHeaderView == null) {
                isTouched = super.onTouchEvent(event);
            } else {
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mLastMotionY = y;
                    break;

                case MotionEvent.ACTION_UP:
                    PBLog.i(TAG,
                            "ACTION_UP mRefreshState : " + mRefreshState
                                    + ", getFirstVisiblePosition : "
                                    + this.getFirstVisiblePosition());
                    // The header is re-checked against the threshold only if it is still shown
                    // while being pulled. Whichever state results decides below whether the
                    // release starts a refresh.
                    if (mRefreshHeaderView.getVisibility() == View.VISIBLE
                            && mRefreshState <= RELEASE_TO_REFRESH) {
                        // Example with a 120 px threshold: top -10 and bottom 140 sum to 130, so
                        // the release counts as past the threshold.
                        if (mRefreshHeaderView.getBottom() + mRefreshHeaderView.getTop() > mHeaderViewHeight) {
                            mRefreshState = RELEASE_TO_REFRESH;
                        } else {
                            mRefreshState = PULL_TO_REFRESH;
                        }
                    }
                    // Acts only while position 0 or 1 is first visible and no load runs. A release
                    // past the threshold shows the loading look through prepareForRefresh and
                    // requests the newest data 1500 ms later. A short pull just slides the header
                    // away.
                    if ((this.getFirstVisiblePosition() == 0 || this.getFirstVisiblePosition() == 1)
                            && mRefreshState != REFRESHING) {
                        if (mRefreshState == RELEASE_TO_REFRESH) {
                            prepareForRefresh();
                            mLatestHandler.postDelayed(mLoadLatest, DEFAULT_DELAY_TIMER);
                        } else if (mRefreshHeaderView.getVisibility() == View.VISIBLE
                                && mRefreshState == PULL_TO_REFRESH) {
                            PBLog.i(TAG, "ACTION_UP");
                            resetHeader();
                        }
                    }
                    // Restores the first-step layout path for the next gesture.
                    mIsFirst = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // A drag extends the pull only when pulling is allowed, the finger is below
                    // its down position, the top rows are showing, and the header is neither
                    // loading nor sliding away.
                    if (!mDisallowPullRefresh && mHaveRefreshHeaderView
                            && (y > mLastMotionY)
                            && this.getFirstVisiblePosition() <= 1 && mRefreshState != REFRESHING
                            && mRefreshState != SCROLL_RESET) {
                        if (mHaveRefreshHeaderView
                                && mCurrentScrollState == SCROLL_STATE_TOUCH_SCROLL
                                && mRefreshState != REFRESHING) {
                            if (this.getFirstVisiblePosition() == 1
                                    || this.getFirstVisiblePosition() == 0) {
                                // The first pulled step makes the header and its texts visible and
                                // appends the current time to the Update_at_time label.
                                if (mRefreshHeaderView.getVisibility() != View.VISIBLE) {
                                    mRefreshHeaderView.setVisibility(View.VISIBLE);
                                    mRefreshImage.setVisibility(View.VISIBLE);
                                    mRefreshText.setVisibility(View.VISIBLE);
                                    mUpdatedText.setVisibility(View.VISIBLE);
                                    mUpdatedText.setText(R.string.Update_at_time);
                                    mUpdatedText.append(updateTimeString());
                                }

                                // Change refresh hint text while moving
                                if (mRefreshHeaderView.getBottom() + mRefreshHeaderView.getTop() < mHeaderViewHeight
                                        && !mIsChanged) {
                                    mRefreshImage.clearAnimation();
                                    mRefreshImage.setImageResource(R.drawable.pulltorefresh_down_arrow);
                                    mRefreshProgress.setVisibility(View.GONE);
                                    mRefreshImage.startAnimation(mReverseFlipAnimation);
                                    mRefreshText.setText(R.string.pull_to_refresh_label);
                                    mRefreshState = PULL_TO_REFRESH;
                                    mIsChanged = true;
                                } else if (mIsChanged
                                        && mRefreshHeaderView.getBottom()
                                                + mRefreshHeaderView.getTop() > mHeaderViewHeight) {
                                    mIsChanged = false;
                                    mRefreshImage.clearAnimation();
                                    mRefreshImage.startAnimation(mFlipAnimation);
                                    mRefreshText.setText(R.string.release_to_refresh_label);
                                    mRefreshState = RELEASE_TO_REFRESH;
                                }
                            } else {
                                mRefreshImage.setVisibility(View.GONE);
                                resetHeader();
                            }
                        }
                        // Runs even when the scroll state is not touch-scroll, and passes the
                        // total downward drag since the down event.
                        applyHeaderPadding(y - mLastMotionY);
                        mIsFirst = false;
                    }
                    break;
                }

                isTouched = super.onTouchEvent(event);
            }
        }

        return isTouched;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        if (!locked) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // Recorded here because this method sees ACTION_DOWN even when a child row
                // consumes it and onTouchEvent never does.
                mLastMotionY = (int) ev.getY();
                mDownPosY = (int) ev.getY();
                mDownPosX = (int) ev.getX();
            }
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                float dex = Math.abs(mDownPosX - ev.getX());
                float dey = Math.abs(mDownPosY - ev.getY());
                // On release, a drag of more than 20 px on both axes with a vertical/horizontal
                // ratio below about 2.414 is claimed, so the touched child gets ACTION_CANCEL
                // instead of a click. Example: 30 across and 50 down gives 1.67, so it is claimed;
                // 25 across and 80 down gives 3.2, so ListView decides. Releases within 20 px on
                // both axes are never intercepted, so taps reach the rows.
                if (dex > 20 && dey > 20 && dey / dex < CRITICAL_RATE_VALUE) {
                    PBLog.i("xdebug", "mDownPosX : " + mDownPosX + ", mDownPosY : " + mDownPosY
                            + ", upx : " + (int) ev.getX() + ", upY : " + (int) ev.getY());
                    intercept = true;
                } else if (Math.abs(mDownPosX - (int) ev.getX()) > 20
                        || Math.abs(mDownPosY - (int) ev.getY()) > 20) {
                    intercept = super.onInterceptTouchEvent(ev);
                } else {
                    intercept = false;
                }
            } else {
                intercept = super.onInterceptTouchEvent(ev);
            }
        }
        return intercept;
    }

    /**
     * Formats the current time as year-month-day hour:minute in the default locale, for the
     * header's last-update line.
     */
    private String updateTimeString() {
        SimpleDateFormat simpledate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        String currentTime = new String(simpledate.format(new Date()));
        return currentTime;
    }



    /**
     * Only sets the flag; a pending load or header animation keeps running.
     */
    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }
    /**
     * Set on the footer by enableFooterViewClick. A tap requests load-more again only while
     * mRefreshState is still REFRESHING, for instance after onRefreshError, which leaves the state
     * unchanged.
     */
    private class ReloadMoreListener implements OnClickListener{

        @Override
        public void onClick(View v) {
            if (mRefreshState == REFRESHING) {
                showLoadMoreContent();
                mRefreshState = REFRESHING;
                mMoreHandler.postDelayed(mLoadMore, DEFAULT_DELAY_TIMER);
            }
        }
    }
    /**
     * Called from runnables posted to Handlers created with this view, so it runs on the thread
     * that constructed the view.
     */
    public interface OnRefreshListener {

        public void onRefresh(int which);

    }

    private void initRefreshHeaderView() {
        // Animation relative definition
        mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        // The two animations are opposite 180° turns about the arrow's centre, each lasting 250
        // ms; fillAfter keeps the final angle after each one ends.
        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(250);
        mFlipAnimation.setFillAfter(true);

        mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
        mReverseFlipAnimation.setDuration(250);
        mReverseFlipAnimation.setFillAfter(true);

        mRefreshHeaderView = (RelativeLayout) mInflater.inflate(R.layout.refresh_header, this,
                false);
        mRefreshText = (TextView) mRefreshHeaderView.findViewById(R.id.default_text);
        mRefreshImage = (ImageView) mRefreshHeaderView.findViewById(R.id.refresh_image);
        mRefreshProgress = (ProgressBar) mRefreshHeaderView.findViewById(R.id.refresh_process);
        mUpdatedText = (TextView) mRefreshHeaderView.findViewById(R.id.updated_text);
        mRefreshImage.setMinimumHeight(50);
        mRefreshState = PULL_TO_REFRESH;

        // Added before the second header so it is position 0; it starts GONE, and only ACTION_MOVE
        // makes it visible.
        addHeaderView(mRefreshHeaderView);
        measureView(mRefreshHeaderView);
        // 60 dp converted to pixels; at density 1.5 that is 90.
        mHeaderViewHeight = (int)(DEFAULT_HEADER_HEIGHT * getResources().getDisplayMetrics().density);
        mRefreshHeaderView.setVisibility(View.GONE);
   }

    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        // Without layout params, falls back to full width and a height of 60 raw pixels.
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    DEFAULT_HEADER_HEIGHT);
        }

        // Width uses a zero UNSPECIFIED parent spec. A positive height is measured exactly;
        // otherwise UNSPECIFIED lets the view report its natural height.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    private void applyHeaderPadding(int dy) {
        // Applies only while the header is being pulled. Past the threshold, the extra drag
        // divided by 5 becomes top padding: with a 120 px threshold, a 420 px drag gives 60 px,
        // while truncation leaves a 121 px drag at 0. Short of the threshold, only a gesture's
        // first step places the header directly, from dy/5 minus the threshold to dy/5; a 50 px
        // drag lays it from -110 to 10.
        if (mRefreshState <= RELEASE_TO_REFRESH) {
            int topPadding = (int) ((float) (dy - mHeaderViewHeight) / 5);
            if (topPadding > 0) {
                mRefreshHeaderView.setPadding(mRefreshHeaderView.getPaddingLeft(), topPadding,
                        mRefreshHeaderView.getPaddingRight(), mRefreshHeaderView.getPaddingBottom());
            } else if (mIsFirst) {
                PBLog.i(TAG, mIsFirst + ", dy : " + dy);
                mRefreshHeaderView.layout(0, (int) (dy / 5.0f - mHeaderViewHeight),
                        mRefreshHeaderView.getRight(),
                        (int) (dy / 5.0f));
                mRefreshHeaderView.requestLayout();
            }
        }
    }

    private void resetHeaderPadding() {
        // Removes the pulled padding and lays the header out from 0 to 90 raw pixels.
        mRefreshHeaderView.setPadding(mRefreshHeaderView.getPaddingLeft(), 0,
                mRefreshHeaderView.getPaddingRight(), mRefreshHeaderView.getPaddingBottom());
        mRefreshHeaderView.layout(0, 0, mRefreshHeaderView.getRight(), 90);
    }

    private void hideRefreshHeaderView() {
        // Returns the header to its initial hidden state: pull label, down arrow with no rotation,
        // no progress. The state goes back to PULL_TO_REFRESH so pulling works again.
        mRefreshState = PULL_TO_REFRESH;
        resetHeaderPadding();

        mRefreshText.setText(R.string.pull_to_refresh_label);
        mRefreshText.setVisibility(View.GONE);

        mUpdatedText.setText(R.string.Update_at_time);
        mUpdatedText.setVisibility(View.GONE);

        mRefreshImage.setImageResource(R.drawable.pulltorefresh_down_arrow);
        mRefreshImage.clearAnimation();
        mRefreshImage.setVisibility(View.GONE);

        mRefreshProgress.setVisibility(View.GONE);
        mRefreshHeaderView.setVisibility(View.GONE);
    }

    private void resetHeader() {
        // Does nothing after removeRefreshHeaderView. On API 11 and above, position 0 scrolls up
        // by the threshold over 300 ms while SCROLL_RESET blocks drag handling, and the header is
        // hidden 600 ms later. Older versions translate the whole list up by the header's bottom
        // over 300 ms and hide the header when that ends.
        if (!mIsRefreshHeaderRemoved && mRefreshHeaderView !=null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                postDelayed(new Runnable() {
                    public void run() {
                        hideRefreshHeaderView();
                    }
                }, 600);
                mRefreshState = SCROLL_RESET;

                PBLog.i(TAG, "Bottom : " + mRefreshHeaderView.getBottom() + ", top : "
                        + mRefreshHeaderView.getTop());
                smoothScrollToPositionFromTop(0, -mHeaderViewHeight, 300);
            } else {
                Animation a = new TranslateAnimation(0, 0, 0,
                        -mRefreshHeaderView.getBottom());
                a.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
                        android.R.anim.linear_interpolator));
                a.setDuration(300);
                a.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        hideRefreshHeaderView();
                        clearAnimation();
                    }
                });

                startAnimation(a);
            }
        }

    }

    /**
     * Switches the header to its loading look: no arrow, progress and Loading text visible,
     * padding reset, state REFRESHING.
     */
    private void scrollToRefreshPosition() {
        resetHeaderPadding();

        mRefreshImage.setVisibility(View.GONE);
        mRefreshImage.setImageDrawable(null);
        PBLog.i(TAG, "prepareForRefresh");
        mRefreshProgress.setVisibility(View.VISIBLE);
        mRefreshText.setText(R.string.Loading);
        mRefreshText.setVisibility(View.VISIBLE);
        mUpdatedText.setVisibility(View.VISIBLE);
        mRefreshState = REFRESHING;
    }

    public void prepareForRefresh() {
        // On API 11 and above, scrolls position 0's top to -(bottom - threshold), for example -80
        // for a bottom of 200 and a 120 px threshold, then shows the loading look 200 ms later.
        // Until then the state stays RELEASE_TO_REFRESH. Older versions switch at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            postDelayed(new Runnable() {
                public void run() {
                    scrollToRefreshPosition();
                }
            }, 200);

            smoothScrollToPositionFromTop(0,
                    -(mRefreshHeaderView.getBottom() - mHeaderViewHeight), 200);
        } else {
            scrollToRefreshPosition();
        }
    }

    /**
     * Lets a footer tap retry load-more through ReloadMoreListener; RefreshListView removes the
     * listener again when the load is requested.
     */
    public void enableFooterViewClick(){
        mFooterView.setOnClickListener(mReloadMoreListener);
    }
}
