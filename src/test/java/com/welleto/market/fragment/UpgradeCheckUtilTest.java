/*
 * Checks the market's self-update as seen from Home: with MarketStubServer.setSelfUpdate(true) a
 * newer build is downloaded to mApk and offered in a dialog, and without it a toast reports that
 * the app is current. checkFromMenu clicks the first entry of the side menu's setting list,
 * shownDialog returns the latest dialog only while it is showing, and assertOffered checks the
 * dialog's version text, the downloaded file and the install request from its button.
 */
package com.welleto.market.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.shenyingyong.market.R;
import com.welleto.market.MarketTestSupport;
import com.welleto.market.download.DownloadManager;
import com.welleto.market.ui.Home;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.MarketStubServer;

/** The market's own update, from Home's start and from the side menu's "check update". */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckUtilTest {

    private File mApk;

    @Before
    public void setUp() throws Exception {
        MarketTestSupport.freshApp();
        // The expected file is named after the market's own package; the test without a newer
        // build checks it is never created.
        mApk = new File(MarketTestSupport.registerDownloadSpace(), "com.shenyingyong.market-2.apk");
    }

    private static void checkFromMenu(Home home) {
        ((ListView) home.findViewById(R.id.setting_list)).performItemClick(null, 0, 0);
    }

    private static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so waits and checks see only a dialog still on
        // screen.
        return d != null && d.isShowing() ? d : null;
    }

    /** The upgrade dialog offers version 1.1.0, and its button hands the downloaded APK to the installer. */
    private void assertOffered(Home home) throws Exception {
        Dialog dialog = shownDialog();
        // get(1) reads the second text found in the dialog's view tree, where the version line
        // must be.
        assertTrue(MarketTestSupport.texts(dialog.getWindow().getDecorView()).get(1).contains("版本号 1.1.0"));
        MarketTestSupport.assertServed(mApk);
        dialog.findViewById(R.id.upgrade_text).performClick();
        // The install request must be the next activity started from Home after the click.
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(mApk), install.getData());
    }

    @Test
    public void newerBuildIsDownloadedAndOfferedFromTheMenu() throws Exception {
        MarketStubServer.setSelfUpdate(true);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        checkFromMenu(home);
        assertTrue(MarketTestSupport.idleUntil(() -> shownDialog() != null, 15000));
        assertOffered(home);
    }

    @Test
    public void newerBuildFetchedAtStartIsOfferedAtTheNextStart() throws Exception {
        MarketStubServer.setSelfUpdate(true);
        Robolectric.buildActivity(Home.class).setup();
        // downloaded quietly: the finished download's broadcast brings no dialog unless the menu asked
        assertTrue(MarketTestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().anyMatch(i -> DownloadManager.ACTION_UPGRADE.equals(i.getAction())), 15000));
        // A condition that never holds makes this a fixed 300 ms pause after the broadcast, giving
        // any dialog time to appear before none is asserted.
        MarketTestSupport.idleUntil(() -> false, 300);
        assertNull(shownDialog());

        // A second Home start finds the build already downloaded and must show the dialog without
        // the menu being used.
        Home next = Robolectric.buildActivity(Home.class).setup().get();
        assertTrue(MarketTestSupport.idleUntil(() -> shownDialog() != null, 10000));
        assertOffered(next);
    }

    @Test
    public void noNewerBuildSaysUpToDate() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        checkFromMenu(home);
        assertTrue(MarketTestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        // With no newer build no dialog is ever created, and nothing is written to mApk.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(mApk.exists());
    }
}
