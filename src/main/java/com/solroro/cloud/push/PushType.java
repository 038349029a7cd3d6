package com.solroro.cloud.push;

/**
 * The kind of push service in use; stored in the preferences by name.
 */
public enum PushType {
    /**
     * Scripts get these names from getPushType, so the spelling is visible to them.
     */
    None, GCM, MQTT
}
