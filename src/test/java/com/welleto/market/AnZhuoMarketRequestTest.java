/*
 * Checks how AnZhuoMarket.request turns an HTTP reply into a ResponseListener call, and what it
 * sends, by pointing RequestBase objects at a JDK HttpServer on the loopback address. The server's
 * handler writes each request into a queue as "METHOD URI BODY" and answers from a path-to-body
 * map. A test fills that map, fires a request through call and then compares the listener's line
 * or the recorded request. start runs before each test, so every test gets a fresh port and fresh
 * app singletons.
 */
package com.welleto.market;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.welleto.market.exception.MKException;
import com.welleto.market.listener.ResponseListener;
import com.welleto.market.request.RequestBase;
import com.welleto.market.util.Utils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AnZhuoMarket.request over MicroHttp against a small server of the test's own on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AnZhuoMarketRequestTest {

    /**
     * Bound to a port the system picks in start; request reads the port back, so the URLs always
     * match it.
     */
    private HttpServer server;
    /**
     * Reply body per request path; a missing key, or a null value as the /missing/ row puts, makes
     * the handler answer 404 with the text "not found".
     */
    private final Map<String, String> replies = new HashMap<>();
    /**
     * The handler runs on the server's thread, so this queue hands each recorded line to the test
     * thread, which polls it with a timeout.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Before
    public void start() throws Exception {
        // Port 0 asks the system for any free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // The body is read before the reply is sent so that POST forms are recorded; a GET
            // leaves the third field empty, which the second test checks.
            received.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            String body = replies.get(ex.getRequestURI().getPath());
            byte[] b = (body == null ? "not found" : body).getBytes(UTF_8);
            // A length of -1 tells HttpServer that no body follows, so the /empty/ row sends
            // nothing at all instead of a chunked empty body.
            ex.sendResponseHeaders(body == null ? 404 : 200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        // Clears AnZhuoMarket's instance and the other singletons an earlier test left, so call
        // builds them again on this test's application.
        MarketTestSupport.reset();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void theServersErrorAndListBecomeTheListenersCalls() throws Exception {
        // Each row is path, reply body and expected listener line; besides the list and object
        // successes and the passed-through code 3, an empty body, a non-JSON body, JSON without
        // "error" and a 404 must each map to their own negative code.
        String[][] cases = {
                {"/list/", "{\"error\":0,\"list\":[{\"id\":1},{\"id\":2}]}", "list 2"},
                {"/object/", "{\"error\":0,\"msg\":\"ok\"}", "object ok"},
                {"/refused/", "{\"error\":3,\"list\":[]}", "error 3"},
                {"/empty/", "", "error -500"},
                {"/garbled/", "<html>busy</html>", "error -400"},
                {"/noerror/", "{\"list\":[]}", "error -400"},
                {"/missing/", null, "error -404"},
        };
        // Every row has its own path, so earlier entries never answer a later row; the path is the
        // assertion message and names the failing row.
        for (String[] c : cases) {
            replies.put(c[0], c[1]);
            assertEquals(c[0], c[2], call(request(c[0], null, null), "GET"));
        }
    }

    @Test
    public void aRequestSendsItsParametersWithTheCommonOnesAndAPostItsForm() throws Exception {
        replies.put("/get/", "{\"error\":0}");
        replies.put("/post/", "{\"error\":0}");
        Bundle params = new Bundle();
        // A value with a space checks that the parameter is encoded on the way out and decodes
        // back unchanged.
        params.putString("id", "7 8");
        call(request("/get/", params, null), "GET");
        // A limit of 3 keeps any spaces of the body in the third field, and the raw URI has no
        // literal spaces; if nothing arrives within a second, poll returns null and the split
        // fails the test.
        String[] get = received.poll(1, TimeUnit.SECONDS).split(" ", 3);
        Uri url = Uri.parse(get[1]);
        assertEquals(Arrays.asList("GET", "/get/", ""), Arrays.asList(get[0], url.getPath(), get[2]));
        assertEquals("7 8", url.getQueryParameter("id"));
        // Besides the caller's id, the query carries common parameters; at must equal
        // Utils.getVerificationCode of the app, ckid and rnd values actually sent.
        assertEquals("1", url.getQueryParameter("v"));
        assertEquals(Utils.getVerificationCode(url.getQueryParameter("app"), url.getQueryParameter("ckid"),
                url.getQueryParameter("rnd")), url.getQueryParameter("at"));

        // The form encoder escapes the comma and semicolon, which is why the expected body has %2C
        // and %3B; the POST still carries the Bundle's id in the query.
        HttpEntity form = new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("list", "org.example.notes,1.0,1;")));
        call(request("/post/", params, form), "POST");
        String[] post = received.poll(1, TimeUnit.SECONDS).split(" ", 3);
        assertEquals(Arrays.asList("POST", "7 8", "list=org.example.notes%2C1.0%2C1%3B"),
                Arrays.asList(post[0], Uri.parse(post[1]).getQueryParameter("id"), post[2]));
    }

    /**
     * Gives only URL, query parameters and body; params and entity may be null, as the first test
     * passes them.
     */
    private RequestBase request(final String path, final Bundle params, final HttpEntity entity) {
        return new RequestBase() {
            @Override
            public String getUrl() {
                return "http://127.0.0.1:" + server.getAddress().getPort() + path;
            }

            @Override
            public Bundle getParams() {
                return params;
            }

            @Override
            public HttpEntity getEntity() {
                return entity;
            }
        };
    }

    /** What the listener was told, e.g. "list 2" or "error -500". */
    private static String call(RequestBase request, String method) throws InterruptedException {
        // Each call has its own queue because the listener may be called on another thread.
        final BlockingQueue<String> told = new LinkedBlockingQueue<>();
        AnZhuoMarket.getInstance(RuntimeEnvironment.getApplication()).request(request, method, new ResponseListener() {
            @Override
            public void onReturnSuccess(JSONObject data) {
                told.add("object " + data.optString("msg"));
            }

            @Override
            public void onReturnSuccessWithList(JSONArray data) {
                told.add("list " + data.length());
            }

            @Override
            public void onReturnError(MKException e) {
                told.add("error " + e.getErrorCode());
            }
        });
        // Waits up to 15 seconds; if no callback comes, poll returns null and the caller's
        // assertEquals fails.
        return told.poll(15, TimeUnit.SECONDS);
    }
}
