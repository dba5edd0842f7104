/*
 * Resends, as one batched POST, the stored reports that queryReportByType returns for
 * STATUS_FAILED. The prepare step loads those rows, moves them to STATUS_PROGRESS and builds a
 * HistoryFailedDataReportRequest carrying all their ids; the shared queue then sends it, and those
 * ids decide which rows a server reply deletes or marks failed again.
 */
package com.welleto.market.report;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welleto.market.db.ReportDataDB;
import com.welleto.market.util.PBLog;

import java.util.List;

public class HistoryFailedDataReport extends ReportExecutor implements Response.ErrorListener {
    private static final String TAG = HistoryFailedDataReport.class.getSimpleName();

    private static final int HISTORY_COUNT = 20;

    private HistoryFailedDataReportRequest mReportRequest;

    private ReportDataDB mDB = new ReportDataDB();

    @Override
    protected ReportRequest generateRequest() {
        return mReportRequest;
    }

    @Override
    protected boolean onPrepareExcuteReport() {
        return uploadHistoryFailedDatas();
    }

    private boolean uploadHistoryFailedDatas() {
        List<ReportData> datas = getFailedDatas();

        boolean flag = false;

        // With no failed rows the method returns false, so executeReport queues nothing.
        if (datas == null || datas.size() == 0) {
            PBLog.d(TAG, "No failure datas ");
        } else {
            Long[] ids = new Long[datas.size()];
            for (int i = 0; i < datas.size(); i++) {
                ids[i] = datas.get(i).id;
            }

            mDB.updateReportDataStatusById(ReportData.STATUS_PROGRESS, HISTORY_COUNT, ids);

            mReportRequest = new HistoryFailedDataReportRequest(datas, this);
            mReportRequest.addReportIds(ids);

            flag = true;
        }

        return flag;
    }

    private List<ReportData> getFailedDatas() {
        List<ReportData> appList = mDB.queryReportByType(ReportData.STATUS_FAILED);
        PBLog.d(TAG, " failed data count :" + appList.size());
        return appList;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // On a network error the whole batch goes back to STATUS_FAILED, using the ids stored on
        // the request, which is the state getFailedDatas looks for on the next run.
        mDB.updateReportDataStatusById(ReportData.STATUS_FAILED, HISTORY_COUNT, mReportRequest.getReportDataIds());
    }

}
