package com.solroro.cloud.mqttagent.paho;

import com.solroro.cloud.mqttagent.IMQTTAgent;
import com.solroro.cloud.mqttagent.IMQTTEvent;
import com.solroro.cloud.mqttagent.MQTTConnectionStatus;
import com.solroro.cloud.mqttagent.PushConstants;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;

/**
 * Using MQTTv3 Client to implement a base agent featured by event hub.
 */
public class PahoAgent implements IMQTTAgent, MqttCallback
{
    /**
     * Null persistence leaves the choice of default message store to the Paho client for in-flight
     * QoS 1 and 2 messages.
     */
    private static MqttClientPersistence MQTT_PERSISTENCE = null;

    private IMQTTEvent mqttEvent = null;                     //mqttEvent, event hub 
    private MqttClient mqttClient = null;                    //The MQTT client to connect host
    private MQTTConnectionStatus mqttStatus = MQTTConnectionStatus.Disconnect;       //Status
    
    private String clientID;       //MQTT clientID 
    private String initTopic;      //User init topic
    private String mqttHostName;   //Host name
    private int mqttPort;          //Host port
    /**
     * Deferred operation flags, set while a connect or disconnect is in progress and acted on once
     * it finishes.
     */
    private boolean futureConnect = false;
    private boolean futureDisconnect = false;
    private boolean futureTerminate = false;
    private boolean secureConnection;

    private String caCrtBase64;
    private String clientCrtBase64;
    private String clientKeyBase64;

    /**
     * Held as the enum name, such as "JKS", and passed on to the socket factory.
     */
    private String keyStoreType;
    public enum KeyStoreTypeEnum
    {
        NULL, JKS, BKS
    }

    /**
     *  
     * @param mqttHostName mqtt host name.
     * @param mqttPort mqtt port.
     * @param mqttClientID the client id.
     * @param initTopic the initial topic.
     * @param event the event callback.
     */
    public PahoAgent(String mqttHostName, int mqttPort,
                     String mqttClientID, String initTopic,
                     IMQTTEvent event)
    {
        this(mqttHostName, mqttPort, false, null, null, null, KeyStoreTypeEnum.NULL, mqttClientID, initTopic, event);
    }

    /**
     * 
     * @param mqttHostName mqtt host name.
     * @param mqttSecurePort mqtt secure port.
     * @param caCrtBase64 ca cert in base64.
     * @param clientCrtBase64 client crt used in ssl connection.
     * @param clientKeyBase64 client key used in ssl connection.
     * @param keyStoreTypeEnum store type.
     * @param mqttClientID the client id.
     * @param initTopic the initial topic.
     * @param event the event callback.
     */
    public PahoAgent(String mqttHostName, int mqttSecurePort, String caCrtBase64, String clientCrtBase64, String clientKeyBase64, KeyStoreTypeEnum keyStoreTypeEnum,
                     String mqttClientID, String initTopic,
                     IMQTTEvent event)
    {
        this(mqttHostName, mqttSecurePort, true, caCrtBase64, clientCrtBase64, clientKeyBase64, keyStoreTypeEnum, mqttClientID, initTopic, event);
    }

    /**
     * Constructor
     * @param mqttHostName mqtt host name.
     * @param mqttPort mqtt port.
     * @param secure use secure connection or not.
     * @param caCrtBase64 ca cert in base64.
     * @param clientCrtBase64 client crt used in ssl connection.
     * @param clientKeyBase64 client key used in ssl connection.
     * @param keyStoreTypeEnum store type.
     * @param mqttClientID the client id.
     * @param initTopic the initial topic.
     * @param event the event callback.
     */
    public PahoAgent(String mqttHostName, int mqttPort, boolean secure, String caCrtBase64, String clientCrtBase64, String clientKeyBase64, KeyStoreTypeEnum keyStoreTypeEnum,
                     String mqttClientID, String initTopic,
                     IMQTTEvent event)
    {
        this.mqttHostName = mqttHostName;
        this.mqttPort = mqttPort;
        this.secureConnection = secure;
        this.clientID = mqttClientID;
        this.initTopic = initTopic;
        this.mqttEvent = event;
        this.caCrtBase64 = caCrtBase64;
        this.clientCrtBase64 = clientCrtBase64;
        this.clientKeyBase64 = clientKeyBase64;
        this.keyStoreType = keyStoreTypeEnum.name();

        String mqttConnSpec = (secureConnection ? "ssl://":"tcp://")  + this.mqttHostName + ":" + this.mqttPort;

        try
        {
            this.mqttClient = new MqttClient(mqttConnSpec, this.clientID, MQTT_PERSISTENCE);
        }
        catch (Exception ex)
        {
            if (this.mqttEvent != null)
            {
                this.mqttEvent.generalFail(ex);
            }
        }

        // If client creation threw, mqttClient is still null here; connect and subscribe below then
        // report their failures to the event hub.
        if (this.mqttClient != null)
        {
            this.mqttClient.setCallback(this);
        }
        // Construction connects and subscribes synchronously, so the event callbacks may fire
        // before the constructor returns.
        this.connect(this.keyStoreType);
        this.subscribeToTopic(this.initTopic);
    }

