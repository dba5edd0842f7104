/*
 * Exercises the download list screen, DownloadActivity, with downloads started through
 * KekeDownloadManager, watching the row's button, the screen's texts, the notification and the
 * activities started. setUp resets the app, fixes where the APK must land and takes the manager;
 * startDownload adds the task. The first test pauses and continues one slowed download until it
 * offers install; the second lets a download finish before the screen opens and deletes it there.
 * button, nextStarted and assertInstaller read the row's button and check the install request.
 */
package com.welleto.market.fragment;

import static com.welleto.market.MarketTestSupport.idleUntil;
import static com.welleto.market.MarketTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import com.shenyingyong.market.R;
import com.solvimex.download.DownloadInfo;
import com.solvimex.download.KekeDownloadManager;
import com.welleto.market.MarketTestSupport;
import com.welleto.market.util.Track;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.MarketStubServer;

/** The download list (DownloadActivity): a download of the new engine shown there pauses, resumes, finishes, installs and is deleted. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    private static final String URL = "http://api.market.example/apk/org.example.notes-3.apk";

    private Application app;
    private KekeDownloadManager dm;
    private File apk;

    @Before
    public void setUp() throws Exception {
        MarketTestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        apk = new File(MarketTestSupport.registerDownloadSpace(), "org.example.notes-3.apk");
        dm = KekeDownloadManager.getInstance(app);
    }

    /** Starts the download as the app's download buttons do. */
    private void startDownload() {
        dm.addDownload(URL, "org.example.notes", "随手记事", null, Track.EnterPath.NORMAL);
    }

    @Test
    public void downloadInListPausesResumesFinishesAndInstalls() throws Exception {
        MarketStubServer.setSlowFiles(300); // a transfer of about two seconds, to pause in
        // The screen is set up before the download starts, so its row must appear and update while
        // the transfer runs.
        DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class, new Intent(app, DownloadActivity.class)).setup().get();
        startDownload();
        // once the transfer begins, the notification tells of it and opens this list
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification with id 100 only appears once the transfer begins; its content
        // PendingIntent is read through the shadow to get the saved Intent it would start.
        assertTrue(idleUntil(() -> shadowOf(nm).getNotification(100) != null, 10000));
        Intent open = shadowOf(shadowOf(nm).getNotification(100).contentIntent).getSavedIntent();
        assertEquals(DownloadActivity.class.getName(), open.getComponent().getClassName());
        // Taken as the only task, since setUp began from a fresh app and one download was added.
        DownloadInfo task = dm.getAllTasks().get(0);

        button(a).performClick(); // 暂停
        assertTrue(idleUntil(() -> "继续".equals(button(a).getText().toString()), 10000));
        assertTrue(texts(a.getWindow().getDecorView()).contains("已暂停"));
        // Fewer completed bytes than the total after the button switched shows the pause took hold
        // before the end of the file.
        assertTrue(task.completeSize < task.totalSize);

        button(a).performClick(); // 继续
        // The wait is 20000 ms because the slowdown of 300 set above still applies after
        // continuing.
        assertTrue(idleUntil(() -> "安装".equals(button(a).getText().toString()), 20000));
        List<String> shown = texts(a.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("随手记事") && shown.contains("下载完成") && shown.contains("100%"));
        MarketTestSupport.assertServed(apk);

        // the finished download asks the system installer by itself (no root here), and the row's button asks again
        assertInstaller(nextStarted());
        button(a).performClick();
        assertInstaller(nextStarted());
    }

    @Test
    public void deleteFromListRemovesTaskFileAndNotification() {
        startDownload();
        // Waits for status 3 before building the screen, so the row is created for an already
        // finished task.
        assertTrue(idleUntil(() -> dm.getAllTasks().get(0).status == 3, 10000));
        DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class, new Intent(app, DownloadActivity.class)).setup().get();
        // The result is not asserted; if the delete view never appears, the click on the next line
        // fails.
        idleUntil(() -> a.findViewById(R.id.download_delete) != null, 5000);
        a.findViewById(R.id.download_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 确定
        assertTrue(idleUntil(() -> !texts(a.getWindow().getDecorView()).contains("随手记事"), 5000));
        // Deleting must remove the task, the downloaded file and notification 100 together.
        assertTrue(dm.getAllTasks().isEmpty());
        assertFalse(apk.exists());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100));
    }

    private static Button button(DownloadActivity a) {
        return (Button) a.findViewById(R.id.download_pause);
    }

    private Intent nextStarted() {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the Intent it polled; polling stops at the
        // first started activity, and null is returned if none starts within 10000 ms.
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    private void assertInstaller(Intent intent) {
        // An install request must have the VIEW action, a file URI of the expected APK and the APK
        // MIME type.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(apk), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }
}
