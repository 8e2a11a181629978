/*
 * Holds the OTA service's saved upgrade settings as one lazily created shared instance, backed by
 * a key=value properties file. Construction fills defaults, then loads the file from the sdcard
 * path or the local path. If neither loads, it creates the file named by
 * SysOTAGlobal.OTA_CFG_FILE_NAME with owner-only access and writes the defaults. The environment
 * mode read from the file then picks the MQTT host, port, SSL flag and check-update URL. During an
 * upgrade, callers report request states through updateCfg, which rewrites the firmware fields,
 * saves every key back to the file(s) and derives the hosts again; the class also hands out
 * randomized wait intervals and fixed factory and download paths.
 */
package com.quarinor.speaker.otaservice.upgrade;

import com.quarinor.speaker.otaservice.logger.Impl.LoggerFX;
import com.quarinor.speaker.otaservice.util.PropertiesHelper;
import com.quarinor.speaker.otaservice.util.SystemUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OtaCfgInfo {
    public static final String TAG = "SysOTAService";
    /**
     * bin更新 DEBUG_FACTORY 1 --- DEBUG 2 --- DEBUG1 3
     */
    public static final int OTA_UPDATE_MODE_NORMAL = 0;
    /**
     * Values stored in ota_byRouter; updateCfg resets the field to OTA_UPDATE_MODE_NORMAL once an
     * update of any type other than debug, factory or debug1 reaches the updating state.
     */
    public static final int OTA_UPDATE_MODE_FACTORY = 1;
    public static final int OTA_UPDATE_MODE_DEBUG = 2;
    public static final int OTA_UPDATE_MODE_DEBUG1 = 3;
    /**
     * Property keys of the config file. LoadCfg reads all nineteen and updateCfgToFile(String)
     * writes all nineteen, so every stored field survives a save-and-load round trip; a new key
     * must be added to both methods.
     */
    public static final String TAG_CFG_MQTT_TRIGGER = "ota_mqtt_ifbyBG";
    public static final String TAG_CFG_BOOT_PUBLISH = "ota_bootthenpublish";
    public static final String TAG_CFG_BYROOTER = "ota_byRouter";
    public static final String TAG_CFG_FW_URL = "ota_fw_bin_url";
    public static final String TAG_CFG_FACTORY_MD5 = "ota_byRouterMD5";
    public static final String TAG_CFG_FW_MD5 = "ota_fw_bin_md5";
    public static final String TAG_CFG_FW_SIZE = "ota_fw_bin_size";
    public static final String TAG_CFG_FW_VER = "ota_cur_fw_ver";
    public static final String TAG_CFG_PRE_VER = "ota_pre_fw_ver";
    public static final String TAG_CFG_UPDATE_MODE = "ota_update_mode";
    public static final String TAG_CFG_DEBUG_FW_URL = "ota_debug_url";
    public static final String TAG_CFG_DEBUG_FW_MD5 = "ota_debug_md5";
    public static final String TAG_CFG_DEBUG1_FW_URL = "ota_debug1_url";
    public static final String TAG_CFG_DEBUG1_FW_MD5 = "ota_debug1_md5";
    public static final String TAG_CFG_DEBUG1_SSID = "ota_debug1_ssid";
    public static final String TAG_CFG_DEBUG1_PSW = "ota_debug1_psw";
    /**
     * The value under this key is read into enviro_model and only takes effect through
     * UpdateHostEnv, which maps it to one of the ENV_MODE_* host sets below.
     */
    public static final String TAG_CFG_ENV_MODE = "ota_enviro_model";
    public static final String TAG_CFG_VERSION = "update_cfg_version";
    public static final String TAG_CFG_INIT_UPGRADE_FLAG = "ota_init_upgrade_flag";
    /**
     * Each value selects one host set in UpdateHostEnv; a stored number outside 0..3 gets the same
     * hosts as ENV_MODE_NORMAL.
     */
    public static final int ENV_MODE_NORMAL = 0;
    public static final int ENV_MODE_DEVELOP = 1;
    public static final int ENV_MODE_TEST = 2;
    public static final int ENV_MODE_LOCAL = 3;
    private static final String HTPP_CHECK_URL_NORMAL = "http://home.vendor.example/v1/ota/initial_checkupdate";
    private static final String HTPP_CHECK_URL_DEVELOP = "http://dev.home.vendorwifi.example/v1/ota/initial_checkupdate";
    private static final String HTPP_CHECK_URL_TEST = "http://sit.home.vendor.example/v1/ota/initial_checkupdate";
    private static final String HTPP_CHECK_URL_LOCAL = "http://local.vendor.example/v1/ota/initial_checkupdate";
    private static final String MQTT_HOST_RELEASE = "home.vendor.example";
    /**
     * The release and test environments use this SSL port with mqtt_ssl true; the develop and
     * local environments use MQTT_NO_SSL_PORT_DEV with mqtt_ssl false.
     */
    private static final int MQTT_SSL_PORT_RELEASE = 8883;
    private static final int MQTT_NO_SSL_PORT_DEV = 61613;
    private static final String MQTT_HOST_DEV = "dev.home.vendorwifi.example";
    private static final String MQTT_HOST_TEST = "sit.home.vendor.example";
    private static final int MQTT_SSL_PORT_TEST = 8883;
    private static final String FACTORY_UPDATE_BIN_URL = "http://router.vendor.example/otaupgrade/update.zip";
    private static final String FACTORY_UPDATE_INFO_URL = "http://router.vendor.example/otaupgrade/md5.txt";
    /**
     * Fixed local paths returned by the getters below; none of them is stored in the properties
     * file or changes with the environment.
     */
    private static final String FACTORY_UPDATE_BIN_FILE = "/sdcard/update_factory.zip";
    private static final String FACTORY_UPDATE_INFO_FILE = "/sdcard/update_factory_md5andfilesize.txt";
    private static final String DEBUG_UPDATE_FILE = "/sdcard/update_debug.zip";
    private static final String TEST_UPDATE_FILE = "/sdcard/update_test.zip";
    private static final String NORMAL_UPDATE_FILE = "/sdcard/update_normal.zip";
    /**
     * Base delays in milliseconds; the interval getters add a random extra of up to the same
     * amount, so each returned wait lies between one and two times its base.
     */
    private static final int ON_CONNECT_INTERVAL_TIME = 2000;
    private static final int UPDATE_INTERNAL_TIME = 60000;
    private static final int CHECK_INTERNAL_TIME = 1200000;
    /**
     * Values of ota_init_upgrade_flag, set from outside through updateOtaInitUpgradeFlag and kept
     * across restarts in the file.
     */
    public static final int OTA_INIT_UPGRADE_NEED_CHECK = 0;
    public static final int OTA_INIT_UPGRADE_NEED_UPDATE = 1;
    public static final int OTA_INIT_UPGRADE_END = 2;
    public static final boolean DEBUG = true;
    /**
     * Strings stored in fw_update_mode; getFw_update_mode turns them back into UpdateType values.
     */
    public static final String UPDATE_MODE_INIT_UPGRADE = "initial_update";
    public static final String UPDATE_MODE_APP_CHECK_UPGRADE = "check_update";
    public static final String UPDATE_MODE_SILENT_UPGRADE = "silent_update";
    /**
     * The single shared instance, created on the first call to get() and guarded by the class lock
     * there.
     */
    private static OtaCfgInfo mInstance = null;
    /**
     * Shared random source for the interval getters; get() creates it, and because the constructor
     * is private and only get() calls it, it exists before any instance method can run.
     */
    private static Random mRandom = null;
    /**
     * mqtt_ssl, mqtt_host, mqtt_port and http_check are never read from the file; UpdateHostEnv
     * always derives them from enviro_model.
     */
    private boolean mqtt_ssl = true;
    private String mqtt_host;
    /**
     * Kept as text and parsed on each getMqttPort call.
     */
    private String mqtt_port;
    private int enviro_model;
    private String http_check;
    private String cfg_version;
    private int ota_byRouter;
    private String fw_url;
    private String pre_fw_ver;
    /**
     * Set to 1 when a non-debug, non-factory, non-others update reaches the updating state, and
     * cleared to 0 when a request ends.
     */
    private int boot_publish;
    /**
     * The constructor defaults this to 1, but LoadCfg uses 0 when the key is missing from an
     * existing file.
     */
    private int mqtt_trigger;
    private String cur_fw_ver;
    private String fw_bin_size;
    private String fw_bin_md5;
    /**
     * Holds one of the UPDATE_MODE_* strings or one of the literal mode strings written by
     * updateCfg.
     */
    private String fw_update_mode;
    private String factory_fw_md5;
    private String debug_fw_md5;
    private String debug_fw_url;
    private String debug1_fw_md5;
    private String debug1_fw_url;
    private String debug1_ssid;
    private String debug1_psw;
    /**
     * Both intervals are reset to the constants by UpdateHostEnv and are never loaded from the
     * file.
     */
    private int check_inter_time;
    private int update_inter_time;
    private int ota_init_upgrade_flag;

    /**
     * Defaults are assigned before LoadCfg so that fields keep a value even when loading stops
     * early or fails.
     */
    private OtaCfgInfo() {
        mqtt_host = MQTT_HOST_RELEASE;
        mqtt_port = Integer.toString(MQTT_SSL_PORT_RELEASE);
        enviro_model = ENV_MODE_NORMAL;
        http_check = HTPP_CHECK_URL_NORMAL;
        cfg_version = "1.1";
        ota_byRouter = OTA_UPDATE_MODE_NORMAL;
        fw_url = "";
        pre_fw_ver = "";
        boot_publish = 0;
        mqtt_trigger = 1;
        cur_fw_ver = "";
        fw_bin_size = "";
        fw_bin_md5 = "";
        fw_update_mode = UPDATE_MODE_INIT_UPGRADE;
        factory_fw_md5 = "";
        debug_fw_md5 = "";
        debug_fw_url = "";
        debug1_fw_md5 = "";
        debug1_fw_url = "";
        debug1_ssid = "";
        debug1_psw = "";
        ota_init_upgrade_flag = OTA_INIT_UPGRADE_NEED_CHECK;
        check_inter_time = CHECK_INTERNAL_TIME;
        update_inter_time = UPDATE_INTERNAL_TIME;

        // A null from LoadCfg means no config file was found or a value failed to parse, for
        // example a non-numeric mode that makes Integer.valueOf throw; both cases reset to
        // defaults and write them out.
        if (LoadCfg() == null) {
            try {
                File cfgfile = new File(SysOTAGlobal.OTA_CFG_FILE_NAME);
                cfgfile.createNewFile();
                // Clearing read and write for everyone, then granting them to the owner only,
                // leaves the new file readable and writable by its owner alone.
                cfgfile.setWritable(false, false);
                cfgfile.setReadable(false, false);
                cfgfile.setWritable(true, true);
                cfgfile.setReadable(true, true);
                {
                    enviro_model = ENV_MODE_NORMAL;
                    cfg_version = "1.1";
                    ota_byRouter = OTA_UPDATE_MODE_NORMAL;
                    fw_url = "";
                    // Unlike the constructor defaults above, the fresh config records the running
                    // ROM version as the previous firmware version.
                    pre_fw_ver = SystemUtil.getRomVersion();
                    boot_publish = 0;
                    mqtt_trigger = 1;
                    factory_fw_md5 = "";
                    debug_fw_md5 = "";
                    debug_fw_url = "";
                    cur_fw_ver = "";
                    fw_bin_size = "";
                    fw_bin_md5 = "";
                    fw_update_mode = UPDATE_MODE_INIT_UPGRADE;
                    debug1_fw_md5 = "";
                    debug1_fw_url = "";
                    debug1_ssid = "";
                    debug1_psw = "";
                    ota_init_upgrade_flag = OTA_INIT_UPGRADE_NEED_CHECK;
                    // Writes to the sdcard and local config paths, not necessarily to the file
                    // just created; see updateCfgToFile().
                    updateCfgToFile();
                }

            } catch (Exception e) {
                LoggerFX.e(TAG, "OtaCfgInfo: error,e=" + e.toString());
            }
        }

        // A file saved with version 1.0 is moved to 1.1 and saved again; no other version string
        // is changed.
        if (cfg_version.equals("1.0")) {
            cfg_version = "1.1";
            updateCfgToFile();
        }

        // Runs after loading so the host set matches whatever environment mode the file held.
        UpdateHostEnv();
    }

    /**
     * Returns this after a successful load and null when no file exists or reading fails. The
     * sdcard file wins over the local file when both exist, and keys missing from the file take
     * the defaults given here.
     */
    private OtaCfgInfo LoadCfg() {
        Properties properties = new Properties();
        InputStream in = null;
        File file = new File("/sdcard/otaprop.txt");
        File fileLocal = new File(SysOTAGlobal.OTA_CFG_FILE_LOCAL);

        try {

            if (file.exists()) {
                LoggerFX.d(TAG, "file " + file.getCanonicalPath() + " exist");
            } else if (fileLocal.exists()) {
                file = fileLocal;
                LoggerFX.d(TAG, "file " + file.getCanonicalPath() + " exist");
            } else {
                LoggerFX.e(TAG, "file /sdcard/otaprop.txt not exist");
                return null;
            }

            // The chosen file existed in the check above, so this branch normally opens it.
            if (file.exists()) {
                in = new BufferedInputStream(
                        new FileInputStream(file));
            } else {
                return this;
            }

            if (in == null) {
                return null;
            }

            // Fields are assigned one by one, so a parse error partway through leaves the earlier
            // keys loaded and the later ones at their previous values.
            properties.load(in);
            cfg_version = properties.getProperty(TAG_CFG_VERSION, "1.1");
            enviro_model = Integer.valueOf(properties.getProperty(
                    TAG_CFG_ENV_MODE, "0"));
            ota_byRouter = Integer.valueOf(properties.getProperty(
                    TAG_CFG_BYROOTER, "0"));
            fw_url = properties.getProperty(TAG_CFG_FW_URL, "");
            pre_fw_ver = properties.getProperty(TAG_CFG_PRE_VER,
                    SystemUtil.getRomVersion());
            boot_publish = Integer.valueOf(properties.getProperty(
                    TAG_CFG_BOOT_PUBLISH, "0"));
            mqtt_trigger = Integer.valueOf(properties.getProperty(
                    TAG_CFG_MQTT_TRIGGER, "0"));
            factory_fw_md5 = properties.getProperty(TAG_CFG_FACTORY_MD5, "");
            debug_fw_url = properties.getProperty(TAG_CFG_DEBUG_FW_URL, "");
            debug_fw_md5 = properties.getProperty(TAG_CFG_DEBUG_FW_MD5, "");
            cur_fw_ver = properties.getProperty(TAG_CFG_FW_VER, "");
            fw_bin_size = properties.getProperty(TAG_CFG_FW_SIZE, "");
            fw_bin_md5 = properties.getProperty(TAG_CFG_FW_MD5, "");
            fw_update_mode = properties.getProperty(TAG_CFG_UPDATE_MODE,
                    UPDATE_MODE_INIT_UPGRADE);

            debug1_fw_url = properties.getProperty(TAG_CFG_DEBUG1_FW_URL, "");
            debug1_fw_md5 = properties.getProperty(TAG_CFG_DEBUG1_FW_MD5, "");
            debug1_ssid = properties.getProperty(TAG_CFG_DEBUG1_SSID, "");
            debug1_psw = properties.getProperty(TAG_CFG_DEBUG1_PSW, "");
            ota_init_upgrade_flag = Integer.valueOf(properties.getProperty(
                    TAG_CFG_INIT_UPGRADE_FLAG, String.valueOf(OTA_INIT_UPGRADE_NEED_CHECK)));
        } catch (Exception e) {
            LoggerFX.e(TAG, "LoadCfg: error,e=" + e.toString());
            // The finally block still runs on this path, so if the file was opened the partly
            // loaded fields are written back before null reaches the constructor.
            return null;
        } finally {
            // once a file was opened, the config is written back after closing it
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LoggerFX.e(TAG, "LoadCfg: error,e=" + e.toString());
                }
                updateCfgToFile();
            }
        }

        return this;
    }

    /**
     * Maps enviro_model to the MQTT host, port, SSL flag and check URL. For example, a stored mode
     * of 1 selects the develop host with MQTT_NO_SSL_PORT_DEV and SSL off, while 7 falls into the
     * last branch and gets the release settings.
     */
    private void UpdateHostEnv() {
        if (enviro_model == ENV_MODE_NORMAL) {
            mqtt_host = MQTT_HOST_RELEASE;
            mqtt_port = Integer.toString(MQTT_SSL_PORT_RELEASE);
            http_check = HTPP_CHECK_URL_NORMAL;
            mqtt_ssl = true;
        } else if (enviro_model == ENV_MODE_DEVELOP) {
            mqtt_host = MQTT_HOST_DEV;
            mqtt_port = Integer.toString(MQTT_NO_SSL_PORT_DEV);
            http_check = HTPP_CHECK_URL_DEVELOP;
            mqtt_ssl = false;
        } else if (enviro_model == ENV_MODE_TEST) {
            mqtt_host = MQTT_HOST_TEST;
            mqtt_port = Integer.toString(MQTT_SSL_PORT_TEST);
            http_check = HTPP_CHECK_URL_TEST;
            mqtt_ssl = true;
        } else if (enviro_model == ENV_MODE_LOCAL) {
            mqtt_host = "172.31.34.34";
            mqtt_port = Integer.toString(MQTT_NO_SSL_PORT_DEV);
            http_check = HTPP_CHECK_URL_LOCAL;
            mqtt_ssl = false;
        } else {
            mqtt_host = MQTT_HOST_RELEASE;
            mqtt_port = Integer.toString(MQTT_SSL_PORT_RELEASE);
            http_check = HTPP_CHECK_URL_NORMAL;
            mqtt_ssl = true;
        }

        check_inter_time = CHECK_INTERNAL_TIME;
        update_inter_time = UPDATE_INTERNAL_TIME;
    }

    /**
     * Lazily creates the instance under the class lock, so concurrent first callers share one
     * object. The first call also does file input and output through the constructor.
     */
    public static final OtaCfgInfo get() {
        synchronized (OtaCfgInfo.class) {
            if (mInstance == null) {
                mInstance = new OtaCfgInfo();
            }

            if (null == mRandom) {
                mRandom = new Random();
            }

            return mInstance;
        }
    }

    /**
     * Mirrors the settings: when the sdcard file exists both it and the local file are written,
     * otherwise only the local file. An IOException from resolving a path is logged and the save
     * is skipped.
     */
    private void updateCfgToFile() {
        try {
            File file = new File("/sdcard/otaprop.txt");
            File fileLocal = new File(SysOTAGlobal.OTA_CFG_FILE_LOCAL);

            if (file.exists()) {
                updateCfgToFile(file.getCanonicalPath());
                updateCfgToFile(fileLocal.getCanonicalPath());
            } else {
                updateCfgToFile(fileLocal.getCanonicalPath());
            }
        } catch (Exception e) {
            LoggerFX.e(TAG, "updateCfgToFile error:" + e.toString());
        }
    }

    /**
     * Writes each key through a separate PropertiesHelper call, so a failure between calls can
     * leave the file with only some keys updated.
     */
    private void updateCfgToFile(String fileCfg) {
        PropertiesHelper.writeProperties(fileCfg,
                TAG_CFG_ENV_MODE, Integer.toString(enviro_model));
        PropertiesHelper.writeProperties(fileCfg,
                TAG_CFG_VERSION, cfg_version);
        PropertiesHelper.writeProperties(fileCfg,
                TAG_CFG_BYROOTER, Integer.toString(ota_byRouter));
        PropertiesHelper.writeProperties(fileCfg,
                TAG_CFG_FW_URL, fw_url);
        PropertiesHelper.writeProperties(fileCfg,
                TAG_CFG_PRE_VER, pre_fw_ver);
        PropertiesHelper.writeProperties(fileCfg,
                TAG_CFG_BOOT_PUBLISH, Integer.toString(boot_publish));
        PropertiesHelper.writeProperties(fileCfg,
                TAG_CFG_MQTT_TRIGGER, Integer.toString(mqtt_trigger));
        PropertiesHelper.writeProperties(fileCfg,
                TAG_CFG_FACTORY_MD5, factory_fw_md5);
        PropertiesHelper.writeProperties(fileCfg,
                TAG_CFG_DEBUG_FW_URL, debug_fw_url);
        PropertiesHelper.writeProperties(fileCfg,
                TAG_CFG_DEBUG_FW_MD5, debug_fw_md5);
        PropertiesHelper.writeProperties(fileCfg,
                TAG_CFG_FW_VER, cur_fw_ver);
        PropertiesHelper.writeProperties(fileCfg,
                TAG_CFG_FW_SIZE, fw_bin_size);
        PropertiesHelper.writeProperties(fileCfg,
                TAG_CFG_FW_MD5, fw_bin_md5);
        PropertiesHelper.writeProperties(fileCfg,
                TAG_CFG_UPDATE_MODE, fw_update_mode);
        PropertiesHelper.writeProperties(fileCfg,
                TAG_CFG_DEBUG1_FW_URL, debug1_fw_url);
        PropertiesHelper.writeProperties(fileCfg,
                TAG_CFG_DEBUG1_FW_MD5, debug1_fw_md5);
        PropertiesHelper.writeProperties(fileCfg,
                TAG_CFG_DEBUG1_SSID, debug1_ssid);
        PropertiesHelper.writeProperties(fileCfg,
                TAG_CFG_DEBUG1_PSW, debug1_psw);
        PropertiesHelper.writeProperties(fileCfg,
                TAG_CFG_INIT_UPGRADE_FLAG, Integer.toString(ota_init_upgrade_flag));
    }

    public String getMqttHost() {
        return mqtt_host;
    }

    public int getMqttPort() {
        // Throws NumberFormatException if mqtt_port is not numeric, but UpdateHostEnv only ever
        // stores formatted integers here.
        return Integer.valueOf(mqtt_port);
    }

    public boolean getMqttSsl() {
        return mqtt_ssl;
    }

    public String getVerFromUrl(String url) {
        Matcher m = Pattern.compile("1\\.0\\.[0-9]{1,4}\\.[0-9]{4}").matcher(url);
        return m.find() ? m.group() : "";
    }

    public String getCheckUpdateURL() {
        return http_check;
    }

    /**
     * Adds a random 0..check_inter_time-1 to the base; with the 1200000 ms base the result is
     * between 1200000 and 2399999 ms, about 20 to 40 minutes. The logged seconds use integer
     * division.
     */
    public long getCheckInterTime() {
        int ranValue = mRandom.nextInt(check_inter_time);

        LoggerFX.d(TAG, "getCheckInterTime: random=" + ranValue + ",time=" +
                (ranValue + check_inter_time) / 1000 + "s");

        return ranValue + check_inter_time;
    }

    /**
     * Short delay of 2000 to 3999 ms taken from ON_CONNECT_INTERVAL_TIME; the base is a constant
     * and not the check interval field.
     */
    public long getCheckInterTime0() {
        int ranValue = mRandom.nextInt(ON_CONNECT_INTERVAL_TIME);
        LoggerFX.d(TAG, "getCheckInterTime0: random=" + ranValue + ",time=" +
                (ranValue + ON_CONNECT_INTERVAL_TIME) / 1000 + "s");
        return ranValue + ON_CONNECT_INTERVAL_TIME;
    }

    /**
     * Same scheme with the 60000 ms base, giving 60000 to 119999 ms.
     */
    public long getUpdateInterTime() {
        int ranValue = mRandom.nextInt(update_inter_time);

        LoggerFX.d(TAG, "getUpdateInterTime: random=" + ranValue + ",time=" +
                (ranValue + update_inter_time) / 1000 + "s");
        return ranValue + update_inter_time;
    }

    public String getFactoryInfoUrl() {
        return FACTORY_UPDATE_INFO_URL;
    }

    public String getFactoryBinUrl() {
        return FACTORY_UPDATE_BIN_URL;
    }

    public String getFactoryBinFile() {
        return FACTORY_UPDATE_BIN_FILE;
    }

    public String getFactoryInfoFile() {
        return FACTORY_UPDATE_INFO_FILE;
    }

    public String getNormalUpdateFile() {
        return NORMAL_UPDATE_FILE;
    }

    public int getOta_byRouter() {
        return ota_byRouter;
    }

    public int getBoot_publish() {
        return boot_publish;
    }

    public String getFw_url() {
        return fw_url;
    }

    public String getPre_fw_ver() {
        return pre_fw_ver;
    }

    public int getMqtt_trigger() {
        return mqtt_trigger;
    }

    public String getCur_fw_ver() {
        return cur_fw_ver;
    }

    public String getFw_bin_size() {
        return fw_bin_size;
    }

    public String getFw_bin_md5() {
        return fw_bin_md5;
    }

    /**
     * Turns the stored mode string back into an UpdateType. The initial-update string and any
     * string not listed here, including the literal "factory", "debug" and "others" values, all
     * map to UPDATE_TYPE_HTPP_NORMAL.
     */
    public UpdateType getFw_update_mode() {
        if (fw_update_mode.equals(UPDATE_MODE_INIT_UPGRADE)) {
            return UpdateType.UPDATE_TYPE_HTPP_NORMAL;
        } else if (fw_update_mode.equals(UPDATE_MODE_SILENT_UPGRADE)) {
            return UpdateType.UPDATE_TYPE_SILENT;
        } else if (fw_update_mode.equals("full_force_update")) {
            return UpdateType.UPDATE_TYPE_FULL_COMPULSORY;
        } else if (fw_update_mode.equals("part_force_update")) {
            return UpdateType.UPDATE_TYPE_PART_COMPULSORY;
        } else if (fw_update_mode.equals(UPDATE_MODE_APP_CHECK_UPGRADE)) {
            return UpdateType.UPDATE_TYPE_MQTT_NORMAL;
        } else {
            return UpdateType.UPDATE_TYPE_HTPP_NORMAL;
        }
    }

    public String getDebug_fw_url() {
        return debug_fw_url;
    }

    public String getDebug_fw_md5() {
        return debug_fw_md5;
    }

    public String getDebug1_fw_url() {
        return debug1_fw_url;
    }

    public String getDebug1_fw_md5() {
        return debug1_fw_md5;
    }

    public String getDebug1_ssid() {
        return debug1_ssid;
    }

    public String getDebug1_psw() {
        return debug1_psw;
    }

    public String getDebugBinFile() {
        return DEBUG_UPDATE_FILE;
    }

    public int getOta_init_upgrade_flag() {
        return ota_init_upgrade_flag;
    }

    /**
     * Applies one request state change to the stored settings, then always saves all keys and
     * derives the hosts again, even when the state matches no case. Ending states clear the
     * pending firmware data; started records it; updating marks it for publish after boot.
     */
    public void updateCfg(UpgradeRequest request, int state) {
        switch (state) {
            // Any end of a request, whether failure or success, clears the firmware details and
            // restores mqtt_trigger to 1 and the mode to the initial-update string, so the next
            // boot does not treat an old download as pending.
            case Request.STATE_FAILED:
            case Request.STATE_UPDATE_SUCCESS:
            case Request.STATE_UPDATE_FAILED:
                boot_publish = 0;
                fw_url = "";
                pre_fw_ver = "";
                cur_fw_ver = "";
                fw_bin_size = "";
                fw_bin_md5 = "";
                mqtt_trigger = 1;
                fw_update_mode = UPDATE_MODE_INIT_UPGRADE;
                break;
            case Request.STATE_STARTED:
                // Debug, debug1, factory and others requests start without touching the stored
                // firmware URL, version, size or md5.
                if (request.getUpgradeType() == UpdateType.UPDATE_TYPE_DEBUG
                        || request.getUpgradeType() == UpdateType.UPDATE_TYPE_DEBUG1
                        || request.getUpgradeType() == UpdateType.UPDATE_TYPE_FACTORY
                        || request.getUpgradeType() == UpdateType.UPDATE_TYPE_OTHERS) {
                    // these types leave the stored firmware info unchanged
                } else {
                    fw_url = request.getFwUrl();
                    pre_fw_ver = SystemUtil.getRomVersion();
                    cur_fw_ver = request.getFwVer();
                    // The file size is cast to int before formatting, so a size above
                    // Integer.MAX_VALUE would be stored wrapped.
                    fw_bin_size = Integer.toString((int) (request.getFileSize()));
                    fw_bin_md5 = request.getFileMd5();

                    // MQTT-triggered and compulsory updates store mqtt_trigger 0; silent and
                    // HTTP-normal updates store 1.
                    if (UpdateType.UPDATE_TYPE_MQTT_NORMAL == request.getUpgradeType()) {
                        fw_update_mode = UPDATE_MODE_APP_CHECK_UPGRADE;
                        mqtt_trigger = 0;
                    } else if (UpdateType.UPDATE_TYPE_SILENT == request.getUpgradeType()) {
                        fw_update_mode = UPDATE_MODE_SILENT_UPGRADE;
                        mqtt_trigger = 1;
                    } else if (UpdateType.UPDATE_TYPE_FULL_COMPULSORY == request.getUpgradeType()) {
                        fw_update_mode = "full_force_update";
                        mqtt_trigger = 0;
                    } else if (UpdateType.UPDATE_TYPE_PART_COMPULSORY == request.getUpgradeType()) {
                        fw_update_mode = "part_force_update";
                        mqtt_trigger = 0;
                    } else if (UpdateType.UPDATE_TYPE_HTPP_NORMAL == request.getUpgradeType()) {
                        fw_update_mode = UPDATE_MODE_INIT_UPGRADE;
                        mqtt_trigger = 1;
                    } else if (UpdateType.UPDATE_TYPE_FACTORY == request.getUpgradeType()) {
                        fw_update_mode = "factory";
                        mqtt_trigger = 1;
                    } else if (UpdateType.UPDATE_TYPE_DEBUG == request.getUpgradeType()) {
                        fw_update_mode = "debug";
                        mqtt_trigger = 1;
                    } else {
                        fw_update_mode = "others"; //others type
                        mqtt_trigger = 1;
                    }
                }
                break;
            case Request.STATE_UPDATING:
                // Updating a type that was started with mqtt_trigger 0 keeps it at 0 here as well.
                if (UpdateType.UPDATE_TYPE_MQTT_NORMAL == request.getUpgradeType()
                        || UpdateType.UPDATE_TYPE_FULL_COMPULSORY == request.getUpgradeType()
                        || UpdateType.UPDATE_TYPE_PART_COMPULSORY == request.getUpgradeType()) {
                    mqtt_trigger = 0;
                }
                // Debug, factory and others updates never set boot_publish; every other type,
                // including debug1, sets it to 1.
                if (UpdateType.UPDATE_TYPE_DEBUG == request.getUpgradeType()
                        || UpdateType.UPDATE_TYPE_FACTORY == request.getUpgradeType()
                        || UpdateType.UPDATE_TYPE_OTHERS == request.getUpgradeType()) {
                } else {
                    boot_publish = 1;
                }
                // Only debug, factory and debug1 keep the current ota_byRouter value; every other
                // type resets it to normal.
                if (UpdateType.UPDATE_TYPE_DEBUG == request.getUpgradeType()
                        || UpdateType.UPDATE_TYPE_FACTORY == request.getUpgradeType()
                        || UpdateType.UPDATE_TYPE_DEBUG1 == request.getUpgradeType()) {
                } else {
                    ota_byRouter = OTA_UPDATE_MODE_NORMAL;
                }
                break;
        }
        // Saving before the host refresh means the file holds the new state even if the later
        // logging throws.
        updateCfgToFile();
        UpdateHostEnv();
        LoggerFX.d(TAG, "updateCfg: state=" + state + ",request=" +
                request.toSimpleString() + ",Cfg=" + toString());
    }

    /**
     * Stores the flag without a range check, saves every key, and does not touch the host
     * settings.
     */
    public void updateOtaInitUpgradeFlag(int flag) {
        ota_init_upgrade_flag = flag;
        updateCfgToFile();
        LoggerFX.d(TAG, "updateOtaInitUpgradeFlag: Cfg = " + toString());
    }

    /**
     * Lists the derived host fields and the stored fields, except for the four debug1 values,
     * which are left out.
     */
    @Override
    public String toString() {
        return "OtaCfgInfo{" +
                "mqtt_ssl=" + mqtt_ssl +
                ", mqtt_host='" + mqtt_host + '\'' +
                ", mqtt_port='" + mqtt_port + '\'' +
                ", enviro_model=" + enviro_model +
                ", http_check='" + http_check + '\'' +
                ", cfg_version='" + cfg_version + '\'' +
                ", ota_byRouter=" + ota_byRouter +
                ", fw_url='" + fw_url + '\'' +
                ", pre_fw_ver='" + pre_fw_ver + '\'' +
                ", boot_publish=" + boot_publish +
                ", mqtt_trigger=" + mqtt_trigger +
                ", cur_fw_ver='" + cur_fw_ver + '\'' +
                ", fw_bin_size='" + fw_bin_size + '\'' +
                ", fw_bin_md5='" + fw_bin_md5 + '\'' +
                ", fw_update_mode='" + fw_update_mode + '\'' +
                ", factory_fw_md5='" + factory_fw_md5 + '\'' +
                ", debug_fw_md5='" + debug_fw_md5 + '\'' +
                ", debug_fw_url='" + debug_fw_url + '\'' +
                ", check_inter_time=" + check_inter_time +
                ", update_inter_time=" + update_inter_time +
                ", ota_init_upgrade_flag=" + ota_init_upgrade_flag +
                '}';
    }
}
