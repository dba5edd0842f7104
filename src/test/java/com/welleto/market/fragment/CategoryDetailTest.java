/*
 * Opens CategoryDetail with two kinds of Intent built from intent() and checks its title, the
 * order of its list and the detail screen a tapped row leads to. The show, assertOrder, tap and
 * assertDetail helpers come from OtherScreensTest and are shared with FragmentHomePageTest. Each
 * test sets only the extras of one way in, so the screen must choose its source from which extras
 * are present.
 */
package com.welleto.market.fragment;

import static com.welleto.market.OtherScreensTest.assertDetail;
import static com.welleto.market.OtherScreensTest.assertOrder;
import static com.welleto.market.OtherScreensTest.show;
import static com.welleto.market.OtherScreensTest.tap;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.shenyingyong.market.R;
import com.welleto.market.MarketTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The apps of a subcategory (a category tile's Intent) or of a list address (the handpicked page's Intents). */
@RunWith(RobolectricTestRunner.class)
public class CategoryDetailTest {

    @Before
    public void setUp() throws Exception {
        MarketTestSupport.freshApp();
    }

    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), CategoryDetail.class);
    }

    @Test
    public void categoryTileListsTheSubcategorysAppsAndOpensDetail() {
        // The id, subtype and n extras are the same ones FragmentHomePageTest reads from a
        // category tile's Intent; n becomes the title checked next.
        CategoryDetail a = show(CategoryDetail.class, intent().putExtra("id", 1).putExtra("subtype", 102).putExtra("n", "影音"), "音乐盒");
        assertEquals("影音", ((TextView) a.findViewById(R.id.category_title)).getText().toString());
        assertOrder(a.findViewById(R.id.app_list), "视频播放器", "音乐盒");
        assertDetail(tap(a, a.findViewById(R.id.app_list), "音乐盒"), 1004);
    }

    @Test
    public void instantGamesAddressListsGamesToRunAndOpensDetail() {
        // With a url extra and no id or subtype, the list comes from that address, and each game
        // row shows a run button whose text precedes its name, hence the repeated text in the
        // order below.
        CategoryDetail a = show(CategoryDetail.class, intent().putExtra("n", "即点即玩").putExtra("url", "http://api.appstore.example/api/cocolist/"), "跳跳球");
        assertEquals("即点即玩", ((TextView) a.findViewById(R.id.category_title)).getText().toString());
        assertOrder(a.findViewById(R.id.app_list), "运行", "消消乐园", "运行", "跳跳球");
        assertDetail(tap(a, a.findViewById(R.id.app_list), "跳跳球"), 2002);
    }
}
