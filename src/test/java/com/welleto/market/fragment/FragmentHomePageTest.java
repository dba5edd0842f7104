/*
 * Checks FragmentHomePage, the paged home screen, through its ViewPager, whose pages are read by
 * index 0 to 6 through the pager's adapter. setUp resets the app, keeps the MarketStubServer
 * returned by freshApp for counting requests, shows the screen and finds the pager. open taps a
 * tab in the tab strip and waits until that page shows a given text, so page content is read only
 * once loaded. The tests cover the handpicked page and its banners, every tab's list and taps, the
 * category page's retry while a server path fails, and the single activation request with the side
 * menu's way home.
 */
package com.welleto.market.fragment;

import static com.welleto.market.OtherScreensTest.assertDetail;
import static com.welleto.market.OtherScreensTest.assertOrder;
import static com.welleto.market.OtherScreensTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.shenyingyong.market.R;
import com.welleto.market.MarketTestSupport;
import com.welleto.market.NativeGiftActivity;
import com.welleto.market.OtherScreensTest;
import com.welleto.market.SpecialListActivity;
import com.welleto.market.ui.Home;
import com.welleto.market.util.MarketSharedPreferrence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.MarketStubServer;

/** The paged home of the first commit: seven pages, each loading its own list, its banners, activation and side menu. */
@RunWith(RobolectricTestRunner.class)
public class FragmentHomePageTest {

