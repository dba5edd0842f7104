/*
 * First stage of the special-topic chain. A response with a non-empty list is saved under
 * "hot_special", and then every response and error goes to the next listener unchanged. A null or
 * empty list never replaces the saved copy, so SpecialAppMergeListener can still fall back to it.
 */
package com.welleto.market.api;

import com.android.volley.VolleyError;
import com.welleto.market.MarketApplication;
import com.welleto.market.gson.objects.SpecialAppWarp;
import com.welleto.market.util.SerializableDiskCache;

public class SpecialAppCacheListener implements BaseApi.ResponseListener<SpecialAppWarp> {
    private BaseApi.ResponseListener<SpecialAppWarp> mListener;

    public SpecialAppCacheListener(BaseApi.ResponseListener<SpecialAppWarp> listener) {
        mListener = listener;
    }

    public void onResponse(SpecialAppWarp response) {
        if (response != null && response.list != null && response.list.size() > 0) {
            saveSpecialData(response);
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

    /**
     * Repeats the non-empty check, so the rule holds for any caller of this method.
     */
    private void saveSpecialData(SpecialAppWarp specialAppData) {
        if (null != specialAppData && null != specialAppData.list && specialAppData.list.size() != 0)
            SerializableDiskCache.saveObject(specialAppData, "hot_special",
                    MarketApplication.S_CONTEXT);
    }
}
