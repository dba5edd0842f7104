/*
 * Opens the Free Wi-Fi screen through Home's side menu, with Robolectric's shadow WifiManager
 * holding four scan results, and checks the list order and how tapping a row joins a network.
 * DeviceWifi replaces the shadow's signal-level formula with the framework's own, reached through
 * the Real reflector, so different rssi values give different levels and the order can be tested.
 * An open row adds and enables a configuration with no key management at once. A secured row first
 * shows a password dialog, and a NETWORK_STATE_CHANGED broadcast then turns the status to
 * connected.
 */
package com.welleto.market.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.shenyingyong.market.R;
import com.welleto.market.MarketTestSupport;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** The Free Wi-Fi screen from the side menu, with Robolectric's WifiManager as the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FreeWifiActivityTest.DeviceWifi.class)
public class FreeWifiActivityTest {

    /** Robolectric gives every rssi the same level; the device's own formula tells strong from weak. */
    @Implements(WifiManager.class)
    public static class DeviceWifi extends ShadowWifiManager {
        /**
         * This static override hands the call to the framework method, so level depends on rssi
         * and its range as it would on a device.
         */
        @Implementation
        protected static int calculateSignalLevel(int rssi, int levels) {
            return reflector(Real.class).calculateSignalLevel(rssi, levels);
        }
    }

    @ForType(WifiManager.class)
    interface Real {
        @Static @Direct
        int calculateSignalLevel(int rssi, int levels);
    }

    private WifiManager mManager;
    private ShadowWifiManager mWifi;

    @Before
    public void setUp() throws Exception {
        MarketTestSupport.freshApp();
        Context app = RuntimeEnvironment.getApplication();
        mManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        mWifi = shadowOf(mManager);
        // Cafe is the only open network (capabilities just [ESS]). Home appears twice under
        // different BSSIDs at -80 and -65 dBm, so the list must merge them. Office at -50 dBm is
        // the strongest.
        mWifi.setScanResults(Arrays.asList(ap("Cafe", "[ESS]", -90, "02:00:00:00:00:01"),
                ap("Home", "[WPA2-PSK-CCMP][ESS]", -80, "02:00:00:00:00:02"), ap("Office", "[WPA2-PSK-CCMP][ESS]", -50, "02:00:00:00:00:03"),
                ap("Home", "[WPA2-PSK-CCMP][ESS]", -65, "02:00:00:00:00:04")));
    }

    /**
     * ScanResult's public fields are filled directly; level carries the rssi in dBm that
     * calculateSignalLevel is fed.
     */
    private static ScanResult ap(String ssid, String caps, int rssi, String bssid) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = caps;
        r.level = rssi;
        return r;
    }

    /** Opens Free Wi-Fi as the menu does and waits for the scan the screen starts. */
    private FreeWifiActivity open() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ListView common = (ListView) home.findViewById(R.id.common_used_list);
        // Position 2 of the common list is the Free Wi-Fi row, the same row HomeTest expects to
        // start FreeWifiActivity.
        common.performItemClick(null, 2, 2);
        // Robolectric only records the started intent, so the screen is built from that intent to
        // get the extras the menu put in.
        Intent next = shadowOf(home).getNextStartedActivity();
        FreeWifiActivity wifi = Robolectric.buildActivity(FreeWifiActivity.class, next).setup().get();
        ListView list = (ListView) wifi.findViewById(R.id.wifi_list);
        // The rows come from the scan the screen starts, so the adapter is polled for up to 5000
        // ms until it has any.
        assertTrue(MarketTestSupport.idleUntil(() -> list.getAdapter().getCount() > 0, 5000));
        return wifi;
    }

    private static List<String> shown(FreeWifiActivity wifi, int id) {
        // The main looper is run first so posted list and status updates are in the views before
        // their texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        return MarketTestSupport.texts(wifi.findViewById(id));
    }

    @Test
    public void listsStrongestFirstAndJoinsAnOpenNetwork() {
        FreeWifiActivity wifi = open();
        // one row per network, its strongest router counting: Office 3, Home 2 (not 1), Cafe 0
        assertEquals(Arrays.asList("Office", "Home", "Cafe"), shown(wifi, R.id.wifi_list));

        ((ListView) wifi.findViewById(R.id.wifi_list)).getChildAt(2).performClick();
        // With nothing configured before the tap, the open network's configuration is the first
        // and only one.
        WifiConfiguration cfg = mManager.getConfiguredNetworks().get(0);
        // The SSID is stored wrapped in double quotes, the form WifiConfiguration uses for a
        // plain-text network name.
        assertEquals("\"Cafe\"", cfg.SSID);
        // KeyMgmt.NONE set is what makes this an open-network configuration.
        assertTrue(cfg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // getLastEnabledNetwork().first is the id passed to enableNetwork, so the new
        // configuration is the one switched on.
        assertEquals(cfg.networkId, (int) mWifi.getLastEnabledNetwork().first);
        // Right after the join, the content texts at positions 2 and 3 are the chosen network's
        // name followed by the waiting status.
        assertEquals(Arrays.asList("Cafe", "等待连接"), shown(wifi, android.R.id.content).subList(2, 4));

        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(connected);
        // After the connected broadcast, both the status line and the Cafe row show the connected
        // text, and the list keeps its strongest-first order under its heading.
        assertEquals(Arrays.asList("Cafe", "已连接", "附近的WLAN", "Office", "Home", "Cafe", "已连接"), shown(wifi, android.R.id.content).subList(2, 9));
    }

    @Test
    public void securedNetworkAsksForThePasswordAndJoinsWithIt() {
        FreeWifiActivity wifi = open();
        ((ListView) wifi.findViewById(R.id.wifi_list)).getChildAt(1).performClick();
        // A secured row adds no configuration until a password is confirmed.
        assertTrue(mManager.getConfiguredNetworks().isEmpty());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText password = (EditText) dialog.findViewById(R.id.wifi_password_edit);
        password.setText("secret1");
        assertFalse(dialog.findViewById(R.id.confirm).isEnabled()); // WPA takes 8 characters or more
        password.setText("secret12");
        dialog.findViewById(R.id.confirm).performClick();

        WifiConfiguration cfg = mManager.getConfiguredNetworks().get(0);
        assertEquals("\"Home\"", cfg.SSID);
        // The password is stored quoted as the pre-shared key, as WifiConfiguration expects for a
        // passphrase.
        assertEquals("\"secret12\"", cfg.preSharedKey);
        assertEquals(cfg.networkId, (int) mWifi.getLastEnabledNetwork().first);
        // Confirming also closes the dialog.
        assertFalse(dialog.isShowing());
    }
}
