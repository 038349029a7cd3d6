package com.solroro.cloud.mqttagent;

/**
 * Base class for the events of MQTT Agent with empty defaults for the optional events.
 */
public abstract class MQTTBasicEvent implements IMQTTEvent{

    //General fail
    public abstract void generalFail(Throwable e);
    //MQTT Connected
    public void connected() { };
    //MQTT Disconnected
    public void disconnected() { };
    //Failed to Connect MQTT host
    public abstract void failConnect(Throwable e);
    //Failed to disconnect MQTT host
    public abstract void failDisconnect(Throwable e);
    //MQTT received a published message
    public abstract void messageArrived(String topicName, String message);
    //MQTT published a message  
    public void messagePublished(String msgid) { };
    //Fail to publish a message
    public abstract void failPublish(String msgid, Throwable e);
    //MQTT successfully subscribed a topic
    public void topicSubscribed(String topicName, int publishQoS) { };
    //Fail to subscribe a topic
    public abstract void failSubscribe(String topicName, Throwable e);

}
