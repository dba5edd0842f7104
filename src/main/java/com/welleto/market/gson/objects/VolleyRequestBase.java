package com.welleto.market.gson.objects;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.welleto.market.util.EnvironmentUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the Volley requests (*Req classes): the subclass gives the parameters, and genRequest
 * puts them with the common parameters into the URL of a JsonObjectRequest, for GET and POST
 * alike. Values go into the URL as they are (FeedBackReq encodes its own).
 */
public class VolleyRequestBase {

    /**
     * The base parameters; none beyond the common ones that genRequest always adds.
     */
    public Map<String, Object> genParametersMap() {
        return new HashMap<String, Object>();
    }

    public Request<?> genRequest(int method, String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        return new JsonObjectRequest(method, genRequestUrl(url), jsonRequest, listener, errorListener);
    }

    /**
     * url + "&k=v" per parameter + the common parameters + "&rnd=<ms>", the first '&' becoming
     * '?' when the url has no query yet (as BaseActivity.genRequestUrl).
     */
    protected String genRequestUrl(String url) {
        StringBuilder sb = new StringBuilder(url);
        Map<String, Object> params = genParametersMap();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                sb.append("&").append(entry.getKey()).append("=").append(entry.getValue());
            }
        }
        if (EnvironmentUtil.mCommonParams != null) {
            sb.append(EnvironmentUtil.mCommonParams);
        }
        sb.append("&rnd=").append(System.currentTimeMillis());
        String result = sb.toString();
        return url.indexOf('?') < 0 ? result.replaceFirst("&", "?") : result;
    }
}
