/*
 * Wraps a shared MQTT client for the OTA service. It builds connection options from OtaCfgInfo,
 * connects, subscribes a fixed set of device topics, and hands every incoming message to a private
 * HandlerThread. Arriving payloads are parsed by UpdateUtil.parseMqttEvent into Request objects,
 * mapped by request type to MSG_* codes, and handled on that thread, which notifies SystemMonitor
 * or the service, or publishes replies. startMqtt connects and posts a connection check that
 * repeats every 10 s while the client is offline; the connect listener merges pending checks and
 * resubscribes queued topics; stopMqtt disconnects through the same queue, so stop and check stay
 * ordered. The startup flags are written from the connect callback and read by the reconnect path.
 */
package com.quarinor.speaker.otaservice.network.mqtt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageDispatchManager;
import android.os.ParcelableUtil;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quarinor.speaker.otaservice.SysOTAService;
import com.quarinor.speaker.otaservice.SystemMonitor;
import com.quarinor.speaker.otaservice.logger.Impl.LoggerFX;
import com.quarinor.speaker.otaservice.upgrade.OtaCfgInfo;
import com.quarinor.speaker.otaservice.upgrade.Request;
import com.quarinor.speaker.otaservice.upgrade.UpdateUtil;
import com.quarinor.speaker.otaservice.util.SystemUtil;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

/**
 * Description:MQTT对象管理类，提供便利的接口调操作MQTT <br>
 */
public class MqttManager {

    private static final String TAG = "MqttManager";
    /**
     * Gates only the success logging in OtaActionListener.onSuccess; failures are always logged.
     */
    private static final boolean DEBUG = true;

    /**
     * Standard MQTT QoS levels: 0 at most once, 1 at least once, 2 exactly once. publish replaces
     * any value outside 0..2 with the default.
     */
    public static final int MQTT_QOS0 = 0;
    public static final int MQTT_QOS1 = 1;
    public static final int MQTT_QOS2 = 2;
    /**
     * Used by the subscribe overloads that take a listener; publishing defaults to the same level.
     */
    private static final int SUBSCRIBE_DEFAULT_QOS = MQTT_QOS2;
    // default qos
    private static final int PUBLISH_DEFAULT_QOS = MQTT_QOS2;
    /**
     * Delay in milliseconds between connection checks while the client is not connected.
     */
    private static final long TIME_INTERVAL_MQTT = 10 * 1000;
    /**
     * Bound to workThread's looper; every MSG_* code is processed there, one at a time, in posting
     * order.
     */
    private Handler workHandler;
    private HandlerThread workThread;

    /**
     * Work codes for workHandler. The first five carry a parsed Request in msg.obj and come from
     * OtaMessageArrive; CHECK and STOP carry nothing and come from startMqtt, stopMqtt, the
     * connect listener and the check itself.
     */
    private static final int MSG_MQTT_INOTICY = 1500;
    private static final int MSG_MQTT_BIND = 1501;
    private static final int MSG_MQTT_UNBIND = 1502;
    private static final int MSG_MQTT_UPDATE_AVAILABLE = 1503;
    private static final int MSG_MQTT_DETC_ONLINE = 1505;
    private static final int MSG_MQTT_CHECK = 1510;
    private static final int MSG_MQTT_STOP = 1512;

    /**
     * Tags stored in OtaActionListener.action; only ACTION_TYPE_SUBSCRIBE changes behaviour, by
     * queuing failed topics for resubscription, while the others only appear in the failure log.
     */
    public static final int ACTION_TYPE_CONNECT = 1;
    public static final int ACTION_TYPE_SUBSCRIBE = 2;
    public static final int ACTION_TYPE_UNSUBSCRIBE = 3;
    public static final int ACTION_TYPE_PUBLISH = 4;

