/*
 * Runs one hotspot change per task off the main thread. doInBackground reads its params as a flag,
 * SSID, password and channel, in the order WifiP2P posts them, and either restarts the soft AP
 * with a fresh WPA2-PSK configuration or only stops it. setSoftApEnabled does the switching and
 * keeps a "wifi_saved_state" global setting across calls, so station Wi-Fi turned off by an enable
 * comes back on after a later disable. onPostExecute then logs the resulting AP state on the main
 * thread.
 */
package com.quarinor.speaker.otaservice.network.wifi;

import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.Settings.Global;
import android.util.Log;

/**
 * WifiP2p Config Manager
 */

public class WifiP2pConfigManager extends AsyncTask<String, Object, Object> {
    private final String TAG = "WifiP2pConfigManager";
    private final boolean DBG = true;

    private final WifiManager mWifiManager;
    private final Context mContext;

    public WifiP2pConfigManager(WifiManager wifimanager, Context ctx) {
        mWifiManager = wifimanager;
        mContext = ctx;
    }

    /**
     * Example of the shared flag: with station Wi-Fi ENABLED, enabled=true turns Wi-Fi off, stores
     * 1 and starts the AP; a later enabled=false stops the AP, reads 1, re-enables Wi-Fi and
     * stores 0.
     */
    private boolean setSoftApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
        boolean result;
        final ContentResolver cr = mContext.getContentResolver();
        /**
         * Disable Wifi if enabling tethering
         */
        int wifiState = mWifiManager.getWifiState();
        if (enabled && ((wifiState == WifiManager.WIFI_STATE_ENABLING)
                || (wifiState == WifiManager.WIFI_STATE_ENABLED))) {
            mWifiManager.setWifiEnabled(false);
            Global.putInt(cr, "wifi_saved_state", 1);
        }
        result = enabled ? mWifiManager.startSoftAp(wifiConfig) : mWifiManager.stopSoftAp();

        // If needed, restore Wifi on tether disable
        if (!enabled && Global.getInt(cr, "wifi_saved_state", 0) == 1) {
            mWifiManager.setWifiEnabled(true);
            Global.putInt(cr, "wifi_saved_state", 0);
        }
        return result;
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            if (Config.isTrue(params[0])) {
                WifiConfiguration wifiConfig = new WifiConfiguration();

                wifiConfig.allowedAuthAlgorithms.clear();
                wifiConfig.allowedGroupCiphers.clear();
                wifiConfig.allowedKeyManagement.clear();
                wifiConfig.allowedPairwiseCiphers.clear();
                wifiConfig.allowedProtocols.clear();

                wifiConfig.SSID = params[1];
                // The password protects the hotspot with WPA2-PSK.
                wifiConfig.preSharedKey = params[2];
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);

                // Integer.parseInt throws NumberFormatException, a subclass of
                // IllegalArgumentException, so a non-numeric channel lands in the catch below and
                // no AP call is made.
                wifiConfig.apChannel = Integer.parseInt(params[3]);
                // Stop comes before start, so an AP that is already running is restarted with the
                // new config. The stop may turn station Wi-Fi back on, and the start then switches
                // it off again.
                boolean result = setSoftApEnabled(null, false);
                Log.i(TAG, "disable. result=" + result);
                boolean res = setSoftApEnabled(wifiConfig, true);
                Log.i(TAG, "enable. result=" + res);
            } else {
                setSoftApEnabled(null, false);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "get WifiConfiguration.KeyMgmt WPA2_PSK error.", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object obj) {
        super.onPostExecute(obj);
        if (DBG) {
            Log.d(TAG, "onPostExecute (--MainThread) wifi ap state=" + mWifiManager
                    .getWifiApState());
        }
    }
}
