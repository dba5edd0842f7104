/*
 * Builds Volley GET and POST requests that turn a JSON body into a Result subtype and pass it to
 * one combined success and error listener, and reads disk-cached results off the main thread. Each
 * instance owns a RequestQueue that the constructor creates and starts. Subclasses add their
 * requests to that queue, and stop() halts it, after which it no longer dispatches requests.
 */
package com.welleto.market.api;

import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.welleto.market.MarketApplication;
import com.welleto.market.gson.objects.Result;
import com.welleto.market.util.EnvironmentUtil;
import com.welleto.market.util.SerializableDiskCache;

import java.util.HashMap;
import java.util.Map;

public class BaseApi {
    protected RequestQueue mRequestQueue;
    public BaseApi() {
        mRequestQueue = Volley.newRequestQueue(MarketApplication.S_CONTEXT);
        mRequestQueue.start();
    }

    /**
     * Each call returns a new mutable map, so a caller can add headers for one request without
     * changing any other request.
     */
    protected Map<String, String> genDefaultHeaders() {
        final Map<String, String> header = new HashMap<String, String>();
        header.put("Content-Type",
                "application/x-www-form-urlencoded; text/html; charset=UTF-8");
        return header;
    }

    /**
     * GET requests are tagged with SimpleRequest.TAG so that cancelAll on that tag reaches them.
     * The same listener object receives both the parsed result and any error.
     */
    protected <T extends Result> SimpleRequest<T> genGetRequest(String url, Class<T> output,
                                                                ResponseListener<T> callback) {
        Map<String, String> headers = genDefaultHeaders();
        SimpleRequest<T> req = new SimpleRequest<T>(Request.Method.GET, url, headers,
                callback, callback, output);
        req.setTag(SimpleRequest.TAG);
        return req;
    }

    /**
     * The param map becomes the form body through SimpleRequest.getParams. No tag is set here, so
     * cancelAll(SimpleRequest.TAG) does not reach this request.
     */
    protected <T extends Result> SimpleRequest<T> genPostRequest(String url, Class<T> output,
                                                                 Map<String, String> param, ResponseListener<T> callback) {
        Map<String, String> headers = genDefaultHeaders();
        SimpleRequest<T> req = new SimpleRequest<T>(Request.Method.POST, url, headers, param,
                callback, callback, output);
        return req;
    }

    /**
     * Appends each entry as key=value& in the map's iteration order without encoding, so callers
     * must pass URL-safe text. It then adds rnd with the current time and finally
     * EnvironmentUtil.mCommonParams as given. For example, "a" with {page=0} gives "a?page=0&rnd="
     * plus the millisecond count, followed by the common params.
     */
    public String genParamUrl(String url, Map<String, String> param) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(url + "?");
        for (Map.Entry<String, String> entry : param.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            buffer.append(key);
            buffer.append("=");
            buffer.append(value);
            buffer.append("&");
        }
        buffer.append("rnd").append("=").append(System.currentTimeMillis());
        buffer.append(EnvironmentUtil.mCommonParams);
        return buffer.toString();
    }

    public void stop() {
        mRequestQueue.stop();
    }

    /**
     * Joining both Volley listener interfaces lets one object fill both callback slots of the
     * SimpleRequest constructor.
     */
    public interface ResponseListener<T extends Result> extends Response.Listener<T>, Response.ErrorListener {
    }

    /**
     * Empty implementation, so a subclass overrides only the callback it needs.
     */
    public static class SimpleResponseListener<T extends Result> implements ResponseListener<T> {
        @Override
        public void onResponse(T response) {

        }

        @Override
        public void onErrorResponse(VolleyError error) {

        }
    }
    /**
     * Reads a serialized object from the disk cache by name on a background thread and hands it to
     * onResponse on the main thread. onErrorResponse is never called, so a cache miss or a read
     * failure must be recognized from the value passed.
     */
    protected class GetCacheTask<T extends Result> extends AsyncTask<Void, Void, T> {
        private final ResponseListener<T> mListener;
        private final String cacheName;
        public GetCacheTask(String cacheName, ResponseListener<T> listener) {
            this.cacheName = cacheName;
            mListener = listener;
        }
        @Override
        protected T doInBackground(Void... voids) {
            // The cast is unchecked, so a cache name must only be written with the type its
            // readers expect.
            T cache = (T) SerializableDiskCache.readObject(cacheName, MarketApplication.S_CONTEXT);
            return cache;
        }

        @Override
        protected void onPostExecute(T t) {
            if(mListener != null) {
                mListener.onResponse(t);
            }
        }
    }
}
