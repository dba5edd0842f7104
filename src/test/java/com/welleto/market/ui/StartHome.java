package com.welleto.market.ui;

import com.welleto.market.MarketTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): starts the stand-in market server, launches Home from the manifest under Robolectric as the
 * launcher does, runs the looper until the first screen has loaded from the server, and prints what the screen shows.
 * Kept out of the test run by surefire's excludes; `-Dtest=StartHome` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHome {

    @Test
    public void start() throws Exception {
        MarketTestSupport.server();
        MarketTestSupport.onWifi(RuntimeEnvironment.getApplication());
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        MarketTestSupport.idleUntil(() -> MarketTestSupport.texts(home.getWindow().getDecorView()).size() > 20, 30000);
        MarketTestSupport.idleUntil(() -> false, 2000);
        System.out.println("Home shows:");
        for (String text : MarketTestSupport.texts(home.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
