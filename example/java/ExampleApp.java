/*
 * Runs example/app.js end to end inside a Robolectric Android environment. It first starts an
 * in-memory MQTT broker and a PushCoordinator on loopback, and points the push code at the
 * coordinator through the push.coordinator.url system property. It then sets up the application's
 * permissions, telephony and app key, and evaluates the script with only require and console.log
 * defined. After the script returns, a polling loop plays Android's part until the deadline: it
 * starts or re-commands PushService for each requested start, fires due alarms, and echoes new
 * PushService log lines and tray notifications to standard output.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.solroro.cloud.push.PushService;

import coordinator.PushCoordinator;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.RuntimeEnvironment;

import ti.cloudpush.CloudpushModulePrototype;

/**
 * The start, not a test: runs example/app.js as an app on Android (Robolectric) with the script host
 * stand-in, against the coordinator stand-in and a Moquette broker on 127.0.0.1. Settings (system
 * properties): example.coordinatorPort (8080), example.brokerPort (1883), example.appKey,
 * example.seconds (how long it runs, 300).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() throws Exception {
        int coordinatorPort = Integer.getInteger("example.coordinatorPort", 8080);
        int brokerPort = Integer.getInteger("example.brokerPort", 1883);
        // The deadline is counted from here, so setup and script time come out of it;
        // example.seconds is multiplied by 1000, so the default of 300 gives 300000 ms.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("example.seconds", 300);

        // the hosts
        Properties broker = new Properties();
        broker.setProperty("host", "127.0.0.1");
        broker.setProperty("port", String.valueOf(brokerPort));
        // Lets clients connect without credentials and with an empty client id.
        broker.setProperty("allow_anonymous", "true");
        broker.setProperty("allow_zero_byte_client_id", "true");
        // With persistence off, retained messages and sessions live only in memory for this run.
        broker.setProperty("persistence_enabled", "false");
        broker.setProperty("telemetry_enabled", "false");
        new Server().startServer(new MemoryConfig(broker));
        new PushCoordinator(coordinatorPort, "127.0.0.1", brokerPort, 3600_000).start();
        // Set before app.js is evaluated, so anything the script starts already sees the
        // coordinator that was just started.
        System.setProperty("push.coordinator.url", "http://127.0.0.1:" + coordinatorPort + "/v1/");

        // the app, installed on a phone
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperatorName("");
        shadowOf(telephony).setSimOperatorName("");
        // CloudpushModule.retrieveDeviceToken reads cloudpush.appKey from these app properties.
        // When example.appKey is unset, the value is example-app-key.
        TiApplication.getInstance().getAppProperties().setString("cloudpush.appKey", System.getProperty("example.appKey", "example-app-key"));

        // the script host: require('ti.cloudpush') and console.log, then app.js
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        // An optimization level of -1 makes the JavaScript engine interpret the script instead of
        // compiling it to classes.
        cx.setOptimizationLevel(-1);
        final Scriptable scope = cx.initStandardObjects();
        ScriptableObject.putProperty(scope, "require", new BaseFunction() {
            @Override
            public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                // Only the name ti.cloudpush is served; any other name raises a script runtime
                // error that carries the requested name.
                if (!"ti.cloudpush".equals(org.mozilla.javascript.Context.toString(args[0]))) {
                    throw org.mozilla.javascript.Context.reportRuntimeError("No module " + args[0]);
                }
                CloudpushModulePrototype prototype = CloudpushModulePrototype.getProxyPrototype();
                // Uses the prototype from getProxyPrototype when it is non-null, and otherwise a
                // new CloudpushModulePrototype. It returns whatever jsConstructor builds in the
                // calling scope from the require arguments.
                return (prototype != null ? prototype : new CloudpushModulePrototype()).jsConstructor(scope, args);
            }
        });
        Scriptable console = cx.newObject(scope);
        ScriptableObject.putProperty(console, "log", new BaseFunction() {
            @Override
            public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                // Prints only the first argument, converted to a script string, so extra
                // console.log arguments are dropped.
                System.out.println("[app.js] " + org.mozilla.javascript.Context.toString(args[0]));
                return null;
            }
        });
        ScriptableObject.putProperty(scope, "console", console);
        cx.evaluateString(scope, new String(Files.readAllBytes(Paths.get("example/app.js")), StandardCharsets.UTF_8), "app.js", 1, null);

        // Android's part: start what the app asks to start, fire alarms, report the network
        ServiceController<PushService> service = null;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // shown and logged count the notifications and log items already echoed, so each one is
        // printed once even though both lists are read in full on every pass. startId gives each
        // start command the next id, starting at 1.
        int shown = 0;
        int logged = 0;
        int startId = 0;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks and broadcasts posted to the main looper first, so service starts
            // requested by them are queued before the queue is drained below.
            shadowOf(Looper.getMainLooper()).idle();
            Intent start;
            // Drains every queued service start on each pass, not just one.
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    // The first start builds the service, runs onCreate, then runs onStartCommand
                    // with flags 0 and the next start id.
                    service = Robolectric.buildService(PushService.class, start).create().startCommand(0, ++startId);
                    // A connectivity broadcast is sent right after creation to report the network
                    // to the new service.
                    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                    // The device id comes from the preferences named PushService.LOG_TAG and
                    // prints as null if none is stored yet. Messages for this app go to the topic
                    // CF/<deviceID>/<package name>.
                    System.out.println("Push service started. Publish to topic CF/" + app.getSharedPreferences(PushService.LOG_TAG, 0).getString("deviceID", null)
                            + "/" + app.getPackageName() + " on the broker at 127.0.0.1:" + brokerPort);
                } else {
                    // Later starts reuse the same controller, delivering the new intent with the
                    // next start id rather than creating a second service.
                    service.withIntent(start).startCommand(0, ++startId);
                }
            }
            // Only the earliest scheduled alarm is examined, and it fires only once its trigger
            // time has passed, so at most one alarm fires per 100 ms pass.
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            if (alarm != null && alarm.triggerAtTime <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
            // ShadowLog returns every item logged so far under the tag; logged skips those already
            // printed.
            List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag(PushService.LOG_TAG);
            for (; logged < log.size(); logged++) {
                System.out.println("[PushService] " + log.get(logged).msg);
            }
            List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
            for (; shown < notifications.size(); shown++) {
                // Prints the title and text that the notification keeps in its extras.
                System.out.println("Tray notification: " + notifications.get(shown).extras.getString(Notification.EXTRA_TITLE)
                        + " - " + notifications.get(shown).extras.getString(Notification.EXTRA_TEXT));
            }
            Thread.sleep(100);
        }
        org.mozilla.javascript.Context.exit();
    }
}
