/*
 * Joins a Wi-Fi network off the main thread: doInBackground turns Wi-Fi on and waits for it,
 * builds a WifiConfiguration from the parsed result's SSID, security and password, then adds and
 * enables that network and logs the outcome.
 */
package com.quarinor.speaker.otaservice.network.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Joins the network of a WifiParsedResult: turns Wi-Fi on when it is off, then adds the network
 * and enables it.
 */
public class WifiConfigManager extends AsyncTask<WifiParsedResult, Object, Object> {
    private static final String TAG = "WifiConfigManager";

    private final WifiManager mWifiManager;

    public WifiConfigManager(WifiManager wifiManager, Context ctx) {
        mWifiManager = wifiManager;
    }

    /**
     * The password is handed on as given.
     */
    public static String decryptPassword(String password) {
        return password;
    }

    /**
     * WifiConfiguration expects SSID and key strings wrapped in double quotes, so MyNet becomes
     * "MyNet".
     */
    private static String quoted(String s) {
        return "\"" + s + "\"";
    }

    @Override
    protected Object doInBackground(WifiParsedResult... args) {
        WifiParsedResult result = args[0];
        if (!mWifiManager.isWifiEnabled()) {
            Log.i(TAG, "Enabling wi-fi...");
            mWifiManager.setWifiEnabled(true);
            // Polls at most 10 times, one second apart, so the wait ends after about 10 s even if
            // Wi-Fi stays off; an interrupt ends it at once, and the network is added either way.
            for (int count = 0; !mWifiManager.isWifiEnabled() && count < 10; count++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quoted(result.getSsid());
        config.hiddenSSID = result.isHidden();
        String security = result.getNetworkEncryption();
        // Compared ignoring case; any other value, null included, gives an open network with no
        // key.
        if ("WPA".equalsIgnoreCase(security)) {
            config.preSharedKey = quoted(result.getPassword());
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else if ("WEP".equalsIgnoreCase(security)) {
            config.wepKeys[0] = quoted(result.getPassword());
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        // addNetwork returns a negative id on failure; enableNetwork with true also disables the
        // other saved networks so that this one is tried.
        int networkId = mWifiManager.addNetwork(config);
        if (networkId >= 0) {
            mWifiManager.enableNetwork(networkId, true);
            Log.i(TAG, "Joining " + config.SSID + ", networkId=" + networkId);
        } else {
            Log.w(TAG, "Unable to add network " + config.SSID);
        }
        return null;
    }
}
