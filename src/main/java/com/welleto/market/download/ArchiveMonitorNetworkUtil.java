/*
 * Sends HTTP GET or POST requests with Apache DefaultHttpClient and classifies the active network
 * through ConnectivityManager. performRequest builds a new client for each call with 30-second
 * timeouts, an optional proxy and optional headers. It returns the body as a string only for
 * status 200, inflating compressed GET responses, and otherwise returns null. The client is shut
 * down in finally. The static helpers read the active NetworkInfo or response headers on every
 * call and keep no shared state.
 */
package com.welleto.market.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.welleto.market.util.PBLog;

import java.io.IOException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ArchiveMonitorNetworkUtil
{
    /**
     * Codes returned by getNetworkType.
     */
    private static final int TYPE_NO_NETCONNECT = 0;
    private static final int TYPE_WIFI = 1;
    private static final int TYPE_MOBILE = 2;
    private static final int TYPE_PROXY = 3;
    private static final int TYPE_OTHER = 4;

    private static final String TAG = "ArchiveMonitorNetworkUtil";

    /**
     * Milliseconds, used for both the socket read timeout and the connect timeout.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    public String performRequest( String url, HttpHost proxy )
    {
        // Plain GET with no extra headers and no body.
        return performRequest( url, proxy, true, null, null );
    }

    public String performRequest( String url, HttpHost proxy, boolean isGetReq, Map< String, String > headers, byte[] body )
    {
        // A fresh client per call means no connection is reused between calls.
        DefaultHttpClient client = new DefaultHttpClient( );
        client.getParams( ).setIntParameter( HttpConnectionParams.SO_TIMEOUT, DEFAULT_TIMEOUT );
        client.getParams( ).setIntParameter( HttpConnectionParams.CONNECTION_TIMEOUT, DEFAULT_TIMEOUT );
        // Only spaces are escaped, so "a b" becomes "a%20b"; other characters pass through
        // unchanged.
        url = url.replaceAll( " ", "%20" );
        PBLog.i( TAG, "url = " + url );
        if ( proxy != null )
        {
            HttpParams params = client.getParams( );
            params.setParameter( ConnRoutePNames.DEFAULT_PROXY, proxy );
        }

        HttpUriRequest request = null;
        if ( isGetReq )
        {
            request = new HttpGet( url );
        }
        else
        {
            HttpPost post = new HttpPost( url );
            post.addHeader( "Content-Type", "text/html; application/x-www-form-urlencoded; charset=UTF-8" );

            // POST requires a body; it is sent as the raw bytes given.
            ByteArrayEntity postEntity = new ByteArrayEntity( body );

            post.setEntity( postEntity );

            request = post;
        }
        String rspContent = null;
        // addHeader appends rather than replaces, so caller headers are added next to the
        // Content-Type set above.
        if ( headers != null )
        {
            addHeaders( request, headers );
        }

        try
        {
            HttpResponse response = client.execute( request );

            int statusCode = response.getStatusLine( ).getStatusCode( );
            PBLog.i( TAG, "statusCode = " + statusCode + ", url : " + url );

            // Any status other than 200 leaves rspContent null.
            if ( statusCode == HttpStatus.SC_OK )
            {
                HttpEntity entity = response.getEntity( );
                if ( entity == null )
                {
                    PBLog.i( TAG, "HttpEntity is null" );
                }
                else
                {
                    // Only GET responses whose Content-Encoding names a compression are inflated.
                    // A null result from unZlib leaves null, and the bytes are decoded with the
                    // platform default charset.
                    if ( isGetReq && this.isZlibEncoding( response, url ) )
                    {
                        byte[] unZData = ArchiveMonitorUtil.unZlib( entity.getContent( ) );
                        if ( unZData != null )
                        {
                            rspContent = new String( unZData );
                        }
                    }
                    else
                    {
                        // EntityUtils uses the entity's declared charset, falling back to
                        // ISO-8859-1.
                        rspContent = EntityUtils.toString( entity );
                    }

                    PBLog.i( TAG, "rspContent : " + rspContent );

                    // Releases the response stream before the client is shut down.
                    entity.consumeContent( );
                }

            }

        }
        catch ( ConnectTimeoutException e )
        {
            // Timeouts, protocol errors and other I/O failures are only printed, and the method
            // returns null unless content was already read. A timeout always resets it to null.
            e.printStackTrace( );
            rspContent = null;
        }
        catch ( ClientProtocolException e )
        {
            e.printStackTrace( );
        }
        catch ( IOException e )
        {
            e.printStackTrace( );
        }
        finally
        {
            if ( client != null )
            {
                // Shutting down the connection manager frees every connection this one-shot client
                // opened.
                client.clearRequestInterceptors( );
                client.getConnectionManager( ).shutdown( );
            }
        }

        return rspContent;
    }

    private boolean isZlibEncoding( HttpResponse response, String url )
    {
        Header header = response.getLastHeader( "Content-Encoding" );
        if ( header != null )
        {
            String encoding = header.getValue( );
            // Substring matching, so values such as "x-gzip" also count. All three encodings go to
            // the same unZlib routine.
            if ( encoding.contains( "gzip" ) || encoding.contains( "deflate" ) || encoding.contains( "compress" ) )
            {
                return true;
            }
        }

        return false;
    }

    private void addHeaders( HttpUriRequest httpRequest, Map< String, String > headers )
    {
        // One header is added per map entry, with the value passed as stored.
        for ( String headerName : headers.keySet( ) )
        {
            httpRequest.addHeader( headerName, headers.get( headerName ) );
        }
    }

    /**
     * True only when the active network's extra info ends with "wap". The match is case-sensitive,
     * so "cmwap" matches but "CMWAP" does not.
     */
    public static boolean isWapNetwork( Context ctx )
    {
        ConnectivityManager mgr = (ConnectivityManager) ctx.getSystemService( Context.CONNECTIVITY_SERVICE );

        if ( mgr != null )
        {
            NetworkInfo ni = mgr.getActiveNetworkInfo( );

            if ( ni != null )
            {

                if ( ni.getExtraInfo( ) != null )
                {
                    return ni.getExtraInfo( ).endsWith( "wap" );
                }
            }
        }
        return false;
    }

    public static final String CMWAP_GATEWAY = "10.0.0.172";

    public static final String CTWAP_GATEWAY = "10.0.0.200";

    public static final int CMWAP_GATEWAP_PORT = 80;

    /**
     * Unlike isWapNetwork, this lowercases the extra info and requires an exact match with
     * "ctwap".
     */
    public static boolean isCtwap( Context ctx )
    {
        ConnectivityManager conManager = (ConnectivityManager) ctx.getSystemService( Context.CONNECTIVITY_SERVICE );

        NetworkInfo networkInfo = conManager != null ? conManager.getActiveNetworkInfo( ) : null;

        return networkInfo != null && networkInfo.getExtraInfo( ) != null
                && networkInfo.getExtraInfo( ).toLowerCase( ).equals( "ctwap" );
    }

    public static boolean isWifiNetwork( Context context )
    {
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );

        if ( mgr != null )
        {
            NetworkInfo ni = mgr.getActiveNetworkInfo( );

            if ( ni != null )
            {
                int type = ni.getType( );

                if ( type == ConnectivityManager.TYPE_WIFI )
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 获取当前的链接网络类型
     * 
     * @param context
     * @return
     */
    public static int getNetworkType( Context context )
    {
        // TYPE_OTHER is returned when no ConnectivityManager is available, and TYPE_NO_NETCONNECT
        // when there is no active network.
        int netType = TYPE_OTHER;
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        if ( mgr != null )
        {
            // 从系统中获取当前网络状态
            NetworkInfo ni = mgr.getActiveNetworkInfo( );
            if ( ni == null )
            {
                return TYPE_NO_NETCONNECT;
            }
            switch ( ni.getType( ) )
            {
            case ConnectivityManager.TYPE_WIFI:
                netType = TYPE_WIFI;
                break;
            case ConnectivityManager.TYPE_MOBILE:
                netType = TYPE_MOBILE;
                break;
            // MMS connections are reported as TYPE_PROXY.
            case ConnectivityManager.TYPE_MOBILE_MMS:
                netType = TYPE_PROXY;
                break;
            default:
                netType = TYPE_OTHER;
                break;
            }
        }
        return netType;
    }

    public static boolean isGPRSOrEdgeNetWork( Context context )
    {
        // 应该取得ConnectivityManager
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );

        if ( mgr != null )
        {

            NetworkInfo ni = mgr.getActiveNetworkInfo( );
            if ( ni != null )
            {
                int type = ni.getType( );
                int subType = ni.getSubtype( );
                // True only for a mobile connection whose subtype is GPRS, EDGE, CDMA, 1xRTT or
                // iDEN.
                if ( ( type == ConnectivityManager.TYPE_MOBILE )
                        && ( ( subType == TelephonyManager.NETWORK_TYPE_GPRS ) || ( subType == TelephonyManager.NETWORK_TYPE_EDGE )
                                || ( subType == TelephonyManager.NETWORK_TYPE_CDMA )
                                || ( subType == TelephonyManager.NETWORK_TYPE_1xRTT ) || ( subType == TelephonyManager.NETWORK_TYPE_IDEN ) ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static long parseContentLength( HttpResponse response )
    {
        // A missing or empty Content-Length yields 0; a non-numeric value makes parseLong throw
        // NumberFormatException.
        Header header = response.getLastHeader( "Content-Length" );
        if ( header == null )
        {
            header = response.getLastHeader( "Content-length" );
        }
        if ( header != null )
        {
            String contentLength = header.getValue( );

            if ( !TextUtils.isEmpty( contentLength ) )
            {
                return Long.parseLong( contentLength );
            }

        }
        return 0;
    }

    /**
     * Returns the total after the last '/', so "bytes 200-999/1000" gives 1000. With no header it
     * returns 0, and a "*" total makes parseLong throw NumberFormatException.
     */
    public static long parseContentRange( HttpResponse response )
    {
        long totalSize = 0;
        Header contentRange = response.getLastHeader( "Content-Range" );
        if ( contentRange != null )
        {
            String rangecontent = contentRange.getValue( );

            int index = rangecontent.lastIndexOf( '/' );

            if ( index > -1 )
            {
                totalSize = Long.parseLong( rangecontent.substring( index + 1 ), 10 );
            }
        }
        return totalSize;
    }
}
