/*
 * Drives MQTT events into a booted, connected device and checks what the service passes on. Setup
 * boots with ota_init_upgrade_flag=2, waits for the session and clears the host's recorded
 * messages, so each test sees only the messages its own publishes cause. The watcher publishes on
 * the device's event topics, the host records messages by code and the backend records HTTP
 * requests. The last test goes the other way: it sends code 4194304 through the message center and
 * reads what the watcher receives.
 */
package com.quarinor.speaker.otaservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.ParcelableUtil;

import com.quarinor.speaker.otaservice.upgrade.OtaCfgInfo;

import org.junit.Before;
import org.junit.Test;

/** J9, the MQTT events the device subscribes, and J10, publishing for the other apps. */
public class MqttEventsTest extends DeviceTestBase {

    @Before
    public void bootConnected() throws Exception {
        boot("ota_init_upgrade_flag=2");
        awaitSession();
        host.messages.clear();
    }

    /**
     * Builds the device's broker event topic; for example, kind "request_log" gives
     * $events/broker/<deviceId>/request_log.
     */
    private String topic(String kind) {
        return "$events/broker/" + host.deviceId + "/" + kind;
    }

    @Test
    public void bindWithStatus200NotifiesReportsAndChecks() throws Exception {
        // Flag 0 replaces the 2 from setup because this test expects the bind to end in a POST to
        // initial_checkupdate.
        OtaCfgInfo.get().updateOtaInitUpgradeFlag(0);
        watcher.publish(topic("binded/app1"), "{\"status\":200}");

        assertTrue(host.await(() -> !host.messages(33554432).isEmpty(), 5000));
        // Slashes are written as \/ because the forwarded info is JSON text with escaped slashes.
        String info = "{\"topic\":\"" + topic("binded/app1").replace("/", "\\/") + "\",\"body\":{\"status\":200}}";
        assertEquals("2097152(1,1," + info + ")", host.messages(2097152).get(0).toString());
        // The report value must be {"key":"bind","data":{"success":"<digits>"}}, with only digits
        // inside the success string.
        assertTrue(host.messages(33554432).get(0).value.toString().matches("\\{\"key\":\"bind\",\"data\":\\{\"success\":\"\\d+\"}}"));
        // The check request gets up to 20 seconds, longer than the 5 seconds allowed for the
        // messages.
        assertTrue(host.await(() -> !backend.requests.isEmpty(), 20000));
        assertEquals("POST /v1/ota/initial_checkupdate", backend.requests.get(0));
    }

    @Test
    public void bindWithOtherStatusReportsFailure() throws Exception {
        watcher.publish(topic("binded/app1"), "{\"status\":500}");

        assertTrue(host.await(() -> !host.messages(33554432).isEmpty(), 5000));
        assertTrue(host.messages(33554432).get(0).value.toString().contains("\"failed\""));
        // A failed bind is still forwarded once on 2097152; only the report differs.
        assertEquals(1, host.messages(2097152).size());
    }

    @Test
    public void unbindAndOtherTopicsGoToTheOtherApps() throws Exception {
        watcher.publish(topic("unbinded/app1"), "{\"a\":1}");
        assertTrue(host.await(() -> host.messages(2097152).size() == 1, 5000));
        watcher.publish(topic("request_log"), "{\"level\":3}");
        assertTrue(host.await(() -> host.messages(2097152).size() == 2, 5000));

        DeviceHost.Msg unbind = host.messages(2097152).get(0);
        // Unbind arrives as (1,0,...) and request_log as (0,0,...), while bind in the first test
        // arrives as (1,1,...).
        assertEquals("2097152(1,0,{\"topic\":\"" + topic("unbinded/app1").replace("/", "\\/") + "\",\"body\":{\"a\":1}})", unbind.toString());
        DeviceHost.Msg log = host.messages(2097152).get(1);
        assertEquals("2097152(0,0,{\"topic\":\"" + topic("request_log").replace("/", "\\/") + "\",\"body\":{\"level\":3}})", log.toString());
    }

    @Test
    public void publishRequestFromOtherAppsIsSentAndMalformedOneDropped() throws Exception {
        String report = "device/" + host.deviceId + "/music/status/report";
        // This request has no body, so it must be dropped; the two later ones are expected in the
        // order they were sent.
        host.msgCenter.sendMessage(4194304, 0, 0, ParcelableUtil.obtain("{\"topic\":\"" + report + "\"}"));
        host.msgCenter.sendMessage(4194304, 0, 0, ParcelableUtil.obtain("{\"topic\":\"" + report + "\",\"body\":\"playing\",\"qos\":1}"));
        host.msgCenter.sendMessage(4194304, 0, 0, ParcelableUtil.obtain("{\"topic\":\"" + report + "\",\"body\":\"paused\",\"qos\":7}"));

        assertTrue(host.await(() -> watcher.payloads(report).size() == 2, 5000));
        // Running 500 ms more after two payloads arrive shows the dropped request does not turn up
        // late as a third.
        host.run(500);
        assertEquals(java.util.Arrays.asList("playing", "paused"), watcher.payloads(report));
        // The third field of each received record is 1 for the request with qos 1 and 2 for the
        // one that asked for qos 7.
        assertEquals("1", watcher.received.get(0)[2]);
        assertEquals("2", watcher.received.get(1)[2]);
    }
}
