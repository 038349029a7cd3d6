/*
 * Runs an Android background service that keeps an MQTT connection to a push broker and
 * rebroadcasts arriving messages inside the app's own package. START, STOP, KEEP_ALIVE and
 * RECONNECT intents reach onStart. start persists the enabled flag and registers a connectivity
 * receiver. That receiver, or a reconnect alarm, calls reconnectIfNecessary, which looks up the
 * broker on a new thread (an HTTP coordinator request whose answer is cached in SharedPreferences)
 * and then builds a PahoAgent. Failures schedule a RECONNECT alarm whose delay doubles up to 15
 * minutes, while a successful connection resets that delay and starts a repeating keep-alive
 * alarm. The static mqttAgent and the mEnabled flag are shared by the intents, alarms, MQTT
 * callbacks and lookup thread, and stop clears mEnabled first so that a lookup still in flight
 * does not connect.
 */
package com.solroro.cloud.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.solroro.cloud.mqttagent.IMQTTAgent;
import com.solroro.cloud.mqttagent.IMQTTEvent;
import com.solroro.cloud.mqttagent.MQTTConnectionStatus;
import com.solroro.cloud.mqttagent.MQTTHostRecord;
import com.solroro.cloud.mqttagent.PushConstants;
import com.solroro.cloud.mqttagent.paho.PahoAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 <pre>
 CF Push Notification Service class

 Start

 CF Push Notification Service is driven by intents to start or shutdown the MQTT Service,
 to ping the service and to reconnect after a failed connection.

 Implementation

 CF Push Notification Service looks up the push host in a new thread when the network
 becomes available, connects to the MQTT broker, reconnects with a growing interval
 when connecting fails and broadcasts arriving messages as ACTION_MSG_ARRIVAL intents.
 </pre>
 */
public class PushService extends Service {
	/** OS Log Tag. For debugging purpose */
	public static final String LOG_TAG = PushService.class.getName();

    /**
     * Name passed alongside the log tag to the LogToSDCard logger.
     */
    private static final String LOG_NAME = "PushClient";

	// Service Action
	/** Start Push Service Action */
	private static final String ACTION_START = "CF.START"; 

	/** Stop Push Service Action */
	private static final String ACTION_STOP = "CF.STOP"; 

	/** Keep Alive Ping Push Service Action */
	private static final String ACTION_KEEPALIVE = "CF.KEEP_ALIVE"; 

	/** Reconnect Push Service Action */
	private static final String ACTION_RECONNECT = "CF.RECONNECT"; 

    // New Message Arrival Action
    /** Send message notification */
    public static final String ACTION_MSG_ARRIVAL = PushService.class.getName() + ".MSG_ARRIVAL";
    /**
     * In-memory copy of PREF_ENABLED, changed only through setEnabled. start, stop,
     * connect(record), keepAlive, scheduleReconnect, reconnectIfNecessary and the host lookup loop
     * read it to decide whether to act, some of them from the lookup thread or MQTT callbacks
     * without the service lock.
     */
    private boolean      mEnabled;

	/** Keep Alive interval value */
	private static final long KEEP_ALIVE_INTERVAL = 1000 * 60 * 15; // Default 15 min

	/** Initial Retry interval value */
	private static final long INITIAL_RETRY_INTERVAL = 2500; // Default 2.5 seconds

	/** Max Retry interval value */
	private static final long MAXIMUM_RETRY_INTERVAL = 1000 * 60 * 15; // Default 15 min

    /** Maximum Push Host retry time */
    private static final long MAXIMUM_PUSH_HOST_RETRYTIME = 2;
	
	/** Shared Preferences datastore */
	private SharedPreferences mPrefs;
	
	/** PREF : Preference Enabled */
	public static final String PREF_ENABLED = "isEnabled";

	/** PREF : CF Device ID */
	public static final String PREF_DEVICE_ID = "deviceID";

	/** PREF : CF Application ID */
	public static final String PREF_APP_ID = "appID";

	/** PREF : CF Application Key */
	public static final String PREF_APP_KEY = "appKey";

    /** PREF : Push Type */
    public static final String PREF_PUSH_TYPE = "pushType";
	
    /** PREF : Google Android GCM Registration ID */
    public static final String PREF_GCM_REG_ID = "GCMRegistrationId";

    /** PREF : Google Android GCM used App Version */
    public static final String PREF_GCM_APP_VERSION= "GCMUsedAppVersion";

    /** PREF : Google Android GCM Registration ID on server expiration time in ms */
    public static final String PREF_GCM_ON_SERVER_EXPIRATION_TIME = "GCMOnServerExpirationTimeMs";
    
    /** PREF : CF Push Notification Host */
    public static final String PREF_PUSH_HOST = "pushHost";

    /** PREF : CF Push Notification Port */
    public static final String PREF_PUSH_PORT = "pushPort";
	
    /** PREF : CF Push Notification Secure Port */
    public static final String PREF_PUSH_SECURE_PORT = "pushSecurePort";
    
    /** PREF : CF Push Notification SSL CA Public Certificate */
    public static final String PREF_PUSH_CERT_CA_PUB = "pushCertCAPub";

    /** PREF : CF Push Notification SSL Client Public Certificate */
    public static final String PREF_PUSH_CERT_CLNT_PUB = "pushCertClntPub";

    /** PREF : CF Push Notification SSL Client Key */
    public static final String PREF_PUSH_CERT_CLNT_PRV = "pushCertClntPrv";

