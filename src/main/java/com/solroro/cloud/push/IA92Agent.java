package com.solroro.cloud.push;

import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttPersistence;
import com.ibm.mqtt.MqttSimpleCallback;

/**
 *         Agent that performs MQTT operations using the IA92 MQTT client
 */
public class IA92Agent implements IMQTTAgent, MqttSimpleCallback {

  private static MqttPersistence MQTT_PERSISTENCE =
      null; // No MQTT persistence, so null is always passed

  private IMQTTEvent mqttEvent = null;
  private MQTTConnectionStatus mqttStatus = MQTTConnectionStatus.Disconnect;
  private String mqttHostName = null;
  private String clientID = null;
  private String initTopic = null;
  private int mqttPort = 0;
  private IMqttClient mqttClient = null;
  private boolean futureConnect = false;
  private boolean futureDisconnect = false;

  /** This is the class constructor. */
  public IA92Agent(
      String mqttHostName,
      int mqttPort,
      String mqttClientID,
      String initTopic,
      IMQTTEvent event) {
    // Basic initialization
    this.mqttHostName = mqttHostName;
    this.mqttPort = mqttPort;
    this.clientID = mqttClientID;
    this.initTopic = initTopic;
    mqttEvent = event;

    // Create the MQTT client.
    String mqttConnSpec = "tcp://" + this.mqttHostName + "@" + this.mqttPort;
    try {
      mqttClient = MqttClient.createMqttClient(mqttConnSpec, MQTT_PERSISTENCE);
    } catch (MqttException ex) {
      if (mqttEvent != null) mqttEvent.generalFail(ex);
    }
    // If createMqttClient failed, mqttClient is still null here: connect() reports failConnect
    // after generalFail, and subscribeToTopic() reports failSubscribe.
    connect();
    if (mqttClient != null) mqttClient.registerSimpleHandler(this);
    subscribeToTopic(this.initTopic);
  }

  /** Connect to MQTT Broker. */
  public void connect() {

    // A connect requested while a disconnect is in flight is only recorded; disconnect() replays
    // it once the broker confirms the disconnect.
    if (this.getStatus().equals(MQTTConnectionStatus.Disconnecting)) {
      futureConnect = true;
      return; // Do nothing.
    }
    this.setStatus(MQTTConnectionStatus.Connecting);
    try {
      // Connect to the server
      mqttClient.connect(
          clientID,
          PushConstants.MQTT_CLEAN_START,
          PushConstants.MQTT_KEEP_ALIVE); // clientID, cleansession, keep alive
      // Status becomes Connected before the event fires, so a listener that calls back into this
      // agent sees the new state.
      this.setStatus(MQTTConnectionStatus.Connected);
      if (mqttEvent != null) {
        mqttEvent.connected(); // Notify of connect event
      }
      futureConnect = false;
      if (futureDisconnect) {
        disconnect();
      }

    } catch (Exception ex) {
      this.setStatus(MQTTConnectionStatus.Problematic);
      if (mqttEvent != null) {
        mqttEvent.failConnect(ex);
      }
    }
  }

  /** Disconnect from the Cloud Push server. */
  public void disconnect() {

    // Mirror of connect(): a disconnect requested mid-connect is deferred and replayed after
    // connect() succeeds.
    if (this.getStatus().equals(MQTTConnectionStatus.Connecting)) {
      futureDisconnect = true;
      return; // Do Nothing.
    }

    // Setting Disconnecting first makes any connect() arriving during mqttClient.disconnect()
    // defer itself instead of racing it.
    this.setStatus(MQTTConnectionStatus.Disconnecting);
    try {
      mqttClient.disconnect();
      this.setStatus(MQTTConnectionStatus.Disconnect);
      if (mqttEvent != null) {
        mqttEvent.disconnected();
      }
      futureDisconnect = false;
      if (futureConnect) {
        connect();
      }
    } catch (Exception ex) {
      // A failed disconnect is reported through failConnect, as there is no separate disconnect
      // failure event.
      this.setStatus(MQTTConnectionStatus.Problematic);
      if (mqttEvent != null) {
        mqttEvent.failConnect(ex);
      }
    }
  }

  /**
   * Publish data to Cloud Push server
   *
   * @param msgID This is our specified ID used for tracking the message.
   * @param topicName This is the Cloud Push topic name. Must not contain MQTT wildcards.
   * @param payload This is the data the sent to the server on the specified topic
   */
  public void publish(String msgID, String topicName, String payload) {
    publish(
        msgID,
        topicName,
        payload,
        PushConstants.DEFAULT_MQTT_RETAINED_PUBLISH); // Call the publish function
  }

