package com.welleto.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.shenyingyong.market.R;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.MarketStubServer;

/**
 * The list screens no Intent of the Home path starts (rank lists, new games, topics, a topic's apps, the gift web page),
 * each started as the code starts it, against the stand-in server. Also holds the helpers of FragmentHomePageTest and
 * CategoryDetailTest.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    private MarketStubServer server;

    @Before
    public void setUp() throws Exception {
        server = MarketTestSupport.freshApp();
    }

    /** Starts the screen with the Intent and waits until it shows the text. */
    public static <T extends Activity> T show(Class<T> c, Intent intent, String text) {
        T a = Robolectric.buildActivity(c, intent).setup().get();
        assertTrue(text, MarketTestSupport.idleUntil(() -> MarketTestSupport.texts(a.getWindow().getDecorView()).contains(text), 15000));
        return a;
    }

    /** Texts under the view, from the first to the last given one, must hold the given ones in this order. */
    public static void assertOrder(View root, String... names) {
        List<String> t = MarketTestSupport.texts(root);
        int at = -1;
        for (String n : names) {
            int i = t.subList(at + 1, t.size()).indexOf(n);
            assertTrue(n + " in order in " + t, i >= 0);
            at += i + 1;
        }
    }

    /** Taps the visible text as a finger would (its nearest clickable parent, or its row in a list) and returns the Intent it started. */
    public static Intent tap(Activity a, View root, String text) {
        View v = MarketTestSupport.find(root, x -> MarketTestSupport.hasText(x, text) && shownIn(root, x));
        assertNotNull(text, v);
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // lets a page switch end and its delayed load start
        Intent next = shadowOf(a).getNextStartedActivity();
        return next != null ? next : shadowOf(a.getApplication()).getNextStartedActivity();
    }

    /** Whether the view and its parents up to root are all VISIBLE. */
    private static boolean shownIn(View root, View v) {
        for (; v.getVisibility() == View.VISIBLE; v = (View) v.getParent()) {
            if (v == root) {
                return true;
            }
        }
        return false;
    }

    /** The Intent opens the detail page of the app. */
    public static void assertDetail(Intent i, int id) {
        assertNotNull(i);
        assertEquals(DetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(id, i.getIntExtra("id", 0));
    }

    @Test
    public void topRanksEachTabByItsListAndOpensDetail() {
        TopActivity top = show(TopActivity.class, null, "象棋大师");
        CustomPagerAdapter pages = (CustomPagerAdapter) ((android.support.v4.view.ViewPager) top.findViewById(R.id.slideview)).getAdapter();
        assertOrder(pages.getViewByIndex(1), "消消乐园", "象棋大师", "忍者快跑"); // games by downloads
        tap(top, top.findViewById(R.id.top_slide_tip), "应用排行");
        assertTrue(MarketTestSupport.idleUntil(() -> MarketTestSupport.texts(pages.getViewByIndex(0)).contains("手电筒"), 15000));
        assertOrder(pages.getViewByIndex(0), "手电筒", "视频播放器", "天气早知道");
        assertDetail(tap(top, pages.getViewByIndex(0), "视频播放器"), 1005);
    }

    @Test
    public void newGamesListNewestGamesWithBannersAndOpenDetail() {
        NewGameActivity a = show(NewGameActivity.class, null, "赛车狂飙");
        assertOrder(a.findViewById(R.id.app_list), "赛车狂飙", "跳跳球");
        assertEquals(1, server.received("/v1/gethomelist/").size()); // the first resume does not load again
        assertDetail(tap(a, a.findViewById(R.id.app_list), "跳跳球"), 2002);
    }

    @Test
    public void specialsOpenATopicsListOrAFeaturedAppsDetail() {
        SpecialActivity a = show(SpecialActivity.class, new Intent(RuntimeEnvironment.getApplication(), SpecialActivity.class), "效率工具");
        Intent list = tap(a, a.findViewById(R.id.special_gridView), "效率工具");
        assertEquals(SpecialListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(2, list.getIntExtra("id", 0));
        assertEquals("效率工具", list.getStringExtra("sname"));
        GridView grid = a.findViewById(R.id.special_gridView);
        grid.performItemClick(null, 2, 2); // the first featured app's picture
        assertDetail(shadowOf(a).getNextStartedActivity(), 2005);
    }

    @Test
    public void specialListShowsTheTopicsAppsAndOpensDetail() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpecialListActivity.class).putExtra("id", 1).putExtra("sname", "休闲时光");
        SpecialListActivity a = show(SpecialListActivity.class, intent, "欢乐纸牌");
        assertEquals("休闲时光", ((TextView) a.findViewById(R.id.special_title)).getText().toString());
        assertOrder(a.findViewById(R.id.app_list), "消消乐园", "跳跳球", "欢乐纸牌");
        assertDetail(tap(a, a.findViewById(R.id.app_list), "欢乐纸牌"), 2004);
    }

    @Test
    public void giftBannerPageOpensItsAddressInTheWebView() {
        String url = "http://api.market.example/gift/web/";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NativeGiftActivity.class).putExtra("title", "礼包活动")
                .putExtra("url", url).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NativeGiftActivity a = show(NativeGiftActivity.class, intent, "礼包活动");
        assertEquals(url, shadowOf((WebView) a.findViewById(R.id.native_webview)).getLastLoadedUrl());
    }
}
