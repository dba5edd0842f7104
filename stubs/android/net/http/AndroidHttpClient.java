/*
 * Stand-in for Android's legacy android.net.http.AndroidHttpClient (gone from the SDK 35 jar),
 * written from its one caller, PunchBoxDownloadConnection. It hands the work on to httpclient 4.5's
 * DefaultHttpClient: sends the given User-Agent, does not follow redirects (the caller does) and
 * honours the timeouts put into getParams().
 */
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;

public final class AndroidHttpClient {
    private final DefaultHttpClient mClient;

    private AndroidHttpClient(DefaultHttpClient client) {
        mClient = client;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager());
        HttpParams params = client.getParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        HttpClientParams.setRedirecting(params, false);
        return new AndroidHttpClient(client);
    }

    public HttpParams getParams() {
        return mClient.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    /** Releases the connections; the client can't be used afterwards. */
    public void close() {
        mClient.getConnectionManager().shutdown();
    }
}
