/*
 * Tests UpgraderManagerDefault's request rules through its public calls and observes it only
 * through onReqEvent, which the listener stores in events as "what:name" strings. Each test builds
 * requests with download() or Request.obtainRequest and posts them with post(). awaitEvent then
 * polls events, because results arrive asynchronously. setUp initialises xUtils and DeviceHost
 * before building a fresh manager, and tearDown calls cancelAllReqeust and recycle. Tests that
 * wait for the same string twice clear events in between.
 */
package com.quarinor.speaker.otaservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;

import com.quarinor.speaker.otaservice.DeviceHost;
import com.quarinor.speaker.otaservice.upgrade.Interface.RequestListener;
import com.quarinor.speaker.otaservice.upgrade.UpgradeRequest.Priority;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.xutils.x;

/**
 * J8: the request rules of UpgraderManagerDefault. The main looper is not stepped, so xUtils never
 * delivers a result and every accepted request stays active.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgraderManagerTest {
    /**
     * The listener writes this list while the test thread polls it, and the manager's thread may
     * call the listener, so a copy-on-write list is used.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final RequestListener listener = new RequestListener() {
        @Override
        public void onReqEvent(int what, int arg1, int arg2, Object obj) {
            Request r = (Request) obj;
            events.add(what + ":" + r.getFwUrl().replaceAll(".*/", ""));
        }

        @Override
        public void onReqFailed(Request req, int errorCode, String errorMsg) {
        }

        @Override
        public void onReqProgress(Request req, int percent) {
        }

        @Override
        public void onReqComplete(Request req, Object response) {
        }
    };
    private UpgraderManagerDefault upgrader;
    private File dir;

    @Before
    public void setUp() throws Exception {
        x.Ext.init(RuntimeEnvironment.getApplication());
        DeviceHost.backend();
        dir = new File("target/upgrader-test");
        dir.mkdirs();
        upgrader = new UpgraderManagerDefault(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        upgrader.cancelAllReqeust();
        upgrader.recycle();
    }

    /**
     * The bin path is the type's string form followed by update_<version>.zip inside dir, so the
     * same version posted under two types gets two bin paths.
     */
    private UpgradeRequest download(UpdateType type, String version) throws Exception {
        String name = "update_" + version + ".zip";
        DeviceHost.firmware(name, 1000);
        UpgradeRequest r = new UpgradeRequest(type, "http://dev.home.vendorwifi.example/firmware/" + name);
        r.setFwVer(version);
        r.setBinPath(new File(dir, type + name).getPath());
        return r;
    }

    /**
     * Does not clear events, so if the expected string is already in the list from an earlier
     * step, the wait passes at once.
     */
    private void post(Request r, String expected) throws InterruptedException {
        upgrader.postReqeust(r, listener);
        awaitEvent(expected);
    }

    private void awaitEvent(String expected) throws InterruptedException {
        for (int i = 0; i < 200 && !events.contains(expected); i++) {
            Thread.sleep(10);
        }
        assertTrue(events + " lacks " + expected, events.contains(expected));
    }

    @Test
    public void oneActiveRequestPerTypeAndNeverTheSameUrlTwice() throws Exception {
        // The first check (/v1/a) is expected to give 18 and never completes. A second check of
        // the same type (/v1/b) is then expected to give 8.
        post(Request.obtainRequest(Request.ReqType.REQ_UPDATE_CHECK, "http://dev.home.vendorwifi.example/v1/a", null), "18:a");
        post(Request.obtainRequest(Request.ReqType.REQ_UPDATE_CHECK, "http://dev.home.vendorwifi.example/v1/b", null), "8:b");

        UpgradeRequest debug = download(UpdateType.UPDATE_TYPE_DEBUG, "1.0.0.0001");
        post(debug, "18:update_1.0.0.0001.zip");
        // Uses the URL of the still-active debug download under another type, and is expected to
        // give 8 rather than 18.
        UpgradeRequest factory = new UpgradeRequest(UpdateType.UPDATE_TYPE_FACTORY, debug.getFwUrl());
        factory.setBinPath(new File(dir, "factory.zip").getPath());
        upgrader.postReqeust(factory, listener);
        awaitEvent("8:update_1.0.0.0001.zip");

        // Requests without a URL are equal and hash alike across obtainRequest calls, while one
        // with a URL differs, so the URL takes part in equality.
        Request noUrl = Request.obtainRequest(Request.ReqType.REQ_UPDATE_CHECK);
        assertEquals(noUrl, Request.obtainRequest(Request.ReqType.REQ_UPDATE_CHECK));
        assertEquals(noUrl.hashCode(), Request.obtainRequest(Request.ReqType.REQ_UPDATE_CHECK).hashCode());
        assertNotEquals(noUrl, Request.obtainRequest(Request.ReqType.REQ_UPDATE_CHECK, "http://dev.home.vendorwifi.example/v1/a", null));
    }

    @Test
    public void runningUpgradeIsReplacedOnlyByANewerOneOfHigherPriority() throws Exception {
        // MQTT build 0120 gets 18. The newer HTTP build 0130 and the older silent build 0110 both
        // get 8.
        post(download(UpdateType.UPDATE_TYPE_MQTT_NORMAL, "1.0.0.0120"), "18:update_1.0.0.0120.zip");
        post(download(UpdateType.UPDATE_TYPE_HTPP_NORMAL, "1.0.0.0130"), "8:update_1.0.0.0130.zip");
        post(download(UpdateType.UPDATE_TYPE_SILENT, "1.0.0.0110"), "8:update_1.0.0.0110.zip");

        // Silent build 0140 gets 18, and the entry just before it is 9 for 0120, so the old
        // request's event is logged first.
        post(download(UpdateType.UPDATE_TYPE_SILENT, "1.0.0.0140"), "18:update_1.0.0.0140.zip");
        assertEquals("9:update_1.0.0.0120.zip", events.get(events.size() - 2));

        // Never posted: it only supplies the URL and bin path of update_1.0.0.0150.zip to the
        // IMMEDIATE-priority request below.
        UpgradeRequest mqtt = download(UpdateType.UPDATE_TYPE_MQTT_NORMAL, "1.0.0.0150");
        UpgradeRequest immediate = new UpgradeRequest(UpdateType.UPDATE_TYPE_MQTT_NORMAL, mqtt.getFwUrl(), Priority.IMMEDIATE);
        immediate.setFwVer("1.0.0.0150");
        immediate.setBinPath(mqtt.getBinPath());
        post(immediate, "18:update_1.0.0.0150.zip");
        assertEquals("9:update_1.0.0.0140.zip", events.get(events.size() - 2));
    }

    @Test
    public void newerUpgradeArrivingBeforeTheOlderOneStartedReplacesIt() throws Exception {
        // Reads the private thread by reflection so its looper can be paused, which lets both
        // posts queue before either is handled.
        HandlerThread thread = ReflectionHelpers.getField(upgrader, "mUpgraderThread");
        shadowOf(thread.getLooper()).pause();
        upgrader.postReqeust(download(UpdateType.UPDATE_TYPE_MQTT_NORMAL, "1.0.0.0120"), listener);
        upgrader.postReqeust(download(UpdateType.UPDATE_TYPE_SILENT, "1.0.0.0140"), listener);
        shadowOf(thread.getLooper()).unPause();
        awaitEvent("18:update_1.0.0.0140.zip");
        // Gives late events time to arrive, so the exact list below also shows that 0120 never got
        // 18.
        Thread.sleep(200);
        assertEquals(Arrays.asList("9:update_1.0.0.0120.zip", "18:update_1.0.0.0140.zip"), events);
    }

    @Test
    public void stopRestartAndCancelAll() throws Exception {
        UpgradeRequest r = download(UpdateType.UPDATE_TYPE_MQTT_NORMAL, "1.0.0.0120");
        post(r, "18:update_1.0.0.0120.zip");
        upgrader.stopAll();
        awaitEvent("17:update_1.0.0.0120.zip");
        // Cleared so the next wait for 18 cannot match the 18 from the first post; the same holds
        // for the clear before the final post.
        events.clear();
        upgrader.restartAll();
        awaitEvent("18:update_1.0.0.0120.zip");
        upgrader.cancelAllReqeust();
        awaitEvent("9:update_1.0.0.0120.zip");

        events.clear();
        upgrader.restartAll();
        post(r, "18:update_1.0.0.0120.zip");
        // The one entry is the new post's 18, so restartAll after cancelAllReqeust added no event.
        assertEquals(1, events.size());
    }
}
