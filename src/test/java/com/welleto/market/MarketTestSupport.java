package com.welleto.market;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvimex.aptools.ApManager;
import com.solvimex.download.KekeDownloadManager;
import com.welleto.market.api.BaseApi;
import com.welleto.market.api.FetchAppApi;
import com.welleto.market.database.DatabaseOpenHelper;
import com.welleto.market.download.ArchiveMonitorDownloadDatabase;
import com.welleto.market.download.ArchiveMonitorUtil;
import com.welleto.market.download.DownloadManager;
import com.welleto.market.fragment.MenuListAdapter;
import com.welleto.market.http.MicroHttp;
import com.welleto.market.util.AcAnimationUtil;
import com.welleto.market.util.EnvironmentUtil;
import com.welleto.market.util.MarketSharedPreferrence;
import com.welleto.market.util.SystemCache;
import com.welleto.market.util.VolleyImageLoader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import server.MarketStubServer;

/**
 * Shared by the tests: the stand-in market server on port 80, the app's singletons reset, the looper loop, the Wi-Fi network,
 * free space for downloads, installed packages and the screen's views and texts.
 */
public final class MarketTestSupport {

    private static MarketStubServer sServer;

    private MarketTestSupport() {
    }

    /** The stand-in server (started once per JVM on port 80, where stubs/hosts sends the app), with its data reset. */
    public static synchronized MarketStubServer server() throws Exception {
        if (sServer == null) {
            sServer = MarketStubServer.start(80);
        }
        sServer.reset();
        MarketStubServer.setSelfUpdate(false);
        return sServer;
    }

    /** A fresh start: the app's singletons reset, Wi-Fi on and the stand-in server's data reset. */
    public static MarketStubServer freshApp() throws Exception {
        reset();
        onWifi(RuntimeEnvironment.getApplication());
        return server();
    }

    /** Drops what the app's singletons and statics keep from an earlier test: its context, databases, threads and counts. */
    public static void reset() {
        ReflectionHelpers.<List<?>>getStaticField(KekeDownloadManager.class, "observerList").clear();
        drop(KekeDownloadManager.class, "S_INSTANCE");
        drop(DatabaseOpenHelper.class, "g_DBOpenHelper");
        drop(ArchiveMonitorDownloadDatabase.class, "mInstance");
        drop(DownloadManager.class, "mInstance");
        drop(UpgradeManager.class, "S_INSTANCE");
        drop(AnZhuoMarket.class, "mInstance");
        drop(FetchAppApi.class, "S_INSTANCE");
        drop(ApManager.class, "mInstance");
        drop(MicroHttp.class, "sInstance");
        drop(MarketSharedPreferrence.class, "_instance");
        drop(VolleyImageLoader.class, "sInstance");
        drop(EnvironmentUtil.class, "gEnvironment");
        ReflectionHelpers.setStaticField(MenuListAdapter.class, "sDLCount", 0);
        SystemCache.mUserApps = null;
        SystemCache.mUpdateApps = null;
        AcAnimationUtil.getInstance().setIsSearchAc(false);
    }

    /** Sets the static to null, closing or stopping what it held. */
    private static void drop(Class<?> c, String name) {
        Object old = ReflectionHelpers.getStaticField(c, name);
        if (old instanceof SQLiteOpenHelper) {
            ((SQLiteOpenHelper) old).close();
        } else if (old instanceof BaseApi) {
            ((BaseApi) old).stop();
        } else if (old instanceof KekeDownloadManager) {
            ((KekeDownloadManager) old).shutDown();
        }
        ReflectionHelpers.setStaticField(c, name, null);
    }

    /** Free space on the download folder, as the engines check it; returns the folder. */
    public static String registerDownloadSpace() {
        String dir = ArchiveMonitorUtil.getDownloadPath();
        ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
        return dir;
    }

    /** An installed package with a launcher activity (pkg.Main), as the system has it; label and sourceDir may be null. */
    public static void installPackage(String pkg, String versionName, int versionCode, String label, String sourceDir) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionName = versionName;
        p.versionCode = versionCode;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.nonLocalizedLabel = label;
        p.applicationInfo.sourceDir = sourceDir;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(p);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /** Whether the app has asked the system installer to open the file (the started Activities are taken on the way). */
    public static boolean installerOpened(File file) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction()) && Uri.fromFile(file).equals(i.getData())) {
                return true;
            }
        }
        return false;
    }

    /** The downloaded file holds exactly the bytes the stand-in server serves under its name. */
    public static void assertServed(File apk) throws IOException {
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/apk", apk.getName())), Files.readAllBytes(apk.toPath()));
    }

    /** Runs the main looper, letting the app's threads work, until the condition holds or the time is up. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** A connected Wi-Fi network and mounted external storage, as a phone at home has. */
    public static void onWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The first view under root, in tree order, that passes the test. */
    public static View find(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), test);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Whether the view is a TextView showing the text. */
    public static boolean hasText(View v, String text) {
        return v instanceof TextView && text.equals(((TextView) v).getText().toString());
    }

    /** The texts of the visible TextViews under a view, in tree order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
