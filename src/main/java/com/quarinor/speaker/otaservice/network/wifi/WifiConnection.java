package com.quarinor.speaker.otaservice.network.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Scans for Wi-Fi networks.
 */
public class WifiConnection {

    private final WifiManager mWifiManager;

    public WifiConnection(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Starts a scan and returns the scan results.
     */
    public List<ScanResult> scanWifiList() {
        mWifiManager.startScan();
        return mWifiManager.getScanResults();
    }
}
