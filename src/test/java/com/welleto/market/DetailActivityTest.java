/*
 * Drives DetailActivity under Robolectric against the MarketStubServer, starting it with the
 * Intent that IntentUtil builds for an AppInfo. Most tests go through open, which waits until the
 * size text has come from the server; they then tap views and wait with
 * MarketTestSupport.idleUntil, which runs the main looper while the app's threads work. Activities
 * the page starts are taken from the shadow's queue and built with Robolectric, so the comment
 * editor, screenshot viewer, gift code screen and video screen are checked as the page launches
 * them. Effects are checked through server.received, the local database, downloaded files and
 * started Intents.
 */
package com.welleto.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.shenyingyong.market.R;
import com.welleto.market.data.AppInfo;
import com.welleto.market.download.ArchiveMonitorDownloadDatabase;
import com.welleto.market.download.ArchiveMonitorReceiver;
import com.welleto.market.util.IntentUtil;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import server.MarketStubServer;

/**
 * The app detail page as a card opens it (IntentUtil's Intent), against the stand-in server: texts, the error view,
 * download-install-open, the recommended apps under the install button, comments, praise, related apps, screenshots,
 * gift codes, video and share.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /**
     * Used for system services and for the application-wide queue of started activities that next
     * drains.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in every setUp by freshApp, which also resets the app's singletons and turns Wi-Fi
     * on; tests read the posts it received.
     */
    private MarketStubServer server;

    @Before
    public void setUp() throws Exception {
        server = MarketTestSupport.freshApp();
    }

    @Test
    public void showsTheTextsAndScreenshotsOfTheCardsApp() {
        DetailActivity d = open(1001, "org.example.notes", 3);
        List<String> texts = MarketTestSupport.texts(d.getWindow().getDecorView());
        // containsAll ignores order and any extra texts; on failure the message prints every
        // visible text.
        assertTrue(texts.toString(), texts.containsAll(List.of("随手记事", "评论(2)", "5万人安装·0.6KB", "版本 ： v1.2.0",
                "随手记下待办、灵感和购物清单。\n支持分类和提醒。", "赞(120)", "希望加上云同步")));
        // The screenshot strip must hold exactly two views for this app.
        assertEquals(2, ((ViewGroup) d.findViewById(R.id.hsv_layout)).getChildCount());
    }

    @Test
    public void unknownIdShowsTheOfflineView() {
        // Uses start, not open, because open waits for a size text that an unknown id never fills
        // in.
        DetailActivity d = start(9999, "org.example.none", 1);
        View page = page(d, 0);
        // The error view must become VISIBLE while the normal view is hidden with INVISIBLE rather
        // than GONE.
        assertTrue(MarketTestSupport.idleUntil(() -> page.findViewById(R.id.offline).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.normal_view).getVisibility());
    }

    @Test
    public void downloadButtonLandsTheApkThenInstallsAndOpensTheApp() throws Exception {
        DetailActivity d = open(1002, "org.example.torch", 5);
        // Registers free space on the download folder before the click, since the engines check it
        // before writing.
        String dir = MarketTestSupport.registerDownloadSpace();
        d.findViewById(R.id.fiview).performClick();
        // The file name is package-versionCode.apk, the same name start put in the app's URL.
        File apk = new File(dir, "org.example.torch-5.apk");
        // next drains started activities until an ACTION_VIEW one, the installer request; any
        // other Intents on the way are dropped.
        assertTrue(MarketTestSupport.idleUntil(() -> next(Intent.ACTION_VIEW) != null, 15000));
        MarketTestSupport.assertServed(apk);

        // the system installs it and tells the manifest's receiver (Robolectric's broadcasts leave out its data scheme)
        MarketTestSupport.installPackage("org.example.torch", "2.0.1", 0, null, null);
        // Called directly with a package: URI, since the test's own broadcast would not carry the
        // scheme the receiver needs.
        new ArchiveMonitorReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.torch")));
        TextView button = d.findViewById(R.id.detail_install);
        // The button label must change to the open text once the app sees the package installed.
        assertTrue(MarketTestSupport.idleUntil(() -> "打开".equals(button.getText().toString()), 5000));
        // The second tap must now launch the app: next finds the ACTION_MAIN Intent for the
        // launcher activity that installPackage registered as pkg.Main.
        d.findViewById(R.id.fiview).performClick();
        Intent launch = next(Intent.ACTION_MAIN);
        assertEquals("org.example.torch", launch.getComponent().getPackageName());
    }

    @Test
    public void onMobileDataTheConfirmedDownloadLandsTheApk() throws Exception {
        DetailActivity d = open(1002, "org.example.torch", 5);
        String dir = MarketTestSupport.registerDownloadSpace();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile data is set after open, so the page loaded over Wi-Fi; on mobile the tap raises a
        // dialog, and only its positive button starts the download.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        d.findViewById(R.id.fiview).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(MarketTestSupport.idleUntil(() -> next(Intent.ACTION_VIEW) != null, 15000));
        MarketTestSupport.assertServed(new File(dir, "org.example.torch-5.apk"));
    }

    @Test
    public void installTapShowsThreeRecommendedAppsWhoseButtonDownloadsTheApk() throws Exception {
        // For app 1001 the install tap must also show the recommendation panel and rec_view.
        DetailActivity d = open(1001, "org.example.notes", 3);
        String dir = MarketTestSupport.registerDownloadSpace();
        d.findViewById(R.id.fiview).performClick();
        View panel = d.findViewById(R.id.recommend_view);
        assertTrue(MarketTestSupport.idleUntil(() -> panel.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.VISIBLE, d.findViewById(R.id.rec_view).getVisibility());
        List<String> texts = MarketTestSupport.texts(panel);
        assertTrue(texts.toString(), texts.containsAll(List.of("天气早知道", "手电筒", "视频播放器")));

        // The first recommended app's button must read the download label before it is tapped.
        TextView first = panel.findViewById(R.id.app_item1).findViewById(R.id.apk_process_btn);
        assertEquals("下载", first.getText().toString());
        first.performClick();
        File apk = new File(dir, "org.example.weather-12.apk");
        // installerOpened consumes started activities until an ACTION_VIEW on this file's Uri
        // turns up.
        assertTrue(MarketTestSupport.idleUntil(() -> MarketTestSupport.installerOpened(apk), 15000));
        MarketTestSupport.assertServed(apk);
    }

    @Test
    public void commentSentShowsInTheListAndComesBackFromTheServer() {
        DetailActivity d = open(1001, "org.example.notes", 3);
        sendComment(d);
        // The comment must appear in the list at once, from the editor's result, before the server
        // answers.
        assertTrue(MarketTestSupport.texts(comments(d)).contains("记事很方便"));
        // Waits until the server holds exactly one comment post.
        assertTrue(MarketTestSupport.idleUntil(() -> server.received("/v1/commentApplication/").size() == 1, 10000));
        // Reopening loads the detail from the server again; the count must go from 2 to 3 and show
        // the new comment and its author.
        List<String> again = MarketTestSupport.texts(open(1001, "org.example.notes", 3).getWindow().getDecorView());
        assertTrue(again.toString(), again.containsAll(List.of("评论(3)", "记事很方便", "老王")));
    }

    @Test
    public void commentTheServerMissedIsKeptAndShownFromTheLocalCopy() {
        // Makes that path fail, so the comment can only be kept in the local comment table.
        MarketStubServer.setDown("/v1/commentApplication/");
        sendComment(open(1001, "org.example.notes", 3));
        // Exactly one local row for app 1001; try-with-resources closes the cursor.
        try (Cursor c = ArchiveMonitorDownloadDatabase.getInstance(app).query("comment", null, "app_id=1001", null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        List<String> again = MarketTestSupport.texts(open(1001, "org.example.notes", 3).getWindow().getDecorView());
        // The server's count stays 2, yet the local comment is shown next to the server's own.
        assertTrue(again.toString(), again.containsAll(List.of("评论(2)", "记事很方便", "希望加上云同步")));
    }

    @Test
    public void praiseIsSentOnce() {
        DetailActivity d = open(1001, "org.example.notes", 3);
        // Two praise taps and then a down tap: only the first praise may be posted.
        d.findViewById(R.id.vote_up).performClick();
        d.findViewById(R.id.vote_up).performClick();
        d.findViewById(R.id.vote_down).performClick();
        // A condition that never holds just runs the looper for a full second, so any extra posts
        // would arrive before the count is taken.
        MarketTestSupport.idleUntil(() -> false, 1000);
        List<MarketStubServer.Post> votes = server.received("/v1/appraiseApplication/");
        assertEquals(1, votes.size());
        // The one post carries val 1, and the praise label goes from 120 to 121.
        assertEquals("1", votes.get(0).params().get("val"));
        assertEquals("赞(121)", ((TextView) d.findViewById(R.id.vote_up)).getText().toString());
        assertEquals("踩(8)", ((TextView) d.findViewById(R.id.vote_down)).getText().toString());
    }

    @Test
    public void relatedAppOpensItsOwnDetail() {
        DetailActivity d = open(1001, "org.example.notes", 3);
        // related swipes to page 2, waits for the apps and lays the grid out, so getChildAt
        // returns real item views.
        GridView grid = related(d);
        String name = ((TextView) grid.getChildAt(0).findViewById(R.id.detail_rel_name)).getText().toString();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The tapped item starts another DetailActivity; its title must load to the name read from
        // the grid.
        DetailActivity other = Robolectric.buildActivity(DetailActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
        TextView title = other.findViewById(R.id.detail_app_title);
        assertTrue(MarketTestSupport.idleUntil(() -> name.contentEquals(title.getText()), 10000));
    }

    @Test
    public void screenshotOpensTheViewerAtThatPicture() {
        DetailActivity d = open(1001, "org.example.notes", 3);
        ((ViewGroup) d.findViewById(R.id.hsv_layout)).getChildAt(1).performClick();
        // The second screenshot (index 1) was tapped, so the viewer must start there.
        Intent it = shadowOf(d).getNextStartedActivity();
        assertEquals(FullScreenImageViewActivity.class.getName(), it.getComponent().getClassName());
        FullScreenImageViewActivity f = Robolectric.buildActivity(FullScreenImageViewActivity.class, it).setup().get();
        ViewPager viewer = f.findViewById(R.id.full_screen_pager);
        TextView index = f.findViewById(R.id.full_screen_index);
        // The index label is position plus one over the screenshot count, and it follows later
        // page changes.
        assertEquals(1, viewer.getCurrentItem());
        assertEquals("2/2", index.getText().toString());
        viewer.setCurrentItem(0);
        assertEquals("1/2", index.getText().toString());
    }

    @Test
    public void giftCodeHandedOutIsShownAndCopied() {
        // Game 2001 has a gift section on the related page, which giftPage waits for.
        DetailActivity d = open(2001, "org.example.match3", 14);
        View page = giftPage(d);
        page.findViewById(R.id.get_code).performClick();
        GiftCodeActivity g = Robolectric.buildActivity(GiftCodeActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
        // Getting the code must show it and copy it to the clipboard.
        g.findViewById(R.id.gift_code_get).performClick();
        TextView code = g.findViewById(R.id.gift_code_text);
        assertTrue(MarketTestSupport.idleUntil(() -> "XXLY-0001".contentEquals(code.getText()), 10000));
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("XXLY-0001", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void askingWhenOthersEmptiedThePoolShowsTheServersMessage() throws Exception {
        DetailActivity d = open(2001, "org.example.match3", 14);
        View page = giftPage(d);
        // Five direct requests for other users go to the same host the app uses and take game
        // 301's codes first; the app's own request must then end in the server's message shown as
        // a toast.
        for (int i = 0; i < 5; i++) {
            new URL("http://api.market.example/gift/usergetgiftcode/?gameId=301&user=other" + i).openStream().close();
        }
        // This is the button on the page itself, not the get_code button that opens
        // GiftCodeActivity.
        page.findViewById(R.id.gift_game_get_code).performClick();
        assertTrue(MarketTestSupport.idleUntil(() -> "礼包已领完".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void videoOpensWithTheAppsVideo() {
        DetailActivity d = open(1005, "org.example.player", 21);
        ((ViewGroup) d.findViewById(R.id.hsv_layout)).getChildAt(0).findViewById(R.id.preivew_video_frame).performClick();
        VideoActivity v = Robolectric.buildActivity(VideoActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
        // The VideoView must play the server's video URL built from the app id.
        assertEquals("http://api.market.example/video/1005-320.mp4", shadowOf((VideoView) v.findViewById(R.id.videoview)).getVideoPath());
    }

    @Test
    public void shareSendsTheAppsNameAndLink() {
        DetailActivity d = open(1002, "org.example.torch", 5);
        d.findViewById(R.id.detail_share).performClick();
        // The share tap starts a chooser, and the ACTION_SEND Intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text must hold the app name and end with the APK URL that start gave the AppInfo.
        assertTrue(text, text.contains("手电筒") && text.endsWith("http://api.market.example/apk/org.example.torch-5.apk"));
    }

    // ------------------------------------------------------------------ helpers

    /** "Write a comment": EditCommentActivity as the detail starts it, filled in and sent, its result handed back. */
    private static void sendComment(DetailActivity d) {
        // The editor is started for a result, so it is read from the for-result queue.
        d.findViewById(R.id.detail_comment).performClick();
        Intent edit = shadowOf(d).getNextStartedActivityForResult().intent;
        EditCommentActivity e = Robolectric.buildActivity(EditCommentActivity.class, edit).setup().get();
        ((EditText) e.findViewById(R.id.edit_comment_user)).setText("老王");
        ((EditText) e.findViewById(R.id.edit_comment_content)).setText("记事很方便");
        e.findViewById(R.id.edit_comment_send).performClick();
        // Hands the editor's result code and Intent back to the detail page, as the system would
        // after the editor finishes.
        shadowOf(d).receiveResult(edit, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
    }

    /** DetailActivity as a card starts it (IntentUtil's Intent for a catalogue app), with the detail loaded. */
    private DetailActivity open(int id, String pkg, int versionCode) {
        DetailActivity d = start(id, pkg, versionCode);
        TextView size = page(d, 0).findViewById(R.id.detail_app_size);
        // A non-empty size text on page 0 means the detail has come back from the server.
        assertTrue(MarketTestSupport.idleUntil(() -> size.getText().length() > 0, 10000));
        return d;
    }

    private DetailActivity start(int id, String pkg, int versionCode) {
        // Only id, package and URL are set; the URL follows the server's /apk/ naming, which
        // assertServed compares against.
        AppInfo a = new AppInfo();
        a.appid = id;
        a.packname = pkg;
        a.url = "http://api.market.example/apk/" + pkg + "-" + versionCode + ".apk";
        return Robolectric.buildActivity(DetailActivity.class, IntentUtil.getDetailActivityIntent(app, a)).setup().get();
    }

    private static ViewPager pager(Activity d) {
        return d.findViewById(R.id.detail_pager);
    }

    private static View page(Activity d, int i) {
        // Pages are read from CustomPagerAdapter by index: 0 is the detail, 1 the comments and 2
        // the related apps and gifts.
        return ((CustomPagerAdapter) pager(d).getAdapter()).getViewByIndex(i);
    }

    private static ListView comments(DetailActivity d) {
        ListView list = page(d, 1).findViewById(R.id.normal_view);
        // Measuring and laying out at a fixed size makes the ListView create its rows; without it
        // the list has no children and texts finds nothing.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** Swipes to the related page and waits for its apps. */
    private static GridView related(DetailActivity d) {
        pager(d).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the page switch waits 100 ms
        GridView grid = page(d, 2).findViewById(R.id.rel_grid);
        assertTrue(MarketTestSupport.idleUntil(() -> grid.getAdapter().getCount() > 0, 10000));
        // Same reason as for the comment list: the grid makes no item views until it is laid out.
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 2000);
        return grid;
    }

    private static View giftPage(DetailActivity d) {
        // The gift section is on the related page, so that page is opened and its apps are awaited
        // first.
        related(d);
        View page = page(d, 2);
        assertTrue(MarketTestSupport.idleUntil(() -> page.findViewById(R.id.gift_game_content).getVisibility() == View.VISIBLE, 10000));
        return page;
    }

    /** The next Activity started with this action, or null. */
    private Intent next(String action) {
        // Consumes the application's started activities; Intents that don't match are lost to
        // later calls.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }
}
