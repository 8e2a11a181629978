/*
 * Drives firmware over-the-air updates as a background Android service. It watches the network,
 * starts MQTT in normal mode or joins a configured Wi-Fi network in factory and debug modes,
 * checks for and downloads update packages, verifies their MD5, waits for an allowed device scene,
 * and then passes the package path to SystemMonitor.systemUpdatePkg. Most steps run as messages on
 * one HandlerThread: WorkHandler is a state machine whose cases queue one another, and
 * UpdateReqListener turns OtaUpgrader callbacks back into messages. Progress and results are
 * published over MQTT and saved through OtaCfgInfo, so after a restart MSG_MODE_NORMAL can compare
 * ROM versions and report the outcome. mUpdateOnRunning blocks new downloads and network checks
 * once a downloaded package has finished.
 */
package com.quarinor.speaker.otaservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;

import com.quarinor.speaker.otaservice.logger.Impl.LoggerFX;
import com.quarinor.speaker.otaservice.network.mqtt.MqttManager;
import com.quarinor.speaker.otaservice.upgrade.Interface.OtaUpgrader;
import com.quarinor.speaker.otaservice.upgrade.Interface.RequestListener;
import com.quarinor.speaker.otaservice.upgrade.OtaCfgInfo;
import com.quarinor.speaker.otaservice.upgrade.Request;
import com.quarinor.speaker.otaservice.upgrade.SysOTAGlobal;
import com.quarinor.speaker.otaservice.upgrade.UpdateType;
import com.quarinor.speaker.otaservice.upgrade.UpdateUtil;
import com.quarinor.speaker.otaservice.upgrade.UpgradeRequest;
import com.quarinor.speaker.otaservice.upgrade.UpgraderFactory;
import com.quarinor.speaker.otaservice.util.FileUtil;
import com.quarinor.speaker.otaservice.util.Otamd5check;
import com.quarinor.speaker.otaservice.util.SystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONObject;
import org.xutils.x;

public class SysOTAService extends Service {
    /**
     * Property key written in MSG_SYS_UPDATE: factory packages set it to "factory" through
     * sysPrivateSetProp, and silent packages set it to FX_OTA_MODE_VALUE_SILENT through
     * sysPrivateSetBootProp.
     */
    private static final String FX_KEY_OTA_MODE = "fxotamode";
    private static final String FX_OTA_MODE_VALUE_SILENT = "silent";
    /**
     * ifUpdate accepts only these two values of the echo_scene_for_interrupt setting. Any other
     * value makes MSG_SYS_CHECK_IF_CAN_UPDATE wait and poll again.
     */
    private static final int ECHO_SENCE_READY = 0;
    private static final int ECHO_SENCE_SLEEP = 5;
    private static final int DOWNLOAD_OK = 0x10000;
    private static final int DOWNLOAD_ERR = 0x10001;
    /**
     * Gates only the extra logging in onBind, onCreate and onDestroy; the LoggerFX calls elsewhere
     * run regardless.
     */
    private final boolean DEBUG = true;
    /**
     * Delay in milliseconds between network rechecks: 120000 ms, or two minutes. It is used both
     * after a disconnect and while the network stays down in MSG_NETWORK_CHECK.
     */
    private static final long MSG_CHECK_NETWORK_INTER_TIME = 120000;
    public static final String TAG = "SysOTAService";
    private static final long TIME_INTERVAL_MQTT = 10000;

    /**
     * Message codes handled by WorkHandler. The public ones can be queued from other classes
     * through sendMessage; SystemMonitor also receives mHandler in onCreate.
     */
    private static final int MSG_BOOTUP = 1000;
    private static final int MSG_LOADING_CFG = 1001;

    private static final int MSG_NEW_UPDATE_AVAILABLE = 1100;
    public static final int MSG_NEW_CHECK_UPDATE = 1101;

    private static final int MSG_UPDATE_INFO_CLEAN = 1200;
    private static final int MSG_UPDATE_CFG_FILE = 1201;
    private static final int MSG_UPDATE_INIT_UPGRADE_FLAG = 1202;

    public static final int MSG_NETWORK_CONNECTED = 1300;
    public static final int MSG_NETWORK_DISCONNECTED = 1301;
    public static final int MSG_NETWORK_CHECK = 1302;

    private static final int MSG_SYS_UPDATE = 1400;
    private static final int MSG_SYS_UPDATE_REBOOT = 1401;
    private static final int MSG_SYS_CHECK_IF_CAN_UPDATE = 1402;

    private static final int MSG_START_UPDATE_NOTICE = 1450;
    private static final int MSG_STOP_UPDATE_NOTICE = 1451;

    public static final int MSG_MQTT_OTHERS_PUBLISH_EVENT = 1504;
    private static final int MSG_MQTT_DETC_ONLINE = 1505;

    public static final int MSG_MODE_NORMAL = 1600;
    private static final int MSG_MODE_FACTORY = 1601;
    private static final int MSG_MODE_DEBUG = 1602;
    private static final int MSG_MODE_DEBUG1 = 1603;
    private static final int MSG_MODE_CHANGED = 1604;
    private Context mContext = null;

    /**
     * Each WorkHandler case runs one at a time on this thread's looper. Message handlers therefore
     * share mCfgInfo and mIsNetconnected without locking among themselves.
     */
    private HandlerThread mWorkThread = null;
    private Handler mHandler = null;
    private SystemMonitor mSystemMonitor = null;
    private OtaUpgrader mUpgrader = null;
    private UpdateReqListener mUpdateListener = null;
    /**
     * Null until MSG_LOADING_CFG runs on the work thread. MSG_NETWORK_CONNECTED reloads it from
     * OtaCfgInfo.get() each time the network comes up.
     */
    private OtaCfgInfo mCfgInfo = null;
    /**
     * Volatile, so a write made in a listener callback is seen by the work thread. It is set true
     * when a normal, factory-bin or debug download completes. It is cleared only when that
     * download's MD5 check fails, so after a successful check it stays true for the life of this
     * instance. While true, MSG_NEW_UPDATE_AVAILABLE and MSG_NETWORK_CHECK do nothing.
     */
    private volatile boolean mUpdateOnRunning = false;

    private MqttManager mqttManager;
    /**
     * Edge flag that makes repeated MSG_NETWORK_CONNECTED or MSG_NETWORK_DISCONNECTED messages act
     * only once per real change of state.
     */
    private boolean mIsNetconnected = false;

    /**
     * 读取系统设置中的 echo_scene_for_interrupt 场景值，默认 0
     */
    private int getEchoScene(){
        // If the global setting is absent, the default is 0, which equals ECHO_SENCE_READY, so a
        // device without the setting is always treated as ready to install.
        int echo_scene_for_interrupt = Settings.Global.getInt(
                mContext.getContentResolver(), "echo_scene_for_interrupt", 0);
        LoggerFX.v(TAG, "getEchoScene, echo_scene_for_interrup = " + echo_scene_for_interrupt);
        return echo_scene_for_interrupt;
    }

    /**
     * 读取信息文件，返回其最后一行作为md5，读取失败时返回已读到的内容
     */
    private String getMd5(String path) {
        // Starts empty, so an empty or unopenable file yields "". The factory "info" stage treats
        // "" as a failure and downloads the info file again.
        String md5 = "";
        BufferedReader br = null;

        try {
            File file = new File(path);
            br = new BufferedReader(new FileReader(file));
            String line = null ;

            // Each line overwrites md5, so only the last line read survives. For "abc\n" the
            // result is "abc", but for "abc\n\n" readLine returns "abc" and then "", so the result
            // is empty.
            while( (line = br.readLine()) != null) {
                md5 = line;
            }
        } catch(Exception e) {
            LoggerFX.e(TAG, "get md5 from file error");
        } finally {
            // The reader is closed in finally so the file handle is released on both paths; an
            // error while closing is swallowed.
            if(br != null) {
                try {
                    br.close();
                } catch(IOException e) {
                }
            }
        }

        return md5;
    }

