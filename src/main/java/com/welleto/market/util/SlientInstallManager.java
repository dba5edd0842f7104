/*
 * Runs silent package installs and uninstalls on two background threads, each draining its own
 * unbounded blocking queue that install and uninstall fill from any thread. getInstance creates
 * the single instance lazily, and its constructor starts both threads at once. shutDown stops the
 * threads by setting isQuit and interrupting their blocking take, then drops the instance, so the
 * next getInstance builds new threads and queues. While a worker handles an item it exposes it
 * through currentInstallFile or currentUninstallPackage, which isInstalling and isUnstalling read.
 * After a silent install the worker posts broadcasts and a service start to the main-thread
 * handler and raises a notification; otherwise it hands the file to the normal install screen.
 */
package com.welleto.market.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.welleto.market.MarketApplication;
import com.welleto.market.download.ArchiveMonitorDownloadService;
import com.welleto.market.download.ArchiveMonitorUtil;
import com.solvimex.download.KekeDownloadManager;
import com.shenyingyong.market.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

public class SlientInstallManager
{
    /**
     * Worker that installs queued APK paths one at a time, in the order they were queued.
     */
    private class InstallTask extends Thread
    {
        
        @Override
        public void run()
        {
            // Checked once per item; a worker blocked in take only learns of a quit request
            // through the interrupt that shutDown sends.
            while (!isQuit)
            {
                try
                {
                    // Blocks until a path is queued; publishing it here lets isInstalling report
                    // it until the finally block clears it.
                    currentInstallFile = mInstallQueue.take();
                    // The archive is parsed before installing so the package name is known
                    // afterwards; a null result still lets the install run but leads to the
                    // fallback branch below.
                    PackageInfo packageinfo = getPackageInfo(currentInstallFile);
                    // Status 10 is stored for this file, and the broadcast tells listeners to
                    // re-read download status before the install starts.
                    KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT).updateStatus(currentInstallFile,
                            10);
                    mUiHandler.post(new SendBroadThread());
                    int rs = PackageUtils.installSilent(MarketApplication.S_CONTEXT, currentInstallFile);
                    // Only a result of 1 together with a parsed archive counts as a silent
                    // success; any other result, or a success whose archive could not be parsed,
                    // opens the manual install screen and stores status 3.
                    if (rs == 1 && packageinfo != null)
                    {
                        Track.putSilentPackage(packageinfo.packageName);
                        // Posted to the main looper, so this broadcast and the service start run
                        // on the UI thread after the earlier broadcast.
                        mUiHandler.post(new SendBroadThread());
                        mUiHandler.post(new StartService(packageinfo.packageName));
                        
                        PackageManager pm = MarketApplication.S_CONTEXT.getPackageManager();
                        try
                        {
                            // The installed package is queried rather than reusing the archive
                            // info, so label and icon come from the installed app; if the name is
                            // not found, no notification is shown.
                            PackageInfo packageinfo2 = pm.getPackageInfo(packageinfo.packageName,
                                    PackageManager.GET_META_DATA);
                            initSilentInstallNotification(packageinfo2);
                        }
                        catch (PackageManager.NameNotFoundException e)
                        {
                        }
                    }
                    else
                    {
                        
                        ArchiveMonitorUtil.showInstallActivity(MarketApplication.S_CONTEXT, currentInstallFile, true);
                        KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT).updateStatus(currentInstallFile,
                                3);
                    }
                }
                catch (InterruptedException e)
                {
                    // An interrupt without isQuit set is ignored, and the loop goes back to
                    // waiting for the next path.
                    if (isQuit)
                    {
                        currentInstallFile = null;
                        return;
                    }
                }
                finally
                {
                    // Runs after every item, including failures and exceptions, so isInstalling
                    // stops reporting a file once its handling ends.
                    currentInstallFile = null;
                }
            }
        }
        
    }
    
    /**
     * Worker that uninstalls queued package names one at a time; it follows the same loop and quit
     * handling as InstallTask, without status updates or notifications.
     */
    private class UninstallTask extends Thread
    {
        
        @Override
        public void run()
        {
            while (!isQuit)
            {
                try
                {
                    currentUninstallPackage = mUnstallQueue.take();
                    PackageUtils.uninstallSilent(MarketApplication.S_CONTEXT, currentUninstallPackage, false);
                }
                catch (InterruptedException e)
                {
                    if (isQuit)
                    {
                        currentUninstallPackage = null;
                        return;
                    }
                }
                finally
                {
                    currentUninstallPackage = null;
                }
            }
        }
    }
    
    /**
     * Unbounded, so offer always succeeds; install and uninstall filter duplicates only against
     * entries still waiting here.
     */
    private LinkedBlockingQueue<String> mInstallQueue     = new LinkedBlockingQueue<String>();
    private LinkedBlockingQueue<String> mUnstallQueue    = new LinkedBlockingQueue<String>();
    private InstallTask                 mInstallTask     = null;
    private UninstallTask               mUninstallTask   = null;
    private Handler                     mUiHandler       = null;
    /**
     * Written by the install thread and read by callers of isInstalling; volatile makes each new
     * value visible to those other threads.
     */
    private volatile String             currentInstallFile;
    private String                      currentUninstallPackage;
    private boolean                     isQuit;
    
    /**
     * volatile is what lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile SlientInstallManager S_INSTANCE = null;
    
    private SlientInstallManager()
    {
        // Bound to the main looper, so work posted from either worker thread runs on the UI
        // thread.
        mUiHandler = new Handler(Looper.getMainLooper());
        mInstallTask = new InstallTask();
        mUninstallTask = new UninstallTask();
        mInstallTask.start();
        mUninstallTask.start();
    }
    
    private class StartService implements Runnable
    {
        private final String packageName;
        
        public StartService(String packageName)
        {
            this.packageName = packageName;
        }
        
        @Override
        public void run()
        {
            Intent i = new Intent(MarketApplication.S_CONTEXT, ArchiveMonitorDownloadService.class);
            i.setAction(Intent.ACTION_PACKAGE_ADDED);
            i.putExtra("packagename", packageName);
            MarketApplication.S_CONTEXT.startService(i);
            Log.d("dm", "start package added service ");
        }
        
    }
    
    private class SendBroadThread implements Runnable
    {
        
        @Override
        public void run()
        {
            Intent intent = new Intent();
            intent.setAction("com.welleto.action.downloadstatus.update");
            MarketApplication.S_CONTEXT.sendBroadcast(intent);
            Log.d("dm", "send broadcast ");
        }
    }
    
    /**
     * The first call creates the instance and so starts both worker threads; later calls return it
     * without taking the lock.
     */
    public static SlientInstallManager getInstance()
    {
        if (S_INSTANCE == null)
        {
            synchronized (SlientInstallManager.class)
            {
                if (S_INSTANCE == null)
                {
                    S_INSTANCE = new SlientInstallManager();
                }
            }
        }
        return S_INSTANCE;
    }
    
    /**
     * Takes the same class lock as the creation step in getInstance; afterwards getInstance no
     * longer returns this object and builds a new manager with new threads.
     */
    public void shutDown()
    {
        synchronized (SlientInstallManager.class)
        {
            isQuit = true;
            if (mInstallTask != null)
            {
                mInstallTask.interrupt();
                mInstallTask = null;
            }
            if (mUninstallTask != null)
            {
                mUninstallTask.interrupt();
                mUninstallTask = null;
            }
            mUiHandler = null;
            S_INSTANCE = null;
        }
    }
    
    public void install(String filePath)
    {
        // Ignores empty paths and paths already waiting; the file being installed right now is no
        // longer in the queue, so it can be queued again.
        if (TextUtils.isEmpty(filePath) == false && mInstallQueue.contains(filePath) == false)
        {
            File file = new File(filePath);
            // Only existing files that ArchiveMonitorUtil accepts as archives are queued; anything
            // else is dropped without notice.
            if (file.exists() && ArchiveMonitorUtil.isArchiveFile(MarketApplication.S_CONTEXT, filePath))
            {
                mInstallQueue.offer(filePath);
            }
        }
    }
    
    public void uninstall(String packageName)
    {
        if (TextUtils.isEmpty(packageName) == false && mUnstallQueue.contains(packageName) == false)
        {
            mUnstallQueue.offer(packageName);
        }
    }
    
    public boolean isInstalling(String filePath)
    {
        // True only for the file the worker is handling now; a path still waiting in the queue
        // gives false.
        return TextUtils.isEmpty(filePath) ? false : (TextUtils.isEmpty(currentInstallFile) ? false : filePath
                .equals(currentInstallFile));
    }
    
    public boolean isUnstalling(String packageName)
    {
        return TextUtils.isEmpty(packageName) ? false : (TextUtils.isEmpty(currentUninstallPackage) ? false : (packageName
                .equals(currentUninstallPackage) || mUnstallQueue.contains(packageName)));
    }
    
    /**
     * 创建静默安装通知
     * 
     * @param packageInfo
     */
    public void initSilentInstallNotification(PackageInfo packageInfo)
    {
        NotificationManager mNotifyManager = (NotificationManager) MarketApplication.S_CONTEXT
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Built with the legacy Notification constructor and a custom RemoteViews layout;
        // FLAG_AUTO_CANCEL removes it once tapped.
        Notification mNotification = new Notification(R.drawable.push_local,
                MarketApplication.S_CONTEXT.getString(R.string.push_instupdatenotice), System.currentTimeMillis());
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        Intent intent = new Intent("com.welleto.market.ACTION_launch_app");
        intent.putExtra("packageName", packageInfo.packageName);
        // The request code is the package name's hash code, and extras do not distinguish
        // PendingIntents. So FLAG_CANCEL_CURRENT replaces only the one held by an earlier
        // notification for the same package.
        PendingIntent pi = PendingIntent.getBroadcast(MarketApplication.S_CONTEXT,
                packageInfo.packageName.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        RemoteViews rv = new RemoteViews(MarketApplication.S_CONTEXT.getPackageName(),
                R.layout.notification_recommend);
        rv.setImageViewResource(R.id.push_local_icon, R.drawable.push_local);
        rv.setTextViewText(R.id.push_app_name,
                packageInfo.applicationInfo.loadLabel(MarketApplication.S_CONTEXT.getPackageManager()));
        rv.setTextViewText(R.id.push_app_des, MarketApplication.S_CONTEXT.getString(R.string.push_silentnotice));
        // The time is formatted as HH:mm using the default locale and time zone.
        rv.setTextViewText(R.id.push_time, new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis())));
        rv.setImageViewBitmap(
                R.id.push_icon,
                ImageUtil.toBitmap(packageInfo.applicationInfo.loadIcon(MarketApplication.S_CONTEXT
                        .getPackageManager())));
        mNotification.contentIntent = pi;
        mNotification.contentView = rv;
        // Using the package name's hash as the id means a later notification for the same package
        // replaces the earlier one.
        int noticeID = packageInfo.packageName.hashCode();
        mNotifyManager.notify(noticeID, mNotification);
    }
    
    /**
     * Reads package info from an APK file on disk without installing it; any Throwable is
     * swallowed and gives null.
     */
    private PackageInfo getPackageInfo(String apkfile)
    {
        PackageManager pm = MarketApplication.S_CONTEXT.getPackageManager();
        PackageInfo pi = null;
        try
        {
            pi = pm.getPackageArchiveInfo(apkfile, PackageManager.GET_META_DATA);
        }
        catch (Throwable e)
        {
        }
        return pi;
    }
}
