/*
 * Boots a device with Wi-Fi off and switches the network to check when the MQTT session starts,
 * retries and ends, and what a service stop removes. Setup starts the broker, boots and runs 3
 * seconds to show nothing connects without network. Each test then toggles host.wifi and reads the
 * 2097152 messages, the MqttClientApi singleton's state, MqttManager log lines and the registered
 * receivers.
 */
package com.quarinor.speaker.otaservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.quarinor.speaker.otaservice.network.mqtt.MqttClientApi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** J3, the network watch, J13, network lost, and J14, the service stop. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private DeviceHost host;

    @Before
    public void setUp() throws Exception {
        DeviceHost.startBroker();
        DeviceHost.config("ota_enviro_model=1", "ota_init_upgrade_flag=2");
        host = new DeviceHost("R1NET" + System.nanoTime() % 100000, "0100");
        host.wifi(false);
        host.boot();
        host.run(3000);
        assertTrue(host.messages(2097152).isEmpty());
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void wifiConnectedStartsTheSessionAfterTheDelayAndLostStopsIt() {
        host.wifi(true);
        // One second after Wi-Fi comes up the session has not started, so the start is delayed; it
        // must come within 10 more seconds.
        host.run(1000);
        assertTrue(host.messages(2097152).isEmpty());
        assertTrue(host.await(() -> !host.messages(2097152).isEmpty(), 10000));
        assertEquals("2097152(1,1,false)", host.messages(2097152).get(0).toString());

        host.wifi(false);
        assertTrue(host.await(() -> host.messages(2097152).size() == 2, 5000));
        // Losing Wi-Fi sends (1,0,null), and the client then disconnects.
        assertEquals("2097152(1,0,null)", host.messages(2097152).get(1).toString());
        assertTrue(host.await(() -> !MqttClientApi.getInstance().isConnect(), 5000));
    }

    @Test
    public void lostNetworkEndsTheMqttCheckLoop() throws Exception {
        DeviceHost.stopBroker();
        try {
            host.wifi(true);
            // With the broker down every connect fails, and 25 seconds give at least two checks of
            // the retry loop.
            host.run(25000);
            assertTrue(mqttChecks() >= 2);
            host.wifi(false);
            host.run(2000);
            long checks = mqttChecks();
            // No new check during 30 seconds after the loss shows the loop ended rather than just
            // slowed.
            host.run(30000);
            assertEquals(checks, mqttChecks());
        } finally {
            DeviceHost.startBroker();
        }
    }

    private static long mqttChecks() {
        // Counts the log lines tagged MqttManager whose message is exactly MSG_MQTT_CHECK, over
        // the whole run so far.
        return ShadowLog.getLogsForTag("MqttManager").stream().filter(l -> l.msg.equals("MSG_MQTT_CHECK")).count();
    }

    @Test
    public void offlineDeviceChecksTheNetworkAgainEvery120Seconds() {
        host.wifi(true, false);
        // 100 seconds pass with no session, then one must start within 30 more, which fits a
        // recheck near 120 seconds.
        host.run(100000);
        assertTrue(host.messages(2097152).isEmpty());
        assertTrue(host.await(() -> !host.messages(2097152).isEmpty(), 30000));
    }

    @Test
    public void stopUnsubscribesAndUnregisters() throws Exception {
        host.wifi(true);
        assertTrue(host.await(() -> !host.messages(2097152).isEmpty(), 10000));
        Thread.sleep(500);
        // Receivers registered before the stop, to compare with the count after it.
        int receivers = shadowOf(host.app).getRegisteredReceivers().size();
        List<String> arrived = new CopyOnWriteArrayList<>();
        // The listener records topics only, so arrived.size() counts the messages the client
        // delivered.
        MqttClientApi.getInstance().addMessageListener((topic, message) -> arrived.add(topic));
        try (DeviceHost.Watcher watcher = new DeviceHost.Watcher()) {
            watcher.publish("device/" + host.deviceId + "/probe/request/c1", "{}");
            assertTrue(host.await(() -> arrived.size() == 1, 5000));

            host.shutdown();
            assertEquals("2097152(1,0,null)", host.messages(2097152).get(1).toString());
            // The stop unregisters exactly one receiver.
            assertEquals(receivers - 1, shadowOf(host.app).getRegisteredReceivers().size());
            host.run(1000);
            watcher.publish("device/" + host.deviceId + "/probe/request/c7", "{}");
            watcher.publish("$events/broker/" + host.deviceId + "/upgrade", "{}");
            host.run(2000);
            // Neither the probe nor the upgrade published after the stop reaches the listener.
            assertEquals(1, arrived.size());
        }
    }
}
