/*
 * Boots devices in the factory and debug modes chosen by ota_byRouter and checks which Wi-Fi
 * network they save, which files they fetch from the backend and which package recovery gets.
 * setUp empties the backend for each test, boot makes a fresh DeviceHost and tearDown shuts it
 * down.
 */
package com.quarinor.speaker.otaservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.quarinor.speaker.otaservice.util.Otamd5check;

import host.OtaBackend;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11, the factory mode, and J12, the debug modes, with the Wi-Fi networks they join (J15). */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    /**
     * The device writes this file once it has fetched the MD5 file; the second test watches for
     * it.
     */
    private static final File FACTORY_MD5 = new File("/sdcard/update_factory_md5andfilesize.txt");
    private DeviceHost host;
    private OtaBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = DeviceHost.backend();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * Unlike DeviceTestBase, adds no ota_enviro_model line and lets the caller choose whether
     * Wi-Fi starts connected.
     */
    private void boot(boolean online, String... config) throws Exception {
        DeviceHost.config(config);
        // The nanoTime suffix usually gives each boot in the JVM its own device and client id.
        host = new DeviceHost("R1MODE" + System.nanoTime() % 100000, "0100");
        host.wifi(online);
        host.boot();
    }

    private WifiConfiguration joined(String ssid) {
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        // Saved networks keep their SSID in double quotes, as WifiConfigManager writes them;
        // returns null when none matches.
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            if (c.SSID.equals("\"" + ssid + "\"")) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void factoryModeJoinsFactoryWifiFetchesRouterFilesAndInstalls() throws Exception {
        File zip = DeviceHost.firmware("update.zip", 50000);
        boot(true, "ota_byRouter=1");

        assertTrue(host.await(() -> !host.rebootReasons().isEmpty(), 20000));
        assertEquals(Arrays.asList("GET /otaupgrade/md5.txt", "GET /otaupgrade/update.zip"), backend.requests);
        assertEquals(Otamd5check.createMd5(zip.getPath()), Otamd5check.createMd5("/sdcard/update_factory.zip"));
        // The factory mark stays for the next boot, which BootTest shows clearing it.
        assertEquals("factory", host.sysPrivate.readPropKey(1000, "fxotamode"));
        assertTrue(host.recovery.commands.get(0).startsWith("--update_package=/sdcard/update_factory.zip"));
        assertTrue(joined("Vendor_Factory_OTA") != null);
    }

    @Test
    public void factoryBinaryWithWrongMd5StartsAgainFromTheMd5File() throws Exception {
        DeviceHost.firmware("update.zip", 50000);
        boot(true, "ota_byRouter=1");

        // in real time: the clock stands, so the device can't go on to the binary before it changes
        for (int i = 0; i < 2000 && !FACTORY_MD5.exists(); i++) {
            Thread.sleep(10);
        }
        // The loop waits up to 2000 times 10 ms, about 20 s of real time, for the file.
        assertTrue(FACTORY_MD5.exists());
        // The smaller replacement makes the binary fetched next disagree with the MD5 already
        // read, so the device starts over and both requests appear twice.
        DeviceHost.firmware("update.zip", 40000);
        assertTrue(host.await(() -> !host.rebootReasons().isEmpty(), 30000));
        assertEquals(Arrays.asList("GET /otaupgrade/md5.txt", "GET /otaupgrade/update.zip", "GET /otaupgrade/md5.txt",
                "GET /otaupgrade/update.zip"), backend.requests);
    }

    @Test
    public void debug1ModeJoinsItsWifiOfflineThenDownloadsChecksAndInstalls() throws Exception {
        File fw = DeviceHost.firmware("update_1.0.0.0077.zip", 30000);
        // Offline at boot, so the device can only join the debug1 network; the download waits for
        // connectivity.
        boot(false, "ota_byRouter=3", "ota_debug1_ssid=LabNet", "ota_debug1_psw=secret1234",
                "ota_debug1_url=http://router.vendor.example/firmware/" + fw.getName(),
                "ota_debug1_md5=" + Otamd5check.createMd5(fw.getPath()));

        assertTrue(host.await(() -> joined("LabNet") != null, 10000));
        // The WPA key from ota_debug1_psw is stored in quotes.
        assertEquals("\"secret1234\"", joined("LabNet").preSharedKey);
        assertTrue(backend.requests.isEmpty());

        // Connecting Wi-Fi, with the broadcast since the service now runs, lets the download of
        // the configured URL go on.
        host.wifi(true);
        assertTrue(host.await(() -> !host.rebootReasons().isEmpty(), 20000));
        // Only the configured file is fetched; no update check is posted.
        assertEquals(Collections.singletonList("GET /firmware/" + fw.getName()), backend.requests);
        assertTrue(host.recovery.commands.get(0).startsWith("--update_package=/sdcard/update_debug.zip"));
    }
}
