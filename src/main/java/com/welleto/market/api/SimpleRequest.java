/*
 * Volley request that decodes the body with the charset from the response headers, turns the JSON
 * into the given Result class with JsonUtils, and passes it to a success listener. Volley sends
 * failures to the error listener instead. The request can carry fixed headers, and a parameter map
 * that becomes the form body for POST.
 */
package com.welleto.market.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.welleto.market.gson.objects.Result;
import com.welleto.market.util.JsonUtils;
import com.welleto.market.util.PBLog;

import java.util.Collections;
import java.util.Map;

/**
 * 通过http来获取数据的类
 */
public class SimpleRequest<T extends Result> extends Request<T> {
    /**
     * The class object serves as a shared tag, so cancelAll(SimpleRequest.TAG) cancels every
     * request tagged with it.
     */
    public static final Object TAG = SimpleRequest.class;
    private final Response.Listener<T> mListener;
    private Class<T> clazz;
    private Map<String, String> headers;
    /**
     * Post请求时，所携带的参数
     */
    private final Map<String, String> param;

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null header map falls back to Volley's default headers.
        return headers != null ? headers : super.getHeaders();
    }

    public SimpleRequest(int method, String url, Map<String, String> headers,
                         Response.Listener<T> listener, Response.ErrorListener errorListener, Class<T> clazz) {
        // Passes an empty immutable map so that getParams does not return null for requests built
        // without parameters.
        this(method, url, headers, Collections.<String, String>emptyMap(), listener, errorListener, clazz);
    }

    public SimpleRequest(int method, String url, Map<String, String> headers,
                         Map<String, String> param, Response.Listener<T> listener, Response.ErrorListener errorListener, Class<T> clazz) {
        super(method, url, errorListener);
        this.mListener = listener;
        this.headers = headers;
        this.clazz = clazz;
        this.param = param;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            PBLog.d("simple request resp " + jsonString);
            // The cache entry built from the response headers lets Volley's HTTP cache apply to
            // this response.
            return Response.success(JsonUtils.fromJson(jsonString, clazz),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            PBLog.e("############## parse simple response json error ###############");
            PBLog.e("parse json error", e);
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        // Volley uses this to build the form body for POST and PUT; GET requests ignore it.
        return param;
    }

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
