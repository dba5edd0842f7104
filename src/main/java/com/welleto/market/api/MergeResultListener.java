/*
 * Last stage before the caller in the home-page chain. A non-null result is passed on unchanged; a
 * null result or a network error is replaced by the object saved under "home_page".
 */
package com.welleto.market.api;

import com.android.volley.VolleyError;
import com.welleto.market.MarketApplication;
import com.welleto.market.gson.objects.HomePageAppInfo;
import com.welleto.market.util.SerializableDiskCache;

/**
 * 首页推荐的监听器，网络结果为空或出错时改用缓存。
 */
public class MergeResultListener implements BaseApi.ResponseListener<HomePageAppInfo> {
    private BaseApi.ResponseListener<HomePageAppInfo> listener;

    public MergeResultListener(BaseApi.ResponseListener<HomePageAppInfo> listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(HomePageAppInfo warp) {
        if (listener != null) {
            if (warp != null) {
                listener.onResponse(warp);
            } else {
                HomePageAppInfo cache = (HomePageAppInfo) SerializableDiskCache.readObject("home_page",
                        MarketApplication.S_CONTEXT);
                listener.onResponse(cache);
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (listener != null) {
            HomePageAppInfo cache = (HomePageAppInfo) SerializableDiskCache.readObject("home_page",
                    MarketApplication.S_CONTEXT);
            if (cache != null) {
                listener.onResponse(cache);
            } else {
                listener.onErrorResponse(error);
            }
        }
    }
}
