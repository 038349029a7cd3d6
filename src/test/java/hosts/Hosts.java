/*
 * Starts, once per JVM, a Moquette MQTT broker on two free ports (a plain one, and a TLS one that
 * requires client certificates), plus a PushCoordinator HTTP server on the port of
 * PushConstants.COORDINATOR_URL. The coordinator names the broker with a one-hour host expiry.
 * Later calls to setUp only reset the telephony names, so the broker's retained messages and the
 * coordinator's issued tokens carry over between tests. Tests use waitFor to run the Robolectric
 * main looper while background threads work, nextStartedService to take service starts the app
 * asked for, and Client as an independent MQTT publisher and subscriber.
 */
package hosts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.solroro.cloud.mqttagent.PushConstants;

import coordinator.PushCoordinator;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.RuntimeEnvironment;

/** The hosts the tests run against: a real MQTT broker and the coordinator stand-in, on 127.0.0.1. */
public final class Hosts {
    /**
     * The plain MQTT port, set by the first setUp only.
     */
    public static int brokerPort;
    public static int securePort;
    /**
     * A non-null value also marks that the hosts are already running.
     */
    public static PushCoordinator coordinator;

    /** Starts the hosts once, and gives this test's device the telephony state that a phone reports. */
    public static synchronized void setUp() throws Exception {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // This is done before the early return because Robolectric resets shadows for every test.
        shadowOf(telephony).setNetworkOperatorName("");
        shadowOf(telephony).setSimOperatorName("");
        if (coordinator != null) {
            return;
        }
        // The OS picks an unused port, and the probe socket is closed before the broker binds it.
        brokerPort = freePort();
        securePort = freePort();
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(brokerPort));
        properties.setProperty("ssl_port", String.valueOf(securePort));
        properties.setProperty("jks_path", Paths.get(Hosts.class.getResource("/tls/server.jks").toURI()).toString());
        properties.setProperty("key_store_password", "secret");
        properties.setProperty("key_manager_password", "secret");
        // TLS clients must present a certificate, while plain connections need no credentials.
        properties.setProperty("need_client_auth", "true");
        properties.setProperty("allow_anonymous", "true");
        // The broker keeps its state in memory only.
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        new Server().startServer(new MemoryConfig(properties));
        // The coordinator listens on the port of the URL the app calls, so its requests land here;
        // 3600_000 ms is one hour.
        coordinator = new PushCoordinator(URI.create(PushConstants.COORDINATOR_URL).getPort(), "127.0.0.1", brokerPort, 3600_000);
        coordinator.start();
    }

    public static String tls(String name) throws Exception {
        // Returns a test resource under /tls as ASCII text.
        return new String(Files.readAllBytes(Paths.get(Hosts.class.getResource("/tls/" + name).toURI())), StandardCharsets.US_ASCII);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds. The main looper is idled before each check, so broadcasts
        // and callbacks posted to it have run. The 50 ms sleep gives background threads time. A
        // timeout returns false, which callers wrap in assertTrue.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The next service start that the app asked Android for. */
    public static Intent nextStartedService() {
        // Each call takes one recorded start, and gives null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** A plain MQTT client of the broker, keeping what arrives on its subscriptions. */
    public static class Client implements MqttCallback {
        public final MqttClient mqtt;
        public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

        public Client(String id, String... topics) throws Exception {
            // In-memory persistence writes nothing to disk. Each test passes a distinct client id,
            // since a broker disconnects an earlier client when a new one connects with the same
            // id.
            mqtt = new MqttClient("tcp://127.0.0.1:" + brokerPort, id, new MemoryPersistence());
            mqtt.setCallback(this);
            mqtt.connect();
            for (String topic : topics) {
                // QoS 1, the same level publish uses.
                mqtt.subscribe(topic, 1);
            }
        }

        public void publish(String topic, String payload, boolean retained) throws Exception {
            // With retained set, the broker keeps this as the topic's last message and hands it to
            // later subscribers.
            mqtt.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, retained);
        }

        public String next() throws InterruptedException {
            // Null if nothing arrives within ten seconds.
            return received.poll(10, TimeUnit.SECONDS);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // For example, payload "keepalive" on "keepalive/abc" is stored as "keepalive/abc
            // keepalive".
            received.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8));
        }

        @Override
        public void connectionLost(Throwable cause) {
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
