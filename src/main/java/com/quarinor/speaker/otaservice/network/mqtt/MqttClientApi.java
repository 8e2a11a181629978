/*
 * Wraps one process-wide Paho MqttAndroidClient to connect, publish, subscribe and unsubscribe,
 * and fans the broker callbacks out to registered listener lists. initClient must run first,
 * because it builds the client from MqttClientOptions and installs the inner callback, and most
 * other methods read the client and options it sets. Subscribe requests handed to the client are
 * kept in a map keyed by topic, and that map is replayed on reconnect when the options use a clean
 * session. Subscribe attempts that throw or fail go into a queue that doResubscribe retries. While
 * the client isn't connected, publish and the action-listener subscribe only write a log line and
 * send nothing.
 */
package com.quarinor.speaker.otaservice.network.mqtt;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quarinor.speaker.otaservice.logger.Impl.LoggerFX;
import com.quarinor.speaker.otaservice.network.EventListener;
import com.quarinor.speaker.otaservice.util.SystemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttTraceHandler;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MqttClientApi
 */
public class MqttClientApi {
    public static final int MQTT_QOS0 = 0;// 最多一次
    public static final int MQTT_QOS1 = 1;// 最少一次
    public static final int MQTT_QOS2 = 2;// 只有一次
    public static final int ACTION_TYPE_CONNECT = 1;// 连接的actiontype
    public static final int ACTION_TYPE_SUBSCRIBE = 2;// 订阅的actiontype
    public static final int ACTION_TYPE_UNSUBSCRIBE = 3;// 取消订阅的actiontype
    public static final int ACTION_TYPE_PUBLISH = 4;// 发布的actiontype
    public static final String TAG = "MqttClientApi";
    /**
     * Used by subscribe(topic) and by every entry queued through addResubscription, so a retried
     * topic always uses QoS 2 whatever QoS it was first subscribed with.
     */
    private static final int SUBSCRIBE_DEFAULT_QOS = MQTT_QOS2;
    /**
     * Used by publish(topic, data).
     */
    private static final int PUBLISH_DEFAULT_QOS = MQTT_QOS2;
    private static boolean DEBUG = true;
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile MqttClientApi mInstance = null;
    private Context mContext;
    /**
     * Null until initClient runs. connect, the timed disConnect, isConnecting and
     * subscribeWhenReconnect use this client and the options without a null check.
     */
    private MqttAndroidClient mqttAndroidClient;
    private MqttClientOptions mClientOptions;
    /**
     * Plain HashMap with no locking. The first entry for a topic wins, because addSubscription
     * ignores a key that is already present.
     */
    private final Map<String, Subscription> subscriptions = new HashMap<>();
    /**
     * The three listener lists are changed under synchronized(this), and duplicates are rejected
     * by equals. They are copy-on-write, so a delivery loop never sees a change made during it.
     */
    private List<MqttMessageListener> mMessageListenerLists;
    private List<MqttConnectListener> mConnectListenerLists;
    private List<MqttPublishListener> mPublishListenerLists;
    /**
     * Kept apart from the three copy-on-write lists: it is guarded by its own monitor, and
     * duplicates are rejected by reference rather than by equals.
     */
    private ArrayList<EventListener> mListeners = new ArrayList();
    /**
     * Set by connectComplete and not cleared by connectionLost, so it records that a connection
     * has completed at least once; isConnect gives the live state.
     */
    private boolean hasMqttConnected = false;

    public boolean hasMqttConnected() {
        return hasMqttConnected;
    }

    public boolean isReconnect() {
        return isReconnect;
    }

    /**
     * Copy of the reconnect flag from the most recent connectComplete.
     */
    private boolean isReconnect = false;
    /**
     * Topics whose subscribe threw or failed, one entry per topic, waiting for doResubscribe; an
     * entry leaves only when a retry succeeds.
     */
    private List<Subscription> resubscriptions = new LinkedList<Subscription>();// 重新连接的主题集合
    /**
     * Private, so getInstance is the only way to get an instance. The three lists are assigned
     * only here, which is why the later null checks never find null.
     */
    private MqttClientApi() {
        mMessageListenerLists = new CopyOnWriteArrayList<>();
        mConnectListenerLists = new CopyOnWriteArrayList<>();
        mPublishListenerLists = new CopyOnWriteArrayList<>();
    }

