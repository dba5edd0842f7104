/*
 * Reads the err, result and ver members of a report reply and updates the stored report rows to
 * match. ReportRequest calls getResponseExtra and then handleResult with its ids: a failure code
 * marks the rows STATUS_FAILED, and any other code deletes them.
 */
package com.welleto.market.report;

import com.welleto.market.db.ReportDataDB;
import com.welleto.market.util.PBLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportResponse {

    public static final int HTTP_METHOD_ERROR = 1001;

    /**
     * 成功
     */
    public static final int CODE_SUCCESS = 0;

    /**
     * 失败
     */
    public static final int CODE_FAILED = -1;

    public static final String JSON_KEY_ERR = "err";
    public static final String JSON_KEY_RESULT = "result";
    public static final String JSON_KEY_VER = "ver";

    private static final String TAG = ReportResponse.class.getSimpleName();

    private String json;

    protected ReportDataDB mDB = new ReportDataDB();

    public ReportResponse(String json) {
        this.json = json;
    }

    /**
     * Only CODE_FAILED and HTTP_METHOD_ERROR count as failure; CODE_SUCCESS and every other code
     * fall through to success, so a reply with err 5 deletes its rows.
     */
    public final void handleResult(ResponseExtra extra, Long...reportDataIds) {
        int code = extra.code;
        PBLog.d(TAG, "response : " + extra.toString());
        switch (code) {
            case CODE_FAILED:
            case HTTP_METHOD_ERROR:
                handleFailed(extra.code, reportDataIds);
                break;
            case CODE_SUCCESS:
            default:
                handleSuccess(reportDataIds);
                break;
        }
    }

    /**
     * Members missing from the reply keep their defaults, and unparsable text leaves all defaults,
     * so a reply without err, such as {"result":true}, yields code -1 and is treated as failure.
     */
    public ResponseExtra getResponseExtra() {
        ResponseExtra extra = new ResponseExtra();
        JSONObject jo;
        try {
            jo = new JSONObject(json);
            if (jo.has(JSON_KEY_ERR)) {
                extra.code = jo.getInt(JSON_KEY_ERR);
            }
            if (jo.has(JSON_KEY_RESULT)) {
                extra.result = jo.getBoolean(JSON_KEY_RESULT);
            }
            if (jo.has(JSON_KEY_VER)) {
                extra.version = jo.getInt(JSON_KEY_VER);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return extra;
    }

    /**
     * 当上报成功时的处理
     */
    protected void handleSuccess(Long... reportDataIds) {
        PBLog.d(TAG, "report to server success delete report " + getIdString(reportDataIds));
        mDB.deleteReportDataById(reportDataIds);
    }

    /**
     * 上报失败时的处理
     */
    protected void handleFailed(int errCode, Long... reportDataIds) {
        PBLog.d(TAG, "report to server failed change reportData status " + getIdString(reportDataIds));
        mDB.updateReportDataStatusById(ReportData.STATUS_FAILED, reportDataIds.length, reportDataIds);
    }

    private String getIdString(Long[] reportDataIds) {
        String temp;

        // A null id array logs as an empty string.
        if (reportDataIds == null) {
            temp = "";
        } else {
            StringBuilder builder = new StringBuilder();
            for (Long reportDataId : reportDataIds) {
                builder.append(reportDataId).append(" ");
            }
            temp = builder.toString();
        }
        return temp;
    }

    /**
     * Defaults describe a failed reply, so a reply that sets no err is never taken as success.
     */
    public static class ResponseExtra {
        public int code = CODE_FAILED;
        public boolean result = false;
        public int version = -1;

        @Override
        public String toString() {
            return "ResponseExtra [code=" + code + ", result=" + result + ", version=" + version + "]";
        }
    }

}
