/*
 * Shows one recommended app as a row with an icon, name, size or category label, and an action
 * button that can open, install, download or cancel. onFinishInflate looks up the child views, and
 * init then binds the data, loads the icon and registers a receiver for download-status
 * broadcasts. refreshStatus chooses the button state from the install and download state. The
 * receiver and updateProgress keep the progress bar and rate text current, and
 * onDetachedFromWindow unregisters the receiver. Whether mSize is visible doubles as the state
 * onClick reads: visible means no download is shown as running.
 */
package com.welleto.market.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.volley.toolbox.ImageLoader;
import com.welleto.market.download.ArchiveMonitorApkDownload;
import com.welleto.market.download.ArchiveMonitorUtil;
import com.welleto.market.download.DownloadManager;
import com.welleto.market.util.AppInfo;
import com.welleto.market.util.CommonDataStructures;
import com.welleto.market.util.SlientInstallManager;
import com.welleto.market.util.Utils;
import com.welleto.market.util.VolleyImageLoader;
import com.cyledor.android.stats.CocoData;
import com.shenyingyong.market.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class RecommendAppItemView extends RelativeLayout
        implements ViewSwitcher.ViewFactory, View.OnClickListener {

    private ImageSwitcher mIcon;

    private ImageView mCorner;

    private TextView mName;

    private TextView mSize;

    private TextView mInstallBtn;

    /**
     * Set only by init, since the constructors do not keep their context. Until init runs,
     * refreshStatus returns early.
     */
    private Context mContext;

    private ProgressBar mProgressBar;

    private TextView mRate;

    private View mProgressLayout;

    /**
     * Null until init. refreshStatus, the receiver and onClick all return early while it is null.
     */
    private CommonDataStructures.CommonListStruct mData;

    /**
     * Makes sure unregisterReceiver runs only for a registration made by init, and at most once
     * per registration.
     */
    private boolean mReceiverRegistered;

    public RecommendAppItemView(Context context) {
        super(context);
    }

    public RecommendAppItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecommendAppItemView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The views come from the inflated layout, so init must not be called before inflation
        // finishes.
        mIcon = (ImageSwitcher) findViewById(R.id.image);
        mIcon.setFactory(this);
        mIcon.setInAnimation(this.getContext(),
                R.anim.appear);
        mIcon.setOutAnimation(this.getContext(),
                R.anim.disappear);
        mCorner = (ImageView) findViewById(R.id.corner_icon);
        mName = (TextView) findViewById(R.id.apk_name);
        mSize = (TextView) findViewById(R.id.apk_size);
        mInstallBtn = (TextView) findViewById(R.id.apk_process_btn);
        mInstallBtn.setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.app_download_progress);
        mRate = (TextView) findViewById(R.id.download_metric);
        mProgressLayout = findViewById(R.id.progress_layout);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only a receiver that init registered and that is still registered is removed here.
        if (mReceiverRegistered && mContext != null && mUpdateReceiver != null) {
            mContext.unregisterReceiver(mUpdateReceiver);
            mReceiverRegistered = false;
        }
    }

    /**
     * Each call registers mUpdateReceiver on the given context and sets the flag that
     * onDetachedFromWindow checks.
     */
    public void init(Context context, CommonDataStructures.CommonListStruct data) {
        mContext = context;
        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction("com.welleto.action.update.dlstatus");
        mContext.registerReceiver(mUpdateReceiver, updateFilter);
        mReceiverRegistered = true;

        mData = data;
        mName.setText(data.mName);
        if (!mData.isOfficial) {
            // For non-official apps, the name's compound drawables set by the layout are removed.
            mName.setCompoundDrawables(null, null, null, null);
        }
        if (TextUtils.isEmpty(data.mCategoryName)) {
            mSize.setText(data.mSize);
        } else {
            // For example, category "Games" and size "12M" are shown as "Games·12M".
            mSize.setText(data.mCategoryName + "·" + data.mSize);
        }
        ImageLoader.ImageListener listener = VolleyImageLoader.getImageSwitcherListener(mIcon,
                R.drawable.icon_default, R.drawable.icon_default);
        mIcon.setTag(Utils.encodeUrl(data.mIconLink));

        VolleyImageLoader.getVolleyImageLoader(context).get(data.mIconLink, listener);

        Utils.updateCorner(mCorner, mData.mCorner);

        // Puts the button and progress area into the state that matches the app's current install
        // and download state.
        refreshStatus();
    }

    /**
     * The checks run in priority order: installing, already installed, downloaded and ready to
     * install, then download task present. If none matches, the button keeps whatever state it had
     * before.
     */
    public void refreshStatus() {
        if (mData == null || mContext == null) {
            return;
        }
        // The listener is restored on every refresh because the installing branch removes it.
        mInstallBtn.setOnClickListener(this);

        ArchiveMonitorApkDownload download = DownloadManager.getInstance(mContext)
                .getDownloadTaskByUrl(mData.mAppLink);
        if (download != null && SlientInstallManager.getInstance().isInstalling(download.getPath())) {
            setDownloadButtonStatus(mInstallBtn, R.drawable.ic_install_white, R.string.installing,
                    R.drawable.btn_open);
            // While installation runs, taps on the button are ignored completely.
            mInstallBtn.setOnClickListener(null);
        } else if (Utils.getStartIntent(mContext, mData.mPackageName) != null) {
            setDownloadButtonStatus(mInstallBtn, R.drawable.ic_install_white, R.string.open_app,
                    R.drawable.btn_open);
            // Hiding the progress area and showing mSize makes onClick treat the row as idle.
            mProgressLayout.setVisibility(View.INVISIBLE);
            mSize.setVisibility(View.VISIBLE);
        } else if (Utils.isCanInstall(mContext, mData.mAppLink, mData.mPackageName)) {
            setDownloadButtonStatus(mInstallBtn, R.drawable.ic_install_white, R.string.install,
                    R.drawable.btn_install);
            mProgressLayout.setVisibility(View.INVISIBLE);
            mSize.setVisibility(View.VISIBLE);
        } else if (DownloadManager.getInstance(mContext).containsTask(mData.mAppLink,
                mData.mPackageName)) {
            setDownloadButtonStatus(mInstallBtn, R.drawable.ic_pause, R.string.cancel,
                    R.drawable.btn_downloading);
            mProgressLayout.setVisibility(View.VISIBLE);
            // Hiding mSize marks the row as downloading, so the next tap cancels the task.
            mSize.setVisibility(View.INVISIBLE);
            updateProgress();
        }
    }

    private void setDownloadButtonStatus(TextView v, int drawRes, int textRes, int bgRes) {
        Drawable drawable = mContext.getResources().getDrawable(drawRes);
        // setCompoundDrawables uses the drawable's bounds as they are, so the bounds must be set
        // or the icon would not be drawn at its intrinsic size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        v.setCompoundDrawables(drawable, null, null, null);
        v.setText(textRes);
        v.setTextColor(0xffffffff);
        v.setBackgroundResource(bgRes);
        int paddingWidth = (int) mContext.getResources().getDimension(R.dimen.download_btn_width_padding);
        int paddingHeight = (int) mContext.getResources().getDimension(R.dimen.download_btn_height_padding);
        // The padding is applied after setBackgroundResource, because changing the background can
        // replace the view's padding with the background drawable's own padding.
        v.setPadding(paddingWidth, paddingHeight, paddingWidth, paddingHeight);
    }

    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (mData == null) {
                return;
            }

            // When extras are missing, the id defaults to -1 and the status defaults to 3
            // (finished).
            int appId = intent.getIntExtra("id", -1);
            String packageName = intent.getStringExtra("packagename");
            int status = intent.getIntExtra("status", 3);

            // A broadcast belongs to this row if either the app id or the package name matches.
            // The row's package name must be non-null for the equals call.
            if (!(mData.mId == appId || mData.mPackageName.equals(packageName))) {
                return;
            }

            // download status codes: 7 running, 4 paused, 3 finished, 0 stopped
            if (status == 7) {
                // A running download reads its progress straight from the task and does not
                // overwrite mData.mStatus.
                updateProgress();
            } else {
                // The stored status lets updateProgress show the paused text even when the task
                // itself reports another status.
                mData.mStatus = status;
                if (status == 4) {
                    mRate.setText(R.string.download_pause);
                } else if (status == 3) {
                    mInstallBtn.setText(R.string.dm_install);
                    mInstallBtn.setBackgroundResource(R.drawable.gift_selector_get);
                    mProgressLayout.setVisibility(View.INVISIBLE);
                    mSize.setVisibility(View.VISIBLE);
                } else if (status == 0) {
                    mInstallBtn.setText(R.string.download_install);
                    mInstallBtn.setBackgroundResource(R.drawable.gift_selector_install);
                    mProgressLayout.setVisibility(View.INVISIBLE);
                    mSize.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Looks up the task by the app link and does nothing if there is none. Otherwise it sets the
     * percentage and either the rate or the pause text.
     */
    private void updateProgress() {
        ArchiveMonitorApkDownload task = DownloadManager.getInstance(mContext)
                .getDownloadTaskByUrl(mData.mAppLink);
        if (task == null) {
            return;
        }

        if (task.getTotalSize() == 0) {
            // A total size of zero would cause a division by zero, so the bar is set to 0 instead.
            mProgressBar.setProgress(0);
        } else {
            // The multiplication is done in long to avoid overflow. For example, 5,242,880 of
            // 10,485,760 bytes gives 524,288,000 / 10,485,760 = 50.
            int prog = (int) (task.getDownloadedSize() * 100L / task.getTotalSize());
            // A percentage outside 0 to 100 leaves the bar at its last value.
            if (prog > 100 || prog < 0) {
                // do nothing
            } else {
                mProgressBar.setProgress(prog);
            }
        }
        // status 4 means paused
        if (task.getStatus() == 4
                || mData.mStatus == 4) {
            mRate.setText(R.string.download_pause);
        } else {
            if (!TextUtils.isEmpty(task.getRate())) {
                mRate.setText(task.getRate());
            } else {
                // When the task reports no rate yet, "0K/s" is shown.
                mRate.setText("0K/s");
            }
        }
    }

    @Override
    public View makeView() {
        ImageView i = new ImageView(this.getContext());
        i.setBackgroundColor(0x0000);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(this.getContext()
                .getResources().getDimensionPixelSize(R.dimen.listview_icon_size),
                this.getContext().getResources().getDimensionPixelSize(R.dimen.listview_icon_size)));
        return i;
    }

    @Override
    public void onClick(View v) {
        if (mData == null) {
            return;
        }

        ArchiveMonitorApkDownload download = DownloadManager.getInstance(mContext)
                .getDownloadTaskByUrl(mData.mAppLink);
        if (download != null && SlientInstallManager.getInstance().isInstalling(download.getPath())) {
            return;
        }

        if (mSize.getVisibility() == View.VISIBLE) {
            Intent intent = Utils.getStartIntent(mContext, mData.mPackageName);
            if (intent != null) {
                mContext.startActivity(intent);
            } else {

                if (Utils.isCanInstall(mContext, mData.mAppLink, mData.mPackageName)) {
                    // The APK path is the download directory joined with the decoded last path
                    // segment of the app link, so it must match the name the file was downloaded
                    // under.
                    ArchiveMonitorUtil.showInstallActivity(mContext, Uri.decode(
                            ArchiveMonitorUtil.getDownloadPath() + File.separator
                                    + Uri.decode(Uri.parse(mData.mAppLink).getLastPathSegment())),
                            false);
                } else {
                    AppInfo infor = new AppInfo();
                    infor.setIcon(mData.mIconLink);
                    infor.setName(mData.mName);
                    infor.setPackageName(mData.mPackageName);
                    infor.setUrl(mData.mAppLink);
                    infor.setId(mData.mId);

                    MobclickAgent.onEvent(mContext, "download_recommend", "download_recommend");
                    CocoData.onEvent(mContext, "download_recommend");

                    // Builds a download request from the row data with source tag "tj". The UI
                    // switches to the progress layout only if the download actually started.
                    boolean ret = Utils.executeDownload(mContext, infor, "tj", false);
                    if (ret) {
                        mInstallBtn.setText(R.string.cancel);
                        mInstallBtn
                                .setBackgroundResource(R.drawable.gift_selector_disable);
                        mProgressBar.setProgress(0);
                        mRate.setText("0K/s");
                        mProgressLayout.setVisibility(View.VISIBLE);
                        mSize.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else if (download != null) {
            // This branch runs only when mSize is hidden and a task exists for the link. With no
            // task, the tap does nothing.
            Bundle bundle = new Bundle();
            // The notify id of the URL's task picks the download to cancel.
            bundle.putInt("task_id", download.getNotifyId());
            // process code 2 cancels the running download
            bundle.putInt("task_process", 2);
            DownloadManager.getInstance(mContext)
                    .handleAction("com.welleto.action.download.process", bundle);
        }
    }
}
