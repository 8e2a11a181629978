package com.quarinor.speaker.otaservice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quarinor.speaker.otaservice.upgrade.SysOTAGlobal;
import com.quarinor.speaker.otaservice.util.PropertiesHelper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start (start.sh): mosquitto, the OTA backend stand-in on a firmware folder, and the
 * device booted in its host for a given time, in the develop environment, with Robolectric's
 * clock stepped along with real time.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDevice {

    @Test
    public void start() throws Exception {
        File firmware = new File(System.getProperty("start.firmware", "firmware"));
        firmware.mkdirs();
        DeviceHost.startBroker();
        DeviceHost.startBackend(firmware, System.getProperty("start.type", "6"));
        PropertiesHelper.writeProperties(DeviceHost.CFG.getPath(), "ota_enviro_model", "1");

        DeviceHost host = new DeviceHost(System.getProperty("start.id", "R1DEMO0001"), System.getProperty("start.rom", "0100"));
        host.wifi(true);
        host.boot();
        System.out.println("StartDevice: log file " + SysOTAGlobal.OTA_LOG_FILE_PATH + "SysOTAService.log");
        long last = System.currentTimeMillis();
        long end = last + 1000 * Long.parseLong(System.getProperty("start.seconds", "600"));
        while (last < end) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        host.shutdown();
    }
}
