/*
 * Drives the Titanium module from JavaScript. Each test enters a Rhino context in interpreted
 * mode, binds a CloudPush object built from the module's proxy prototype, and registers a
 * 'callback' listener that appends each event's payload to the script array log. The Java side
 * reads log back through eval. Pushes come in either directly through
 * CloudpushModule.receivePayload or as ACTION_MSG_ARRIVAL broadcasts, and effects are read from
 * the shadow NotificationManager, the recorded activity and service starts, and the push
 * preferences. setUp and tearDown pair Context.enter and exit on the test thread.
 */
package ti.cloudpush;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.solroro.cloud.push.PushService;

import hosts.Hosts;

import java.util.List;

import org.appcelerator.titanium.TiApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The module as a script uses it: made by the host, called from a script evaluated in Rhino. */
@RunWith(RobolectricTestRunner.class)
public class CloudpushModuleTest {
    private Application app;
    private SharedPreferences prefs;
    private ShadowNotificationManager notifications;
    /**
     * Fully qualified because android.content.Context is imported under the same simple name.
     */
    private org.mozilla.javascript.Context cx;
    private Scriptable scope;

    @Before
    public void setUp() throws Exception {
        Hosts.setUp();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(PushService.LOG_TAG, 0);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The key the module sends on token requests; one test empties it to provoke a refusal.
        TiApplication.getInstance().getAppProperties().setString("cloudpush.appKey", "module-key");
        cx = org.mozilla.javascript.Context.enter();
        // Level -1 makes Rhino interpret scripts instead of compiling them to classes.
        cx.setOptimizationLevel(-1);
        scope = cx.initStandardObjects();
        // Reuses the prototype the module already holds, and makes one when that is null.
        CloudpushModulePrototype prototype = CloudpushModulePrototype.getProxyPrototype();
        if (prototype == null) {
            prototype = new CloudpushModulePrototype();
        }
        ScriptableObject.putProperty(scope, "CloudPush", prototype.jsConstructor(scope, new Object[0]));
        eval("var log = []; CloudPush.addEventListener('callback', function(e) { log.push(e.payload); });");
    }

    @After
    public void tearDown() {
        org.mozilla.javascript.Context.exit();
    }

    private String eval(String source) {
        // Converts the result by JavaScript rules, so an array join reads "true,false" and a
        // number reads "1".
        return org.mozilla.javascript.Context.toString(cx.evaluateString(scope, source, "test.js", 1, null));
    }

    private List<Notification> posted() {
        return notifications.getAllNotifications();
    }

    @Test
    public void settingsFromTheScriptGovernPushes() throws Exception {
        String flags = "[CloudPush.showTrayNotification, CloudPush.showTrayNotificationsWhenFocused, CloudPush.focusAppOnPush,"
                + " CloudPush.showAppOnTrayClick, CloudPush.singleCallback].join()";
        // Defaults: only showTrayNotification and showAppOnTrayClick start out true.
        assertEquals("true,false,false,true,false", eval(flags));
        eval("CloudPush.setShowTrayNotification(false); CloudPush.setShowTrayNotificationsWhenFocused(true); CloudPush.setFocusAppOnPush(true);"
                + " CloudPush.setShowAppOnTrayClick(false); CloudPush.setSingleCallback(true);");
        assertEquals("false,true,true,false,true", eval(flags));
        assertEquals("false,true,true,false,true", eval("[CloudPush.getShowTrayNotification(), CloudPush.getShowTrayNotificationsWhenFocused(),"
                + " CloudPush.getFocusAppOnPush(), CloudPush.getShowAppOnTrayClick(), CloudPush.getSingleCallback()].join()"));
        // A non-Boolean argument must throw a script error carrying this message.
        assertTrue(eval("try { CloudPush.setEnabled('x'); 'accepted' } catch (e) { e.message }").contains("Invalid value, expected type Boolean"));

        // the app's launch activity, as an installed app has one
        ComponentName launcher = new ComponentName(app, "ti.cloudpush.Launcher");
        // Registers a MAIN/LAUNCHER activity, since focusing the app and tray clicks resolve to
        // it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // With the tray off and focusAppOnPush on, the push posts nothing and starts the launcher
        // activity.
        CloudpushModule.receivePayload(app, "{}", true);
        assertEquals(0, posted().size());
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());

