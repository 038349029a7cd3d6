/*
 * Runs PushService under Robolectric against the real MQTT broker and the HTTP coordinator that
 * Hosts starts. Most tests first get a device token from the coordinator through CCPushService,
 * then start the service by replaying the start intent the app asked Android for, and then publish
 * on the device's topic with a separate MQTT client. Pushes that reach the app are seen as
 * ACTION_MSG_ARRIVAL broadcasts, which are collected in arrived. Later commands reach the same
 * service instance through send. The preferences named by PushService.LOG_TAG are seeded or read
 * directly to control or check the cached host, the token and the retry interval. The broker and
 * coordinator live for the whole run, so each test passes its own app key; that gives each test
 * its own token and topic, and retained messages from one test cannot reach another.
 */
package com.solroro.cloud.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import hosts.Hosts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Null until a test builds a service, which is why tearDown checks it before destroying.
     */
    private ServiceController<PushService> controller;
    /**
     * Payload extras of every ACTION_MSG_ARRIVAL broadcast, in the order the receiver got them.
     * The receiver only runs when the main looper is idled, as Hosts.waitFor does.
     */
    private final List<String> arrived = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Starts the shared hosts on the first call only, but resets the telephony names for every
        // test.
        Hosts.setUp();
        app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE; these are the same preferences PushService reads.
        prefs = app.getSharedPreferences(PushService.LOG_TAG, 0);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                arrived.add(intent.getStringExtra("payload"));
            }
        }, new IntentFilter(PushService.ACTION_MSG_ARRIVAL));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /** A device token from the coordinator, stored as the app stores it. */
    private String token(String appKey) throws Exception {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals.
        final String[] token = new String[1];
        // The request is asynchronous. waitFor idles the main looper until the callback sets
        // token[0] or ten seconds pass. The failure callback is empty, so a refused request shows
        // up as a failed assertTrue rather than an exception.
        CCPushService.getInstance().getDeviceTokenAsnyc(app, appKey, new DeviceTokenCallback() {
            public void receivedDeviceToken(String deviceToken) {
                token[0] = deviceToken;
            }

            public void failedReceiveDeviceToken(Exception exception) {
            }
        });
        assertTrue(Hosts.waitFor(() -> token[0] != null));
        return token[0];
    }

    private String topic(String token) {
        // For example, token "abc" in package "p" gives "CF/abc/p", the topic on which the tests
        // expect the service to receive.
        return "CF/" + token + "/" + app.getPackageName();
    }

    /** Android's part: runs the start the app asked for, then reports the network. */
    private void startService() throws Exception {
        CCPushService.getInstance().startService(app);
        // Robolectric only records the start the app asked for; nextStartedService takes that
        // intent and builds the service with it, with flags 0 and start id 1.
        controller = Robolectric.buildService(PushService.class, Hosts.nextStartedService()).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void send(String action) {
        // Redelivers to the service already built, so state from earlier commands stays; every
        // later command uses start id 2.
        controller.withIntent(new Intent(app, PushService.class).setAction(action)).startCommand(0, 2);
    }

    /** Publishes retained, so that it arrives once the service has subscribed. */
    private void pushAndWait(Hosts.Client client, String token, String payload) throws Exception {
        client.publish(topic(token), payload, true);
        // Either form counts as arrived. As the first test checks, the service may wrap plain
        // text, so "Hello" becomes {"android":{"alert":"Hello"}}.
        assertTrue(Hosts.waitFor(() -> arrived.contains(payload) || arrived.contains("{\"android\":{\"alert\":\"" + payload + "\"}}")));
    }

    @Test
    public void startConnectsSubscribesAndBroadcastsPushes() throws Exception {
        String token = token("start");
        startService();
        Hosts.Client client = new Hosts.Client("start-publisher");
        pushAndWait(client, token, "Hello");
        // Plain text arrives wrapped as an android alert, while a payload that is already JSON
        // arrives unchanged.
        assertEquals("{\"android\":{\"alert\":\"Hello\"}}", arrived.get(0));
        pushAndWait(client, token, "{\"android\":{\"title\":\"T\"}}");
        assertEquals("{\"android\":{\"title\":\"T\"}}", arrived.get(1));
        assertTrue(CCPushService.getInstance().ifEnabled(app));
        client.mqtt.disconnect();
    }

    @Test
    public void stopClearsTheRetainedPushAndDisconnects() throws Exception {
        String token = token("stop");
        startService();
        Hosts.Client client = new Hosts.Client("stop-publisher");
        pushAndWait(client, token, "retained");

        send("CF.STOP");
        assertFalse(CCPushService.getInstance().ifEnabled(app));
        // A fresh subscriber on the device topic gets nothing within a second. The test expects
        // the stop to have cleared the retained message on the broker.
        Hosts.Client late = new Hosts.Client("stop-late", topic(token));
        assertNull(late.received.poll(1, TimeUnit.SECONDS));
        arrived.clear();
        client.publish(topic(token), "after stop", false);
        // The wait and the idle let any late delivery reach the receiver before the empty check.
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idle();
        assertTrue(arrived.isEmpty());
        client.mqtt.disconnect();
        late.mqtt.disconnect();
    }

    @Test
    public void stopDuringTheHostLookupLeavesNoConnection() throws Exception {
        String token = token("stop-lookup");
        Hosts.Client client = new Hosts.Client("stop-lookup-publisher");
        client.publish(topic(token), "retained", true);
        CCPushService.getInstance().startService(app);
        controller = Robolectric.buildService(PushService.class, Hosts.nextStartedService()).create().startCommand(0, 1);
        // Holding the service object's monitor, the test waits for a thread BLOCKED with
        // PushService.connect at the top of its stack, which is the lookup waiting to enter.
        // CF.STOP is then delivered on this thread while the monitor is still held; Java monitors
        // are reentrant, so the stop runs first. Only after the block ends can connect proceed,
        // and the test expects it to make no connection.
        synchronized (controller.get()) {
            // the lookup has its answer and waits for the service, which takes the stop first
            send("CF.RECONNECT");
            assertTrue(Hosts.waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getState() == Thread.State.BLOCKED
                    && thread.getStackTrace()[0].toString().contains("PushService.connect"))));
            send("CF.STOP");
        }
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idle();
        assertTrue(arrived.isEmpty());
        // A zero-length retained publish removes the topic's retained message from the shared
        // broker, as MQTT defines.
        client.publish(topic(token), "", true);
        client.mqtt.disconnect();
    }

    /** The scheduled alarm that sends the given action to the service, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        // Returns the first scheduled alarm whose saved PendingIntent carries the action.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private void cacheHost(int port) {
        prefs.edit().putString("deviceID", "not-issued").putString("appKey", "key").putString("pushHost", "127.0.0.1")
                .putInt("pushPort", port).putLong("pushHostExpiration", System.currentTimeMillis() + 60_000).commit();
    }

    @Test
    public void cachedHostIsUsedUntilItExpires() throws Exception {
        cacheHost(Hosts.brokerPort);
        startService();
        Hosts.Client client = new Hosts.Client("cache-publisher");
        pushAndWait(client, "not-issued", "from cache");
        client.mqtt.disconnect();
    }

    @Test
    public void coordinatorRefusalsDropTheTokenOrRetryLater() throws Exception {
        // expired cache: the coordinator is asked, and refuses a token it never issued
        cacheHost(Hosts.brokerPort);
        // An expiration of 1 ms after the epoch is long past, so the coordinator must be asked. It
        // answers 403 with remove_token, and the test expects the token and the host to be dropped
        // and a CF.STOP start to be requested.
        prefs.edit().putLong("pushHostExpiration", 1).commit();
        startService();
        assertTrue(Hosts.waitFor(() -> !prefs.contains("deviceID")));
        assertFalse(prefs.contains("pushHost"));
        assertEquals("CF.STOP", Hosts.nextStartedService().getAction());

        // a request without a key: retried later
        prefs.edit().putString("deviceID", token("refused")).putString("appKey", "").commit();
        // The token is real but the key is empty, so the coordinator answers 400. The test expects
        // a retry alarm at the first interval of 5000 ms.
        send("CF.RECONNECT");
        assertTrue(Hosts.waitFor(() -> alarm("CF.RECONNECT") != null));
        assertEquals(5000, prefs.getLong("retryInterval", 0));
    }

    @Test
    public void keepAlivePublishesOnTheClientsKeepaliveTopic() throws Exception {
        String token = token("keepalive");
        startService();
        Hosts.Client client = new Hosts.Client("listener", "keepalive/#");
        pushAndWait(client, token, "up");
        // The keep-alive alarm is expected to repeat every fifteen minutes.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm("CF.KEEP_ALIVE").interval);

        send("CF.KEEP_ALIVE");
        // Client.next formats entries as topic, space, payload.
        assertEquals("keepalive/" + token + " keepalive", client.next());
        client.mqtt.disconnect();
    }

    @Test
    public void failuresRescheduleWithADoublingIntervalAndDropTheHost() throws Exception {
        cacheHost(1);
        startService();
        assertTrue(Hosts.waitFor(() -> alarm("CF.RECONNECT") != null));
        long now = System.currentTimeMillis();
        assertTrue(alarm("CF.RECONNECT").triggerAtTime > now && alarm("CF.RECONNECT").triggerAtTime <= now + 5000);
        assertEquals(5000, prefs.getLong("retryInterval", 0));

        PushService service = controller.get();
        // Each failure doubles the stored interval, 5000 to 10000 to 20000, and the host survives
        // these two calls.
        service.scheduleReconnect(0);
        service.scheduleReconnect(0);
        assertEquals(20000, prefs.getLong("retryInterval", 0));
        assertTrue(prefs.contains("pushHost"));
        // The third further failure drops the cached host, so the next attempt looks it up again.
        service.scheduleReconnect(0);
        assertFalse(prefs.contains("pushHost"));
        // Doubling from 40000 would pass 900000 within these eight calls; the test expects the
        // interval capped at 15 minutes.
        for (int i = 0; i < 8; i++) {
            service.scheduleReconnect(0);
        }
        assertEquals(15 * 60 * 1000, prefs.getLong("retryInterval", 0));

        send("CF.STOP");
        // After CF.STOP, a failure must schedule no retry.
        service.scheduleReconnect(0);
        assertNull(alarm("CF.RECONNECT"));
    }

    @Test
    public void reconnectConnectsAgain() throws Exception {
        String token = token("reconnect");
        CCPushService.getInstance().startService(app);
        controller = Robolectric.buildService(PushService.class, Hosts.nextStartedService()).create().startCommand(0, 1);
        // No connectivity broadcast is sent here, so CF.RECONNECT alone has to bring the
        // connection up.
        send("CF.RECONNECT");
        Hosts.Client client = new Hosts.Client("reconnect-publisher");
        pushAndWait(client, token, "again");
        client.mqtt.disconnect();
    }

    @Test
    public void recreatedServiceResumes() throws Exception {
        String token = token("recreate");
        // Preferences as an earlier enabled run would leave them.
        prefs.edit().putBoolean("isEnabled", true).putString("appID", app.getPackageName()).commit();
        // Only create(), with no start command: the service is expected to resume from the
        // preferences once the network is reported.
        controller = Robolectric.buildService(PushService.class).create();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Hosts.Client client = new Hosts.Client("recreate-publisher");
        pushAndWait(client, token, "resumed");
        client.mqtt.disconnect();
    }
}
