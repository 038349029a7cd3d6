/*
 * Exercises PahoAgent against the broker ports supplied by Hosts, observing it only through an
 * event listener that turns each callback into a short text line in a queue. next() waits up to
 * ten seconds for each line, so a missing event fails the assertion as null instead of hanging the
 * run. Where two events can arrive in either order, the test compares them as a set.
 */
package com.solroro.cloud.mqttagent.paho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solroro.cloud.mqttagent.MQTTBasicEvent;
import com.solroro.cloud.mqttagent.MQTTConnectionStatus;

import hosts.Hosts;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PahoAgentTest {
    /** Each event as a line. */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /**
     * Each line is the event name plus its topic, message id or payload. failConnect also carries
     * the exception's simple class name, so tests can check the cause.
     */
    private final MQTTBasicEvent event = new MQTTBasicEvent() {
        public void generalFail(Throwable e) {
            events.add("generalFail");
        }

        public void connected() {
            events.add("connected");
        }

        public void disconnected() {
            events.add("disconnected");
        }

        public void failConnect(Throwable e) {
            events.add("failConnect " + e.getClass().getSimpleName());
        }

        public void failDisconnect(Throwable e) {
            events.add("failDisconnect");
        }

        public void messageArrived(String topicName, String message) {
            events.add("arrived " + topicName + " " + message);
        }

        public void messagePublished(String msgid) {
            events.add("published " + msgid);
        }

        public void failPublish(String msgid, Throwable e) {
            events.add("failPublish " + msgid);
        }

        public void failSubscribe(String topicName, Throwable e) {
            events.add("failSubscribe " + topicName);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Runs before each test so the hosts are reachable when a constructor connects.
        Hosts.setUp();
    }

    private String next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void publishesRetainedAndClearsTheSession() throws Exception {
        // Constructing the agent connects and subscribes to its topic with no further call, as the
        // connected event shows.
        PahoAgent agent = new PahoAgent("127.0.0.1", Hosts.brokerPort, "agent", "agent/in", event);
        assertEquals("connected", next());
        assertEquals(MQTTConnectionStatus.Connected, agent.getStatus());

        // A retained QoS 1 publish to the agent's own topic yields both a published and an arrived
        // event, in either order.
        agent.publish("m1", "agent/in", "hello", true, 1);
        assertEquals(new HashSet<String>(Arrays.asList("published m1", "arrived agent/in hello")), new HashSet<String>(Arrays.asList(next(), next())));
        Hosts.Client late = new Hosts.Client("agent-late", "agent/in");
        // A client that subscribes only after the publish still receives hello, which shows the
        // message was retained.
        assertEquals("agent/in hello", late.next());

        // clearSession publishes an empty message under the id clearSession. It replaces the
        // retained one, so a new subscriber gets nothing within one second.
        agent.clearSession("agent/in");
        // the agent is subscribed to the topic, so the empty message comes back too, in either order
        assertEquals(new HashSet<String>(Arrays.asList("published clearSession", "arrived agent/in ")), new HashSet<String>(Arrays.asList(next(), next())));
        Hosts.Client later = new Hosts.Client("agent-later", "agent/in");
        assertNull(later.received.poll(1, TimeUnit.SECONDS));

        agent.disconnect();
        late.mqtt.disconnect();
        later.mqtt.disconnect();
    }

    @Test
    public void transitionsAskedDuringAConnectRunAfterIt() throws Exception {
        PahoAgent agent = new PahoAgent("127.0.0.1", Hosts.brokerPort, "agent-deferred", "agent/deferred", event);
        // Connects once, disconnects, and empties the queue, so the checks below start from a
        // known state.
        agent.disconnect();
        events.clear();

        // While the status reads Connecting, disconnect is not done at once. It runs after the
        // next connect completes, giving connected then disconnected.
        agent.setStatus(MQTTConnectionStatus.Connecting);
        agent.disconnect();
        assertEquals(MQTTConnectionStatus.Connecting, agent.getStatus());
        agent.connect();
        assertEquals("connected", next());
        assertEquals("disconnected", next());
        assertEquals(MQTTConnectionStatus.Disconnect, agent.getStatus());

        // a terminate asked during a connect goes before a disconnect asked with it
        agent.setStatus(MQTTConnectionStatus.Connecting);
        agent.disconnect();
        // Both requests wait for the connect. The agent still ends in Disconnect, and the later
        // publish is reported as failPublish m2 rather than published.
        agent.terminate();
        agent.connect();
        assertEquals("connected", next());
        assertEquals(MQTTConnectionStatus.Disconnect, agent.getStatus());
        agent.publish("m2", "agent/deferred", "x");
        assertEquals("failPublish m2", next());
    }

    @Test
    public void failedConnectIsProblematic() throws Exception {
        // Nothing listens on port 1, so the connect is refused. The agent reports failConnect,
        // then failSubscribe for its topic, and ends Problematic.
        PahoAgent agent = new PahoAgent("127.0.0.1", 1, "agent-refused", "agent/refused", event);
        assertTrue(next().startsWith("failConnect"));
        assertEquals("failSubscribe agent/refused", next());
        assertEquals(MQTTConnectionStatus.Problematic, agent.getStatus());

        // a host that makes no address is reported, and the agent is still made
        events.clear();
        // A host name containing a space gives generalFail before failConnect, and the constructor
        // still returns an agent.
        agent = new PahoAgent("bad host", Hosts.brokerPort, "agent-bad-host", "agent/refused", event);
        assertEquals("generalFail", next());
        assertTrue(next().startsWith("failConnect"));
        assertEquals(MQTTConnectionStatus.Problematic, agent.getStatus());
    }

    @Test
    public void terminateReleasesTheConnection() throws Exception {
        PahoAgent agent = new PahoAgent("127.0.0.1", Hosts.brokerPort, "agent-terminate", "agent/terminate", event);
        assertEquals("connected", next());
        agent.terminate();
        assertEquals(MQTTConnectionStatus.Disconnect, agent.getStatus());
        // Succeeds once no live thread has a name ending in the client id, so all client threads
        // must end after terminate.
        assertTrue(Hosts.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().endsWith("agent-terminate"))));
    }

    @Test
    public void tlsConnectsWithTheCaAndClientCertificate() throws Exception {
        // The CA and client material are read through Hosts.tls, and the key stores use the BKS
        // type.
        PahoAgent agent = new PahoAgent("127.0.0.1", Hosts.securePort, Hosts.tls("ca.crt"), Hosts.tls("client.crt"), Hosts.tls("client.key"),
                PahoAgent.KeyStoreTypeEnum.BKS, "agent-tls", "agent/tls", event);
        assertEquals("connected", next());
        agent.publish("m3", "agent/tls", "secret");
        assertEquals(new HashSet<String>(Arrays.asList("published m3", "arrived agent/tls secret")), new HashSet<String>(Arrays.asList(next(), next())));
        agent.disconnect();

        // without the client certificate nothing connects
        events.clear();
        // A null client certificate makes the socket factory throw CertificateException. The agent
        // reports it as failConnect instead of throwing from the constructor.
        new PahoAgent("127.0.0.1", Hosts.securePort, Hosts.tls("ca.crt"), null, Hosts.tls("client.key"),
                PahoAgent.KeyStoreTypeEnum.BKS, "agent-tls-nocert", "agent/tls", event);
        assertEquals("failConnect CertificateException", next());
    }
}
