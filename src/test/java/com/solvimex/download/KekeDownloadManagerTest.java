/*
 * Runs KekeDownloadManager against MarketStubServer under Robolectric: each test queues a
 * download, then polls with idleUntil until the listener lists, the manager's detail or the
 * download table reach the expected state. setUp resets the app and download space before taking
 * the shared manager and registering the recorder; tearDown removes it and clears the slow-file
 * setting so one throttled test does not slow the next.
 */
package com.solvimex.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.welleto.market.MarketTestSupport;
import com.welleto.market.database.DatabaseOpenHelper;
import com.welleto.market.database.DownloadDataDB;
import com.welleto.market.download.ArchiveMonitorUtil;
import com.welleto.market.util.Track;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.MarketStubServer;

/** The Keke engine fetching an APK from the stand-in server: whole, cancelled and resumed, and a missing file. */
@RunWith(RobolectricTestRunner.class)
public class KekeDownloadManagerTest {

    private static final String URL = "http://api.market.example/apk/org.example.torch-5.apk";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists let the listener add entries while the test thread reads them without a
     * lock.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    private final List<String> completed = new CopyOnWriteArrayList<>();
    private final DownloadListener recorder = new DownloadListener() {
        public void onDownloadEvent(DownloadRequest request, int event) { events.add(event); }
        public void onDeownloadError(DownloadRequest request, DownloadException e) { errors.add(e.getErrorCode()); }
        public void onProcess(DownloadRequest request, long completeSize, long totalSize) { }
        public void onDownloadComplete(DownloadResponse response) { completed.add(response.getUrl()); }
    };
    private KekeDownloadManager km;

    @Before
    public void setUp() throws Exception {
        MarketTestSupport.freshApp();
        MarketTestSupport.registerDownloadSpace();
        // getInstance returns one shared manager, so the recorder must be removed in tearDown or
        // later tests would record into these lists.
        km = KekeDownloadManager.getInstance(app);
        km.AddObserver(recorder);
    }

    @After
    public void tearDown() {
        km.RemoveObserver(recorder);
        MarketStubServer.setSlowFiles(0);
    }

    @Test
    public void downloadLandsWholeIsMarkedDoneAndGoesToTheInstaller() throws Exception {
        km.addDownload(URL, "org.example.torch", "手电筒", "", Track.EnterPath.NORMAL);
        File file = new File(ArchiveMonitorUtil.getDownloadPath(), "org.example.torch-5.apk");
        assertTrue(MarketTestSupport.idleUntil(() -> completed.contains(URL) && MarketTestSupport.installerOpened(file), 20000));
        MarketTestSupport.assertServed(file);
        // 3 is the state Utils.getKekeStatus labels as finished; the database row is polled rather
        // than read at once, so a write that lands later still passes.
        assertEquals(3, km.getDownloadDetail(URL).status);
        assertTrue(MarketTestSupport.idleUntil(() -> new DownloadDataDB().isExist(URL).download_status == 3, 5000));
    }

    @Test
    public void cancelledMidwayResumesToTheRightBytes() throws Exception {
        // Throttling the server's file responses gives the cancel time to arrive before the last
        // byte.
        MarketStubServer.setSlowFiles(100);
        km.addDownload(URL, "org.example.torch", "手电筒", "", Track.EnterPath.NORMAL);
        assertTrue(MarketTestSupport.idleUntil(() -> km.getDownloadDetail(URL).completeSize > 0, 10000));
        km.cancelDownload(URL);
        // Waiting for event 1003 makes the detail read below reflect the state after the cancel.
        assertTrue(MarketTestSupport.idleUntil(() -> events.contains(1003), 10000));
        DownloadInfo info = km.getDownloadDetail(URL);
        // 4 is the paused state in getKekeStatus, and a part must still be missing for the resume
        // to matter.
        assertEquals(4, info.status);
        assertTrue(info.completeSize + " of " + info.totalSize, info.completeSize < info.totalSize);

        MarketStubServer.setSlowFiles(0);
        // The resume starts from the detail read after the cancel; assertServed then compares the
        // whole file, so a wrong byte offset fails the test.
        assertTrue(km.resumeOldDownload(info));
        assertTrue(MarketTestSupport.idleUntil(() -> completed.contains(URL), 15000));
        MarketTestSupport.assertServed(new File(info.fullFilePath));
    }

    @Test
    public void missingFileReachesTheListenerAsSizeUnknown() {
        String missing = "http://api.market.example/apk/org.example.none-1.apk";
        km.addDownload(missing, "org.example.none", "none", "", Track.EnterPath.NORMAL);
        assertTrue(MarketTestSupport.idleUntil(() -> !errors.isEmpty(), 15000));
        // Only one error reaches the listener although the table counts four failures below, so
        // retries are not reported one by one.
        assertEquals(List.of(100012), errors);
        // 2 is the failed state in getKekeStatus.
        assertEquals(2, km.getDownloadDetail(missing).status);
        // the first try and its three retries each count as one failure
        assertTrue(MarketTestSupport.idleUntil(() -> failedCount(missing) == 4, 5000));
    }

    /**
     * Reads failed_count of the url's row in the download table, or -1 when there is no row;
     * try-with-resources closes the cursor.
     */
    private int failedCount(String url) {
        try (Cursor c = DatabaseOpenHelper.getInstance(app).getReadableDatabase()
                .rawQuery("select failed_count from download where url = ?", new String[] {url})) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }
}
