/*
 * Decides what the caller of the special-topic fetch sees. A non-empty list passes through, and a
 * null or empty one is replaced by the copy saved under "hot_special". When nothing is saved, the
 * caller gets an error instead.
 */
package com.welleto.market.api;

import com.android.volley.VolleyError;
import com.welleto.market.MarketApplication;
import com.welleto.market.gson.objects.SpecialAppWarp;
import com.welleto.market.util.SerializableDiskCache;

public class SpecialAppMergeListener implements BaseApi.ResponseListener<SpecialAppWarp> {
    private BaseApi.ResponseListener<SpecialAppWarp> mListener;

    public SpecialAppMergeListener(BaseApi.ResponseListener<SpecialAppWarp> listener) {
        this.mListener = listener;
    }

    public void onResponse(SpecialAppWarp response) {
        if (mListener != null) {
            if (response != null && response.list != null && response.list.size() > 0) {
                mListener.onResponse(response);
            } else {
                SpecialAppWarp cacheList = (SpecialAppWarp) SerializableDiskCache.readObject("hot_special",
                        MarketApplication.S_CONTEXT);
                if (cacheList != null) {
                    mListener.onResponse(cacheList);
                } else {
                    // A new VolleyError has no network response, so a caller that inspects the
                    // error finds no details there.
                    onErrorResponse(new VolleyError());
                }
            }
        }
    }

    /**
     * Network errors go straight to the caller without trying the cache, unlike in
     * MergeResultListener.
     */
    public void onErrorResponse(VolleyError error) {
        if (mListener != null) {
            mListener.onErrorResponse(error);
        }
    }
}
