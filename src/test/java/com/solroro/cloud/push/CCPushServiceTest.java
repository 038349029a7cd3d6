/*
 * Tests CCPushService, the singleton that obtains device tokens and GCM registrations. It runs
 * against the coordinator from Hosts and, in the retry case, against a local HTTP server on the
 * coordinator's port. The callback queues each token or a "failed: " line, and result() waits up
 * to ten seconds for the next one. Stored state is checked in the SharedPreferences named
 * PushService.LOG_TAG.
 */
package com.solroro.cloud.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import coordinator.PushCoordinator;
import hosts.Hosts;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CCPushServiceTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * getInstance hands every test the same service object.
     */
    private final CCPushService service = CCPushService.getInstance();
    private HttpServer busyServer;
    /**
     * The capacity is 5, so a callback's add throws IllegalStateException once five results are
     * unread.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<String>(5);
    private final DeviceTokenCallback callback = new DeviceTokenCallback() {
        public void receivedDeviceToken(String deviceToken) {
            results.add(deviceToken);
        }

        public void failedReceiveDeviceToken(Exception exception) {
            results.add("failed: " + exception.getMessage());
        }
    };

    @Before
    public void setUp() throws Exception {
        Hosts.setUp();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(PushService.LOG_TAG, 0);
    }

    private String result() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void deviceTokenComesFromTheCoordinatorAndIsStored() throws Exception {
        service.getDeviceTokenAsnyc(app, "key", callback);
        String token = result();
        // The coordinator's token is 32 characters, and the same value is stored under deviceID
        // and returned by getDeviceTokenLocally.
        assertEquals(32, token.length());
        assertEquals(token, prefs.getString("deviceID", null));
        assertEquals("key", prefs.getString("appKey", null));
        assertEquals(token, service.getDeviceTokenLocally(app));

        // a stored token is answered without the coordinator
        Hosts.coordinator.stop();
        try {
            service.getDeviceTokenAsnyc(app, "key", callback);
            assertEquals(token, result());
        } finally {
            restartCoordinator();
        }
    }

    @Test
    public void deviceTokenRequestRefusedWithoutKey() throws Exception {
        // The coordinator refuses an empty key with the message below, and no token is stored.
        service.getDeviceTokenAsnyc(app, "", callback);
        assertEquals("failed: Invalid token request. Message:key is required", result());
        assertNull(prefs.getString("deviceID", null));

        // In GCM mode, getDeviceTokenAsnyc throws PushServiceException to the caller instead of
        // using the callback.
        service.setPushType(app, PushType.GCM);
        try {
            service.getDeviceTokenAsnyc(app, "key", callback);
            fail();
        } catch (PushServiceException expected) {
        }
    }

    @Test
    public void busyCoordinatorIsAskedAgainWhileEnabled() throws Exception {
        // isEnabled must be true for the service to ask again after a 503.
        prefs.edit().putBoolean("isEnabled", true).commit();
        AtomicInteger requests = busyCoordinator();
        try {
            service.getDeviceTokenAsnyc(app, "busy", callback);
            assertEquals("busy-token", result());
            // Request 1 gets 503 with retry_after 1 and request 2 gets the token, so the count is
            // exactly 2.
            assertEquals(2, requests.get());

            // disabled during the wait: the request ends with no answer
            prefs.edit().remove("deviceID").putBoolean("isEnabled", false).commit();
            requests.set(0);
            service.getDeviceTokenAsnyc(app, "busy", callback);
            assertNull(results.poll(3, TimeUnit.SECONDS));
            assertEquals(1, requests.get());
        } finally {
            restartCoordinator();
        }
    }

    /** In place of the coordinator: 503 with retry_after 1 on every odd request, a token on every even one. */
    private AtomicInteger busyCoordinator() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        Hosts.coordinator.stop();
        // Binds the coordinator's port, so requests sent to the coordinator URL reach this server
        // instead.
        final HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", Hosts.coordinator.getPort()), 0);
        busy.createContext("/", exchange -> {
            // Odd and even are counted across all requests: request 1 gets 503, request 2 gets the
            // token, request 3 gets 503 again.
            boolean odd = requests.incrementAndGet() % 2 == 1;
            byte[] body = (odd ? "{\"message\":\"busy\",\"retry_after\":1}" : "{\"device_token\":\"busy-token\"}").getBytes();
            exchange.sendResponseHeaders(odd ? 503 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        busy.start();
        busyServer = busy;
        return requests;
    }

    private void restartCoordinator() throws Exception {
        int port = Hosts.coordinator.getPort();
        if (busyServer != null) {
            busyServer.stop(0);
        }
        // Replaces Hosts.coordinator with a new instance on the same port, whether the old one was
        // stopped directly or replaced by the busy server.
        Hosts.coordinator = new PushCoordinator(port, "127.0.0.1", Hosts.brokerPort, 3600_000);
        Hosts.coordinator.start();
    }

    @Test
    public void gcmRegistrationIsMadeInTheBackgroundThenAnsweredFromTheCache() throws Exception {
        service.setPushType(app, PushType.GCM);
        long before = System.currentTimeMillis();
        // The first registration runs in the background. It stores the registration id, app
        // version 1, an expiry at least REGISTRATION_EXPIRY_TIME_MS past the start time and the
        // app key, and it enables the service.
        service.registerGCM(app, "sender", "gcm-key", callback);
        String registrationId = result();
        assertEquals(registrationId, prefs.getString("GCMRegistrationId", null));
        assertEquals(1, prefs.getInt("GCMUsedAppVersion", 0));
        assertTrue(prefs.getLong("GCMOnServerExpirationTimeMs", 0) >= before + CCPushService.REGISTRATION_EXPIRY_TIME_MS);
        assertEquals("gcm-key", prefs.getString("appKey", null));
        assertEquals(registrationId, service.getDeviceTokenLocally(app));
        assertTrue(service.ifEnabled(app));

        // answered at once from the cache, on the caller's thread
        service.registerGCM(app, "sender", "gcm-key", callback);
        // poll with no timeout only sees a result already queued, which shows the cached answer
        // came back on this thread.
        assertEquals(registrationId, results.poll());

        // an expired registration is made again
        prefs.edit().putLong("GCMOnServerExpirationTimeMs", 1).commit();
        service.registerGCM(app, "", "gcm-key", callback);
        assertEquals("failed: INVALID_SENDER", result());

        service.unregisterGCMService(app, "sender", callback);
    }

    @Test
    public void callsRefuseTheWrongModeOrAMissingToken() throws Exception {
        // The default type here is MQTT, so registerGCM reports failure through the callback at
        // once. unregisterGCMService throws, and startService without a token throws with the
        // message below.
        service.registerGCM(app, "sender", "gcm-key", callback);
        assertTrue(results.poll().startsWith("failed: ACS Push is not under GCM mode"));
        try {
            service.unregisterGCMService(app, "sender", callback);
            fail();
        } catch (PushServiceException expected) {
        }
        try {
            service.startService(app);
            fail();
        } catch (PushServiceException expected) {
            assertEquals("Unable to start push service: no device token.", expected.getMessage());
        }
    }

    @Test
    public void pushTypeFallsBackToMqttWithoutPlayServicesAndAStoredTypeWins() {
        // The type falls back to MQTT until a type is stored, and a stored GCM type is then
        // returned. Switching the type does not create a local token.
        assertEquals(PushType.MQTT, service.getPushType(app));
        service.setPushType(app, PushType.GCM);
        assertEquals(PushType.GCM, service.getPushType(app));
        assertNull(service.getDeviceTokenLocally(app));
    }
}
