/*
 * Turns a parameter map into a GET report request whose query string is appended to BASE_GET_URL.
 */
package com.welleto.market.report;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AppEventRequest extends ReportRequest {
    
    public AppEventRequest(Map<String, String> urlParamMap, Response.ErrorListener listener) {
        super(Request.Method.GET, genReportUrl(urlParamMap), listener);
    }

    /**
     * Each pair is written as key=value followed by '&', in the map's iteration order, so for
     * {appid=7} the URL ends with "?appid=7&"; values are appended exactly as given.
     */
    private static String genReportUrl(Map<String, String> urlParamMap) {
        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<String, String>> entrySet = urlParamMap.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            sb.append(next.getKey());
            sb.append('=');
            sb.append(next.getValue());
            sb.append('&');
        }

        return BASE_GET_URL + sb.toString();
    }

}