    /** PREF : CF Push Notification Host Expiration Time */
    public static final String PREF_PUSH_HOST_EXPIRATION = "pushHostExpiration";

    /** PREF : CF Push Notification Host Retrytime */
    public static final String PREF_PUSH_HOST_RETRYTIME = "pushHostRetrytime";

    /** PREF : MQTT Reconnect Retry Interval */
	public static final String PREF_RETRY = "retryInterval";

	/** General MQTT Agent */
	private static IMQTTAgent mqttAgent;

    /**
     * Set in onCreate and again on each successful connection, then passed as the argument of
     * every scheduleReconnect call.
     */
    private long mStartTime;
    
	/*
	 * Creates a new Intent to start the Push Service and starts the Service
	 * @param context Application Context
	 */
	public static void actionStart(Context ctx) {
		// The action string is what onStart dispatches on. startService delivers it to the running
		// instance, or creates one first.
		Intent i = new Intent(ctx, PushService.class);
		i.setAction(ACTION_START);
		ctx.startService(i);
	}

	/*
	 * Creates a new Intent to stop the Push Service and sends it to the Service
	 * @param context Application Context
	 */
	public static void actionStop(Context ctx) {
		// Stopping also goes through startService, so a service that is not running is created
		// first. If PREF_ENABLED was left true, onCreate calls start before onStart handles STOP
		// and calls stop.
		Intent i = new Intent(ctx, PushService.class);
		i.setAction(ACTION_STOP);
		ctx.startService(i);
	}

	/*
	 * Creates a new Intent to ping the Push Service and sends it to the Service
	 * @param context Application Context
	 */
	public static void actionPing(Context ctx) {
		// Same action the keep-alive alarm sends. keepAlive ignores it unless the service is
		// enabled and holds an agent.
		Intent i = new Intent(ctx, PushService.class);
		i.setAction(ACTION_KEEPALIVE);
		ctx.startService(i);
	}

    
	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * Called when the service is first created. Do not call this method
	 * directly.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.i(LOG_TAG, "Creating PushService.");
		// Baseline time handed to scheduleReconnect until the first successful connection replaces
		// it.
		mStartTime = System.currentTimeMillis();
		// The preferences file is named by the class name. getServiceHost opens the same file
		// through LOG_TAG, so the service and the lookup thread share one set of keys.
		mPrefs = getSharedPreferences(LOG_TAG, MODE_PRIVATE);
		
