package com.quarinor.speaker.otaservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.MessageDispatchManager;
import android.os.ParcelableUtil;
import android.os.RecoverySystem;
import android.os.SysPrivateManager;
import android.os.SystemProperties;

import com.quarinor.speaker.otaservice.network.mqtt.MqttClientApi;
import com.quarinor.speaker.otaservice.network.mqtt.MqttManager;
import com.quarinor.speaker.otaservice.upgrade.OtaCfgInfo;

import host.OtaBackend;
import host.RecoveryStub;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: what the speaker's Android does for the service, and no more. It registers the
 * vendor services, sets the device properties, mounts /sdcard, reports Wi-Fi, delivers
 * BOOT_COMPLETED and creates the service that the receiver started, and steps Robolectric's clock.
 * It also starts the servers the device talks to: mosquitto and the OTA backend stand-in.
 */
public class DeviceHost {
    public static final File SDCARD = new File("/sdcard");
    public static final File CFG = new File(SDCARD, "otaprop.txt");
    public static final File FIRMWARE = new File("target/firmware-test");
    public static final int BROKER_PORT = 61613;
    private static Process sBroker;
    private static OtaBackend sBackend;

    /** One message the service sent on msgcenter. */
    public static class Msg {
        public final int type, arg1, arg2;
        public final Object value;

        Msg(int type, int arg1, int arg2, Object obj) {
            this.type = type;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.value = obj instanceof ParcelableUtil ? ((ParcelableUtil) obj).getValue() : obj;
        }

        @Override
        public String toString() {
            return type + "(" + arg1 + "," + arg2 + "," + value + ")";
        }
    }

    public final String deviceId;
    public final Application app = RuntimeEnvironment.getApplication();
    public final MessageDispatchManager msgCenter = new MessageDispatchManager();
    public final SysPrivateManager sysPrivate = new SysPrivateManager();
    public final RecoveryStub recovery = new RecoveryStub();
    public final List<Msg> messages = new CopyOnWriteArrayList<>();
    public ServiceController<SysOTAService> controller;

