/*
 * Launches Home under Robolectric against the stub market server that freshApp resets, and checks
 * the store front. The tests cover the bottom tabs and the top-tab pages the server returns, error
 * views and the cache, the side-menu rows and what they start, the title bar, paging in the More
 * list, a banner to a container page, the one-time shortcut, and exit on a double back. page and
 * shows read the texts of whatever page is visible now. idleUntil keeps running the looper until
 * its condition holds or its time in milliseconds runs out. MarketStubServer.setDown makes
 * requests under a path prefix fail, and null lets them all through again.
 */
package com.welleto.market.ui;

import static com.welleto.market.MarketTestSupport.find;
import static com.welleto.market.MarketTestSupport.hasText;
import static com.welleto.market.MarketTestSupport.idleUntil;
import static com.welleto.market.MarketTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.shenyingyong.market.R;
import com.welleto.market.AboutActivity;
import com.welleto.market.FeedBackActivity;
import com.welleto.market.MarketPreferenceActivity;
import com.welleto.market.MarketTestSupport;
import com.welleto.market.SearchActivity;
import com.welleto.market.fragment.DownloadActivity;
import com.welleto.market.fragment.DownloadManageActivity;
import com.welleto.market.util.SystemCache;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUiAutomation;

import server.MarketStubServer;

