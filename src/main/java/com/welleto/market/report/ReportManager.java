/*
 * Runs every report on one background thread. report and reportFailedHistoryData only post
 * messages; the handler on the TriggerHandlerThread looper then creates an AppEventReport or
 * HistoryFailedDataReport and executes it, so their database work happens off the caller's thread
 * and in the order messages were posted. shutDown quits that looper and clears the singleton, so a
 * later getInstance starts a fresh thread.
 */
package com.welleto.market.report;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class ReportManager {

    private static final String TAG = ReportManager.class.getSimpleName();

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance; the
     * context of the call that creates it is the one kept.
     */
    private static volatile ReportManager S_INSTANCE;

    /**
     * Message codes for the two kinds of work; they must differ, since handleMessage tells them
     * apart only by msg.what.
     */
    private static final int REPORT_GET_REQUEST = 0x3e9;
    private Context mContext;

    private ReportMessageHandler mReportHandler;
    private Looper mReportLooper;
    
    private static final int REPORT_HISTORY_FAILED_DATA = 0x3ea;

    public static ReportManager getInstance(Context context) {
        if (S_INSTANCE == null) {
            synchronized (ReportManager.class) {
                if (S_INSTANCE == null) {
                    S_INSTANCE = new ReportManager(context);
                }
            }
        }
        return S_INSTANCE;
    }

    private ReportManager(Context context) {
        mContext = context;
        HandlerThread reportHandlerThread = new HandlerThread("TriggerHandlerThread");
        reportHandlerThread.start();
        mReportLooper = reportHandlerThread.getLooper();
        mReportHandler = new ReportMessageHandler(mReportLooper, this);
    }

    public void report(ReportData data) {

        Message message = mReportHandler.obtainMessage(REPORT_GET_REQUEST);
        message.obj = data;
        message.sendToTarget();
    }

    public void reportFailedHistoryData() {
        mReportHandler.sendEmptyMessage(REPORT_HISTORY_FAILED_DATA);
    }

    public void shutDown() {
        synchronized (ReportManager.class) {
            if (mReportLooper != null) {
                mReportLooper.quit();
                mReportLooper = null;
            }
            S_INSTANCE = null;
        }
    }

    private static class ReportMessageHandler extends Handler {
        /**
         * Held weakly so a queued message does not keep the manager alive; once it has been
         * collected, incoming messages are dropped.
         */
        private final WeakReference<ReportManager> mReportManagerRef;

        public ReportMessageHandler(Looper looper, ReportManager manager) {
            super(looper);
            mReportManagerRef = new WeakReference<ReportManager>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            ReportManager manager = mReportManagerRef.get();
            if (manager != null) {
                int what = msg.what;
                if (REPORT_GET_REQUEST == what) {
                    new AppEventReport((ReportData) msg.obj).executeReport();
                } else if (REPORT_HISTORY_FAILED_DATA == what) {
                    HistoryFailedDataReport report = new HistoryFailedDataReport();
                    report.executeReport();
                }
            }
        }
    }
}