    /**
     * @param deviceId value of ro.deviceid, also the MQTT client id
     * @param romBuild value of ro.build.version.incremental: the ROM version is 1.0.0.romBuild
     */
    public DeviceHost(String deviceId, String romBuild) {
        this.deviceId = deviceId;
        ShadowContextImpl base = Shadow.extract(app.getBaseContext());
        base.setSystemService("msgcenter", msgCenter);
        base.setSystemService("FXSystemPrivate", sysPrivate);
        base.setSystemService(Context.RECOVERY_SERVICE, new RecoverySystem(recovery));
        msgCenter.registerMessageReceiver((type, arg1, arg2, obj) -> messages.add(new Msg(type, arg1, arg2, obj)), -1);
        SystemProperties.set("ro.deviceid", deviceId);
        SystemProperties.set("ro.build.version.incremental", romBuild);
        SystemProperties.set("ro.fxota.mqtt.username", "admin");
        SystemProperties.set("ro.fxota.mqtt.password", "password");
        ShadowEnvironment.setExternalStorageState(SDCARD, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(SDCARD, 1 << 20, 1 << 19, 1 << 19);
        for (int id : new int[] {R.raw.nowupgrade, R.raw.sweet_upgrade_done}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        // the singletons of an earlier boot in this JVM go with it
        if (ReflectionHelpers.getStaticField(MqttClientApi.class, "mInstance") != null) {
            MqttClientApi.getInstance().disConnect(0);
            MqttClientApi.getInstance().close();
        }
        ReflectionHelpers.setStaticField(MqttClientApi.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MqttManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(OtaCfgInfo.class, "mInstance", null);
    }

    /** Writes /sdcard/otaprop.txt with these "key=value" lines, or removes it when there are none. */
    public static void config(String... lines) throws IOException {
        for (String name : new String[] {"update_normal.zip", "update_debug.zip", "update_factory.zip",
                "update_factory_md5andfilesize.txt"}) {
            new File(SDCARD, name).delete();
            new File(SDCARD, name + ".tmp").delete();
        }
        CFG.delete();
        if (lines.length > 0) {
            try (PrintWriter w = new PrintWriter(CFG)) {
                for (String line : lines) {
                    w.println(line);
                }
            }
        }
    }

    /** The keys of a config file. */
    public static java.util.Properties load(File file) throws IOException {
        java.util.Properties p = new java.util.Properties();
        try (java.io.Reader r = new java.io.FileReader(file)) {
            p.load(r);
        }
        return p;
    }

    /** A key of /sdcard/otaprop.txt, or null while the file is being written. */
    public static String prop(String key) {
        try {
            return load(CFG).getProperty(key);
        } catch (IOException e) {
            return null;
        }
    }

    /** Steps the clock until the config file holds that value for the key. */
    public boolean awaitProp(String key, String value, long ms) {
        return await(() -> value.equals(prop(key)), ms);
    }

    /** Reports Wi-Fi connected or lost, with the connectivity broadcast once the service runs. */
    public void wifi(boolean connected) {
        wifi(connected, controller != null);
    }

    public void wifi(boolean connected, boolean broadcast) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        if (broadcast) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        }
    }

    /** Delivers BOOT_COMPLETED and creates the service that the receiver started. */
    public SysOTAService boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            throw new IllegalStateException("BOOT_COMPLETED started no service");
        }
        controller = Robolectric.buildService(SysOTAService.class, started).create().startCommand(0, 1);
        return controller.get();
    }

    public void shutdown() {
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
    }

    /** Steps the clock by ms, letting the real threads (network, files) keep pace. */
    public void run(long ms) {
        await(() -> false, ms);
    }

    /** Steps the clock until the condition holds or ms have passed on it; tells which. */
    public boolean await(BooleanSupplier condition, long ms) {
        return await(condition, ms, 50);
    }

    /** The same in steps of stepMs, for long waits. */
    public boolean await(BooleanSupplier condition, long ms, long stepMs) {
        for (long t = 0; t < ms; t += stepMs) {
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    public List<Msg> messages(int type) {
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages) {
            if (m.type == type) {
                list.add(m);
            }
        }
        return list;
    }

    public List<String> rebootReasons() {
        ShadowPowerManager pm = Shadow.extract(app.getSystemService(Context.POWER_SERVICE));
        return pm.getRebootReasons();
    }

    /** Starts mosquitto on 127.0.0.1:61613 unless something listens there already. */
    public static synchronized void startBroker() throws IOException, InterruptedException {
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket("127.0.0.1", BROKER_PORT)) {
                return;
            } catch (IOException e) {
                if (sBroker == null) {
                    sBroker = new ProcessBuilder("mosquitto", "-p", String.valueOf(BROKER_PORT)).redirectErrorStream(true)
                            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                    Process broker = sBroker;
                    Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
                }
                Thread.sleep(100);
            }
        }
        throw new IOException("mosquitto does not listen on " + BROKER_PORT);
    }

    /** Stops the mosquitto that startBroker started. */
    public static synchronized void stopBroker() throws InterruptedException {
        if (sBroker == null) {
            throw new IllegalStateException("the broker on " + BROKER_PORT + " was not started by the tests");
        }
        sBroker.destroy();
        sBroker.waitFor();
        sBroker = null;
    }

    /** Starts the OTA backend stand-in on port 80 once, on the given folder. */
    public static synchronized OtaBackend startBackend(File firmwareDir, String updateType) throws IOException {
        if (sBackend == null) {
            sBackend = new OtaBackend(firmwareDir, updateType).start(80);
        }
        return sBackend;
    }

    /** Stops the OTA backend stand-in: nothing answers on port 80 until backend() is called. */
    public static synchronized void stopBackend() {
        if (sBackend != null) {
            sBackend.stop();
            sBackend = null;
        }
    }

    /** The tests' OTA backend on FIRMWARE, emptied, with no request recorded. */
    public static OtaBackend backend() throws IOException {
        FIRMWARE.mkdirs();
        for (File f : FIRMWARE.listFiles()) {
            f.delete();
        }
        OtaBackend backend = startBackend(FIRMWARE, "6");
        backend.requests.clear();
        return backend;
    }

    /** Puts a firmware file of random content into FIRMWARE; returns it. */
    public static File firmware(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        new java.util.Random().nextBytes(bytes);
        File f = new File(FIRMWARE, name);
        java.nio.file.Files.write(f.toPath(), bytes);
        return f;
    }

    /** The ret_code of each report of this device seen by the watcher. */
    public List<Integer> reports(Watcher watcher) {
        List<Integer> codes = new ArrayList<>();
        for (String p : watcher.payloads("$events/client/" + deviceId + "/upgraded")) {
            codes.add(Integer.valueOf(p.replaceAll(".*\"ret_code\":(\\d+).*", "$1")));
        }
        return codes;
    }

    /** A client of the broker, as a person with mosquitto_sub: it records what it receives. */
    public static class Watcher implements AutoCloseable {
        public final List<String[]> received = new CopyOnWriteArrayList<>();
        private final MqttClient client;

        public Watcher(String... topics) throws MqttException {
            client = new MqttClient("tcp://localhost:" + BROKER_PORT, "watcher-" + System.nanoTime(), new MemoryPersistence());
            client.connect();
            for (String topic : topics) {
                client.subscribe(topic, 2, (t, m) -> received.add(new String[] {t, new String(m.getPayload()), String.valueOf(m.getQos())}));
            }
        }

        public void publish(String topic, String payload) throws MqttException {
            client.publish(topic, payload.getBytes(), 1, false);
        }

        public List<String> payloads(String topic) {
            List<String> list = new ArrayList<>();
            for (String[] r : received) {
                if (r[0].equals(topic)) {
                    list.add(r[1]);
                }
            }
            return list;
        }

        @Override
        public void close() throws MqttException {
            client.disconnect();
            client.close();
        }
    }
}