    private MarketStubServer server;
    private FragmentHomePage home;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        server = MarketTestSupport.freshApp();
        home = OtherScreensTest.show(FragmentHomePage.class, null, "精选游戏"); // opens on the handpicked page
        // findViewById with "VP".hashCode() only finds the pager if the screen gives it that id.
        pager = (ViewPager) home.findViewById("VP".hashCode());
    }

    private View page(int i) {
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    /** Taps the page's tab and waits until the page shows the text. */
    private View open(String tab, int i, String text) {
        tap(home, home.findViewById(R.id.home_slide_tip), tab);
        // The expected text doubles as the assertion message, naming the page that did not load
        // within 15000 ms.
        assertTrue(text, MarketTestSupport.idleUntil(() -> MarketTestSupport.texts(page(i)).contains(text), 15000));
        return page(i);
    }

    @Test
    public void handpickedShowsSectionsAndItsBannersOpenDetailTopicAndGifts() {
        // Index 2 is the page the screen opens on, so it is read without tapping a tab.
        View picked = page(2);
        assertOrder(picked, "精选应用", "随手记事", "天气早知道", "视频播放器", "电子书阅读", "精选游戏", "消消乐园", "象棋大师");
        ViewPager banners = (ViewPager) picked.findViewById(R.id.banner_pager);
        SpecialAppPagerAdapter b = (SpecialAppPagerAdapter) banners.getAdapter();
        // Banners are reached by index through SpecialAppPagerAdapter; the banner at index 3 is
        // clicked last because it moves the pager to page 6, which the final assertions check.
        b.getPageViewByIndex(0).findViewById(R.id.banner_image).performClick();
        assertDetail(shadowOf(home).getNextStartedActivity(), 2001);
        b.getPageViewByIndex(1).findViewById(R.id.banner_image).performClick();
        Intent topic = shadowOf(home).getNextStartedActivity();
        assertEquals(SpecialListActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(1, topic.getIntExtra("id", 0));
        b.getPageViewByIndex(4).findViewById(R.id.banner_image).performClick();
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(NativeGiftActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("礼包活动", web.getStringExtra("title"));
        assertEquals("http://api.market.example/gift/web/", web.getStringExtra("url"));
        b.getPageViewByIndex(3).findViewById(R.id.banner_image).performClick(); // the gift centre: the gifts page
        assertTrue(MarketTestSupport.idleUntil(() -> MarketTestSupport.texts(page(6)).contains("象棋大师会员礼包"), 15000));
        assertEquals(6, pager.getCurrentItem());
    }

    @Test
    public void eachTabLoadsItsListAndOpensWhatItShows() {
        View apps = open("应用", 0, "天气早知道"); // apps by downloads, with download buttons
        // Each app row shows its download button text before its name, hence the interleaved
        // order.
        assertOrder(apps, "下载", "手电筒", "下载", "视频播放器", "下载", "天气早知道");
        assertDetail(tap(home, apps, "视频播放器"), 1005);
        assertOrder(open("游戏", 1, "忍者快跑"), "消消乐园", "象棋大师", "忍者快跑");
        // The category tile's Intent must carry the id, subtype and n extras that
        // CategoryDetailTest uses to open that screen.
        Intent category = tap(home, open("分类", 3, "动作"), "影音");
        assertEquals(CategoryDetail.class.getName(), category.getComponent().getClassName());
        assertEquals(1, category.getIntExtra("id", 0));
        assertEquals(102, category.getIntExtra("subtype", 0));
        assertEquals("影音", category.getStringExtra("n"));
        assertOrder(open("排行", 4, "忍者快跑"), "消消乐园", "象棋大师", "忍者快跑");
        View topic = open("专题", 5, "欢乐纸牌"); // the first topic and its apps
        assertOrder(topic, "休闲时光", "消消乐园", "跳跳球", "欢乐纸牌");
        assertDetail(tap(home, topic, "跳跳球"), 2002);
        View gifts = open("礼包", 6, "象棋大师会员礼包");
        assertOrder(gifts, "消消乐园新手礼包", "领号", "象棋大师会员礼包", "领号");
        tap(home, gifts, "领号"); // the first gift's code is handed over and kept
        // Claiming a code changes the row's label, and the code is stored in
        // MarketSharedPreferrence under the game's package name.
        assertTrue(MarketTestSupport.idleUntil(() -> MarketTestSupport.texts(gifts).contains("淘号"), 10000));
        assertEquals("XXLY-0001", new MarketSharedPreferrence(home).getStringConfig("org.example.match3", ""));
    }

    @Test
    public void categoryRetryStaysOfferedWhileTheServerFailsAndAnEarlyHintWaitsForTheView() {
        // Called on a fragment that has no view yet; the test fails if this call throws.
        new FragmentCategoryNew().setUserVisibleHint(true); // a pager's first page gets its hint before its view
        // The category list path fails until setDown(null) below, so the page must show its
        // offline view.
        MarketStubServer.setDown("/v1/getcategorylist/");
        tap(home, home.findViewById(R.id.home_slide_tip), "分类");
        View offline = page(3).findViewById(R.id.offline);
        assertTrue(MarketTestSupport.idleUntil(() -> offline.getVisibility() == View.VISIBLE, 10000));
        View retry = ((RelativeLayout) offline).getChildAt(0);
        retry.performClick();
        // After a failed retry the retry control must be shown again, so another attempt stays
        // possible.
        assertTrue(MarketTestSupport.idleUntil(() -> retry.getVisibility() == View.VISIBLE, 10000));
        MarketStubServer.setDown(null);
        // Once the path works again, the same retry control must load the categories.
        retry.performClick();
        assertTrue(MarketTestSupport.idleUntil(() -> MarketTestSupport.texts(page(3)).contains("动作"), 10000));
    }

    @Test
    public void activationIsSentOnceAndTheMenuLeadsHome() {
        // Polls until first_activate is stored as 1, the sign that activation ran.
        assertTrue(MarketTestSupport.idleUntil(() -> new MarketSharedPreferrence(home).getIntConfig("first_activate", 0) == 1, 10000));
        Intent toHome = tap(home, home.findViewById(R.id.menu_frame), "首页");
        assertEquals(Home.class.getName(), toHome.getComponent().getClassName());
        // The flags must be exactly CLEAR_TOP with SINGLE_TOP, no more and no fewer.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, toHome.getFlags());
        ActivityController<FragmentHomePage> again = Robolectric.buildActivity(FragmentHomePage.class).setup();
        // A condition that never holds makes this a fixed 3000 ms pause, long enough for a second
        // activation request to reach the server if one were sent.
        MarketTestSupport.idleUntil(() -> false, 3000);
        // The second screen, started after the flag was stored, must not send another activation
        // request.
        assertEquals(1, server.received("/v1/activate/").size());
        // The second controller is taken through pause, stop and destroy so it does not outlive
        // the test.
        again.pause().stop().destroy();
    }
}
