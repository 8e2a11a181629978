/*
 * Tracks whether the device's Wi-Fi radio or hotspot is on, and passes Wi-Fi work to background
 * tasks. The constructor gets the WifiManager from the application context and records the
 * starting state. refreshWifiList requests a scan through a system property and returns the
 * manager's current results. setSoftApEnabled fills in default hotspot settings and runs a
 * WifiP2pConfigManager task. setWifi decrypts the password and runs a WifiConfigManager task; both
 * tasks run on AsyncTask's shared thread pool. clear stops the local-socket reader loop and closes
 * its server socket.
 */
package com.quarinor.speaker.otaservice.network.wifi;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class WifiMonitor {

    private static final String TAG = "WifiMonitor";
    private static final boolean DBG = true;
    private static final String DEFAULT_SSID = "SmartSound_AP";
    private static final String DEFAULT_PASSWORD = "12345678";
    private static final String DEFAULT_CHANNEL = "6";

    private static final int WIFI_STATUS_OFF = 0;
    private static final int WIFI_STATUS_WIFI_ON = 1;
    private static final int WIFI_STATUS_AP_ON = 2;

    /**
     * Set only by initState, during construction, to one of the WIFI_STATUS_ values.
     */
    private int mCurrentState;
    private Context mContext;

    private WifiManager mWifiManager;

    private List<ScanResult> mWifiList;

    private LocalServerSocket mServerSocket;
    /**
     * Acts as the loop condition of the reader thread in initWifiScanList. It starts false and
     * clear sets it to false, so the loop runs only if the flag is true when the thread first
     * checks it.
     */
    private boolean isWifiListScanning;

    public WifiMonitor(Context context) {
        Log.d(TAG, "wifi monitor constructor.");
        mContext = context;
        mWifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        initState();
    }

    private void initState() {
        int wifiState = mWifiManager.getWifiState();
        int apState = mWifiManager.getWifiApState();

        // An enabling or enabled Wi-Fi state takes precedence and the AP state is consulted only
        // otherwise, so when both match the result is WIFI_STATUS_WIFI_ON.
        if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
            mCurrentState = WIFI_STATUS_WIFI_ON;
        } else {
            if (apState == WifiManager.WIFI_AP_STATE_ENABLING || apState == WifiManager.WIFI_AP_STATE_ENABLED) {
                mCurrentState = WIFI_STATUS_AP_ON;
            } else {
                mCurrentState = WIFI_STATUS_OFF;
            }
        }
        Log.d(TAG, "wifiMonitor init state=" + mCurrentState);
    }

    /**
     * Opens the local socket "wifi.scan.socket" and starts a thread that, while scanning is on,
     * accepts connections and logs the text each one sends.
     */
    private void initWifiScanList() {
        try {
            mServerSocket = new LocalServerSocket("wifi.scan.socket");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The accept loop runs on its own thread because LocalServerSocket.accept blocks until a
        // client connects. Each pass reads one connection to the end of its stream before
        // accepting the next one.
        new Thread() {
            @Override
            public void run() {
                try {
                    while (isWifiListScanning) {
                        LocalSocket socket = mServerSocket.accept();
                        if (socket != null) {
                            InputStream inputStream = socket.getInputStream();
                            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                            int bytes = 0;
                            // Reads up to 4096 chars at a time and joins the pieces, so a
                            // 10,000-char message needs at least three reads, for example 4096,
                            // 4096 and 1808.
                            char[] bytesRead = new char[1024 * 4];
                            String result = "";
                            while ((bytes = inputStreamReader.read(bytesRead)) != -1) {
                                result += new String(bytesRead, 0, bytes);
                            }
                            // Here bytes is always -1, since the read loop ends only at the end of
                            // the stream.
                            Log.d(TAG, "bytes=" + bytes + ", scan result=" + result);
                        } else {
                            Log.d(TAG, "socket is null!!");
                        }
                    }
                } catch (IOException e) {
                    // Any IOException from accept or read ends both the loop and the thread.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void clear() {
        // The flag is cleared first so that a reader thread finishing its current connection
        // leaves the loop instead of accepting another.
        isWifiListScanning = false;
        // mServerSocket is null when the socket was never opened or when opening it failed.
        if (mServerSocket == null) {
            return;
        }
        try {
            mServerSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public List<ScanResult> getWifiList() {
        return mWifiList;
    }

    public List<ScanResult> refreshWifiList() {
        Log.d(TAG, "refreshWifiList.");
        // Setting ctrl.start asks Android's init to start the service named iwscan. getScanResults
        // then returns the results the WifiManager already holds, which need not include that new
        // scan.
        SystemProperties.set("ctrl.start", "iwscan");
        return mWifiManager.getScanResults();
    }

    public void setSoftApEnabled(boolean enabled, String ssid, String password, String channel) {
        Log.d(TAG, "setWifiAp");

        // Each of ssid, password and channel is trimmed when non-empty and replaced by its default
        // when null or empty. For example, " Home " becomes "Home" and a null channel becomes "6".
        // A value made only of spaces is not empty, so it trims to "".
        if (!TextUtils.isEmpty(ssid)) {
            ssid = ssid.trim();
        } else {
            ssid = DEFAULT_SSID;
        }
        if (!TextUtils.isEmpty(password)) {
            password = password.trim();
        } else {
            password = DEFAULT_PASSWORD;
        }
        if (!TextUtils.isEmpty(channel)) {
            channel = channel.trim();
        } else {
            channel = DEFAULT_CHANNEL;
        }
        Log.i(TAG, "Post apEnabled=" + enabled + "ssid=" + ssid + "pass=***" + "channel=" + channel);
        // Both branches pass the same four strings and differ only in the first one, "true" or
        // "false", which carries enabled to the task.
        if (enabled) {
            new WifiP2pConfigManager(mWifiManager, mContext).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{"true", ssid, password, channel});
        } else {
            new WifiP2pConfigManager(mWifiManager, mContext).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{"false", ssid, password, channel});
        }
    }

    public void setWifi(boolean widen, String ssid, String password, String authentication) throws JsonSyntaxException {
        // The password is decrypted first, so any exception from decryptPassword propagates before
        // a task is started.
        String passwd = WifiConfigManager.decryptPassword(password);
        // A null or empty authentication defaults to "WPA".
        if (TextUtils.isEmpty(authentication)) {
            authentication = "WPA";
        }
        // Config.isTrue("false") always returns false, so the last constructor argument is false.
        WifiParsedResult wifiResult = new WifiParsedResult(authentication, ssid, passwd, Config.isTrue("false"));
        Log.d(TAG, "connectTo. [wifiResult=" + wifiResult);
        Log.d(TAG, "Wifi configuration has been parsed, ready to enable");
        // The WifiParsedResult is passed to the task as a one-element array, the form
        // AsyncTask.executeOnExecutor takes for its varargs parameters.
        new WifiConfigManager(mWifiManager, mContext).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            new WifiParsedResult[]{wifiResult});
    }

}
