/*
 * Base Volley request for reports whose reply is read as text and settled against the local report
 * table. parseNetworkResponse decodes the body, and deliverResponse turns it into a ReportResponse
 * and passes every id added through addReportIds, so a reply deletes or marks failed exactly the
 * rows this request carried. Network errors bypass this path and go to the ErrorListener given to
 * the constructor.
 */
package com.welleto.market.report;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public abstract class ReportRequest extends Request<String> {

    public static final String BASE_GET_URL = "http://service.cocounion.com/core/url?";
    public static final String HISTORY_URL = "http://service.cocounion.com/core/cached";
    public static final String BASE_URL = "http://service.cocounion.com/core/url";
    
    /**
     * Starts empty and is what getHeaders returns, so headers added with setHeader go out with the
     * request.
     */
    protected HashMap<String, String> mHeader = new HashMap<String, String>();
    
    private LinkedList<Long> mReportIds = new LinkedList<Long>();

    public ReportRequest(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeader;
    }
    
    public void setHeader(String key, String value) {
        mHeader.put(key, value);
    }

    @Override
    protected void deliverResponse(String response) {
        ReportResponse resp = new ReportResponse(response);
        ReportResponse.ResponseExtra responseExtra = resp.getResponseExtra();
        if (responseExtra != null) {
            resp.handleResult(responseExtra, mReportIds.toArray(new Long[mReportIds.size()]));
        }
    }
    
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // If decoding fails, a JSON reply with err -1 is delivered instead, which ReportResponse
        // handles as a failure.
        String responseJson = null;
        try {
            responseJson = new String(response.data,
                HttpHeaderParser.parseCharset(response.headers));
        } catch (Exception e) {
            responseJson = genErrorJsonString(ReportResponse.CODE_FAILED);
        }
        
        return Response.success(responseJson, HttpHeaderParser.parseCacheHeaders(response));
    }
    
    private String genErrorJsonString(int errorCode) {
        String jsonStr;
        JSONObject json = new JSONObject();
        try {
            json.put(ReportResponse.JSON_KEY_ERR, -1);
            json.put(ReportResponse.JSON_KEY_RESULT, false);
            json.put(ReportResponse.JSON_KEY_VER, -1);
        } catch (Exception e) {
            
        }
        jsonStr = json.toString();
        return jsonStr;
    }
    
    /**
     * Accepts any number of ids; a null array adds nothing, and ids keep their insertion order.
     */
    public void addReportIds(Long...longs) {
        if (longs != null) {
            for (long reportDataId : longs) {
                mReportIds.add(reportDataId);
            }
        }
    }
    
    /**
     * Returns a fresh array, so callers can't change the stored list through it.
     */
    public Long[] getReportDataIds() {
        Long[] longs = new Long[mReportIds.size()];
        for (int i = 0; i < mReportIds.size(); i ++) {
            longs[i] = mReportIds.get(i);
        }
        return longs;
    }
    
    
    /**
     * Hook for shared body parameters; by default it adds nothing.
     */
    protected void fillBaseParam(Map<String, String> paramsMap) {
        
    }
}
