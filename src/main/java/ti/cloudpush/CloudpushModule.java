/*
 * Exposes push settings and device-token requests to scripts, and delivers arriving pushes. The
 * display flags live in the SharedPreferences named PushService.LOG_TAG, so the static
 * receivePayload can read them with only a Context. Enabling, the push type and token requests are
 * forwarded to the CCPushService singleton. The most recently constructed module is kept in a
 * static field, so receivePayload can fire the script's callback event whenever such a module
 * exists. Each tray notification takes the next id from a shared counter.
 */
package ti.cloudpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solroro.cloud.push.CCPushService;
import com.solroro.cloud.push.DeviceTokenCallback;
import com.solroro.cloud.push.PushService;
import com.solroro.cloud.push.PushServiceException;
import com.solroro.cloud.push.PushType;

import java.util.HashMap;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiProperties;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The module that scripts require as ti.cloudpush. Its settings are kept in the push service's
 * preferences, so that receivePayload reads them when the app isn't running.
 */
public class CloudpushModule extends KrollModule {
	private static final String TAG = "CloudpushModule";

	/**
	 * Preference keys for the display flags. showTrayNotification and showAppOnTrayClick default
	 * to true; the other three default to false.
	 */
	private static final String PREF_SHOW_TRAY_NOTIFICATION = "showTrayNotification";
	private static final String PREF_SHOW_TRAY_NOTIFICATIONS_WHEN_FOCUSED = "showTrayNotificationsWhenFocused";
	private static final String PREF_FOCUS_APP_ON_PUSH = "focusAppOnPush";
	private static final String PREF_SHOW_APP_ON_TRAY_CLICK = "showAppOnTrayClick";
	private static final String PREF_SINGLE_CALLBACK = "singleCallback";

	/** The live module, while the app runs. */
	private static CloudpushModule module;

	/**
	 * Incremented under the class lock before each notify, so ids start at 1 and each notification
	 * gets its own id.
	 */
	private static int notificationId = 0;

	public CloudpushModule() {
		super();
		// Records the module most recently created, which receivePayload uses to reach the script.
		module = this;
	}

