/*
 * Checks the Utils version rules and the URL that HomeAppListRequest builds. compareVersion
 * compares dot-separated parts as numbers, so "1.10" is newer than "1.9" and "1.2" is older than
 * "1.2.1". isCanUpgrade compares an installed app's version code, and isAppCanUpgrade compares its
 * version name. Apps that are not installed never qualify.
 */
package com.welleto.market.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.welleto.market.MarketTestSupport;
import com.welleto.market.gson.objects.HomeAppListRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The version rules the update and list jobs rest on, and the URL a list request is sent to. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void versionsCompareNumberByNumber() {
        assertTrue(Utils.compareVersion("1.10", "1.9") > 0);
        assertTrue(Utils.compareVersion("1.2", "1.2.1") < 0);
        assertEquals(0, Utils.compareVersion("3.1", "3.1"));
    }

    @Test
    public void onlyAnInstalledAppWithAnOlderVersionCanUpgrade() {
        Context app = RuntimeEnvironment.getApplication();
        // Installs version name 3.1 with version code 12, the baseline both upgrade checks compare
        // against.
        MarketTestSupport.installPackage("org.example.weather", "3.1", 12, null, null);

        // By code, 13 is newer than 12, an equal code is not, and an absent package never is.
        assertTrue(Utils.isCanUpgrade(app, "org.example.weather", 13));
        assertFalse(Utils.isCanUpgrade(app, "org.example.weather", 12));
        assertFalse(Utils.isCanUpgrade(app, "org.example.absent", 99));
        // By name, "3.10" beats "3.1" because 10 > 1 as numbers, and "3.0.9" is older because its
        // second part is 0.
        assertTrue(Utils.isAppCanUpgrade("org.example.weather", "3.10"));
        assertFalse(Utils.isAppCanUpgrade("org.example.weather", "3.1"));
        assertFalse(Utils.isAppCanUpgrade("org.example.weather", "3.0.9"));
        assertFalse(Utils.isAppCanUpgrade("org.example.absent", "9"));
    }

    @Test
    public void aListRequestAsksForItsPageWithTheCommonParameters() throws Exception {
        MarketTestSupport.reset();
        // Common parameters such as v and dt come from the environment, so it is reset and set up
        // before any request is built.
        EnvironmentUtil.init(RuntimeEnvironment.getApplication(), true);

        // Arguments 3, 20, 0 become page=3 and pagesize=20, plus desc=1 and no type parameter.
        Uri hot = Uri.parse(new HomeAppListRequest(3, 20, 0).genRequest(Request.Method.GET,
                "http://api.market.example/v1/getapplyhotlist/", null, null, null).getUrl());
        assertEquals("/v1/getapplyhotlist/", hot.getPath());
        assertEquals("3", hot.getQueryParameter("page"));
        assertEquals("20", hot.getQueryParameter("pagesize"));
        assertEquals("1", hot.getQueryParameter("desc"));
        assertEquals(null, hot.getQueryParameter("type"));
        assertEquals("1", hot.getQueryParameter("v"));
        assertEquals("Android", hot.getQueryParameter("dt"));
        // rnd only has to be all digits, since its value changes with every request.
        assertTrue(hot.getQueryParameter("rnd").matches("\\d+"));

        // With the fourth argument true, the request sends type=4 instead of desc and keeps the
        // query a=b already in the URL.
        Uri home = Uri.parse(new HomeAppListRequest(1, 20, 0, true).genRequest(Request.Method.GET,
                "http://api.market.example/v1/gethomelist/?a=b", null, null, null).getUrl());
        assertEquals("b", home.getQueryParameter("a"));
        assertEquals("4", home.getQueryParameter("type"));
        assertEquals(null, home.getQueryParameter("desc"));
    }
}
