/*
 * Feeds UpdateUtil raw MQTT topics and bodies, check-update responses and report inputs, and
 * checks the requests and JSON it builds. Setup points the local config at a temp file and fixes
 * the device id D1 and ROM string 0100, which the expected topics and report versions depend on.
 * Each malformed or incomplete input tested is expected to give null.
 */
package com.quarinor.speaker.otaservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemProperties;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsing rules J6, J7 and J9 rest on. */
@RunWith(RobolectricTestRunner.class)
public class UpdateUtilTest {

    @Before
    public void setUp() throws Exception {
        SysOTAGlobal.OTA_CFG_FILE_LOCAL = File.createTempFile("otaprop", ".txt").getPath();
        SystemProperties.set("ro.deviceid", "D1");
        SystemProperties.set("ro.build.version.incremental", "0100");
    }

    private static String push(String action) {
        // A complete push body; only the action differs between calls.
        return "{\"action\":\"" + action + "\",\"fw_bin_url\":\"http://h/u.zip\",\"fw_ver\":\"1.0.0.0120\",\"file_size\":5,\"file_md5\":\"m\"}";
    }

    @Test
    public void mqttUpgradePushesBecomeUpgradeRequestsByAction() {
        UpgradeRequest silent = (UpgradeRequest) UpdateUtil.parseMqttEvent("$events/broker/D1/upgrade", push("silent_update"));
        assertEquals(UpdateType.UPDATE_TYPE_SILENT, silent.getUpgradeType());
        // Silent pushes get HIGH priority.
        assertEquals(UpgradeRequest.Priority.HIGH, silent.getPriority());
        assertEquals("http://h/u.zip", silent.getFwUrl());
        assertEquals("1.0.0.0120", silent.getFwVer());
        assertEquals(5, silent.getFileSize());
        // The parsed request's binPath is the fixed /sdcard/update_normal.zip.
        assertEquals("/sdcard/update_normal.zip", silent.getBinPath());

        // Both check_update and full_force_update map to the MQTT normal type with NORMAL
        // priority.
        for (String action : new String[] {"check_update", "full_force_update"}) {
            UpgradeRequest normal = (UpgradeRequest) UpdateUtil.parseMqttEvent("$events/broker/D1/upgrade", push(action));
            assertEquals(UpdateType.UPDATE_TYPE_MQTT_NORMAL, normal.getUpgradeType());
            assertEquals(UpgradeRequest.Priority.NORMAL, normal.getPriority());
        }
        // A push without URL, version, size and MD5 gives null, as do a non-JSON body and a null
        // topic.
        assertNull(UpdateUtil.parseMqttEvent("$events/broker/D1/upgrade", "{\"action\":\"check_update\"}"));
        assertNull(UpdateUtil.parseMqttEvent("$events/broker/D1/upgrade", "not json"));
        assertNull(UpdateUtil.parseMqttEvent(null, "{}"));
    }

    @Test
    public void otherTopicsCarryTopicAndBodyByKind() {
        // Each row holds the topic, the body, the expected request type and the body as it should
        // appear in reqinfo. The empty reboot body is carried as the JSON string "", while body 3
        // stays a bare number.
        String[][] cases = {
                {"$events/broker/D1/binded/a", "{\"status\":200}", "REQ_UPDATE_MQTT_BIND", "{\"status\":200}"},
                {"$events/broker/D1/unbinded/a", "{}", "REQ_UPDATE_MQTT_UNBIND", "{}"},
                {"$events/broker/D1/request_log", "{\"n\":1}", "REQ_OTHERS", "{\"n\":1}"},
                {"device/D1/probe/request/c7", "{}", "REQ_MQTT_DETC_ONLINE", "{}"},
                {"device/D1/sound_effect/change/request", "3", "REQ_OTHERS", "3"},
                {"device/D1/reboot/request", "", "REQ_OTHERS", "\"\""},
        };
        for (String[] c : cases) {
            Request r = UpdateUtil.parseMqttEvent(c[0], c[1]);
            // The topic is the assert message, so a failure names its row.
            assertEquals(c[0], c[2], r.getReqType().name());
            // reqinfo wraps topic and body as {"topic":...,"body":...}, with the slashes in the
            // topic escaped.
            assertEquals("{\"topic\":\"" + c[0].replace("/", "\\/") + "\",\"body\":" + c[3] + "}", r.getReqinfo());
        }
        // A body that is not valid JSON gives null even on a known topic.
        assertNull(UpdateUtil.parseMqttEvent("$events/broker/D1/binded/a", "{bad"));
    }

    private static String check(String ret, String type) {
        return "{\"status\":200,\"result\":{\"ret\":" + ret + ",\"file_url\":\"http://h/f.zip\",\"update_type\":\"" + type
                + "\",\"fw_ver\":\"1.0.0.0120\",\"file_md5\":\"m\",\"file_size\":9}}";
    }

    @Test
    public void checkResponseGivesARequestOfTheUpdateTypeOrNone() {
        // Update types 6 and 5 both give HTTP normal, and 9 falls to OTHERS.
        String[][] types = {{"6", "UPDATE_TYPE_HTPP_NORMAL"}, {"5", "UPDATE_TYPE_HTPP_NORMAL"},
                {"4", "UPDATE_TYPE_PART_COMPULSORY"}, {"3", "UPDATE_TYPE_FULL_COMPULSORY"}, {"0", "UPDATE_TYPE_SILENT"},
                {"9", "UPDATE_TYPE_OTHERS"}};
        for (String[] t : types) {
            UpgradeRequest r = UpdateUtil.parseCheckResponse(check("0", t[0]));
            assertEquals(t[1], r.getUpgradeType().name());
        }
        UpgradeRequest r = UpdateUtil.parseCheckResponse(check("0", "6"));
        assertEquals("http://h/f.zip", r.getFwUrl());
        assertEquals("m", r.getFileMd5());
        assertEquals(9, r.getFileSize());
        assertEquals("/sdcard/update_normal.zip", r.getBinPath());

        // ret 1, status 500 and a non-JSON body each give null, where ret 0 gave a request.
        assertNull(UpdateUtil.parseCheckResponse(check("1", "6")));
        assertNull(UpdateUtil.parseCheckResponse("{\"status\":500}"));
        assertNull(UpdateUtil.parseCheckResponse("<html>"));
    }

    @Test
    public void reportCarriesVersionsByResult() throws Exception {
        UpgradeRequest r = new UpgradeRequest(UpdateType.UPDATE_TYPE_MQTT_NORMAL, "http://h/f.zip");
        r.setFwVer("1.0.0.0120");
        // The full string also fixes key order. Code 4 reads as DOWNLOADING with its progress, the
        // action comes from the MQTT normal type, the previous version from the ROM and the
        // current one from the request, plus a reboot_delay of 600.
        assertEquals("{\"ret_code\":4,\"action\":\"check_update\",\"ret_msg\":\"DOWNLOADING:42\",\"device_id\":\"D1\","
                + "\"fw_bin_url\":\"http:\\/\\/h\\/f.zip\",\"pre_fw_ver\":\"1.0.0.0100\",\"cur_fw_ver\":\"1.0.0.0120\","
                + "\"download_progress\":42,\"reboot_delay\":600}", UpdateUtil.getPublishJson(4, 42, r).toString());
        // With code 3 the progress is reported as 0.
        assertEquals(0, UpdateUtil.getPublishJson(3, 42, r).getInt("download_progress"));
        // With code 1, cur_fw_ver is the ROM version, not the request's.
        assertEquals("1.0.0.0100", UpdateUtil.getPublishJson(1, 42, r).optString("cur_fw_ver"));
    }
}