	private static Context getContext() {
		return TiApplication.getInstance();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PushService.LOG_TAG, Context.MODE_PRIVATE);
	}

	private static boolean getFlag(String name, boolean defaultValue) {
		return getPreferences(getContext()).getBoolean(name, defaultValue);
	}

	private static void setFlag(String name, boolean value) {
		// commit writes synchronously, so a push handled right after the setter already sees the
		// new value.
		getPreferences(getContext()).edit().putBoolean(name, value).commit();
	}

	public boolean getEnabled() {
		return CCPushService.getInstance().ifEnabled(getContext());
	}

	public void setEnabled(boolean enabled) {
		if (enabled) {
			try {
				CCPushService.getInstance().startService(getContext());
			} catch (PushServiceException ex) {
				// A failure to enable is only logged, so the script gets no error; getEnabled then
				// reports the service's actual state.
				Log.e(TAG, "Cannot enable push: " + ex.getMessage());
			}
		} else {
			CCPushService.getInstance().stopService(getContext());
		}
	}

	public String getPushType() {
		return CCPushService.getInstance().getPushType(getContext()).name();
	}

	public boolean getShowTrayNotification() {
		return getFlag(PREF_SHOW_TRAY_NOTIFICATION, true);
	}

	public void setShowTrayNotification(boolean value) {
		setFlag(PREF_SHOW_TRAY_NOTIFICATION, value);
	}

	public boolean getShowTrayNotificationsWhenFocused() {
		return getFlag(PREF_SHOW_TRAY_NOTIFICATIONS_WHEN_FOCUSED, false);
	}

	public void setShowTrayNotificationsWhenFocused(boolean value) {
		setFlag(PREF_SHOW_TRAY_NOTIFICATIONS_WHEN_FOCUSED, value);
	}

	public boolean getFocusAppOnPush() {
		return getFlag(PREF_FOCUS_APP_ON_PUSH, false);
	}

	public void setFocusAppOnPush(boolean value) {
		setFlag(PREF_FOCUS_APP_ON_PUSH, value);
	}

	public boolean getShowAppOnTrayClick() {
		return getFlag(PREF_SHOW_APP_ON_TRAY_CLICK, true);
	}

	public void setShowAppOnTrayClick(boolean value) {
		setFlag(PREF_SHOW_APP_ON_TRAY_CLICK, value);
	}

	public boolean getSingleCallback() {
		return getFlag(PREF_SINGLE_CALLBACK, false);
	}

	public void setSingleCallback(boolean value) {
		setFlag(PREF_SINGLE_CALLBACK, value);
	}

	/**
	 * Asks for the device token of the app's push type; options.success gets {deviceToken},
	 * options.error gets {error}.
	 */
	public void retrieveDeviceToken(HashMap options) {
		final KrollFunction success = (KrollFunction) options.get("success");
		final KrollFunction error = (KrollFunction) options.get("error");
		DeviceTokenCallback callback = new DeviceTokenCallback() {
			@Override
			public void receivedDeviceToken(String deviceToken) {
				call(success, "deviceToken", deviceToken);
			}

			@Override
			public void failedReceiveDeviceToken(Exception exception) {
				call(error, "error", exception.getMessage());
			}
		};
		Context context = getContext();
		CCPushService service = CCPushService.getInstance();
		TiProperties properties = TiApplication.getInstance().getAppProperties();
		// The app key is null when the cloudpush.appKey property is not set.
		String appKey = properties.getString("cloudpush.appKey", null);
		try {
			// In GCM mode, the sender id comes from cloudpush.gcmSenderId. Any other type, None
			// included, asks for a token through getDeviceTokenAsnyc.
			if (PushType.GCM.equals(service.getPushType(context))) {
				service.registerGCM(context, properties.getString("cloudpush.gcmSenderId", null), appKey, callback);
			} else {
				service.getDeviceTokenAsnyc(context, appKey, callback);
			}
		} catch (PushServiceException ex) {
			// Errors thrown synchronously go through the same error callback as asynchronous
			// failures, so the script handles both in one place.
			callback.failedReceiveDeviceToken(ex);
		}
	}

	private static void call(KrollFunction function, String name, Object value) {
		// When the script passed no success or error function, that outcome is dropped without
		// notice.
		if (function != null) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put(name, value);
			function.call(data);
		}
	}

	/** Removes the tray notifications of the app. */
	public void clearStatus() {
		((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	/**
	 * Hands an arrived push to the script's callback event, and to the tray and the app as the
	 * settings say.
	 */
	public static void receivePayload(Context context, String payload, boolean background) {
		SharedPreferences preferences = getPreferences(context);
		// The callback event fires only while a module exists. The tray and focus handling below
		// runs either way.
		if (module != null) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("payload", payload);
			module.fireEvent("callback", data);
		}
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// A tray notification is shown when showTrayNotification is on and the push arrived in the
		// background or showTrayNotificationsWhenFocused is on. With the defaults, a background
		// push is shown and a foreground push is not.
		if (preferences.getBoolean(PREF_SHOW_TRAY_NOTIFICATION, true)
				&& (background || preferences.getBoolean(PREF_SHOW_TRAY_NOTIFICATIONS_WHEN_FOCUSED, false))) {
			// The launch intent becomes the click action only while showAppOnTrayClick is on;
			// otherwise the notification opens nothing.
			showTrayNotification(context, payload, preferences.getBoolean(PREF_SHOW_APP_ON_TRAY_CLICK, true) ? launchIntent : null);
		}
		// Focusing the app also needs a launch intent; a package without a launcher activity is
		// not started.
		if (preferences.getBoolean(PREF_FOCUS_APP_ON_PUSH, false) && launchIntent != null) {
			context.startActivity(launchIntent);
		}
	}

	private static void showTrayNotification(Context context, String payload, Intent clickIntent) {
		// The title defaults to the app's label and the text to the raw payload. A JSON payload
		// with an android object overrides them with its title and alert fields.
		String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		String text = payload;
		try {
			JSONObject android = new JSONObject(payload).optJSONObject("android");
			if (android != null) {
				title = android.optString("title", title);
				text = android.optString("alert", text);
			}
		} catch (JSONException ex) {
			// Not JSON: the payload itself is the text
		}
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(true);
		if (clickIntent != null) {
			// Request code 0 with no flags wraps the launch intent for the notification's click.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, clickIntent, 0));
		}
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		synchronized (CloudpushModule.class) {
			// Using the shared tag and a fresh id, each push adds a notification instead of
			// replacing the last one.
			notificationManager.notify(TAG, ++notificationId, builder.build());
		}
	}
}