    /**
     * PEM bundle of two certificates, passed to the client options only when the configured MQTT
     * connection uses SSL.
     */
    public static final String CA_MQTT = "-----BEGIN CERTIFICATE-----\nMIIHAzCCBeugAwIBAgIQdSfD98MlqmJlqGAwP0QbRTANBgkqhkiG9w0BAQsFADB+\nMQswCQYDVQQGEwJVUzEdMBsGA1UEChMUU3ltYW50ZWMgQ29ycG9yYXRpb24xHzAd\nBgNVBAsTFlN5bWFudGVjIFRydXN0IE5ldHdvcmsxLzAtBgNVBAMTJlN5bWFudGVj\nIENsYXNzIDMgU2VjdXJlIFNlcnZlciBDQSAtIEc0MB4XDTE3MDczMTAwMDAwMFoX\nDTIwMDczMDIzNTk1OVowgZAxCzAJBgNVBAYTAkNOMQ8wDQYDVQQIDAbkuIrmtbcx\nDzANBgNVBAcMBuS4iua1tzEzMDEGA1UECgwq5LiK5rW35paQ6K6v5pWw5o2u6YCa\n5L+h5oqA5pyv5pyJ6ZmQ5YWs5Y+4MRIwEAYDVQQLDAnmioDmnK/pg6gxFjAUBgNV\nBAMMDSoucGhpY29tbS5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIB\nAQCpxOcJiYn7ug7G3Hq/h8cdUgg79AsNd+mqsGYk46EOj4JSQp43YBXdI3K7ST+s\nc3Im9uk5HixTEVDNhNaDbz5EFN93NnGCYSI3rXzdKQ/8dEyHxWfkvBpyTVGLmT9W\nRaXdUYsFojD4JbvCYW2SBXSLI+vNXRH5chvlMDZq6WoX8oP4JhOnqnrXMBuYQkXC\ncni1EwBPrabHFbtf78Q3bp7ea2bMkz+NpKB/V79tCOrlovamtR0n4Z4PqQXM3f4C\nI3afdVV+nfopVQIyFDKf45vJhFD7r4IPy3mFyuX49ikax3KwuaBwBnr2vKJZpI49\n3YEdAvMYqgtLWMoJprjorrk1AgMBAAGjggNoMIIDZDAlBgNVHREEHjAcgg0qLnBo\naWNvbW0uY29tggtwaGljb21tLmNvbTAJBgNVHRMEAjAAMA4GA1UdDwEB/wQEAwIF\noDArBgNVHR8EJDAiMCCgHqAchhpodHRwOi8vc3Muc3ltY2IuY29tL3NzLmNybDBh\nBgNVHSAEWjBYMFYGBmeBDAECAjBMMCMGCCsGAQUFBwIBFhdodHRwczovL2Quc3lt\nY2IuY29tL2NwczAlBggrBgEFBQcCAjAZDBdodHRwczovL2Quc3ltY2IuY29tL3Jw\nYTAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwHwYDVR0jBBgwFoAUX2DP\nYZBV34RDFIpgKrL1evRDGO8wVwYIKwYBBQUHAQEESzBJMB8GCCsGAQUFBzABhhNo\ndHRwOi8vc3Muc3ltY2QuY29tMCYGCCsGAQUFBzAChhpodHRwOi8vc3Muc3ltY2Iu\nY29tL3NzLmNydDCCAfUGCisGAQQB1nkCBAIEggHlBIIB4QHfAHYA3esdK3oNT6Yg\ni4GtgWhwfi6OnQHVXIiNPRHEzbbsvswAAAFdlmPatAAABAMARzBFAiEAy3NnACn7\nLnSxx+nIy6UIpMnYBuOVva6DzQkSp+baaN8CIGr4pIr1gEV1Pe9J4Bpq3l1cL2SX\ncfzb3wacBaTNsM8PAHYApLkJkLQYWBSHuxOizGdwCjw1mAT5G9+443fNDsgN3BAA\nAAFdlmPa2QAABAMARzBFAiEA7oCAe2Dl/3dTFDx8n/GfadK+CdEfeO1dYOrTOabn\n7w4CIBdurjzxOGmOpTK3c/vg6E1/IHWU6+nOGiLp60+JlxlVAHUA7ku9t3XOYLrh\nQmkfq+GeZqMPfl+wctiDAMR7iXqo/csAAAFdlmPa7wAABAMARjBEAiB0aP8NaB+9\nTYBj6kItWwpf/jwoLVnq5yDPPWUnSkPpnQIgPE3MxU81lQwyPLr2WwrKswb8mVuc\nAoHFE+3tyGyYQ18AdgC8eOHfxfY8aEZJM02hD6FfCXlpIAnAgbTz9pF/Ptm4pQAA\nAV2WY9unAAAEAwBHMEUCIBPMbDD1DQScvijRThaz3t0MLDD0/eof3AVV2FkgCSir\nAiEA17x+7rFE0gdjl9lxcTaFogJvLnea1bxzbgC68SjDWI4wDQYJKoZIhvcNAQEL\nBQADggEBAFULXBM5aSIMyi1t/rz0iAnB7Ti0a1ZpVylo3E9MSB/SXyBftbvk6Gg1\neJdDR/JxtMYfQn5XEwRDoNb19srERnWpCyMxtlvXJqMfUmjSCwYlk1ZsE6X8PAQP\nEIAaYPaRuzjPFIeqT96kT3cm0FdPsy5MdzKLYKGoaMB6LiFgpRaO8NIbrLfNs4T1\nKvGfgBC2NH8rFWTsvuA8Y7qr56w6nNb+ThqW7WykFipu6z1J4M8XpvgVw7LJHkQd\n4yAkGvK0f/i+vKM2XGA3tdteEKLjHWusfPKzCTk/EKUsoPRkTXFNxIOXx3GIoisP\nJB/lOiE4wvm4M+NRBAjf/QeMQqkFX5Y=\n-----END CERTIFICATE-----\n-----BEGIN CERTIFICATE-----\nMIIFODCCBCCgAwIBAgIQUT+5dDhwtzRAQY0wkwaZ/zANBgkqhkiG9w0BAQsFADCB\nyjELMAkGA1UEBhMCVVMxFzAVBgNVBAoTDlZlcmlTaWduLCBJbmMuMR8wHQYDVQQL\nExZWZXJpU2lnbiBUcnVzdCBOZXR3b3JrMTowOAYDVQQLEzEoYykgMjAwNiBWZXJp\nU2lnbiwgSW5jLiAtIEZvciBhdXRob3JpemVkIHVzZSBvbmx5MUUwQwYDVQQDEzxW\nZXJpU2lnbiBDbGFzcyAzIFB1YmxpYyBQcmltYXJ5IENlcnRpZmljYXRpb24gQXV0\naG9yaXR5IC0gRzUwHhcNMTMxMDMxMDAwMDAwWhcNMjMxMDMwMjM1OTU5WjB+MQsw\nCQYDVQQGEwJVUzEdMBsGA1UEChMUU3ltYW50ZWMgQ29ycG9yYXRpb24xHzAdBgNV\nBAsTFlN5bWFudGVjIFRydXN0IE5ldHdvcmsxLzAtBgNVBAMTJlN5bWFudGVjIENs\nYXNzIDMgU2VjdXJlIFNlcnZlciBDQSAtIEc0MIIBIjANBgkqhkiG9w0BAQEFAAOC\nAQ8AMIIBCgKCAQEAstgFyhx0LbUXVjnFSlIJluhL2AzxaJ+aQihiw6UwU35VEYJb\nA3oNL+F5BMm0lncZgQGUWfm893qZJ4Itt4PdWid/sgN6nFMl6UgfRk/InSn4vnlW\n9vf92Tpo2otLgjNBEsPIPMzWlnqEIRoiBAMnF4scaGGTDw5RgDMdtLXO637QYqzu\ns3sBdO9pNevK1T2p7peYyo2qRA4lmUoVlqTObQJUHypqJuIGOmNIrLRM0XWTUP8T\nL9ba4cYY9Z/JJV3zADreJk20KQnNDz0jbxZKgRb78oMQw7jW2FUyPfG9D72MUpVK\nFpd6UiFjdS8W+cRmvvW1Cdj/JwDNRHxvSz+w9wIDAQABo4IBYzCCAV8wEgYDVR0T\nAQH/BAgwBgEB/wIBADAwBgNVHR8EKTAnMCWgI6Ahhh9odHRwOi8vczEuc3ltY2Iu\nY29tL3BjYTMtZzUuY3JsMA4GA1UdDwEB/wQEAwIBBjAvBggrBgEFBQcBAQQjMCEw\nHwYIKwYBBQUHMAGGE2h0dHA6Ly9zMi5zeW1jYi5jb20wawYDVR0gBGQwYjBgBgpg\nhkgBhvhFAQc2MFIwJgYIKwYBBQUHAgEWGmh0dHA6Ly93d3cuc3ltYXV0aC5jb20v\nY3BzMCgGCCsGAQUFBwICMBwaGmh0dHA6Ly93d3cuc3ltYXV0aC5jb20vcnBhMCkG\nA1UdEQQiMCCkHjAcMRowGAYDVQQDExFTeW1hbnRlY1BLSS0xLTUzNDAdBgNVHQ4E\nFgQUX2DPYZBV34RDFIpgKrL1evRDGO8wHwYDVR0jBBgwFoAUf9Nlp8Ld7LvwMAnz\nQzn6Aq8zMTMwDQYJKoZIhvcNAQELBQADggEBAF6UVkndji1l9cE2UbYD49qecxny\nH1mrWH5sJgUs+oHXXCMXIiw3k/eG7IXmsKP9H+IyqEVv4dn7ua/ScKAyQmW/hP4W\nKo8/xabWo5N9Q+l0IZE1KPRj6S7t9/Vcf0uatSDpCr3gRRAMFJSaXaXjS5HoJJtG\nQGX0InLNmfiIEfXzf+YzguaoxX7+0AjiJVgIcWjmzaLmFN5OUiQt/eV5E1PnXi8t\nTRttQBVSK/eHiXgSgW7ZTaoteNTCLD0IX4eRnh8OsN4wUmSGiaqdZpwOdgyA8nTY\nKvi4Os7X1g8RvmurFPW9QaAiY4nxug9vKWNmLT+sjHLF+8fk1A/yO0+MKcc=\n-----END CERTIFICATE-----";
    public static final String CA_MQTT_DEV = "-----BEGIN CERTIFICATE-----\nMIIE5TCCA82gAwIBAgIJAPnMYXnuD3tZMA0GCSqGSIb3DQEBCwUAMIGnMQswCQYD\nVQQGEwJDTjELMAkGA1UECBMCU0gxETAPBgNVBAcTCFNIQU5HSEFJMRQwEgYDVQQK\nEwtQaGljb21tIE9SRzEQMA4GA1UECxMHUEhJQ09NTTEXMBUGA1UEAxMOUGhpY29t\nbSBPUkcgQ0ExEDAOBgNVBCkTB0Vhc3lSU0ExJTAjBgkqhkiG9w0BCQEWFm1lQGxv\nYWNsaG9zdC5sb2NhbGhvc3QwHhcNMTcwOTI4MDM0MzU3WhcNMjcwOTI2MDM0MzU3\nWjCBpzELMAkGA1UEBhMCQ04xCzAJBgNVBAgTAlNIMREwDwYDVQQHEwhTSEFOR0hB\nSTEUMBIGA1UEChMLUGhpY29tbSBPUkcxEDAOBgNVBAsTB1BISUNPTU0xFzAVBgNV\nBAMTDlBoaWNvbW0gT1JHIENBMRAwDgYDVQQpEwdFYXN5UlNBMSUwIwYJKoZIhvcN\nAQkBFhZtZUBsb2FjbGhvc3QubG9jYWxob3N0MIIBIjANBgkqhkiG9w0BAQEFAAOC\nAQ8AMIIBCgKCAQEAuJjtLZJ+I6Cyy1NqsSMDSCJWiRPFJ1WdVjTDN8PwDdjAmrLk\nCOWr+M53faZuBm61f7AQzg0JKIKW+2Qc2oI/CRJ1vdskLie/T0cGKEVagUisWo0A\n2SQQz7SMwaqUHRsWBbxjIiD6A5J+dgdRmLG+lN9SnUlABGsje2JZ8Ft7mz7q3m8f\nA1TZeI5xg3M38GGYYBKXqF2ytbI5QGIARiGJBLxMbvbRnYN2IwtcrtUjgb1FltP2\ngozDqjmessnFZGhBtDmYp9Uono5+FiyL+rlmzNJIKexLgF8KK7lZwL4gUKa4jiOw\n9rZ1EGbmjnwjXQ1gE12355d8pI1vOLzK1GS0gwIDAQABo4IBEDCCAQwwHQYDVR0O\nBBYEFL+mqz5m8E0Zy2VnzxD5YPRsDLefMIHcBgNVHSMEgdQwgdGAFL+mqz5m8E0Z\ny2VnzxD5YPRsDLefoYGtpIGqMIGnMQswCQYDVQQGEwJDTjELMAkGA1UECBMCU0gx\nETAPBgNVBAcTCFNIQU5HSEFJMRQwEgYDVQQKEwtQaGljb21tIE9SRzEQMA4GA1UE\nCxMHUEhJQ09NTTEXMBUGA1UEAxMOUGhpY29tbSBPUkcgQ0ExEDAOBgNVBCkTB0Vh\nc3lSU0ExJTAjBgkqhkiG9w0BCQEWFm1lQGxvYWNsaG9zdC5sb2NhbGhvc3SCCQD5\nzGF57g97WTAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBCwUAA4IBAQBRmX2F8SeE\ne/sjSfJRNwmL57JjCyqBVATm7jwTvk/1Ywb2t3ecXIoOkP1QAo401HjrhbJxCHB4\ngi6nRNiKIpUix2gnvGPfmsxxIt3dS7e0+q51TCpW39ZwbwMZH1YrP2PKGm9PW8ME\nWjrg5bg5Pb1jNawEaPpC28i7c6jYDEvWGHyx8/s1zfXtEKPPQvKpbo2bfzOwL41X\nYyjDWd4Bz+YG4CxxM+8io7vA4m5paEH7KphznuD7fW7Vf2C0ikfx7suuTiRPOY+/\nvI665FOSz0RrdScfPaxtcDNyjDo+yPR/hxhFmDJaP6XwlUnfoaAtdvRqsr7SVs1K\nyddYjI/9VpW1\n-----END CERTIFICATE-----";

