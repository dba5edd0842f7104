/*
 * Drives SearchActivity through Robolectric against MarketStubServer. Each test starts from the
 * screen built in start, with the hot-word list already filled, then types or taps and reads the
 * rows back. The helpers rows and names turn the result list's children, or an adapter's rows,
 * into the text of one view id per row, so the assertions compare plain lists of app names in
 * order. Searches are counted through server.received on the search path, which is how a test
 * proves that a blank keyword never reaches the server.
 */
package com.welleto.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.shenyingyong.market.R;
import com.welleto.market.util.AcAnimationUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.MarketStubServer;

/** The search screen as the title bar's search box opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Set afresh in start from freshApp; the tests read the requests it received to count
     * searches.
     */
    private MarketStubServer server;
    private SearchActivity search;
    private ListView hotList;

    @Before
    public void start() throws Exception {
        // Runs before each test, so every test sees only its own requests and starts with a new
        // app state.
        server = MarketTestSupport.freshApp();
        // Home's start makes AnZhuoMarket (it sets the common request parameters) before the search box can be tapped
        AnZhuoMarket.getInstance(RuntimeEnvironment.getApplication());
        MarketTestSupport.registerDownloadSpace();
        // SearchLayout's click: startActivity(new Intent(context, SearchActivity.class)), then the search flag
        AcAnimationUtil.getInstance().setIsSearchAc(true);
        // setup() runs create, start and resume, so the screen's first hot-word request is already
        // under way before the wait below.
        search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        hotList = search.findViewById(R.id.app_list_hot_search);
        // Every test below relies on the hot list being filled; a failure here means the hot-word
        // reply never came within 10 s.
        assertTrue(MarketTestSupport.idleUntil(() -> hotList.getAdapter().getCount() > 0, 10000));
    }

    @Test
    public void typingSuggestsSearchingListsExactlyTheMatchesWhichDownloadAndOpenTheirDetail() {
        AutoCompleteTextView box = search.findViewById(R.id.editbox_search);
        box.setText("播放器");
        // Gives the text change 300 ms of main-looper time before the suggestion adapter is
        // polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(MarketTestSupport.idleUntil(() -> box.getAdapter().getCount() > 0, 10000));
        // Suggestions are read through the adapter's own getView, so the names are what a dropdown
        // row would show, whether or not the popup is open.
        assertEquals(Arrays.asList("视频播放器", "音乐盒"), names(box.getAdapter(), R.id.app_name));

        search.findViewById(R.id.new_search).performClick();
        // rows() returns nothing while the result list is hidden, so this wait also proves the
        // list became visible.
        assertTrue(MarketTestSupport.idleUntil(() -> rows().size() > 0, 10000));
        assertEquals(Arrays.asList("视频播放器", "音乐盒"), names(rows(), R.id.temp_listview_listitem_title));
        assertEquals("共找到2个相关应用", ((TextView) search.findViewById(R.id.search_result)).getText().toString());
        // Once results show, the hot-word list must be hidden.
        assertEquals(View.GONE, hotList.getVisibility());

        // Index 1 is the second match, 音乐盒, which the detail extras below must identify as id 1004
        // and package org.example.musicbox.
        View row = rows().get(1);
        TextView button = row.findViewById(R.id.temp_listview_listitem_btn);
        assertEquals("下载", button.getText().toString());
        button.performClick();
        // The button text moving from 下载 to 安装 is taken as the sign that the download finished; 15
        // s covers the transfer.
        assertTrue(MarketTestSupport.idleUntil(() -> "安装".equals(button.getText().toString()), 15000));

        // Tapping the row itself, not its button, must open the detail page.
        row.performClick();
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1004, detail.getIntExtra("id", 0));
        assertEquals("org.example.musicbox", detail.getStringExtra("packagename"));
    }

    @Test
    public void theServersHotWordsShowAndATappedOneIsSearched() {
        // The eight words must come back in the server's order; position 3 is 天气.
        assertEquals(Arrays.asList("消消乐", "象棋", "音乐", "天气", "阅读", "赛车", "跑酷", "记事"),
                names(hotList.getAdapter(), android.R.id.text1));
        // A fresh row from getView is passed as the clicked view rather than a child of the list;
        // tapping 天气 must search for it and find the one app 天气早知道.
        hotList.performItemClick(hotList.getAdapter().getView(3, null, hotList), 3, 3);
        assertTrue(MarketTestSupport.idleUntil(() -> rows().size() > 0, 10000));
        assertEquals(Arrays.asList("天气早知道"), names(rows(), R.id.temp_listview_listitem_title));
    }

    @Test
    public void anEmptyKeywordAsksToTypeOneAndANoMatchKeywordShowsNoResult() {
        search.findViewById(R.id.new_search).performClick();
        // The condition never holds, so this only lets 300 ms pass for the toast to be posted; the
        // returned false is ignored.
        MarketTestSupport.idleUntil(() -> false, 300);
        assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
        // No search request at all shows that the empty-keyword check stops before the network.
        assertEquals(0, server.received("/v1/getListByKeySearch/").size());

        ((TextView) search.findViewById(R.id.editbox_search)).setText("不存在的应用");
        search.findViewById(R.id.new_search).performClick();
        assertTrue(MarketTestSupport.idleUntil(() -> "没有找到相关应用".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Exactly one request: the earlier blank tap added none.
        assertEquals(1, server.received("/v1/getListByKeySearch/").size());
        // With no match the screen goes back to its hot-word state: results hidden, hot list shown
        // and the header reading 热门搜索 again.
        assertEquals(View.GONE, search.mListView.getVisibility());
        assertEquals(View.VISIBLE, hotList.getVisibility());
        assertEquals("热门搜索", ((TextView) search.findViewById(R.id.search_result)).getText().toString());
    }

    /** The result rows the list shows (when it is shown). */
    private List<View> rows() {
        List<View> out = new ArrayList<>();
        // The isShown check sits in the loop condition, so a hidden list gives an empty result
        // instead of stale children; result rows are told apart from other children by holding the
        // item button.
        for (int i = 0; search.mListView.isShown() && i < search.mListView.getChildCount(); i++) {
            View row = search.mListView.getChildAt(i);
            if (row.findViewById(R.id.temp_listview_listitem_btn) != null) {
                out.add(row);
            }
        }
        return out;
    }

    private static List<String> names(ListAdapter adapter, int textId) {
        // Builds every row with a null convertView and parent, so each one is inflated fresh from
        // the adapter.
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, null));
        }
        return names(rows, textId);
    }

    private static List<String> names(List<View> rows, int textId) {
        List<String> out = new ArrayList<>();
        for (View row : rows) {
            // A row without a TextView under textId throws here and fails the test instead of
            // being skipped.
            out.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return out;
    }
}
