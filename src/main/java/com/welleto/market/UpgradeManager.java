/*
 * Downloads app upgrades in the background only while the device is idle. After initialize
 * registers a receiver for battery and screen broadcasts, each screen-off schedules slientUpdate
 * ten seconds later on the main thread, and each screen-on cancels that run and the upgrade
 * downloads already queued. slientUpdate checks network, screen-off, battery level, today's queued
 * traffic and free space, then asks AnZhuoMarket for updates. On success the listener walks
 * SystemCache.mUpdateApps and queues each suitable app with KekeDownloadManager. Each queued app's
 * size is added to a per-day byte counter and its package name is recorded, both in
 * SharedPreferences.
 */
package com.welleto.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.welleto.market.download.ArchiveMonitorUtil;
import com.welleto.market.exception.MKException;
import com.welleto.market.listener.ResponseListener;
import com.welleto.market.util.AppInfo;
import com.welleto.market.util.SystemCache;
import com.welleto.market.util.Track;
import com.welleto.market.util.Utils;
import com.solvimex.download.KekeDownloadManager;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeManager {

    /**
     * Created lazily by getInstance and never cleared.
     */
    private static UpgradeManager S_INSTANCE;
    /**
     * Makes initialize and unInitialize idempotent, so the receiver is registered at most once per
     * init cycle.
     */
    private AtomicBoolean mIsInit = new AtomicBoolean();
    private BatteryMonitor mBatteryMonitor = new BatteryMonitor();
    // battery current level
    private int mCurrentLevel = 0;
    // battery status:charging full ...
    private int mBatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    /**
     * One listener object reused for every slientUpdate request.
     */
    private CheckUpdateResponsp checkUpdateResponsp = new CheckUpdateResponsp();
    /**
     * Bound to the main looper, so the delayed check always runs on the main thread.
     */
    private Handler mDelayHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can find and drop the pending run.
     */
    private DelayThread mDelayThread = new DelayThread();
    // delay 10s update apps
    private static final int DELAY_TIME = 10 * 1000;
    /**
     * One boolean entry per package name queued by this manager.
     */
    private static final String SP_NAME_UPGRADE_PKG = "slient_upgrade";
    /**
     * Holds the day-of-year and the bytes queued on that day.
     */
    private static final String SP_NAME_TRAFFIC_STATS = "TrafficStats";
    private static final String SP_KEY_TRAFFIC_SIZE = "size";
    private static final String SP_KEY_TRAFFIC_DAY = "day";
    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes, which still fits in an int before widening to long.
     */
    private static final long MIN_USABLE_SPACE = 200 * 1024 * 1024;
    /**
     * Bytes, compared directly with AppInfo.getSizebite().
     */
    private static final long SINGLE_APP_LIMIT_SIZE = 200 * 1024 * 1024;
    // battery must > 30%
    private static final int MIN_LEVEL = 30;
    // monityor apps size must max 500 mb
    private static final long MAX_LIMIT_SIZE = 500;

    private UpgradeManager() {
    }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static UpgradeManager getInstance() {
        if (S_INSTANCE == null) {
            synchronized (UpgradeManager.class) {
                S_INSTANCE = new UpgradeManager();
            }
        }

        return S_INSTANCE;
    }

    /**
     * Until the first battery broadcast arrives, mCurrentLevel is 0 and enoughPower fails.
     * ACTION_BATTERY_CHANGED is sticky, so registering normally delivers the current level at
     * once.
     */
    public void initialize() {
        if (!mIsInit.get()) {
            mIsInit.set(true);
            registerReceiver();
        }
    }

    /**
     * UnRegisiter BroadCast
     */
    public void unInitialize() {
        if (mIsInit.get()) {
            // Dropping the pending delayed run keeps a check from starting after uninitialization.
            MarketApplication.S_CONTEXT.unregisterReceiver(mBatteryMonitor);
            mDelayHandler.removeCallbacks(mDelayThread);
            mIsInit.set(false);
        }
    }

    /**
     * Screen on and off broadcasts reach only receivers registered at runtime, so the filter is
     * registered here and not in a manifest.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        // Battery status
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // screen off
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // screen on
        filter.addAction(Intent.ACTION_SCREEN_ON);
        MarketApplication.S_CONTEXT.registerReceiver(mBatteryMonitor, filter);
    }

    /**
     * Get Upgrade app form sever.
     */
    public void slientUpdate() {
        // The conditions are checked before the request; they are checked again per app when the
        // response arrives.
        if (isValid()) {
            Log.d("up","get update app from server");
            AnZhuoMarket.getInstance(MarketApplication.S_CONTEXT).checkLocalAppUpdate(MarketApplication.S_CONTEXT,
                    checkUpdateResponsp);
        }
    }

    public void refreshUpdateAppCache() {
        // With a null listener no downloads are started from this request.
        AnZhuoMarket.getInstance(MarketApplication.S_CONTEXT).checkLocalAppUpdate(MarketApplication.S_CONTEXT, null);
    }

    /**
     * Download Upgrade app.
     */
    private void downloadUpdateApp() {
        // isValid runs again for every app, so a screen turning on mid-loop or the daily total
        // passing the limit stops further queuing. With three 180 MB apps: 0 MB is checked, then
        // 180 MB is recorded; 180 MB is checked, then 360 MB; 360 MB is checked, then 540 MB. A
        // fourth app would be refused because 540 > 500.
        for (AppInfo info : SystemCache.mUpdateApps) {
            if (isValid()) {
                KekeDownloadManager dm = KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT);
                // Skipping a URL already in progress avoids queuing it twice.
                if (dm.getDownloadDetail(info.getUrl()) != null && dm.isDownloading(info.getUrl())) {
                    Log.d("up","already downloading " + info.getName());
                } else {
                    // Oversized apps are skipped before any traffic is counted or the package is
                    // marked.
                    if (info.getSizebite() > SINGLE_APP_LIMIT_SIZE) {
                        Log.d("up","single app size > 200M");
                        continue;
                    }
                    if (!isDownloadComplete(info)) {
                        // Traffic is counted when the download is queued, not when it finishes, so
                        // the next isValid in this loop already sees it.
                        putTrafficStats(info.getSizebite());
                        // Marks the package so pauseDownload and isUpgradePackage treat it as a
                        // background upgrade.
                        putPackage(info.getPackageName());
                        dm.addDownload(info.getUrl(), info.getPackageName(),
                                info.getName(), info.getIcon(), Track.EnterPath.NORMAL);
                    }
                    else {
                        Log.d("up","already download complete");
                    }
                }
            }
        }
    }

    private boolean isDownloadComplete(AppInfo info) {
        boolean result = false;
        // The file name is the download directory plus the URL's last path segment, decoded; for
        // example, a segment "a%20b.apk" gives "a b.apk".
        String filename = Uri.decode(ArchiveMonitorUtil.getDownloadPath() + File.separator
                + Uri.decode(Uri.parse(info.getUrl()).getLastPathSegment()));
        if (ArchiveMonitorUtil.isArchiveFile(
                MarketApplication.S_CONTEXT, filename)) {
            result = true;
        }
        return result;
    }

    /**
     * Check update valid
     */
    private boolean isValid() {
        boolean result = false;
        PowerManager powerManager = (PowerManager) MarketApplication.S_CONTEXT.getSystemService(Context.POWER_SERVICE);
        boolean isWifiAvailable = Utils.isNetworkConnected(MarketApplication.S_CONTEXT);
        boolean isLockScreen = powerManager.isScreenOn() ? false : true;
        boolean isEnablePower = enoughPower();
        // All five checks are evaluated before combining, so each value is logged even when an
        // earlier one already fails.
        boolean isExpcess = isExcess();
        boolean isEnoughSpace = enoughSpace();
        Log.d("up","isWifi " + isWifiAvailable + " lockScreen " + isLockScreen
                + " enoughPower " + isEnablePower + " isExcess " + isExpcess
                + " enoughSpace " + isEnoughSpace);
        if (isWifiAvailable && isLockScreen && isEnablePower
                && !isExpcess && isEnoughSpace) {
            result = true;
        }
        return result;
    }

    /**
     * enoug space for min_size
     */
    private boolean enoughSpace() {
        return ArchiveMonitorUtil
                .hasEnoughSpace(ArchiveMonitorUtil.getDownloadPath(), MIN_USABLE_SPACE);
    }

    /**
     * Is flow excess
     */
    private boolean isExcess() {
        // Bytes are turned into whole megabytes with integer division: 524,288,000 bytes is 500 MB
        // and not excess, while 525,336,576 bytes is 501 MB and is excess.
        boolean result = false;
        long totalSize = getTraffic();
        if (totalSize > 0) {
            totalSize = (totalSize / 1024) / 1024;
            if (totalSize > MAX_LIMIT_SIZE) {
                result = true;
            }
        }
        return result;
    }

    /**
     * remain power > 30
     */
    private boolean enoughPower() {
        // The level is compared as stored from EXTRA_LEVEL; exactly 30 passes.
        boolean result = false;
        if (mCurrentLevel >= MIN_LEVEL) {
            result = true;
        }
        return result;
    }

    /**
     * Synchronized so that the read-then-add of the counter is not interleaved between calls on
     * this instance.
     */
    private synchronized void putTrafficStats(long size) {
        SharedPreferences sp = MarketApplication.S_CONTEXT.getSharedPreferences(SP_NAME_TRAFFIC_STATS,
                Context.MODE_PRIVATE);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        int day = c.get(Calendar.DAY_OF_YEAR);
        Log.d("up","current dya " + day);
        int oldDay = sp.getInt(SP_KEY_TRAFFIC_DAY, -1);
        // A new day-of-year wipes the file, so the counter restarts daily. For example, with day
        // 40 holding 300 MB, a call on day 41 with 100 MB clears it and stores day 41 with 100 MB.
        if (day != oldDay) {
            Log.d("up","clear traffic info ");
            // commit writes synchronously, so the getLong below already reads 0 after a clear.
            sp.edit().clear().commit();
        }
        Log.d("up","save app size " + size / 1024 / 1024 + " mb");
        long traffic = sp.getLong(SP_KEY_TRAFFIC_SIZE, 0);
        sp.edit().putInt(SP_KEY_TRAFFIC_DAY, day).putLong(SP_KEY_TRAFFIC_SIZE, traffic + size)
                .commit();
    }

    private long getTraffic() {
        SharedPreferences sp = MarketApplication.S_CONTEXT.getSharedPreferences(SP_NAME_TRAFFIC_STATS,
                Context.MODE_PRIVATE);
        // traffic saved on an earlier day no longer counts
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // A stale day reads as 0 but is not cleared here; only putTrafficStats resets the stored
        // values.
        long size = sp.getInt(SP_KEY_TRAFFIC_DAY, -1) == day ? sp.getLong(SP_KEY_TRAFFIC_SIZE, 0) : 0;
        Log.d("up","get app size " + size / 1024 / 1024 + " mb");
        return size;
    }

    private void putPackage(String packageName) {
        // Empty or null names are ignored, so they are never marked.
        if (!TextUtils.isEmpty(packageName)) {
            SharedPreferences sp = MarketApplication.S_CONTEXT.getSharedPreferences(SP_NAME_UPGRADE_PKG,
                    Context.MODE_PRIVATE);
            sp.edit().putBoolean(packageName, true).commit();
        }
    }

    /**
     * True only for packages marked by downloadUpdateApp and not since removed.
     */
    public boolean isUpgradePackage(String packageName) {
        boolean result = false;
        if (!TextUtils.isEmpty(packageName)) {
            SharedPreferences sp = MarketApplication.S_CONTEXT.getSharedPreferences(SP_NAME_UPGRADE_PKG,
                    Context.MODE_PRIVATE);
            result = sp.getBoolean(packageName, false);
        }
        return result;
    }

    public void removeUpgradePackage(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            SharedPreferences sp = MarketApplication.S_CONTEXT.getSharedPreferences(SP_NAME_UPGRADE_PKG,
                    Context.MODE_PRIVATE);
            sp.edit().remove(packageName).commit();
        }
    }

    /**
     * For each marked update app, calls cancelDownload on its URL; the marks stay in place.
     * Nothing happens while the update list is null.
     */
    public void pauseDownload() {
        if (SystemCache.mUpdateApps != null) {
            for (AppInfo appInfo : SystemCache.mUpdateApps) {
                if (isUpgradePackage(appInfo.getPackageName())) {
                    KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT)
                            .cancelDownload(appInfo.getUrl());
                }
            }

        }
    }

    private class DelayThread implements Runnable {
        @Override
        public void run() {
            slientUpdate();
        }
    }

    /**
     * Both success callbacks ignore the payload and read SystemCache.mUpdateApps instead; errors
     * start nothing.
     */
    private class CheckUpdateResponsp implements ResponseListener {

        @Override
        public void onReturnSuccessWithList(JSONArray object) {
            downloadUpdateApp();
        }

        @Override
        public void onReturnSuccess(JSONObject obj) {
            downloadUpdateApp();
        }

        @Override
        public void onReturnError(MKException error) {
        }

    }

    private class BatteryMonitor extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // Removing before posting leaves one pending run and restarts the 10 s delay on
                // each screen-off.
                mDelayHandler.removeCallbacks(mDelayThread);
                mDelayHandler.postDelayed(mDelayThread, DELAY_TIME);
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                mDelayHandler.removeCallbacks(mDelayThread);
                // The pending check is cancelled and upgrade downloads in progress are stopped
                // whenever the user is back on the screen.
                pauseDownload();
            }
            // Kept as a separate if because battery changes are independent of the screen actions
            // above.
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                mBatteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                // A missing extra gives 0, which makes enoughPower fail.
                mCurrentLevel = intent
                        .getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                Log.d("up","battery status = " + mBatteryStatus + " battery level " + mCurrentLevel);
            }
        }

    }
}
