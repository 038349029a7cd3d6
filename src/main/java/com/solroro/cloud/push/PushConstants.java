package com.solroro.cloud.push;

/** Constants used by various classes in the device side implementation */
public class PushConstants {
  public final static String COORDINATOR_URL = "https://push-coordinator.cloud.solroro.com/v1/";	
  public static final String DEVICE_TOKEN_URL = "push_notification/device_token.json";
  public static final String HOST_URL = "push_notification/host.json";
  public static final int MAX_REQUEST_TIME = 5;

  /**
   * Standard unencrypted MQTT port.
   */
  public final static int BROKER_PORT_NUM = 1883; // port number used to communicate with the mqtt server
  public final static String BROKER_CLIENTID_SUFFIX = "CF"; // string appended to client ID

  /**
   * If set to true it means that the client and server don't maintain any state across
   * restarts.
   */
  public final static boolean MQTT_CLEAN_START = false;
  /** The client will send a ping within this amount of time(seconds) if no actions are detected. */
  public final static short MQTT_KEEP_ALIVE = 5 * 60; // 5 minutes

  /** Default MQTT Quality of Service for subscriptions. */
  public final static int DEFAULT_MQTT_SUBSCRIBE_QOS = 2;

  /**
   * QoS 2 is used for every publish that does not pass an explicit level, including keepalives.
   */
  public final static int DEFAULT_MQTT_PUBLISH_QOS = 2;

  public final static boolean DEFAULT_MQTT_RETAINED_PUBLISH = false;
}
