/*
 * Checks the app management screen, DownloadManageActivity, with packages put into Robolectric's
 * package manager through install. The update test starts Home, follows the notification its start
 * posts to the screen, and checks which apps are listed as updatable, the installed count, and the
 * downloads and installer requests from the update-all button. The uninstall test waits for
 * SystemCache.mUserApps to hold the two installed apps, checks uninstall requests from a row and
 * from the title bar, then sends a package-removed broadcast to ArchiveMonitorReceiver. find picks
 * a row's view by id and by the object in its tag.
 */
package com.welleto.market.fragment;

import static com.welleto.market.MarketTestSupport.idleUntil;
import static com.welleto.market.MarketTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.shenyingyong.market.R;
import com.solvimex.download.KekeDownloadManager;
import com.welleto.market.MarketTestSupport;
import com.welleto.market.download.ArchiveMonitorReceiver;
import com.welleto.market.download.ArchiveMonitorUtil;
import com.welleto.market.ui.Home;
import com.welleto.market.util.AppInfo;
import com.welleto.market.util.SystemCache;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App management (DownloadManageActivity): the updates found at start, their downloads, the installed apps and uninstalling. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManageActivityTest {

    private static final String NOTES = "org.example.notes";
    private static final String TORCH = "org.example.torch";

    private Application app;
    private File apkSize;

    @Before
    public void setUp() throws Exception {
        MarketTestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        MarketTestSupport.registerDownloadSpace();
        // Every installed package points at this one file as its APK; 3 * 1024 * 1024 = 3145728
        // bytes, which the list shows as 3.0MB.
        apkSize = File.createTempFile("installed", ".apk");
        try (RandomAccessFile f = new RandomAccessFile(apkSize, "rw")) {
            f.setLength(3 * 1024 * 1024);
        }
    }

    @Test
    public void updatesListExactlyTheAppsWithANewerCatalogueVersionAndDownloadThem() throws Exception {
        install(NOTES, "Notes", "1.1.0", 2);          // catalogue: 3
        install("org.example.chess", "Chess", "2.9", 29); // catalogue: 30
        install(TORCH, "Torch", "1.0.0", 5);          // catalogue: 5, the same
        install("org.example.weather", "Weather", "9.0", 90); // newer than the catalogue
        install("org.example.mine", "Mine", "1.0", 1);     // not in the catalogue
        // Starting Home runs the update check; of the five packages only Notes (2 below 3) and
        // Chess (29 below 30) have a newer catalogue version.
        Robolectric.buildActivity(Home.class).setup();

        // the check at start posts "updates available" (17), which opens this screen for several apps
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertTrue(idleUntil(() -> shadowOf(nm).getNotification(17) != null, 15000));
        // The last saved Intent of the PendingIntent is the one that opens on top, so only it is
        // checked to name DownloadManageActivity.
        Intent[] saved = shadowOf(shadowOf(nm).getNotification(17).contentIntent).getSavedIntents();
        Intent open = saved[saved.length - 1];
        assertEquals(DownloadManageActivity.class.getName(), open.getComponent().getClassName());
        DownloadManageActivity a = Robolectric.buildActivity(DownloadManageActivity.class, open).setup().get();
        // The installed heading counts all five packages, including the one not in the catalogue;
        // waiting for it means the list has loaded.
        assertTrue(idleUntil(() -> texts(root(a)).contains("已安装(5)"), 10000));
        List<String> shown = texts(root(a));
        assertTrue(shown.toString(), shown.containsAll(List.of("可更新(2)", "随手记事", "象棋大师", "v1.2.0", "当前 : v1.1.0")));
        // Catalogue names may appear only in update rows; the installed rows show the labels
        // passed to install, so Torch and Weather still appear there under those labels.
        assertFalse(shown.toString(), shown.contains("手电筒") || shown.contains("天气早知道"));
        assertTrue(shown.toString(), shown.containsAll(List.of("Notes", "Torch", "Weather", "v1.1.0", "3.0MB")));

        // "update all" fetches both; a finished one offers install, which asks the system installer
        a.findViewById(R.id.btn_upgrade_all).performClick();
        // The update files are named package-versionCode.apk after the catalogue versions 3 and
        // 30.
        File notes = new File(ArchiveMonitorUtil.getDownloadPath(), "org.example.notes-3.apk");
        File chess = new File(ArchiveMonitorUtil.getDownloadPath(), "org.example.chess-30.apk");
        // The Notes row's button is found through its AppInfo tag and kept, so its text can be
        // polled while the download runs.
        Button button = (Button) find(root(a), R.id.download_pause, t -> t instanceof AppInfo && NOTES.equals(((AppInfo) t).getPackageName()));
        // Notes is judged finished by its button text, Chess by its status in KekeDownloadManager,
        // looked up with the URL built from the file name.
        assertTrue(idleUntil(() -> "安装".equals(button.getText().toString())
                && KekeDownloadManager.getInstance(app).getDownloadDetail("http://api.market.example/apk/" + chess.getName()).status == 3, 20000));
        MarketTestSupport.assertServed(notes);
        MarketTestSupport.assertServed(chess);
        // both finished downloads asked the system installer by themselves (no root); the row's button asks again
        List<Uri> installer = new ArrayList<>();
        // The empty loop drains every started activity into installer on each poll, and
        // containsAll accepts the two automatic requests in either order.
        assertTrue(idleUntil(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; installer.add(i.getData())) {
            }
            return installer.containsAll(List.of(Uri.fromFile(notes), Uri.fromFile(chess)));
        }, 10000));
        button.performClick();
        Intent[] next = new Intent[1];
        // Only the click's request can be next, since the automatic ones were drained above.
        assertTrue(idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
        assertEquals(Intent.ACTION_VIEW, next[0].getAction());
        assertEquals(Uri.fromFile(notes), next[0].getData());
    }

    @Test
    public void uninstallAsksTheSystemAndARemovedAppLeavesTheList() {
        install(NOTES, "Notes", "1.1.0", 2);
        install(TORCH, "Torch", "1.0.0", 5);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Waiting until SystemCache.mUserApps holds both packages lets the screen built next list
        // them.
        assertTrue(idleUntil(() -> SystemCache.mUserApps != null && SystemCache.mUserApps.size() == 2, 10000));
        DownloadManageActivity a = Robolectric.buildActivity(DownloadManageActivity.class,
                new Intent(home, DownloadManageActivity.class)).setup().get();
        // The result is not asserted; if Torch never appears, the find below returns nothing to
        // click.
        idleUntil(() -> texts(root(a)).contains("Torch"), 5000);

        // a row's own button, and the bar over the checked apps (no working pm here, so not the root path)
        find(root(a), R.id.uninstall, t -> t instanceof PackageInfo && TORCH.equals(((PackageInfo) t).packageName)).performClick();
        // assertDelete takes the next activity started from the screen, so each request is checked
        // before the following click.
        assertDelete(a, TORCH);
        ((CheckBox) find(root(a), R.id.uninstall_checkbox, t -> t instanceof PackageInfo && NOTES.equals(((PackageInfo) t).packageName))).setChecked(true);
        // The title bar's uninstall acts on the checked rows, here only Notes.
        a.findViewById(R.id.title_uninstall).performClick();
        assertDelete(a, NOTES);

        // the system removes it and tells the app
        shadowOf(app.getPackageManager()).removePackage(TORCH);
        // (Robolectric matches manifest receivers by action alone, not the package: data, so the delivery is made explicit)
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + TORCH)).setClass(app, ArchiveMonitorReceiver.class));
        // Only Torch was removed from the package manager, so the installed heading must drop from
        // 2 to 1 while Notes stays.
        assertTrue(idleUntil(() -> !texts(root(a)).contains("Torch"), 5000));
        assertTrue(texts(root(a)).contains("已安装(1)"));
    }

    private void install(String pkg, String label, String versionName, int versionCode) {
        // Every package shares the apkSize file as its source path, so all show the same size.
        MarketTestSupport.installPackage(pkg, versionName, versionCode, label, apkSize.getPath());
    }

    private static void assertDelete(Activity a, String pkg) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, i.getAction());
        assertEquals(Uri.parse("package:" + pkg), i.getData());
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The first view under root with this id whose tag passes the test. */
    private static View find(View root, int id, Predicate<Object> tag) {
        // Each view's tag is handed to the predicate, so callers select a row by the AppInfo or
        // PackageInfo object bound to it.
        return MarketTestSupport.find(root, v -> v.getId() == id && tag.test(v.getTag()));
    }
}