    /**
     * The owning service, used for update state, system services, update notifications and mode
     * messages.
     */
    private SysOTAService context;
    private MqttClientApi mqttClientApi;
    private SystemMonitor systemMonitor;
    /**
     * Set by the startMqtt connect callback after the first attempt ends, whether it succeeded or
     * failed. Until then doReconnectWhenWifiOk only logs and never connects.
     */
    private boolean isFirstConnectionFinished = false;
    /**
     * Set only when the first startMqtt connect succeeds; afterwards startMqtt skips connecting
     * and only posts a check.
     */
    private boolean isMqttServiceStart = false;
    private MessageDispatchManager msgCenter;

    /**
     * Order matters: the thread must be started before its looper is taken for the handler.
     * Options are built before initClient, and both listeners are registered here, so messages
     * that arrive before startMqtt already reach the work queue.
     */
    private MqttManager(SysOTAService context, SystemMonitor systemMonitor) {
        this.systemMonitor = systemMonitor;
        this.context = context;

        workThread = new HandlerThread("MqttWorkThread");
        workThread.start();

        workHandler = new WorkHandler(workThread.getLooper());
        String deviceId = SystemUtil.getDeviceId();
        mqttClientApi = MqttClientApi.getInstance();
        MqttClientOptions options = getOptionsByConfig();
        mqttClientApi.initClient(context, options, deviceId);
        // recive message action
        mqttClientApi.addMessageListener(new OtaMessageArrive());
        // connect success action
        mqttClientApi.addConnectListener(new MqttConnectedListener());
        // Looked up by the service name "msgcenter"; sendDataToBugReport looks up its own
        // reference the same way.
        msgCenter = (MessageDispatchManager) context.getSystemService("msgcenter");

    }

