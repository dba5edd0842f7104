/*
 * A TextView button that shows and drives the download, install, update and open flow for one
 * AppInfo. refreshStatus() works out the state from several sources in turn: the download
 * manager's record, the silent-install manager, the APK file on disk, and the installed package
 * and its version. refreshStatus(int) then maps that state to text, background and text colour.
 * The click handler acts on mCurrentStatus and then refreshes. While attached to a window the
 * button observes KekeDownloadManager, and any event for its own URL re-derives the state.
 * setAppInfo must be given a non-null AppInfo before clicks or download callbacks can act on it.
 */
package com.welleto.market.view.template;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welleto.market.MarketApplication;
import com.welleto.market.UpgradeManager;
import com.welleto.market.data.AppInfo;
import com.welleto.market.download.ArchiveMonitorUtil;
import com.welleto.market.util.InstallHelper;
import com.welleto.market.util.PBLog;
import com.welleto.market.util.SlientInstallManager;
import com.welleto.market.util.Track;
import com.welleto.market.util.Utils;
import com.solvimex.download.DownloadException;
import com.solvimex.download.DownloadInfo;
import com.solvimex.download.DownloadListener;
import com.solvimex.download.DownloadRequest;
import com.solvimex.download.DownloadResponse;
import com.solvimex.download.KekeDownloadManager;
import com.shenyingyong.market.R;

import java.io.File;
import java.util.List;

public class DownloadButton extends TextView implements DownloadListener {

    /**
     * refreshStatus(int) receives DownloadInfo.status directly, so these values are compared with
     * the download manager's status codes. Any value without a case falls to the default and
     * becomes STATUS_NORMAL.
     */
    public static final int STATUS_NORMAL = -1;
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_INSTALL = 3;
    public static final int STATUS_PAUSE = 4;
    public static final int STATUS_UPDATE = 6;
    public static final int STATUS_INSTALLING = 10;
    public static final int STATUS_UNINSTALL = 11;
    public static final int STATUS_OPEN = 100;

    /**
     * Decides what a click does. Every call to refreshStatus(int) updates it.
     */
    private int mCurrentStatus = STATUS_NORMAL;
    private AppInfo mInfo;
    private Context mContext;
    private KekeDownloadManager dm;
    /**
     * The cached download record. It is fetched again only while it is null, so once it is set it
     * takes priority in refreshStatus().
     */
    private DownloadInfo mDownInfo = null;

