package com.welleto.market.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.shenyingyong.market.R;
import com.solvimex.download.KekeDownloadManager;
import com.welleto.market.AnZhuoMarket;
import com.welleto.market.MarketApplication;
import com.welleto.market.download.ArchiveMonitorApkDownload;
import com.welleto.market.download.ArchiveMonitorNetworkUtil;
import com.welleto.market.download.ArchiveMonitorUtil;
import com.welleto.market.download.DownloadManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers of the market: network state, request parameters, URLs, versions, installed
 * packages, download states and their labels, sizes and a few view helpers.
 */
public final class Utils {

    /** a list screen reloads on resume when its last load is older than this */
    private static final long REFRESH_GAP = 30 * 60 * 1000;

    private Utils() {
    }

    // ---------------- network and storage ----------------

    public static boolean isNetworkConnected(Context context) {
        return ArchiveMonitorUtil.isNetworkConnected(context);
    }

    /** Whether the active network is Wi-Fi. */
    public static boolean isWifi() {
        return ArchiveMonitorNetworkUtil.isWifiNetwork(MarketApplication.S_CONTEXT);
    }

    /** Whether Wi-Fi is switched on. */
    public static boolean isWifiEnable() {
        WifiManager wifi = (WifiManager) MarketApplication.S_CONTEXT.getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.isWifiEnabled();
    }

    public static boolean isExternalStorageAvailable() {
        return ArchiveMonitorUtil.hasExternalStorage();
    }

    /** Whether the download directory has room for the given number of bytes. */
    public static boolean hasEnoughSpace(long bytes) {
        String path = ArchiveMonitorUtil.getDownloadPath();
        return path != null && ArchiveMonitorUtil.hasEnoughSpace(path, bytes);
    }

    // ---------------- request parameters ----------------

    /**
     * The common parameters as "&k=v&k=v…" (values URL-encoded), from the same fields as
     * RequestBase sends. rnd and its verification code "at" change per request, so they are not
     * here.
     */
    public static String genCommonParameters(EnvironmentUtil util) {
        StringBuilder sb = new StringBuilder();
        appendParam(sb, "v", "1");
        appendParam(sb, "uid", util.getUid());
        appendParam(sb, "ckid", util.getChkID());
        appendParam(sb, "dt", util.IsPad() ? "Android_Pad" : "Android");
        appendParam(sb, "osv", util.getOSV());
        appendParam(sb, "os", util.getModel());
        appendParam(sb, "jb", "0");
        appendParam(sb, "sr", util.getScreen());
        appendParam(sb, "ori", String.valueOf(util.getOrientation()));
        appendParam(sb, "gps", "0,0");
        appendParam(sb, "net", util.getNetworkType());
        appendParam(sb, "app", util.getAppId());
        appendParam(sb, "appv", util.getAppV());
        appendParam(sb, "cc", util.getCountry());
        appendParam(sb, "lang", util.getLanuage());
        appendParam(sb, "sdk", util.getSDKV());
        appendParam(sb, "dev", "");
        appendParam(sb, "puid", "");
        appendParam(sb, "wmac", util.getMac());
        appendParam(sb, "isp", util.getOperator());
        appendParam(sb, "fshv", "10");
        appendParam(sb, "btn", "1");
        appendParam(sb, "dsty", String.valueOf(util.getDensity()));
        appendParam(sb, "amv", util.getVersion());
        return sb.toString();
    }

    private static void appendParam(StringBuilder sb, String key, String value) {
        sb.append("&").append(key).append("=").append(URLEncoder.encode(value == null ? "" : value));
    }