    /**
     * Queues the same eleven topics that subscribeAll subscribes, but only as resubscriptions; the
     * connect listener's doResubscribe subscribes them once a connection comes up. Used when the
     * first connect fails. For device id "abc" the first topic is "$events/broker/abc/upgrade".
     * Keep this list in step with subscribeAll and unSubscribeAll.
     */
    private void addAllResubscribe() {
        String topic = "$events/broker/" + SystemUtil.getDeviceId() + "/upgrade";
        mqttClientApi.addResubscription(topic);
        mqttClientApi.addResubscription(UpdateUtil.getBindTopic());
        mqttClientApi.addResubscription(UpdateUtil.getUnbindTopic());
        mqttClientApi.addResubscription(UpdateUtil.getVolumeControlTopic());
        mqttClientApi.addResubscription(UpdateUtil.getFactoryResetTopic());
        mqttClientApi.addResubscription(UpdateUtil.getReqLogTopic());
        mqttClientApi.addResubscription(UpdateUtil.getRebootRequestTopic());
        mqttClientApi.addResubscription(UpdateUtil.getReqDecOnlineTopic());
        mqttClientApi.addResubscription(UpdateUtil.getMusicRequestTopic());
        mqttClientApi.addResubscription(UpdateUtil.getMusicReportConfigTopic());
        mqttClientApi.addResubscription(UpdateUtil.getSoundEffectTopic());
    }

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile MqttManager INSTANCE;

