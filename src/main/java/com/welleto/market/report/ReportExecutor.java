/*
 * Template for sending one report: executeReport runs the subclass's preparation, and only when it
 * returns true takes the request from generateRequest, turns off caching and adds it to the shared
 * queue.
 */
package com.welleto.market.report;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.welleto.market.MarketApplication;

/**
 * All instances share one Volley queue, created and started on the application context.
 */
public abstract class ReportExecutor {
    private static RequestQueue sRequestQueue;

    public ReportExecutor() {
        synchronized (ReportExecutor.class) {
            if (sRequestQueue == null) {
                sRequestQueue = Volley.newRequestQueue(MarketApplication.S_CONTEXT);
                sRequestQueue.start();
            }
        }
    }

    public void executeReport() {
        boolean result = onPrepareExcuteReport();

        if (result) {
            ReportRequest request = generateRequest();
            request.setShouldCache(false);
            sRequestQueue.add(request);
        }
    }

    /**
     * 用于执行上报前的一些操作
     * 
     * @return 表明上报前操作成功或者失败，失败则不执行上报操作
     */
    protected abstract boolean onPrepareExcuteReport();

    /**
     * Called only after onPrepareExcuteReport returned true, so subclasses build the request in
     * that step and return it here.
     */
    protected abstract ReportRequest generateRequest();

}
