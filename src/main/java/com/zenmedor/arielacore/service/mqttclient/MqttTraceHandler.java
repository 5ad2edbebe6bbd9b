/*
 * Receives tagged debug, error and exception trace messages, leaving their destination to
 * implementers.
 */
package com.zenmedor.arielacore.service.mqttclient;

public interface MqttTraceHandler {
    void traceDebug(String tag, String message);

    void traceError(String tag, String message);

    void traceException(String tag, String message, Exception e);
}