    public DownloadButton(Context context) {
        super(context);
        mContext = context;
        init(context);
    }

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context);
    }

    public DownloadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(context);
    }

    private void init(Context context) {
        dm = KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT);
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each branch re-derives or forces the new state after acting. STATUS_INSTALLING
                // and STATUS_UNINSTALL have no case, so clicks in those states do nothing.
                switch (mCurrentStatus) {
                    case STATUS_UPDATE:
                        update();
                        refreshStatus();
                        break;
                    case STATUS_NORMAL: // 普通-->预备下载
                        prepareDownload();
                        refreshStatus();
                        break;
                    case STATUS_PENDING: // 等待-->取消下载
                    case STATUS_DOWNLOADING: // 下载 -->取消下载
                        pause();
                        // After cancelling, the state is forced to PAUSE instead of re-derived, so
                        // the button shows "continue" straight away.
                        refreshStatus(STATUS_PAUSE);
                        break;

                    case STATUS_PAUSE: // 暂停-->重新预备下载
                        resume();
                        refreshStatus();
                        break;
                    case STATUS_INSTALL: // 安装
                        install();
                        break;

                    case STATUS_OPEN:
                        open();
                        break;
                    case STATUS_FAILED: // 下载失败,重试
                        prepareDownload();
                        refreshStatus();
                        break;
                }
            }
        });

    }

    protected void update() {
        prepareDownload();
    }

    protected void install() {
        // Installs the APK at the same path that isDownloaded and apkIsNewVersion check.
        InstallHelper.getInstance().installApk(mContext, getFileName());
    }

    private void pause() {
        dm = KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT);
        // The download is cancelled by its URL, which is the key used for every manager lookup in
        // this class.
        dm.cancelDownload(mInfo.url);
    }

    private void resume() {
        prepareDownload();
    }

    private void open() {
        // The launch intent is started only if the package has one and it resolves to at least one
        // activity; otherwise the click has no effect.
        Intent openApkIntent = mContext.getPackageManager().getLaunchIntentForPackage(
                mInfo.packname);
        boolean openApkAuthorized = false;
        if (openApkIntent != null) {
            List<ResolveInfo> resList = mContext.getPackageManager().queryIntentActivities(
                    openApkIntent, 0);
            if (resList != null && resList.size() > 0) {
                openApkAuthorized = true;
            }
            if (openApkAuthorized)
                mContext.startActivity(openApkIntent);

        }
    }

    private void prepareDownload() {
        // With no network a toast is shown and nothing starts. On Wi-Fi, or when mobile downloads
        // are already allowed, the download begins at once. Otherwise the user is asked first.
        if (!Utils.isNetworkConnected(MarketApplication.S_CONTEXT)) {
            Toast.makeText(getContext(), "当前没有网络，请检查后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean wifi = Utils.isWifi();
        if (wifi || KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT).getDownloadMobileConnection()) {
            beginDownload();
            return;
        }
        showNotifyDialog();
    }

    private void beginDownload() {
        if (mInfo != null) {
            dm = KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT);
            // Queues the download under the NORMAL entry path, then drops the package from the
            // upgrade manager's pending list.
            dm.addDownload(mInfo.url, mInfo.packname, mInfo.name, mInfo.icon, Track.EnterPath.NORMAL);
            UpgradeManager.getInstance().removeUpgradePackage(mInfo.packname);
        } else {
            PBLog.e("test", "Download mInfo == null");
        }
    }

    public void setAppInfo(AppInfo info) {
        this.mInfo = info;
        // Only caches the download record; the display does not change until refreshStatus() is
        // called.
        mDownInfo = dm.getDownloadDetail(mInfo.url);
    }

    public void refreshStatus(int status) {
        this.mCurrentStatus = status;
        switch (status) {
            case STATUS_NORMAL:
                setButtonStatus(R.string.download_install, R.drawable.btn_download_normal_selector,
                        Color.WHITE);
                break;
            case STATUS_PENDING:
                setButtonStatus(R.string.download_waiting, R.drawable.btn_download_pending_selector,
                        Color.BLACK);
                break;
            case STATUS_UPDATE:
                setButtonStatus(R.string.update, R.drawable.btn_download_update_selector,
                        Color.WHITE);
                break;
            case STATUS_DOWNLOADING:
                setButtonStatus(R.string.download_begin_download, R.drawable.btn_download_pause_selector,
                        Color.BLACK);
                // The record is fetched here if it is missing, so progress can be shown even when
                // the status was set directly.
                if (mDownInfo == null) {
                    dm = KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT);
                    mDownInfo = dm.getDownloadDetail(mInfo.url);
                }
                if (mDownInfo != null) {
                    setProcess(mDownInfo);
                }
                break;

            case STATUS_FAILED:
                setButtonStatus(R.string.download_continue, R.drawable.btn_download_pause_selector,
                        Color.BLACK);
                break;

            case STATUS_INSTALL:
                setButtonStatus(R.string.install, R.drawable.btn_download_install_selector, Color.WHITE);
                break;

            case STATUS_INSTALLING:
                setButtonStatus(R.string.installing, R.drawable.btn_download_install_selector, Color.WHITE);
                break;

            case STATUS_PAUSE:
                setButtonStatus(R.string.download_continue, R.drawable.btn_download_pause_selector,
                        Color.BLACK);
                break;
            case STATUS_OPEN:
                setButtonStatus(R.string.open_app, R.drawable.btn_download_open_selector, Color.BLACK);
                break;
            case STATUS_UNINSTALL:
                setButtonStatus(R.string.other_app_uninstall, R.drawable.btn_download_uninstall_selector,
                        Color.WHITE);
                break;
            default:
                // An unknown status is stored as STATUS_NORMAL so that clicks start a download.
                mCurrentStatus = STATUS_NORMAL;
                setButtonStatus(R.string.download_install, R.drawable.btn_download_normal_selector,
                        Color.WHITE);
                break;

        }
    }

    private boolean isNeedUpdate() {
        return Utils.isAppCanUpgrade(mInfo.packname, mInfo.versionName);
    }

    private boolean isInstalled() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getContext().getPackageManager().getPackageInfo(mInfo.packname, 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        // A NameNotFoundException leaves packageInfo null, so a missing package reads as not
        // installed.
        return packageInfo != null ? true : false;
    }

    private boolean isDownloaded() {
        String filename = getFileName();
        return ArchiveMonitorUtil.isArchiveFile(getContext(), filename);
    }

    private String getFileName() {
        // Builds the path from the download directory and the URL's last path segment, decoded
        // twice. For example, ".../My%20App.apk" gives "<download dir>/My App.apk".
        return Uri.decode(ArchiveMonitorUtil.getDownloadPath() + File.separator
                + Uri.decode(Uri.parse(mInfo.url).getLastPathSegment()));
    }

    /**
     * The checks run in order and the first match wins. A download record beats the silent-install
     * state. That beats a downloaded file, which beats the installed package. For example, with no
     * record, a file on disk, installed versionCode 5 and archive versionCode 6, the result is
     * INSTALL. With archive 5 and the store reporting a newer version, it is UPDATE; otherwise it
     * is OPEN.
     */
    public void refreshStatus() {
        dm = KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT);
        // With no AppInfo the button falls back to the plain download look.
        if (mInfo == null) {
            refreshStatus(STATUS_NORMAL);
            return;
        }
        if (mDownInfo == null) {
            dm = KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT);
            mDownInfo = dm.getDownloadDetail(mInfo.url);
        }
        if (mDownInfo != null) {
            refreshStatus(mDownInfo.status);
            return;
        }
        if (SlientInstallManager.getInstance().isInstalling(getFileName())) {
            refreshStatus(STATUS_INSTALLING);
            return;
        }

        if (isDownloaded()) {
            if (isInstalled()) {
                int versionCode = installAppVersion(mInfo.packname);
                if (apkIsNewVersion(versionCode)) {
                    refreshStatus(STATUS_INSTALL);
                } else if (isNeedUpdate()) {
                    refreshStatus(STATUS_UPDATE);
                } else {
                    refreshStatus(STATUS_OPEN);
                }
            } else {
                refreshStatus(STATUS_INSTALL);
            }
            return;
        }

        // Nothing is downloaded and the package is missing, so a fresh download is offered.
        if (!isInstalled()) {
            refreshStatus(STATUS_NORMAL);
            return;
        }

        if (isNeedUpdate()) {
            refreshStatus(STATUS_UPDATE);
            return;
        } else {
            refreshStatus(STATUS_OPEN);
            return;
        }
    }

    private boolean apkIsNewVersion(int versionCode) {
        String path = getFileName();
        File file = new File(path);
        if (file.exists()) {
            PackageManager pManager = getContext().getPackageManager();
            try {
                PackageInfo packageInfo = pManager.getPackageArchiveInfo(path,
                        PackageManager.GET_META_DATA);
                // The archive counts as newer only if its versionCode is strictly greater. Any
                // failure, including an archive that cannot be parsed, returns false.
                return packageInfo.versionCode > versionCode;
            } catch (Throwable e) {
                return false;
            }
        }
        return false;
    }

    private int installAppVersion(String packageName) {
        PackageManager pm = getContext().getPackageManager();
        // Stays 0 when the package is missing or the lookup fails, so any archive with a positive
        // versionCode then counts as newer.
        int versionCode = 0;
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            versionCode = pi.versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }

    public void setProcess(DownloadInfo info) {

        // The percentage uses long arithmetic before the cast, e.g. 512 of 2048 bytes → 25 →
        // "25%". With a zero size the text becomes "0%". A value over 100 leaves the text
        // unchanged.
        int progress = 0;
        if (info != null && info.totalSize > 0 && info.completeSize > 0)
            progress = (int) (info.completeSize * 100 / info.totalSize);
        if (progress >= 0 && progress <= 100)
            setText(progress + "%");
    }

    private void setButtonStatus(int stringId, int resId, int color) {
        setText(stringId);
        setBackgroundResource(resId);
        setTextColor(color);
    }

    @Override
    public void onAttachedToWindow() {
        // Registers for download callbacks only while visible in a window; onDetachedFromWindow
        // removes the observer.
        KekeDownloadManager.getInstance(getContext().getApplicationContext()).AddObserver(this);
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        KekeDownloadManager.getInstance(getContext().getApplicationContext()).RemoveObserver(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDownloadEvent(DownloadRequest request, int status) {
        // Only events for this button's URL re-derive the state. An event with no request
        // refreshes only when a download record is already cached.
        if (request != null && mInfo != null) {
            if (request.getUrl().equals(mInfo.url)) {
                refreshStatus();
            }
        } else if (mDownInfo != null) {
            refreshStatus();
        }
    }

    @Override
    public void onDeownloadError(DownloadRequest request, DownloadException e) {
        if (request != null && mInfo != null) {
            if (request.getUrl().equals(mInfo.url)) {
                refreshStatus();
            }
        }

    }

    @Override
    public void onProcess(DownloadRequest request, long completeBytes, long totalBytes) {
        if (request != null && mInfo != null) {
            if (request.getUrl().equals(mInfo.url)) {
                refreshStatus();
            }
        }

    }

    @Override
    public void onDownloadComplete(DownloadResponse response) {
        if (response != null && mInfo != null) {
            if (response.getUrl().equals(mInfo.url)) {
                refreshStatus();
            }
        }

    }

    private void showNotifyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The dialog title and message are chosen by country code.
        boolean isChina = ArchiveMonitorUtil.isCountryCodeChina();
        builder.setTitle(isChina ? "确认下载"
                : "Warning");
        builder.setMessage(isChina ? "您当前的网络是2G/3G(非WIFI环境),确定要下载吗?"
                : "Your current network is not WIFI, are you sure to start downloading?");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Confirming sets the manager's mobile-download flag, so later prepareDownload
                // calls skip this dialog and start at once.
                KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT)
                        .setDownloadMobileConnection(true);
                beginDownload();
                refreshStatus();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }

}
