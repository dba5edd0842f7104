/*
 * Reacts to device events delivered as start intents and hands them to the download manager. A
 * user-present or connectivity action is forwarded with no extras. A connectivity change also
 * makes a random choice between fetching push messages and, at most once a week, checking
 * installed apps for updates and raising an update notification. A package-added action passes its
 * package name to the manager in a Bundle.
 */
package com.welleto.market.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;

import com.welleto.market.AnZhuoMarket;
import com.welleto.market.exception.MKException;
import com.welleto.market.listener.ResponseListener;
import com.welleto.market.util.AppInfo;
import com.welleto.market.util.MarketSharedPreferrence;
import com.welleto.market.util.PBLog;
import com.welleto.market.util.SystemCache;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArchiveMonitorDownloadService extends Service {
    public static final String TASK_ID = "task_id";

    private static final String TAG = "ArchiveMonitorDownloadService";

    public static final String TASK_PROCESS = "task_process";

    // 应用Context
    private Context mContext = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        mContext = getApplicationContext();

        if (intent != null) {
            try {
                handleIntent(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return START_STICKY;
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        PBLog.i(TAG, "action : " + action);
        if (action.equals(Intent.ACTION_USER_PRESENT) || action.equals(ConnectivityManager.CONNECTIVITY_ACTION) ) {
           DownloadManager.getInstance(mContext).handleAction(action, null);
            if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                checkLocalAppsUpdateOrPush();
            }

        } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            // The package name is read from an extra keyed by the database's packagename column
            // name and passed on under the same key.
            String packagename = intent.getStringExtra(ArchiveMonitorDownloadDatabase.CONFIG_FIELD_PACKAGE_NAME);
            Bundle bundle = new Bundle();
            bundle.putString(ArchiveMonitorDownloadDatabase.CONFIG_FIELD_PACKAGE_NAME, packagename);
            DownloadManager.getInstance(mContext).handleAction(action, bundle);
        }
    }

    /**
     * Starts the package's launch activity only when a launch intent exists and at least one
     * activity resolves for it.
     */
    private void startInstalledApk(String packageName) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, 0);
            if (resolveInfos != null && resolveInfos.size() > 0) {
                startActivity(intent);
            }
        }
    }


    private void checkLocalAppsUpdateOrPush() {
        // About half of connectivity changes request push messages; the rest go to the weekly
        // update check.
        double rand = Math.random();
        if (rand < 0.5) {
            AnZhuoMarket.getInstance(mContext).getPush();//消息push
        } else {
            // 更新push 判断，每周检查一次
            final MarketSharedPreferrence pref = new MarketSharedPreferrence(mContext);
            // A missing entry reads as 0, so the first check always runs.
            long lastCheckTime = pref.getLongConfig("lastCheckUpdate",0);
            long curTime = System.currentTimeMillis();
            // One day is 86,400,000 ms and one week is 604,800,000 ms; the check runs once at
            // least a week has passed since the last saved success.
            long dayInterval = 60 * 1000 * 60 * 24;
            long weekInterval = dayInterval * 7;
            if((curTime - lastCheckTime) >= weekInterval){
                AnZhuoMarket.getInstance(mContext).checkLocalAppUpdate(mContext, new ResponseListener() {
                    @Override
                    public void onReturnSuccessWithList(JSONArray arr) {
                        // The check time is saved only in this list callback, so an error or
                        // object response leaves it unchanged and the next connectivity change may
                        // check again.
                        pref.saveLongConfig("lastCheckUpdate",System.currentTimeMillis());
                        final List<AppInfo> mUpdateAppList = SystemCache.mUpdateApps;
                        if (mUpdateAppList != null) {
                            StringBuilder bf = new StringBuilder();
                            // Collects at most four names: i reaches 4 after the fourth name and
                            // the loop ends. Every name is followed by 、.
                            int i = 0;
                            for (AppInfo info : mUpdateAppList) {
                                bf.append(info.getName()).append("、");
                                i++;
                                if (i > 3) {
                                    break;
                                }
                            }
                            if (bf.length() > 0) {
                                // Installed packages are pruned to upgradeable apps other than
                                // this one; removing through the iterator avoids a
                                // ConcurrentModificationException.
                                List<PackageInfo> installedPs = mContext.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
                                Iterator<PackageInfo> iterator = installedPs.iterator();
                                while (iterator.hasNext()) {
                                    PackageInfo item = iterator.next();
                                    if (item.packageName.equals(mContext.getPackageName()) || !AnZhuoMarket.isAppUpgradeable(item.applicationInfo, mContext)) {
                                        iterator.remove();
                                    } else {
                                        // initUpdateNotification builds its title from applicationInfo.name
                                        item.applicationInfo.name = mContext.getPackageManager().getApplicationLabel(item.applicationInfo).toString();
                                    }
                                }
                                AnZhuoMarket.getInstance(mContext).initUpdateNotification(mUpdateAppList, installedPs, 4, bf.toString());
                            }
                        }
                    }

                    @Override
                    public void onReturnSuccess(JSONObject object) {

                    }

                    @Override
                    public void onReturnError(MKException exception) {

                    }
                });

            }
        }

    }

    /**
     * Returns null, so clients cannot bind and the service runs only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
