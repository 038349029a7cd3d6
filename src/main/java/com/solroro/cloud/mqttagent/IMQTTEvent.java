package com.solroro.cloud.mqttagent;

/**
 * Abstracted interface for the events of MQTT Agent.
 */
public interface IMQTTEvent
{
    //General fail
    void generalFail(Throwable e);
    //MQTT Connected
    void connected();
    //MQTT Disconnected
    void disconnected();
    //Failed to Connect MQTT host
    void failConnect(Throwable e);
    //Failed to disconnect MQTT host
    void failDisconnect(Throwable e);
    //MQTT received a published message 
    void messageArrived(String topicName, String message);
    //MQTT published a message  
    void messagePublished(String msgid);
    //Fail to publish a message 
    void failPublish(String msgid, Throwable e);
    //MQTT successfully subscribed a topic
    void topicSubscribed(String topicName, int publishQoS);
    //Fail to subscribe a topic 
    void failSubscribe(String topicName, Throwable e);
}
