/*
 * Boots a device with its own MQTT session and checks connect, subscriptions and the probe reply
 * against a broker the tests start and stop. There is no shared setup: each test starts the broker
 * in the state it needs and then calls boot. tearDown closes the watcher, shuts the host down and
 * starts the broker again, so later tests find it running.
 */
package com.quarinor.speaker.otaservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarinor.speaker.otaservice.network.mqtt.MqttClientApi;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4: the MQTT session of the normal mode, and the probe that shows it is up. */
@RunWith(RobolectricTestRunner.class)
public class MqttSessionTest {
    private DeviceHost host;
    private DeviceHost.Watcher watcher;

    @After
    public void tearDown() throws Exception {
        watcher.close();
        host.shutdown();
        DeviceHost.startBroker();
    }

    private void boot() throws Exception {
        DeviceHost.config("ota_enviro_model=1", "ota_init_upgrade_flag=2");
        // The nanoTime suffix gives each boot its own device id, with at most five extra digits,
        // so topics from earlier runs do not match.
        host = new DeviceHost("R1MQTT" + System.nanoTime() % 100000, "0100");
        host.wifi(true);
        host.boot();
    }

    @Test
    public void connectsSubscribesAndAnswersTheProbe() throws Exception {
        DeviceHost.startBroker();
        boot();
        assertTrue(host.await(() -> !host.messages(2097152).isEmpty(), 20000));
        // The first 2097152 message after connecting is (1,1,false).
        assertEquals("2097152(1,1,false)", host.messages(2097152).get(0).toString());
        watcher = new DeviceHost.Watcher("device/#");
        // Half a second lets the watcher's subscription settle before it publishes.
        Thread.sleep(500);

        // The response must come on the response topic with the same last segment, c7.
        String request = "device/" + host.deviceId + "/probe/request/c7";
        watcher.publish(request, "{}");
        String response = "device/" + host.deviceId + "/probe/response/c7";
        assertTrue(host.await(() -> !watcher.payloads(response).isEmpty(), 5000));
        long now = System.currentTimeMillis() / 1000;
        // Every non-digit is stripped, so the payload must hold one number: the reply time in Unix
        // seconds, within a minute of now.
        long stamp = Long.parseLong(watcher.payloads(response).get(0).replaceAll("\\D", ""));
        assertTrue(Math.abs(now - stamp) < 60);
    }

    @Test
    public void topicsQueuedByAFailedFirstConnectAreSubscribedOnceItConnects() throws Exception {
        DeviceHost.startBroker();
        // Stopping right after starting makes the device's first connect fail.
        DeviceHost.stopBroker();
        boot();
        host.run(500);
        // Waiting until no connect attempt is in progress ensures the failure happened before the
        // broker comes back.
        assertTrue(host.await(() -> !MqttClientApi.getInstance().isConnecting(), 5000));
        host.run(3000);
        DeviceHost.startBroker();
        assertTrue(host.await(() -> MqttClientApi.getInstance().isConnect(), 30000));
        Thread.sleep(500);

        watcher = new DeviceHost.Watcher("$events/client/#");
        watcher.publish("device/" + host.deviceId + "/sound_effect/change/request", "{\"effect\":2}");
        // Version 1.0.0.0090 is older than the ROM's, so a refusal report with code 0 is the
        // expected sign that the upgrade topic was subscribed.
        watcher.publish("$events/broker/" + host.deviceId + "/upgrade", "{\"action\":\"check_update\",\"fw_bin_url\":"
                + "\"http://x/update_1.0.0.0090.zip\",\"fw_ver\":\"1.0.0.0090\",\"file_size\":10,\"file_md5\":\"0\"}");
        assertTrue(host.await(() -> !watcher.received.isEmpty() && host.messages(2097152).size() > 1, 5000));
        List<DeviceHost.Msg> notices = host.messages(2097152);
        // The sound effect request reaches the other apps as (0,0,...), with the slashes in its
        // topic escaped.
        assertTrue(notices.toString(), notices.toString().contains("2097152(0,0,{\"topic\":\"device\\/" + host.deviceId
                + "\\/sound_effect\\/change\\/request\",\"body\":{\"effect\":2}})"));
        assertEquals(java.util.Collections.singletonList(0), host.reports(watcher));
    }
}
