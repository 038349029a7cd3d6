/*
 * Wraps an IBM MQTT client so the rest of the program can connect, publish, subscribe and
 * disconnect through IMQTTAgent, reporting outcomes to an optional IMQTTEvent listener instead of
 * throwing. The constructor creates the client, connects, registers itself as the callback and
 * subscribes to the initial topic, in that order. A status field tracks the connection. A connect,
 * disconnect or terminate requested while a connect or disconnect is under way is stored as a flag
 * and replayed once that call finishes.
 */
package com.solroro.cloud.mqttagent.ia92;

import com.solroro.cloud.mqttagent.IMQTTAgent;
import com.solroro.cloud.mqttagent.IMQTTEvent;
import com.solroro.cloud.mqttagent.MQTTConnectionStatus;
import com.solroro.cloud.mqttagent.PushConstants;
import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttPersistence;
import com.ibm.mqtt.MqttSimpleCallback;

public class IA92Agent implements IMQTTAgent, MqttSimpleCallback {
	private static MqttPersistence MQTT_PERSISTENCE = null;

	private String mqttHostName;
	private int mqttPort;
	private IMQTTEvent mqttEvent = null;
	private MQTTConnectionStatus mqttStatus = MQTTConnectionStatus.Disconnect;
	/**
	 * The MQTT Client (ibm Client)
	 */
	private IMqttClient mqttClient = null;
	private String initTopic;
	private String clientID;

	// interim status management
	private boolean futureConnect = false;
	/**
	 * Set when disconnect arrives during Connecting; connect calls disconnect after it succeeds,
	 * unless futureTerminate is also set.
	 */
	private boolean futureDisconnect = false;
	/**
	 * Set when terminate arrives during Connecting or Disconnecting; it outranks the other
	 * deferred requests once either call finishes.
	 */
	private boolean futureTerminate = false;

	public IA92Agent(String mqttHostName, int mqttPort, String mqttClientID,
			String initTopic, IMQTTEvent event) {
		super();
		this.mqttHostName = mqttHostName;
		this.mqttPort = mqttPort;
		this.clientID = mqttClientID;
		this.initTopic = initTopic;
		this.mqttEvent = event;

		String mqttConnSpec = "tcp://" + mqttHostName + ":" + mqttPort;
		try {
			mqttClient = MqttClient.createMqttClient(mqttConnSpec,
					MQTT_PERSISTENCE);
		} catch (MqttException ex) {
			if (mqttEvent != null)
				mqttEvent.generalFail(ex);
		}

		// Subscribing runs only after this connect attempt returns; a failure here is reported
		// through the listener, not thrown.
		connect();

		if (mqttClient != null)
			mqttClient.registerSimpleHandler(this);
		subscribeToTopic(this.initTopic);
	}

	@Override
	public void connect() {
		// A connect requested mid-disconnect is deferred; disconnect replays it after
		// disconnecting succeeds.
		if (getStatus().equals(MQTTConnectionStatus.Disconnecting)) {
			futureConnect = true;
			return;
		}
		setStatus(MQTTConnectionStatus.Connecting);

		try {
			mqttClient.connect(clientID, PushConstants.MQTT_CLEAN_START, PushConstants.MQTT_KEEP_ALIVE);
			setStatus(MQTTConnectionStatus.Connected);
			if (mqttEvent != null)
				mqttEvent.connected();
			futureConnect = false;
			// A pending terminate wins over a pending disconnect, so the client is shut down
			// rather than just disconnected.
			if (futureTerminate) {
				terminate();
			} else {
				if (futureDisconnect) {
					disconnect();
				}
			}
		} catch (Exception ex) {
			// Problematic is neither Connecting nor Disconnecting, so later disconnect or
			// terminate calls run at once instead of being deferred.
			setStatus(MQTTConnectionStatus.Problematic);
			if (mqttEvent != null)
				mqttEvent.failConnect(ex);
		}
	}

	@Override
	public void disconnect() {
		if (getStatus().equals(MQTTConnectionStatus.Connecting)) {
			futureDisconnect = true;
			return;
		}
		setStatus(MQTTConnectionStatus.Disconnecting);

		try {
			mqttClient.disconnect();
			setStatus(MQTTConnectionStatus.Disconnect);
			if (mqttEvent != null)
				mqttEvent.disconnected();
			futureDisconnect = false;
			if (futureTerminate) {
				terminate();
			} else {
				if (futureConnect) {
					connect();
				}
			}
		} catch (Exception ex) {
			setStatus(MQTTConnectionStatus.Problematic);
			if (mqttEvent != null)
				mqttEvent.failDisconnect(ex);
		}
	}

	@Override
	public void terminate() {
		if (getStatus().equals(MQTTConnectionStatus.Connecting)
				|| getStatus().equals(MQTTConnectionStatus.Disconnecting)) {
			futureTerminate = true;
			return;
		}
		mqttClient.terminate();
		mqttClient = null;
		setStatus(MQTTConnectionStatus.Disconnect);
	}

	@Override
	public void publish(String msgid, String topicName, String payload) {
		publish(msgid, topicName, payload, false);
	}

	@Override
	public void publish(String msgid, String topicName, String payload,
			boolean retain) {
		publish(msgid, topicName, payload, retain, PushConstants.DEFAULT_MQTT_PUBLISH_QOS);
	}

	@Override
	public void publish(String msgid, String topicName, String payload,
			boolean retain, int publishQoS) {
		try {
			// getBytes uses the platform default charset; publishArrived decodes incoming payloads
			// the same way.
			mqttClient.publish(topicName, payload.getBytes(), publishQoS,
					retain);
			if (mqttEvent != null) {
				mqttEvent.messagePublished(msgid);
			}
		} catch (Exception ex) {
			if (mqttEvent != null)
				mqttEvent.failPublish(msgid, ex);
		}
	}

	@Override
	public void sendKeepAlive() {
		// For example, client ID abc publishes the text keepalive to keepalive/abc at the default
		// QoS, unretained.
		publish("keepalive", "keepalive/" + clientID, "keepalive",
				false /* dont keep */);
	}

	@Override
	public void subscribeToTopic(String topicName) {
		try {
			String[] topics = { topicName };
			int[] qoses = { PushConstants.DEFAULT_MQTT_SUBSCRIBE_QOS };
			mqttClient.subscribe(topics, qoses);
			if (mqttEvent != null) {
				mqttEvent.topicSubscribed(topicName, PushConstants.DEFAULT_MQTT_SUBSCRIBE_QOS);
			}
		} catch (Exception ex) {
			if (mqttEvent != null)
				mqttEvent.failSubscribe(topicName, ex);
		}
	}

	@Override
	public void clearSession(String topicName) {
		// Sends an empty retained message at QoS 0; under MQTT this removes the broker's retained
		// message on that topic.
		publish("clearSession", topicName, "", true /* retain */, 0);
	}

	@Override
	public MQTTConnectionStatus getStatus() {
		return mqttStatus;
	}

	@Override
	public void setStatus(MQTTConnectionStatus newStatus) {
		this.mqttStatus = newStatus;
	}

	public void connectionLost() throws Exception {
		if (mqttEvent != null)
			mqttEvent.disconnected();
		// Only a loss seen while Connected triggers reconnection; a loss during Connecting,
		// Disconnecting or after a failure just notifies.
		if (getStatus().equals(MQTTConnectionStatus.Connected)) {
			connect();
		}
	}

	public void publishArrived(String topicName, byte[] payload, int qos,
			boolean retained) {
		if (mqttEvent != null)
			mqttEvent.messageArrived(topicName, new String(payload));
	}

}
