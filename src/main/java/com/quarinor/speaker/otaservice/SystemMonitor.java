/*
 * Links the OTA service to the platform. Wi-Fi and connectivity broadcasts and messages from the
 * system message center become messages on the Handler given to the constructor, so they are
 * handled on that Handler's thread. Going the other way, it sends notices and audio commands
 * through the message center, reads and writes private system properties, plays update sounds and
 * passes an update package to RecoverySystem. Construction only builds the receivers. Init
 * registers them and looks up both system services, and UnInit unregisters them. Most outgoing
 * calls depend on the services that Init obtained.
 */
package com.quarinor.speaker.otaservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.FileObserver;
import android.os.Handler;
import android.os.MessageDispatchManager;
import android.os.MessageDispatchManager.MessageReceiver;
import android.os.ParcelableUtil;
import android.os.RecoverySystem;
import android.os.SysPrivateManager;

import com.quarinor.speaker.otaservice.logger.Impl.LoggerFX;
import com.quarinor.speaker.otaservice.network.wifi.WifiMonitor;
import com.quarinor.speaker.otaservice.upgrade.OtaCfgInfo;
import com.quarinor.speaker.otaservice.upgrade.Request;
import com.quarinor.speaker.otaservice.upgrade.UpdateUtil;

import java.io.File;
import java.io.IOException;

public class SystemMonitor {
    /**
     * The same mask is passed to the FileObserver constructor and checked again in onEvent, so
     * only events with one of these bits reach the handler.
     */
    private static final int FILE_OBSERVER_MASK = 4034;
    /**
     * The arg1 value of a HiVoice message that starts an update check. Any other arg1 is ignored.
     */
    private static final int HIVOICE_UPGRADER = 6;
    /**
     * Of these notice codes, playUpdateNotice reacts only to NOTICE_UPDATE_START and
     * NOTICE_UPDATE_SUCCESS.
     */
    public static final int NOTICE_DOWNLOAD_FAILED = 4;
    public static final int NOTICE_DOWNLOAD_PROGRESS = 2;
    public static final int NOTICE_DOWNLOAD_START = 1;
    public static final int NOTICE_DOWNLOAD_SUCCESS = 3;
    public static final int NOTICE_UPDATE_FAILED = 7;
    public static final int NOTICE_UPDATE_START = 5;
    public static final int NOTICE_UPDATE_SUCCESS = 6;
    public static final int NOTICY_EVENT_SERVER_STARTED = 1;
    public static final int NOTICY_EVENT_SERVER_STOPPED = 0;
    public static final int NOTICY_MQTT_EVENT = 0;
    public static final int NOTICY_SERVER_EVENT = 1;
    /**
     * getNetworkState returns one of these two values.
     */
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_DISCONNECTED = 0;
    private static final String TAG = "SysOTAService";
    private final boolean DEBUG;
    private Context mContext;
    private FileObserver mFileObserver;
    /**
     * Every event this class receives is forwarded here, so the owner's handler is the single
     * place where network and message events are processed.
     */
    private Handler mHandler;
    private MessageReceiver mMessageReceiver;
    private MessageDispatchManager mMsgCenter;
    private IntentFilter mNetworkFilter;
    private BroadcastReceiver mNetworkReceiver;
    private SysPrivateManager mSysPrivateManager;

