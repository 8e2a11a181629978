/*
 * Boots a device from a prepared config file, then checks what the service starts after its MQTT
 * connect, through the watcher's upgrade reports, the msgcenter messages, the backend's requests
 * and the config keys it rewrites.
 */
package com.quarinor.speaker.otaservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarinor.speaker.otaservice.util.Otamd5check;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

/** J5: what a fresh MQTT connect starts, by the state the config file holds. */
public class AfterConnectTest extends DeviceTestBase {

    @Test
    public void changedRomAfterInstallReportsSuccessNoticesDataModelAndResetsConfig() throws Exception {
        boot("ota_init_upgrade_flag=2", "ota_bootthenpublish=1", "ota_pre_fw_ver=1.0.0.0090",
                "ota_fw_bin_url=http://x/update_1.0.0.0100.zip", "ota_update_mode=check_update");

        // Waits for both conditions, since the message and the reset of ota_bootthenpublish are
        // not written at the same moment.
        assertTrue(host.await(() -> !host.messages(33554432).isEmpty() && "0".equals(DeviceHost.prop("ota_bootthenpublish")), 20000));
        assertTrue(host.await(() -> !watcher.received.isEmpty(), 5000));
        // The ROM moved from 1.0.0.0090 to 1.0.0.0100, so exactly one report, with ret_code 0, is
        // expected.
        assertEquals(Collections.singletonList(0), host.reports(watcher));
        assertTrue(watcher.received.get(0)[1].contains("\"pre_fw_ver\":\"1.0.0.0090\""));
        assertEquals("{\"key\":\"hard_version\",\"data\":{\"version\":\"1.0.0.0100\"}}", host.messages(33554432).get(0).value);
        assertTrue(host.awaitProp("ota_fw_bin_url", "", 1000));
        assertTrue(host.awaitProp("ota_update_mode", "initial_update", 1000));
    }

    @Test
    public void unchangedRomAfterInstallReportsFailure() throws Exception {
        // The recorded version equals the running ROM, 1.0.0.0100, so the install counts as failed
        // and is reported with ret_code 1.
        boot("ota_init_upgrade_flag=2", "ota_bootthenpublish=1", "ota_pre_fw_ver=1.0.0.0100");

        assertTrue(host.await(() -> !watcher.received.isEmpty(), 20000));
        // Two more seconds of clock give a second report or a stray message time to show up before
        // the checks.
        host.run(2000);
        assertEquals(Collections.singletonList(1), host.reports(watcher));
        assertTrue(host.awaitProp("ota_bootthenpublish", "0", 1000));
        assertTrue(host.messages(33554432).isEmpty());
    }

    @Test
    public void unfinishedMqttUpgradeResumesWithTheVersionTheUrlCarries() throws Exception {
        File fw = DeviceHost.firmware("update_1.0.0.0120.zip", 1000);
        boot("ota_init_upgrade_flag=2", "ota_mqtt_ifbyBG=0", "ota_update_mode=check_update",
                "ota_fw_bin_url=http://dev.home.vendorwifi.example/firmware/update_1.0.0.0120.zip",
                "ota_fw_bin_md5=" + Otamd5check.createMd5(fw.getPath()), "ota_fw_bin_size=1000");

        assertTrue(host.await(() -> !host.rebootReasons().isEmpty(), 20000));
        assertEquals(Collections.singletonList("GET /firmware/update_1.0.0.0120.zip"), backend.requests);
        // The reported version, 0120, comes from the file name in the URL and not from the ROM
        // build, 0100.
        assertTrue(watcher.received.get(0)[1].contains("\"cur_fw_ver\":\"1.0.0.0120\""));
    }

    @Test
    public void freshConnectSchedulesTheHttpCheckWhileTheFlagIsZero() throws Exception {
        boot();

        awaitSession();
        // No request may arrive in the first 1.9 s after the session, but one must arrive within
        // the next 5 s.
        host.run(1900);
        assertTrue(backend.requests.isEmpty());
        assertTrue(host.await(() -> !backend.requests.isEmpty(), 5000));
    }
}
