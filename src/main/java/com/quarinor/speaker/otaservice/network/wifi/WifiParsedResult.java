package com.quarinor.speaker.otaservice.network.wifi;

/**
 * A Wi-Fi network to join: its security ("WPA", "WEP" or open), SSID, password and hidden flag.
 */
public class WifiParsedResult extends ParsedResult {

    private final String networkEncryption;
    private final String ssid;
    private final String password;
    private final boolean hidden;

    public WifiParsedResult(String networkEncryption, String ssid, String password, boolean hidden) {
        super(ParsedResultType.WIFI);
        this.networkEncryption = networkEncryption;
        this.ssid = ssid;
        this.password = password;
        this.hidden = hidden;
    }

    public String getNetworkEncryption() {
        return networkEncryption;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * The password is left out, so the result can be logged.
     */
    @Override
    public String getDisplayResult() {
        StringBuilder result = new StringBuilder();
        maybeAppend(ssid, result);
        maybeAppend(networkEncryption, result);
        maybeAppend(Boolean.toString(hidden), result);
        return result.toString();
    }
}
