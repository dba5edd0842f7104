/*
 * Runs the market's catalogue requests through one lazily created instance and its shared queue.
 * Most sections have a FromNet method, which issues a GET and wraps the caller's listener in
 * CacheResultListener under a fixed cache name, and a FromCache method, which reads that same name
 * through GetCacheTask. The two methods must build identical names for the cache to be found. The
 * home page and the special lists instead chain a merge listener over a cache listener, so empty
 * results or failures fall back to saved data.
 */
package com.welleto.market.api;

import com.welleto.market.data.Apply;
import com.welleto.market.data.FrameData;
import com.welleto.market.data.FrameTab;
import com.welleto.market.gson.objects.HomePageAppInfo;
import com.welleto.market.gson.objects.Result;
import com.welleto.market.gson.objects.SpecialAppWarp;
import com.welleto.market.util.PBLog;

import java.util.HashMap;

/**
 * 获取所有APP的类
 */
public class FetchAppApi extends BaseApi {

    /**
     * volatile so that the double-checked lock in getInstance shows other threads a fully built
     * instance.
     */
    private static volatile FetchAppApi S_INSTANCE;

    private FetchAppApi() {
        super();
    }

    /**
     * After stop() clears the field, the next call builds a new instance with a new queue.
     */
    public static FetchAppApi getInstance() {
        if (S_INSTANCE == null) {
            synchronized (FetchAppApi.class) {
                // 加锁后再次检查，避免并发时创建多个实例
                if (S_INSTANCE == null) {
                    S_INSTANCE = new FetchAppApi();
                }
            }
        }
        return S_INSTANCE;
    }

    //-------------- 首页底部标签 ------------------
    public void fetchHomePageBottomTabFromNet(ResponseListener<FrameTab> listener) {
        // "home_bottom_tab" must match the name read in fetchHomePageBottomTabFromCache.
        String url = "http://api.market.example/v2/bottomColumn/?appid=2";
        PBLog.d("fetch bottom url " + url);
        CacheResultListener<FrameTab> wrapListener = new CacheResultListener<FrameTab>(
                "home_bottom_tab", listener);
        getDataFromNetwork(url, wrapListener, FrameTab.class);
    }

    public void fetchHomePageBottomTabFromCache(ResponseListener<FrameTab> listener) {
        GetCacheTask<FrameTab> task = new GetCacheTask<FrameTab>("home_bottom_tab", listener);
        task.execute();
    }
    //------------- 首页top 标签  -------------------
    public void fetchTopTabFromNet(int columnId, ResponseListener<FrameData> listener) {
        String url = String.format("http://api.market.example/v2/index/?appid=2&columnid=%d", columnId);
        PBLog.d("fetch top url " + url);
        // Keyed by column id, so column 3 uses "top_tab_3", the same name fetchTopTabFromCache
        // reads.
        String cacheName = "top_tab_" + columnId;
        CacheResultListener<FrameData> wrapListener = new CacheResultListener<FrameData>(
                cacheName, listener);
        getDataFromNetwork(url, wrapListener, FrameData.class);
    }

    public void fetchTopTabFromCache(int columnId, ResponseListener<FrameData> listener) {
        String cacheName = "top_tab_" + columnId;
        GetCacheTask<FrameData> task = new GetCacheTask<FrameData>(cacheName, listener);
        task.execute();
    }

    //------------- 首页alt 标签---------------------------------
    public void fetchTopTabContainerDataFromCache(int bottomTabId, int topTabAltId, ResponseListener<FrameData> listener) {
        // Bottom tab 2 with alt tab 5 reads "top_tab_container_2_5", the name written by the int
        // overload of fetchTopTabContainerDataFromNet.
        String cacheName = "top_tab_container_" + bottomTabId + "_" + topTabAltId;
        GetCacheTask<FrameData> task = new GetCacheTask<FrameData>(cacheName, listener);
        task.execute();
    }

    public void fetchTopTabContainerDataFromCache(String url, ResponseListener<FrameData> listener) {
        // Keyed by String.hashCode of the full URL, so only an identical URL string finds this
        // entry, and URLs with equal hash codes share one entry.
        String cacheName = "top_tab_container_" + url.hashCode();
        GetCacheTask<FrameData> task = new GetCacheTask<FrameData>(cacheName, listener);
        task.execute();
    }

