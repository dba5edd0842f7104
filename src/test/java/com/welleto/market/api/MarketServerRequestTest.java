/*
 * Calls the app's own request code directly, through the app's Volley queue, SearchApi and
 * AnZhuoMarket, and then waits for the callback on the main looper or on a blocking queue. The
 * paging test follows the page number that each reply gives back until an empty page arrives. The
 * search test requires an empty list rather than a null one. The update test installs five
 * packages and compares the result with the catalogue versions noted beside each install.
 */
package com.welleto.market.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.welleto.market.MarketTestSupport.installPackage;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.welleto.market.AnZhuoMarket;
import com.welleto.market.MarketApplication;
import com.welleto.market.MarketTestSupport;
import com.welleto.market.data.Apply;
import com.welleto.market.exception.MKException;
import com.welleto.market.gson.objects.HomeAppListRequest;
import com.welleto.market.listener.ResponseListener;
import com.welleto.market.util.AppInfo;
import com.welleto.market.util.SystemCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own request code against the stand-in server: list paging, a search that finds nothing, the update check. */
@RunWith(RobolectricTestRunner.class)
public class MarketServerRequestTest {

    private Application app;

    @Before
    public void start() throws Exception {
        MarketTestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        // Made before any request so the common request parameters it sets are in place.
        AnZhuoMarket.getInstance(app);
    }

    @Test
    public void aListRequestPagesUntilItsLastPageEnds() throws Exception {
        List<JSONObject> pages = new ArrayList<>();
        // Paging starts at page 1.
        int page = 1;
        do { // the reply's page is the next one to ask for, as CommonListFragment pages
            // asked is the reply count before this request, so the wait below ends exactly when
            // this page's reply arrives, and that reply sits at index asked.
            int asked = pages.size();
            // A page size of 4 matches the four ids the first page must hold; the error listener
            // does nothing, so a failed request shows up as a timeout at the wait.
            Request<?> r = new HomeAppListRequest(page, 4, 0).genRequest(Request.Method.GET,
                    "http://api.market.example/v1/getapplyhotlist/", null, pages::add, (VolleyError e) -> { });
            ((MarketApplication) app).getRequestQueue().add(r);
            assertTrue(MarketTestSupport.idleUntil(() -> pages.size() > asked, 10000));
            // The next page number comes from the reply, not from page + 1; the loop ends after a
            // page with an empty list, or at five pages so that a server that never ends cannot
            // loop forever.
            page = pages.get(asked).getInt("page");
        } while (pages.get(pages.size() - 1).getJSONArray("list").length() > 0 && pages.size() < 5);

        // Three replies: four apps, then two, then the empty page that ends paging, which makes
        // six apps in all.
        assertEquals(3, pages.size());
        List<Integer> first = ids(pages.get(0)), second = ids(pages.get(1));
        assertEquals(4, first.size());
        assertEquals(2, second.size());
        // A TreeSet sorts the ids and drops duplicates, so an app repeated across pages would
        // shorten the list and fail the check.
        TreeSet<Integer> all = new TreeSet<>(first);
        all.addAll(second);
        assertEquals(Arrays.asList(1001, 1002, 1003, 1004, 1005, 1006), new ArrayList<>(all));
    }

    @Test
    public void aQuickSearchForAKeywordMatchingNothingAnswersAnEmptyList() {
        List<Apply> replies = new ArrayList<>();
        // The listener only collects replies; an error would leave the list empty and the wait
        // would time out.
        new SearchApi().quickSearch("没有这个应用", new BaseApi.SimpleResponseListener<Apply>() {
            @Override
            public void onResponse(Apply apply) {
                replies.add(apply);
            }
        });
        assertTrue(MarketTestSupport.idleUntil(() -> replies.size() > 0, 10000));
        // A search that matches nothing must give an empty list, not a null one.
        assertNotNull(replies.get(0).list);
        assertEquals(0, replies.get(0).list.size());
    }

    @Test
    public void theUpdateCheckReturnsOnlyTheInstalledAppsTheCatalogueHasNewer() throws Exception {
        installPackage("org.example.notes", "1.0.0", 1, null, null);   // catalogue: 3, "1.2.0"
        installPackage("org.example.weather", "3.1", 12, null, null);  // catalogue: the same
        installPackage("org.example.chess", "3.1", 31, null, null);    // catalogue: 30, older
        installPackage("org.example.racing", "1.0.2", 2, null, null);  // catalogue: 4, "1.0.4"
        installPackage("org.other.unknown", "1.0", 1, null, null);     // not in the catalogue
        // One tag per outcome goes into the queue, so the assertion also shows which callback ran,
        // and for an error its code.
        BlockingQueue<String> done = new LinkedBlockingQueue<>();
        AnZhuoMarket.getInstance(app).checkLocalAppUpdate(app, new ResponseListener() {
            public void onReturnSuccess(JSONObject data) {
                done.add("object");
            }

            public void onReturnSuccessWithList(JSONArray data) {
                done.add("list");
            }

            public void onReturnError(MKException e) {
                done.add("error " + e.getErrorCode());
            }
        });
        // poll blocks the test thread for up to 15 s and returns null on timeout, which fails the
        // equality check.
        assertEquals("list", done.poll(15, TimeUnit.SECONDS));
        List<String> updates = new ArrayList<>();
        // The updates themselves are read from SystemCache.mUpdateApps, not from the callback's
        // data.
        for (AppInfo a : SystemCache.mUpdateApps) {
            updates.add(a.getPackageName() + " " + a.getOldVer() + " -> " + a.getVer());
        }
        // Sorted so the check does not depend on the order of the server's reply.
        updates.sort(null);
        // Only notes (1 to 3) and racing (2 to 4) are newer in the catalogue; weather is equal,
        // chess is older, and the unknown package is absent.
        assertEquals(Arrays.asList("org.example.notes 1.0.0 -> 1.2.0", "org.example.racing 1.0.2 -> 1.0.4"), updates);
    }

    private static List<Integer> ids(JSONObject page) throws Exception {
        List<Integer> out = new ArrayList<>();
        JSONArray list = page.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            out.add(list.getJSONObject(i).getInt("id"));
        }
        return out;
    }
}
