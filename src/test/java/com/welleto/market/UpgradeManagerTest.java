/*
 * Checks the background upgrade that Home starts by driving the phone's state from outside. A
 * battery broadcast sets the level, ShadowPowerManager turns the screen off, and eleven seconds of
 * main-looper time then pass. At 20 % no file appears and the download manager holds no task. At
 * 80 % the pending notes update downloads into the file the test watches, without starting an
 * activity or posting notification 100.
 */
package com.welleto.market;

import static com.welleto.market.MarketTestSupport.idleUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import com.solvimex.download.KekeDownloadManager;
import com.welleto.market.ui.Home;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** Background upgrades (UpgradeManager, started by Home): 10 s after the screen goes off the pending updates download, if the battery allows. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {

    @Test
    public void screenOffDownloadsPendingUpdatesButNotOnLowBattery() throws Exception {
        MarketTestSupport.freshApp();
        Application app = RuntimeEnvironment.getApplication();
        // The name is the package plus catalogue version code 3, the file the upgrade is expected
        // to write.
        File apk = new File(MarketTestSupport.registerDownloadSpace(), "org.example.notes-3.apk");
        // installed: notes 1.1.0 (2); the catalogue has 3
        MarketTestSupport.installPackage("org.example.notes", "1.1.0", 2, null, null);

        // Home is set up first because it is what starts the upgrade handling.
        Robolectric.buildActivity(Home.class).setup();
        ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));

        // battery at 20 %: the screen goes off, nothing is fetched
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 20));
        power.turnScreenOn(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // idleUntil gives false once its 2 s run out, which is the expected outcome here.
        assertFalse(idleUntil(apk::exists, 2000));
        assertTrue(KekeDownloadManager.getInstance(app).getAllTasks().isEmpty());

        // at 80 %, the next time the screen goes off the update downloads, quietly (no install screen, no notification)
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        // Turning the screen on first makes the following off a new screen-off change.
        power.turnScreenOn(true);
        power.turnScreenOn(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Both must hold: the file has bytes and the first task's status is 3.
        assertTrue(idleUntil(() -> apk.length() > 0 && KekeDownloadManager.getInstance(app).getAllTasks().get(0).status == 3, 10000));
        MarketTestSupport.assertServed(apk);
        // The package is recorded by name in the slient_upgrade preferences after the quiet
        // upgrade.
        assertTrue(app.getSharedPreferences("slient_upgrade", Context.MODE_PRIVATE).getBoolean("org.example.notes", false));
        // Lets 500 ms pass so that a late activity start or notification would be seen by the two
        // checks below.
        idleUntil(() -> false, 500);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100));
    }
}
