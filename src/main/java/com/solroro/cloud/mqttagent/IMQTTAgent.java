package com.solroro.cloud.mqttagent;

/**
 * Abstracted interface of an MQTT Agent(broker).
 */
public interface IMQTTAgent
{
    //Connect and disconnect agent(broker)
    //--------------------------------------------------------------------
    void connect();  //Connect host
    /**
     * Disconnects the physical connection only; the session and subscriptions are kept for the
     * next connect.
     */
    void disconnect();  //Disconnect host
    void terminate();   //Terminated.
    
    //Publish and Subscribe
    //--------------------------------------------------------------------
    void publish(String msgid, String topicName, String payload);  //Publish message
    void publish(String msgid, String topicName, String payload, boolean retain);
    void publish(String msgid, String topicName, String payload, boolean retain, int publishQoS);     
    /**
     * Publishes to a per-client keepalive topic so the broker sees traffic between the protocol's
     * own keep-alive pings.
     */
    void sendKeepAlive();                              //Keep connection through perform a lightweight publish to broker
    void subscribeToTopic(String topicName);           //Subscribe
    /**
     * Clears the retained message of the topic by publishing an empty retained payload.
     */
    void clearSession(String topicName);               //Clear the whole session
    
    //Status
    //--------------------------------------------------------------------
    MQTTConnectionStatus getStatus();               //Get connection status
    void setStatus(MQTTConnectionStatus newStatus); //Set connection status
}
