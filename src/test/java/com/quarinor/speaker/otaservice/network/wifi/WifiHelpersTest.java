/*
 * Exercises the Wi-Fi helpers against Robolectric's WifiManager shadow, whose scan results hold
 * one network. The soft-AP helpers change station Wi-Fi and the wifi_saved_state global setting on
 * a background path, so tests poll with awaitBackground. The one test that needs the access-point
 * config overrides WifiManager and calls the background step directly.
 */
package com.quarinor.speaker.otaservice.network.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** J15: the Wi-Fi helpers' soft-AP path and scan list. */
@RunWith(RobolectricTestRunner.class)
public class WifiHelpersTest {
    private Context context;
    private WifiManager wifi;
    private List<ScanResult> scan;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ScanResult result = new ScanResult();
        result.SSID = "HomeNet";
        scan = Collections.singletonList(result);
        shadowOf(wifi).setScanResults(scan);
    }

    /**
     * Reads wifi_saved_state, which is 0 when unset; 1 records that station Wi-Fi was on before
     * the access point started.
     */
    private int savedState() {
        return Settings.Global.getInt(context.getContentResolver(), "wifi_saved_state", 0);
    }

    /**
     * Polls up to 100 times at 20 ms, about 2 seconds, idling the main looper each time so results
     * posted to it run; it returns quietly on timeout and the asserts that follow report the
     * failure.
     */
    private void awaitBackground(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void softApOnRemembersStationWifiAndOffRestoresIt() throws Exception {
        WifiMonitor monitor = new WifiMonitor(context);
        monitor.setSoftApEnabled(true, "Speaker", "pass1234", "6");
        // Turning the access point on must set the saved state to 1 and switch station Wi-Fi off.
        awaitBackground(() -> savedState() == 1 && !wifi.isWifiEnabled());
        assertEquals(1, savedState());
        assertTrue(!wifi.isWifiEnabled());

        monitor.setSoftApEnabled(false, null, null, null);
        awaitBackground(() -> savedState() == 0 && wifi.isWifiEnabled());
        assertEquals(0, savedState());
        assertTrue(wifi.isWifiEnabled());
        // The list comes back as the same scan list set on the shadow.
        assertEquals(scan, monitor.refreshWifiList());
    }

    @Test
    public void softApIsProtectedByThePassword() {
        WifiConfiguration[] started = new WifiConfiguration[1];
        // The subclass is built on the shadowed manager's mService field so it is usable; only the
        // soft-AP calls are replaced, and startSoftAp keeps the config it is given.
        WifiManager manager = new WifiManager(context, ReflectionHelpers.getField(wifi, "mService"), Looper.getMainLooper()) {
            @Override
            public boolean startSoftAp(WifiConfiguration config) {
                started[0] = config;
                return true;
            }

            @Override
            public boolean stopSoftAp() {
                return true;
            }
        };
        // Called directly, so the config is captured on this thread without waiting.
        new WifiP2pConfigManager(manager, context).doInBackground("true", "Speaker", "pass1234", "6");
        assertEquals("pass1234", started[0].preSharedKey);
        assertTrue(started[0].allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA2_PSK));
    }

    @Test
    public void wifiP2pScansBeforeItStartsTheAccessPoint() throws Exception {
        // The SSID is padded with spaces and there is no password; the channel is again "6".
        WifiP2P p2p = new WifiP2P(true, " Speaker ", null, "6", context);
        // The scan list is returned while the access-point path goes on in the background and sets
        // the saved state to 1.
        assertEquals(scan, p2p.getWifiList());
        awaitBackground(() -> savedState() == 1);
        assertEquals(1, savedState());
    }
}
