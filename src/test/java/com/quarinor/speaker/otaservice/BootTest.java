/*
 * Boots the service with Wi-Fi off and checks what it does before any network is up: the default
 * config file it writes, the factory mode it clears, the MQTT options it builds and the log file
 * for its tag.
 */
package com.quarinor.speaker.otaservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.quarinor.speaker.otaservice.network.mqtt.MqttClientApi;
import com.quarinor.speaker.otaservice.network.mqtt.MqttClientOptions;
import com.quarinor.speaker.otaservice.upgrade.SysOTAGlobal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    private DeviceHost host;

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void bootWritesDefaultConfigAndClearsLeftoverFactoryMode() throws Exception {
        DeviceHost.config();
        host = new DeviceHost("R1BOOT", "0100");
        // A factory mode left over from an earlier run, which the boot must reset to an empty
        // string.
        host.sysPrivate.writePropKey(1000, "fxotamode", "factory");
        // Overrides the admin user name that the DeviceHost constructor set, so the options must
        // take it from this property.
        SystemProperties.set("ro.fxota.mqtt.username", "speaker");
        host.wifi(false);
        host.boot();

        assertTrue(host.await(() -> DeviceHost.CFG.exists() && "".equals(host.sysPrivate.readPropKey(1000, "fxotamode")), 5000));
        Properties p = DeviceHost.load(DeviceHost.CFG);
        // Derived from ro.build.version.incremental 0100 as 1.0.0.0100.
        assertEquals("1.0.0.0100", p.getProperty("ota_pre_fw_ver"));
        assertEquals("0", p.getProperty("ota_byRouter"));
        assertEquals("1.1", p.getProperty("update_cfg_version"));
        assertEquals("initial_update", p.getProperty("ota_update_mode"));
        // Only owner read and write, that is mode 0600.
        assertEquals(EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
                Files.getPosixFilePermissions(DeviceHost.CFG.toPath()));

        // The options are private, so they are read from the singleton by reflection.
        MqttClientOptions options = ReflectionHelpers.getField(MqttClientApi.getInstance(), "mClientOptions");
        // A freshly written config gives a TLS URI on port 8883.
        assertEquals("ssl://home.vendor.example:8883", options.getServerUri());
        assertTrue(options.getSocketFactory() instanceof SSLSocketFactory);
        assertEquals("speaker", options.getUserName());
        assertEquals("password", new String(options.getPassword()));
    }

    @Test
    public void entriesLandInTheLogFile() throws Exception {
        DeviceHost.config();
        host = new DeviceHost("R1LOG", "0100");
        host.wifi(false);
        host.boot();
        File log = new File(SysOTAGlobal.OTA_LOG_FILE_PATH, "SysOTAService.log");
        // Entries are written as time, level letter, slash, tag, colon and message, so the D and V
        // lines are matched by substring.
        assertTrue(host.await(() -> read(log).contains("D/SysOTAService: MSG_NETWORK_CHECK"), 5000));
        assertTrue(read(log).contains("V/SysOTAService: SysOTAService created!"));
    }

    /**
     * Returns an empty string while the file is missing or unreadable, so await keeps polling
     * instead of throwing.
     */
    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            return "";
        }
    }
}
