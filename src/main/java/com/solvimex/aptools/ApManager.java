/*
 * Wraps the platform WifiManager as a process-wide singleton that scans for access points, builds
 * and saves network configurations, and forwards Wi-Fi broadcasts to one listener. init registers
 * one BroadcastReceiver for wifi-state, supplicant-state, scan-result and network-state
 * broadcasts, each dispatched to a private handler that turns platform states into integer codes
 * for onWifiStateChange. Scan results are grouped by SSID and capabilities into WifiApInfo
 * entries, sorted by signal level and delivered through onScanResult. getAroundAPList only starts
 * a scan and sets the level scale used when results arrive. unInit pairs with init to unregister
 * the receiver.
 */
package com.solvimex.aptools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiConfiguration.Status;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApManager {

    /**
     * Context from the first getInstance call, kept for the singleton's lifetime and used to fetch
     * the Wi-Fi service and to register and unregister the receiver.
     */
    private Context mContext;

    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static ApManager mInstance = null;

    /**
     * Non-null exactly while the receiver is registered; init and unInit test it so neither
     * registers or unregisters twice.
     */
    private BroadcastReceiver mNetworkStateReceiver = null;

    private final WifiManager mWifiManager;

    /**
     * Listener for every state code and scan result; each handler does nothing while it is null.
     */
    private ApNotifyReceiverInterface mReceiver = null;

    /**
     * Number of buckets passed to calculateSignalLevel, so levels run from 0 to this value minus
     * one; stays 5 until getAroundAPList changes it.
     */
    private int mMaxSignalLevel = 5;

    private ApManager(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * synchronized so two threads cannot both see null and build two instances.
     */
    public static synchronized ApManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ApManager(context);
        }
        return mInstance;
    }

    /**
     * A null receiver keeps the existing listener, so init(null) after unInit re-registers the
     * broadcast receiver and resumes delivery to the same listener.
     */
    public void init(ApNotifyReceiverInterface receiver) {

        if (receiver != null) { 
            mReceiver = receiver;
        }

        // Registers only once; calling init again while registered only swaps the listener.
        if (null == mNetworkStateReceiver) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

            mNetworkStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                        doWifiStateNotify(intent);
                    } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                        doWifiSupplicantStateNotify(intent);
                    } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                        doApScanResultNotify();
                    } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                        doNetStateNotify(intent);
                    }
                }
            };
            // Without a handler argument the receiver runs on the main thread, so every listener
            // callback arrives there.
            mContext.registerReceiver(mNetworkStateReceiver, intentFilter);
        }
    }

    /**
     * mReceiver is left in place; a second call, or a call without init, does nothing because the
     * field is already null.
     */
    public void unInit() {
        if (mNetworkStateReceiver != null) {
            mContext.unregisterReceiver(mNetworkStateReceiver);
            mNetworkStateReceiver = null;
        }
    }

    public boolean isInited() {
        return null != mNetworkStateReceiver;
    }

    public boolean isWifiEnable() {
        return mWifiManager.isWifiEnabled();
    }

    public boolean enableWifi(boolean isEnable) {
        return mWifiManager.setWifiEnabled(isEnable);
    }
    
    /**
     * Integer codes that CreateWifiConfig takes as securityType; addNewAirPortal maps capability
     * strings onto them.
     */
    public static class WifiSecurityType { 
        static public final int SECURITY_TYPE_WPA = 0; 
        static public final int SECURITY_TYPE_WEP = 1; 
        static public final int SECURITY_TYPE_NONE = 2; 
    }
    
    /**
     * Builds a fresh group entry from one scan result, then looks for a saved configuration with
     * the same quoted SSID whose key management fits: WPA_PSK for WPA, NONE with SHARED auth for
     * WEP, NONE without WPA_PSK or SHARED for an open network. If several match, the last one wins
     * and isCurrentAp follows its status.
     */
    private WifiApInfo convertScanResult(ScanResult item, int maxLevel) {
        WifiApInfo result = new WifiApInfo();
        result.wifiName = item.SSID;
        result.routerMac.add(item.BSSID);
        result.nSignalLevel = WifiManager.calculateSignalLevel(item.level, maxLevel);
        // The raw capabilities string is also the grouping key that findApInfo compares.
        result.securityType = item.capabilities; 
        
        result.detailList.add(item);
        
        // For example "[WPA2-PSK-CCMP][ESS]" contains WPA and counts as encrypted, while "[ESS]"
        // does not.
        result.isEncrypted = item.capabilities.contains("WPA") || item.capabilities.contains("WEP");
        
        // Queried once per converted scan result, so n new groups mean n calls.
        List<WifiConfiguration> cfgList = getSavedWifiConfiguration();
        if (cfgList != null && cfgList.size() > 0) {
            for (WifiConfiguration cfg : cfgList) { 
                // Saved SSIDs carry surrounding double quotes, so a scan SSID Home is compared
                // with the saved string "Home" including its quote characters.
                if (cfg.SSID.equals('"' + item.SSID + '"')) {
                    if (item.capabilities.contains("WPA") && cfg.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
                        result.savedConfig = cfg;
                        result.isCurrentAp = (cfg.status == Status.CURRENT);
                    } else if (cfg.allowedKeyManagement.get(KeyMgmt.NONE)) { 
                        if (item.capabilities.contains("WEP")) {
                            if (cfg.allowedAuthAlgorithms.get(AuthAlgorithm.SHARED)) {
                                result.savedConfig = cfg;
                                result.isCurrentAp = (cfg.status == Status.CURRENT);
                            }
                        } else if (!item.capabilities.contains("WPA") && !item.capabilities.contains("WEP") 
                                && !cfg.allowedKeyManagement.get(KeyMgmt.WPA_PSK) 
                                && !cfg.allowedAuthAlgorithms.get(AuthAlgorithm.SHARED)) {
                            result.savedConfig = cfg;
                            result.isCurrentAp = (cfg.status == Status.CURRENT); 
                        }
                    }    
                }
            }
        }
        return result;
    }
    
    /**
     * Linear search for the first entry with the same SSID and an identical capabilities string,
     * so one SSID seen with different security forms separate entries; returns null when none
     * matches.
     */
    private WifiApInfo findApInfo(List<WifiApInfo> list, ScanResult newAp) {
        WifiApInfo result = null;
        for (WifiApInfo item : list) {
            if (item.wifiName.equals(newAp.SSID) && item.securityType.equals(newAp.capabilities)) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * Only requests a scan and reports whether the request was accepted; results arrive later
     * through the scan-results broadcast, where doApScanResultNotify uses the maxLevel stored
     * here.
     */
    public boolean getAroundAPList(int maxLevel) {
        this.mMaxSignalLevel = maxLevel;
        return mWifiManager.startScan();
    }

    public WifiInfo getCurrentAP() {
        return mWifiManager.getConnectionInfo();
    }
 
    public List<WifiConfiguration> getSavedWifiConfiguration() {
        return mWifiManager.getConfiguredNetworks();
    }

    /**
     * True only for a non-empty string of exactly 10, 26 or 58 characters that are all hex digits.
     * The index outlives the loop and reaches len only if no character broke out: "0123456789"
     * passes, "012345678g" stops at index 9 and fails.
     */
    private static boolean getHexKey(String pass) {
        boolean isHex = false;
        if (TextUtils.isEmpty(pass) == false) { 
            int len = pass.length();
            if (len == 10 || len == 26 || len == 58) {
                int i;
                for (i = 0; i < len; ++i) {
                    char c = pass.charAt(i);
                    if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')
                            || (c >= 'A' && c <= 'F')) {
                        continue;
                    }
                    break;
                }
                if (i >= len) { 
                    isHex = true;
                }
            }
        }
        return isHex;
    }
    
    /**
     * Builds an unsaved configuration with the quoted SSID, priority 40 and DISABLED status, or
     * returns null for any code other than the three WifiSecurityType values. Password is ignored
     * for the open type but must be non-null for WEP, where concat is called on it.
     */
    public WifiConfiguration CreateWifiConfig(String SSID, String Password, int securityType) { 
        WifiConfiguration config = new WifiConfiguration();

        // Clearing every bit set first means only the bits set below are allowed.
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();

        config.status = Status.DISABLED; 

        // Quoted form, the same one convertScanResult compares saved SSIDs against.
        config.SSID = '"' + SSID + '"';
        config.priority = 40; 

        if (securityType == WifiSecurityType.SECURITY_TYPE_NONE) { // none
            config.wepKeys[0] = null;
            config.allowedKeyManagement.set(KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;

            config.allowedGroupCiphers.set(GroupCipher.WEP40);
            config.allowedGroupCiphers.set(GroupCipher.WEP104);
            config.allowedGroupCiphers.set(GroupCipher.CCMP);
            config.allowedGroupCiphers.set(GroupCipher.TKIP);

            config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
            config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);

            config.allowedProtocols.set(Protocol.RSN);
            config.allowedProtocols.set(Protocol.WPA); 
        } else if (securityType == WifiSecurityType.SECURITY_TYPE_WEP) { // WEP
            config.allowedKeyManagement.set(KeyMgmt.NONE);
            config.hiddenSSID = true; 

            config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
            config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
            config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);

            config.allowedGroupCiphers.set(GroupCipher.CCMP);
            config.allowedGroupCiphers.set(GroupCipher.TKIP);
            config.allowedGroupCiphers.set(GroupCipher.WEP104);
            config.allowedGroupCiphers.set(GroupCipher.WEP40);

            config.wepTxKeyIndex = 0;

            config.allowedProtocols.set(Protocol.RSN);
            config.allowedProtocols.set(Protocol.WPA);

            config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
            // A hex key is stored as is; any other key is wrapped in double quotes, trailing quote
            // first and then leading, so abcde becomes "abcde" with quotes.
            if (getHexKey(Password)) {
                config.wepKeys[0] = Password;
            } else {
                config.wepKeys[0] = Password.concat("\"");
                config.wepKeys[0] = "\"".concat(config.wepKeys[0]);
            }
        } else if (securityType == WifiSecurityType.SECURITY_TYPE_WPA) {
            // The passphrase is always stored in double quotes, e.g. secret becomes "secret" with
            // quotes.
            config.preSharedKey = '"' + Password + '"';
            config.hiddenSSID = true;

            config.allowedProtocols.set(Protocol.RSN);
            config.allowedProtocols.set(Protocol.WPA);

            config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);

            config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
            config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);

            config.allowedGroupCiphers.set(GroupCipher.WEP40);
            config.allowedGroupCiphers.set(GroupCipher.WEP104);
            config.allowedGroupCiphers.set(GroupCipher.CCMP);
            config.allowedGroupCiphers.set(GroupCipher.TKIP);
        } else {
            config = null;
        }
        return config;
    }

    public int addNewWifiConfiguration(String ssid, String password, String encrypt) {
        return this.addNewAirPortal(ssid, password, encrypt);
    }

    /**
     * Maps the capabilities-style string by checking WEP before WPA: "[WEP]" gives WEP,
     * "[WPA2-PSK]" gives WPA, anything else such as "[ESS]" gives NONE. Returns the id from
     * addNetwork, or -1 when ssid or encrypt is empty. The network is only added, not enabled;
     * pass the id to connectToWifi.
     */
    public int addNewAirPortal(String ssid, String password, String encrypt) {
        int result = -1;
        if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(encrypt)) {
            int nEncryptionType = WifiSecurityType.SECURITY_TYPE_NONE;
            if (encrypt.contains("WEP")) {
                nEncryptionType = WifiSecurityType.SECURITY_TYPE_WEP;
            } else if (encrypt.contains("WPA")) {
                nEncryptionType = WifiSecurityType.SECURITY_TYPE_WPA;
            }
            WifiConfiguration cfg = this.CreateWifiConfig(ssid, password, nEncryptionType);
            result = (cfg == null) ? -1 : mWifiManager.addNetwork(cfg);
        }
        return result;
    }

    /**
     * Passing true to enableNetwork also disables the other configured networks so the device
     * tries this one.
     */
    public boolean connectToWifi(int netId) {
        return mWifiManager.enableNetwork(netId, true);
    }
    
    public boolean disableWifiCfg(int netId) {
        return mWifiManager.disableNetwork(netId);
    }

    public boolean connectToWifi(WifiConfiguration cfg) {
        return mWifiManager.enableNetwork(cfg.networkId, true);
    }

    public boolean deleteSavedConfiguration(int networkId) {
        return mWifiManager.removeNetwork(networkId);
    }

    public boolean deleteSavedConfiguration(WifiConfiguration cfg) {
        return mWifiManager.removeNetwork(cfg.networkId);
    }

    /**
     * Enabling is sent as 1, enabled as 2 and disabling as 3; disabled and unknown are not
     * reported. Code 3 is shared with network-state DISCONNECTING.
     */
    private void doWifiStateNotify(Intent intent) {
        if (mReceiver != null) {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLING:
                    mReceiver.onWifiStateChange(3);
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    mReceiver.onWifiStateChange(1);
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    mReceiver.onWifiStateChange(2);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Supplicant states DISCONNECTED through GROUP_HANDSHAKE become codes 4 to 8; COMPLETED and
     * every other state are dropped.
     */
    private void doWifiSupplicantStateNotify(Intent intent) {
        if (mReceiver != null) {
            SupplicantState lastSupplicant = (SupplicantState)intent.getSerializableExtra(WifiManager.EXTRA_NEW_STATE);
            // Relies on EXTRA_NEW_STATE being present, since a switch on a null enum throws
            // NullPointerException.
            switch (lastSupplicant) {
                case DISCONNECTED:
                    mReceiver.onWifiStateChange(4);
                    break;
                case ASSOCIATING:
                    mReceiver.onWifiStateChange(5);
                    break;
                case ASSOCIATED:
                    mReceiver.onWifiStateChange(6);
                    break;
                case FOUR_WAY_HANDSHAKE:
                    mReceiver.onWifiStateChange(7);
                    break;
                case GROUP_HANDSHAKE:
                    mReceiver.onWifiStateChange(8);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Groups the latest scan results, skipping those with an empty SSID, and passes the groups to
     * onScanResult from strongest to weakest level. A null or empty platform list is reported as
     * null; if every result has an empty SSID an empty list is sent. Being public, it can also be
     * called directly to re-deliver the current results.
     */
    public void doApScanResultNotify() { 
    	Log.e("test","on ap scann result");
        if (mReceiver != null) {
            ArrayList<WifiApInfo> result = new ArrayList<WifiApInfo>();
            List<ScanResult> list = mWifiManager.getScanResults();
            if (list != null && list.size() > 0) { 
                for (ScanResult item : list) {
                    if (!TextUtils.isEmpty(item.SSID)) {
                        if (!result.isEmpty()) { 
                            WifiApInfo detail = findApInfo(result, item);
                            if (detail != null) {
                                // The same result already in the group is skipped; a new BSSID
                                // joins the group and may raise its level; a repeated BSSID in a
                                // different result object is ignored.
                                if (detail.detailList.contains(item)) {
                                    continue;
                                } else if (!detail.routerMac.contains(item.BSSID)){
                                    detail.routerMac.add(item.BSSID);
                                    detail.detailList.add(item);
                                    // With 5 levels, a second BSSID at level 4 raises an entry
                                    // that started at 2 to 4.
                                    int nLevel = WifiManager.calculateSignalLevel(item.level, mMaxSignalLevel);
                                    if (nLevel > detail.nSignalLevel) {
                                        detail.nSignalLevel = nLevel;
                                    }
                                }
                            } else {
                                result.add(convertScanResult(item, mMaxSignalLevel));
                            }
                        } else {
                             result.add(convertScanResult(item, mMaxSignalLevel)); 
                        }
                        // Re-sorted after each result, in descending level order: levels 1, 4, 2
                        // become 4, 2, 1. Collections.sort is stable, so equal levels keep their
                        // insertion order.
                        Collections.sort(result, new Comparator<WifiApInfo>() {
                            @Override
                            public int compare(WifiApInfo s1, WifiApInfo s2) {
                                 return s2.nSignalLevel - s1.nSignalLevel; 
                                 // 根据对象中某一字段值排序 
                            } 
                       });  
                    }
                }
            } else {
                result = null;
            }
            mReceiver.onScanResult(result);
        }
    }
      
    /**
     * CONNECTING becomes 10, OBTAINING_IPADDR 9, CONNECTED 11 and DISCONNECTING 3; SCANNING and
     * FAILED are only logged and other states are ignored. Relies on EXTRA_NETWORK_INFO being
     * present, because getDetailedState is called on it without a null check.
     */
    private void doNetStateNotify(Intent intent) {  
        if (mReceiver != null) { 
            NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO); 
            DetailedState state = info.getDetailedState();
            if (state == DetailedState.SCANNING) { 
            	Log.d("NetworkStateChanged", "SCANNING");
            } else if (state == DetailedState.CONNECTING) {
                mReceiver.onWifiStateChange(10);
            } else if (state == DetailedState.OBTAINING_IPADDR) { 
                mReceiver.onWifiStateChange(9); 
            } else if (state == DetailedState.CONNECTED) {  
                mReceiver.onWifiStateChange(11);
            } else if (state == DetailedState.DISCONNECTING) {
            	mReceiver.onWifiStateChange(3); 
            } else if (state == DetailedState.FAILED) {
            	Log.d("NetworkStateChanged", "FAILED");
            }
        }
    }
}
