/*
 * Gathers fixed values and switches for the OTA service: debug flags, config and log file
 * locations, factory-mode keys and Wi-Fi credentials, device identity strings, a reboot timeout
 * and the paths that cleanup must keep.
 */
package com.quarinor.speaker.otaservice.upgrade;

public class SysOTAGlobal {

    /**
     * All five flags are constant true, so any code guarded by them always runs.
     */
    public static final boolean DEBUG_OTA_SERVICE = true;
    public static final boolean DEBUG_HTTP = true;
    public static final boolean DEBUG_UPGRADER = true;
    public static final boolean DEBUG_SYSTEM_MONITOR = true;
    public static final boolean DEBUG_MQTT = true;

    /**
     * Unlike the constants around them, OTA_CFG_FILE_LOCAL and OTA_LOG_FILE_PATH are not final, so
     * other code can reassign them at runtime.
     */
    public static String OTA_CFG_FILE_LOCAL = "otaprop.txt";
    public static final String OTA_CFG_FILE_NAME = "/sdcard/otaprop.txt";

    public static final String FACTORY_OTA_KEY = "fxotamode";
    public static final String FACTORY_OTA_VALUE = "factory";
    public static final String FACTORY_WIFI_SSID = "Quarinor_Factory_OTA";
    public static final String FACTORY_WIFI_PSW = "<factory_wifi_password>";

    public static final String DEFAULT_CFG_VERSION = "1.1";

    public static final int SYS_REBOOT_TIME = 600; //超时时间10分钟

    public static final String FILE_PATH_AGING_TEST_AUDIO = "";
    public static final String DEVICE_TYPE = "quarinor_echo";
    public static final String DEVICE_MODE = "R1";
    public static final String DEVICE_HW_VERSION = "V3.0.0";
    public static final String DEVICE_HW_PROPERTY = "ro.build.fxhwmodel";//hw model
    /**
     * The path ends with a slash, so a file name can be appended to it directly.
     */
    public static String OTA_LOG_FILE_PATH = "/sdcard/otaservice/log/";

    //These files should be saved after cleanup.
    public static final String[] CLEANUP_IGNORE_LIST = {
            OTA_CFG_FILE_NAME,
            "/sdcard/update_normal.zip.tmp",
            "/sdcard/update_test.zip.tmp",
            "/sdcard/update_debug.zip.tmp",
            "/sdcard/update_factory.zip.tmp",
            "/sdcard/update_factory_md5andfilesize.txt",
            "/sdcard/unidata",
            "/sdcard/unisound",
    };
}
