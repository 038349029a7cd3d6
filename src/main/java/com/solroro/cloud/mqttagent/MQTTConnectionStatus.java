package com.solroro.cloud.mqttagent;

/**
 * MQTT connection status.
 * Disconnect: Disconnected by user.
 * Disconnecting: User is disconnecting agent. After it's finished, it succeed and set to Disconnect otherwise a Problematic.
 * Connecting: User is connecting agent. After it's finished, it succeed and set to Connected otherwise a Problematic.
 * Connected: MQTT Agent is connected.
 * Problematic: Connect fail.
 */
public enum MQTTConnectionStatus {
    /**
     * Connecting and Disconnecting are transient; while either is set, other connect, disconnect
     * or terminate calls are deferred.
     */
    Disconnect, Disconnecting, Connecting, Connected, Problematic
}