    /**
     * 设备处于空闲(ECHO_SENCE_READY)或休眠(ECHO_SENCE_SLEEP)场景时返回true，可以升级
     */
    private boolean ifUpdate() {
        int ret = getEchoScene();
        boolean isUpdate = false;
        // Example: scene 0 or 5 returns true; scene 2 returns false, and the caller re-queues its
        // check 3000 ms later.
        if (ret == ECHO_SENCE_READY || ret == ECHO_SENCE_SLEEP) {
            isUpdate = true;
        }
        return isUpdate;
    }

    /**
     * Reads the volatile flag, so the value is current even when the caller is not on the work
     * thread.
     */
    public boolean isUpdating(){
        return this.mUpdateOnRunning;
    }

    /**
     * 未发现待升级固件时，延时发起一次检查更新请求
     */
    public void notifyCheckUpdate(){
        // Reads mCfgInfo directly, so it relies on MSG_LOADING_CFG having already run on the work
        // thread.
        LoggerFX.d(TAG,"notifyCheckUpdate ota_init_upgrade, the flag is "+mCfgInfo.getOta_init_upgrade_flag());
        // A check is scheduled only while the saved init flag still says NEED_CHECK. When the
        // message runs, the MSG_NEW_CHECK_UPDATE case first removes every other queued check, so
        // repeated calls collapse into one request.
        if(mCfgInfo.getOta_init_upgrade_flag() == OtaCfgInfo.OTA_INIT_UPGRADE_NEED_CHECK) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NEW_CHECK_UPDATE,
                    Request.obtainRequest(Request.ReqType.REQ_UPDATE_CHECK, mCfgInfo.getCheckUpdateURL(), null)),
                    mCfgInfo.getCheckInterTime0());
        }
    }

    /**
     * 通知有新的升级信息，交给工作线程处理
     */
    public void notifyUpdate(Request request){
        // Only hands the request to the work thread. There it is dropped if mUpdateOnRunning is
        // set; it is also version-checked when its type is REQ_UPDATE_NORMAL.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_NEW_UPDATE_AVAILABLE, request));
    }

    public SysOTAService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        if (DEBUG) {
            LoggerFX.d(TAG, "onBind:" + intent);
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is kept rather than the service, and all later components are
        // built from it.
        mContext = getApplicationContext();
        File fdir = this.mContext.getFilesDir();
        File ldir = this.mContext.getExternalFilesDir("logs");
        String filePath;
        String logPath;

        // If a canonical path fails, or getExternalFilesDir returns null and the call throws, both
        // paths fall back to the fixed defaults below.
        try {
            filePath = fdir.getCanonicalPath();
            logPath = ldir.getCanonicalPath();
        } catch(Exception e) {
            logPath = "/sdcard";
            filePath = "/data/data/com.quarinor.speaker.otaservice/files";
        }

        // These globals are set before LoggerFX.init and before any upgrader or manager is
        // created, so code that reads them sees the chosen directories.
        SysOTAGlobal.OTA_CFG_FILE_LOCAL = filePath + "/otaprop.txt";
        SysOTAGlobal.OTA_LOG_FILE_PATH = logPath + "/log/";
        LoggerFX.init(TAG, logPath);


        if (DEBUG) {
            LoggerFX.v(TAG, "=========================================================================================================================================================");
            LoggerFX.v(TAG, "SysOTAService created!");
        }
        // Initialises the xUtils library with the application before UpgraderFactory and
        // MqttManager are created.
        x.Ext.init(this.getApplication());

        // The thread must be started before getLooper is called; getLooper blocks until the looper
        // exists.
        mWorkThread = new HandlerThread("OTAService");
        mWorkThread.start();
        mHandler = new WorkHandler(mWorkThread.getLooper());

        // SystemMonitor receives mHandler, and MqttManager receives the monitor, so both are
        // created after the work thread is running.
        mUpgrader = UpgraderFactory.getUpgrader(mContext, 0);
        mSystemMonitor = new SystemMonitor(mContext, mHandler);
        mqttManager = MqttManager.getInstance(this, mSystemMonitor);
        mUpdateListener = new UpdateReqListener();
        // MSG_BOOTUP is the first message on the new thread. Config loading, SystemMonitor.Init
        // and the first network check all happen there, not in onCreate.
        mHandler.sendEmptyMessage(MSG_BOOTUP);
        mIsNetconnected = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DEBUG) {
            LoggerFX.d(TAG, "onDestroy");
        }

        // Tear-down order: stop and release the upgrader, drop MQTT subscriptions before shutting
        // MQTT down, and tell others the server stopped before SystemMonitor is un-initialised.
        mUpgrader.stopAll();
        mUpgrader.recycle();
        mUpgrader = null;
        mqttManager.unSubscribeAll();
        mqttManager.unInit();
        mSystemMonitor.noticyOthers(SystemMonitor.NOTICY_SERVER_EVENT, SystemMonitor.NOTICY_EVENT_SERVER_STOPPED, null);
        mSystemMonitor.UnInit();
        mSystemMonitor = null;

        // Quitting the looper ends the work thread. Messages still queued, including delayed 120 s
        // rechecks and 4 s retries, are then never handled.
        mHandler.getLooper().quit();
        mIsNetconnected = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LoggerFX.d(TAG, "onStartCommand! intent:" + intent + ",flag:" + flags + ",startId:" + startId);
        // The intent can be null when the system restarts the service, so it is checked before
        // reading the action.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("ota.http_checkup_request")) {
            // Uses OtaCfgInfo.get() directly rather than mCfgInfo, so the URL is available even if
            // MSG_LOADING_CFG has not yet run.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_NEW_CHECK_UPDATE,
                    Request.obtainRequest(Request.ReqType.REQ_UPDATE_CHECK, OtaCfgInfo.get().getCheckUpdateURL(), null)));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public void sendMessage(int msgRef, long timeInterval) {
        // A zero interval queues the message at once. Handler treats a negative delay as zero, so
        // any value at or below zero behaves the same.
        if (timeInterval == 0) {
            mHandler.sendEmptyMessage(msgRef);
        } else {
            mHandler.sendEmptyMessageDelayed(msgRef, timeInterval);
        }
    }

    //工作线程的消息处理：升级状态、文件操作、网络和模式切换
    class WorkHandler extends Handler {
        /**
         * Bound to the HandlerThread's looper, so every case below runs on the "OTAService" thread
         * and never on the main thread.
         */
        public WorkHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BOOTUP: {
                    LoggerFX.d(TAG, "MSG_BOOTUP");
                    // Replaces the upgrader created in onCreate with another one from the factory
                    // using the same arguments.
                    mUpgrader = UpgraderFactory.getUpgrader(mContext, 0);
                    mSystemMonitor.Init();
                    // MSG_LOADING_CFG is queued before MSG_NETWORK_CHECK. mCfgInfo is therefore
                    // loaded by the time the network check reads it, even though the obj attached
                    // below may still be null.
                    mHandler.sendEmptyMessage(MSG_LOADING_CFG);
                    //开机后先检测网络
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_NETWORK_CHECK, mCfgInfo));
                    break;
                }
                case MSG_LOADING_CFG:
                    mCfgInfo = OtaCfgInfo.get();
                    LoggerFX.d(TAG, "MSG_LOADING_CFG:" + mCfgInfo);
                    // In factory or debug mode, the configured factory Wi-Fi is joined straight
                    // after loading, before the first network check runs.
                    if(mCfgInfo.getOta_byRouter() == OtaCfgInfo.OTA_UPDATE_MODE_FACTORY || mCfgInfo.getOta_byRouter() == OtaCfgInfo.OTA_UPDATE_MODE_DEBUG) {
                        mSystemMonitor.cntFactoryWifi();
                    }
                    break;

                case MSG_NEW_UPDATE_AVAILABLE: {
                    Request req = (Request) msg.obj;
                    LoggerFX.d(TAG, "MSG_NEW_UPDATE_AVAILABLE:" + req.toSimpleString());

                    // While a verified package is being installed, any new request is logged and
                    // dropped rather than queued.
                    if(mUpdateOnRunning){
                        LoggerFX.e(TAG, "now there is a running update, ignore");
                        break;
                    }

                    // Only REQ_UPDATE_NORMAL requests get the version check. The UpgradeRequest is
                    // either the request itself or its reqinfo.
                    if(req.getReqType() == Request.ReqType.REQ_UPDATE_NORMAL) {
                        UpgradeRequest ureq;
                        if (req instanceof UpgradeRequest) {
                            ureq = (UpgradeRequest) req;
                        } else {
                            ureq = (UpgradeRequest) req.getReqinfo();
                        }

                        //检查版本号是否正常
                        if (!SystemUtil.isVersionNew(ureq.getFwVer(), SystemUtil.getRomVersion())) {
                            LoggerFX.e(TAG, "request ver error: new=" + ureq.getFwVer()+",cur="+SystemUtil.getRomVersion());
                            JSONObject json = UpdateUtil.getPublishJson(UpdateUtil.INSTALL_SUCCES, 100, ureq);
                            mqttManager.publishUpgraded(json, SystemUtil.getDeviceId(), MqttManager.MQTT_QOS2);
                        } else {
                            // When free space is short, the download folder is cleaned except for
                            // CLEANUP_IGNORE_LIST. The request is then posted whether or not
                            // enough space was freed.
                            if(!SystemUtil.isSpaceEnoughForUpdate(req.getBinPath(), req.getFileSize())){
                                FileUtil.folderCleanUp(req.getBinPath(), SysOTAGlobal.CLEANUP_IGNORE_LIST);
                            }
                            mUpgrader.postReqeust(req, mUpdateListener);
                        }
                    }else{
                        // Factory, debug and other request types skip the version check but still
                        // get the same space cleanup before posting.
                        if(!SystemUtil.isSpaceEnoughForUpdate(req.getBinPath(), req.getFileSize())){
                            FileUtil.folderCleanUp(req.getBinPath(), SysOTAGlobal.CLEANUP_IGNORE_LIST);
                        }
                        mUpgrader.postReqeust(req, mUpdateListener);
                    }
                    break;
                }

                case MSG_NEW_CHECK_UPDATE: {
                    // Any other queued check, delayed or not, is removed first. Only the check
                    // being handled now can run, and later duplicates are discarded.
                    mHandler.removeMessages(MSG_NEW_CHECK_UPDATE);
                    Request req = (Request) msg.obj;
                    LoggerFX.d(TAG, "MSG_NEW_CHECK_UPDATE:" + req.toSimpleString());
                    int netstate = mSystemMonitor.getNetworkState();
                    // Both the network and MQTT must be up. Otherwise the check is only logged and
                    // not rescheduled here.
                    if (netstate == SystemMonitor.STATE_CONNECTED && mqttManager.isConnected()) {
                        //网络正常且mqtt已连接时才发起检查更新请求
                        mUpgrader.postReqeust(req, mUpdateListener);
                    } else {
                        LoggerFX.e(TAG, "MSG_NEW_CHECK_UPDATE ignore: network:" + netstate + ",mqttstate:" + mqttManager.isConnected());
                    }
                    break;
                }
                case MSG_UPDATE_INFO_CLEAN: {
                    String ref = (String) msg.obj;
                    LoggerFX.d(TAG, "MSG_UPDATEINFO_CLEANUP:" + ref);
                    // A null path skips the single-file delete; the mode-based cleanup below still
                    // runs.
                    if (ref != null) {
                        FileUtil.deleteFile(ref);
                    }

                    // In normal mode, debug and factory leftovers and their .tmp files are
                    // removed. In the other modes, the normal package and its .tmp are removed
                    // instead. Any error is logged and the rest is skipped.
                    if (mCfgInfo.getOta_byRouter() == OtaCfgInfo.OTA_UPDATE_MODE_NORMAL) {
                        try {
                            new File(mCfgInfo.getDebugBinFile()).delete();
                            new File(mCfgInfo.getFactoryBinFile()).delete();
                            new File(mCfgInfo.getFactoryInfoFile()).delete();
                            new File("/sdcard/update_test.zip.tmp").delete();
                            new File("/sdcard/update_debug.zip.tmp").delete();
                            new File("/sdcard/update_factory.zip.tmp").delete();
                        } catch (Exception e) {
                            LoggerFX.e(TAG, "MSG_UPDATEINFO_CLEANUP:e=" + e.toString());
                        }
                    } else {
                        try {
                            new File(mCfgInfo.getNormalUpdateFile()).delete();
                            new File("/sdcard/update_normal.zip.tmp").delete();
                        } catch (Exception e) {
                            LoggerFX.e(TAG, "MSG_UPDATEINFO_CLEANUP:e=" + e.toString());
                        }
                    }

                    break;
                }
                case MSG_UPDATE_CFG_FILE: {
                    // arg1 carries a Request.STATE_* value, and updateCfg persists it together
                    // with the request's details.
                    UpgradeRequest req = (UpgradeRequest) msg.obj;
                    LoggerFX.d(TAG, "MSG_UPDARE_CFG_FILE:" + req + ",state=" + msg.arg1);
                    mCfgInfo.updateCfg(req, msg.arg1);
                    break;
                }
                case MSG_UPDATE_INIT_UPGRADE_FLAG: {
                    int flag = msg.arg1;
                    LoggerFX.d(TAG, "MSG_UPDATE_INIT_UPGRADE_FLAG flag : " + flag);
                    mCfgInfo.updateOtaInitUpgradeFlag(flag);
                    break;
                }
                case MSG_NETWORK_CONNECTED: {
                    // A second connected message while already connected is ignored, so MQTT is
                    // not started twice.
                    if (mIsNetconnected) {
                        LoggerFX.d(TAG, "MSG_NETWORK_CONNECTED: network already connected\n");
                        break;
                    }
                    LoggerFX.d(TAG, "MSG_NETWORK_CONNECTED");
                    mIsNetconnected = true;
                    //网络已连接，移除网络检测消息
                    mHandler.removeMessages(MSG_NETWORK_CHECK);
                    // The config is reloaded so the current mode decides what happens next. Normal
                    // mode only starts MQTT; factory, debug and debug1 each queue their own mode
                    // message; any other mode is only logged.
                    mCfgInfo = OtaCfgInfo.get();

                    //根据不同模式检测更新
                    //0,表示是normal mode
                    if (mCfgInfo.getOta_byRouter() == OtaCfgInfo.OTA_UPDATE_MODE_NORMAL) {
                        //开启mqtt
                        mqttManager.startMqtt();
                        //1,工厂模式
                    } else if (mCfgInfo.getOta_byRouter() == OtaCfgInfo.OTA_UPDATE_MODE_FACTORY) {
                        // Factory, debug and debug1 are sent as separate messages, so their setup
                        // runs after this case returns.
                        mHandler.sendEmptyMessage(MSG_MODE_FACTORY);
                        //2,调试模式
                    } else if (mCfgInfo.getOta_byRouter() == OtaCfgInfo.OTA_UPDATE_MODE_DEBUG) {
                        mHandler.sendEmptyMessage(MSG_MODE_DEBUG);
                        //3,调试模式1
                    } else if (mCfgInfo.getOta_byRouter() == OtaCfgInfo.OTA_UPDATE_MODE_DEBUG1) {
                        mHandler.sendEmptyMessage(MSG_MODE_DEBUG1);
                    } else {
                        LoggerFX.d(TAG, "MSG_NETWORK_CONNECTED:mode not supported");
                    }
                    break;
                }
                case MSG_NETWORK_DISCONNECTED: {
                    // Only the first disconnect after a connect does anything.
                    if (!mIsNetconnected) {
                        LoggerFX.d(TAG, "MSG_NETWORK_DISCONNECTED: network already disconnected\n");
                        break;
                    }
                    LoggerFX.d(TAG, "MSG_NETWORK_DISCONNECTED");
                    // Pending checks are removed so that only the 120 s recheck queued at the end
                    // of this case remains.
                    mHandler.removeMessages(MSG_NETWORK_CHECK);
                    // boot_publish 0 stops all requests and MQTT; 1, 2 and 3 cancel update
                    // requests but keep MQTT; any other value is only logged. In every case a
                    // network check is queued 120 s later.
                    mIsNetconnected = false;

                    //根据boot_publish决定断网后的处理
                    if (mCfgInfo.getBoot_publish() == 0) {
                        //停止所有请求并断开mqtt
                        mUpgrader.stopAll();
                        mqttManager.stopMqtt();
                    } else if (mCfgInfo.getBoot_publish() == 1) {
                        //取消所有的更新请求，之后重新检测网络
                        mUpgrader.cancelAllReqeust();
                    } else if (mCfgInfo.getBoot_publish() == 3) {
                        //取消所有的更新请求，之后重新检测网络
                        mUpgrader.cancelAllReqeust();
                    } else if (mCfgInfo.getBoot_publish() == 2) {
                        //取消所有的更新请求，之后重新检测网络
                        mUpgrader.cancelAllReqeust();
                    } else {
                        LoggerFX.d(TAG, "MSG_NETWORK_DISCONNECTED:mode not supported");
                    }

                    //注册延时120s之后的检测
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NETWORK_CHECK, mCfgInfo), MSG_CHECK_NETWORK_INTER_TIME);
                    break;
                }
                case MSG_NETWORK_CHECK: {
                    // Removing pending checks keeps at most one recheck in the queue at any time.
                    mHandler.removeMessages(MSG_NETWORK_CHECK);
                    LoggerFX.d(TAG, "MSG_NETWORK_CHECK");

                    // During an install, the check returns without queuing another, so network
                    // polling stops.
                    if(mUpdateOnRunning){
                        LoggerFX.e(TAG, "now there is a running update, ignore");
                        break;
                    }

                    int netstate = mSystemMonitor.getNetworkState();
                    // Connected hands off to MSG_NETWORK_CONNECTED. Otherwise factory and debug
                    // modes rejoin the factory Wi-Fi, debug1 joins its configured ssid and
                    // password, and the check repeats after 120 s.
                    if (netstate == SystemMonitor.STATE_CONNECTED) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_NETWORK_CONNECTED, mCfgInfo));
                    } else {
                        //网络未连接，按模式连接工厂或调试wifi，稍后再检测
                        if(mCfgInfo.getOta_byRouter() == OtaCfgInfo.OTA_UPDATE_MODE_FACTORY ||mCfgInfo.getOta_byRouter() == OtaCfgInfo.OTA_UPDATE_MODE_DEBUG ) {
                            mSystemMonitor.cntFactoryWifi();
                        }
                        if(mCfgInfo.getOta_byRouter() == OtaCfgInfo.OTA_UPDATE_MODE_DEBUG1) {
                            // Debug1 passes its own credentials from the config, whereas factory
                            // and debug call the no-argument form.
                            mSystemMonitor.cntFactoryWifi(mCfgInfo.getDebug1_ssid(),mCfgInfo.getDebug1_psw());
                        }
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NETWORK_CHECK, mCfgInfo), MSG_CHECK_NETWORK_INTER_TIME);
                    }
                    break;
                }
                case MSG_SYS_CHECK_IF_CAN_UPDATE:{
                    // Polls every 3000 ms until ifUpdate accepts the current scene; there is no
                    // retry limit. HTTP-normal and silent packages reach install only through this
                    // case.
                    UpgradeRequest req = (UpgradeRequest) msg.obj;

                    if(ifUpdate()){
                        JSONObject json = UpdateUtil.getPublishJson(UpdateUtil.INSTALL_START, 100, req);
                        mqttManager.publishUpgraded(json, SystemUtil.getDeviceId(), MqttManager.MQTT_QOS0);
                        // The UPDATING state is queued before MSG_SYS_UPDATE, so it is saved
                        // before the install sequence starts.
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CFG_FILE, Request.STATE_UPDATING, 0, req));
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_SYS_UPDATE, req));
                    }else{
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SYS_CHECK_IF_CAN_UPDATE, req), 3000);
                    }

                    break;
                }

                case MSG_SYS_UPDATE: {
                    UpgradeRequest req = (UpgradeRequest) msg.obj;
                    LoggerFX.d(TAG, "MSG_SYS_UPDATE:" + req.toSimpleString());
                    // These system properties are set before the notice and reboot steps, so they
                    // are already in place when the package is handed over.
                    if (req.getUpgradeType() == UpdateType.UPDATE_TYPE_FACTORY) {
                        mSystemMonitor.sysPrivateSetProp(FX_KEY_OTA_MODE, "factory");
                    }

                    if (req.getUpgradeType() == UpdateType.UPDATE_TYPE_SILENT) {
                        int ret = mSystemMonitor.sysPrivateSetBootProp(FX_KEY_OTA_MODE, FX_OTA_MODE_VALUE_SILENT);
                        LoggerFX.d(TAG, "setBootProp "+FX_KEY_OTA_MODE+" "+FX_OTA_MODE_VALUE_SILENT+" return : " + ret);
                    }

                    //start update notice process
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_START_UPDATE_NOTICE, req));

                    break;
                }
                case MSG_START_UPDATE_NOTICE:{
                    UpgradeRequest req = (UpgradeRequest) msg.obj;
                    LoggerFX.d(TAG, "MSG_PLAY_UPDATE_NOTICE:" + req.toSimpleString());


                    //静默升级，不播放语音提示
                    if(req.getUpgradeType() != UpdateType.UPDATE_TYPE_SILENT) {
                        // Silent upgrades play no start notice; every other type does.
                        mSystemMonitor.playUpdateNotice(SystemMonitor.NOTICE_UPDATE_START);
                    }

                    if (req.getUpgradeType() == UpdateType.UPDATE_TYPE_HTPP_NORMAL) {
                        // For HTTP-normal packages, the init-upgrade flag is marked END. The
                        // message is queued immediately, so it is handled before the reboot step
                        // queued 2000 ms later.
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_INIT_UPGRADE_FLAG, OtaCfgInfo.OTA_INIT_UPGRADE_END, 0));
                    }

                    // Lights are switched off and MQTT is stopped before the install. No MQTT
                    // publish happens after this point in the sequence.
                    mSystemMonitor.closeAllLights();
                    mqttManager.stopMqtt();

                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SYS_UPDATE_REBOOT, req), 2000);
                    break;
                }
                case MSG_SYS_UPDATE_REBOOT: {
                    UpgradeRequest req = (UpgradeRequest) msg.obj;
                    LoggerFX.d(TAG, "MSG_UPDATE_REBOOT:" + req);
                    // The verified package path is the only input passed on; the request's other
                    // fields are not used here.
                    mSystemMonitor.systemUpdatePkg(req.getBinPath());
                    break;
                }

                case MSG_MQTT_OTHERS_PUBLISH_EVENT: {
                    String cmd = (String) msg.obj;
                    LoggerFX.d(TAG, "MSG_MQTT_OTHERS_PUBLISH_EVENT:" + cmd);
                    String topic;
                    String body;
                    // qos defaults to QoS 2 when the JSON has no "qos" key. Example:
                    // {"topic":"a","body":"b"} publishes "b" to "a" with QoS 2.
                    int qos = MqttManager.MQTT_QOS2;
                    try {
                        JSONObject json = new JSONObject(cmd);
                        topic = json.getString("topic");
                        body = json.getString("body");
                        if (json.has("qos")) {
                            qos = json.getInt("qos");
                        }
                    } catch (Exception e) {
                        // A command that is not JSON, or that lacks "topic" or "body", is logged
                        // and dropped without publishing.
                        e.printStackTrace();
                        Log.e(TAG, "MSG_MQTT_OTHERS_PUBLISH_EVENT format error:" + cmd);
                        break;
                    }

                    mqttManager.publish(topic, body, qos);
                    break;
                }
                case MSG_MODE_NORMAL: {
                    LoggerFX.d(TAG, "MSG_MODE_NORMAL");

                    String fw_url = mCfgInfo.getFw_url();
                    String cur_ver = mCfgInfo.getCur_fw_ver();
                    // When no current version is saved, it is derived from the firmware URL.
                    if (cur_ver.equals("")) {
                        cur_ver = mCfgInfo.getVerFromUrl(fw_url);
                    }

                    UpdateType updateType = mCfgInfo.getFw_update_mode();
                    // A request is rebuilt from the saved config, so an update interrupted by a
                    // restart can be reported or resumed.
                    UpgradeRequest req = new UpgradeRequest(updateType, fw_url);
                    req.setFwVer(cur_ver);
                    //按升级类型选择升级包的保存路径
                    if (updateType == UpdateType.UPDATE_TYPE_HTPP_NORMAL
                            || updateType == UpdateType.UPDATE_TYPE_MQTT_NORMAL
                            || updateType == UpdateType.UPDATE_TYPE_PART_COMPULSORY
                            || updateType == UpdateType.UPDATE_TYPE_FULL_COMPULSORY
                            || updateType == UpdateType.UPDATE_TYPE_SILENT) {
                        // The save path depends on the update type. All normal-family types share
                        // the normal package file, debug and debug1 share the debug file, and
                        // factory uses the info file.
                        req.setBinPath(mCfgInfo.getNormalUpdateFile());
                    } else if (updateType == UpdateType.UPDATE_TYPE_DEBUG || updateType == UpdateType.UPDATE_TYPE_DEBUG1) {
                        req.setBinPath(mCfgInfo.getDebugBinFile());
                    } else if (updateType == UpdateType.UPDATE_TYPE_FACTORY) {
                        req.setBinPath(mCfgInfo.getFactoryInfoFile());
                    } else {
                        // An unrecognised type gets an empty bin path.
                        req.setBinPath("");
                    }
                    req.setFileMd5(mCfgInfo.getFw_bin_md5());
                    try {
                        // A size that is not a valid integer, such as "" or "12a", becomes 0,
                        // while "1048576" becomes 1048576.
                        req.setFileSize(Integer.valueOf(mCfgInfo.getFw_bin_size()));
                    } catch (Exception e) {
                        req.setFileSize(0);
                    }

                    // boot_publish 1 means the last run had started installing. The ROM version
                    // now running is compared with the version saved before the install.
                    if (mCfgInfo.getBoot_publish() == 1) { //当前正在更新
                        if (mCfgInfo.getPre_fw_ver() != null) {
                            String cur_fw_ver = SystemUtil.getRomVersion();
                            String pre_fw_ver = mCfgInfo.getPre_fw_ver();
                            // A different ROM version is reported as success with QoS 2. The state
                            // is saved, the package is deleted, a notice plays unless the update
                            // was silent, and the data model gets the new version.
                            if (!cur_fw_ver.equals(pre_fw_ver)) {
                                // update succeeded: the ROM version changed
                                JSONObject json = UpdateUtil.getPublishJson(UpdateUtil.INSTALL_SUCCES, 100, req);
                                mqttManager.publishUpgraded(json, SystemUtil.getDeviceId(), MqttManager.MQTT_QOS2);
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CFG_FILE, Request.STATE_UPDATE_SUCCESS, 0, req));
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_INFO_CLEAN, OtaCfgInfo.get().getNormalUpdateFile()));

                                if(updateType != UpdateType.UPDATE_TYPE_SILENT) {
                                    mSystemMonitor.playUpdateNotice(SystemMonitor.NOTICE_UPDATE_SUCCESS);
                                }

                                mSystemMonitor.noticeDataModel(cur_fw_ver);
                            } else if (cur_fw_ver.equals(pre_fw_ver)) {
                                // update failed: the ROM version is unchanged
                                JSONObject json = UpdateUtil.getPublishJson(UpdateUtil.INSTALL_FAILED, 100, req);
                                mqttManager.publishUpgraded(json, SystemUtil.getDeviceId(), MqttManager.MQTT_QOS2);
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_INFO_CLEAN, OtaCfgInfo.get().getNormalUpdateFile()));
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CFG_FILE, Request.STATE_UPDATE_FAILED, 0, req));
                            }
                        } else { //没有找到更新前的版本信息
                            // With no saved previous version, the outcome cannot be judged, so it
                            // is recorded as a failure and nothing is published.
                            LoggerFX.e(TAG, "in updating，but no any cfg info found");
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CFG_FILE, Request.STATE_UPDATE_FAILED, 0, req));
                        }
                    } else if (mCfgInfo.getMqtt_trigger() == 0) {
                        //上一次固件检查更新没完成
                        LoggerFX.e(TAG, "uncompleted upgrade,continue!，Req=" + req.toSimpleString());
                        if (fw_url != null && !fw_url.equals("")) {
                            if (updateType == UpdateType.UPDATE_TYPE_DEBUG) {
                                req.setBinPath(mCfgInfo.getDebugBinFile());
                            } else if (updateType == UpdateType.UPDATE_TYPE_FACTORY) {
                                req.setBinPath(mCfgInfo.getFactoryInfoFile());
                                // A resumed factory update restarts from the info file and its
                                // URL, not the bin file.
                                req.setFwUrl(mCfgInfo.getFactoryInfoUrl());
                            } else if (updateType == UpdateType.UPDATE_TYPE_FULL_COMPULSORY
                                    || updateType == UpdateType.UPDATE_TYPE_PART_COMPULSORY
                                    || updateType == UpdateType.UPDATE_TYPE_MQTT_NORMAL) {
                                req.setBinPath(mCfgInfo.getNormalUpdateFile());
                            } else if (updateType == UpdateType.UPDATE_TYPE_SILENT || updateType == UpdateType.UPDATE_TYPE_HTPP_NORMAL) {
                                req.setBinPath(mCfgInfo.getNormalUpdateFile());
                            }
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_NEW_UPDATE_AVAILABLE, req));
                        }
                    }

                    //检查更新已发现待升级固件
                    if (mCfgInfo.getOta_init_upgrade_flag() == OtaCfgInfo.OTA_INIT_UPGRADE_NEED_UPDATE) {
                        // The last check found a package but it had not been finished, so it is
                        // posted again. MSG_NEW_UPDATE_AVAILABLE still applies its running and
                        // version guards.
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_NEW_UPDATE_AVAILABLE, req));
                    }
                    //断点续传
                    mUpgrader.restartAll();

                    // When the saved flag still needs a check, one is scheduled after
                    // getCheckInterTime0, in the same way as notifyCheckUpdate.
                    if (mCfgInfo.getOta_init_upgrade_flag() == OtaCfgInfo.OTA_INIT_UPGRADE_NEED_CHECK) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NEW_CHECK_UPDATE,
                                Request.obtainRequest(Request.ReqType.REQ_UPDATE_CHECK, mCfgInfo.getCheckUpdateURL(), null)),
                                mCfgInfo.getCheckInterTime0());
                    }
                    break;
                }
                case MSG_MODE_FACTORY: {
                    LoggerFX.d(TAG, "MSG_MODE_FACTORY");

                    // Stored requests are restarted before the factory info request is posted.
                    mUpgrader.restartAll();

                    // Stage one of a factory update downloads the info file, tagged with priv
                    // "info". onReqComplete reads the bin MD5 from that file's last line and
                    // switches the same request to the bin file.
                    UpgradeRequest req = new UpgradeRequest(UpdateType.UPDATE_TYPE_FACTORY, mCfgInfo.getFactoryInfoUrl());
                    req.setBinPath(mCfgInfo.getFactoryInfoFile());
                    req.setFileSize(0);
                    req.setFwVer("");
                    req.setPriv("info");
                    //先下载信息文件，结果回调到mUpdateListener中
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_NEW_UPDATE_AVAILABLE, req));
                    break;
                }
                case MSG_MODE_DEBUG: {
                    LoggerFX.d(TAG, "MSG_MODE_DEBUG");

                    String fw_url = mCfgInfo.getDebug_fw_url();
                    String fw_md5 = mCfgInfo.getDebug_fw_md5();
                    // A debug update takes its URL and MD5 from the config and downloads straight
                    // to the debug file in one stage. Size 0 and an empty version are passed
                    // through unchanged.
                    UpgradeRequest req = new UpgradeRequest(UpdateType.UPDATE_TYPE_DEBUG, fw_url);
                    req.setBinPath(mCfgInfo.getDebugBinFile());
                    req.setFileMd5(fw_md5);
                    req.setFileSize(0);
                    req.setFwVer("");

                    mHandler.sendMessage(mHandler.obtainMessage(MSG_NEW_UPDATE_AVAILABLE, req));
                    break;
                }
                case MSG_MODE_DEBUG1: {
                    LoggerFX.d(TAG, "MSG_MODE_DEBUG1");

                    String fw_url = mCfgInfo.getDebug1_fw_url();
                    String fw_md5 = mCfgInfo.getDebug1_fw_md5();
                    // Debug1 works like debug but uses the debug1 URL and MD5, while writing to
                    // the same debug bin file.
                    UpgradeRequest req = new UpgradeRequest(UpdateType.UPDATE_TYPE_DEBUG1, fw_url);
                    req.setBinPath(mCfgInfo.getDebugBinFile());
                    req.setFileMd5(fw_md5);
                    req.setFileSize(0);
                    req.setFwVer("");

                    mHandler.sendMessage(mHandler.obtainMessage(MSG_NEW_UPDATE_AVAILABLE, req));
                    break;
                }
                case MSG_MODE_CHANGED:
                    // Only logs; the mode change has no further effect in this handler.
                    LoggerFX.d(TAG, "MSG_MODE_CHANGE");
                    break;
                default:
                    // Handler's default handleMessage does nothing, so unknown codes are silently
                    // ignored.
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Receives OtaUpgrader callbacks and turns results into MQTT publishes and WorkHandler
     * messages. Persistent state is therefore updated on the work thread.
     */
    class UpdateReqListener implements RequestListener {
        @Override
        public void onReqProgress(Request req, int percent) {
            //callback from "mUpdateListener"
            LoggerFX.d(TAG, "onReqProgress:" + percent + ",request=" + req.toSimpleString());

            // The progress is stored on the request, so a later failure report publishes the last
            // percentage reached rather than 0.
            UpgradeRequest ureq;
            if (req instanceof UpgradeRequest) {
                ureq = (UpgradeRequest) req;
            } else {
                ureq = (UpgradeRequest) req.getReqinfo();
            }
            ureq.setProgress(percent);

            // Only normal-family types report download progress to the server, with QoS 0; factory
            // and debug downloads are silent.
            if (ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_MQTT_NORMAL
                    || ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_PART_COMPULSORY
                    || ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_FULL_COMPULSORY
                    || ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_SILENT
                    || ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_HTPP_NORMAL) {
                JSONObject json = UpdateUtil.getPublishJson(UpdateUtil.DOWNLOADING, percent, ureq);
                mqttManager.publishUpgraded(json, SystemUtil.getDeviceId(), MqttManager.MQTT_QOS0);
            }
        }

        @Override
        public void onReqEvent(int event, int arg1, int arg2, Object obj) {
            //callback from "mUpdateListener"
            switch (event) {
                //出错事件，只记录日志
                case Request.STATE_IDLE:
                // All of these states are only logged at error level; just STATE_STARTED triggers
                // further action.
                case Request.STATE_DOWNLOAD:
                case Request.STATE_CHECKING:
                case Request.STATE_CACHED:
                case Request.STATE_DOWNLOAD_SUCCESS:
                case Request.STATE_DOWNLOAD_FAILED:
                case Request.STATE_FAILED:
                case Request.STATE_ABORTED:
                case Request.STATE_CANCELED:
                case Request.STATE_STOPPED:
                case Request.STATE_POSTED:
                    LoggerFX.e(TAG, "event:" + event + "," + arg1 + "," + arg2 + "," + ((Request) obj).toSimpleString());
                    break;
                case Request.STATE_STARTED: {
                    Request req = (Request) obj;
                    LoggerFX.d(TAG, "onReqEvent STATE_STARTED:request=" + req.toSimpleString());

                    // Check requests are skipped entirely, and only downloads report a start.
                    if (Request.ReqType.REQ_UPDATE_CHECK != req.getReqType()) {
                        UpgradeRequest ureq;
                        if (req instanceof UpgradeRequest) {
                            ureq = (UpgradeRequest) req;
                        } else {
                            ureq = (UpgradeRequest) req.getReqinfo();
                        }

                        if (ureq != null) {
                            if (ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_MQTT_NORMAL
                                    || ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_SILENT
                                    || ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_FULL_COMPULSORY
                                    || ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_PART_COMPULSORY
                                    || ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_HTPP_NORMAL) {
                                JSONObject json = UpdateUtil.getPublishJson(UpdateUtil.DOWNLOAD_START, 0, ureq);
                                mqttManager.publishUpgraded(json, SystemUtil.getDeviceId(), MqttManager.MQTT_QOS0);
                            }

                            // Debug, debug1 and factory downloads do not record a STARTED state;
                            // every other type saves it through MSG_UPDATE_CFG_FILE.
                            if (req.getReqType() == Request.ReqType.REQ_UPDATE_DEBUG
                                    || req.getReqType() == Request.ReqType.REQ_UPDATE_DEBUG1
                                    || req.getReqType() == Request.ReqType.REQ_UPDATE_FACTORY) {
                                //nothing to do
                            } else {
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CFG_FILE, Request.STATE_STARTED, 0, ureq));
                            }
                        }
                    }
                    break;
                }
                default:
                    LoggerFX.e(TAG, "unknown event:" + event + "," + obj);
                    break;
            }
        }

        @Override
        public void onReqFailed(Request req, int errcode, String errmsg) {
            LoggerFX.d(TAG, "onReqFailed: err:" + errcode + ":" + errmsg + ",req:" + req.toSimpleString());
            // A failed check is retried after getCheckInterTime. Because the retried check removes
            // other queued checks when it runs, retries do not pile up.
            if (req.getReqType() == Request.ReqType.REQ_UPDATE_CHECK) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NEW_CHECK_UPDATE, req),
                        mCfgInfo.getCheckInterTime());
            } else if (req.getReqType() == Request.ReqType.REQ_UPDATE_NORMAL) {
                UpgradeRequest ureq;

                if(req instanceof UpgradeRequest) {
                    ureq = (UpgradeRequest)req;
                }else {
                    ureq = (UpgradeRequest) req.getReqinfo();
                }

                // A normal request whose reqinfo is not an UpgradeRequest is logged and abandoned
                // without a retry.
                if(ureq == null) {
                    LoggerFX.e(TAG, "onReqFailed: error, bad Request: "+req);
                    return;
                }

                // An HTTP-normal failure publishes the failure, records DOWNLOAD_FAILED and then
                // schedules a new check, not a redownload, after getUpdateInterTime.
                if (ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_HTPP_NORMAL) {
                    JSONObject json = UpdateUtil.getPublishJson(UpdateUtil.DOWNLOAD_FAILED, ureq.getProgress(), ureq);
                    mqttManager.publishUpgraded(json, SystemUtil.getDeviceId(), MqttManager.MQTT_QOS0);
                    //记录下载失败的状态
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CFG_FILE, Request.STATE_DOWNLOAD_FAILED, 0, ureq));
                    //失败了延时再检查一次
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NEW_CHECK_UPDATE, req),
                            mCfgInfo.getUpdateInterTime());
                } else if (ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_MQTT_NORMAL
                        || ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_PART_COMPULSORY
                        || ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_FULL_COMPULSORY
                        || ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_SILENT) {
                    // MQTT-normal, compulsory and silent failures are retried as a redownload of
                    // the same request after getUpdateInterTime.
                    JSONObject json = UpdateUtil.getPublishJson(UpdateUtil.DOWNLOAD_FAILED, ureq.getProgress(), ureq);
                    mqttManager.publishUpgraded(json, SystemUtil.getDeviceId(), MqttManager.MQTT_QOS0);
                    //记录下载失败的状态
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CFG_FILE, Request.STATE_DOWNLOAD_FAILED, 0, ureq));
                    //失败了延时重新下载
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NEW_UPDATE_AVAILABLE, req),
                            mCfgInfo.getUpdateInterTime());
                } else if (ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_DEBUG ||
                        ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_FACTORY ||
                        ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_DEBUG1) {
                    // Debug, debug1 and factory types arriving as normal requests are only logged.
                    LoggerFX.e(TAG, "err upgrade type, req=" + ureq);
                }

            } else if (req.getReqType() == Request.ReqType.REQ_UPDATE_FACTORY) {
                // A factory failure at either stage deletes the partial file and restarts from the
                // info stage 4000 ms later.
                LoggerFX.e(TAG, "ERROR: factory update down failed");
                mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_INFO_CLEAN, DOWNLOAD_ERR, 0, req.getBinPath()));
                req.setFwUrl(mCfgInfo.getFactoryInfoUrl());
                req.setBinPath(mCfgInfo.getFactoryInfoFile());
                req.setPriv("info");
                //失败了从信息文件开始，4s后重新下载
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NEW_UPDATE_AVAILABLE, req), 4000);
            } else if (req.getReqType() == Request.ReqType.REQ_UPDATE_DEBUG
                    || req.getReqType() == Request.ReqType.REQ_UPDATE_DEBUG1) {
                // A debug or debug1 failure deletes the partial file and retries the same request
                // 4000 ms later, writing to the debug bin file.
                LoggerFX.e(TAG, "ERROR: factory update down failed");
                mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_INFO_CLEAN, DOWNLOAD_ERR, 0, req.getBinPath()));
                req.setBinPath(mCfgInfo.getDebugBinFile());
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NEW_UPDATE_AVAILABLE, req), 4000);
            }
        }

        @Override
        public void onReqComplete(Request reqfinished, Object obj) {
            // A completed check carries its result in reqinfo. Null means no package, so the init
            // flag becomes END; otherwise the flag becomes NEED_UPDATE and the package is posted.
            if (reqfinished.getReqType() == Request.ReqType.REQ_UPDATE_CHECK) {
                UpgradeRequest req = (UpgradeRequest) reqfinished.getReqinfo();
                LoggerFX.d(TAG, "onReqComplete: request=" + reqfinished.toSimpleString());
                //根据返回的升级信息判断有没有升级包
                if (req == null) {
                    //没有升级包，记录检查结果
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_INIT_UPGRADE_FLAG, OtaCfgInfo.OTA_INIT_UPGRADE_END, 0));
                }else {
                    //发现有升级包
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_INIT_UPGRADE_FLAG, OtaCfgInfo.OTA_INIT_UPGRADE_NEED_UPDATE, 0));
                    // The flag is queued before the package message, so NEED_UPDATE is saved
                    // first. After a restart, MSG_MODE_NORMAL can then post the package again.
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_NEW_UPDATE_AVAILABLE, req));
                }
            } else if (reqfinished.getReqType() == Request.ReqType.REQ_UPDATE_NORMAL) {
                UpgradeRequest ureq;
                if (reqfinished instanceof UpgradeRequest) {
                    ureq = (UpgradeRequest) reqfinished;
                } else {
                    ureq = (UpgradeRequest) reqfinished.getReqinfo();
                }
                LoggerFX.d(TAG, "onReqComplete: request=" + ureq.toSimpleString());
                // The flag is set before the MD5 check. New requests and network checks are then
                // blocked for the rest of the verification and install.
                mUpdateOnRunning = true;

                // The downloaded file at the bin path is compared with the request's expected MD5.
                boolean check = Otamd5check.checkMd5(reqfinished.getFileMd5(), reqfinished.getBinPath());
                if (check) {

                    // Only the MQTT-normal and compulsory types publish DOWNLOAD_SUCCESS and
                    // record STATE_SUCCESS. HTTP-normal and silent go straight to the scene wait.
                    if (ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_MQTT_NORMAL ||
                            ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_FULL_COMPULSORY ||
                            ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_PART_COMPULSORY) {
                        JSONObject json = UpdateUtil.getPublishJson(UpdateUtil.DOWNLOAD_SUCCESS, 100, ureq);
                        mqttManager.publishUpgraded(json, SystemUtil.getDeviceId(), MqttManager.MQTT_QOS0);
                        //记录md5校验成功的状态
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CFG_FILE, Request.STATE_SUCCESS, 0, ureq));
                    }

                    if (ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_OTHERS
                            || ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_FACTORY
                            || ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_DEBUG
                            || ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_DEBUG1) {
                        LoggerFX.e(TAG, "err upgrade type, req=" + ureq);
                    }
                    UpdateType up_type = ureq.getUpgradeType();
                    // HTTP-normal and silent packages wait for an allowed scene. Every other type,
                    // including the logged ones, publishes INSTALL_START and starts installing at
                    // once.
                    if(up_type == UpdateType.UPDATE_TYPE_HTPP_NORMAL || up_type == UpdateType.UPDATE_TYPE_SILENT) {

                        //静默和HTTP升级要等设备空闲后才开始升级
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_SYS_CHECK_IF_CAN_UPDATE, ureq));

                    }else {
                        //其他类型直接发布升级状态并开始升级
                        JSONObject json = UpdateUtil.getPublishJson(UpdateUtil.INSTALL_START, 100, ureq);
                        mqttManager.publishUpgraded(json, SystemUtil.getDeviceId(), MqttManager.MQTT_QOS0);
                        //记录升级需要重启的状态
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CFG_FILE, Request.STATE_UPDATING, 0, ureq));
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_SYS_UPDATE, ureq));
                    }

                } else {
                    // The flag is cleared before any retry is queued. Otherwise the HTTP-normal
                    // redownload posted below would be dropped by the running guard.
                    mUpdateOnRunning = false;

                    //md5校验失败，清除已下载的文件
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_INFO_CLEAN, DOWNLOAD_ERR, 0, reqfinished.getBinPath()));
                    //md5校验失败后发布已经更新的进度
                    if (ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_MQTT_NORMAL
                            || ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_FULL_COMPULSORY
                            || ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_PART_COMPULSORY) {

                        JSONObject json = UpdateUtil.getPublishJson(UpdateUtil.DOWNLOAD_FAILED, ureq.getProgress(), ureq);
                        mqttManager.publishUpgraded(json, SystemUtil.getDeviceId(), MqttManager.MQTT_QOS0);
                        //记录升级失败的状态
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CFG_FILE, Request.STATE_FAILED, 0, ureq));
                        //md5校验失败后不再重刷下载
                    } else if (ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_SILENT) {
                        JSONObject json = UpdateUtil.getPublishJson(UpdateUtil.DOWNLOAD_FAILED, ureq.getProgress(), ureq);
                        mqttManager.publishUpgraded(json, SystemUtil.getDeviceId(), MqttManager.MQTT_QOS0);
                        //记录升级失败的状态
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CFG_FILE, Request.STATE_FAILED, 0, ureq));
                    } else if (ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_HTPP_NORMAL) {
                        // Only HTTP-normal retries after an MD5 mismatch, 4000 ms later. The
                        // MQTT-normal, compulsory and silent types record FAILED and stop.
                        JSONObject json = UpdateUtil.getPublishJson(UpdateUtil.DOWNLOAD_FAILED, ureq.getProgress(), ureq);
                        mqttManager.publishUpgraded(json, SystemUtil.getDeviceId(), MqttManager.MQTT_QOS0);
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CFG_FILE, Request.STATE_FAILED, 0, ureq));
                        //md5校验失败后重刷下载
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NEW_UPDATE_AVAILABLE, reqfinished), 4000);
                    } else if (ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_FACTORY
                            || ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_DEBUG
                            || ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_DEBUG1
                            || ureq.getUpgradeType() == UpdateType.UPDATE_TYPE_OTHERS) {
                        LoggerFX.e(TAG, "err upgrade type, req=" + ureq);
                    }
                }
            } else if (reqfinished.getReqType() == Request.ReqType.REQ_UPDATE_FACTORY) {
                // priv marks the factory stage: "info" for the small info file and "bin" for the
                // package itself.
                String priv = (String) reqfinished.getPriv();
                if (priv.equals("info")) {
                    String fileMd5 = getMd5(reqfinished.getBinPath());
                    // If no MD5 could be read, the info file is downloaded again after 4000 ms,
                    // with the request unchanged.
                    if (fileMd5 == null || fileMd5.equals("")) {   //get md5 from info file failed.
                        LoggerFX.d(TAG, "get info file failed, bin md5:" + fileMd5);
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NEW_UPDATE_AVAILABLE, reqfinished), 4000);
                    } else {    //initiate binary file update.
                        LoggerFX.d(TAG, "get info file success, bin md5:" + fileMd5);
                        // The same request object moves to the bin stage with the URL, path and
                        // MD5 swapped in. Later callbacks therefore see priv "bin".
                        reqfinished.setPriv("bin");
                        reqfinished.setFwUrl(mCfgInfo.getFactoryBinUrl());
                        reqfinished.setBinPath(mCfgInfo.getFactoryBinFile());
                        reqfinished.setFileMd5(fileMd5);
                        // A zero delay queues the bin download immediately, behind anything
                        // already in the queue.
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NEW_UPDATE_AVAILABLE, reqfinished), 0);
                    }
                } else if (priv.equals("bin")) {
                    // The bin stage sets the running flag before verifying, in the same way as the
                    // normal path.
                    mUpdateOnRunning = true;
                    boolean check = Otamd5check.checkMd5(reqfinished.getFileMd5(), reqfinished.getBinPath());
                    if (check) {
                        // SUCCESS and then UPDATING are saved in queue order before MSG_SYS_UPDATE
                        // starts the install.
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CFG_FILE, Request.STATE_SUCCESS, 0, reqfinished));
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CFG_FILE, Request.STATE_UPDATING, 0, reqfinished));
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_SYS_UPDATE, reqfinished));
                    } else {
                        // On an MD5 mismatch the flag is cleared, so the 4000 ms retry is not
                        // rejected. The request is reset to the info stage with an empty MD5 and
                        // size 0, so the info file is fetched again first.
                        mUpdateOnRunning = false;
                        LoggerFX.e(TAG, "ERROR: factory update md5 check failed");
                        //update failed notificed ;
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CFG_FILE, Request.STATE_FAILED, 0, reqfinished));
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_INFO_CLEAN, DOWNLOAD_ERR, 0, reqfinished.getBinPath()));
                        //下载成功后，MD5不正确就清除信息文件，重新拉取信息文件
                        reqfinished.setFwUrl(mCfgInfo.getFactoryInfoUrl());
                        reqfinished.setBinPath(mCfgInfo.getFactoryInfoFile());
                        reqfinished.setPriv("info");
                        reqfinished.setFileMd5("");
                        reqfinished.setFileSize(0);
                        //4s后重新下载
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NEW_UPDATE_AVAILABLE, reqfinished), 4000);
                    }
                }

            } else if (reqfinished.getReqType() == Request.ReqType.REQ_UPDATE_DEBUG
                    || reqfinished.getReqType() == Request.ReqType.REQ_UPDATE_DEBUG1) {
                // Debug and debug1 verify in one stage. On success the states are saved in order
                // and the install starts; a mismatch deletes the file and retries after 4000 ms.
                mUpdateOnRunning = true;
                boolean check = Otamd5check.checkMd5(reqfinished.getFileMd5(), reqfinished.getBinPath());
                if (check) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CFG_FILE, Request.STATE_SUCCESS, 0, reqfinished));
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CFG_FILE, Request.STATE_UPDATING, 0, reqfinished));
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_SYS_UPDATE, reqfinished));
                } else {
                    LoggerFX.e(TAG, "ERROR: Debug update md5 check failed");
                    // The running flag is cleared before the retry is queued, so
                    // MSG_NEW_UPDATE_AVAILABLE accepts it.
                    mUpdateOnRunning = false;
                    //update failed notificed ;
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CFG_FILE, Request.STATE_FAILED, 0, reqfinished));
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_INFO_CLEAN, DOWNLOAD_ERR, 0, reqfinished.getBinPath()));
                    //4s后重新下载
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NEW_UPDATE_AVAILABLE, reqfinished), 4000);
                }

            }
        }
    }
}