    /**
     * Get the SSL socket factory.
     * @param keyStoreType key store type to use.
     * @return an SSL socket factory.
     */
    private SSLSocketFactory getSocketFactory(String keyStoreType) throws UnrecoverableKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
    {
        // Certificates and key come from the constructor; the empty string is passed as the key
        // password.
        return PahoSocketFactory.getSocketFactoryFromBase64(this.caCrtBase64, this.clientCrtBase64, this.clientKeyBase64, "", keyStoreType);
    }

    //Connect and disconnect agent(broker)
    //--------------------------------------------------------------------
    /**
     * Connect context MQTT agent.
     * This call blocks until the connection succeeds or fails.
     */
    @Override
    public void connect()
    {
        this.connect(this.keyStoreType);
    }
    
    /**
     * Blocks until the broker answers; status becomes Connected or Problematic.
     */
    public void connect(String keyStoreType)
    {
        //Is a disconnection job pending? Then connect after it.
        if (this.getStatus().equals(MQTTConnectionStatus.Disconnecting))
        {
            // Connect is replayed by disconnect once the pending disconnection finishes.
            this.futureConnect = true;
            return;
        }

        //Neither a disconnection nor a connection. Then ready to connect.
        this.setStatus(MQTTConnectionStatus.Connecting);

        try
        {
            MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
            // A persistent session (clean start false) lets the broker keep subscriptions and
            // queued QoS 1 and 2 messages across reconnects.
            mqttConnectOptions.setCleanSession(PushConstants.MQTT_CLEAN_START);
            mqttConnectOptions.setKeepAliveInterval(PushConstants.MQTT_KEEP_ALIVE);

            if (secureConnection) {
                mqttConnectOptions.setSocketFactory(this.getSocketFactory(keyStoreType));
            }

            this.mqttClient.connect(mqttConnectOptions);
            this.setStatus(MQTTConnectionStatus.Connected);
            
            //Report to event hub
            if (this.mqttEvent != null)
            {
                this.mqttEvent.connected();
            }
            
            //Is a pending job?
            this.futureConnect = false;
            // A deferred terminate takes precedence over a deferred disconnect.
            if (!this.futureTerminate)
            {
                if (this.futureDisconnect)
                {
                    this.disconnect();
                }
            }
            else
            {
                this.terminate();
            }
        }
        catch (Exception ex)
        {
            this.setStatus(MQTTConnectionStatus.Problematic);
            if (this.mqttEvent != null)
            {
                this.mqttEvent.failConnect(ex);
            }
        }
    }
    
    /**
     * Disconnect MQTT broker. 
     * This call blocks until the disconnection succeeds or fails.
     * This interface will not clear context session but simply disconnect physical connection to Broker.
     */
    @Override
    public void disconnect()
    {
        //Is a connection job pending? Then wait for it.
        if (this.getStatus().equals(MQTTConnectionStatus.Connecting))
        {
            // The disconnect runs from connect once that connection completes.
            this.futureDisconnect = true;
            return;
        }
        this.setStatus(MQTTConnectionStatus.Disconnecting);

        try
        {
            // On failure the status becomes Problematic, which is not Connected, so connectionLost
            // will not reconnect.
            this.mqttClient.disconnect();
            this.setStatus(MQTTConnectionStatus.Disconnect);

            //Report to event hub
            if (this.mqttEvent != null)
            {
                this.mqttEvent.disconnected();
            }

            //Is a pending job?
            this.futureDisconnect = false;
            if (!this.futureTerminate)
            {
                if (this.futureConnect)
                {
                    this.connect(this.keyStoreType);
                }
            }
            else
            {
                this.terminate();
            }
        }
        catch (Exception ex)
        {
            this.setStatus(MQTTConnectionStatus.Problematic);
            if (this.mqttEvent != null)
            {
                this.mqttEvent.failDisconnect(ex);
            }
        }

    }
    
