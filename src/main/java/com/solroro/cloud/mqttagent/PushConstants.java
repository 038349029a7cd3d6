package com.solroro.cloud.mqttagent;

/**
 * Request times and retry delays are in seconds; retries start at REQUEST_RETRY_TIME and never
 * exceed MAX_REQUEST_RETRY_TIME, 5 to 1800 seconds.
 */
public class PushConstants
{
    /**
     * URL that has the location of the coordinator, where the app can get device token and the address of the broker.
     * The system property push.coordinator.url points it elsewhere.
     */
    public static final String COORDINATOR_URL = System.getProperty("push.coordinator.url", "https://push-coordinator.cloud.solroro.com/v1/");
    
    /**
     * REST method path for get the token of this device from the mqtt broker.
     */
    public static final String DEVICE_TOKEN_URL = "push_notification/device_token.json";

    /**
     * REST method path for get the address of the broker.
     */
    public static final String HOST_URL = "push_notification/host.json";
    
    /**
     * The timeout time for the http request. Unit is a second.
     */
    public static final int MAX_REQUEST_TIME = 5;
    
    /**
     * The initial time delay before next retry when the http request fail. Unit is a second.
     */
    public static final int REQUEST_RETRY_TIME = 5;
    
    /**
     * The max time delay before next retry when the http request fail. Unit is a second.
     */
    public static final int MAX_REQUEST_RETRY_TIME = 1800;

    /******************************************************************************
     * 
     * Push token service
     *******************************************************************************/
    /**
     * API url for update device push token.
     */
    public static final String API_URL = "https://api.cloud.solroro.com/v1/";
    
    /**
     * The rest method path of update the device push token.
     */
    public static final String UPDATE_TOKEN_URL = "push_notification/update_token.json";
    
    /**
     * The rest method path of get the gcm sender id.
     */
    public static final String GCM_SENDER_ID_URL = "push_notification/get_gcm_sender_id.json";

    /**
     * Indicate if GCM is forced to be used.
     */
    public static final boolean FORCE_GCM = true;

    /******************************************************************************
     * 
     * MQTT broker service
     *******************************************************************************/
    /**
     * The suffix of client id used to connect to the MQTT broker.
     */
    public static final String BROKER_CLIENTID_SUFFIX = "CF";

    /**
     * The value for MQTTConnectOptions->cleanSession. 'false' means a persistent connection
     */
    public static final boolean MQTT_CLEAN_START = false;
    
    /**
     * MQTT keep_alive default delay time(in second)
     */
    public static final short MQTT_KEEP_ALIVE = 900;
    
    /**
     * The MQTT qos level used to subscribe to the corresponding topic.
     */
    public static final int DEFAULT_MQTT_SUBSCRIBE_QOS = 2;

    /**
     * The MQTT qos level used to publishing corresponding topic.
     */
    public static final int DEFAULT_MQTT_PUBLISH_QOS = 2;

    /**
     * Whether published messages are retained by default.
     */
    public static final boolean DEFAULT_MQTT_RETAINED_PUBLISH = false;
}