    public static MqttClientApi getInstance() {
        // The first caller creates the instance under the class lock; once the field is set, later
        // calls skip the lock.
        if (mInstance == null) {
            synchronized (MqttClientApi.class) {
                if (mInstance == null) {
                    mInstance = new MqttClientApi();
                }
            }
        }
        return mInstance;
    }

    /**
     * 判断重新订阅的集合里面是否存在
     * 
     * @param topic
     * @return
     */
    private boolean isPendingTopicExist(String topic) {
        // Compares topic strings by hand, because Subscription doesn't override equals and list
        // contains would compare references.
        for (Subscription subscription : resubscriptions) {
            if (subscription.getTopic().equals(topic)) {
                return true;
            }
        }
        return false;
    }

    public void addResubscription(String topic) {
        // Null or empty topics are ignored, and a topic already pending isn't added again, so
        // repeated failures of one topic leave a single entry.
        if (TextUtils.isEmpty(topic)) {
            return;
        }
        if (isPendingTopicExist(topic)) {
            return;
        }
        Subscription subscription = new Subscription(topic, SUBSCRIBE_DEFAULT_QOS, null);
        resubscriptions.add(subscription);
    }

    /**
     * 移除订阅
     * 
     * @param topic 订阅
     */
    private void removeSubscription(String topic) {
        if (subscriptions.containsKey(topic))
            subscriptions.remove(topic);
    }

    private void subscribeWhenReconnect() {
        if (DEBUG)
            LoggerFX.d(TAG, "subscribeWhenReconnect subscriptions =" + subscriptions);
        // Called only from connectComplete when reconnect is true. With a clean session the broker
        // has dropped the old subscriptions, so each saved one is sent again; with a persistent
        // session nothing is resent.
        if (mClientOptions.isCleanSession()) {
            // The map can be walked while subscribing because addSubscription finds every key
            // already present and leaves the map unchanged.
            for (Subscription subscription : subscriptions.values()) {
                // getListener returns IMqttMessageListener, so this picks the overload that
                // doesn't check isConnected and doesn't queue the topic if the call throws.
                subscribe(subscription.getTopic(), subscription.getQos(), subscription.getListener());
            }
        }
    }

    public void addConnectListener(MqttConnectListener listener) {
        synchronized (this) {
            if (!mConnectListenerLists.contains(listener))
                mConnectListenerLists.add(listener);
        }
    }

    public void addMessageListener(MqttMessageListener listener) {
        synchronized (this) {
            if (!mMessageListenerLists.contains(listener))
                mMessageListenerLists.add(listener);
        }
    }

    public void addPublishListener(MqttPublishListener listener) {
        synchronized (this) {
            if (!mPublishListenerLists.contains(listener))
                mPublishListenerLists.add(listener);
        }
    }

    /**
     * 添加到订阅集合
     * 
     * @param topicFilter 主题
     * @param qos 服务级别
     * @param imqttMessageListener mqtt回调
     */
    public void addSubscription(String topicFilter, int qos, IMqttMessageListener imqttMessageListener) {
        // An existing topic keeps its stored QoS and listener, so a second subscribe with other
        // values changes what the broker receives but not what is replayed later.
        if (!subscriptions.containsKey(topicFilter)) {
            subscriptions.put(topicFilter, new Subscription(topicFilter, qos, imqttMessageListener));
        }
    }

    /**
     * 关闭连接
     */
    public void close() {
        if (mqttAndroidClient != null) {
            mqttAndroidClient.close();
        }
    }

    /**
     * 连接
     */
    public void connect() {
        connect(null, null);
    }

    /**
     * 连接
     * 
     * @param userContext
     * @param listener IMqttActionListener
     */
    public void connect(Object userContext, IMqttActionListener listener) {
        if (DEBUG)
            LoggerFX.d(TAG, "connect userContext = " + userContext + " listener = " + listener);
        try {
            // Uses the options passed to initClient. With automatic reconnect on, Paho reconnects
            // by itself after a loss and reports it through connectComplete with reconnect set to
            // true.
            mqttAndroidClient.connect(mClientOptions, userContext, listener);
        } catch (MqttException e) {
            // An MqttException thrown here is only printed, so the caller gets neither a return
            // value nor an exception telling it the attempt never started.
            e.printStackTrace();
        }
    }

