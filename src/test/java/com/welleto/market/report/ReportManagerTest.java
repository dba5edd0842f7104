/*
 * Sends download reports through the report manager to a stub server whose report error code each
 * test sets, then polls the report table until the report thread has saved, marked or removed
 * rows. A refused send leaves the row in STATUS_FAILED. A later reportFailedHistoryData posts the
 * failed rows to /core/cached: an accepted post clears them, and a 404 leaves them failed. setUp
 * shuts down any existing manager before taking the one the test uses.
 */
package com.welleto.market.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welleto.market.MarketTestSupport;
import com.welleto.market.db.ReportDataDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.MarketStubServer;

/** The ad-event reports: saved to the report table, sent to the report host, and failed ones sent again. */
@RunWith(RobolectricTestRunner.class)
public class ReportManagerTest {

    private MarketStubServer server;
    private ReportManager manager;
    /**
     * A separate accessor on the same report table, used only to read what the manager wrote.
     */
    private final ReportDataDB db = new ReportDataDB();

    @Before
    public void setUp() throws Exception {
        server = MarketTestSupport.server();
        // Any manager left over from an earlier test is shut down first, so the manager taken on
        // the next line is the one obtained after that shutdown.
        ReportManager.getInstance(RuntimeEnvironment.getApplication()).shutDown();
        manager = ReportManager.getInstance(RuntimeEnvironment.getApplication());
        db.queryReportByType(ReportData.STATUS_FAILED); // the table exists before the report thread and the test both open it
    }

    @Test
    public void refusedReportIsKeptAndSentAgainWithTheFailedHistory() {
        // A nonzero error code makes the server refuse the send; -1 here and 404 below both end
        // with the row failed, and 0 lets sends through.
        server.setReportErr(-1);
        manager.report(download("1001"));
        // The send and the status update happen off the test's thread, so the table is polled for
        // up to 10000 ms instead of checked once.
        assertTrue(MarketTestSupport.idleUntil(() -> db.queryReportByType(ReportData.STATUS_FAILED).size() == 1, 10000));
        // A live report goes to /core/url with the app id as a plain appid parameter.
        assertEquals("1001", server.received("/core/url").get(0).params().get("appid"));

        server.setReportErr(0);
        manager.reportFailedHistoryData();
        // Also waiting for no STATUS_PROGRESS rows means the manager has finished updating
        // statuses, so the failed-row check below cannot see a half-done state.
        assertTrue(MarketTestSupport.idleUntil(() -> server.received("/core/cached").size() == 1
                && db.queryReportByType(ReportData.STATUS_PROGRESS).isEmpty(), 10000));
        // The history post carries the failed reports as JSON under the category's key, so the
        // test looks for the appid pair inside that text.
        String sent = server.received("/core/cached").get(0).params().get(ReportData.CATEGORY_DOWNLOAD);
        assertTrue(sent, sent != null && sent.contains("\"appid\":\"1001\""));
        assertTrue(db.queryReportByType(ReportData.STATUS_FAILED).isEmpty());
    }

    @Test
    public void anAcceptedReportLeavesTheFailedOnesToBeSentAgain() {
        server.setReportErr(-1);
        manager.report(download("1003"));
        assertTrue(MarketTestSupport.idleUntil(() -> db.queryReportByType(ReportData.STATUS_FAILED).size() == 1, 10000));
        server.setReportErr(0);
        manager.report(download("1004"));
        assertTrue(MarketTestSupport.idleUntil(() -> server.received("/core/url").size() == 2
                && db.queryReportByType(ReportData.STATUS_PROGRESS).isEmpty(), 10000));
        // An accepted new report does not clear or resend the older failed row; only
        // reportFailedHistoryData does that.
        assertEquals(1, db.queryReportByType(ReportData.STATUS_FAILED).size());
    }

    @Test
    public void reportToAnUnreachableHostStaysFailed() {
        server.setReportErr(404);
        manager.report(download("1002"));
        assertTrue(MarketTestSupport.idleUntil(() -> db.queryReportByType(ReportData.STATUS_FAILED).size() == 1, 10000));
        manager.reportFailedHistoryData();
        // The resend does reach /core/cached; the second wait shows the refused answer puts the
        // row back to failed rather than dropping it.
        assertTrue(MarketTestSupport.idleUntil(() -> server.received("/core/cached").size() == 1, 10000));
        assertTrue(MarketTestSupport.idleUntil(() -> db.queryReportByType(ReportData.STATUS_FAILED).size() == 1, 10000));
    }

    /**
     * Builds the smallest report the tests need: only category and appId are set.
     */
    private static ReportData download(String appId) {
        ReportData data = new ReportData();
        data.category = ReportData.CATEGORY_DOWNLOAD;
        data.appId = appId;
        return data;
    }
}
