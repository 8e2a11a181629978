/*
 * Mutable holder for a topic, QoS and optional message listener, which MqttClientApi uses both for
 * the subscriptions it replays on reconnect and for its retry queue. It doesn't override equals or
 * hashCode, so lists of these match by reference, and MqttClientApi compares topics by hand.
 */
package com.quarinor.speaker.otaservice.network.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;

/**
 * 订阅类,用来存储订阅时,可以在重连的时候再次进行订阅
 */
public class Subscription {
    private String topic;
    private int qos;
    /**
     * Null for entries saved by the action-listener subscribe path and for those made by
     * addResubscription.
     */
    private IMqttMessageListener listener;

    public Subscription(String topic, int qos, IMqttMessageListener listener) {
        this.topic = topic;
        this.qos = qos;
        this.listener = listener;
    }

    public IMqttMessageListener getListener() {
        return listener;
    }

    public int getQos() {
        return qos;
    }

    public String getTopic() {
        return topic;
    }

    public void setListener(IMqttMessageListener listener) {
        this.listener = listener;
    }

    public void setQos(int qos) {
        this.qos = qos;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Subscription{");
        sb.append("topic='").append(topic).append('\'');
        sb.append(", qos=").append(qos);
        sb.append(", listener=").append(listener);
        sb.append('}');
        return sb.toString();
    }
}
