/*
 * Drives DownloadManager, taken from its getInstance, through three downloads served by
 * MarketStubServer, and checks both the task state it reports and the bytes left on disk. setUp
 * resets the app with MarketTestSupport.freshApp before asking for the manager, and fixes the path
 * where the APK must land. tearDown sets the server's file slowdown back to zero. The pause test
 * reads the manager's stored sections through ArchiveMonitorDownloadDatabase by counting rows of
 * its subConfig table for the URL.
 */
package com.welleto.market.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.welleto.market.MarketTestSupport;
import com.welleto.market.util.Track;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.MarketStubServer;

/** The old engine fetching an APK from the stand-in server in two sections: whole, paused and continued, and a missing file. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private static final String PKG = "org.example.notes";
    private static final String URL = "http://api.market.example/apk/org.example.notes-3.apk";

    private final Application app = RuntimeEnvironment.getApplication();
    private DownloadManager dm;
    private File file;

    @Before
    public void setUp() throws Exception {
        MarketTestSupport.freshApp();
        // Named like the last path segment of URL; each test expects the download to land at
        // exactly this path.
        file = new File(MarketTestSupport.registerDownloadSpace(), "org.example.notes-3.apk");
        dm = DownloadManager.getInstance(app);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, because setSlowFiles is a static setting that would
        // otherwise slow every later test.
        MarketStubServer.setSlowFiles(0);
    }

    @Test
    public void downloadLandsWholeIsMarkedDoneAndGoesToTheInstaller() throws Exception {
        assertTrue(dm.startDownload(app, URL, "", "随手记事", PKG, "list-1001-0", Track.EnterPath.NORMAL));
        // Both conditions must hold within 15000 ms: the completion flag alone could be true
        // before the file is handed to the installer.
        assertTrue(MarketTestSupport.idleUntil(() -> dm.isDownloadCompleted(PKG) && MarketTestSupport.installerOpened(file), 15000));
        MarketTestSupport.assertServed(file);
        // The task is looked up again by its URL after completion, so it must still be registered
        // once finished.
        assertEquals(3, dm.getDownloadTaskByUrl(URL).getStatus());
    }

    @Test
    public void pausedMidwayContinuesToTheRightBytes() throws Exception {
        // A slowdown of 100 keeps the transfer running long enough to pause it after the first
        // bytes but before the end.
        MarketStubServer.setSlowFiles(100);
        assertTrue(dm.startDownload(app, URL, "", "随手记事", PKG, "list-1001-0", Track.EnterPath.NORMAL));
        // Pausing only after some bytes arrived makes the resume meaningful: the sections must
        // continue from non-zero offsets and still produce the exact file.
        assertTrue(MarketTestSupport.idleUntil(() -> dm.getDownloadTaskByUrl(URL).getDownloadedSize() > 0, 10000));
        Bundle b = new Bundle();
        // The action is addressed by the task's notify id under TASK_ID; the same bundle is reused
        // for continue with only TASK_PROCESS changed.
        b.putInt(DownloadManager.TASK_ID, dm.getDownloadTaskByUrl(URL).getNotifyId());
        b.putInt(DownloadManager.TASK_PROCESS, DownloadManager.DOWNLOAD_MANAGER_PAUSE);
        dm.handleAction(DownloadManager.DOWNLOAD_MANAGER_ACTION, b);
        // both sections stop and keep what they have (status 4)
        assertTrue(MarketTestSupport.idleUntil(() -> sectionsPaused() == 2, 10000));
        assertFalse(dm.isDownloadCompleted(PKG));

        // The slowdown is lifted before continuing so the rest arrives within the 15000 ms wait.
        MarketStubServer.setSlowFiles(0);
        b.putInt(DownloadManager.TASK_PROCESS, DownloadManager.DOWNLOAD_MANAGER_CONTINUE);
        dm.handleAction(DownloadManager.DOWNLOAD_MANAGER_ACTION, b);
        assertTrue(MarketTestSupport.idleUntil(() -> dm.isDownloadCompleted(PKG), 15000));
        MarketTestSupport.assertServed(file);
    }

    @Test
    public void missingFileEndsTheTaskInError() {
        String missing = "http://api.market.example/apk/org.example.none-1.apk";
        assertTrue(dm.startDownload(app, missing, "", "none", "org.example.none", "list-9-0", Track.EnterPath.NORMAL));
        // The wait polls until the task reports status 2 or 15000 ms pass.
        assertTrue(MarketTestSupport.idleUntil(() -> dm.getDownloadTaskByUrl(missing).getStatus() == 2, 15000));
        Intent last = null;
        // Only the last status broadcast is kept, since it carries the final state; if none was
        // sent, last stays null and the assertions below fail with a NullPointerException.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (DownloadManager.ACTION_UPDATE_DOWNLOAD_STATUS.equals(i.getAction())) {
                last = i;
            }
        }
        assertEquals("org.example.none", last.getStringExtra("packagename"));
        assertEquals(2, last.getIntExtra("status", -1));
    }

    private int sectionsPaused() {
        // Counts this URL's section rows stored with status 4 and at least one byte downloaded;
        // try-with-resources closes the cursor after counting.
        try (Cursor c = ArchiveMonitorDownloadDatabase.getInstance(app).query("subConfig", null,
                "apkurl=? AND status=4 AND downloaded>0", new String[] {URL}, null, null, null)) {
            return c.getCount();
        }
    }
}