        // Handle crashed service
        if (wasEnabled()) {
            // Service crashed so reconnect
            Log.i(LOG_TAG, "Handling crashed service...");
            // PREF_ENABLED still true at creation means the previous instance was not shut down
            // through stop. Its keep-alive alarm is cancelled, and start registers the receiver
            // again; keep-alives resume only after the next successful connection.
            stopKeepAlives();
            start();
        }
        
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Android's default onStartCommand calls onStart, which is where the actions are
		// dispatched. START_STICKY asks the system to recreate the service after it is killed, and
		// such a restart can bring a null intent.
		super.onStartCommand(intent,flags,startId);
	    return START_STICKY;
	}
	
	
	/**
	 * Called when service is destroyed. Do not call this method directly.
	 */
	@Override
	public void onDestroy() {
		// Logs the flag before stop changes it.
		LogToSDCard.getInstance().info(LOG_TAG, LOG_NAME, "PushService destroyed (service_enabled=" + mEnabled + ")");
		
		// stop writes PREF_ENABLED false, so a later onCreate does not restart the client. A
		// service destroyed while disabled leaves the preference as it was.
		if (mEnabled)
			stop();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		String intentAction = null;

		// handle the null intent
		if (intent == null) {
			// No action runs for a sticky restart. onCreate has already called start if
			// PREF_ENABLED was true.
			Log.i(LOG_TAG, "Received null intent! The OS restarted us.");
			return;
		}
		
		// Check Intent against preset Actions
		intentAction = intent.getAction();
		LogToSDCard.getInstance().info(LOG_TAG, LOG_NAME, "PushService status changed. ACTION=" + intentAction);
		super.onStart(intent, startId);
		
		// stop runs before stopSelf so the receiver and the reconnect alarm are released.
		// onDestroy then finds mEnabled false and does nothing more.
		if (intentAction.equals(ACTION_STOP)) { // Stop the LongPush Client
			// Stop Client
			stop();

			// Stop self
			stopSelf();
		} else if (intentAction.equals(ACTION_START)) { // Start the LongPush Client
			// Start the Client
			start();
		} else if (intentAction.equals(ACTION_KEEPALIVE)) { // KeepAlive field
			// Sent every 15 minutes by the alarm that startKeepAlives sets.
			keepAlive();
		} else if (intentAction.equals(ACTION_RECONNECT)) { 
			// A RECONNECT alarm that fires while offline is dropped without rescheduling. The
			// connectivity receiver calls reconnectIfNecessary when the network returns.
			if (isNetworkAvailable()) {
				reconnectIfNecessary();
			}
		}
	} 

	/**
	 * Service is not bindable so returns null.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private boolean wasEnabled() {
		// Reads the persisted flag, which outlives the process, unlike mEnabled.
		return mPrefs.getBoolean(PREF_ENABLED, false);
	}

	private void setEnabled(boolean enabled) {
		SharedPreferences.Editor editor = mPrefs.edit();
		// commit writes synchronously, so the preference is stored before mEnabled changes.
		editor.putBoolean(PREF_ENABLED, enabled).commit();
		mEnabled = enabled;
	}

	/**
	 * Start LongPush Client Service.
	 */
	private synchronized void start() {
        // start does not connect by itself. After the receiver is registered, connecting happens
        // when the connectivity receiver or a RECONNECT intent calls reconnectIfNecessary. It
        // returns early only while enabled and holding an agent whose status is Connected.
        LogToSDCard.getInstance().info(LOG_TAG, LOG_NAME, "Starting push service...");
		// Do nothing, if the service is active
		if (mEnabled && mqttAgent!= null && mqttAgent.getStatus().equals(MQTTConnectionStatus.Connected)) {
            LogToSDCard.getInstance().warn(LOG_TAG, LOG_NAME, "Connection to messaging server has already been active.");
			return;
		}

		// Listen for connectivity changes
		registerReceiver(mConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// stop unregisters the receiver only when mEnabled is true, and this line pairs that flag
		// with the registration just made.
		setEnabled(true);
	}

	/**
	 * Stop LongPush Client Service.
	 */
	private synchronized void stop() {
		// Do nothing, if the service is not active
		if (!mEnabled) {
            LogToSDCard.getInstance().warn(LOG_TAG, LOG_NAME, "Connection is not active. Ingore stop action.");
			return;
		}

		// Cleared first so that scheduleReconnect, connect(record), the MQTT callbacks and a
		// lookup sleeping between retries all see the service as stopped.
		setEnabled(false);

		// Unregister receivers, ie connectivity listener
		unregisterReceiver(mConnectivityChanged);
		// Builds a PendingIntent equal to the one scheduleReconnect uses, so the pending RECONNECT
		// alarm is the one cancelled.
		cancelReconnect();

		if (mqttAgent != null) {
			// Clear Session
			String deviceID = mPrefs.getString(PREF_DEVICE_ID, null);
			String appID = mPrefs.getString(PREF_APP_ID, null);
			if (deviceID == null)
            	Log.w(LOG_TAG, "Device ID not found.");
            else if (appID == null) 
            	Log.w(LOG_TAG, "App ID not found.");
            else {
            	// Same topic connect(record) builds: device d1 and app a1 give CF/d1/a1. If either
            	// ID is missing, the session is not cleared, but the agent is still disconnected.
            	String initTopic = "CF/" + deviceID + "/" + appID; 
            	mqttAgent.clearSession(initTopic);
            }
		
			// Disconnect the client
			mqttAgent.disconnect();
			// A null agent makes reconnectIfNecessary treat the connection as lost and build a new
			// one.
			mqttAgent = null;
		}
	}

	/**
	 * Resolves the broker on a background thread, then calls connect(record) from that thread. A
	 * missing device ID is only logged here; the lookup still runs with it, and connect(record)
	 * later returns without connecting.
	 */
	private void connect() {
		String deviceID = mPrefs.getString(PREF_DEVICE_ID, null);
		
		
		if (deviceID == null) {
            LogToSDCard.getInstance().warn(LOG_TAG, LOG_NAME, "Device ID is missed.");
		}
		
	    
		getServiceHostAsync(getBaseContext(), deviceID, new GetPushHostCallback(){

            @Override
            public void receivedPushHostInfo(
                    MQTTHostRecord mqttHostRecord) {
                // A missing record or a blank host, such as "  ", counts as a failed lookup and
                // schedules a backoff retry.
                if (mqttHostRecord == null || mqttHostRecord.host == null || "".equals(mqttHostRecord.host.trim())) {
                    LogToSDCard.getInstance().error(LOG_TAG, LOG_NAME, "Cannot retrieve push host information.");
                    scheduleReconnect(mStartTime);    
                } else {
                	if (mqttHostRecord.use_ssl)
                        LogToSDCard.getInstance().debug(LOG_TAG, LOG_NAME, "Use SSL mode. Push Host: " + mqttHostRecord.host + ", Secure Port:" + mqttHostRecord.secure_port);
                	else 
                        LogToSDCard.getInstance().debug(LOG_TAG, LOG_NAME, "Push Host: " + mqttHostRecord.host + ", Push Port: " + mqttHostRecord.port);

                	// Runs on the lookup thread and waits for the service lock that
                	// connect(record) holds.
                	connect(mqttHostRecord);
                }
            }             
            
            // Receives the PushServiceException thrown by getServiceHost (400, -1, an interrupted
            // sleep, or five failed attempts) and schedules a retry. A null lookup result reaches
            // neither callback.
            public void failedReceivePushHostInfo(Throwable exception) {
                LogToSDCard.getInstance().error(LOG_TAG, LOG_NAME, "Failed to find broker host. Will retry later.", exception);
                scheduleReconnect(mStartTime);
            }

		});
	}
	
	/**
	 * Connect the LongPush Service to the message broker.
	 */
	private synchronized void connect(MQTTHostRecord mqttHostRecord) {
		// A stop that came while the host was looked up has disabled the service: connect nothing.
		if (!mEnabled) {
			return;
		}
        LogToSDCard.getInstance().debug(LOG_NAME, "Connecting...");
		
		// Both IDs come from preferences. If either is missing, this returns without scheduling a
		// reconnect.
		String deviceID = mPrefs.getString(PREF_DEVICE_ID, null);
		String appID = mPrefs.getString(PREF_APP_ID, null);

		if (deviceID == null) {
            LogToSDCard.getInstance().warn(LOG_TAG, LOG_NAME, "Device ID is missed.");
			return;
		} else if (appID == null) {
            LogToSDCard.getInstance().debug(LOG_TAG, LOG_NAME, "App ID is missed.");
			return;
		}

		// For device d1 and app a1 the topic is CF/d1/a1. The device ID also serves as the sender
		// name given to the agent.
		final String initTopic = "CF/" + deviceID + "/" + appID;		
		final String initSenderName = deviceID;
		
        LogToSDCard.getInstance().info(LOG_NAME, "InitTopic: " + initTopic + ". Server: " + mqttHostRecord.host + ". Port: " + (mqttHostRecord.use_ssl ? mqttHostRecord.secure_port : mqttHostRecord.port));
		// Create connection spec
		synchronized (LOG_TAG) {
			// Any previous agent is disconnected before a new one replaces it, so the static field
			// holds at most one live agent.
			if (mqttAgent != null) {
				mqttAgent.disconnect();
				mqttAgent = null;
			}

			// Callbacks the agent invokes. They read and write the service's preferences, mEnabled
			// and mStartTime.
			IMQTTEvent mqttEvent = new IMQTTEvent() {
				@Override
				public void generalFail(Throwable exception) {
					LogToSDCard.getInstance().error(LOG_TAG, LOG_NAME, "General Problem occured. Exception Type: " + exception.getClass().getName() + "; Exception Message: " + exception.getMessage(), exception);
				}

                @Override
                public void connected() {
                    LogToSDCard.getInstance().info(LOG_TAG, LOG_NAME, "MQTT Connected");
                    // Once connected, reset the connection retry interval to
                    // the default.
                    SharedPreferences.Editor editor = mPrefs.edit();
                    // Resets the backoff so the next failure waits 5 s again. Zeroing the host
                    // retry counter keeps the cached host for three more failures.
                    editor.putLong(PREF_RETRY, INITIAL_RETRY_INTERVAL);
                    editor.putInt(PREF_PUSH_HOST_RETRYTIME, 0);
                    editor.commit();
                    mStartTime = System.currentTimeMillis();
                    
                    // Start the keep-alive signal
                    startKeepAlives();
                }
                
				@Override
				public void disconnected() {
                    LogToSDCard.getInstance().info(LOG_TAG, LOG_NAME, "MQTT Disonnected");
						// This callback only logs and cancels keep-alives. It schedules no
						// reconnect itself; later attempts come from the connectivity receiver,
						// RECONNECT alarms or failConnect.
						if (wasEnabled()) {
							Log.w(LOG_TAG, "MQTT Service status:" + wasEnabled());
						}

						// Stop the keep-alive signal
						stopKeepAlives();
				}

				@Override
				public void failConnect(Throwable exception) {
					LogToSDCard.getInstance().error(LOG_TAG, LOG_NAME, "Failed to connect to MQTT Server. Exception Type: " + exception.getClass().getName() + "; Exception Message: " + exception.getMessage(), exception);
					// Retries only while enabled and online. Offline failures wait for the
					// connectivity receiver instead.
					if (mEnabled && isNetworkAvailable())
						scheduleReconnect(mStartTime);
				}

				@Override
				public void failDisconnect(Throwable exception) {
					LogToSDCard.getInstance().error(LOG_TAG, LOG_NAME, "Failed to disconnect to MQTT Server. Exception Type: " + exception.getClass().getName() + "; Exception Message: " + exception.getMessage(), exception);

				}

                public void messagePublished(String msgid) {
                    
                }

                public void failPublish(String msgid,
                        Throwable exception) {
                    
                }

				@Override
				public void messageArrived(String topic, String payload) {                    
				    LogToSDCard.getInstance().debug(LOG_TAG, LOG_NAME, "Got a message:" + payload);
					// Null or empty payloads are dropped without a broadcast.
					if (payload == null || payload.equals(""))
						return;
					
					// Parse the payload and broadcast it
					JSONObject payloadJson = null;
					try {
					    // A payload that parses as a JSON object is passed on as it is.
					    payloadJson = new JSONObject(payload);
					} catch (JSONException ex) {
					    // Plain text payloads are wrapped as an Android alert
					    payloadJson = new JSONObject();
					    JSONObject androidJsonPart = new JSONObject();
					    try {
					        androidJsonPart.put("alert", payload);
					        payloadJson.put("android", androidJsonPart);
					    } catch (JSONException ex1) {
					        // ignore this exception
					    }
					}
					
					// Hands the result to showNotification, which only broadcasts it within the
					// app's package.
					showNotification(payloadJson);
				}

                public void topicSubscribed(String topicName, int qos) {
                
                }

                public void failSubscribe(String topicName,
                        Throwable exception) {
                
                }

			};

			// use_ssl is true when getServiceHost found a secure port other than -1. That path
			// passes the three certificate strings and the BKS keystore type; the plain path uses
			// only host and port.
			if (mqttHostRecord.use_ssl) {
				mqttAgent = new PahoAgent(mqttHostRecord.host, mqttHostRecord.secure_port, mqttHostRecord.ca_cert_public, mqttHostRecord.client_cert_public, mqttHostRecord.client_cert_key, PahoAgent.KeyStoreTypeEnum.BKS, initSenderName, initTopic, mqttEvent);
			} else {
				mqttAgent = new PahoAgent(mqttHostRecord.host, mqttHostRecord.port, initSenderName, initTopic, mqttEvent);
			}
			
		}
	}

	/**
	 * Handles a keep-alive intent by sending the agent's keep-alive.
	 */
	private synchronized void keepAlive() {
		// Ignores pings that arrive after stop or before any agent exists.
		if (!mEnabled || mqttAgent == null) {
			return;
		}

		mqttAgent.sendKeepAlive();
	}

	/**
	 * Schedules repeating keep-alive intents to this service.
	 * 
	 * Uses AlarmManager to send the intents.
	 */
	private void startKeepAlives() {
		Intent intent = new Intent();
		intent.setClass(this, PushService.class);
		intent.setAction(ACTION_KEEPALIVE);
		// Request code 0 and the KEEPALIVE action must match the intent stopKeepAlives builds, or
		// cancel would not find this alarm. RTC_WAKEUP fires first 15 minutes from now and then
		// every 15 minutes.
		PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL, pi);
	}

	/**
	 * Stop sending keeplive requests
	 * 
	 * Use AlarmManager to stop ensuring keepalive
	 */
	private void stopKeepAlives() {
		Intent intent = new Intent();
		intent.setClass(this, PushService.class);
		intent.setAction(ACTION_KEEPALIVE);
		// Must equal the PendingIntent from startKeepAlives (same class, action and request code)
		// for cancel to match it.
		PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}

	/**
	 * Schedules a reconnect with the push host. Uses a backoff strategy so
	 * that each time it is called, it will wait twice as long before trying
	 * to
	 * reconnect again.
	 */
	public void scheduleReconnect(long startTime) {
		// Does nothing once stop has cleared mEnabled, so a late failure callback cannot restart
		// the backoff.
		if (!mEnabled) {
            LogToSDCard.getInstance().warn(LOG_TAG, LOG_NAME, "PushService is disabled. Will not schedule reconnection.");
		    return;
		}

		// Absent keys give 2500 ms and a count of 0. For example, a stored 40000 becomes 80000
		// below, and the alarm fires 80 s from now.
		long interval = mPrefs.getLong(PREF_RETRY, INITIAL_RETRY_INTERVAL);
		int pushRetrytime = mPrefs.getInt(PREF_PUSH_HOST_RETRYTIME, 0);
		
		// Double the interval
		interval *= 2;
		
		// Set an upper bound
		if (interval > MAXIMUM_RETRY_INTERVAL) {
			interval = MAXIMUM_RETRY_INTERVAL;
		}
		
		Log.i(LOG_TAG, "Rescheduling connection in " + (interval/1000) + "secs.");
		
		// Save the new internval
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putLong(PREF_RETRY, interval);
		// Counts consecutive failures since the last successful connection, which resets the count
		// to 0.
		editor.putInt(PREF_PUSH_HOST_RETRYTIME, pushRetrytime + 1);
		
		if (pushRetrytime > MAXIMUM_PUSH_HOST_RETRYTIME) {
		    // Only host, port and expiration are removed. The next getServiceHost then reads an
		    // expiration of 0, treats the cache as expired, clears the remaining host keys and
		    // asks the coordinator again.
		    editor.remove(PREF_PUSH_HOST);
		    editor.remove(PREF_PUSH_PORT);
		    editor.remove(PREF_PUSH_HOST_EXPIRATION);
		}
		
		// Stored before the alarm is set, so the next call doubles this new value.
		editor.commit();
			
		// Reschedule the reconnect
		long now = System.currentTimeMillis();
		Intent i1 = new Intent();
		i1.setClass(this, PushService.class);
		i1.setAction(ACTION_RECONNECT);
		// Same class, action and request code as cancelReconnect uses. AlarmManager.set replaces
		// any earlier unfired alarm for an equal PendingIntent, so at most one reconnect is
		// pending.
		PendingIntent pi = PendingIntent.getService(this, 0, i1, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, now + interval, pi);
	}

	/**
	 * Cancel the previously scheduled reconnection
	 */
	public void cancelReconnect() {
		// Builds the same PendingIntent as scheduleReconnect so that cancel matches the pending
		// alarm.
		Intent i = new Intent();
		i.setClass(this, PushService.class);
		i.setAction(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}

	/**
	 * If the connection has been lost, then restart. 
	 */
	private synchronized void reconnectIfNecessary() {
		// Acts only while enabled. A missing agent, or status Disconnect or Problematic, starts a
		// new lookup; any other status leaves the agent alone.
		if (mEnabled) {
			Log.d(LOG_TAG, "MQTT Status:" + (mqttAgent == null ? "NULL" : mqttAgent.getStatus().name()));
			if (mqttAgent == null || mqttAgent.getStatus().equals(MQTTConnectionStatus.Disconnect) || mqttAgent.getStatus().equals(MQTTConnectionStatus.Problematic)) {
                LogToSDCard.getInstance().info(LOG_TAG, LOG_NAME, "Reconnecting...");
				// connect returns at once after starting the lookup thread, so this lock is
				// released before connect(record) needs it.
				connect();
			}
		}
	}

	/**
	 * Connectivity listener to reconect the client once the network comes
	 * back online.
	 */
	private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get network info
			NetworkInfo info = intent.getParcelableExtra (ConnectivityManager.EXTRA_NETWORK_INFO);
			// The broadcast's own network info is used only for the log line below.
			boolean hasConnectivity = info != null && info.isConnected();
			String typeName = (info != null) ? info.getTypeName() : "notype";
			String reason = (info != null) ? info.getReason() : "noreason";
            // The decision uses the currently active network, not the network the broadcast
            // describes.
            boolean networkAvailability = isNetworkAvailable();
            LogToSDCard.getInstance().debug(LOG_TAG, LOG_NAME, "Connectivity changed. Network availability:" + networkAvailability + "; Has connectivity:" + hasConnectivity + "; type:" + typeName + "; reason:" + reason);

			// Any connection
            if (networkAvailability) {
			    // Network is available: reconnects only if the agent is missing or lost.
			    reconnectIfNecessary();
            } else if (mqttAgent != null) {
                // there are no active connections.
                mqttAgent.disconnect();
                // Offline: the agent is disconnected but kept in mqttAgent, and the pending retry
                // is cancelled so no alarm fires while there is no network.
                cancelReconnect();
            }
		}
	};

	/**
	 * @return boolean Network availability knowledge
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network counts as unavailable.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return false;
		}
		return info.isConnected();
	}
	
	private void showNotification(JSONObject payload) {
        // Broadcast limited to this app's package, carrying the payload JSON as the string extra
        // "payload"; nothing here shows a notification.
        Intent intent = new Intent(ACTION_MSG_ARRIVAL);
        intent.setPackage(getBaseContext().getPackageName());
        intent.putExtra("payload", payload.toString());
        sendBroadcast(intent);
	}
	
    /**
     * Blocks on HTTP requests and sleeps, so it runs only on the thread from getServiceHostAsync.
     * It returns a host record, returns null on a 403 or when stopped during a wait, or throws
     * PushServiceException.
     */
    private MQTTHostRecord getServiceHost(
            Context androidContext, 
            String deviceID) throws PushServiceException {
		SharedPreferences pref = androidContext.getSharedPreferences(LOG_TAG, MODE_PRIVATE);
		String appKey = pref.getString(PREF_APP_KEY, null);
		
		String pushHost = pref.getString(PREF_PUSH_HOST, null);
        // Defaults are port 1883 and secure port -1, and -1 later means no SSL.
        int pushPort = pref.getInt(PREF_PUSH_PORT, 1883);
        int pushSecurePort = pref.getInt(PREF_PUSH_SECURE_PORT, -1);
        String pushCertCAPub = pref.getString(PREF_PUSH_CERT_CA_PUB, null);
        String pushCertClntPub = pref.getString(PREF_PUSH_CERT_CLNT_PUB, null);
        String pushCertClntPrv = pref.getString(PREF_PUSH_CERT_CLNT_PRV, null);
        // With no stored expiration the default of 0 is always in the past, so the cache counts as
        // expired.
        long pushHostExpiration = pref.getLong(PREF_PUSH_HOST_EXPIRATION, 0);
        
        long currentTimeMillis = System.currentTimeMillis();
        // The stored expiration is compared as an absolute wall-clock time in milliseconds.
        boolean hostExpired = currentTimeMillis > pushHostExpiration;
		
        if (hostExpired) {
            // An expired cache is cleared entirely, certificates included, before a new request is
            // made.
            pushHost = null;
            SharedPreferences.Editor editor = androidContext.getSharedPreferences(LOG_TAG, MODE_PRIVATE).edit();
            editor.remove(PREF_PUSH_HOST);
            editor.remove(PREF_PUSH_HOST_EXPIRATION);
            editor.remove(PREF_PUSH_PORT);
            editor.remove(PREF_PUSH_SECURE_PORT);
            editor.remove(PREF_PUSH_CERT_CA_PUB);
            editor.remove(PREF_PUSH_CERT_CLNT_PUB);
            editor.remove(PREF_PUSH_CERT_CLNT_PRV);
            editor.commit();
        }
        
        if (pushHost == null || hostExpired) {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(
                PushConstants.COORDINATOR_URL + PushConstants.HOST_URL + "?token="
                    + deviceID
                    + "&key="
                    + appKey);
            // Adds device model, manufacturer, SDK and release versions and operator details as
            // extra, URL-encoded query parameters.
            Map<String,String> phoneStatusMap = getPhoneStatus(androidContext);
            for (String key : phoneStatusMap.keySet()) {
                urlBuilder.append("&" + key + "=" + URLEncoder.encode(phoneStatusMap.get(key)));
            }
            urlBuilder.append("&version=1.2");
            String url = urlBuilder.toString();
            HttpClient httpClient = new DefaultHttpClient();
            int count = 0;
            // At most five requests, tagged requesttime=1 to 5. A 503 or an unexpected status
            // sleeps and loops; a 400, -1 or 403 leaves the loop by throwing or returning.
            while (pushHost == null && ++count <= 5) {
                String urlplus = url + "&requesttime=" + count;
                HttpGet request = new HttpGet(urlplus);
                
                Map<String, Object> requestResult = requestForHost(httpClient, request);
                // requestForHost always puts a Boolean under "valid", so this compares it with a
                // boxed true.
                boolean valid = requestResult.get("valid").equals(true);
                if (valid) {
                    pushHost =  requestResult.get("hostname").toString();
                    // These casts match the Integer, Long and String types that requestForHost
                    // stores for a 200 response.
                    pushPort =  (Integer) requestResult.get("port");
                    pushSecurePort =  (Integer) requestResult.get("secure_port");
                    pushCertCAPub =  requestResult.get("ca_cert_public").toString();
                    pushCertClntPub =  requestResult.get("client_cert_public").toString();
                    pushCertClntPrv =  requestResult.get("client_cert_key").toString();
                    pushHostExpiration = (Long) requestResult.get("expiration");
                } else {
                    int status = (Integer) requestResult.get("status");
                    if (status == 503) {
                        String message = requestResult.get("message").toString();
                        int retry_after = -1;
                        try {
                            // The catch keeps -1 if the entry cannot be read as an Integer.
                            retry_after = (Integer) requestResult.get("retry_after");
                        } catch (Exception ex) {}
                        
                        // A missing or non-positive retry_after falls back to REQUEST_RETRY_TIME,
                        // and the value is then capped at MAX_REQUEST_RETRY_TIME.
                        if (retry_after <= 0) {
                            retry_after = PushConstants.REQUEST_RETRY_TIME;
                        }
                        
                        // try to make sure sleep_secs doesn't get too huge (max of 30 minutes)
                        int sleep_secs = retry_after > PushConstants.MAX_REQUEST_RETRY_TIME ? PushConstants.MAX_REQUEST_RETRY_TIME : retry_after;
                        
                        String warning_message = "Getting push host failed. StatusCode:" + status + ", Message:" + message + ". Will try again in " + sleep_secs + "seconds.";
                        LogToSDCard.getInstance().warn(LOG_TAG, LOG_NAME, warning_message);
                        
                        try {
                            // The wait is in seconds, hence the factor of 1000. A stop during the
                            // wait returns null, and the async wrapper then calls neither
                            // callback.
                            Thread.sleep( sleep_secs * 1000 );
                            if (!mEnabled)
                                return null;
                        } catch (InterruptedException ex) {
                            throw new PushServiceException("Sleep Exception", ex);
                        }
                    } else if (status == 403) {
                        String message = requestResult.get("message").toString();
                        boolean remove_token = (Boolean) requestResult.get("remove_token");
                        String error_message = "Get host request has ben forbidden. Message:" + message + (remove_token?". Device token needs to be removed and regenerated.":"");
                        LogToSDCard.getInstance().error(LOG_TAG, LOG_NAME, error_message);
                        
                        // When the server asks for it, the stored device ID is deleted and a STOP
                        // intent is sent through actionStop.
                        if (remove_token) {
                            SharedPreferences.Editor editor = androidContext.getSharedPreferences(LOG_TAG, MODE_PRIVATE).edit();
                            editor.remove(PREF_DEVICE_ID);
                            editor.commit();
                            actionStop(androidContext);
                        }
                        
                        // Null ends the lookup without a retry.
                        return null;
                    } else if (status == 400) {
                        String message = requestResult.get("message").toString();
                        String error_message = "Invalid host request. Message:" + message;
                        LogToSDCard.getInstance().error(LOG_TAG, LOG_NAME, error_message);

                        // Reaches failedReceivePushHostInfo, which schedules a backoff retry.
                        throw new PushServiceException(error_message);
                    } else if (status == -1) {
                        String error_message = "Invalid host request";
                        // Status -1 is what requestForHost reports when the request or the parsing
                        // threw.
                        Exception exception = (Exception)requestResult.get("exception"); 
                        LogToSDCard.getInstance().error(LOG_TAG, LOG_NAME, error_message + ". Exception:" + exception.toString(), exception);
                        
                        throw new PushServiceException(error_message, exception);
                    } else {
                        // Other statuses carry the raw body under "data". The loop waits the fixed
                        // retry time and tries again.
                        String data = requestResult.get("data").toString();
                        
                        String warning_message = "Getting push host failed. StatusCode:" + status + ", Raw Data:" + data + ". Will try again in " + PushConstants.REQUEST_RETRY_TIME + "seconds.";
                        LogToSDCard.getInstance().warn(LOG_TAG, LOG_NAME, warning_message);
                        
                        try {
                            Thread.sleep( PushConstants.REQUEST_RETRY_TIME * 1000 );
                            if (!mEnabled)
                                return null;
                        } catch (InterruptedException ex) {
                            throw new PushServiceException("Sleep Exception", ex);
                        }
                    }
                }   
            }
            
            // Five attempts ended without a host.
            if (pushHost == null) {
                String error_message = "Invalid push hostname request. Max retry time reaches.";
                LogToSDCard.getInstance().error(LOG_TAG, LOG_NAME, error_message);
                
                throw new PushServiceException(error_message);
            }
    
            // The cache is written with the server's expiration. A response without one stores 0,
            // so the next lookup requests a new host.
            SharedPreferences.Editor editor = androidContext.getSharedPreferences(LOG_TAG, MODE_PRIVATE).edit();
            editor.putString(PREF_PUSH_HOST, pushHost);
            editor.putLong(PREF_PUSH_HOST_EXPIRATION, pushHostExpiration);
            editor.putInt(PREF_PUSH_PORT, pushPort);
            editor.putInt(PREF_PUSH_SECURE_PORT, pushSecurePort);
            editor.putString(PREF_PUSH_CERT_CA_PUB, pushCertCAPub);
            editor.putString(PREF_PUSH_CERT_CLNT_PUB, pushCertClntPub);
            editor.putString(PREF_PUSH_CERT_CLNT_PRV, pushCertClntPrv);
            editor.commit();
            
        }
        
        MQTTHostRecord mqttHostRecord = new MQTTHostRecord();
        mqttHostRecord.host = pushHost;
        mqttHostRecord.port = pushPort;
        mqttHostRecord.secure_port = pushSecurePort;
        // A secure port of -1, the default when absent, selects plain MQTT.
        mqttHostRecord.use_ssl = pushSecurePort != -1;
        mqttHostRecord.ca_cert_public = pushCertCAPub;
        mqttHostRecord.client_cert_public = pushCertClntPub;
        mqttHostRecord.client_cert_key = pushCertClntPrv;
        
        return mqttHostRecord;
    
    }
    
    private void getServiceHostAsync(
            final Context androidContext, 
            final String deviceID, 
            final GetPushHostCallback callback) {
        // These checks throw on the calling thread before any thread starts.
        if (androidContext == null) {
            throw new NullPointerException("Android Context could not be null!");
        }
        if (callback == null) {
            throw new NullPointerException("DeviceTokenCallback could not be null!");
        }
        
        // Each call starts a new thread that performs the blocking lookup.
        Runnable getPushHostThread = new Runnable(){
            @Override
            public void run() {
                try {
                    MQTTHostRecord pushHostRecord = getServiceHost(androidContext, deviceID);
                    if (pushHostRecord != null) {
                        callback.receivedPushHostInfo(pushHostRecord);    
                    } else {
                        // A null result comes from a 403 or a stop during a wait, and no retry is
                        // scheduled.
                        Log.w(LOG_TAG, "Push Hostname is null.");
                    }
                } catch (PushServiceException ex) {
                    // Handles the exceptions getServiceHost declares.
                    callback.failedReceivePushHostInfo(ex);
                }
            }
        };
        
        Thread thread = new Thread(getPushHostThread);
        thread.start();
    }
    
    /**
     * Turns one HTTP response into a map with "valid" and "status" always set, plus per-status
     * fields. It never throws: any exception, including a missing required JSON field, gives
     * status -1 with the exception stored.
     */
    private Map<String, Object> requestForHost(HttpClient httpClient, HttpGet request) {
        Map<String, Object> result = new HashMap<String, Object>();
        try{
            HttpResponse response = httpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            InputStream is = response.getEntity().getContent();
            String res = convertStreamToString(is);
            // A successful response carries the client private key, so it is not logged
            if (statusCode != 200) {
                Log.d(LOG_TAG, "raw data:"+res);
            }
            // A 200 response requires "hostname". The other fields fall back to 1883, -1, empty
            // strings and an expiration of 0.
            if (statusCode == 200) {
                JSONObject json = new JSONObject(res);
                String hostname = json.getString("hostname");
                int port = json.optInt("port", 1883);
                int secure_port = json.optInt("secure_port", -1);
                String ca_cert_public = json.optString("ca_cert_public");
                String client_cert_public = json.optString("client_cert_public");
                String client_cert_key = json.optString("client_cert_key");
                long expiration = json.optLong("expiration", 0);
                result.put("valid", true);
                result.put("status", 200);
                result.put("hostname", hostname);
                result.put("port", port);
                result.put("secure_port", secure_port);
                result.put("ca_cert_public", ca_cert_public);
                result.put("client_cert_public", client_cert_public);
                result.put("client_cert_key", client_cert_key);
                result.put("expiration", expiration);
            } else if (statusCode == 400) {
                // 400, 403 and 503 bodies must contain "message", or the JSON exception turns the
                // result into status -1.
                JSONObject json = new JSONObject(res);
                String message = json.getString("message");
                result.put("valid", false);
                result.put("status", 400);
                result.put("message", message);
            } else if (statusCode == 403) {
                JSONObject json = new JSONObject(res);
                String message = json.getString("message");
                boolean remove_token = json.optBoolean("remove_token", false);
                result.put("valid", false);
                result.put("status", 403);
                result.put("message", message);
                result.put("remove_token", remove_token);
            } else if (statusCode == 503) {
                JSONObject json = new JSONObject(res);
                String message = json.getString("message");
                // -1 marks a missing retry_after, which getServiceHost replaces with its default
                // wait.
                int retry_after = json.optInt("retry_after", -1);
                result.put("valid", false);
                result.put("status", 503);
                result.put("message", message);
                result.put("retry_after", retry_after);
            } else {
                result.put("valid", false);
                result.put("status", statusCode);
                result.put("data", res);
            }
        } catch (Exception ex) {
            result.put("valid", false);
            result.put("status", -1);
            result.put("exception", ex);
        }
        
        return result;
    }
    
    public static String convertStreamToString(InputStream is) {
        /*
         * Reads the stream line by line into a StringBuilder, ending each
         * line with "\n", and closes the stream afterwards.
         */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            // Every line, including the last, ends with a newline in the result. An IOException
            // stops reading and returns the text read so far.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
    
    public static Map<String,String> getPhoneStatus(Context context) {
        // Telephony values come from the service looked up here.
        TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Map<String,String> phoneStatusMap = new HashMap<String, String>();
        // If any lookup throws, the entries added so far are returned.
        try {
            phoneStatusMap.put("phone_model", android.os.Build.MODEL);
            phoneStatusMap.put("manufacturer", android.os.Build.MANUFACTURER);
            phoneStatusMap.put("sdk_version", String.valueOf(android.os.Build.VERSION.SDK_INT));
            phoneStatusMap.put("release_version", android.os.Build.VERSION.RELEASE);
            phoneStatusMap.put("network_operator", phoneMgr.getNetworkOperatorName());
            // The network type is sent as its integer constant written as text.
            phoneStatusMap.put("network_type", String.valueOf(phoneMgr.getNetworkType()));
            phoneStatusMap.put("sim_operator", phoneMgr.getSimOperatorName());
        } catch (Exception ex) {
            LogToSDCard.getInstance().error(LOG_TAG, LOG_NAME, "Error on getPhoneStatus()", ex);
        }
        return phoneStatusMap;
    }
    
    /**
     * For each lookup, getServiceHostAsync calls one of these methods at most once, and neither
     * when the lookup returns null.
     */
    private interface GetPushHostCallback {
        void receivedPushHostInfo(MQTTHostRecord mqttHostRecord);
        void failedReceivePushHostInfo(Throwable exception);
    }
    
}
