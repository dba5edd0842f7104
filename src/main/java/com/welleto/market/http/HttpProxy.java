/*
 * Picks the HTTP proxy for the current connection: when the active network is not Wi-Fi, the
 * platform's default proxy host and port become an HttpHost; otherwise, or with a null context or
 * no active network, the result is null.
 */
package com.welleto.market.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import org.apache.http.HttpHost;

public final class HttpProxy {
    public static HttpHost getProxyHttpHost(Context contex) {
        HttpHost proxy = null;
        if (contex != null) {
            ConnectivityManager ConnMgr = (ConnectivityManager) contex.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = ConnMgr.getActiveNetworkInfo();
            String proxyHost = null;
            int port = 0;
            // 判断不是wifi就有可能使用代理
            if (info != null && info.getType() != ConnectivityManager.TYPE_WIFI) {
                proxyHost = Proxy.getDefaultHost();
                port = Proxy.getDefaultPort();
            }
            // A null host means no default proxy is set, so no HttpHost is built even off Wi-Fi.
            if (proxyHost != null) {
                proxy = new HttpHost(proxyHost, port);
            }
        }
        return proxy;
    }
}
