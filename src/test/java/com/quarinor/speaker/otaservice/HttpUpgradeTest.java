package com.quarinor.speaker.otaservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.ParcelableUtil;

import com.quarinor.speaker.otaservice.util.Otamd5check;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** J6 and J7 over HTTP: the update check, the download, the MD5 check and the install. */
public class HttpUpgradeTest extends DeviceTestBase {

    @Test
    public void newerFirmwareIsCheckedDownloadedVerifiedAndInstalled() throws Exception {
        // One image is older and one newer than ROM 1.0.0.0100; only the newer one, 0120, is
        // expected to be downloaded.
        DeviceHost.firmware("update_1.0.0.0090.zip", 1000);
        DeviceHost.firmware("update_1.0.0.0120.zip", 200000);
        boot();

        assertTrue(host.await(() -> !host.rebootReasons().isEmpty(), 30000));
        assertEquals(Collections.singletonList("recovery-update"), host.rebootReasons());
        assertTrue(host.recovery.commands.get(0).startsWith("--update_package=/sdcard/update_normal.zip\n"));
        assertEquals(Arrays.asList("POST /v1/ota/initial_checkupdate", "GET /firmware/update_1.0.0.0120.zip"), backend.requests);
        // Equal MD5s show that the package on /sdcard matches the served file byte for byte.
        assertEquals(Otamd5check.createMd5(DeviceHost.FIRMWARE + "/update_1.0.0.0120.zip"),
                Otamd5check.createMd5("/sdcard/update_normal.zip"));
        java.util.List<Integer> codes = host.reports(watcher);
        // Reports arrive in order: 3 first, 4 somewhere between, 2 last.
        assertEquals(Integer.valueOf(3), codes.get(0));
        assertTrue(codes.contains(4));
        assertEquals(Integer.valueOf(2), codes.get(codes.size() - 1));
        // These are the keys the next boot reads, the same pair the AfterConnectTest boots start
        // from.
        assertTrue(host.awaitProp("ota_bootthenpublish", "1", 1000));
        assertTrue(host.awaitProp("ota_init_upgrade_flag", "2", 1000));
        assertTrue(host.messages(4096).size() == 1);
    }


    @Test
    public void noNewerFirmwareStoresFlagTwo() throws Exception {
        // The served image equals the running ROM, so the check downloads nothing and stores flag
        // 2.
        DeviceHost.firmware("update_1.0.0.0100.zip", 1000);
        boot();

        assertTrue(host.awaitProp("ota_init_upgrade_flag", "2", 20000));
        assertEquals(Collections.singletonList("POST /v1/ota/initial_checkupdate"), backend.requests);
    }

    @Test
    public void checkRequestIntentStartsTheCheck() throws Exception {
        boot("ota_init_upgrade_flag=2");
        awaitSession();
        // With flag 2 set, no check starts by itself, even after 6 s of clock.
        host.run(6000);
        assertTrue(backend.requests.isEmpty());

        DeviceHost.firmware("update_1.0.0.0120.zip", 1000);
        host.controller.withIntent(new Intent("ota.http_checkup_request")).startCommand(0, 2);
        assertTrue(host.awaitProp("ota_init_upgrade_flag", "1", 20000));
        assertEquals("POST /v1/ota/initial_checkupdate", backend.requests.get(0));
    }

    @Test
    public void hiVoiceUpgradeMessageStartsTheCheck() throws Exception {
        DeviceHost.firmware("update_1.0.0.0120.zip", 1000);
        boot("ota_init_upgrade_flag=2");
        awaitSession();
        // Arg1 5 with "other" must not start a check; arg1 6 with "upgrade", sent below, must.
        host.msgCenter.sendMessage(16384, 5, 0, ParcelableUtil.obtain("other"));
        host.run(3000);
        assertTrue(backend.requests.isEmpty());

        host.msgCenter.sendMessage(16384, 6, 0, ParcelableUtil.obtain("upgrade"));
        assertTrue(host.awaitProp("ota_init_upgrade_flag", "1", 20000));
        assertEquals("POST /v1/ota/initial_checkupdate", backend.requests.get(0));
    }

    @Test
    public void failedCheckIsRetried20To40MinutesLater() throws Exception {
        DeviceHost.stopBackend();
        boot();
        awaitSession();
        host.run(5000);
        // Restarted with an emptied firmware folder, so the retried check finds nothing and stores
        // flag 2.
        backend = DeviceHost.backend();
        // 19 minutes of clock in 1 s steps must pass with no request, then one must arrive within
        // the next 22 minutes.
        host.await(() -> false, 19 * 60000, 1000);
        assertTrue(backend.requests.isEmpty());
        assertTrue(host.await(() -> !backend.requests.isEmpty(), 22 * 60000, 1000));
        assertTrue(host.awaitProp("ota_init_upgrade_flag", "2", 20000));
    }
}