    /**
     * 连接
     * 
     * @param listener IMqttActionListener
     */
    public void connect(IMqttActionListener listener) {
        connect(null, listener);
    }

    /**
     * 断开连接
     */
    public void disConnect() {
        disConnect(null, null);
    }

    public void disConnect(long quiesceTimeout) {
        disConnect(quiesceTimeout, null, null);
    }

    /**
     * 断开连接
     * 
     * @param quiesceTimeout
     * @param userContext
     * @param listener
     */
    public void disConnect(long quiesceTimeout, Object userContext, IMqttActionListener listener) {
        try {
            // Unlike disConnect(Object, listener), this form checks for neither a client nor a
            // live connection, so it needs initClient first, and an exception from the client is
            // only printed.
            mqttAndroidClient.disconnect(quiesceTimeout, userContext, listener);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * 断开连接
     * 
     * @param userContext
     * @param listener IMqttActionListener
     */
    public void disConnect(Object userContext, IMqttActionListener listener) {
        // With no client or no live connection this only logs, so it can be called before
        // initClient.
        if (mqttAndroidClient != null && isConnect()) {
            try {
                mqttAndroidClient.disconnect(userContext, listener);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            if (DEBUG)
                LoggerFX.d(TAG, "disConnect mqttAndroidClient == null!! or client is not connected");
        }
    }

    public void doResubscribe() {
        // Retries each queued topic with a listener whose onSuccess also removes the entry. If the
        // client isn't connected, the four-argument subscribe only logs, so the queue stays the
        // same for a later call. A retry that fails passes through OtaActionListener.onFailure,
        // which finds the topic already queued and adds nothing.
        if (resubscriptions.size() != 0) {
            Log.d(TAG, "doResubscribe: " + resubscriptions);
            for (Subscription subscription : resubscriptions) {
                subscribe(subscription.getTopic(), subscription.getQos(), new OtaActionListener(ACTION_TYPE_SUBSCRIBE) {
                    @Override
                    public void onSuccess(IMqttToken token) {
                        super.onSuccess(token);
                        Log.d(TAG, "onSuccess: Resubscribe success topic = " + subscription.getTopic());
                        // Only a success removes an entry, so a topic stays queued until some
                        // retry is acknowledged.
                        resubscriptions.remove(subscription);
                    }
                });
            }
        }
    }

    /**
     * 初始化mqtt
     *
     * @param options 属性
     */
    public void initClient(Context mContext, MqttClientOptions options, String deviceId) {
        if (DEBUG)
            LoggerFX.d(TAG, "initClient");
        // Each call replaces the context, options and client that every other method uses. The
        // server URI comes from the options and is null when they have no host, and deviceId
        // becomes the MQTT client id.
        this.mContext = mContext;
        this.mClientOptions = options;
        mqttAndroidClient = new MqttAndroidClient(this.mContext, mClientOptions.getServerUri(), deviceId);
        // The callback is a non-static inner class that reads this instance's listener lists, so
        // listeners added before or after this call all receive events.
        mqttAndroidClient.setCallback(new OtaMqttCallbackExtended());
        mqttAndroidClient.setTraceEnabled(true);
        // Paho trace output goes to LoggerFX at debug level, including errors and exceptions; the
        // exception object itself isn't logged.
        mqttAndroidClient.setTraceCallback(new MqttTraceHandler() {
            @Override
            public void traceDebug(String tag, String message) {
                if (DEBUG)
                    LoggerFX.d(TAG, "traceDebug tag = " + tag + " message = " + message);
            }

            @Override
            public void traceError(String tag, String message) {
                if (DEBUG)
                    LoggerFX.d(TAG, "traceError tag = " + tag + " message = " + message);
            }

            @Override
            public void traceException(String tag, String message, Exception e) {
                if (DEBUG)
                    LoggerFX.d(TAG, "traceException tag = " + tag + " message = " + message);
            }
        });
    }

    public boolean isConnect() {
        if (mqttAndroidClient == null) {
            return false;
        }
        // Reports the client's live state; the check above returns false before initClient.
        return mqttAndroidClient.isConnected();
    }

    /**
     * 是否正在连接
     * 
     * @return true 正在连接 false 不是正在连接状态
     */
    public boolean isConnecting() {
        return mqttAndroidClient.isConnecting();
    }

    /**
     * 发布消息
     * 
     * @param topic 主题
     * @param data 消息
     */
    public void publish(String topic, String data) {
        publish(topic, data, PUBLISH_DEFAULT_QOS, null, null);
    }

    /**
     * 发布消息
     * 
     * @param topic 主题
     * @param data 消息
     * @param qos 服务质量级别
     */
    public void publish(String topic, String data, int qos) {
        publish(topic, data, qos, null, null);
    }

    /**
     * 发布消息
     * 
     * @param topic 主题
     * @param data 消息
     * @param qos 服务质量级别
     * @param userContext
     * @param listener
     */
    public void publish(String topic, String data, int qos, Object userContext, IMqttActionListener listener) {
        if (DEBUG)
            LoggerFX.d(TAG, "publish topic = " + topic + " data = " + data);
        // Nothing is queued while disconnected: the message is dropped after a log line.
        if (mqttAndroidClient != null&&mqttAndroidClient.isConnected()) {
            String payload = "";
            // A null or empty data string becomes an empty payload, so a message with zero bytes
            // is still sent.
            if (!TextUtils.isEmpty(data)) {
                payload = data;
            }
            if (listener == null) {
                // Without a caller listener, OtaActionListener with the publish action type only
                // logs the result.
                listener = new OtaActionListener(ACTION_TYPE_PUBLISH);
            }
            try {
                // getBytes uses the platform default charset, and the message is sent with
                // retained set to false.
                mqttAndroidClient.publish(topic, payload.getBytes(), qos, false, userContext, listener);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            LoggerFX.d(TAG, "publish mqttAndroidClient == null!!");
        }
    }

    public void publishUpgraded(JSONObject jsonObject, String SN, int qos){
        try {
            // Adds deviceid to the caller's own JSON object before publishing; if the put throws,
            // the object is sent without it. With SN "A1" the topic is $events/client/A1/upgraded.
            jsonObject.put("deviceid", SN);
        } catch (JSONException e) {
            e.printStackTrace();
            LoggerFX.d(TAG, "publish: json put device id error " + e);
        }
        publish("$events/client/" + SN + "/upgraded", jsonObject.toString(), qos);
    }

    public void publishmqttdecOnline(JSONObject jsonObject, String SN, String clientID, int qos){
        // The JSON is sent unchanged. With SN "A1" and clientID "c2" the topic is
        // device/A1/probe/response/c2.
        publish("device/" + SN + "/probe/response/" + clientID, jsonObject.toString(), qos);
    }

    public void registerEventListener(EventListener l) {
        synchronized (mListeners) {
            if (mListeners == null) {
                return;
            }
            // A listener is skipped when the same object is already registered; the check is by
            // reference, not equals.
            for (EventListener ll : mListeners) {
                if (ll == l)
                    return;
            }
            mListeners.add(l);
        }
    }

    /**
     * 移除callback
     * 
     * @param mConnectListener
     */
    public void removeConnectListener(MqttConnectListener mConnectListener) {
        // Removing a listener that isn't registered does nothing; the same holds for the two
        // methods below.
        synchronized (this) {
            if (mConnectListenerLists == null) {
                return;
            }
            if (mConnectListenerLists.contains(mConnectListener))
                mConnectListenerLists.remove(mConnectListener);
        }
    }

    /**
     * 移除callback
     * 
     * @param mMessageListener
     */
    public void removeMessageListener(MqttMessageListener mMessageListener) {
        synchronized (this) {
            if (mMessageListenerLists == null) {
                return;
            }
            if (mMessageListenerLists.contains(mMessageListener))
                mMessageListenerLists.remove(mMessageListener);
        }
    }

    /**
     * 移除callback
     * 
     * @param mPublishListener
     */
    public void removePublishListener(MqttPublishListener mPublishListener) {
        synchronized (this) {
            if (mPublishListenerLists == null) {
                return;
            }
            if (mPublishListenerLists.contains(mPublishListener))
                mPublishListenerLists.remove(mPublishListener);
        }
    }

    /**
     * 订阅消息
     * 
     * @param topic 主题
     */
    public void subscribe(String topic) {
        subscribe(topic, SUBSCRIBE_DEFAULT_QOS, null, null);
    }

    /**
     * 订阅消息
     * 
     * @param topic 主题
     * @param qos 服务级别
     */
    public void subscribe(String topic, int qos) {
        subscribe(topic, qos, null, null);
    }

    /**
     * 订阅消息
     * 
     * @param topic 主题
     * @param qos 服务级别
     * @param userContext
     * @param listener
     */
    public void subscribe(String topic, int qos, Object userContext, IMqttActionListener listener) {
        LoggerFX.d(TAG, "subscribe topic = " + topic + " qos = " + qos + " userContext = " + userContext
                + " listener = " + listener);
        // On a disconnected client the request is only logged: it is not sent, not saved and not
        // queued for doResubscribe.
        if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
            if (listener == null) {
                listener = new OtaActionListener(ACTION_TYPE_SUBSCRIBE);
            }
            try {
                mqttAndroidClient.subscribe(topic, qos, userContext, listener);
                // Saved as soon as the client accepts the request, before the broker confirms it,
                // with no message listener; if subscribe throws, nothing is saved.
                addSubscription(topic, qos, null);
            } catch (MqttException e) {
                e.printStackTrace();
                // A thrown failure queues the topic at the default QoS. Failures reported later
                // reach the same queue through OtaActionListener.onFailure.
                addResubscription(topic);
            }
        } else {
            if (DEBUG)
                LoggerFX.d(TAG, "subscribe mqttAndroidClient == null!!");
        }
    }

    /**
     * 订阅消息
     * 
     * @param topic 主题
     * @param qos 服务级别
     * @param listener IMqttActionListener
     */
    public void subscribe(String topic, int qos, IMqttActionListener listener) {
        subscribe(topic, qos, null, listener);
    }

    /**
     * 订阅
     * 
     * @param topic 主题
     * @param qos 服务级别
     * @param listener IMqttMessageListener
     */
    public void subscribe(String topic, int qos, IMqttMessageListener listener) {
        if (DEBUG)
            LoggerFX.d(TAG, "subscribe topic = " + topic + " qos = " + qos + " messageListener = " + listener
                    + " is connect is = " + isConnect());
        // Unlike the action-listener overloads, this one needs only a client, not a connection,
        // and a thrown MqttException is printed without queuing the topic. The message listener is
        // stored so that subscribeWhenReconnect can pass it again.
        if (mqttAndroidClient != null) {
            try {
                mqttAndroidClient.subscribe(topic, qos, listener);
                addSubscription(topic, qos, listener);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            if (DEBUG)
                LoggerFX.d(TAG, "subscribe mqttAndroidClient == null!!");
        }
    }

    public void subscribeUpdate(){
        // Subscribes at the default QoS to $events/broker/<device id>/upgrade, reading the id from
        // SystemUtil at the time of the call.
        subscribe("$events/broker/" + SystemUtil.getDeviceId() + "/upgrade");
    }


    /**
     * 取消订阅
     * 
     * @param topic 订阅的主题
     */
    public void unSubscribe(String topic) {
        unSubscribe(topic, null, null);
    }

    /**
     * 取消订阅
     * 
     * @param topic 订阅的主题
     * @param userContext
     * @param listener
     */
    public void unSubscribe(String topic, Object userContext, IMqttActionListener listener) {
        if (mqttAndroidClient != null) {
            try {
                mqttAndroidClient.unsubscribe(topic, userContext, listener);
                // The topic leaves the saved map once the client accepts the request, not on
                // confirmation, so it isn't replayed on reconnect even if the unsubscribe later
                // fails. A copy still waiting in the resubscription queue stays there.
                removeSubscription(topic);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            LoggerFX.d(TAG, "unSubscribe mqttAndroidClient == null!!");
        }
    }

    public void unSubscribeUpdate(String SN){
        // Same topic shape as subscribeUpdate, but the id comes from the SN argument.
        unSubscribe("$events/broker/" + SN + "/upgrade");
    }



    /**
     * mqtt连接监听
     */
    public interface MqttConnectListener {
        void onConnectLost(Throwable cause);

        /**
         * reconnect is true when the connection came from Paho's automatic reconnect rather than
         * an explicit connect.
         */
        void onConnected(boolean reconnect, String serverURI);
    }

    /**
     * 暂时没有加入共有的方法
     */
    public interface MqttMessageListener {
        void onMessageReciver(String topic, MqttMessage message);
    }

    /**
     * 暂时没有加入共有的方法
     */
    public interface MqttPublishListener {
        void onDeliveryComplete(IMqttDeliveryToken token);
    }

    /**
     * ActionListener
     */
    public static class OtaActionListener implements IMqttActionListener {
        /**
         * Decides what onFailure does: only ACTION_TYPE_SUBSCRIBE queues topics. The no-argument
         * constructor leaves it at 0, which matches no action type, so failures are only logged.
         */
        int action;

        public OtaActionListener() {};

        public OtaActionListener(int action) {
            this.action = action;
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            String topic = "";
            // Every topic on a failed subscribe token is queued through the singleton, so the
            // listener needs no reference to the instance for its failures to reach doResubscribe.
            String[] topics = asyncActionToken.getTopics();
            if (action == ACTION_TYPE_SUBSCRIBE && topics != null) {
                for (String failedTopic : topics) {
                    MqttClientApi.getInstance().addResubscription(failedTopic);// 重新订阅这个主题
                }
            }
            if (DEBUG) {
                if (topics != null && topics.length > 0) {
                    // Only the first topic is logged, and it stays empty when the token has no
                    // topics.
                    topic = topics[0];
                }
                LoggerFX.d(TAG, "action error action = " + action + " topic = " + topic);
            }
        }

        @Override
        public void onSuccess(IMqttToken token) {
            // Success changes no state; it only logs the first topic.
            if (DEBUG) {
                String[] topics = token.getTopics();
                if (token != null && topics != null && topics.length > 0)
                    LoggerFX.d(TAG, "action success token= " + topics[0]);
            }
        }
    }

    /**
     * MqttCallback
     */
    private class OtaMqttCallbackExtended implements MqttCallbackExtended {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // The flags are set before listeners run, so a listener that calls hasMqttConnected or
            // isReconnect sees the new values.
            hasMqttConnected = true;
            isReconnect = reconnect;
            if (DEBUG)
                LoggerFX.d(TAG, "connectComplete reconnect = " + reconnect + " serverURI = " + serverURI);
            for (MqttConnectListener listener : mConnectListenerLists) {
                listener.onConnected(reconnect, serverURI);
            }
            // Saved subscriptions are replayed only after listeners have been told, and only on
            // automatic reconnects; a first connect replays nothing.
            if (reconnect) {
                subscribeWhenReconnect();
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            if (DEBUG)
                LoggerFX.d(TAG, "connectionLost cause = " + cause);
            // Only listeners are notified; hasMqttConnected and the saved subscriptions are left
            // unchanged.
            for (MqttConnectListener listener : mConnectListenerLists) {
                listener.onConnectLost(cause);
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            if (DEBUG)
                LoggerFX.d(TAG, "deliveryComplete token = " + token);
            // Every publish listener gets every delivery token, whatever code sent the message.
            for (MqttPublishListener listener : mPublishListenerLists) {
                listener.onDeliveryComplete(token);
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            if (DEBUG)
                LoggerFX.d(TAG, "messageArrived topic = " + topic + " message = " + message);

            // Each listener sees every message on every topic, so filtering is up to the listener.
            // An exception from one listener ends the loop and leaves this method, so the
            // listeners after it miss that message.
            for (MqttMessageListener listener : mMessageListenerLists) {
                listener.onMessageReciver(topic, message);
            }
        }

    }
}
