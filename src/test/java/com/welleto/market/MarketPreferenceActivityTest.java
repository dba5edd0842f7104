/*
 * Opens Settings and About the way the side menu does, by clicking a settings-list row on a new
 * Home and building the Activity it starts. The settings test toggles two checkboxes and then
 * checks the code that reads them: DownloadManager keeps an installed APK, and VolleyImageLoader
 * skips screenshots on mobile data but still loads icons. A second settings screen then reads the
 * kept values back. Other tests clear the cache through the confirmation dialog and check the
 * About texts and website link.
 */
package com.welleto.market;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.toolbox.ImageLoader;
import com.shenyingyong.market.R;
import com.welleto.market.download.ArchiveMonitorDownloadDatabase;
import com.welleto.market.download.DownloadManager;
import com.welleto.market.ui.Home;
import com.welleto.market.util.VolleyImageLoader;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Settings and About, opened from the side menu's settings list. */
@RunWith(RobolectricTestRunner.class)
public class MarketPreferenceActivityTest {

    /**
     * The test application, set in setUp and used for databases and system services.
     */
    private Context mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Resets the app's singletons, turns Wi-Fi on and resets the server before each test.
        MarketTestSupport.freshApp();
    }

    /** Taps a row of the side menu's settings list and starts the screen it asks for. */
    private static <T extends Activity> T open(Class<T> screen, int row) {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ((ListView) home.findViewById(R.id.setting_list)).performItemClick(null, row, row);
        Intent next = shadowOf(home).getNextStartedActivity();
        // Fails early if the row started a screen other than the one asked for.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static File file(String path) throws Exception {
        // An empty file under external storage, with its folders created first.
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    @Test
    public void settingsChangedAreWhatTheDownloadCodeReads() throws Exception {
        MarketPreferenceActivity settings = open(MarketPreferenceActivity.class, 1);
        // Turns off deleting the APK after install, as the later checkbox read-back confirms.
        settings.findViewById(R.id.preference_download_apk_delete_checkbox).performClick();
        // Turns off loading pictures on mobile data; the icon checkbox is left on.
        settings.findViewById(R.id.preference_download_pic_in_network_checkbox).performClick();

        // an installed app's APK stays when "delete after install" is off
        File apk = file("download/kept.apk");
        ContentValues row = new ContentValues();
        row.put("filename", apk.getPath());
        row.put("packagename", "com.example.kept");
        // A config row ties the APK path to its package, which is how the package-added handling
        // finds the file it would delete.
        ArchiveMonitorDownloadDatabase.getInstance(mApp).insert("config", null, row);
        Bundle added = new Bundle();
        added.putString("packagename", "com.example.kept");
        DownloadManager.getInstance(mApp).handleAction(Intent.ACTION_PACKAGE_ADDED, added);
        assertTrue(apk.exists());

        // on mobile data, screenshots are no longer fetched while icons (still on) are
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The network is now mobile, so images.get must follow the picture and icon settings.
        VolleyImageLoader images = VolleyImageLoader.getVolleyImageLoader(settings);
        ImageLoader.ImageListener none = ImageLoader.getImageListener(new ImageView(settings), 0, 0);
        // A null result means the screenshot request was never made, while the icon URL returns a
        // container.
        assertNull(images.get("http://api.market.example/img/shot/1.png", none));
        assertNotNull(images.get("http://api.market.example/weishangdian/img/1.png", none));

        // the screen reads back what it kept
        MarketPreferenceActivity again = Robolectric.buildActivity(MarketPreferenceActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.preference_download_apk_delete_checkbox)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.preference_download_icon_in_network_checkbox)).isChecked());
    }

    @Test
    public void clearCacheEmptiesImagesAndLogs() throws Exception {
        // Only the image and log folders may be emptied; the file directly under the welleto
        // folder must stay.
        File img = file("welleto/img/a.png"), log = file("welleto/log/b.log"), other = file("welleto/keep.txt");
        MarketPreferenceActivity settings = open(MarketPreferenceActivity.class, 1);
        settings.findViewById(R.id.preference_cache_delete_content).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion happens off the main thread, so the test waits for both files to go.
        assertTrue(MarketTestSupport.idleUntil(() -> !img.exists() && !log.exists(), 5000));
        assertTrue(other.exists());
    }

    @Test
    public void aboutShowsVersionAndReleaseTimeAndOpensTheWebsite() {
        // Row 3 of the settings list opens About.
        AboutActivity about = open(AboutActivity.class, 3);
        assertTrue(MarketTestSupport.texts(about.getWindow().getDecorView()).containsAll(Arrays.asList(
                "版本： 1.0.0", "发布时间： 2026-12-16", "www.market.example")));
        about.findViewById(R.id.app_website).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The website tap must start an ACTION_VIEW with the full http address.
        assertEquals("http://www.market.example", web.getDataString());
    }
}