  /**
   * Publish data to Cloud Push server
   *
   * @param msgID This is our specified ID used for tracking the message.
   * @param topicName This is the Cloud Push topic name. Must not contain MQTT wildcards.
   * @param payload This is the data the sent to the server on the specified topic
   * @param retain This specifies if the server should retain the published message on the specified
   *     topic, this message will be delivered automatically by the server when when device first
   *     subscribes to the topic.
   */
  public void publish(String msgID, String topicName, String payload, boolean retain) {

    publish(
        msgID,
        topicName,
        payload,
        retain,
        PushConstants.DEFAULT_MQTT_PUBLISH_QOS); // call the publish function
  }

  /**
   * * Publish data to Cloud Push server
   *
   * @param msgID This is our specified ID used for tracking the message.
   * @param topicName This is the Cloud Push topic name. Must not contain MQTT wildcards.
   * @param payload This is the data the sent to the server on the specified topic
   * @param retain This specifies if the server should retain the published message on the specified
   *     topic, this message will be delivered automatically by the server when when device first
   *     subscribes to the topic.
   * @param publishQoS This specifies MQTT Quality of Service (QoS) for publishing the message to
   *     the server
   *     <p>0 ("If you publish a message with QoS level 0 then it will be delivered 0 or 1 times. It
   *     is up to the server if it decides to store the message for later delivery.")
   *     <p>1 ("If you publish a message with QoS level 1 then the server will make sure you
   *     successfully deliver the message.")
   *     <p>2 ("If you publish a message with QoS level 2 then the message will reach its
   *     destination exactly once.")
   */
  public void publish(
      String msgID, String topicName, String payload, boolean retain, int publishQoS) {
    try {

      // getBytes() uses the platform default charset, and publishArrived decodes with the same
      // default, so both ends must agree on it; a null payload throws and is reported as
      // failPublish.
      mqttClient.publish(topicName, payload.getBytes(), publishQoS, retain);
      if (mqttEvent != null) {
        mqttEvent.messagePublished(msgID);
      }
    } catch (Exception ex) {
      if (mqttEvent != null) {
        mqttEvent.failPublish(msgID, ex);
      }
    }
  }

  /** Send keepalive to maintain connection with server. */
  public void sendKeepAlive() {
    // Uses a per-client topic, for example clientID "abc" gives "keepalive/abc", with the default
    // QoS of 2.
    publish(
        "keepalive",
        "keepalive/" + this.clientID,
        "keepalive",
        PushConstants.DEFAULT_MQTT_RETAINED_PUBLISH);
  }

  /**
   * Subscribe to a Cloud Push topic
   *
   * @param topicName - The Cloud Push topic to subscribe to. May include MQTT wildcards.
   */
  public void subscribeToTopic(String topicName) {
    try {
      String[] topics = {topicName};
      int[] qoses = new int[1];
      // The QoS reported to topicSubscribed is the requested one, not a value granted by the
      // broker.
      qoses[0] = PushConstants.DEFAULT_MQTT_SUBSCRIBE_QOS; // always default to a QoS of 2
      mqttClient.subscribe(topics, qoses);
      if (mqttEvent != null) mqttEvent.topicSubscribed(topicName, qoses[0]);
    } catch (Exception ex) {
      if (mqttEvent != null) mqttEvent.failSubscribe(topicName, ex);
    }
  }

  /**
   * Clears the session on the given topic by publishing an empty retained message with QoS 0.
   *
   * @param topicName - The Cloud Push topic where clear command is to be sent.
   */
  public void clearSession(String topicName) {
    // An empty retained payload on a topic makes the broker drop its stored retained message
    // there; QoS 0 keeps the clear fire-and-forget.
    publish("clearSession", topicName, "", true, 0);
  }

  public MQTTConnectionStatus getStatus() {
    return mqttStatus;
  }

  public void setStatus(MQTTConnectionStatus newStatus) {
    mqttStatus = newStatus;
  }

  /**
   * Called by the MQTT client when the link drops; the listener is told first, then a reconnect is
   * tried only if the agent still believed it was Connected.
   */
  public void connectionLost() throws Exception {
    if (mqttEvent != null) {
      mqttEvent.disconnected();
    }
    // Try to reconnect
    if (this.getStatus().equals(MQTTConnectionStatus.Connected)) {
      // A deliberate disconnect leaves status as Disconnect, so this branch does not undo it.
      this.connect();
    }
  }

  public void publishArrived(String topicName, byte[] payload, int qos, boolean retained) {
    if (mqttEvent != null) {
      // Decoded with the platform default charset; the topic and qos flags are not passed on.
      mqttEvent.messageArrived(topicName, new String(payload));
    }
  }
}