    /**
     * The arguments are used only by the call that creates the instance; later calls return the
     * existing one and ignore what they pass.
     */
    public static MqttManager getInstance(SysOTAService context, SystemMonitor systemMonitor) {
        if (INSTANCE == null) {
            synchronized (MqttManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MqttManager(context, systemMonitor);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * initDefaultConfig runs first so that host, port and SSL values from OtaCfgInfo override the
     * defaults. The certificate bundle is attached only when SSL is on; with SSL off, no
     * certificate is set.
     */
    private MqttClientOptions getOptionsByConfig() {
        MqttClientOptions options = new MqttClientOptions();
        OtaCfgInfo cfg = OtaCfgInfo.get();
        options.initDefaultConfig();
        options.setHost(cfg.getMqttHost());
        Log.d(TAG, "getOptionsByConfig: host is " + cfg.getMqttHost());
        options.setPort(cfg.getMqttPort());
        options.setSslConnect(cfg.getMqttSsl());
        if (cfg.getMqttSsl()) {
            options.setCertificates(CA_MQTT);
        }
        return options;
    }

    /**
     * Builds the per-device upgrade topic, e.g. "dev1" gives "$events/broker/dev1/upgrade", and
     * unsubscribes it with no context or listener.
     */
    public void unSubscribeTopic(String deviceId) {
        String topic = "$events/broker/" + deviceId + "/upgrade";
        unSubscribe(topic);
    }

    /**
     * Callback for async client actions that logs results and, for subscribe actions, retries
     * failed topics later. The no-arg constructor leaves action at 0, which matches no ACTION_TYPE
     * constant.
     */
    public static class OtaActionListener implements IMqttActionListener {
        int action;

        public OtaActionListener() {
        }

        public OtaActionListener(int type) {
            action = type;
        }

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            if (DEBUG) {
                // Only the first topic on the token is logged; tokens with no topics, such as a
                // connect, log nothing.
                String[] topics = asyncActionToken.getTopics();
                if (asyncActionToken != null && topics != null && topics.length > 0) {
                    LoggerFX.d(TAG, "action success token= " + topics[0]);
                }
            }
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            // failed subscriptions are queued for resubscription
            String[] topics = asyncActionToken.getTopics();
            if (action == ACTION_TYPE_SUBSCRIBE && topics != null) {
                for (String topic : topics) {
                    MqttClientApi.getInstance().addResubscription(topic);
                }
            }
            // Stays empty when the token has no topics, e.g. a failed connect, so the log line
            // still prints.
            String topic = "";
            if (topics != null && topics.length > 0) {
                topic = topics[0];
            }
            LoggerFX.d(TAG, "action error action = " + action + " topic = " + topic);
        }
    }

    /**
     * Connects with no action listener.
     */
    public void connect() {
        connect(null);
    }


    public void connect(IMqttActionListener cb) {
        mqttClientApi.connect(cb);
    }

    public void publish(String topic, String message) {
        publish(topic, message, PUBLISH_DEFAULT_QOS, null, null);
    }

    public void publish(String topic, String message, int qos) {
        publish(topic, message, qos, null, null);
    }

    /**
     * A null callback is replaced with a publish-tagged OtaActionListener so failures are at least
     * logged. Out-of-range QoS falls back to 2: qos 5 becomes 2, and so does -1. userContext is
     * passed through unchanged.
     */
    public void publish(String topic, String message, int qos, Object userContext, IMqttActionListener cb) {
        if (cb == null) {
            cb = new OtaActionListener(ACTION_TYPE_PUBLISH);
        }

        if (qos < 0 || qos > MQTT_QOS2) {
            qos = PUBLISH_DEFAULT_QOS;
        }
        mqttClientApi.publish(topic, message, qos, userContext, cb);
    }

    /**
     * Publishes the JSON text to the device's upgraded topic, e.g. deviceId "dev1" gives
     * "$events/client/dev1/upgraded".
     */
    public void publishUpgraded(JSONObject messages, String deviceId, int qos) {
        String topic = "$events/client/" + deviceId + "/upgraded";
        publish(topic, messages.toString(), qos, null, null);
    }

    /**
     * Reply topic for an online probe: deviceId "dev1" and topicId "42" give
     * "device/dev1/probe/response/42".
     */
    public void publishmqttdecOnline(JSONObject messages, String deviceId, String topicId, int qos) {
        String topic = "device/" + deviceId + "/probe/response/" + topicId;
        publish(topic, messages.toString(), qos, null, null);
    }

    public boolean isConnected() {
        return mqttClientApi.isConnect();
    }

    public void disconnect() {
        mqttClientApi.disConnect();
    }

    /**
     * Reconnects only when every gate passes: the first startMqtt attempt has ended and the client
     * is not connected; Wi-Fi is available and connected; and no connect is already in progress.
     * Other network types never trigger a reconnect. The else log also fires when the client is
     * already connected, not just before the first attempt.
     */
    public void doReconnectWhenWifiOk(Context context) {
        if (isFirstConnectionFinished && !mqttClientApi.hasMqttConnected()) {
            LoggerFX.d(TAG, "doReconnectWhenWifiOk: do reconnect");
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo.isAvailable() && wifiInfo.isConnected()) {
                LoggerFX.d(TAG, " isconnecting = " + mqttClientApi.isConnecting());
                if (!mqttClientApi.isConnecting()) {
                    LoggerFX.d(TAG, "do reconnect ");
                    connect();
                    return;
                }
            }
        } else {
            LoggerFX.d(TAG, "first connection is not Finished");
        }

    }

    /**
     * Drops every pending message, including a scheduled check, then quits the looper; work posted
     * after this is not processed. The MQTT connection is left as it is.
     */
    public void unInit() {
        workHandler.removeCallbacksAndMessages(null);
        workThread.getLooper().quit();
    }

    /**
     * Connects only until the first successful start. A failed attempt queues every topic for
     * resubscription so the next successful connect subscribes them; a success subscribes
     * directly. Both outcomes mark the first connection as finished, which enables
     * doReconnectWhenWifiOk.
     */
    public void startMqtt() {
        LoggerFX.d(TAG, "MQTT_START");
        if (!isMqttServiceStart) {
            connect(new OtaActionListener(ACTION_TYPE_CONNECT) {
                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    super.onFailure(asyncActionToken, exception);
                    LoggerFX.d(TAG, "connect failed save topics");
                    addAllResubscribe();
                    isFirstConnectionFinished = true;
                }

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    super.onSuccess(asyncActionToken);
                    LoggerFX.d(TAG, "connect onSuccess do subscribe");
                    subscribeAll();
                    isMqttServiceStart = true;
                    isFirstConnectionFinished = true;
                }
            });
        }

