/*
 * Stand-in for org.eclipse.paho.android.service.MqttAndroidClient: the served Android service
 * package lacks isConnecting(). It hands every call on to paho mqttv3's MqttAsyncClient with
 * memory persistence, which does the real work; callbacks arrive on paho's threads.
 */
package org.eclipse.paho.android.service;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAndroidClient {

    private static final String TAG = "MqttAndroidClient";

    private final MqttAsyncClient mClient;
    private volatile boolean mConnecting = false;
    private boolean mTraceEnabled = false;
    private MqttTraceHandler mTraceHandler;

    public MqttAndroidClient(Context context, String serverURI, String clientId) {
        try {
            // Builds the paho client at once, so a malformed server URI or client id throws
            // IllegalArgumentException here. The real MqttAndroidClient constructor only stores
            // its arguments.
            mClient = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setCallback(MqttCallback callback) {
        mClient.setCallback(callback);
    }

    public void setTraceEnabled(boolean traceEnabled) {
        mTraceEnabled = traceEnabled;
    }

    public void setTraceCallback(MqttTraceHandler traceCallback) {
        mTraceHandler = traceCallback;
    }

    /**
     * Only the stub's connect, its outcome and a failed close reach the handler. The real client
     * passes tracing to its Android service, which reports its own work.
     */
    private void trace(String message, Throwable e) {
        if (mTraceEnabled && mTraceHandler != null) {
            if (e == null) {
                mTraceHandler.traceDebug(TAG, message);
            } else {
                mTraceHandler.traceException(TAG, message + ": " + e, e instanceof Exception ? (Exception) e : null);
            }
        }
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, final IMqttActionListener callback)
            throws MqttException {
        trace("connect " + mClient.getServerURI(), null);
        mConnecting = true;
        try {
            return mClient.connect(options, userContext, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    mConnecting = false;
                    trace("connected", null);
                    if (callback != null) {
                        callback.onSuccess(token);
                    }
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    mConnecting = false;
                    trace("connect failed", exception);
                    if (callback != null) {
                        callback.onFailure(token, exception);
                    }
                }
            });
        } catch (MqttException | RuntimeException e) {
            mConnecting = false;
            throw e;
        }
    }

    public IMqttToken disconnect(long quiesceTimeout, Object userContext, IMqttActionListener callback)
            throws MqttException {
        return mClient.disconnect(quiesceTimeout, userContext, callback);
    }

    public IMqttToken disconnect(Object userContext, IMqttActionListener callback) throws MqttException {
        return mClient.disconnect(userContext, callback);
    }

    public boolean isConnected() {
        return mClient.isConnected();
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained, Object userContext,
            IMqttActionListener callback) throws MqttException {
        return mClient.publish(topic, payload, qos, retained, userContext, callback);
    }

    public IMqttToken subscribe(String topic, int qos, Object userContext, IMqttActionListener callback)
            throws MqttException {
        return mClient.subscribe(topic, qos, userContext, callback);
    }

    public IMqttToken subscribe(String topic, int qos, IMqttMessageListener messageListener) throws MqttException {
        if (messageListener == null) {
            return mClient.subscribe(topic, qos);
        }
        return mClient.subscribe(topic, qos, messageListener);
    }

    public IMqttToken unsubscribe(String topic, Object userContext, IMqttActionListener callback)
            throws MqttException {
        return mClient.unsubscribe(topic, userContext, callback);
    }

    public void close() {
        try {
            mClient.close();
        } catch (MqttException e) {
            trace("close", e);
        }
    }
}
