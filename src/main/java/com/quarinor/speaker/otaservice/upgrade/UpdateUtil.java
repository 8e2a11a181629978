/*
 * Builds the MQTT topic strings for this device, the JSON payloads the OTA service sends, and
 * parses incoming check responses and MQTT messages into request objects. Every topic getter
 * embeds SystemUtil.getDeviceId(), and parseMqttEvent later recognises incoming messages by
 * substrings of those same topics. The JSON builders and parsers catch their own JSON errors, log
 * them through LoggerFX and return null, so callers must check for null. Upgrade messages become
 * UpgradeRequest objects with their binary path taken from OtaCfgInfo; all other messages become
 * plain Request objects that carry the topic and body as a JSON string.
 */
package com.quarinor.speaker.otaservice.upgrade;

import android.text.TextUtils;

import com.quarinor.speaker.otaservice.logger.Impl.LoggerFX;
import com.quarinor.speaker.otaservice.util.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateUtil {
    private static final String TAG = "SysOTAService";

    /**
     * Indexed directly by the result codes below, so its order must match them. For example,
     * DOWNLOADING (4) with progress 37 gives "DOWNLOADING:37".
     */
    private static final String RESULT_MSG[] = {"INSTALL_SUCCES:", "INSTALL_FAILED:", "INSTALL_START:",
        "DOWNLOAD_START:", "DOWNLOADING:", "DOWNLOAD_FAILED:", "DOWNLOAD_SUCCESS:"};

    /**
     * These codes are sent as ret_code and also used as indexes into RESULT_MSG. A value outside
     * 0..6 makes getPublishJson throw ArrayIndexOutOfBoundsException, which its JSONException
     * handler does not catch.
     */
    public static final int INSTALL_SUCCES = 0;
    public static final int INSTALL_FAILED = 1;
    public static final int INSTALL_START = 2;
    public static final int DOWNLOAD_START = 3;
    public static final int DOWNLOADING = 4;
    public static final int DOWNLOAD_FAILED = 5;
    public static final int DOWNLOAD_SUCCESS = 6;

    /**
     * Compared with the "ret" field of the check response. Any other ret value leaves
     * parseCheckResponse returning null.
     */
    private static final int UPDATE_ON = 0;
    private static final int UPDATE_OFF = 1;

    /**
     * Topics ending in "/+" use the MQTT single-level wildcard, so one subscription matches any
     * final segment, such as each bind or probe id.
     */
    public static String getUpgradeTopic() {
        return "$events/broker/" + SystemUtil.getDeviceId() + "/upgrade";
    }

    public static String getVolumeControlTopic() {
        return "device/" + SystemUtil.getDeviceId() + "/volume/change/request";
    }

    public static String getSoundEffectTopic() {
        return "device/" + SystemUtil.getDeviceId() + "/sound_effect/change/request";
    }

    public static String getBindTopic() {
        return "$events/broker/" + SystemUtil.getDeviceId() + "/binded/+";
    }

    public static String getUnbindTopic() {
        return "$events/broker/" + SystemUtil.getDeviceId() + "/unbinded/+";
    }

    public static String getReqDecOnlineTopic() {
        return "device/" + SystemUtil.getDeviceId() + "/probe/request/+";
    }

    public static String getReqLogTopic() {
        return "$events/broker/" + SystemUtil.getDeviceId() + "/request_log";
    }

    public static String getFactoryResetTopic() {
        return "$events/broker/" + SystemUtil.getDeviceId() + "/factory_reset";
    }

    public static String getMusicRequestTopic() {
        return "device/" + SystemUtil.getDeviceId() + "/music/status/request";
    }

    public static String getMusicReportTopic() {
        return "device/" + SystemUtil.getDeviceId() + "/music/status/report";
    }

    public static String getMusicReportConfigTopic() {
        return "device/" + SystemUtil.getDeviceId() + "/music/report/config";
    }

    public static String getRebootRequestTopic() {
        return "device/" + SystemUtil.getDeviceId() + "/reboot/request";
    }

    /**
     * get version information
     *
     * @return the version information
     */
    public static JSONObject getCheckJson() {
        // The fields all come from SystemUtil. On a JSONException the partly built object is
        // discarded and null is returned.
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("hardware_version", SystemUtil.getHwVersion());
            json.put("rom_version", SystemUtil.getRomVersion());
            json.put("device_type", SystemUtil.getDeviceType());
            json.put("model", SystemUtil.getDeviceMode());
            json.put("device_mac", SystemUtil.getMacAddr());
        } catch (final JSONException e) {
            json = null;
            LoggerFX.e(TAG, "getCheckJson: error,e=" + e.toString());
        }
        return json;
    }

    /**
     * get json for report
     *
     * @param error    result code, one of the INSTALL_* / DOWNLOAD_* constants
     * @param progress download progress
     * @param request  the upgrade request being reported
     * @return the report json, or null on error
     */
    public static JSONObject getPublishJson(final int error, final int progress, final UpgradeRequest request) {
        JSONObject json = null;
        int downloadProgress;
        String msg;
        // The reported progress depends on the code: DOWNLOAD_START always reports 0, DOWNLOADING
        // and DOWNLOAD_FAILED pass the caller's value through (42 stays 42), and every install
        // code or DOWNLOAD_SUCCESS reports 100 whatever progress was given.
        if (error == DOWNLOAD_START) {
            downloadProgress = 0;
        } else if (error == DOWNLOADING || error == DOWNLOAD_FAILED) {
            downloadProgress = progress;
        } else {
            downloadProgress = 100;
        }
        try {
            msg = RESULT_MSG[error] + downloadProgress;
            json = new JSONObject();
            json.put("ret_code", error);
            // A request has a single type, so at most one of these three branches sets "action".
            // Compulsory and other types get no action key.
            if (request.getUpgradeType() == UpdateType.UPDATE_TYPE_HTPP_NORMAL) {
                json.put("action", "initial_update");
            }
            if (request.getUpgradeType() == UpdateType.UPDATE_TYPE_SILENT) {
                json.put("action", "silent_update");
            }
            if (request.getUpgradeType() == UpdateType.UPDATE_TYPE_MQTT_NORMAL) {
                json.put("action", "check_update");
            }
            json.put("ret_msg", msg);
            json.put("device_id", SystemUtil.getDeviceId());
            json.put("fw_bin_url", request.getFwUrl());
            // While downloading or starting an install, the previous version is the running ROM
            // and the current version is the target firmware. Once the install has succeeded or
            // failed, the previous version comes from the stored config and the current version is
            // the running ROM. If nothing was stored, both fields hold the running ROM version.
            if (error != INSTALL_SUCCES && error != INSTALL_FAILED) {
                json.put("pre_fw_ver", SystemUtil.getRomVersion());
                json.put("cur_fw_ver", request.getFwVer());
            } else {
                String preVer = OtaCfgInfo.get().getPre_fw_ver();
                if (TextUtils.isEmpty(preVer)) {
                    preVer = SystemUtil.getRomVersion();
                }
                json.put("pre_fw_ver", preVer);
                json.put("cur_fw_ver", SystemUtil.getRomVersion());
            }
            json.put("download_progress", downloadProgress);
            json.put("reboot_delay", SysOTAGlobal.SYS_REBOOT_TIME);
        } catch (final JSONException e) {
            json = null;
            LoggerFX.e(TAG, "getPublishJson: error,e=" + e.toString());
        }
        return json;
    }

    /**
     * json with the current timestamp in seconds, for the mqtt online message
     *
     * @return json
     */
    public static JSONObject getMqttOnlineJson() {
        try {
            final JSONObject json = new JSONObject();
            // Milliseconds are divided down to whole seconds and sent as a string, for example
            // 5500 ms gives "5".
            json.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            return json;
        } catch (final JSONException e) {
            LoggerFX.e(TAG, "getMqttOnlineJson: error,e=" + e.toString());
        }
        return null;
    }

    /**
     * json with the hard_version key, for publishing to the data model
     *
     * @param version , Version number
     * @return json
     */
    public static JSONObject getpublishtoDataModelJson(final String version) {
        try {
            final JSONObject json = new JSONObject();
            // Produces {"key":"hard_version","data":{"version":version}}, with the version nested
            // one level down.
            json.put("key", "hard_version");
            final JSONObject dataJson = new JSONObject();
            dataJson.put("version", version);
            json.put("data", dataJson);
            return json;
        } catch (final JSONException e) {
            LoggerFX.e(TAG, "getpublishtoDataModelJson: error,e=" + e.toString());
        }
        return null;
    }

    /**
     * parse the check response, and return a request if has new version
     *
     * @param body response body
     * @return the upgrade request, or null if there is none
     */
    public static UpgradeRequest parseCheckResponse(final String body) {
        UpgradeRequest request = null;
        try {
            // A body that is not JSON, or that lacks "result" or "ret", throws. The broad catch
            // below turns that into null, the same result as "no update".
            final JSONObject jsonObject = new JSONObject(body);
            final JSONObject resultData = jsonObject.getJSONObject("result");
            final int ret = resultData.getInt("ret");
            if (ret == UPDATE_ON) {
                // All five fields are required once ret is UPDATE_ON. A missing field or a
                // non-numeric file_size throws, and the method returns null.
                final String url = resultData.getString("file_url");
                final String update_type = resultData.getString("update_type");
                final String fwVer = resultData.getString("fw_ver");
                final String fileMd5 = resultData.getString("file_md5");
                final int fileSize = resultData.getInt("file_size");
                // Maps the update_type string: "6" and "5" both become HTTP normal, "4" part
                // compulsory, "3" full compulsory and "0" silent. Any other string stays OTHERS,
                // which UpgradeRequest turns into a REQ_OTHERS request.
                UpdateType updateType = UpdateType.UPDATE_TYPE_OTHERS;
                if (update_type.equals("6")) {
                    updateType = UpdateType.UPDATE_TYPE_HTPP_NORMAL;
                } else if (update_type.equals("5")) {
                    updateType = UpdateType.UPDATE_TYPE_HTPP_NORMAL;
                } else if (update_type.equals("4")) {
                    updateType = UpdateType.UPDATE_TYPE_PART_COMPULSORY;
                } else if (update_type.equals("3")) {
                    updateType = UpdateType.UPDATE_TYPE_FULL_COMPULSORY;
                } else if (update_type.equals("0")) {
                    updateType = UpdateType.UPDATE_TYPE_SILENT;
                }
                request = new UpgradeRequest(updateType, url);
                request.setFileMd5(fileMd5);
                request.setFileSize(fileSize);
                request.setFwVer(fwVer);
                // The download target always comes from the configured normal update file, never
                // from the response.
                request.setBinPath(OtaCfgInfo.get().getNormalUpdateFile());
                LoggerFX.d(TAG, "parseCheckResponse:request:" + request);
            } else if (UPDATE_OFF == ret) {
                LoggerFX.e(TAG, "no update package");
                return null;
            }
        } catch (final Exception e) {
            request = null;
            LoggerFX.e(TAG, "no upgrade package found");
        }
        return request;
    }

    /**
     * @param topic topic
     * @param body  body
     * @return upDateRequest
     */
    public static Request parseMqttEvent(final String topic, final String body) {
        Request request = null;
        JSONObject jsonObject = null;
        String reqInfo = null;
        if (topic == null || body == null) {
            return request;
        }
        try {
            // This branch is checked first, so any topic containing "upgrade" is treated as an
            // upgrade even if it also matches a later pattern.
            if (topic.contains("upgrade") || topic.endsWith("upgrade")) {
                jsonObject = new JSONObject(body);
                if (null == jsonObject) {
                    return null;
                }
                // Every one of these keys is required. If one is missing, the exception handler
                // returns null instead of a partial request.
                final String action = jsonObject.getString("action");
                final String fwBinUrl = jsonObject.getString("fw_bin_url");
                final String fwVer = jsonObject.getString("fw_ver");
                final int fileSize = jsonObject.getInt("file_size");
                final String fileMd5 = jsonObject.getString("file_md5");
                // Only "silent_update" changes the type. "check_update" and any unknown action
                // both give an MQTT normal upgrade.
                UpdateType updateType = UpdateType.UPDATE_TYPE_MQTT_NORMAL;
                if (action.equals("check_update")) {
                    updateType = UpdateType.UPDATE_TYPE_MQTT_NORMAL;

                } else if (action.equals("silent_update")) {
                    updateType = UpdateType.UPDATE_TYPE_SILENT;

                }
                request = new UpgradeRequest(updateType, fwBinUrl);
                request.setFileMd5(fileMd5);
                request.setBinPath(OtaCfgInfo.get().getNormalUpdateFile());
                request.setFileSize(fileSize);
                request.setFwVer(fwVer);
                request.setBinPath(OtaCfgInfo.get().getNormalUpdateFile());
            } else if (topic.contains("/binded/")) {
                reqInfo = buildReqInfo(topic, body);
                request = new Request(Request.ReqType.REQ_UPDATE_MQTT_BIND);
                request.setReqinfo(reqInfo);

            } else if (topic.contains("/unbinded/") || topic.endsWith("/unbinded/")) {
                reqInfo = buildReqInfo(topic, body);
                request = new Request(Request.ReqType.REQ_UPDATE_MQTT_UNBIND);
                request.setReqinfo(reqInfo);
            } else if (topic.contains("/request_log")) {
                reqInfo = buildReqInfo(topic, body);
                request = new Request(Request.ReqType.REQ_OTHERS);
                request.setReqinfo(reqInfo);
            } else if (topic.contains("/probe/request")) {
                reqInfo = buildReqInfo(topic, body);
                request = new Request(Request.ReqType.REQ_MQTT_DETC_ONLINE);
                request.setReqinfo(reqInfo);
            } else if (topic.contains("/sound_effect/change/request")) {
                reqInfo = buildReqInfo(topic, body);
                request = new Request(Request.ReqType.REQ_OTHERS);
                request.setReqinfo(reqInfo);
            } else {
                // The fallback covers topics such as volume, music, reboot and factory reset. An
                // empty body becomes the JSON literal "", which buildReqInfo reads back as an
                // empty string.
                String bodyText = body;
                if (TextUtils.isEmpty(bodyText)) {
                    bodyText = "\"\"";
                }
                reqInfo = buildReqInfo(topic, bodyText);
                request = new Request(Request.ReqType.REQ_OTHERS);
                request.setReqinfo(reqInfo);
            }
        } catch (final Exception e) {
            request = null;
            LoggerFX.e(TAG, "parseMqttEvent: error,e=" + e.toString());
        }
        return request;
    }

    /**
     * The body is parsed with JSONTokener.nextValue, so a JSON body is nested as a value rather
     * than a quoted string: topic "t" with body {"a":1} gives {"topic":"t","body":{"a":1}}.
     * Malformed JSON such as "{abc" throws, and parseMqttEvent then returns null.
     */
    private static String buildReqInfo(final String topic, final String body) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("topic", topic);
        json.put("body", TextUtils.isEmpty(body) ? "" : new JSONTokener(body).nextValue());
        return json.toString();
    }
}
