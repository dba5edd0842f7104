/*
 * Saves a response to the disk cache under the given name only when it is non-null and isEmpty()
 * is false, then passes every response, empty ones included, to the wrapped listener. Errors pass
 * straight through. Leaving empty results out keeps an earlier good copy readable by GetCacheTask.
 */
package com.welleto.market.api;

import com.android.volley.VolleyError;
import com.welleto.market.MarketApplication;
import com.welleto.market.gson.objects.Result;
import com.welleto.market.util.SerializableDiskCache;

/**
 * 数据缓存缓存监听器
 */
public class CacheResultListener<T extends Result> implements BaseApi.ResponseListener<T> {
    private final BaseApi.ResponseListener<T> mListener;
    private final String mCacheName;

    public CacheResultListener(String cacheName, BaseApi.ResponseListener<T> listener) {
        this.mListener = listener;
        mCacheName = cacheName;
    }

    public void onResponse(T response) {
        if(response != null && !response.isEmpty()){
            SerializableDiskCache.saveObject(response, mCacheName,
                    MarketApplication.S_CONTEXT);
        }
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    public void onErrorResponse(VolleyError error) {
        if (mListener != null) {
            mListener.onErrorResponse(error);
        }
    }
}