    public void fetchTopTabContainerDataFromNet(int bottomTabId, int topTabAltId, ResponseListener<FrameData> listener) {
        String url = String.format("http://api.market.example/v2/index/?appid=2&columnid=%d&cateid=%d",
                bottomTabId, topTabAltId);
        PBLog.d("fetch top container url " + url);
        String cacheName = "top_tab_container_" + bottomTabId + "_" + topTabAltId;
        CacheResultListener<FrameData> wrapListener = new CacheResultListener<FrameData>(cacheName, listener);
        getDataFromNetwork(url, wrapListener, FrameData.class);
    }

    public void fetchTopTabContainerDataFromNet(String url, ResponseListener<FrameData> listener) {
        PBLog.d("fetch top container url " + url);
        // Must hash the same URL string as the String overload of the cache read.
        String cacheName = "top_tab_container_" + url.hashCode();
        CacheResultListener<FrameData> wrapListener = new CacheResultListener<FrameData>(cacheName, listener);
        getDataFromNetwork(url, wrapListener, FrameData.class);
    }
    //------------- 以下为首页获取推荐应用方法 --------------------------------
    public void fetchHomePageApp(ResponseListener<HomePageAppInfo> listener) {
        // The order of the listeners matters. CacheListener receives the result first, saves it
        // and forwards it to MergeResultListener, which puts the cached copy in place of a null
        // result or an error before calling the caller.
        ResponseListener<HomePageAppInfo> mergeListener = new MergeResultListener(listener);
        ResponseListener<HomePageAppInfo> cacheListener = new CacheListener(mergeListener);
        // Sends page 0, page size 20 and lasttime 0 as query parameters.
        fetchAppInfo("http://api.market.example/api/selectness/", 0, 20, 0l,
                cacheListener, HomePageAppInfo.class);
    }
    //------------- 以下是更多应用推荐 --------------------------------
    public void fetchMoreAppByStringFromNet(String url, ResponseListener<Apply> listener) {
        PBLog.d("fetch more app  url " + url);
        // The cache name is the URL hash alone, with no prefix; fetchMoreAppByStringCache must
        // hash the same URL string.
        String cacheName = String.valueOf(url.hashCode());
        CacheResultListener<Apply> cacheResultListener = new CacheResultListener<Apply>(cacheName, listener);
        getDataFromNetwork(url, cacheResultListener, Apply.class);
    }

    /**
     * The same request with no cache write, so the saved entry for this URL stays as it was.
     */
    public void fetchMoreAppByStringFromNetNoCache(String url,ResponseListener<Apply> listener) {
        PBLog.d("fetch more app  url " + url);
        getDataFromNetwork(url, listener, Apply.class);
    }
    public void fetchMoreAppByStringCache(String url, ResponseListener<Apply> listener) {
        String cacheName = String.valueOf(url.hashCode());
        GetCacheTask<Apply> task = new GetCacheTask<Apply>(cacheName, listener);
        task.execute();
    }
    //------------- 以下是热门专题应用推荐 --------------------------------
    public void fetchSpecialApp(ResponseListener<SpecialAppWarp> listener) {
        // The response passes through SpecialAppCacheListener, which saves a non-empty list under
        // "hot_special", then SpecialAppMergeListener, which falls back to that list, and then
        // reaches the caller.
        ResponseListener<SpecialAppWarp> mergeListener = new SpecialAppMergeListener(listener);
        ResponseListener<SpecialAppWarp> cacheListener = new SpecialAppCacheListener(mergeListener);
        String url = "http://api.market.example/v1/getallspecialv3/";
        getDataFromNetwork(url, cacheListener, SpecialAppWarp.class);
    }
    //------------ 以下是网络通用的请求方法 ------------------------------------------
    public <T extends Result> void fetchAppInfo(String url, int page, int pageSize, long lastTime,
                                                ResponseListener<T> listener, Class<T> output) {
        // The numbers are sent as text through genParamUrl, which also adds a timestamp, so every
        // call has a different URL and so a different Volley cache key.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("page", page + "");
        param.put("pagesize", pageSize + "");
        param.put("lasttime", lastTime + "");

        url = genParamUrl(url, param);
        getDataFromNetwork(url, listener, output);
    }

    private <T extends Result> void getDataFromNetwork(String url, ResponseListener<T> listener,
                                                       Class<T> output) {
        // genGetRequest tags the request, which lets stop() cancel it.
        SimpleRequest<T> request = genGetRequest(url, output, listener);
        mRequestQueue.add(request);
    }

    @Override
    public void stop() {
        // Cancels the tagged requests first so their listeners are not called, and then stops the
        // queue.
        mRequestQueue.cancelAll(SimpleRequest.TAG);
        mRequestQueue.stop();
        // 停止后的队列不再处理请求，置空让下次 getInstance 重建
        S_INSTANCE = null;
    }
}