        eval("CloudPush.showTrayNotification = true; CloudPush.focusAppOnPush = false;");
        // With the tray on and focus off, one notification is posted. It has no content intent,
        // because showAppOnTrayClick was set false above.
        CloudpushModule.receivePayload(app, "{}", false);
        assertEquals(1, posted().size());
        assertNull(posted().get(0).contentIntent);
        assertNull(shadowOf(app).getNextStartedActivity());

        eval("CloudPush.showTrayNotificationsWhenFocused = false; CloudPush.showAppOnTrayClick = true;");
        // With showTrayNotificationsWhenFocused off, a push with a false third argument posts
        // nothing. With true it posts one whose content intent opens the launcher.
        CloudpushModule.receivePayload(app, "{}", false);
        assertEquals(1, posted().size());
        CloudpushModule.receivePayload(app, "{}", true);
        assertEquals(2, posted().size());
        assertEquals(launcher, shadowOf(posted().get(1).contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void retrieveDeviceTokenThenEnable() throws Exception {
        // Play services report as missing in this setup, so the expected push type is MQTT.
        assertEquals("MQTT", eval("CloudPush.pushType"));
        eval("CloudPush.retrieveDeviceToken({success: function(e) { log.push('token ' + e.deviceToken); CloudPush.enabled = true; },"
                + " error: function(e) { log.push('error ' + e.error); }});");
        assertTrue(Hosts.waitFor(() -> eval("log.length").equals("1")));
        assertEquals("token " + prefs.getString("deviceID", null), eval("log[0]"));
        // Setting enabled inside the success callback asks Android to start the service with
        // CF.START.
        assertEquals("CF.START", Hosts.nextStartedService().getAction());
        assertEquals("false", eval("CloudPush.enabled"));

        prefs.edit().remove("deviceID").commit();
        TiApplication.getInstance().getAppProperties().setString("cloudpush.appKey", "");
        eval("CloudPush.retrieveDeviceToken({success: function(e) { log.push('token'); }, error: function(e) { log.push('error ' + e.error); }});");
        assertTrue(Hosts.waitFor(() -> eval("log.length").equals("2")));
        // The coordinator answers a keyless request with 400 and the message "key is required";
        // the module prefixes it to form the error.
        assertEquals("error Invalid token request. Message:key is required", eval("log[1]"));

        eval("CloudPush.enabled = true");
        // Without a stored token, enabling starts no service.
        assertNull(Hosts.nextStartedService());
    }

    private void arrive(String payload) {
        // Limited to the app's package, with the payload in the extra the receiver reads.
        app.sendBroadcast(new Intent(PushService.ACTION_MSG_ARRIVAL).setPackage(app.getPackageName()).putExtra("payload", payload));
    }

    @Test
    public void pushReachesTheScriptCallbackAndTheTray() throws Exception {
        // The receiver only handles pushes while this flag is true.
        prefs.edit().putBoolean("isEnabled", true).commit();
        arrive("{\"android\":{\"title\":\"News\",\"alert\":\"Hello\"}}");
        arrive("{\"android\":{\"alert\":\"Plain\"}}");
        assertTrue(Hosts.waitFor(() -> eval("log.length").equals("2")));
        assertEquals("{\"android\":{\"title\":\"News\",\"alert\":\"Hello\"}}", eval("log[0]"));
        assertEquals("News", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", posted().get(0).extras.getString(Notification.EXTRA_TEXT));
        // Without android.title, the title falls back to "CloudPush"; the text comes from
        // android.alert.
        assertEquals("CloudPush", posted().get(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Plain", posted().get(1).extras.getString(Notification.EXTRA_TEXT));

        // not enabled: the receiver drops pushes
        prefs.edit().putBoolean("isEnabled", false).commit();
        arrive("{}");
        shadowOf(getMainLooper()).idle();
        assertEquals("2", eval("log.length"));
    }

    @Test
    public void clearStatusRemovesTheTrayNotifications() {
        CloudpushModule.receivePayload(app, "{\"android\":{\"alert\":\"one\"}}", true);
        // A payload that is not JSON is still posted to the tray.
        CloudpushModule.receivePayload(app, "two", true);
        assertEquals(2, posted().size());
        eval("CloudPush.clearStatus()");
        // clearStatus removes every notification that push posted.
        assertEquals(0, posted().size());
    }

    @Test
    public void bootStartsTheServiceWhenEnabled() throws Exception {
        // Without isEnabled stored, boot starts no service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        assertNull(Hosts.nextStartedService());

        prefs.edit().putBoolean("isEnabled", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        Intent start = Hosts.nextStartedService();
        assertNotNull(start);
        assertEquals("CF.START", start.getAction());
    }
}
