/*
 * Collects the constants shared by the Wi-Fi setup code: a device name, UUIDs for a service and
 * its characteristics, the default access point name and password, broadcast action strings,
 * request codes and message "what" codes. It also has one helper that reads a text flag as a
 * boolean.
 */
package com.quarinor.speaker.otaservice.network.wifi;

import java.util.UUID;

public class Config {

    public static final String DEVICE_NAME = "SmartSound_RK";
    public static final String BLUETOOTH_UUID = "4e640814-05c2-4a1a-9f10-37c63a60c59d";
    public static final UUID SERVICE_UUID = UUID.fromString("8235a8e8-c6cb-48ea-bae2-3d2431384478");
    public static final UUID CHARACTERISTIC_UUID_GET_WIFI_LIST = UUID
        .fromString("b356962b-8a0f-4b3f-81d6-111d61fd105c");
    public static final UUID CHARACTERISTIC_UUID_CONFIG_WIFI = UUID
        .fromString("ea8229fd-92ed-49aa-8c9c-1aca5c989d73");
    public static final UUID CHARACTERISTIC_UUID_NETWORK_STATE = UUID
        .fromString("c5816f6f-4b00-47ad-8fd6-8915ffe262b3");
    public static final UUID CHARACTERISTIC_UUID_EXIT_CONFIG = UUID
        .fromString("163456bd-0f5a-80f2-ec0a-b6e04a9e7b4d");

    /**
     * These hold the same values as DEFAULT_SSID and DEFAULT_PASSWORD in WifiMonitor, which
     * declares its own copies, so changing one pair does not change the other.
     */
    public static final String AP_SSID = "SmartSound_AP";
    public static final String AP_PASSWORD = "12345678";
    /**
     * The charset is kept as a name string, for APIs that take a charset name such as
     * String.getBytes(String).
     */
    public static final String CHARSET = "UTF-8";

    public static final String ACTION_INIT_BLUETOOTH = "smartsound.intent.action.INIT_BLUETOOTH";
    public static final String ACTION_STOP_JETTY_SERVICE = "com.quarinor.jetty.action.STOP_JETTY_SERVICE";
    public static final String ACTION_TOGGLE_BLUETOOTH_ENABLED = "smartsound.intent.action.TOGGLE_BLUETOOTH_ENABLED";
    public static final String ACTION_ESTABLISH_WIFI_CONNECTION = "smartsound.intent.action.ESTABLISH_WIFI_CONNECTION";
    public static final String ACTION_WIFI_CONFIG_RESULT_FROM_JETTY_SERVICE = "com.quarinor.jetty.action.WIFI_CONFIG_RESULT";
    public static final String ACTION_CHECK_BLUETOOTH_STATE = "smartsound.intent.action.CHECK_BLUETOOTH_STATE";
    public static final String ACTION_WIFI_CONFIG = "com.quarinor.jetty.action.WIFI_CONFIG";

    /**
     * Holds exactly one byte, the ASCII code of 'S', which is 83.
     */
    public static final byte[] START_SIGNAL = new byte[]{(byte) 'S'};

    /**
     * Within each group the codes are distinct: the request codes are 1 and 2, and the message
     * codes run from 11 to 19, so the two groups never share a value.
     */
    public static final int REQUEST_CODE_GET_WIFI_LIST = 1;
    public static final int REQUEST_CODE_CONFIG_WIFI = 2;

    public static final int MESSAGE_WHAT_UDID_RETRIEVED = 11;
    public static final int MESSAGE_WHAT_INPUT_KEY_LONG_PRESSED = 12;
    public static final int MESSAGE_WHAT_WIFI_CONFIG_MODE_STATUS_REQUEST = 13;
    public static final int MESSAGE_WHAT_TURN_ON_WIFI_CONFIG = 14;
    public static final int MESSAGE_WHAT_TURN_OFF_WIFI_CONFIG = 15;
    public static final int MESSAGE_WHAT_INPUT_KEY_CLICK = 16;
    public static final int MESSAGE_WHAT_INPUT_KEY_DOUBLE_CLICK = 17;
    public static final int MESSAGE_WHAT_INPUT_KEY_TRIPLE_CLICK = 18;
    public static final int MESSAGE_WHAT_CONNECT_WIFI = 19;

    /**
     * Returns true for "true" in any letter case, such as "TRUE" or "True", and for exactly "1".
     * It returns false for null, "0", "yes" or " true" with a space, since equalsIgnoreCase and
     * equals both return false when given null.
     */
    public static boolean isTrue(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

}
