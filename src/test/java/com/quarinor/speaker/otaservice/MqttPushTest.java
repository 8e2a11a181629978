/*
 * Pushes firmware offers on the device's upgrade topic, or hands wrapped requests straight to the
 * controller, and follows each through download, checks, reports and install. Setup boots with
 * ota_init_upgrade_flag=2 and waits for the session. The push helper builds the JSON offer from a
 * file: its name goes into the URL, its length becomes file_size, and the caller supplies the MD5,
 * so a test can offer a correct, wrong or absent file. Outcomes are read from the report codes the
 * watcher receives, the backend's request log, stored config properties, reboot reasons and
 * recovery commands.
 */
package com.quarinor.speaker.otaservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.quarinor.speaker.otaservice.upgrade.Request;
import com.quarinor.speaker.otaservice.upgrade.UpdateType;
import com.quarinor.speaker.otaservice.upgrade.UpgradeRequest;
import com.quarinor.speaker.otaservice.util.Otamd5check;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

/** J7 pushed over MQTT on $events/broker/<id>/upgrade. */
public class MqttPushTest extends DeviceTestBase {
    /**
     * This is the download target the service writes firmware to; tests check that it exists or
     * that it was removed.
     */
    private static final File NORMAL = new File("/sdcard/update_normal.zip");

    @Before
    public void bootConnected() throws Exception {
        boot("ota_init_upgrade_flag=2");
        awaitSession();
    }

    /**
     * For a file that does not exist, File.length() gives 0, so file_size is 0.
     */
    private void push(String action, String version, File file, String md5) throws Exception {
        watcher.publish("$events/broker/" + host.deviceId + "/upgrade", "{\"action\":\"" + action + "\",\"fw_bin_url\":"
                + "\"http://dev.home.vendorwifi.example/firmware/" + file.getName() + "\",\"fw_ver\":\"" + version
                + "\",\"file_size\":" + file.length() + ",\"file_md5\":\"" + md5 + "\"}");
    }

    @Test
    public void checkUpdatePushIsDownloadedReportedAndInstalled() throws Exception {
        File fw = DeviceHost.firmware("update_1.0.0.0130.zip", 100000);
        push("check_update", "1.0.0.0130", fw, Otamd5check.createMd5(fw.getPath()));

        // A reboot shows the install ran; 20 seconds cover the download and the checks.
        assertTrue(host.await(() -> !host.rebootReasons().isEmpty(), 20000));
        java.util.List<Integer> codes = host.reports(watcher);
        // Report codes in order: the first is 3, the last two are 6 then 2, and code 4, which
        // carries download progress, appears somewhere between.
        assertEquals(Integer.valueOf(3), codes.get(0));
        assertEquals(Arrays.asList(6, 2), codes.subList(codes.size() - 2, codes.size()));
        assertTrue(codes.contains(4));
        assertTrue(host.awaitProp("ota_bootthenpublish", "1", 1000));
        assertTrue(host.awaitProp("ota_mqtt_ifbyBG", "0", 1000));
        assertTrue(host.awaitProp("ota_update_mode", "check_update", 1000));
        // Recovery is told to install the file at the fixed download path.
        assertTrue(host.recovery.commands.get(0).startsWith("--update_package=/sdcard/update_normal.zip"));
    }

    /** A request of the service's own API that carries its UpgradeRequest as reqinfo. */
    private void installWrapped(UpdateType type) throws Exception {
        File fw = DeviceHost.firmware("update_1.0.0.0130.zip", 1000);
        String md5 = Otamd5check.createMd5(fw.getPath());
        String url = "http://dev.home.vendorwifi.example/firmware/" + fw.getName();
        UpgradeRequest info = new UpgradeRequest(type, url);
        info.setFwVer("1.0.0.0130");
        info.setFileMd5(md5);
        info.setBinPath(NORMAL.getPath());
        // The wrapper's own type is REQ_UPDATE_NORMAL whatever type the inner request has, so the
        // two tests below differ only in the carried UpgradeRequest.
        Request wrapper = new Request(Request.ReqType.REQ_UPDATE_NORMAL, url, "1.0.0.0130", fw.length(), md5, info);
        wrapper.setBinPath(NORMAL.getPath());
        host.controller.get().notifyUpdate(wrapper);
        assertTrue(host.await(() -> !host.rebootReasons().isEmpty(), 20000));
    }