/** The store front from the launcher's start of Home: tabs and pages from the server, side menu, title bar, shortcut, exit. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private Application app;
    private MarketStubServer server;

    @Before
    public void setUp() throws Exception {
        server = MarketTestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup takes Home through create, start and resume, as a launcher start would.
     */
    static Home launch() {
        return Robolectric.buildActivity(Home.class).setup().get();
    }

    /** The texts of the top-tab page now shown in the bottom tab now chosen. */
    static List<String> page(Home home) {
        // The checked bottom-tab button's id doubles as the tag of that tab's fragment, so tab 1
        // is the fragment tagged "1".
        int tab = ((RadioGroup) home.findViewById(R.id.tab_group)).getCheckedRadioButtonId();
        View frame = home.getSupportFragmentManager().findFragmentByTag(String.valueOf(tab)).getView();
        ViewPager pager = (ViewPager) frame.findViewById(R.id.view_pager);
        // Reads the page at the pager's current item, so a switch of top tab changes what this
        // returns.
        return texts(((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView());
    }

    static boolean shows(Home home, String... names) {
        try {
            // Before the server answers, the fragment, its view or the pager adapter may not exist
            // yet; the NullPointerException is turned into false so idleUntil keeps polling
            // instead of failing.
            return page(home).containsAll(List.of(names));
        } catch (NullPointerException notYet) {
            return false;
        }
    }

    static View withText(View root, String text) {
        return find(root, v -> hasText(v, text));
    }

    static void back(Home home) {
        // Back is sent as a key down followed by a key up, the pair a real press of the key
        // produces.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void storeFrontShowsTheChosenTabsPageFromTheServer() {
        Home home = launch();
        // 15000 ms leaves time for the tab list and the page to load from the server one after the
        // other.
        assertTrue(idleUntil(() -> shows(home, "热门游戏", "天气早知道", "装机必备", "手电筒"), 15000));
        assertEquals(List.of("推荐", "游戏", "软件"), texts(home.findViewById(R.id.tab_group)));

        // The radio button with id 2 is the second bottom tab.
        home.findViewById(R.id.tab_group).findViewById(2).performClick();
        // its card, and under it all of its default games
        assertTrue(idleUntil(() -> shows(home, "即点即玩", "跳跳球", "象棋大师", "欢乐纸牌", "忍者快跑", "赛车狂飙"), 15000));
        // The tab's top-tab labels sit in the fragment container, outside the page that page()
        // reads.
        assertTrue(texts(home.findViewById(R.id.fragmentContainer)).containsAll(List.of("热门", "棋牌")));

        withText(home.getSupportFragmentManager().findFragmentByTag("2").getView(), "棋牌").performClick();
        assertTrue(idleUntil(() -> shows(home, "象棋大师", "欢乐纸牌"), 15000));
        // After the switch, the page holds only that top tab's list, so the default tab's first
        // item is gone.
        assertFalse(page(home).contains("即点即玩"));

        home.findViewById(R.id.tab_group).findViewById(1).performClick();
        assertTrue(idleUntil(() -> shows(home, "热门游戏", "装机必备"), 15000));
    }

    @Test
    public void failedLoadsShowTheErrorViewWhoseReloadLoadsAndTheCacheOutlivesThem() {
        // With every /v2/ request failing, even the bottom tabs cannot load, so Home shows its own
        // offline view.
        MarketStubServer.setDown("/v2/");
        Home home = launch();
        View error = home.findViewById(R.id.empty_view).findViewById(R.id.empty_offline);
        assertTrue(idleUntil(() -> error.isShown(), 15000));
        assertTrue(texts(error).contains("网络连接失败，点击重试"));

        // the bottom tabs answer again, the tab's top tabs do not
        MarketStubServer.setDown("/v2/index/");
        error.performClick();
        assertTrue(idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("1") != null, 15000));
        View frame = home.getSupportFragmentManager().findFragmentByTag("1").getView();
        View frameError = frame.findViewById(R.id.empty_view).findViewById(R.id.empty_offline);
        assertTrue(idleUntil(() -> frameError.isShown(), 15000));
        assertFalse(error.isShown());
        assertEquals(List.of("推荐", "游戏", "软件"), texts(home.findViewById(R.id.tab_group)));

        // With nothing failing, the fragment's reload fills its page and hides its error view.
        MarketStubServer.setDown(null);
        frameError.performClick();
        assertTrue(idleUntil(() -> shows(home, "热门游戏", "装机必备"), 15000));
        assertFalse(frame.findViewById(R.id.empty_view).isShown());

        // a later start while the server is down shows what the last one cached
        MarketStubServer.setDown("/");
        Home later = launch();
        assertTrue(idleUntil(() -> shows(later, "热门游戏", "装机必备"), 15000));
        // The result is ignored; this only runs the looper 1000 ms so the failed answer arrives
        // before checking that it did not bring up the error view.
        idleUntil(() -> false, 1000); // the failed network answer is in
        assertFalse(later.findViewById(R.id.empty_view).isShown());
    }

    @Test
    public void menuOpensClosesAndEachRowStartsItsScreen() {
        // an old build of a catalogue app is installed, so the start's update check finds one update
        MarketTestSupport.installPackage("org.example.torch", null, 1, null, null);

        Home home = launch();
        ListView common = (ListView) home.findViewById(R.id.common_used_list);
        // SystemCache.mUpdateApps turns non-null once the update check has finished, so the menu's
        // update count is ready before the menu opens.
        assertTrue(idleUntil(() -> shows(home, "热门游戏") && SystemCache.mUpdateApps != null, 15000));
        home.findViewById(R.id.slidebar_img).performClick();
        assertTrue(home.getSlidingMenu().isMenuShowing());
        // The result is ignored; the call is made only for its looper side effect, so the open
        // menu has drawn its rows.
        idleUntil(() -> true, 0);
        // The "1" beside the download row is the one update found for the old torch build.
        assertTrue(texts(common).containsAll(List.of("下载管理", "1")));
        // While the menu is open, back only closes it and leaves Home running.
        back(home);
        assertFalse(home.getSlidingMenu().isMenuShowing());
        assertFalse(home.isFinishing());

        ListView setting = (ListView) home.findViewById(R.id.setting_list);
        // Row 0 starts no screen in either list (Home in the first, the update check in the
        // second), so both arrays hold null there and the loops begin at 1.
        Class<?>[] commonTargets = {null, DownloadManageActivity.class, FreeWifiActivity.class};
        Class<?>[] settingTargets = {null, MarketPreferenceActivity.class, FeedBackActivity.class, AboutActivity.class};
        for (int i = 1; i < commonTargets.length; i++) {
            clickRow(home, common, i);
            assertEquals(commonTargets[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            assertFalse(home.getSlidingMenu().isMenuShowing());
        }
        for (int i = 1; i < settingTargets.length; i++) {
            clickRow(home, setting, i);
            assertEquals(settingTargets[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        clickRow(home, setting, 0);
        // Setting row 0 runs the update check, which ends in the up-to-date toast, so the toast is
        // polled for rather than checked once.
        assertTrue(idleUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // "Home" on Home shows the default tab and closes the menu
        home.findViewById(R.id.tab_group).findViewById(3).performClick();
        // With tab 3 chosen, the first common row starts nothing and brings back bottom tab 1.
        clickRow(home, common, 0);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(1, ((RadioGroup) home.findViewById(R.id.tab_group)).getCheckedRadioButtonId());
        assertFalse(home.getSlidingMenu().isMenuShowing());
    }

    /**
     * Opens the menu if needed, waits up to 2000 ms for the row's view to exist, then clicks it
     * with that row as both position and id.
     */
    private static void clickRow(Home home, ListView list, int row) {
        if (!home.getSlidingMenu().isMenuShowing()) {
            home.findViewById(R.id.slidebar_img).performClick();
        }
        idleUntil(() -> list.getChildCount() > row, 2000);
        list.performItemClick(list.getChildAt(row), row, row);
        idleUntil(() -> true, 0);
    }

    @Test
    public void titleBarSearchBoxOpensSearchAndDownloadButtonCountsDownloads() {
        Home home = launch();
        EditText box = (EditText) home.findViewById(R.id.editbox_search);
        // The search hint comes from the server, so it is polled for rather than read at once.
        assertTrue(idleUntil(() -> "大家都在搜 消消乐".equals(String.valueOf(box.getHint())), 15000));
        home.findViewById(R.id.search_frame).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.btn_download_manage).performClick();
        assertEquals(DownloadActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // a download started from a card shows in the badge
        assertTrue(idleUntil(() -> shows(home, "天气早知道"), 15000));
        View badge = home.findViewById(R.id.dlcount_tip_bg);
        assertFalse(badge.isShown());
        View card = withText(home.getSupportFragmentManager().findFragmentByTag("1").getView(), "天气早知道");
        // Climbs from the app's name to the first ancestor that also holds a download button, so
        // the click hits that card's own button and no other card's.
        while (withText(card, "下载") == null) {
            card = (View) card.getParent();
        }
        withText(card, "下载").performClick();
        assertTrue(idleUntil(() -> badge.isShown(), 10000));
        // The single download just started from the card shows as 1 in the title bar badge.
        assertEquals("1", ((TextView) home.findViewById(R.id.dlcount_text)).getText().toString());
    }

    @Test
    public void moreOfACardOpensTheListWhichPages() throws Exception {
        // The server answers More lists four apps at a time. The six-app list therefore pages at
        // offsets 0, 4 and 6: the request at 4 returns two apps, and the one at 6 returns none,
        // which brings the no-more-data toast.
        MarketStubServer.setMorePage(4);
        Home home = launch();
        assertTrue(idleUntil(() -> shows(home, "热门游戏"), 15000));
        View header = withText(home.getSupportFragmentManager().findFragmentByTag("1").getView(), "热门游戏");
        withText((View) header.getParent(), "更多").performClick();
        Intent more = shadowOf(home).getNextStartedActivity();
        assertEquals(MoreAppActivity.class.getName(), more.getComponent().getClassName());

        // Set before the activity is built, so its views start in touch mode and take the injected
        // drag as a touch gesture.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        MoreAppActivity activity = Robolectric.buildActivity(MoreAppActivity.class, more).setup().get();
        View screen = activity.getWindow().getDecorView();
        assertTrue(idleUntil(() -> texts(screen).containsAll(List.of("热门游戏", "消消乐园", "象棋大师")), 15000));
        ListView list = (ListView) find(screen, ListView.class::isInstance);
        swipeUp(list);
        // The list wraps its adapter with header and footer views, so the app count is read from
        // the wrapped adapter: 4 after the first page, 6 after the second.
        assertTrue(idleUntil(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 6, 10000));
        swipeUp(list);
        assertTrue(texts(screen).contains("跳跳球"));
        assertTrue(idleUntil(() -> "已没有更多数据".equals(ShadowToast.getTextOfLatestToast()), 10000));
        List<String> offsets = new ArrayList<>();
        for (MarketStubServer.Post p : server.received("/v2/getMoreApps/")) {
            offsets.add(p.params().get("offset"));
        }
        assertEquals(List.of("0", "4", "6"), offsets);
    }

    /** A finger drags the list up by its height, holds, lets go; the list's load-more delay passes. */
    static void swipeUp(View v) {
        // Lets pending main-looper work run before the gesture, so the view's position and size
        // are current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        float x = at[0] + v.getWidth() / 2f;
        // y is measured from the view's top; for a height of 805 it is 800, each of the ten moves
        // climbs 80 px (move 3 is at at[1] + 560), and the up lands on the view's top edge.
        float y = v.getHeight() - 5;
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, at[1] + y, 0));
        for (int i = 1; i <= 10; i++) {
            ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, at[1] + y - i * y / 10, 0));
        }
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, at[1], 0));
        // Two seconds of looper time cover the list's delay before it asks for the next page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void bannerToAContainerPageOpensItAndItLoads() {
        Home home = launch();
        assertTrue(idleUntil(() -> shows(home, "热门游戏"), 15000));
        ViewPager slides = (ViewPager) find(home.getSupportFragmentManager().findFragmentByTag("1").getView()
                .findViewById(R.id.slider), ViewPager.class::isInstance);
        // Which slide leads to a container page is not known from here, so after moving to slide 2
        // every slide child is clicked and only an intent for ContainerFrameActivity is kept.
        slides.setCurrentItem(2);
        idleUntil(() -> true, 0);
        Intent container = null;
        for (int i = 0; i < slides.getChildCount(); i++) {
            slides.getChildAt(i).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            if (started != null && started.getComponent().getClassName().equals(ContainerFrameActivity.class.getName())) {
                container = started;
            }
        }
        // The container page loads from /v2/index/, so failing that path makes its first load show
        // the offline view, and its reload then fills it.
        MarketStubServer.setDown("/v2/index/");
        ContainerFrameActivity page = Robolectric.buildActivity(ContainerFrameActivity.class, container).setup().get();
        View error = page.findViewById(R.id.empty_offline);
        assertTrue(idleUntil(() -> error.isShown(), 15000));
        MarketStubServer.setDown(null);
        error.performClick();
        assertTrue(idleUntil(() -> texts(page.getWindow().getDecorView()).containsAll(List.of("即点即玩", "跳跳球")), 15000));
    }

    @Test
    public void firstRunAddsTheShortcutOnce() {
        launch();
        // The second launch must not send the shortcut again, so exactly one install broadcast is
        // expected over both.
        launch();
        List<Intent> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                sent.add(i);
            }
        }
        assertEquals(1, sent.size());
        // The shortcut starts Home and carries the app's name.
        Intent target = sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Home.class.getName(), target.getComponent().getClassName());
        assertEquals(app.getString(R.string.app_name), sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    @Test
    public void backTwiceWithinTheWindowLeavesAndTheAppStartsAgain() {
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        assertTrue(idleUntil(() -> shows(home, "热门游戏"), 15000));
        back(home);
        // The first back only shows the exit toast and arms the exit window.
        assertEquals(app.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        // Waiting 2300 ms runs out the window, so the next back counts as a first press again and
        // Home stays up.
        idleUntil(() -> false, 2300);
        back(home);
        assertFalse(home.isFinishing());
        // This back comes within the window of the one before, so Home finishes.
        back(home);
        assertTrue(home.isFinishing());
        // Taking the finished Home through pause, stop and destroy lets the next launch start from
        // a destroyed activity, as the app would after an exit.
        controller.pause().stop().destroy();

        Home again = launch();
        again.findViewById(R.id.tab_group).findViewById(2).performClick();
        assertTrue(idleUntil(() -> shows(again, "即点即玩"), 15000));
    }
}
