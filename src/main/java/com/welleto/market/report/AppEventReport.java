/*
 * Sends one event report for a single ReportData as a GET request and keeps a database copy until
 * the outcome is known. ReportExecutor.executeReport calls onPrepareExcuteReport, which builds the
 * query parameters, stores them as JSON in a STATUS_PROGRESS row and creates the AppEventRequest
 * tagged with that row's id; generateRequest then hands the request to the shared queue. A network
 * error marks the row STATUS_FAILED, while a server reply is settled through ReportRequest and
 * ReportResponse using the same id.
 */
package com.welleto.market.report;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welleto.market.db.ReportDataDB;
import com.welleto.market.util.PBLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于一般广告事件上报
 */
public class AppEventReport extends ReportExecutor implements Response.ErrorListener {

    private static final String TAG = AppEventReport.class.getSimpleName();

    private ReportData mData;

    private AppEventRequest mRequest;

    ReportDataDB mDB = new ReportDataDB();

    AppEventReport(ReportData data) {
        mData = data;
    }

    /**
     * Stores the parameters as the row's JSON payload; the id returned by the insert is written
     * back into the ReportData, and createRequest attaches it to the request only when it is not
     * -1.
     */
    private void saveReportData(ReportData reportData, HashMap<String, String> buildUrlParam) {
        String jsonData = genJsonData(buildUrlParam);
        reportData.reportJsonData = jsonData;
        reportData.status = ReportData.STATUS_PROGRESS;
        reportData.createTime = System.currentTimeMillis();

        reportData.id = mDB.insertReportData(reportData);

    }

    /**
     * Each map entry becomes one string member; an entry whose put fails is skipped instead of
     * aborting the whole object.
     */
    private String genJsonData(HashMap<String, String> buildUrlParam) {
        JSONObject json = new JSONObject();
        Set<Map.Entry<String, String>> entrySet = buildUrlParam.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            try {
                json.put(next.getKey(), next.getValue());
            } catch (JSONException e) {
                continue;
            }
        }
        return json.toString();
    }

    /**
     * Only appid and sid carry data, both taken from data.appId; ofl is fixed to "1" and every
     * other key is sent as an empty string.
     */
    private void buildUrlParam(final ReportData data, HashMap<String, String> paramsMap) {

        paramsMap.put("appid", data.appId);
        paramsMap.put("sid", data.appId);
        paramsMap.put("adid", "");
        paramsMap.put("campid", "");
        paramsMap.put("grpid", "");
        paramsMap.put("adowner", "");
        paramsMap.put("pid", "");
        paramsMap.put("appv", "");
        paramsMap.put("adtype", "");
        paramsMap.put("pkg", "");
        paramsMap.put("url", "");
        paramsMap.put("evt", "");
        paramsMap.put("os", "");
        paramsMap.put("ofl", "1");
        paramsMap.put("rm", "");
        paramsMap.put("test", "");
        paramsMap.put("osv", "");
        paramsMap.put("isp", "");
        paramsMap.put("imei", "");
        paramsMap.put("net", "");
        paramsMap.put("sdkv", "");
        paramsMap.put("uniqid", "");
        paramsMap.put("kst", "");
        paramsMap.put("kst", "");
        paramsMap.put("rs", "");
        paramsMap.put("anid", "");
        paramsMap.put("imsi", "");
        paramsMap.put("imsi", "");
        paramsMap.put("rnd", "");
        paramsMap.put("wmac", "");
        paramsMap.put("wmac", "");

    }

    @Override
    protected ReportRequest generateRequest() {
        return mRequest;
    }

    /**
     * Returns false only when no ReportData was given, in which case nothing is saved and
     * executeReport queues nothing.
     */
    private boolean createRequest() {
        boolean flag = false;
        if (mData != null) {
            HashMap<String, String> paramsMap = new HashMap<String, String>();
            buildUrlParam(mData, paramsMap);

            // 要先保存到report表中等到上报成功后再删除该表
            saveReportData(mData, paramsMap);

            mRequest = new AppEventRequest(paramsMap, this);

            PBLog.d(TAG, "save report to DB : " + mData.toString());

            if (mData.id != -1) {
                mRequest.addReportIds(mData.id);
            }
            flag = true;
        }
        return flag;
    }

    @Override
    protected boolean onPrepareExcuteReport() {
        return createRequest();
    }

    /**
     * The host could not be reached: the saved record is marked STATUS_FAILED, to be sent again.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        // The count argument passed here is 1, for the single row this report owns.
        mDB.updateReportDataStatusById(ReportData.STATUS_FAILED, 1, mData.id);
    }

}
