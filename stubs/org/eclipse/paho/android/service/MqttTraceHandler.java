/*
 * Stand-in for org.eclipse.paho.android.service.MqttTraceHandler: the served Android service
 * package lacks MqttAndroidClient.isConnecting(), so both types are written here.
 */
package org.eclipse.paho.android.service;

public interface MqttTraceHandler {

    void traceDebug(String tag, String message);

    void traceError(String tag, String message);

    void traceException(String tag, String message, Exception e);
}
