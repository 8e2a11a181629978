/*
 * Checks how OtaCfgInfo reads the config file written by DeviceHost.config, upgrades and rewrites
 * it, and how updateCfg changes stored state for each numbered state and update type. Setup fixes
 * the ROM version at 0100, points the local copy at a fresh absent file and clears the mInstance
 * singleton, so each test's OtaCfgInfo.get() reads its own config. Results are read both from
 * getters and from the properties reloaded from DeviceHost.CFG, so the tests see what is written
 * as well as what is held.
 */
package com.quarinor.speaker.otaservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.quarinor.speaker.otaservice.DeviceHost;

import java.io.File;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** J2: the config file, and the states updateCfg stores. */
@RunWith(RobolectricTestRunner.class)
public class OtaCfgInfoTest {
    private File local;

    @Before
    public void setUp() throws Exception {
        SystemProperties.set("ro.build.version.incremental", "0100");
        local = File.createTempFile("otaprop", ".txt");
        // Deleting the temp file keeps only a unique path; the copy must not exist before
        // OtaCfgInfo writes it.
        local.delete();
        SysOTAGlobal.OTA_CFG_FILE_LOCAL = local.getPath();
        // Without this reset, get() would return the instance built from an earlier test's config.
        ReflectionHelpers.setStaticField(OtaCfgInfo.class, "mInstance", null);
    }

    @Test
    public void version10FileIsReadMovedTo11AndWrittenBackWithItsCopy() throws Exception {
        DeviceHost.config("update_cfg_version=1.0", "ota_enviro_model=1", "ota_fw_bin_url=http://h/update_1.0.0.0120.zip",
                "ota_bootthenpublish=1");
        OtaCfgInfo cfg = OtaCfgInfo.get();

        assertEquals("dev.home.vendorwifi.example", cfg.getMqttHost());
        // Environment model 1 gives port 61613 without SSL.
        assertEquals(61613, cfg.getMqttPort());
        assertFalse(cfg.getMqttSsl());
        assertEquals("http://dev.home.vendorwifi.example/v1/ota/initial_checkupdate", cfg.getCheckUpdateURL());
        // Boot publish comes from ota_bootthenpublish=1 in the file.
        assertEquals(1, cfg.getBoot_publish());
        assertEquals(0, cfg.getMqtt_trigger());
        Properties p = DeviceHost.load(DeviceHost.CFG);
        // The file is rewritten at version 1.1: the firmware URL is kept, the previous version is
        // derived from the ROM string 0100 as 1.0.0.0100, and the init upgrade flag becomes 0.
        assertEquals("1.1", p.getProperty("update_cfg_version"));
        assertEquals("http://h/update_1.0.0.0120.zip", p.getProperty("ota_fw_bin_url"));
        assertEquals("1.0.0.0100", p.getProperty("ota_pre_fw_ver"));
        assertEquals("0", p.getProperty("ota_init_upgrade_flag"));
        // The local copy must hold the same properties as the main file.
        assertEquals(p, DeviceHost.load(local));
        // The version is taken from the update_<version>.zip name, and a name without one gives an
        // empty string.
        assertEquals("1.0.0.0120", cfg.getVerFromUrl(cfg.getFw_url()));
        assertEquals("", cfg.getVerFromUrl("http://h/update.zip"));
    }

    @Test
    public void environmentPicksBrokerAndCheckUrl() throws Exception {
        DeviceHost.config("ota_enviro_model=2");
        OtaCfgInfo cfg = OtaCfgInfo.get();
        assertEquals("sit.home.vendor.example", cfg.getMqttHost());
        // Model 2 uses port 8883 with SSL.
        assertEquals(8883, cfg.getMqttPort());
        assertTrue(cfg.getMqttSsl());

        // The singleton is reset again so the next get() reads model 7.
        ReflectionHelpers.setStaticField(OtaCfgInfo.class, "mInstance", null);
        DeviceHost.config("ota_enviro_model=7");
        assertEquals("http://home.vendor.example/v1/ota/initial_checkupdate", OtaCfgInfo.get().getCheckUpdateURL());
    }

