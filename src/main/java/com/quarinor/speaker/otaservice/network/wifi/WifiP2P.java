package com.quarinor.speaker.otaservice.network.wifi;

import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.Settings.Global;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

/**
 * 切换为softAp模式
 * <p>
 * 1, open & close wifihotspot
 */

public class WifiP2P {
    private static final String TAG = "WifiP2P";
    private static final boolean DBG = true;

    /**
     * Fallbacks used when the constructor gets a null or empty value; a value of only spaces is
     * not empty and is trimmed to an empty string instead.
     */
    private static final String DEFAULT_SSID = "SmartSound_AP";
    private static final String DEFAULT_PASSWORD = "12345678";
    private static final String DEFAULT_CHANNEL = "6";

    private final String mChannel;
    private final String mPassword;
    private final String mSsid;
    private final List<ScanResult> mWifiList;

    private WifiManager mWifiManager;

    private Context mContext;

    public List<ScanResult> getWifiList() {
        return mWifiList;
    }

    /**
     * @param openap   whether open ap wifi
     * @param ssid     the ap's ssid
     * @param password the ap's password
     * @param chnnlNo  the channel number
     */
    public WifiP2P(boolean openap, String ssid, String password, String chnnlNo, Context context) {
        mContext = context;

        // Looked up from the application context; every later call in this class goes through this
        // manager.
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) mContext.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
        }

        if (DBG) {
            Log.i(TAG, "setupWifiAP. mWifiManager.isWifiApEnabled()=" + isWifiApEnabled());
        }

        // Posts an asynchronous "false" task before the SSID, password and channel are set, so it
        // passes nulls; the "false" path never reads them.
        disable();

        if (DBG) {
            Log.d(TAG, "scanWifiList before wifi ap starts.");
        }
        // wifi should be turned on a bit, before we can get scanresult from it.
        if (mWifiManager.setWifiEnabled(true)) {
            Log.i(TAG, "Wi-fi enabled");
        } else {
            Log.w(TAG, "Wi-fi could not be enabled!");
        }
        // Polls once a second, at most 10 times, so this waits about 10 seconds and then scans
        // whether or not Wi-Fi came up.
        int count = 0; // Give up after X seconds;
        while (!mWifiManager.isWifiEnabled()) {
            if (count >= 10) {
                Log.i(TAG, "Took too long to enable wi-fi, quitting");
                break;
            }
            Log.i(TAG, "Still waiting for wi-fi to enable...");
            // An interrupt is ignored and still counts as one attempt.
            try {
                Thread.sleep(1 * 1000);
            } catch (InterruptedException ie) {
            }
            count++;
        }

        // The scan runs while station mode is on, because starting the hotspot turns station Wi-Fi
        // off.
        WifiConnection connection = new WifiConnection(mContext);
        mWifiList = connection.scanWifiList();
        if (DBG) {
            // scanWifiList may give null, which is logged as size 0 and returned as is by
            // getWifiList.
            Log.d(TAG, "wifi list size=" + (mWifiList == null ? 0 : mWifiList.size()));
        }

        String wifiSsid = null;
        if (!TextUtils.isEmpty(ssid)) {
            wifiSsid = ssid.trim();
        } else {
            wifiSsid = DEFAULT_SSID;
        }
        // set the wapi ssid
        mSsid = wifiSsid;
        String wifipass = null;
        if (!TextUtils.isEmpty(password)) {
            wifipass = password.trim();
        } else {
            wifipass = DEFAULT_PASSWORD;
        }
        // set the pwd of wapi
        mPassword = wifipass;
        String wifiChannel = null;
        // The channel must be a decimal integer, because the config task parses it with
        // Integer.parseInt.
        if (!TextUtils.isEmpty(chnnlNo)) {
            wifiChannel = chnnlNo.trim();
        } else {
            wifiChannel = DEFAULT_CHANNEL;
        }
        mChannel = wifiChannel;

        // The password is masked so it never reaches the log.
        Log.i(TAG,
                "Post apEnabled=" + openap + "ssid=" + mSsid + "pass=" + "***" + "channel="
                        + mChannel);
        // Both branches only post a background task, run after the earlier "false" task; the
        // hotspot state has not changed yet when the constructor returns.
        if (openap) {
            enable();
        } else {
            disable();
        }
    }

    /**
     * Enables SoftAp wifi hotspot.
     */
    private void enable() {
        // The argument order (flag, SSID, password, channel) must match the params indices read in
        // WifiP2pConfigManager.doInBackground.
        new WifiP2pConfigManager(mWifiManager, mContext)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "true", mSsid, mPassword,
                        mChannel);
    }

    /**
     * Turn off SoftAp wifi hotspot.
     */
    private void disable() {
        if (DBG) {
            Log.v(TAG, "disable turn off wifi tethering");
        }

        new WifiP2pConfigManager(mWifiManager, mContext)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "false", mSsid, mPassword,
                        mChannel);

        Log.i(TAG, "disabled. ");
    }

    /**
     * Gets the Wi-Fi enabled state.
     *
     * @return One of {@link WifiManager#WIFI_AP_STATE_DISABLED},
     * {@link WifiManager#WIFI_AP_STATE_DISABLING},
     * {@link WifiManager#WIFI_AP_STATE_ENABLED},
     * {@link WifiManager#WIFI_AP_STATE_ENABLING},
     * {@link WifiManager#WIFI_AP_STATE_FAILED}
     * @see #isWifiApEnabled()
     */
    private int getWifiApState() {
        // -1 is not one of the WIFI_AP_STATE values, so callers can tell "no manager" apart from a
        // real state.
        if (mWifiManager == null) {
            return -1;
        }
        return mWifiManager.getWifiApState();
    }

    /**
     * Return whether Wi-Fi AP is enabled or disabled.
     *
     * @return {@code true} if Wi-Fi AP is enabled
     * @see #getWifiApState()
     */
    private boolean isWifiApEnabled() {
        if (mWifiManager == null) {
            return false;
        }
        return mWifiManager.isWifiApEnabled();
    }

    /**
     * Start AccessPoint mode with the specified configuration. If the radio is already running in
     * AP mode, update the new configuration Note that starting in access point mode disables
     * station mode operation
     *
     * @param wifiConfig SSID, security and channel details as part of WifiConfiguration
     * @return {@code true} if the operation succeeds, {@code false} otherwise
     */
    private boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
        if (mWifiManager == null) {
            Log.w(TAG, "setWifiApEnabled.. wifi manager is not ready.");
            return false;
        }
        // Station mode is turned off before starting AP mode, but unlike setSoftapEnabled it is
        // not turned back on when AP mode is disabled.
        if (enabled) {
            mWifiManager.setWifiEnabled(false);
        }
        return enabled ? mWifiManager.startSoftAp(wifiConfig) : mWifiManager.stopSoftAp();
    }

    /**
     * Turns the hotspot on or off and brings station Wi-Fi back afterwards if it was on before.
     * WIFI_SAVED_STATE is set to 1 only when Wi-Fi was on or turning on.
     */
    public boolean setSoftapEnabled(WifiConfiguration wifiConfig, boolean enable) {
        boolean result;
        final ContentResolver cr = mContext.getContentResolver();
        /**
         * Disable Wifi if enabling tethering
         */
        int wifiState = mWifiManager.getWifiState();
        if (enable && ((wifiState == WifiManager.WIFI_STATE_ENABLING) ||
                (wifiState == WifiManager.WIFI_STATE_ENABLED))) {
            mWifiManager.setWifiEnabled(false);
            Global.putInt(cr, "wifi_saved_state", 1);
        }
        result = enable ? mWifiManager.startSoftAp(wifiConfig) : mWifiManager.stopSoftAp();

		/*
         * If needed, restore Wifi on tether disable
		 */
        if (!enable && Global.getInt(cr, "wifi_saved_state", 0) == 1) {
            mWifiManager.setWifiEnabled(true);
            // Cleared after restoring, so a second disable call does not turn Wi-Fi on again.
            Global.putInt(cr, "wifi_saved_state", 0);
        }
        return result;
    }
}
