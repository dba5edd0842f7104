package com.welleto.market;

import static com.welleto.market.MarketTestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import com.solvimex.download.KekeDownloadManager;
import com.welleto.market.database.DatabaseOpenHelper;
import com.welleto.market.download.ArchiveMonitorUtil;
import com.welleto.market.ui.Home;
import com.welleto.market.util.SystemCache;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

/** Background upgrades (UpgradeManager, started by Home): 10 s after the screen goes off the pending updates download, if the battery allows. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {

    @Test
    public void screenOffDownloadsPendingUpdatesButNotOnLowBattery() throws Exception {
        MarketTestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        MarketTestSupport.onWifi(app);
        KekeDownloadManager old = (KekeDownloadManager) swap(KekeDownloadManager.class, "S_INSTANCE", null);
        if (old != null) {
            old.shutDown();
        }
        ((List<?>) field(KekeDownloadManager.class, "observerList").get(null)).clear();
        swap(DatabaseOpenHelper.class, "g_DBOpenHelper", null);
        swap(UpgradeManager.class, "S_INSTANCE", null);
        swap(AnZhuoMarket.class, "mInstance", null);
        SystemCache.mUserApps = null;
        SystemCache.mUpdateApps = null;
        ShadowStatFs.registerStats(ArchiveMonitorUtil.getDownloadPath(), 1 << 20, 1 << 19, 1 << 19);
        // installed: notes 1.1.0 (2); the catalogue has 3
        PackageInfo p = new PackageInfo();
        p.packageName = "org.example.notes";
        p.versionName = "1.1.0";
        p.versionCode = 2;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(p);
        ComponentName main = new ComponentName(p.packageName, p.packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);

        Robolectric.buildActivity(Home.class).setup();
        ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));
        File apk = new File(ArchiveMonitorUtil.getDownloadPath(), "org.example.notes-3.apk");

        // battery at 20 %: the screen goes off, nothing is fetched
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 20));
        power.turnScreenOn(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(idleUntil(apk::exists, 2000));
        assertTrue(KekeDownloadManager.getInstance(app).getAllTasks().isEmpty());

        // at 80 %, the next time the screen goes off the update downloads, quietly (no install screen, no notification)
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        power.turnScreenOn(true);
        power.turnScreenOn(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(idleUntil(() -> apk.length() > 0 && KekeDownloadManager.getInstance(app).getAllTasks().get(0).status == 3, 10000));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/apk/org.example.notes-3.apk")), Files.readAllBytes(apk.toPath()));
        assertTrue(app.getSharedPreferences("slient_upgrade", Context.MODE_PRIVATE).getBoolean(p.packageName, false));
        idleUntil(() -> false, 500);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100));
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Sets a static field (a singleton the app keeps) and returns its former value. */
    private static Object swap(Class<?> c, String name, Object value) throws Exception {
        Object old = field(c, name).get(null);
        field(c, name).set(null, value);
        return old;
    }
}