    @Test
    public void wrappedMqttUpgradeIsInstalled() throws Exception {
        installWrapped(UpdateType.UPDATE_TYPE_MQTT_NORMAL);
    }

    @Test
    public void wrappedHttpUpgradeIsInstalled() throws Exception {
        installWrapped(UpdateType.UPDATE_TYPE_HTPP_NORMAL);
    }

    @Test
    public void pushNotNewerThanTheRomIsRefusedWithAReport() throws Exception {
        File fw = DeviceHost.firmware("update_1.0.0.0100.zip", 1000);
        // The ROM string 0100 reads as version 1.0.0.0100, so this offer is equal to the installed
        // version, not newer.
        push("check_update", "1.0.0.0100", fw, Otamd5check.createMd5(fw.getPath()));

        assertTrue(host.await(() -> !watcher.received.isEmpty(), 10000));
        // Waiting 3 more seconds shows that no further report and no download follow the refusal.
        host.run(3000);
        assertEquals(Collections.singletonList(0), host.reports(watcher));
        assertTrue(backend.requests.isEmpty());
    }

    @Test
    public void wrongMd5RemovesTheFileAndReportsFailure() throws Exception {
        File fw = DeviceHost.firmware("update_1.0.0.0130.zip", 1000);
        // This MD5 has the right form but does not match the file, so the check after download
        // fails.
        push("check_update", "1.0.0.0130", fw, "0123456789abcdef0123456789abcdef");

        assertTrue(host.await(() -> host.reports(watcher).contains(5), 20000));
        host.run(2000);
        // The downloaded file is deleted, the stored URL is cleared and ota_mqtt_ifbyBG is set to
        // 1, with no reboot.
        assertFalse(NORMAL.exists());
        assertTrue(host.awaitProp("ota_fw_bin_url", "", 1000));
        assertTrue(host.awaitProp("ota_mqtt_ifbyBG", "1", 1000));
        assertTrue(host.rebootReasons().isEmpty());
    }

    @Test
    public void silentPushWaitsForAnIdleSpeakerThenSetsTheBootProp() throws Exception {
        // A scene value of 2 keeps the speaker busy, so the silent install waits after the
        // download.
        Settings.Global.putInt(host.app.getContentResolver(), "echo_scene_for_interrupt", 2);
        File fw = DeviceHost.firmware("update_1.0.0.0130.zip", 1000);
        push("silent_update", "1.0.0.0130", fw, Otamd5check.createMd5(fw.getPath()));

        assertTrue(host.await(() -> NORMAL.exists(), 20000));
        // After 15 seconds with a busy speaker there is no reboot and no fxotamode boot prop yet.
        host.run(15000);
        assertTrue(host.rebootReasons().isEmpty());
        assertEquals(null, host.sysPrivate.getBootProp("fxotamode"));

        // Once the scene is 0 the install goes on, and the boot prop marks the reboot as silent.
        Settings.Global.putInt(host.app.getContentResolver(), "echo_scene_for_interrupt", 0);
        assertTrue(host.await(() -> !host.rebootReasons().isEmpty(), 10000));
        assertEquals("silent", host.sysPrivate.getBootProp("fxotamode"));
    }

    @Test
    public void downloadErrorIsReportedAndRetried1To2MinutesLater() throws Exception {
        // The file is not created yet, so the server has nothing to serve; the offer carries
        // file_size 0 and md5 "0".
        File fw = new File(DeviceHost.FIRMWARE, "update_1.0.0.0130.zip");
        push("check_update", "1.0.0.0130", fw, "0");
        assertTrue(host.await(() -> host.reports(watcher).contains(5), 20000));
        assertEquals(Collections.singletonList("GET /firmware/update_1.0.0.0130.zip"), backend.requests);

        // Now the file exists, so the retry can succeed.
        DeviceHost.firmware(fw.getName(), 1000);
        // An await whose condition is never true just lets 59 seconds pass; a single GET at that
        // point means no retry came within the first minute.
        host.await(() -> false, 59000, 1000);
        assertEquals(1, backend.requests.size());
        // The second GET must come within the next 62 seconds, that is, between 59 and 121 seconds
        // after the failure.
        assertTrue(host.await(() -> backend.requests.size() == 2, 62000, 1000));
    }
}