    private static UpgradeRequest request(UpdateType type) {
        UpgradeRequest r = new UpgradeRequest(type, "http://h/update_1.0.0.0120.zip");
        r.setFwVer("1.0.0.0120");
        r.setFileMd5("abc");
        r.setFileSize(1234);
        return r;
    }

    @Test
    public void downloadStartStoresTheFirmwareByType() throws Exception {
        DeviceHost.config("ota_byRouter=2");
        OtaCfgInfo cfg = OtaCfgInfo.get();
        // State 16 stores the URL, version, size (kept as the string "1234") and update type.
        cfg.updateCfg(request(UpdateType.UPDATE_TYPE_MQTT_NORMAL), 16);
        assertEquals("http://h/update_1.0.0.0120.zip", cfg.getFw_url());
        assertEquals("1.0.0.0120", cfg.getCur_fw_ver());
        assertEquals("1234", cfg.getFw_bin_size());
        assertEquals(UpdateType.UPDATE_TYPE_MQTT_NORMAL, cfg.getFw_update_mode());
        // An MQTT normal request leaves the trigger at 0 and writes ota_update_mode as
        // check_update, the same action name the MQTT pushes use.
        assertEquals(0, cfg.getMqtt_trigger());
        assertEquals("check_update", DeviceHost.load(DeviceHost.CFG).getProperty("ota_update_mode"));

        cfg.updateCfg(request(UpdateType.UPDATE_TYPE_SILENT), 16);
        assertEquals(UpdateType.UPDATE_TYPE_SILENT, cfg.getFw_update_mode());
        // A silent request sets the trigger to 1.
        assertEquals(1, cfg.getMqtt_trigger());
        cfg.updateCfg(request(UpdateType.UPDATE_TYPE_PART_COMPULSORY), 16);
        assertEquals(UpdateType.UPDATE_TYPE_PART_COMPULSORY, cfg.getFw_update_mode());

        UpgradeRequest debug = new UpgradeRequest(UpdateType.UPDATE_TYPE_DEBUG, "http://h/debug.zip");
        cfg.updateCfg(debug, 16);
        // A debug request in state 16 leaves the stored URL unchanged.
        assertEquals("http://h/update_1.0.0.0120.zip", cfg.getFw_url());
        cfg.updateCfg(debug, 19);
        // In state 19 a debug request marks no boot publish and keeps ota_byRouter at 2, unlike
        // the full compulsory request below.
        assertEquals(0, cfg.getBoot_publish());
        assertEquals(2, cfg.getOta_byRouter());
    }

    @Test
    public void installStartMarksTheBootAndFailureOrEndResetsIt() throws Exception {
        DeviceHost.config("ota_byRouter=2");
        OtaCfgInfo cfg = OtaCfgInfo.get();
        UpgradeRequest full = request(UpdateType.UPDATE_TYPE_FULL_COMPULSORY);
        cfg.updateCfg(full, 16);
        // State 19 after 16 sets boot publish to 1, clears ota_byRouter and the trigger, and
        // writes ota_bootthenpublish=1 to the file.
        cfg.updateCfg(full, 19);
        assertEquals(1, cfg.getBoot_publish());
        assertEquals(0, cfg.getOta_byRouter());
        assertEquals(0, cfg.getMqtt_trigger());
        assertEquals("1", DeviceHost.load(DeviceHost.CFG).getProperty("ota_bootthenpublish"));

        // Each of states 7, 20 and 21, reached after 16 and 19, resets the stored upgrade: no boot
        // publish, empty URL and previous version, trigger 1 and HTTP normal mode.
        for (int state : new int[] {7, 20, 21}) {
            cfg.updateCfg(full, 16);
            cfg.updateCfg(full, 19);
            cfg.updateCfg(full, state);
            assertEquals(0, cfg.getBoot_publish());
            assertEquals("", cfg.getFw_url());
            assertEquals("", cfg.getPre_fw_ver());
            assertEquals(1, cfg.getMqtt_trigger());
            assertEquals(UpdateType.UPDATE_TYPE_HTPP_NORMAL, cfg.getFw_update_mode());
        }
        cfg.updateOtaInitUpgradeFlag(2);
        assertEquals("2", DeviceHost.load(DeviceHost.CFG).getProperty("ota_init_upgrade_flag"));
    }
}
