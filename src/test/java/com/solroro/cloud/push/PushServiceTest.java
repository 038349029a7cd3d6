package com.solroro.cloud.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import hosts.Hosts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private Application app;
    private final List<String> arrived = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        Hosts.setUp();
        app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                arrived.add(intent.getStringExtra("payload"));
            }
        }, new IntentFilter(PushService.ACTION_MSG_ARRIVAL));
    }

    private String token(String appKey) throws Exception {
        final BlockingQueue<String> result = new ArrayBlockingQueue<String>(1);
        CCPushService.getInstance().getDeviceTokenAsnyc(app, appKey, new DeviceTokenCallback() {
            public void receivedDeviceToken(String deviceToken) {
                result.add(deviceToken);
            }

            public void failedReceiveDeviceToken(Exception exception) {
                result.add("failed: " + exception.getMessage());
            }
        });
        return result.poll(10, TimeUnit.SECONDS);
    }

    /** Starts the service as Android does for the app's start request, and brings up the network. */
    private ServiceController<PushService> startService() throws Exception {
        CCPushService.getInstance().startService(app);
        ServiceController<PushService> controller = Robolectric.buildService(PushService.class, Hosts.nextStartedService()).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return controller;
    }

    @Test
    public void startConnectsAndDeliversPushes() throws Exception {
        String token = token("j4-start");
        ServiceController<PushService> controller = startService();
        Hosts.Client client = new Hosts.Client("j4-publisher");
        String topic = "CF/" + token + "/" + app.getPackageName();
        client.publish(topic, "Hello", true);
        assertTrue(Hosts.waitFor(() -> arrived.size() > 0));
        assertEquals("{\"android\":{\"alert\":\"Hello\"}}", arrived.get(0));
        client.publish(topic, "", true);
        client.mqtt.disconnect();
    }
}
