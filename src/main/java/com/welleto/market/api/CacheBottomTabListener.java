/*
 * Wraps a FrameTab listener: each non-null response is saved to the disk cache under the given
 * name before it is passed on, and errors pass through unchanged.
 */
package com.welleto.market.api;

import com.android.volley.VolleyError;
import com.welleto.market.MarketApplication;
import com.welleto.market.data.FrameTab;
import com.welleto.market.util.SerializableDiskCache;

/**
 * 首页底部菜单响应后，非空结果存入缓存
 */
public class CacheBottomTabListener implements BaseApi.ResponseListener<FrameTab> {
    private final BaseApi.ResponseListener<FrameTab> mListener;
    private final String mCacheName;

    public CacheBottomTabListener(String cacheName, BaseApi.ResponseListener<FrameTab> listener) {
        this.mListener = listener;
        mCacheName = cacheName;
    }

    /**
     * Unlike CacheResultListener, this does not check isEmpty, so an empty tab result still
     * replaces the saved copy.
     */
    public void onResponse(FrameTab response) {
        if(response != null){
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
