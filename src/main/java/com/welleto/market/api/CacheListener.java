/*
 * Sits in the home-page chain between the network request and MergeResultListener. It saves each
 * non-null HomePageAppInfo under "home_page", starts a thread that fills in background bitmaps for
 * the listed cocos entries, and then forwards the response. Errors are forwarded untouched.
 */
package com.welleto.market.api;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.android.volley.VolleyError;
import com.welleto.market.MarketApplication;
import com.welleto.market.gson.objects.CoCoAppInfo;
import com.welleto.market.gson.objects.HomePageAppInfo;
import com.welleto.market.util.ImageUtil;
import com.welleto.market.util.SerializableDiskCache;

import java.util.List;

public class CacheListener implements BaseApi.ResponseListener<HomePageAppInfo> {

    private BaseApi.ResponseListener<HomePageAppInfo> mListener;

    public CacheListener(BaseApi.ResponseListener<HomePageAppInfo> listener) {
        mListener = listener;
    }

    public void onResponse(HomePageAppInfo response) {
        if(response != null){
            SerializableDiskCache.saveObject(response, "home_page",
                    MarketApplication.S_CONTEXT);
        }

        // The image thread runs alongside the downstream listener, so cocosPlayBg may still be
        // null when that listener first reads the list.
        if (response != null && response.cocoinfo != null) {
            FetchImageThread thread = new FetchImageThread(response.cocoinfo.cocolist);
            thread.start();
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
     * For each entry with a valid URL, the file name is the decoded last path segment, so
     * "a%20b.png" becomes "a b.png". The bitmap is taken from the local cache if present;
     * otherwise it is downloaded and written back, replacing any older file of that name.
     */
    private void cacheCocosBackgroundImage(List<CoCoAppInfo> cocoAppInfos) {
        if (cocoAppInfos != null) {
            for (CoCoAppInfo info : cocoAppInfos) {
                if (!TextUtils.isEmpty(info.bgDrawable) && URLUtil.isValidUrl(info.bgDrawable)) {
                    String cacheName = Uri.decode(Uri.parse(info.bgDrawable).getLastPathSegment());
                    // Skips names that hold a path separator or equal "." or "..", because these
                    // do not name a single file in the image folder.
                    if (!isPlainFileName(cacheName)) {
                        continue;
                    }
                    Bitmap bp = ImageUtil.getCacheBitmap(cacheName);
                    if (bp == null) {
                        bp = ImageUtil.loadImageFromURL(info.bgDrawable);
                        if (bp != null) {
                            ImageUtil.deleteBitmap(cacheName);
                            ImageUtil.saveBitmap2Sdcard(bp, cacheName);
                        }
                    }
                    // bp stays null when both the cache read and the download fail, and that null
                    // replaces any bitmap the entry had before.
                    info.cocosPlayBg = bp;
                }
            }
        }
    }

    /**
     * A null name counts as plain here and is passed on as null.
     */
    private static boolean isPlainFileName(String name) {
        return name == null || (!name.contains("/") && !name.contains("\\")
                && !".".equals(name) && !"..".equals(name));
    }

    /**
     * Keeps the list it was given and changes its entries in place, so the listener that received
     * the same response sees the bitmaps once they are set.
     */
    private class FetchImageThread extends Thread {
        List<CoCoAppInfo> infos;

        public FetchImageThread(List<CoCoAppInfo> infos) {
            this.infos = infos;
        }

        @Override
        public void run() {
            cacheCocosBackgroundImage(infos);
        }
    }
}
