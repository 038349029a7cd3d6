package com.solroro.cloud.push;

import com.solroro.cloud.mqttagent.MQTTConnectionStatus;

/** Interface to the class designed to handle the MQTT operations specific to a device. */
public interface IMQTTAgent
{
   /**
	 * Connect to MQTT Broker
	 */
   public void connect();

   /**
    * Disconnect from the Cloud Push server
    */
    public void disconnect();

   /**
    * Publish data to Cloud Push server
    * @param msgID This is our specified ID used for tracking the message. 
    * @param topicName This is the Cloud Push topic name. Must not contain MQTT wildcards.
    * @param payload   This is the data the sent to the server on the specified topic
    */
   public void publish(String msgID, String topicName, String payload);

   /**
    * Publish data to Cloud Push server
    * @param msgID This is our specified ID used for tracking the message. 
    * @param topicName This is the Cloud Push topic name. Must not contain MQTT wildcards.
    * @param payload   This is the data the sent to the server on the specified topic
    * @param retain    This specifies if the server should retain the published message on the specified topic, this message will be delivered automatically by the server when when device first subscribes to the topic. 
    */
   public void publish(String msgID, String topicName, String payload, boolean retain);

   /**
    * Publish data to Cloud Push server
    * @param msgID This is our specified ID used for tracking the message. 
    * @param topicName This is the Cloud Push topic name. Must not contain MQTT wildcards.
    * @param payload   This is the data the sent to the server on the specified topic
    * @param retain    This specifies if the server should retain the published message on the specified topic, this message will be delivered automatically by the server when when device first subscribes to the topic.
    * @param publishQoS This specifies MQTT Quality of Service (QoS) for publishing the message to the server
    *                       <br>0 ("If you publish a message with QoS level 0 then it will be delivered 0 or 1 times. It is up to the server if it decides to store the message for later delivery.")
    *                       <br>1 ("If you publish a message with QoS level 1 then the server will make sure you successfully deliver the message.")
    *                       <br>2 ("If you publish a message with QoS level 2 then the message will reach its destination exactly once.")
    */
   public void publish(String msgID, String topicName, String payload, boolean retain, int publishQoS);

   /**
    * Send keepalive to maintain connection with server
    */
   public void sendKeepAlive();

   /**
    * Subscribe to a Cloud Push topic
    * @param topicName - The Cloud Push topic to subscribe to. May include MQTT wildcards.
    */
   public void subscribeToTopic(String topicName);

   /**
    * Clears the session on a device or application topic.
    * 
    * @param topicName - topic level to clear device or application extents
    */
   public void clearSession(String topicName);

   /**
    * Reports the state the agent last recorded, which drives whether connect and disconnect run at
    * once or are deferred.
    */
   public MQTTConnectionStatus getStatus();

   /**
    * Overwrites the state directly with no transition checks, so setting it from outside can
    * change whether pending connects or disconnects are replayed.
    */
   public void setStatus(MQTTConnectionStatus state);

}
