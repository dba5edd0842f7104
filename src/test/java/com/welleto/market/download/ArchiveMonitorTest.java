/*
 * Exercises ArchiveMonitorReceiver, ArchiveMonitorDownloadService and the download-status
 * broadcasts by hand. A test sends or delivers a broadcast; runStartedService then finds the
 * service Intent that was started and runs it through Robolectric. The outcome is read from
 * MarketStubServer's request log, the NotificationManager shadow, files on disk or MobclickAgent
 * log lines. downloaded seeds the download folder and the config table as a finished download
 * leaves them, so the package-added path has a row to match. The connectivity tests repeat
 * broadcasts until the wanted request has been seen, then wait for AnZhuoMarket's request pool to
 * drain before reading notifications.
 */
package com.welleto.market.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;

import com.welleto.market.AnZhuoMarket;
import com.welleto.market.MarketTestSupport;
import com.welleto.market.fragment.DownloadManageActivity;
import com.welleto.market.ui.Home;
import com.welleto.market.util.MarketSharedPreferrence;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import server.MarketStubServer;

/** The package/network monitor: the manifest's receiver, the service it starts, and TrackEventReceiver. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveMonitorTest {

    private Application app;
    private NotificationManager nm;
    private MarketStubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // nm is the manager whose shadow every notification check reads.
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        server = MarketTestSupport.freshApp();
    }

    @Test
    public void packageAddedReportsTheInstallAndDeletesTheApkWhenSetSo() throws Exception {
        // Both APKs are seeded before any broadcast, each with a config row carrying combid 7,
        // which the report below must echo as id 7.
        File notes = downloaded("org.example.notes", "org.example.notes-3.apk");
        File torch = downloaded("org.example.torch", "org.example.torch-5.apk");
        // Clearing the log first leaves only this test's analytics lines for events().
        ShadowLog.clear();
        packageAdded("org.example.notes");
        runStartedService();
        // Install reports go to /v1/tk/; the wait ends at the first one.
        assertTrue(MarketTestSupport.idleUntil(() -> server.received("/v1/tk/").size() == 1, 10000));
        String data = server.received("/v1/tk/").get(0).params().get("data");
        // event 2, the APK's file name and combid 7 together tie the report to the row that
        // downloaded seeded.
        assertTrue(data, data.contains("\"event\":2") && data.contains("\"apkname\":\"org.example.notes-3.apk\"") && data.contains("\"id\":\"7\""));
        // With the delete setting untouched, the APK must be gone after the install.
        assertFalse(notes.exists());
        // TrackEventReceiver got the install status and turned it into the analytics event
        assertTrue(events().toString(), events().stream().anyMatch(e -> e.startsWith("onEvent Download_Record") && e.contains("type=install")));

        // Turning the delete preference off before the second install must keep the torch APK on
        // disk.
        new MarketSharedPreferrence(app).saveBooleanConfig(app.getString(com.shenyingyong.market.R.string.preference_download_apk_delete_key), false);
        packageAdded("org.example.torch");
        runStartedService();
        // Waiting for the second report first, so the file is checked only after the torch install
        // was handled.
        assertTrue(MarketTestSupport.idleUntil(() -> server.received("/v1/tk/").size() == 2, 10000));
        assertTrue(torch.exists());
    }

    @Test
    public void pushMessageIsShownOnceAndOpensItsTab() throws Exception {
        // The next push reply carries a message, an app name and tab 2.
        server.setPush("{\"msg\":\"新游上线，快来试玩\",\"name\":\"消消乐园\",\"tab\":2}");
        connectUntilReceived("/v1/push/", 1);
        // The push is expected under notification id 0.
        assertTrue(MarketTestSupport.idleUntil(() -> shadowOf(nm).getNotification(0) != null, 10000));
        Notification n = shadowOf(nm).getNotification(0);
        assertTrue(texts(n).toString(), texts(n).contains("新游上线，快来试玩"));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Home.class.getName(), open.getComponent().getClassName());
        // The tab extra must carry the push's tab 2 through to Home.
        assertEquals(2, open.getIntExtra("tab", -1));

        // Cancelling removes the first notification, so a null after the second push request means
        // the same push was not posted again.
        nm.cancelAll();
        connectUntilReceived("/v1/push/", 2);
        assertNull(shadowOf(nm).getNotification(0));
    }

    @Test
    public void updateCheckNotificationNamesTheNewerApps() throws Exception {
        // Installed versions 1, 5 and 2; the notification must name notes and weather but not the
        // torch.
        installed("org.example.notes", 1, "随手记事");
        installed("org.example.torch", 5, "手电筒");
        installed("org.example.weather", 2, "天气早知道");
        connectUntilReceived("/v1/getUpListByVersion/", 1);
        // The update-check notification is expected under id 17.
        assertTrue(MarketTestSupport.idleUntil(() -> shadowOf(nm).getNotification(17) != null, 10000));
        Notification n = shadowOf(nm).getNotification(17);
        String shown = texts(n).toString();
        assertTrue(shown, shown.contains("随手记事") && shown.contains("天气早知道") && !shown.contains("手电筒"));
        // The PendingIntent holds several Intents; the last one is the screen opened on top, which
        // must be the download manager on tab 4.
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        Intent target = opens[opens.length - 1];
        assertEquals(DownloadManageActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(4, target.getIntExtra("tab", -1));
    }

    @Test
    public void downloadStatusBroadcastsBecomeAnalyticsEvents() {
        installed("org.example.notes", 1, "随手记事");
        ShadowLog.clear();
        // finished while an older version is installed: the install that follows counts as an update
        DownloadManager.sendUpdateDownloadStatusBroadcast(app, 1001, "org.example.notes", 3);
        // Status 3 and then 5 for the same id and package must give two Download_Record events in
        // this order: download_finished, then install marked distribute_second.
        DownloadManager.sendUpdateDownloadStatusBroadcast(app, 1001, "org.example.notes", 5);
        // Runs the receivers queued by the two broadcasts before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> record = events().stream().filter(e -> e.startsWith("onEvent Download_Record")).collect(Collectors.toList());
        assertEquals(record.toString(), 2, record.size());
        assertTrue(record.get(0), record.get(0).contains("type=download_finished"));
        assertTrue(record.get(1), record.get(1).contains("type=install") && record.get(1).contains("distribute_second"));
    }

    @Test
    public void launchAppBroadcastOpensTheNamedApp() {
        installed("org.example.notes", 3, "随手记事");
        // The package name travels in the packageName extra; the receiver must start that
        // package's launch activity.
        app.sendBroadcast(new Intent(ArchiveMonitorReceiver.ACTION_LAUNCH_APP).putExtra("packageName", "org.example.notes"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ComponentName("org.example.notes", "org.example.notes.Main"), shadowOf(app).getNextStartedActivity().getComponent());
    }

    /** An APK the old engine finished downloading: the file and its config row. */
    private File downloaded(String pkg, String name) throws Exception {
        // The file is copied from stubs/server/apk into the folder given by
        // ArchiveMonitorUtil.getDownloadPath(), so it has real content.
        File apk = new File(ArchiveMonitorUtil.getDownloadPath(), name);
        Files.copy(Paths.get("stubs/server/apk", name), apk.toPath());
        // status 3 marks the row as finished, filename is the absolute path that may be deleted,
        // and combid is the id the install report echoes.
        ContentValues cv = new ContentValues();
        cv.put("filename", apk.getAbsolutePath());
        cv.put("packagename", pkg);
        cv.put("status", 3);
        cv.put("combid", "7");
        ArchiveMonitorDownloadDatabase.getInstance(app).insert("config", null, cv);
        return apk;
    }

    /** A launchable package on the phone. */
    private static void installed(String pkg, int versionCode, String label) {
        // The version name is the code plus ".0", so 3 gives "3.0".
        MarketTestSupport.installPackage(pkg, versionCode + ".0", versionCode, label, null);
    }

    /**
     * The system's package-added broadcast, to the receiver the manifest declares for it (Robolectric's sendBroadcast drops
     * the manifest filters' package: scheme, so it is resolved through the PackageManager as the system does).
     */
    private void packageAdded(String pkg) throws Exception {
        // The data URI uses the package: scheme with the package name, as the system sends it.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(added, 0);
        // The first resolved receiver must be ArchiveMonitorReceiver, so the test stops here
        // rather than calling another class.
        assertEquals(ArchiveMonitorReceiver.class.getName(), receivers.get(0).activityInfo.name);
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, added);
    }

    /** Runs the service as the host would for the Intent the receiver started it with. */
    private void runStartedService() {
        // Idling first lets the receiver's service starts land before the started-service queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Each getNextStartedService call takes one Intent off the queue, so other services are
        // passed over and dropped until the monitor service turns up.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (ArchiveMonitorDownloadService.class.getName().equals(started.getComponent().getClassName())) {
                // create() then startCommand(0, 1) runs onCreate and onStartCommand with flags 0
                // and start id 1.
                Robolectric.buildService(ArchiveMonitorDownloadService.class, started).create().startCommand(0, 1);
                return;
            }
        }
        // Reached when the queue is emptied without finding the monitor service.
        throw new AssertionError("the receiver started no ArchiveMonitorDownloadService");
    }

    /** Connectivity changes until the service (which picks push or update check at random) has made the request. */
    private void connectUntilReceived(String path, int count) throws Exception {
        // Up to 30 rounds of one connectivity change each, stopping as soon as the count is
        // reached; when the service picks the other request, that round is simply spent.
        for (int i = 0; i < 30 && server.received(path).size() < count; i++) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            runStartedService();
            awaitRequests();
        }
        // Exact equality also catches an extra request beyond count.
        assertEquals(count, server.received(path).size());
    }

    /** Lets AnZhuoMarket's request threads finish what they were given (the push or update check and its notification). */
    private void awaitRequests() throws Exception {
        // mPool is read by reflection; completed equal to total means nothing is left queued or
        // running, and the two counts are polled because both keep growing.
        ThreadPoolExecutor requests = ReflectionHelpers.getField(AnZhuoMarket.getInstance(app), "mPool");
        assertTrue(MarketTestSupport.idleUntil(() -> requests.getCompletedTaskCount() == requests.getTaskCount(), 10000));
    }

    private List<String> texts(Notification n) {
        // Inflates the notification's RemoteViews into a throwaway FrameLayout, so its text views
        // can be read like any other layout.
        return MarketTestSupport.texts(n.contentView.apply(app, new FrameLayout(app)));
    }

    private static List<String> events() {
        // Analytics calls are read from log lines tagged MobclickAgent, keeping only the message
        // text.
        return ShadowLog.getLogsForTag("MobclickAgent").stream().map(l -> l.msg).collect(Collectors.toList());
    }
}
