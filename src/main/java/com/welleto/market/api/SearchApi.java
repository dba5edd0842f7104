/*
 * Runs the search requests on a queue that each SearchApi instance creates through the BaseApi
 * constructor. These are a keyword search with no caching, and the hot search words, which are
 * saved when the request succeeds and can be read back from disk.
 */
package com.welleto.market.api;

import com.welleto.market.data.Apply;
import com.welleto.market.data.HotSearchWord;
import com.welleto.market.gson.objects.Result;
import com.welleto.market.util.PBLog;

import java.net.URLEncoder;

/**
 * 搜索接口
 */
public class SearchApi extends BaseApi {

    private static final String CACHE_NAME_HOT_SEARCH = "hot_key_word";

    public void quickSearch(String key, ResponseListener<Apply> responseListener) {
        PBLog.d("on quick search = " + key);
        // Encodes the keyword so that spaces and symbols survive in the query. This one-argument
        // URLEncoder.encode uses the platform default charset.
        key = URLEncoder.encode(key);
        // Always asks for the first page of 20 results.
        String url = String.format("http://api.market.example/v2/getListByKeySearch/?pagesize=20&page=1&key=%s", key);
        getResultFromNet(url, Apply.class, responseListener);
    }

    public void getHotSearchWordFromNetwork(ResponseListener<HotSearchWord> listener) {
        String url = "http://api.market.example/v2/hotserach/";
        CacheResultListener<HotSearchWord> responseListener = new CacheResultListener<HotSearchWord>
                (CACHE_NAME_HOT_SEARCH, listener);
        getResultFromNet(url, HotSearchWord.class, responseListener);
    }

    /**
     * Reads the entry that getHotSearchWordFromNetwork writes under CACHE_NAME_HOT_SEARCH.
     */
    public void getHotSearchWordFromCache(ResponseListener<HotSearchWord> listener) {
        GetCacheTask<HotSearchWord> task = new GetCacheTask<HotSearchWord>(CACHE_NAME_HOT_SEARCH, listener);
        task.execute();
    }

    private <T extends Result> void getResultFromNet(String url, Class<T> clazz, ResponseListener<T> responseListener) {
        PBLog.d("on search quest url = " + url);
        SimpleRequest<T> request = genGetRequest(url, clazz, responseListener);
        mRequestQueue.add(request);
    }
}