    /**
     * Registered in Init for the Wi-Fi state, Wi-Fi network state and connectivity actions. Only
     * connectivity changes on a Wi-Fi network produce handler messages.
     */
    class NetworkStateReceiver extends BroadcastReceiver {
        NetworkStateReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int cur_wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                int pri_wifi_state = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                if (cur_wifi_state != pri_wifi_state && cur_wifi_state == WifiManager.WIFI_STATE_ENABLED) {
                }
                if (cur_wifi_state != pri_wifi_state && cur_wifi_state == WifiManager.WIFI_STATE_DISABLED) {
                }
            } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // A Wi-Fi network state change is only logged. Connect and disconnect handling
                // comes from the connectivity action below.
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                LoggerFX.d(SystemMonitor.TAG, "info:" + info + ",wifiInfo:" + (wifiInfo == null ? "null" : wifiInfo));
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                LoggerFX.d(SystemMonitor.TAG, "info:" + info);
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (info.getState() == State.CONNECTED) {
                        // Only Wi-Fi connectivity is acted on. A connect posts MSG_NETWORK_CONNECTED
                        // after 1500 ms, while a disconnect posts at once; other states are ignored.
                        SystemMonitor.this.mHandler.sendMessageDelayed(SystemMonitor.this.mHandler.obtainMessage(SysOTAService.MSG_NETWORK_CONNECTED, OtaCfgInfo.get()), 1500);
                    } else if (info.getState() == State.DISCONNECTED) {
                        // A pending connect and any queued network check are dropped before a new
                        // check is sent, so only one is pending after a disconnect. The disconnect
                        // is queued ahead of the check, and the handler delivers them in that order.
                        SystemMonitor.this.mHandler.removeMessages(SysOTAService.MSG_NETWORK_CONNECTED);
                        SystemMonitor.this.mHandler.removeMessages(SysOTAService.MSG_NETWORK_CHECK);
                        SystemMonitor.this.mHandler.sendMessage(SystemMonitor.this.mHandler.obtainMessage(SysOTAService.MSG_NETWORK_DISCONNECTED, OtaCfgInfo.get()));
                        SystemMonitor.this.mHandler.sendMessage(SystemMonitor.this.mHandler.obtainMessage(SysOTAService.MSG_NETWORK_CHECK, OtaCfgInfo.get()));
                    }
                }
            }
        }
    }

    /**
     * Called by the message center for the message types it was registered for in Init. Each
     * accepted event is turned into a message on the shared handler.
     */
    class SystemMessageReceiver implements MessageReceiver {
        SystemMessageReceiver() {
        }

        public void notifyMsg(int type, int arg1, int arg2, Object obj) {
            // The cast runs before the switch, so it applies to every type delivered, including
            // ones the switch ignores.
            ParcelableUtil pu = (ParcelableUtil) obj;
            String msg;
            switch (type) {
                case 4194304: /* MQTT acknowledgement */
                    msg = (String) pu.getValue();
                    LoggerFX.d(SystemMonitor.TAG, "MSG_TYPE_MQTT_ACK:" + msg);
                    // The acknowledgement text becomes the obj of the handler message, so the
                    // handler receives the plain string.
                    SystemMonitor.this.mHandler.sendMessage(SystemMonitor.this.mHandler.obtainMessage(SysOTAService.MSG_MQTT_OTHERS_PUBLISH_EVENT, msg));
                    break;
                case 16384: /* HiVoice */
                    if (arg1 != HIVOICE_UPGRADER) {
                    } else {
                        LoggerFX.d(SystemMonitor.TAG, "MSG_TYPE_HIVOICE:arg1=" + arg1 + ",arg2=" + arg2 + ",obj=" + obj);
                        // The request carries the check URL from the current OtaCfgInfo when the
                        // message arrives. For example, arg1 equal to 6 posts
                        // MSG_NEW_CHECK_UPDATE, while arg1 equal to 5 posts nothing.
                        SystemMonitor.this.mHandler.sendMessage(SystemMonitor.this.mHandler.obtainMessage(SysOTAService.MSG_NEW_CHECK_UPDATE, Request.obtainRequest(Request.ReqType.REQ_UPDATE_CHECK, OtaCfgInfo.get().getCheckUpdateURL(), null)));
                    }
                    break;
                default:
            }
        }
    }

    /**
     * FileObserver delivers onEvent on its own thread, so work is posted to the handler instead of
     * being done here.
     */
    class OtaPropFileObserver extends FileObserver {
        OtaPropFileObserver(String path, int mask) {
            super(path, mask);
        }

        public void onEvent(int event, String path) {
            if ((FILE_OBSERVER_MASK & event) != 0) {
                LoggerFX.d(SystemMonitor.TAG, "onEvent: mask=" + Integer.toHexString(event) + ",path=" + path);
                SystemMonitor.this.mHandler.post(new Runnable() {
                    public void run() {
                    }
                });
            }
        }
    }

    /**
     * Only builds the receivers, filter and observer. Nothing is registered until Init runs, and
     * the message center and property manager stay null until then.
     */
    public SystemMonitor(Context ctx, Handler handler) {
        this.DEBUG = true;
        this.mContext = null;
        this.mMsgCenter = null;
        this.mSysPrivateManager = null;
        this.mNetworkReceiver = new NetworkStateReceiver();
        this.mNetworkFilter = new IntentFilter();
        this.mMessageReceiver = new SystemMessageReceiver();
        this.mFileObserver = new OtaPropFileObserver("/sdcard/otaprop.txt", FILE_OBSERVER_MASK);
        this.mContext = ctx;
        this.mHandler = handler;
        LoggerFX.d(TAG, "SystemMonitor Contructed");
    }

    public void Init() {
        // UnInit sets the filter to null, so this rebuilds it before the actions are added.
        if (this.mNetworkFilter == null) {
            this.mNetworkFilter = new IntentFilter();
        }
        this.mNetworkFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        this.mNetworkFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        this.mNetworkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.mContext.registerReceiver(this.mNetworkReceiver, this.mNetworkFilter);
        // If this lookup returns null, registration is skipped. The send methods that check
        // mMsgCenter then do nothing.
        this.mMsgCenter = (MessageDispatchManager) this.mContext.getSystemService("msgcenter");
        LoggerFX.d(TAG, "SystemMonitor::init() registerMessageReceiver " + this.mMsgCenter + "," + this.mMessageReceiver);
        if (this.mMessageReceiver == null || this.mMsgCenter == null) {
            LoggerFX.e(TAG, "SystemMonitor::init() registerMessageReceiver failed,mMessageReceiver=" + this.mMessageReceiver + ",mMsgCenter=" + this.mMsgCenter);
        } else {
            // The mask 4210688 equals 4194304 + 16384, the two type values that notifyMsg handles.
            this.mMsgCenter.registerMessageReceiver(this.mMessageReceiver, 4210688);
        }
        this.mSysPrivateManager = (SysPrivateManager) this.mContext.getSystemService("FXSystemPrivate");
        if (this.mSysPrivateManager == null) {
            LoggerFX.e(TAG, "SystemMonitor::init() get SysPrivateManager failed");
        } else if ("factory".equals(sysPrivateReadProp("fxotamode"))) {
            sysPrivateSetProp("fxotamode", "");
        }
        // The file observer is never started
        if (this.mFileObserver != null) {
        }
    }

    /**
     * Reverses Init. The network receiver and filter are always set to null, but the message
     * receiver is set to null only when it was unregistered.
     */
    public void UnInit() {
        if (this.mNetworkReceiver != null) {
            this.mContext.unregisterReceiver(this.mNetworkReceiver);
        }
        this.mNetworkFilter = null;
        this.mNetworkReceiver = null;
        if (!(this.mMessageReceiver == null || this.mMsgCenter == null)) {
            this.mMsgCenter.unregisterMessageReceiver(this.mMessageReceiver);
            this.mMessageReceiver = null;
        }
        if (this.mFileObserver != null) {
        }
    }

    /**
     * Sends a fixed command, type 4096 with arg2 2, and is skipped when there is no message
     * center.
     */
    public void closeAllLights() {
        LoggerFX.v(TAG, "closeAllLights enter");
        if (this.mMsgCenter != null) {
            this.mMsgCenter.sendMessage(4096, 0, 2, null);
        }
    }

    /**
     * Each call creates a new WifiMonitor and enables Wi-Fi with fixed factory credentials. The
     * last argument is passed as an empty string.
     */
    public void cntFactoryWifi() {
        LoggerFX.d(TAG, "cntFactoryWifi:SSID=Vendor_Factory_OTA");
        new WifiMonitor(this.mContext).setWifi(true, "Vendor_Factory_OTA", "WIFI_PASSWORD_PLACEHOLDER", "");
    }

    /**
     * Does the same as the overload above, but with the caller's SSID and password.
     */
    public void cntFactoryWifi(String ssid, String passwd) {
        LoggerFX.d(TAG, "cntFactoryWifi:SSID=" + ssid);
        new WifiMonitor(this.mContext).setWifi(true, ssid, passwd, "");
    }

    /**
     * Only the Wi-Fi network is checked, so a connection over another network type still returns
     * STATE_DISCONNECTED.
     */
    public int getNetworkState() {
        State state = ((ConnectivityManager) this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        // Any state other than CONNECTED counts as disconnected.
        if (state == null || State.CONNECTED != state) {
            return STATE_DISCONNECTED;
        }
        return STATE_CONNECTED;
    }

    /**
     * Sends the firmware version as JSON built by UpdateUtil, as message type 33554432 with arg1
     * 2.
     */
    public void noticeDataModel(String fwVersion) {
        LoggerFX.v(TAG, "noticeDataModel now!ota upgrade ver:" + fwVersion);
        this.mMsgCenter.sendMessage(33554432, 2, 0, ParcelableUtil.obtain(UpdateUtil.getpublishtoDataModelJson(fwVersion).toString()));
    }

    public void noticyOthers(int type, int status, String params) {
        // Like noticeDataModel, this expects Init to have obtained the message center. The
        // overload below instead logs and drops the message when it is missing.
        this.mMsgCenter.sendMessage(2097152, type, status, ParcelableUtil.obtain(params));
    }

    public void noticyOthers(String params) {
        // The parcel is built before the null check. Without a message center it is not sent, and
        // an error is logged.
        ParcelableUtil pu = ParcelableUtil.obtain(params);
        if (this.mMsgCenter != null) {
            this.mMsgCenter.sendMessage(2097152, 0, 0, pu);
            return;
        }
        LoggerFX.e(TAG, "noticyOthers ignore for null Msg Center not OK!");
    }

    /**
     * The play request is sent only when the path names an existing regular file. Otherwise only
     * an error is logged.
     */
    public void playAudio() throws IOException {
        File file = new File("");
        if (file.isFile() && file.exists()) {
            this.mMsgCenter.sendMessage(4, 1, 0, ParcelableUtil.obtain("[{\"title\":\"\",\"url\":\"\"}]"));
        } else {
            LoggerFX.e(TAG, " file not exist");
        }
    }

    /**
     * Only NOTICE_UPDATE_START and NOTICE_UPDATE_SUCCESS play a sound. Download notices and
     * failure codes fall to the default case and do nothing.
     */
    public void playUpdateNotice(int type) {
        MediaPlayer mp;
        switch (type) {
            case NOTICE_UPDATE_START:
                mp = MediaPlayer.create(this.mContext, R.raw.nowupgrade);
                mp.start();
                // Each call creates its own player, and this listener stops and releases it when
                // playback ends. Overlapping calls therefore each free their own instance.
                mp.setOnCompletionListener(new OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.stop();
                        mp.release();
                    }
                });
                break;
            case NOTICE_UPDATE_SUCCESS:
                mp = MediaPlayer.create(this.mContext, R.raw.sweet_upgrade_done);
                mp.start();
                mp.setOnCompletionListener(new OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.stop();
                        mp.release();
                    }
                });
                break;
            default:
        }
    }

    /**
     * Sends a fixed notice text as type 131072 with arg1 1. Nothing is sent when the message
     * center is missing.
     */
    public void reportMsgUpgradingStart() {
        ParcelableUtil pu = ParcelableUtil.obtain("正在进行软件升级！这个过程可能会耗费10分钟左右时间，在这个过程中请不要切断电源！现在正在进行软件升级！现在正在进行软件升级！现在正在进行软件升级");
        if (this.mMsgCenter != null) {
            this.mMsgCenter.sendMessage(131072, 1, 0, pu);
        }
    }

    /**
     * Uses the same message type 4 as playAudio, with arg1 4 instead of 1.
     */
    public void stopAudio() {
        this.mMsgCenter.sendMessage(4, 4, 0, null);
    }

    /**
     * Returns null when Init could not obtain the property manager.
     */
    public String sysPrivateGetBootProp(String key) {
        if (this.mSysPrivateManager != null) {
            return this.mSysPrivateManager.getBootProp(key);
        }
        return null;
    }

    public String sysPrivateReadProp(String key) {
        if (this.mSysPrivateManager != null) {
            // The value 1000 is passed as the first argument to both readPropKey and writePropKey.
            return this.mSysPrivateManager.readPropKey(1000, key);
        }
        return null;
    }

    /**
     * Returns -1 without the property manager. Otherwise it returns whatever setBootProp returns.
     */
    public int sysPrivateSetBootProp(String key, String value) {
        if (this.mSysPrivateManager != null) {
            return this.mSysPrivateManager.setBootProp(key, value);
        }
        return -1;
    }

    /**
     * Without the property manager the write is silently skipped.
     */
    public void sysPrivateSetProp(String key, String value) {
        if (this.mSysPrivateManager != null) {
            this.mSysPrivateManager.writePropKey(1000, key, value);
        }
    }

    public void systemUpdatePkg(String path) {
        try {
            // RecoverySystem.installPackage reboots into recovery to install the package, so a
            // successful call does not return. An IOException is only printed, and the caller gets
            // no failure signal.
            RecoverySystem.installPackage(this.mContext, new File(path));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
