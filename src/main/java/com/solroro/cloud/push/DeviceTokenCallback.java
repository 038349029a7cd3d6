package com.solroro.cloud.push;

/**
 * Receives the outcome of a device token request, on the thread that made the request.
 */
public interface DeviceTokenCallback {
    void receivedDeviceToken(String deviceToken);

    /**
     * Called in place of receivedDeviceToken when the request fails.
     */
    void failedReceiveDeviceToken(Exception exception);
}
