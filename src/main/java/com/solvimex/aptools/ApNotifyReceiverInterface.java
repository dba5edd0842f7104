package com.solvimex.aptools;

import java.util.List;

/**
 * Callbacks of ApManager to the Wi-Fi screen.
 */
public interface ApNotifyReceiverInterface {

    void onUpdateUI();

    /**
     * The scanned APs, strongest first; null when the scan found nothing.
     */
    void onScanResult(List<WifiApInfo> list);

    /**
     * 1 enabling, 2 enabled, 3 disabling or disconnecting, 4 disconnected, 5 associating,
     * 6 associated, 7 four-way handshake, 8 group handshake, 9 obtaining an address,
     * 10 connecting, 11 connected.
     */
    void onWifiStateChange(int state);
}
