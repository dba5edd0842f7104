/*
 * Builds the POST body for a batch of stored reports. getBody rebuilds it on each call: the base
 * parameters become a JSON object, then each report's saved JSON is parsed and appended to an
 * array named after its category. For example, two DownloadList rows and one DisplayList row give
 * {"DownloadList":[{…},{…}],"DisplayList":[{…}]}.
 */
package com.welleto.market.report;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.welleto.market.util.PBLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFailedDataReportRequest extends ReportRequest {
    private List<ReportData> mDatas;

    public HistoryFailedDataReportRequest(List<ReportData> datas, Response.ErrorListener listener) {
        super(Request.Method.POST, HISTORY_URL, listener);
        mDatas = datas;
    }

    private String buildPostParam() {
        Map<String, String> params = new HashMap<String, String>();
        // The base hook in ReportRequest adds nothing, so unless it is overridden the body holds
        // only the category arrays.
        fillBaseParam(params);

        JSONObject json = buildBaseJson(params);

        return genFailedDataBody(json);
    }

    /**
     * A JSONException, such as one from a malformed stored payload, ends the loop; reports already
     * added stay in the body and the rest are left out.
     */
    private String genFailedDataBody(JSONObject json) {
        try {
            Iterator<ReportData> iterator = mDatas.iterator();
            while (iterator.hasNext()) {
                ReportData data = iterator.next();
                JSONArray arrary = getJsonArray(json, data);

                JSONObject value = new JSONObject(data.reportJsonData);
                arrary.put(value);
            }
        } catch (JSONException e) {
            PBLog.e("gen Json error", e);
        }

        return json.toString();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        String reportStr = buildPostParam();
        // Encoded with the platform default charset, since getBytes is called without one.
        return reportStr.getBytes();
    }

    private JSONObject buildBaseJson(Map<String, String> baseMap) {
        JSONObject json = new JSONObject();
        Set<Map.Entry<String, String>> entrySet = baseMap.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
        try {
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                json.put(next.getKey(), next.getValue());
            }
        } catch (JSONException e) {
        }

        return json;
    }

    /**
     * Reuses the array already stored under the category, so rows of one category share one array.
     */
    private JSONArray getJsonArray(JSONObject baseJson, ReportData data) throws JSONException {
        JSONArray array;
        String names = data.category;
        if (baseJson.has(names)) {
            array = baseJson.getJSONArray(names);
        } else {
            PBLog.d("Generate new Json Array name is = " + names);
            array = new JSONArray();
            baseJson.put(names, array);
        }

        return array;
    }
}
