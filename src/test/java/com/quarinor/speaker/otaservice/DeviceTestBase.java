package com.quarinor.speaker.otaservice;

import static org.junit.Assert.assertTrue;

import host.OtaBackend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests that boot an online device in the develop environment, with mosquitto, the
 * OTA backend stand-in and a watcher of the device's reports and replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {
    private static int sBoots = 0;
    protected DeviceHost host;
    protected DeviceHost.Watcher watcher;
    protected OtaBackend backend;

    @Before
    public void startServers() throws Exception {
        DeviceHost.startBroker();
        backend = DeviceHost.backend();
        watcher = new DeviceHost.Watcher("$events/client/#", "device/#");
    }

    @After
    public void stopDevice() throws Exception {
        watcher.close();
        host.shutdown();
    }

    /** Boots the device, ROM 1.0.0.0100, with these config lines besides ota_enviro_model=1. */
    protected void boot(String... config) throws Exception {
        List<String> lines = new ArrayList<>(Arrays.asList(config));
        lines.add("ota_enviro_model=1");
        DeviceHost.config(lines.toArray(new String[0]));
        host = new DeviceHost("R1TEST" + (++sBoots), "0100");
        host.wifi(true);
        host.boot();
    }

    /**
     * Waits until the device tells the other apps that its MQTT session is up, then gives the
     * broker real time to take the subscriptions sent with it.
     */
    protected void awaitSession() throws InterruptedException {
        assertTrue(host.await(() -> !host.messages(2097152).isEmpty(), 20000));
        Thread.sleep(500);
    }
}
