package com.solvimex.aptools;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import java.util.List;

/**
 * The Wi-Fi screen's entry to the AP tools: a thin wrapper over the ApManager singleton.
 */
public class ApModule {

    private ApManager mManager;

    /**
     * maxSignalLevel is the number of signal levels; the screen passes the same number again to
     * getAroundAPList, which is where ApManager takes it.
     */
    public ApModule(Context context, int maxSignalLevel) {
        mManager = ApManager.getInstance(context);
    }

    public void init(ApNotifyReceiverInterface receiver) {
        mManager.init(receiver);
    }

    public boolean getAroundAPList(int maxLevel) {
        return mManager.getAroundAPList(maxLevel);
    }

    public boolean enableWifi(boolean isEnable) {
        return mManager.enableWifi(isEnable);
    }

    public boolean connectToWifi(WifiConfiguration cfg) {
        return mManager.connectToWifi(cfg);
    }

    public boolean connectToWifi(int netId) {
        return mManager.connectToWifi(netId);
    }

    public int addNewWifiConfiguration(String ssid, String password, String encrypt) {
        return mManager.addNewWifiConfiguration(ssid, password, encrypt);
    }

    public boolean disableWifiConfiguration(int netId) {
        return mManager.disableWifiCfg(netId);
    }

    /**
     * The password typed by the user worked: the AP keeps the saved configuration of that network,
     * so the next connect uses it instead of asking again.
     */
    public void connectSuccesByUserInput(WifiApInfo info) {
        info.isManualEnterPassword = false;
        info.password = null;
        List<WifiConfiguration> cfgList = mManager.getSavedWifiConfiguration();
        if (cfgList != null) {
            for (WifiConfiguration cfg : cfgList) {
                if (cfg.networkId == info.id) {
                    info.savedConfig = cfg;
                    break;
                }
            }
        }
    }
}