    /** The "at" parameter: MD5 (lower-case hex) of appId + chkId + rnd. */
    public static String getVerificationCode(String appId, String chkId, String rnd) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest((appId + chkId + rnd).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Percent-encodes the file name (last path segment) of a URL, spaces as %20; an already
     * encoded name stays the same. The query, if any, is kept as it is.
     */
    public static String encodeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        int query = url.indexOf('?');
        String path = query >= 0 ? url.substring(0, query) : url;
        int start = path.lastIndexOf('/') + 1;
        try {
            String name = URLEncoder.encode(Uri.decode(path.substring(start)), "UTF-8").replace("+", "%20");
            return path.substring(0, start) + name + (query >= 0 ? url.substring(query) : "");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    /** The download statistics id, e.g. ("fl", 12, 7) gives "fl-12-7". */
    public static String getCombID(String tag, int id, int categoryId) {
        return tag + "-" + id + "-" + categoryId;
    }

    /**
     * True when the time saved under key (MarketSharedPreferrence, millis) is older than 30
     * minutes, or none is saved.
     */
    public static boolean needRefresh(Context context, String key) {
        long last = MarketSharedPreferrence.getInstance(context).getLongConfig(key, 0);
        return System.currentTimeMillis() - last > REFRESH_GAP;
    }

    // ---------------- versions and packages ----------------

    /**
     * Compares dotted versions part by part, numerically where both parts are numbers:
     * negative when a is older than b, 0 when equal, positive when newer ("1.10" > "1.9",
     * "1.2" < "1.2.1"). null counts as "".
     */
    public static int compareVersion(String a, String b) {
        String[] pa = (a == null ? "" : a.trim()).split("\\.");
        String[] pb = (b == null ? "" : b.trim()).split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "";
            String y = i < pb.length ? pb[i] : "";
            int c;
            if (x.matches("\\d+") && y.matches("\\d+")) {
                c = Long.valueOf(x).compareTo(Long.valueOf(y));
            } else {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** Installed and its versionName older than versionName (compareVersion). */
    public static boolean isAppCanUpgrade(String pkg, String versionName) {
        PackageInfo info = getPackageInfor(MarketApplication.S_CONTEXT, pkg);
        return info != null && compareVersion(info.versionName, versionName) < 0;
    }

    /** Installed and its versionCode lower than versionCode. */
    public static boolean isCanUpgrade(Context context, String pkg, int versionCode) {
        PackageInfo info = getPackageInfor(context, pkg);
        return info != null && info.versionCode < versionCode;
    }

    /** The downloaded archive of appUrl is in the download directory. */
    public static boolean isCanInstall(Context context, String appUrl, String pkg) {
        return !TextUtils.isEmpty(appUrl) && KekeDownloadManager.isDownloaded(appUrl);
    }

    /** The PackageInfo of an installed package, or null. */
    public static PackageInfo getPackageInfor(Context context, String pkg) {
        if (context == null || TextUtils.isEmpty(pkg)) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** versionName of an installed package, or "". */
    public static String getInstalledVersion(Context context, String pkg) {
        PackageInfo info = getPackageInfor(context, pkg);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * Puts the size of the package's APK (bytes) into applicationInfo.descriptionRes of its entry
     * in SystemCache.mUserApps, where the local-app list reads it.
     */
    public static void getPackageSize(Context context, String pkg) {
        List<PackageInfo> apps = SystemCache.mUserApps;
        if (apps == null) {
            return;
        }
        for (PackageInfo info : apps) {
            if (info.packageName.equals(pkg) && info.applicationInfo != null
                    && info.applicationInfo.sourceDir != null) {
                info.applicationInfo.descriptionRes = (int) new File(info.applicationInfo.sourceDir).length();
            }
        }
    }

    /** The launch Intent of a package, or null (as BaseActivity1.getStartIntent). */
    public static Intent getStartIntent(Context context, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(pkg);
        if (launchIntent != null) {
            List<ResolveInfo> list = pm.queryIntentActivities(launchIntent, 0);
            if (list != null && list.size() > 0) {
                return launchIntent;
            }
        }
        return null;
    }

    // ---------------- downloads ----------------

    /** Status of the package's task in DownloadManager, or -1 when it has none. */
    public static int isInDownloading(String pkg, Context context) {
        ArchiveMonitorApkDownload task = DownloadManager.getInstance(context).getDownloadTaskByPackage(pkg);
        return task == null ? -1 : task.getStatus();
    }

    /**
     * Starts a download of info through DownloadManager with the statistics id (tag, id, 0);
     * with track, a new download is also reported (AnZhuoMarket.track). True if it started.
     */
    public static boolean executeDownload(Context context, AppInfo info, String tag, boolean track) {
        if (info == null || TextUtils.isEmpty(info.getUrl())) {
            return false;
        }
        DownloadManager dm = DownloadManager.getInstance(context);
        String cmbId = getCombID(tag, info.getId(), 0);
        if (track && isNetworkConnected(context) && !dm.containsTask(info.getUrl(), info.getPackageName())) {
            AnZhuoMarket.getInstance(context).track(info.getPackageName(),
                    Uri.parse(info.getUrl()).getLastPathSegment(), 0, cmbId);
        }
        return dm.startDownload(context, info.getUrl(), info.getIcon(), info.getName(),
                info.getPackageName(), cmbId, Track.EnterPath.NORMAL);
    }

    /** Label of a KekeDownloadManager status (0 waiting … 5 installed, 10 installing). */
    public static String getKekeStatus(Context context, int status) {
        switch (status) {
            case 0:
                return context.getString(R.string.download_waiting);
            case 1:
                return "下载中";
            case 2:
                return "下载失败";
            case 3:
                return "下载完成";
            case 4:
                return "已暂停";
            case 5:
                return "已安装";
            case 10:
                return context.getString(R.string.installing);
            default:
                return "";
        }
    }

    /** Label of an update's download status (same states as getKekeStatus). */
    public static String getStatus(Context context, int status) {
        return getKekeStatus(context, status);
    }

    /** Text of the action button of a download row for its status. */
    public static String getKekeButtonText(Context context, int status) {
        switch (status) {
            case 0:
            case 1:
                return context.getString(R.string.download_pause);
            case 2:
            case 4:
                return context.getString(R.string.download_continue);
            case 3:
                return context.getString(R.string.dm_install);
            case 5:
                return context.getString(R.string.download_open);
            case 10:
                return context.getString(R.string.installing);
            default:
                return "";
        }
    }

    // ---------------- formatting and views ----------------

    /** Bytes as shown in the lists, e.g. "512.7KB" or "12.3MB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", bytes / 1024f);
        }
        return String.format(Locale.US, "%.1fMB", bytes / (1024f * 1024f));
    }

    /** Shows prefix (may be null) + the formatted size. */
    public static void formatAppSize(TextView view, long bytes, String prefix) {
        if (view != null) {
            view.setText((prefix == null ? "" : prefix) + formatSize(bytes));
        }
    }

    /** Corner label 1 launch, 2 sole, 3 hot, 4 recommend, 5 gift; any other value hides it. */
    public static void updateCorner(ImageView view, int corner) {
        if (view == null) {
            return;
        }
        int res;
        switch (corner) {
            case 1:
                res = R.drawable.corner_launch;
                break;
            case 2:
                res = R.drawable.corner_sole;
                break;
            case 3:
                res = R.drawable.corner_hot;
                break;
            case 4:
                res = R.drawable.corner_recommend;
                break;
            case 5:
                res = R.drawable.corner_gift;
                break;
            default:
                view.setVisibility(View.GONE);
                return;
        }
        view.setImageResource(res);
        view.setVisibility(View.VISIBLE);
    }

    /** Millis as "yyyy-MM-dd". */
    public static String dateToStr(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    /** Makes a ListView inside a scroll view as tall as all its rows. */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(0, 0);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (params == null) {
            return;
        }
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    public static boolean isHoneycombTablet(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && (context.getResources().getConfiguration().screenLayout
                        & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Hides the soft keyboard shown for view. */
    public static void hideIme(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Deletes everything inside dir (sub-directories too), keeping dir itself. */
    public static void deleteFileInDirectory(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteFileInDirectory(file);
            }
            file.delete();
        }
    }
}
