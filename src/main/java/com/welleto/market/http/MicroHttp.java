package com.welleto.market.http;

import android.content.Context;

import com.welleto.market.exception.MKException;
import com.welleto.market.util.PBLog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * HTTP client of the legacy request API (AnZhuoMarket.request): one GET, or one POST with the
 * given entity, per call, through the system proxy when HttpProxy finds one. The body comes back
 * as a String; a reply other than 200 or a failed connection becomes an MKException.
 */
public final class MicroHttp {

    private static final String TAG = "MicroHttp";
    private static final int TIMEOUT = 30000;
    /** code of an MKException when the server cannot be reached or the connection breaks */
    public static final int ERROR_NETWORK = -1;

    private static MicroHttp sInstance;

    private final Context mContext;

    private MicroHttp(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized MicroHttp getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MicroHttp(context);
        }
        return sInstance;
    }

    /**
     * Only String.class is supported as type. An empty body returns "" (the caller turns it
     * into -500); an HTTP status other than 200 throws MKException(-status).
     */
    public <T> T getResource(Class<T> type, String url, String method, HttpEntity entity) throws MKException {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        HttpHost proxy = HttpProxy.getProxyHttpHost(mContext);
        if (proxy != null) {
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }

        HttpUriRequest request;
        if ("POST".equals(method)) {
            HttpPost post = new HttpPost(url);
            if (entity != null) {
                post.setEntity(entity);
            }
            request = post;
        } else {
            request = new HttpGet(url);
        }
        PBLog.i(TAG, method + " " + url);

        try {
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            HttpEntity body = response.getEntity();
            String text = body == null ? "" : EntityUtils.toString(body, "UTF-8");
            if (status != HttpStatus.SC_OK) {
                throw new MKException(-status);
            }
            return type.cast(text);
        } catch (IOException e) {
            PBLog.i(TAG, "request failed: " + e);
            throw new MKException(ERROR_NETWORK);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