        // Posted on every call, even when already started; if the client is still offline,
        // processMqttCheck begins its 10 s retry loop, and a later successful connect replaces
        // pending checks with one immediate check.
        workHandler.sendEmptyMessage(MSG_MQTT_CHECK);
    }

    /**
     * Queued instead of run directly, so the stop happens after checks and messages that are
     * already queued.
     */
    public void stopMqtt() {
        workHandler.sendEmptyMessage(MSG_MQTT_STOP);
    }

    /**
     * Subscribes one topic through the client without passing a QoS or listener from this class.
     */
    public void subscribe(String topic) {
        mqttClientApi.subscribe(topic);
    }

    /**
     * Subscribes at QoS 2 with an action listener, which reports subscription success or failure.
     */
    public void subscribe(String topic, IMqttActionListener cb) {
        mqttClientApi.subscribe(topic, SUBSCRIBE_DEFAULT_QOS, cb);
    }

    /**
     * Subscribes at QoS 2 with a message listener for that topic.
     */
    public void subscribe(String topic, IMqttMessageListener cb) {
        mqttClientApi.subscribe(topic, SUBSCRIBE_DEFAULT_QOS, cb);
    }

    /**
     * The upgrade topic is subscribed through subscribeUpdate, and the rest by name from
     * UpdateUtil.
     */
    public void subscribeAll() {
        mqttClientApi.subscribeUpdate();
        mqttClientApi.subscribe(UpdateUtil.getBindTopic());
        mqttClientApi.subscribe(UpdateUtil.getUnbindTopic());
        mqttClientApi.subscribe(UpdateUtil.getVolumeControlTopic());
        mqttClientApi.subscribe(UpdateUtil.getFactoryResetTopic());
        mqttClientApi.subscribe(UpdateUtil.getReqLogTopic());
        mqttClientApi.subscribe(UpdateUtil.getRebootRequestTopic());
        mqttClientApi.subscribe(UpdateUtil.getReqDecOnlineTopic());
        mqttClientApi.subscribe(UpdateUtil.getMusicRequestTopic());
        mqttClientApi.subscribe(UpdateUtil.getMusicReportConfigTopic());
        mqttClientApi.subscribe(UpdateUtil.getSoundEffectTopic());
    }

    /**
     * Unsubscribes with no user context and no action listener.
     */
    public void unSubscribe(String topic) {
        unSubscribe(topic, null, null);
    }

    /**
     * Mirrors subscribeAll topic by topic; the upgrade topic is removed through unSubscribeUpdate
     * using the current device id.
     */
    public void unSubscribeAll() {
        mqttClientApi.unSubscribeUpdate(SystemUtil.getDeviceId());
        mqttClientApi.unSubscribe(UpdateUtil.getBindTopic());
        mqttClientApi.unSubscribe(UpdateUtil.getUnbindTopic());
        mqttClientApi.unSubscribe(UpdateUtil.getVolumeControlTopic());
        mqttClientApi.unSubscribe(UpdateUtil.getFactoryResetTopic());
        mqttClientApi.unSubscribe(UpdateUtil.getReqLogTopic());
        mqttClientApi.unSubscribe(UpdateUtil.getRebootRequestTopic());
        mqttClientApi.unSubscribe(UpdateUtil.getReqDecOnlineTopic());
        mqttClientApi.unSubscribe(UpdateUtil.getMusicRequestTopic());
        mqttClientApi.unSubscribe(UpdateUtil.getMusicReportConfigTopic());
        mqttClientApi.unSubscribe(UpdateUtil.getSoundEffectTopic());

    }

    public void unSubscribe(String topic, Object userContext, IMqttActionListener cb) {
        mqttClientApi.unSubscribe(topic, userContext, cb);

    }

    /**
     * The five update-check request types; OtaMessageArrive routes all of them to
     * MSG_MQTT_UPDATE_AVAILABLE.
     */
    private boolean isUpdateRequest(Request.ReqType type) {
        return type == Request.ReqType.REQ_UPDATE_CHECK || type == Request.ReqType.REQ_UPDATE_DEBUG
                || type == Request.ReqType.REQ_UPDATE_DEBUG1 || type == Request.ReqType.REQ_UPDATE_FACTORY
                || type == Request.ReqType.REQ_UPDATE_NORMAL;
    }

    /**
     * Expects reqinfo JSON with body.status. For example, {"body":{"status":200}} asks the service
     * to check for updates and reports a bind success; any other status reports a failure. If
     * parsing fails, or body or status is missing, neither a check nor a report happens.
     */
    private void processBindMessage(Request msg) {
        String reqinfo = (String) msg.getReqinfo();
        LoggerFX.d(TAG, "MSG_MQTT_BIND:" + reqinfo);
        try {
            JSONObject jObject = new JSONObject(reqinfo);
            JSONObject jobj = jObject.getJSONObject("body");
            if (jobj.getInt("status") == 200) {
                context.notifyCheckUpdate();
                sendDataToBugReport(true);
            } else {
                sendDataToBugReport(false);
            }
        } catch (Exception e) {
            LoggerFX.e(TAG, "MSG_MQTT_BIND error:" + e.toString());
        }
        // Reached on every path, including a parse failure, so listeners always get the raw text
        // with arguments 1 and 1.
        systemMonitor.noticyOthers(1, 1, reqinfo);
    }

    /**
     * Replies to an online probe. The probe's "topic" field supplies the reply id as its last path
     * segment; a topic with no "/" publishes nothing, and a missing field is caught and only
     * logged.
     */
    private void processDetcMessage(Request msg) {
        LoggerFX.d(TAG, "MSG_MQTT_DETC_ONLINE");
        String reqinfo = (String) msg.getReqinfo();
        try {
            LoggerFX.d(TAG, "MSG_MQTT_DETC_ONLINE : " + reqinfo);
            JSONObject jObject = new JSONObject(reqinfo);
            String topic = jObject.getString("topic");
            String deviceId = SystemUtil.getDeviceId();
            if (topic.contains("/")) {
                // Takes the text after the last "/": "device/x/probe/request/42" yields "42", and
                // a topic ending in "/" yields an empty id.
                String topicId = topic.substring(topic.lastIndexOf("/") + 1, topic.length());
                LoggerFX.d(TAG, "topicId : " + topicId);
                JSONObject jsonObject = UpdateUtil.getMqttOnlineJson();
                publishmqttdecOnline(jsonObject, deviceId, topicId, MQTT_QOS2);
            }
        } catch (Exception e) {
            LoggerFX.e(TAG, "MSG_MQTT_DETC_ONLINE error:" + e.toString());
        }
    }

    /**
     * Forwards the raw request text to SystemMonitor as an MQTT event with argument 0, without
     * parsing it.
     */
    private void processInoticy(Request msg) {
        String reqinfo = (String) msg.getReqinfo();
        LoggerFX.d(TAG, "MSG_MQTT_OTHERS_INOTICY_EVENT:" + reqinfo);
        systemMonitor.noticyOthers(SystemMonitor.NOTICY_MQTT_EVENT, 0, reqinfo);

    }

    /**
     * One step of the connection check loop. While an update is running it returns without
     * reposting, so the loop stops. When connected, it announces the server as started, with
     * "true" or "false" for whether the client reports a reconnect.
     */
    private void processMqttCheck() {
        LoggerFX.d(TAG, "MSG_MQTT_CHECK");

        // do not request ota check
        if (context.isUpdating()) {
            LoggerFX.e(TAG, "now there is a running update, ignore");
            return;
        }
        if (mqttClientApi.isConnect()) {
            LoggerFX.d(TAG, "MQTT_NOTIFY_OTHERS");
            systemMonitor.noticyOthers(SystemMonitor.NOTICY_SERVER_EVENT, SystemMonitor.NOTICY_EVENT_SERVER_STARTED,
                    mqttClientApi.isReconnect() ? "true" : "false");
        } else {
            // not connected yet: try again and check later
            doReconnectWhenWifiOk(context);
            // While not connected, the check re-posts itself every TIME_INTERVAL_MQTT (10,000 ms).
            // The loop ends when a check finds the client connected or an update running, or on a
            // stop.
            workHandler.sendEmptyMessageDelayed(MSG_MQTT_CHECK, TIME_INTERVAL_MQTT);

        }
    }


    private void processStop() {
        LoggerFX.d(TAG, "MSG_MQTT_STOP");
        // Runs on the work thread after any earlier queued messages, so a stop never overtakes
        // pending work. The not-connected check loop ends here; startMqtt starts it again.
        workHandler.removeMessages(MSG_MQTT_CHECK);
        // Disconnects after removing pending checks, so a queued check cannot start another
        // reconnect cycle. Listeners then get the stopped event with no payload.
        disconnect();
        systemMonitor.noticyOthers(SystemMonitor.NOTICY_SERVER_EVENT, SystemMonitor.NOTICY_EVENT_SERVER_STOPPED, null);
    }

    /**
     * Passes the raw text to SystemMonitor with the same first argument as a bind but a second
     * argument of 0; the payload is not parsed.
     */
    private void processUnbind(Request msg) {
        LoggerFX.d(TAG, "MSG_MQTT_UNBIND");
        String reqinfo = (String) msg.getReqinfo();
        systemMonitor.noticyOthers(1, 0, reqinfo);
    }

    /**
     * Runs every MSG_* code on MqttWorkThread, so the process* methods never run at the same time
     * as each other. Codes that carry a Request cast msg.obj; unknown codes are ignored.
     */
    class WorkHandler extends Handler {
        WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_MQTT_INOTICY:
                    processInoticy((Request) msg.obj);
                    break;
                case MSG_MQTT_BIND:
                    processBindMessage((Request) msg.obj);
                    break;
                case MSG_MQTT_UNBIND:
                    processUnbind((Request) msg.obj);
                    break;
                case MSG_MQTT_UPDATE_AVAILABLE:
                    // Update-type requests go to the service unchanged for it to act on.
                    context.notifyUpdate((Request) msg.obj);
                    break;
                case MSG_MQTT_DETC_ONLINE:
                    processDetcMessage((Request) msg.obj);
                    break;
                case MSG_MQTT_CHECK:
                    processMqttCheck();
                    break;
                case MSG_MQTT_STOP:
                    processStop();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Parses incoming MQTT messages and dispatches them to the work handler.
     */
    class OtaMessageArrive implements MqttClientApi.MqttMessageListener {
        @Override
        public void onMessageReciver(String topic, MqttMessage message) {
            Log.d(TAG, "onMessageReciver: receive message topic=" + topic);
            Request request = UpdateUtil.parseMqttEvent(topic, message.toString());
            if (request == null) {
                LoggerFX.d(TAG, "Parse MqttEvent request is null ");
                return;
            }
            LoggerFX.d(TAG, "MQTT event:" + request.toString());

            if (request.getReqType() == Request.ReqType.REQ_OTHERS) {
                workHandler.sendMessage(workHandler.obtainMessage(MSG_MQTT_INOTICY, request));
            } else if (request.getReqType() == Request.ReqType.REQ_UPDATE_MQTT_BIND) {
                workHandler.sendMessage(workHandler.obtainMessage(MSG_MQTT_BIND, request));
            } else if (request.getReqType() == Request.ReqType.REQ_UPDATE_MQTT_UNBIND) {
                workHandler.sendMessage(workHandler.obtainMessage(MSG_MQTT_UNBIND, request));
            } else if (request.getReqType() == Request.ReqType.REQ_MQTT_DETC_ONLINE) {
                workHandler.sendMessage(workHandler.obtainMessage(MSG_MQTT_DETC_ONLINE, request));
            } else if (isUpdateRequest(request.getReqType())) {
                workHandler.sendMessage(workHandler.obtainMessage(MSG_MQTT_UPDATE_AVAILABLE, request));
            }
        }
    }

    class MqttConnectedListener implements MqttClientApi.MqttConnectListener {
        @Override
        public void onConnected(boolean isReconnect, String serverURI) {
            LoggerFX.d(TAG, "connect success reconnect = " + isReconnect);
            // integrate all MQTT_CHECK messages into one
            workHandler.removeMessages(MSG_MQTT_CHECK);
            workHandler.sendEmptyMessage(MSG_MQTT_CHECK);
            // topics queued while the first connect failed are subscribed now
            mqttClientApi.doResubscribe();

            // Only a fresh connection sends MSG_MODE_NORMAL to the service. Automatic
            // reconnects skip it.
            if (!isReconnect) {
                context.sendMessage(SysOTAService.MSG_MODE_NORMAL, 0L);
            }
        }

        @Override
        public void onConnectLost(Throwable cause) {
        }
    }

    /**
     * Builds a bind-result record in which the key names the outcome and the value is the current
     * time in milliseconds as a string. For example, a success at 1000 ms gives
     * {"key":"bind","data":{"success":"1000"}}. The record is sent through the message center
     * service with the numeric arguments shown.
     */
    private void sendDataToBugReport(boolean success) {
        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("key", "bind");
        JsonObject dataObj = new JsonObject();
        String key = success ? "success" : "failed";
        dataObj.addProperty(key, String.valueOf(System.currentTimeMillis()));
        jsonObj.add("data", dataObj);
        MessageDispatchManager msgCenter = (MessageDispatchManager) context.getSystemService("msgcenter");
        msgCenter.sendMessage(33554432, 2, 0,
                ParcelableUtil.obtain(jsonObj.toString()));
    }

}
