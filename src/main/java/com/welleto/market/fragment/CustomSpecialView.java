/*
 * Shows featured entries as a rotating banner: initSpecialPagerView stores the list and builds one
 * pager page per entry, plus a row of indicator dots, a title and an action button. Each page
 * loads its picture and opens its entry when tapped. Auto-scroll posts one delayed runnable that
 * moves the shared static index forward, wrapping to zero. The page-change listener then updates
 * the dots, title and button and posts the next advance. The button's current label picks its
 * action: open a list or detail screen, start or pause a download through DownloadManager, or
 * launch the installed app.
 */
package com.welleto.market.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.welleto.market.DetailActivity;
import com.welleto.market.NativeGiftActivity;
import com.welleto.market.SpecialListActivity;
import com.welleto.market.download.ArchiveMonitorApkDownload;
import com.welleto.market.download.ArchiveMonitorUtil;
import com.welleto.market.download.DownloadManager;
import com.welleto.market.gson.objects.SpecialAppRsp.SpecialAppInfor;
import com.welleto.market.util.CustomAppListView;
import com.welleto.market.util.Track;
import com.welleto.market.util.Utils;
import com.welleto.market.util.VolleyImageLoader;
import com.shenyingyong.market.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomSpecialView extends RelativeLayout {
    /**
     * Static, so one page position is shared by every instance; it is reset to 0 on detach and
     * when the first adapter is built.
     */
    private static int sIndex = 0;
    /**
     * Delay in milliseconds before each automatic page advance.
     */
    private static final int AUTO_SCROLL_TIMER = 5000;
    /**
     * Banner height in dp at the 320 dp reference width; adjustLayoutParams scales it to the
     * screen width.
     */
    private static final int HOTINFOR_SPECIAL_IMAGE_HEIGHT = 136;
    private LinearLayout mIndexLayout;
    private ViewPager mParentPager;
    private CustomAppListView mParentView;
    private SpecialAppPagerAdapter mAdapter;
    private ViewPager mPager;
    /**
     * Entries backing the pages, in page order; replaced by initSpecialPagerView and set to null
     * on detach.
     */
    private List<SpecialAppInfor> mSpecialList = new ArrayList<SpecialAppInfor>();
    private RelativeLayout.LayoutParams mLayoutParams, mPagerLayoutParams;
    private TextView mName;
    private TextView mBtn;
    /**
     * True while an advance is posted; visibility and scroll-idle callbacks check it so they do
     * not post a second timer.
     */
    private boolean mIsStarted = false;
    /**
     * Set in initSpecialPagerView; initBtnState uses it directly, so buttons are only initialised
     * after that call.
     */
    private DownloadManager mDm;
    private Activity mAttachedActivity;
    /**
     * One-shot flag, read and cleared by isFromNotification when a download starts.
     */
    private boolean mIsFromNotification;

    public CustomSpecialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomSpecialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpecialView(Context context) {
        super(context);
    }

    public void setAttachedActivity(Activity activity) {
        this.mAttachedActivity = activity;
    }

    public void setIsFromNotification(boolean fromNotification) {
        mIsFromNotification = fromNotification;
    }

    /**
     * Both parents are asked not to intercept touches so horizontal swipes reach the inner pager;
     * either may be null.
     */
    public void setParentView(ViewPager parentPager, CustomAppListView parentView) {
        mParentPager = parentPager;
        mParentView = parentView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // If these views are missing, initPager throws NullPointerException, which
        // initSpecialPagerView catches.
        mPager = (ViewPager) findViewById(R.id.banner_pager);
        mIndexLayout = (LinearLayout) findViewById(R.id.indicator_view);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the entry each page image holds as its tag and the adapter's page views, so the
        // detached banner holds no data references.
        if (mPager != null) {
            for (int i = 0; i < mPager.getChildCount(); i++) {
                ImageView img = (ImageView) mPager.getChildAt(i).findViewById(R.id.banner_image);
                img.setTag(null);
            }
            if (mAdapter != null) {
                mAdapter.clearViewList();
                mAdapter = null;
            }
        }
        // Resets the shared index for the next banner; the pending callback is removed before the
        // runnable is nulled, because removeCallbacks needs the same instance.
        sIndex = 0;
        clearCallback();
        mRunnable = null;
        if (mIndexLayout != null) {
            mIndexLayout.removeAllViews();
        }
        mIndexLayout = null;
        mLayoutParams = null;
        mPagerLayoutParams = null;
        mSpecialList = null;
        mParentView = null;
        mParentPager = null;
        mAttachedActivity = null;
        if (mPager != null) {
            mPager.removeAllViews();
            mPager = null;
        }
    }

    @Override
    protected void onVisibilityChanged(android.view.View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hiding this view or an ancestor stops the timer; showing it again restarts it only when
        // no advance is already posted.
        if (visibility != View.VISIBLE) {
            clearCallback();
        } else {
            if (!mIsStarted) {
                autoScroll();
            }
        }
    }

    private OnClickListener mListListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Page images carry their entry as tag, set in initPager.
            SpecialAppInfor mSpecial = (SpecialAppInfor) v.getTag();
            if (mSpecial != null) {
                entryDetailOrList(mSpecial);
            }
        }
    };

    private OnClickListener mBtnListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            SpecialAppInfor infor = (SpecialAppInfor) v.getTag();
            if (infor != null) {
                // Types 3 and 2 only navigate; any other type treats the button as a download
                // control.
                if (infor.getType() == 3) {
                    entryDetailOrList(infor);
                } else if (infor.getType() == 2) {
                    entryListDetails(infor);
                } else {
                    TextView btn = (TextView) v;
                    // The label is the state: cancel means a download is running, so the label
                    // reverts and the manager gets an action bundle for the task's notification id
                    // with process code 2. A label matching none of the three branches, such as
                    // the install label, does nothing here.
                    if (btn.getText().equals(getContext().getString(R.string.cancel))) {
                        // 下载中，改为暂停
                        btn.setText(R.string.download_install);
                        if (mDm != null && mDm.containsTask(infor.getUrl(), infor.getPackagename())) {
                            Bundle mBundle = new Bundle();
                            mBundle.putInt("task_id", mDm.getDownloadTaskByUrl(infor.getUrl())
                                    .getNotifyId());
                            mBundle.putInt("task_process", 2);
                            mDm.handleAction("com.welleto.action.download.process", mBundle);
                        }
                    } else if (btn.getText()
                            .equals(getContext().getString(R.string.download_install))) {
                        // The label changes only if the download started; downloadSpecialApp
                        // returns false for an empty URL or an app that cannot be upgraded.
                        if (downloadSpecialApp(infor)) {
                            btn.setText(R.string.cancel);
                        }
                    } else if (btn.getText().equals(getContext().getString(R.string.open_app))) {
                        // A null launch intent means the package is not launchable, so nothing
                        // starts.
                        Intent intent = Utils.getStartIntent(getContext(), infor.getPackagename());
                        if (intent != null) {
                            getContext().startActivity(intent);
                        }
                    }
                }
            }
        }
    };

    private void entryDetailOrList(SpecialAppInfor mSpecial) {
        // Type 1 opens the app detail screen with id, URL, minimum SDK and package; the extra "n"
        // set to "zt" tags where the visit came from.
        if (mSpecial.getType() == 1) {
            Intent it = new Intent(getContext(), DetailActivity.class);
            it.putExtra("id", mSpecial.getId());
            it.putExtra("url", mSpecial.getUrl());
            it.putExtra("min_sdk_version",
                    String.valueOf(mSpecial.getMinSDKVer()));
            it.putExtra("packagename", mSpecial.getPackagename());
            // Lets startActivity succeed even when the view's context is not an Activity.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.putExtra("n", "zt");
            getContext().startActivity(it);
        } else if (mSpecial.getType() == 3) {
            // Type 3 with no jump URL switches the enclosing pager to page 6; if that pager is
            // null, the gift screen opens with the empty URL.
            if (TextUtils.isEmpty(mSpecial.getJumpUrl()) && mParentPager != null) {
                mParentPager.setCurrentItem(6);
            } else {
                //此处进行跳转
                Intent intent = new Intent(getContext(), NativeGiftActivity.class);
                intent.putExtra("title", mSpecial.getSname());
                intent.putExtra("url", mSpecial.getJumpUrl());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        } else {
            entryListDetails(mSpecial);
        }
    }

    /**
     * Opens the topic list by topic id (getSid), not by app id.
     */
    private void entryListDetails(SpecialAppInfor mSpecial) {
        Intent it = new Intent(getContext(), SpecialListActivity.class);
        it.putExtra("id", mSpecial.getSid());
        it.putExtra("sname", mSpecial.getSname());
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(it);
    }

    private void addIndexView() {
        // One dot per entry, with the dot at sIndex selected; the catch keeps a failed drawable
        // load from aborting the row.
        mIndexLayout.removeAllViews();
        for (int i = 0; i < mSpecialList.size(); i++) {
            ImageView indexView = new ImageView(getContext());
            try {
                if (i == sIndex) {
                    indexView.setImageResource(R.drawable.wi_selected_small);
                } else {
                    indexView.setImageResource(R.drawable.wi_unselect_small);
                }
            } catch (Throwable e) {
            }
            mIndexLayout.addView(indexView, i);
        }
        mIndexLayout.setVisibility(View.VISIBLE);
    }

    /*
     * 更新选中下标
     */
    private void updateSelectIndex(int index) {
        // Assumes the indicator layout has one child per adapter page, which addIndexView ensures
        // when both come from the same list.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            ImageView image = (ImageView) mIndexLayout.getChildAt(i);
            if (i == index) {
                try {
                    image.setImageResource(R.drawable.wi_selected_small);
                } catch (Throwable e) {
                }
            } else {
                try {
                    image.setImageResource(R.drawable.wi_unselect_small);
                } catch (Throwable e) {
                }
            }
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every touch reaching the banner re-asks the parents not to intercept; a move also
        // cancels the posted advance so the page does not jump under the finger.
        disallowParentViewIntercept(true);
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            stopAutoScroll();
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        disallowParentViewIntercept(true);
        return super.onTouchEvent(event);
    }

    /**
     * Same effect as stopAutoScroll; auto-scroll resumes later from the idle-state listener or a
     * visibility change.
     */
    private void clearCallback() {
        mIsStarted = false;
        if (mPager != null) {
            mPager.removeCallbacks(mRunnable);
        }
    }

    private void disallowParentViewIntercept(boolean disallow) {
        if (mParentPager != null) {
            mParentPager.requestDisallowInterceptTouchEvent(disallow);
        }
        if (mParentView != null) {
            mParentView.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /**
     * Posts a single delayed advance; the runnable does not repost itself, but the page change it
     * causes fires onPageSelected, which posts the next one. Does nothing until initPager has
     * created the adapter.
     */
    public void autoScroll() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            mIsStarted = true;
            mPager.postDelayed(mRunnable, AUTO_SCROLL_TIMER);
        }
    }

    public void stopAutoScroll() {
        mIsStarted = false;
        if (mPager != null) {
            mPager.removeCallbacks(mRunnable);
        }
    }

    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            // Returns quietly if it runs after detach has nulled these fields.
            if (mAdapter == null || mPager == null || mSpecialList == null) {
                return;
            }
            mAdapter.notifyDataSetChanged();
            // Advances with wrap-around: with 3 pages, sIndex goes 0 to 1, 1 to 2, and 2 back to
            // 0.
            if (sIndex < mAdapter.getCount() - 1) {
                sIndex += 1;
            } else {
                sIndex = 0;
            }
            if (sIndex >= mAdapter.getCount()) {
                sIndex %= mAdapter.getCount();
            }
            mPager.setCurrentItem(sIndex, true);
            updateSelectIndex(sIndex);
            // Refreshes the button from the download state of the entry now shown.
            initBtnState(mBtn, mSpecialList.get(sIndex));
        }
    };

    public void initSpecialPagerView(int size, VolleyImageLoader mImageLoader,
            List<SpecialAppInfor> mSpecials) {
        mSpecialList = mSpecials;
        if (mParentPager != null) {
            mParentPager.requestDisallowInterceptTouchEvent(true);
        }
        mDm = DownloadManager.getInstance(getContext());
        // A null or empty list builds nothing and leaves any existing pages in place.
        if (mSpecials != null && mSpecials.size() > 0) {
            String[] imgs = new String[mSpecials.size()];
            for (int i = 0; i < imgs.length; i++) {
                imgs[i] = mSpecials.get(i).getPic();
            }
            try {
                // A NullPointerException during setup is only printed, so the banner may be left
                // partly built.
                initPager(mSpecials.size(), mImageLoader, imgs);
            } catch(NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * size must equal both the entry list size and imgs length; every page uses the same child
     * layout.
     */
    private void initPager(int size, VolleyImageLoader mImageLoader, String[] imgs) {
        // init banner
        int[] layouts = new int[size];
        for (int i = 0; i < layouts.length; i++) {
            layouts[i] = R.layout.list_viewpager_header_child;
        }
        Log.d("banner", "init banner adapter");
        // The layout size and the page listener are set only when no adapter exists yet; later
        // calls keep them but still build a new adapter.
        if (mAdapter == null) {
            sIndex = 0;
            adjustLayoutParams(HOTINFOR_SPECIAL_IMAGE_HEIGHT);
            mPager.setLayoutParams(mPagerLayoutParams);
            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {
                    // State 0 is the idle state: once a manual swipe settles, auto-scroll resumes.
                    if (state == 0 && !mIsStarted) {
                        autoScroll();
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    Log.d("banner", "data size" + mSpecialList.size() + " adapter count " + mAdapter.getCount());
                    // Wraps positions past the list, e.g. position 5 with 3 entries becomes 2.
                    if (position >= mSpecialList.size()) {
                        position = position % mSpecialList.size();
                    }
                    sIndex = position;
                    updateSelectIndex(position);
                    if (mSpecialList != null) {
                        if (mName != null) {
                            mName.setText(mSpecialList.get(position).getSname());
                        }
                        if (mBtn != null) {
                            mBtn.setTag(mSpecialList.get(position));
                            mBtn.setOnClickListener(mBtnListener);
                            // Types 2 and 3 show the view-detail label, type 1 reflects download
                            // or install state, and any other type keeps the previous label.
                            if (mSpecialList.get(position).getType() == 2) {
                                mBtn.setText(R.string.view_detail);
                            }else if (mSpecialList.get(position).getType() == 3){
                                mBtn.setText(R.string.view_detail);
                            }else if (mSpecialList.get(position).getType() == 1){
                                initBtnState(mBtn, mSpecialList.get(position));
                            }
                        }
                    }
                    // Restarting here gives every page a full five seconds, whether it was reached
                    // by swipe or by timer.
                    stopAutoScroll();
                    autoScroll();
                }

            });
            mPager.setPageMargin(0);
        }
        // Keeps the shared index in range when the new list is shorter, e.g. index 4 with 3
        // entries becomes 0.
        if (sIndex >= size) {
            sIndex = 0;
        }
        mAdapter = new SpecialAppPagerAdapter(mPager, getContext(), layouts);
        mPager.setAdapter(mAdapter);

        // For each page: a placeholder background, the scaled size, an asynchronous Volley load
        // that falls back to the placeholder on error, and the entry as tag for the click handler.
        for (int i = 0; i < size; i++) {
            ImageView img = (ImageView) mAdapter.getPageViewByIndex(i)
                    .findViewById(R.id.banner_image);
            img.setBackgroundResource(R.drawable.special_default);
            img.setLayoutParams(mLayoutParams);
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            ImageLoader.ImageListener listener = VolleyImageLoader.getImageListener(img,
                    R.drawable.special_default, R.drawable.special_default);
            mImageLoader.get(imgs[i], listener);
            img.setTag(mSpecialList.get(i));
            img.setOnClickListener(mListListener);
        }
        // The bottom bar shows the name and button of the entry at sIndex.
        findViewById(R.id.special_bottom).setVisibility(View.VISIBLE);
        mName = (TextView) findViewById(R.id.special_name);
        mName.setText(mSpecialList.get(sIndex).getSname());
        mBtn = (TextView) findViewById(R.id.apk_process_btn);
        mBtn.setTag(mSpecialList.get(sIndex));
        mBtn.setOnClickListener(mBtnListener);
        if (mSpecialList.get(sIndex).getType() == 2) {
            mBtn.setText(R.string.view_detail);
        }else if (mSpecialList.get(sIndex).getType() == 3){
            mBtn.setText(R.string.view_detail);
        }else if (mSpecialList.get(sIndex).getType() == 1){
            initBtnState(mBtn, mSpecialList.get(sIndex));
        }
        addIndexView();
        // Moves to the shared index when the new adapter starts on a different page.
        if (mPager.getCurrentItem() != sIndex) {
            mPager.setCurrentItem(sIndex);
        }
        // A single entry never auto-scrolls.
        if (size > 1) {
            if (!mIsStarted) {
                autoScroll();
            }
        }
    }
    /**
     * Example: density 2 and width 1080 px give a reference width of 640 and a design height of
     * 272, scaled to 1080 / 640 * 272 = 459 px. At widths up to 640 px the height stays 272.
     */
    private void adjustLayoutParams(int heightDp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        int designGuidWidth = (int) (320 * density);
        int designHeight = (int) (heightDp * density);
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        int height = designHeight;
        if (width > designGuidWidth) {
            // 按宽度进行缩放
            height = (int) ((float) width / (float) designGuidWidth * designHeight);
        }
        // Page images and the pager get the same size, so each image fills its page.
        mLayoutParams = new RelativeLayout.LayoutParams(width, height);
        mPagerLayoutParams = new RelativeLayout.LayoutParams(width, height);
    }

    private boolean downloadSpecialApp(SpecialAppInfor appInfor) {
        // Downloads only when Utils.isCanUpgrade allows it; otherwise the home page, if attached,
        // is asked to start the installed app, and false keeps the label unchanged.
        if (Utils.isCanUpgrade(getContext(), appInfor.getPackagename(),
                appInfor.getVersionCode())) {
            if (TextUtils.isEmpty(appInfor.getUrl())) {
                Toast.makeText(getContext(),
                        getContext().getString(R.string.invalid_data), Toast.LENGTH_SHORT).show();
                return false;
            }
            // Combined id from the source tag "zt", the app id and the topic id.
            String cmbID = Utils.getCombID("zt",
                    appInfor.getId(), appInfor.getSid());
            DownloadManager.getInstance(getContext())
                    .containsTask(appInfor.getUrl(), appInfor.getPackagename());
            String path = Uri.decode(ArchiveMonitorUtil.getDownloadPath()
                    + File.separator
                    + Uri.decode(Uri.parse(appInfor.getUrl()).getLastPathSegment()));
            File file = new File(path);
            file.exists();
            // Reading the flag clears it, so only the first download after
            // setIsFromNotification(true) is tracked as coming from a notification.
            Track.EnterPath enterPath = isFromNotification() ? Track.EnterPath.NOTIFICATION : Track.EnterPath.NORMAL;
            boolean success = DownloadManager.getInstance(getContext()).startDownload(
                    getContext(), appInfor.getUrl(),
                    appInfor.getIcon(), appInfor.getName(), appInfor.getPackagename(), cmbID,
                    enterPath);
            return success;
        } else {
            if (mAttachedActivity != null && mAttachedActivity instanceof FragmentHomePage) {
                ((FragmentHomePage) mAttachedActivity).executeStartAppAction(appInfor.getPackagename());
            }
            return false;
        }
    }

    /**
     * Returns the flag and clears it in the same call.
     */
    protected boolean isFromNotification() {
        boolean isFromNotify = mIsFromNotification;
        mIsFromNotification = false;
        return isFromNotify;
    }

    /**
     * For an existing task, status 1 shows cancel, status 3 shows install, and other statuses
     * leave the label. With no task, types 2 and 3 show view detail, and other types show download
     * or open depending on whether the package has a launch intent. Nothing changes when no
     * activity is attached.
     */
    private void initBtnState(TextView btn, SpecialAppInfor infor) {
        boolean isDmExist = mDm.containsTask(infor.getUrl(), infor.getPackagename());
        if (isDmExist) {
            ArchiveMonitorApkDownload task = mDm.getDownloadTaskByUrl(infor.getUrl());
            if (task.getStatus() == 1) {
                btn.setText(R.string.cancel);
            } else if (task.getStatus() == 3) {
                btn.setText(R.string.dm_install);
            }
        } else {
            if (mAttachedActivity != null) {
                Intent intent = Utils.getStartIntent(getContext(), infor.getPackagename());
                if (infor.getType()==2||infor.getType()==3) {
                    btn.setText(R.string.view_detail);
                } else if (intent == null) {
                    btn.setText(R.string.download_install);
                } else {
                    btn.setText(R.string.open_app);
                }
            }
        }
    }

    private void updateButtonStatus(TextView btn, int strId, int drawableId, int bgId, int color) {
    }
}