    @Override
    public void terminate()
    {
        // Terminate is deferred while a transition is in progress; otherwise the client is
        // disconnected, closed and dropped, and no later call can use it.
        if (this.getStatus().equals(MQTTConnectionStatus.Connecting) ||
            this.getStatus().equals(MQTTConnectionStatus.Disconnecting))
        {
            this.futureTerminate = true;
        }
        else
        {
            // Release the client's connection and threads before dropping it.
            try
            {
                if (this.mqttClient.isConnected())
                {
                    this.mqttClient.disconnect();
                }
                this.mqttClient.close();
            }
            catch (Exception ex)
            {
                if (this.mqttEvent != null)
                {
                    this.mqttEvent.failDisconnect(ex);
                }
            }
            // After this, every client call fails with NullPointerException and goes to the fail
            // callbacks.
            this.mqttClient = null;
            this.setStatus(MQTTConnectionStatus.Disconnect);
        }
    }

    //Publish and Subscribe
    //--------------------------------------------------------------------
    @Override
    public void publish(String msgid, String topicName, String payload)
    {
        this.publish(msgid, topicName, payload, false);
    }
    
    @Override
    public void publish(String msgid, String topicName, String payload, boolean retain)
    {
        this.publish(msgid, topicName, payload, retain, PushConstants.DEFAULT_MQTT_PUBLISH_QOS);
    }

    /**
     * Publish a message
     */
    @Override
    public void publish(String msgid, String topicName, String payload, boolean retain, int publishQoS)
    {
        try
        {    
            //Publish message
            MqttTopic topic = this.mqttClient.getTopic(topicName); 
            // Payload bytes use the platform default charset; messageArrived decodes with the same
            // default.
            final MqttDeliveryToken deliveryToken = topic.publish(payload.getBytes(),publishQoS, retain);
            // Blocks the caller until delivery finishes for the given QoS, the full handshake at
            // QoS 2.
            deliveryToken.waitForCompletion();
            if (this.mqttEvent != null)
            {
                this.mqttEvent.messagePublished(msgid);
            }
        }
        catch (Exception ex)
        {
            if (this.mqttEvent != null)
            {
                this.mqttEvent.failPublish(msgid, ex);
            }
        }
    }

    @Override
    public void sendKeepAlive()
    {
        this.publish("keepalive", "keepalive/" + clientID, "keepalive", false);
    }

    /**
     * Subscribe a topic
     */
    @Override
    public void subscribeToTopic(String topicName)
    {
        try
        {
            this.mqttClient.subscribe(topicName, PushConstants.DEFAULT_MQTT_SUBSCRIBE_QOS);

            if (this.mqttEvent != null) {
                this.mqttEvent.topicSubscribed(topicName, PushConstants.DEFAULT_MQTT_SUBSCRIBE_QOS);
            }
        }
        catch (Exception ex)
        {
            if (this.mqttEvent != null)
            {
                this.mqttEvent.failSubscribe(topicName, ex);
            }
        }
    }
    
    @Override
    public void clearSession(String topicName)
    {
        //Publishing an empty retained message clears the retained message of the topic
        this.publish("clearSession", topicName ,"", true, 0);
    }

    //Status
    //--------------------------------------------------------------------
    @Override
    public MQTTConnectionStatus getStatus()
    {
        return this.mqttStatus;
    }

    @Override
    public void setStatus(MQTTConnectionStatus newStatus)
    {
        this.mqttStatus = newStatus;
    }

    /**
     * Reports the lost connection and reconnects if the agent was connected.
     */
    public void connectionLost(Throwable cause)
    {
        // Called on a Paho thread when the link drops; the status is still Connected at that
        // point, which triggers the reconnect.
        if (this.mqttEvent != null)
        {
            this.mqttEvent.disconnected();
        }
        if (this.getStatus().equals(MQTTConnectionStatus.Connected))
        {
            // Reconnects on the callback thread and blocks it until connect finishes; a failure
            // leaves the status Problematic with no retry.
            this.connect(this.keyStoreType);
        }
    }

    public void messageArrived(String topic, MqttMessage message) throws Exception
    {
        if (this.mqttEvent != null)
        {
            this.mqttEvent.messageArrived(topic, new String(message.getPayload()));
        }
    }
    
    
    public void deliveryComplete(IMqttDeliveryToken token) { }
}
