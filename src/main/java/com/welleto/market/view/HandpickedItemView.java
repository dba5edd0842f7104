/*
 * Renders one recommended app (icon, name, category, size, download count and an official tag)
 * with a single action button whose look and tag follow the app's download or install state.
 * setData stores the AppInfo and calls refreshDownloadStatus, which builds a status code from the
 * download manager, the package manager and the download folder, restyles the button and writes an
 * action tag. A tap on the button runs nextAction for that tag and then refreshes the state; a tap
 * on the icon opens the detail screen. setData must run before refreshDownloadStatus or
 * refreshProcess, which both read mInfo.
 */
package com.welleto.market.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.welleto.market.CommonListActivity;
import com.welleto.market.DetailActivity;
import com.welleto.market.MarketApplication;
import com.welleto.market.download.ArchiveMonitorApkDownload;
import com.welleto.market.download.ArchiveMonitorUtil;
import com.welleto.market.download.DownloadManager;
import com.welleto.market.gson.objects.AppInfo;
import com.welleto.market.util.InstallHelper;
import com.welleto.market.util.PBLog;
import com.welleto.market.util.SlientInstallManager;
import com.welleto.market.util.Track;
import com.welleto.market.util.Utils;
import com.welleto.market.util.VolleyImageLoader;
import com.shenyingyong.market.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class HandpickedItemView extends RelativeLayout implements View.OnClickListener {
    private AppInfo mInfo;

    private TextView mOfficial;
    private TextView mFirst;
    private TextView mDownloadQuantity;
    private TextView mCategory;
    private TextView mDownloadBtn;
    private TextView mSize;
    private TextView mAppName;
    private ImageView mIcon;
    /**
     * The shared download manager is fetched with the application context when each item is
     * constructed.
     */
    private DownloadManager mDm = DownloadManager.getInstance(MarketApplication.S_CONTEXT);
    /**
     * getSizeString divides byte counts by KB, which holds 1,000,000, so its result is in
     * megabytes.
     */
    private long KB = 1000 * 1000;
    private long MB = 1000 * KB;

    public HandpickedItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        mFirst = (TextView) findViewById(R.id.tag_first);
        mOfficial = (TextView) findViewById(R.id.tag_official);

        mDownloadBtn = (TextView) findViewById(R.id.btn_download);
        mCategory = (TextView) findViewById(R.id.app_category);
        mDownloadQuantity = (TextView) findViewById(R.id.download_count);
        mSize = (TextView) findViewById(R.id.app_size);
        mAppName = (TextView) findViewById(R.id.app_name);
        mIcon = (ImageView) findViewById(R.id.app_icon);
        mDownloadQuantity = (TextView) findViewById(R.id.download_count);
        mDownloadBtn.setOnClickListener(this);
        mIcon.setOnClickListener(this);
    }

    public void setData(AppInfo appInfo) {
        mInfo = appInfo;
        mCategory.setText(appInfo.cname);
        mAppName.setText(appInfo.name);
        mSize.setText("");
        mSize.setText(getSizeString(appInfo.size));
        mDownloadQuantity.setText(getResources().getString(R.string.download_count, appInfo.num));
        mOfficial.setVisibility(appInfo.isOfficial ? VISIBLE : GONE);

        // The default icon shows while loading and on failure; the icon URL is passed through
        // Utils.encodeUrl first.
        ImageLoader.ImageListener listener = VolleyImageLoader.getImageListener(mIcon, R.drawable.icon_default, R.drawable.icon_default);
        VolleyImageLoader.getVolleyImageLoader(MarketApplication.S_CONTEXT).get(Utils.encodeUrl(appInfo.icon), listener);
        refreshDownloadStatus();
    }

    public void refreshDownloadStatus() {
        // Tasks are looked up by download URL here, while refreshProcess and the Cancel_ action
        // look them up by package name.
        ArchiveMonitorApkDownload task = mDm.getDownloadTaskByUrl(mInfo.downurl);
        int status = getDownloadStatus(task);
        switch (status) {
            case 4:
                // paused
                setDownloadButtonStatus(
                        R.drawable.btn_downloading,
                        R.drawable.ic_continue,
                        R.string.download_continue);
                // Progress is written after setDownloadButtonStatus, which sets the label text;
                // setProgress then replaces that label with the percentage.
                setProgress(task.getDownloadedSize(), task.getTotalSize());
                // nextAction reads this tag on the next tap; paused and downloading both map to
                // Cancel_.
                mDownloadBtn.setTag("Cancel_");
                break;
            case 1:
                // downloading
                setDownloadButtonStatus(
                        R.drawable.btn_downloading,
                        R.drawable.ic_pause,
                        R.string.cancel);
                setProgress(task.getDownloadedSize(), task.getTotalSize());
                mDownloadBtn.setTag("Cancel_");
                break;
            case 6:
                // installed, newer version available
                setDownloadButtonStatus(
                        R.drawable.btn_upgrade,
                        R.drawable.ic_update_white,
                        R.string.update_update);
                mDownloadBtn.setTag("Download_");
                break;
            case 5:
                // installed and up to date
                setDownloadButtonStatus(
                        R.drawable.btn_open,
                        R.drawable.ic_open_white,
                        R.string.download_open);
                mDownloadBtn.setTag("Open_");
                break;
            case 3:
                // downloaded, not installed
                setDownloadButtonStatus(
                        R.drawable.btn_install,
                        R.drawable.ic_install_white,
                        R.string.install);
                mDownloadBtn.setTag("Install_");
                break;
            case 10:
                // silent install in progress
                setDownloadButtonStatus(
                        R.drawable.btn_install,
                        R.drawable.ic_install_white,
                        R.string.installing);
                // A null tag makes nextAction do nothing, so taps are ignored while a silent
                // install runs.
                mDownloadBtn.setTag(null);
                break;
            default:
                // Status 0 and any task status without its own case land here; a task matching the
                // URL or package name is still shown as pending at 0%.
                if (isExistInTasks(mInfo.downurl, mInfo.packname)) {
                    mDownloadBtn.setTag("Cancel_");
                    setDownloadButtonStatus(
                            R.drawable.btn_downloading,
                            R.drawable.ic_pause,
                            R.string.download_install);
                    setProgress(0, 0);
                } else {
                    mDownloadBtn.setTag("Download_");
                    setDownloadButtonStatus(
                            R.drawable.btn_downloading,
                            R.drawable.ic_download_white,
                            R.string.download_install);
                }
                break;
        }
    }

    private boolean isDownloaded() {
        // The app counts as downloaded when ArchiveMonitorUtil recognises the expected local file
        // as an archive.
        String filename = getFileName();
        return ArchiveMonitorUtil.isArchiveFile(getContext(), filename);
    }

    private String getFileName() {
        // Builds the local path a download of downurl is stored under: the download directory plus
        // the URL's last path segment, percent-decoded.
        return Uri.decode(ArchiveMonitorUtil.getDownloadPath()
                + File.separator
                + Uri.decode(Uri.parse(mInfo.downurl).getLastPathSegment()));
    }

    /**
     * Checks run in order: an existing task wins, and a silent install of its file overrides its
     * own status with 10; without a task, an installed package yields 6 or 5; otherwise a file on
     * disk yields 3, else 0.
     */
    private int getDownloadStatus(ArchiveMonitorApkDownload task) {
        if (task != null) {
            if (SlientInstallManager.getInstance().isInstalling(task.getPath())) {
                return 10;
            } else {
                return task.getStatus();
            }
        } else if (isInstalled()) {
            if (isNeeUpdate()) {
                return 6;
            }
            return 5;
        } else {
            if (isDownloaded()) {
                return 3;
            }
            return 0;
        }
    }

    private boolean isNeeUpdate() {
        PackageInfo installedAppPkgInfo = null;
        boolean needUpdate = false;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so the catch
            // leaves needUpdate false. Example: installed versionCode 12 against offered 15 gives
            // true; 15 against 15 gives false.
            installedAppPkgInfo = getContext().getPackageManager().
                    getPackageInfo(mInfo.packname, 0);
            PBLog.d("installedAppPkgInfo:" + (installedAppPkgInfo==null?"":installedAppPkgInfo));
            if (installedAppPkgInfo != null) {
                if (installedAppPkgInfo.versionCode < mInfo.versionCode) {
                    needUpdate = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return needUpdate;
    }

    private boolean isInstalled() {
        PackageInfo installedAppPkgInfo = null;
        try {
            installedAppPkgInfo = getContext().getPackageManager().
                    getPackageInfo(mInfo.packname, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // An absent package makes getPackageInfo throw, leaving the variable null and the result
        // false.
        return installedAppPkgInfo != null ? true : false;
    }

    private void setDownloadButtonStatus(int bg, int drawable, int title) {
        Drawable dl = getResources().getDrawable(drawable);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // intrinsic size first or the icon would have empty bounds.
        dl.setBounds(0, 0, dl.getIntrinsicWidth(), dl.getIntrinsicHeight());
        ColorStateList text = getResources().getColorStateList(R.color.btn_downloading_text_color);
        mDownloadBtn.setCompoundDrawables(dl, null, null, null);
        mDownloadBtn.setBackgroundResource(bg);
        mDownloadBtn.setText(title);
        mDownloadBtn.setTextColor(text);
        // Padding is reapplied after the background is changed, since setting a background
        // resource can replace the view's padding.
        int paddingWidth = (int) getResources().getDimension(R.dimen.download_btn_width_padding);
        int paddingHeight = (int) getResources().getDimension(R.dimen.download_btn_height_padding);
        mDownloadBtn.setPadding(paddingWidth, paddingHeight, paddingWidth, paddingHeight);
    }

    public void refreshProcess(long completeSize, long totalSize) {

    }

    private boolean isExistInTasks(String url, String pkgname) {
        // A null or empty URL or package name means no match; otherwise a task matches when either
        // its URL or its package name equals the given one.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(pkgname)) {
            List<ArchiveMonitorApkDownload> lists = mDm.getDownloadTasks();
            for (ArchiveMonitorApkDownload task : lists) {
                if (url.equals(task.getUrl()) || pkgname.equals(task.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (mInfo != null) {
            // The action runs against the current tag, then the refresh rewrites both tag and look
            // for the resulting state.
            if (v == mDownloadBtn) {
                // download click
                nextAction(v);
                refreshDownloadStatus();
            } else if (v == mIcon) {
                Intent intent = new Intent(getContext(), DetailActivity.class);

                // The detail screen receives the app id, download URL and package name, plus fixed
                // values for min_sdk_version and n.
                intent.putExtra("id", mInfo.appid);
                intent.putExtra("url", mInfo.downurl);
                intent.putExtra("packagename", mInfo.packname);
                intent.putExtra("min_sdk_version", "0");
                intent.putExtra("n", "rm");
                getContext().startActivity(intent);
            }
        }
    }

    private void nextAction(View v) {
        String action = (String) v.getTag();
        // Cancel_ sends the task's notify id with task_process 2 to the download manager;
        // Download_ and Pause_ both start a download; Install_ installs the file at getFileName;
        // Open_ launches the app only when it has a launch intent.
        if (!TextUtils.isEmpty(action)) {
            if (action.startsWith("Cancel_")) {
                Bundle bundle = new Bundle();
                bundle.putInt("task_id",
                        DownloadManager.getInstance(MarketApplication.S_CONTEXT).getDownloadTaskByPackage(mInfo.packname).getNotifyId());
                bundle.putInt("task_process", 2);
                DownloadManager.getInstance(MarketApplication.S_CONTEXT)
                        .handleAction("com.welleto.action.download.process", bundle);
            } else if (action.startsWith("Download_")) {
                beginDownload();
            } else if (action.startsWith("Pause_")) {
                beginDownload();
            } else if (action.startsWith("Install_")) {
                InstallHelper.getInstance().installApk(getContext(), getFileName());
            } else if (action.startsWith("Open_")) {
                Intent i = getContext().getPackageManager().getLaunchIntentForPackage(mInfo.packname);
                if (i != null) {
                    // FLAG_ACTIVITY_NEW_TASK lets the launch work even when the context is not an
                    // activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    getContext().startActivity(i);
                }
            }
        }
    }

    private void beginDownload() {
        // The entry path is NOTIFICATION only when hosted in a CommonListActivity that reports it
        // was opened from a notification; every other host uses NORMAL.
        Track.EnterPath path = Track.EnterPath.NORMAL;
        if (getContext() instanceof CommonListActivity) {
            if (((CommonListActivity) getContext()).isFromNotification()) {
                path = Track.EnterPath.NOTIFICATION;
            } else {
                path = Track.EnterPath.NORMAL;
            }
        }
        DownloadManager.getInstance(MarketApplication.S_CONTEXT)
                .startDownload(MarketApplication.S_CONTEXT,
                        mInfo.downurl, mInfo.icon, mInfo.name, mInfo.packname, "",
                        path);
    }

    public void setProgress(long completeSize, long totalSize) {
        if (totalSize == 0) {
            mDownloadBtn.setText("0%");
        } else {
            // Long arithmetic truncates: 2,500 of 10,000 bytes gives 250,000 / 10,000 = 25, shown
            // as "25%". A zero total shows "0%" instead of dividing by zero.
            int prog = (int) (100 * completeSize / totalSize);
            mDownloadBtn.setText("" + prog + "%");
        }
    }

    public void refreshProcess() {
        // Only the percentage is refreshed, and nothing happens when no task exists for this
        // package.
        ArchiveMonitorApkDownload task = mDm.getDownloadTaskByPackage(mInfo.packname);
        if (task != null) {
            setProgress(task.getDownloadedSize(), task.getTotalSize());
        }
    }

    public AppInfo getAppInfo() {
        return mInfo;
    }

    private String getSizeString(double length) {

        String lengthStr;

        // fixed symbols so the formatted text can be parsed back as a double
        DecimalFormat decimalFormat = new DecimalFormat(".#", new DecimalFormatSymbols(Locale.US));
        // Example: a size of 12,345,678 gives 12.345678, formatted "12.3" and returned as "12.3M";
        // 500,000 formats as ".5", which parsing back turns into "0.5M".
        lengthStr = decimalFormat.format(length / KB);
        double value = Double.parseDouble(lengthStr);
        return value + "M";
    }
}
