package com.solvimex.aptools;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * One access point as the Wi-Fi screen shows it: the scan results of one SSID with one security
 * type, grouped by ApManager, plus the connection state the screen keeps on it.
 */
public class WifiApInfo {
    public String wifiName;
    /** BSSIDs of every router broadcasting this AP. */
    public List<String> routerMac = new ArrayList<String>();
    /** The scan results grouped into this AP. */
    public List<ScanResult> detailList = new ArrayList<ScanResult>();
    public int nSignalLevel;
    /** ScanResult.capabilities, e.g. "[WPA2-PSK-CCMP][ESS]". */
    public String securityType;
    public boolean isEncrypted;
    /** The saved configuration of this AP, or null. */
    public WifiConfiguration savedConfig;
    public boolean isCurrentAp;
    /** State code of ApNotifyReceiverInterface.onWifiStateChange, or the screen's own codes. */
    public int status;
    /** Network id given by addNewWifiConfiguration; -1 until then. */
    public int id = -1;
    public String password;
    public boolean isManualEnterPassword;
}
