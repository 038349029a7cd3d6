package com.solroro.cloud.mqttagent;

/**
 * This class is used for retrieving the host name of mqtt server from the coordinator.
 */
public class MQTTHostRecord {
	/**
	 * The MQTT hostname.
	 */
	public String  host;
	/**
	 * The MQTT alias.
	 */
	public String  alias;
	/**
	 * The MQTT port.
	 */
	public int  port;
	/**
	 * Whether to use ssl.
	 */
	public boolean  use_ssl;
	/**
	 * The MQTT secure port.
	 */
	public int  secure_port;
	/**
	 * ca public cert for server.
	 */
	public String ca_cert_public;
	/**
	 * client public cert for client authentication.
	 */
	public String client_cert_public;
	/**
	 * client private key for client authentication.
	 */
	public String client_cert_key;
	
}
