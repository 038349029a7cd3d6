package com.solroro.cloud.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solroro.cloud.mqttagent.PushConstants;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * This service component to get device ID from App Cloud push server and start a PushService which maintains an MQTT
 * client connection for receiving notifications.
 */
public class CCPushService {
    /**
     * Registrations expire after 7 days.
     */
    protected static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;

    private static final String LOG_TAG = CCPushService.class.getName();

    private static final String LOG_NAME = "PushClient";

    protected static CCPushService instance;

    protected CCPushService() {
    }

    /**
     * Lazily created without synchronization. Concurrent first calls can each build an instance,
     * and the last assignment is the one kept.
     */
    public static CCPushService getInstance() {
        if (instance == null) {
            instance = new CCPushService();
        }
        return instance;
    }

    /**
     * Return the type of push service GCM or MQTT to be used based on availability of Google Play services.
     * 
     * @param androidContext
     * @return PushType
     */
    public PushType getPushType(Context androidContext) {
        SharedPreferences pref = androidContext.getSharedPreferences(PushService.LOG_TAG, android.content.Context.MODE_PRIVATE);
        String pushTypeStr = pref.getString("pushType", null);
        // A stored "pushType" always wins. Google Play services availability is checked only when
        // nothing is stored. The choice made here is not written back, so it is recomputed on
        // every call until setPushType is used.
        if (pushTypeStr == null) {
            // no value in preferences, determine type to use based on
            // availability of Google Play services
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(androidContext) == ConnectionResult.SUCCESS) {
                pushTypeStr = PushType.GCM.name();
            } else {
                pushTypeStr = PushType.MQTT.name();
            }
        }
        // A stored string that names no constant makes valueOf throw IllegalArgumentException.
        return PushType.valueOf(pushTypeStr);
    }

    /**
     * Set the push service type (GCM or MQTT)
     * 
     * @param androidContext
     * @param pushType
     */
    public void setPushType(Context androidContext, PushType pushType) {
        SharedPreferences.Editor editor = androidContext.getSharedPreferences(PushService.LOG_TAG, android.content.Context.MODE_PRIVATE).edit();
        editor.putString("pushType", pushType.name());
        // commit writes synchronously, so the new type is visible to the next getPushType call.
        editor.commit();
    }

    /**
     * Asynchronously requests the MQTT client device ID and returns it to the specified callback object. This method is
     * generally used only when the push service type is MQTT.
     * 
     * @param androidContext
     *            the android context
     * @param appKey
     *            the ACS application key
     * @param callback
     *            the callback object to be notified when the device ID is available, or if an error occurs
     * @throws PushServiceException
     */
    public void getDeviceTokenAsnyc(final Context androidContext, final String appKey, final DeviceTokenCallback callback) throws PushServiceException {
        if (androidContext == null) {
            throw new NullPointerException("Android Context could not be null!");
        }

        if (callback == null) {
            throw new NullPointerException("DeviceTokenCallback could not be null!");
        }

        // Checked before the thread starts, so a wrong mode surfaces as a thrown exception rather
        // than through the callback.
        if (!PushType.MQTT.equals(getPushType(androidContext))) {
            throw new PushServiceException("ACS Push is not under MQTT mode, please call getRegistrationId instead for GCM mode.");
        }

        // Create a new Thread task
        Runnable getDeviceTokenThread = new Runnable() {
            @Override
            public void run() {
                try {
                    String deviceToken = getDeviceToken(androidContext, appKey);
                    // An empty or null token produces only a warning, and the callback receives
                    // neither method. getDeviceToken returns null when the user disabled the
                    // service during a retry wait.
                    if (deviceToken != null && !"".equals(deviceToken)) {
                        callback.receivedDeviceToken(deviceToken);
                    } else {
                        LogToSDCard.getInstance().warn(LOG_TAG, LOG_NAME, "Device Token is null.");
                    }
                } catch (PushServiceException ex) {
                    callback.failedReceiveDeviceToken(ex);
                }
            }
        };
        // The lookup may sleep up to five times, for as long as 30 minutes each, so it runs off
        // the caller's thread. Callbacks fire on this new thread, not on the caller's.
        Thread thread = new Thread(getDeviceTokenThread);
        thread.start();
    }

    /**
     * Gets the device ID from ACS by connecting to the Push Coordinator.
     * 
     * Called only for MQTT mode services
     * 
     * @param appKey
     *            The application key provided by the developer to offer access to ACS.
     * @return The device token as a string, or null if the user cancels the request.
     * @throws PushServiceException
     */
    private String getDeviceToken(Context androidContext, String appKey) throws PushServiceException {
        if (androidContext == null) {
            throw new NullPointerException("Android Context could not be null!");
        }
        String deviceToken = null;
        SharedPreferences pref = androidContext.getSharedPreferences(PushService.LOG_TAG, android.content.Context.MODE_PRIVATE);
        deviceToken = pref.getString("deviceID", null);

        // The coordinator is contacted only when no token is cached. Once "deviceID" is stored, it
        // is returned as is, even if appKey differs from the stored "appKey".
        if (deviceToken == null) {
            // Check if device ID is not yet stored in SharedPreferences
            // get Device ID from Telephony Manager
            String deviceID = ((TelephonyManager) androidContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (deviceID == null || deviceID.equals("")) {
                // With no telephony ID available, every such device sends the same client_id.
                deviceID = "000000000000000"; // fallback when no device ID is available
            }

            HttpClient httpClient = new DefaultHttpClient();
            // Make request to get device token
            StringBuilder urlBuilder = new StringBuilder();
            // appKey and the package name are concatenated without URL encoding, while the phone
            // status values below are encoded.
            urlBuilder.append(PushConstants.COORDINATOR_URL + PushConstants.DEVICE_TOKEN_URL + "?key=" + appKey + "&package=" + androidContext.getPackageName() + "&client_id=" + deviceID);
            Map<String, String> phoneStatusMap = PushService.getPhoneStatus(androidContext);
            for (String key : phoneStatusMap.keySet()) {
                // Parameter order follows the map's key iteration order. Only the values are
                // encoded, not the keys.
                urlBuilder.append("&" + key + "=" + URLEncoder.encode(phoneStatusMap.get(key)));
            }
            urlBuilder.append("&version=1.2");
            String url = urlBuilder.toString();
            int count = 0;
            // Loops while no token is held and the pre-incremented count stays at or below 5, so
            // at most five requests go out: count takes 1..5. A 200 ends the loop at once, and 400
            // or read errors throw. Only 503 and unrecognized codes reach the next pass.
            while (deviceToken == null && ++count <= 5) {
                // Retry up to 5 times
                String urlplus = url + "&requesttime=" + count;
                HttpGet httpReq = new HttpGet(urlplus);
                Map<String, Object> requestResult = requestForDeviceToken(httpClient, httpReq);
                boolean valid = requestResult.get("valid").equals(true);
                if (valid) {
                    deviceToken = requestResult.get("token").toString();
                } else {
                    // The unboxing cast is sound because requestForDeviceToken always puts an
                    // Integer under "status" for every outcome. The value is -1 when the request
                    // itself failed.
                    int status = (Integer) requestResult.get("status");
                    if (status == 503) {
                        // 503 - Retry after retry_after secs
                        String message = requestResult.get("message").toString();
                        int retry_after = -1;
                        try {
                            // The value is an Integer in every 503 result requestForDeviceToken
                            // builds, because optInt defaults to -1. The catch only guards against
                            // a map filled some other way.
                            retry_after = (Integer) requestResult.get("retry_after");
                        } catch (Exception ex) {
                            // Wrong field format returned
                        }
                        // A missing, zero or negative retry_after falls back to 5 seconds. This
                        // keeps the sleep from being zero and the loop from spinning.
                        if (retry_after <= 0) {
                            retry_after = PushConstants.REQUEST_RETRY_TIME;
                        }
                        // Caps the wait at 1800 seconds (30 minutes). For example, retry_after
                        // 3600 sleeps 1800 s, and retry_after 20 sleeps 20 s.
                        int sleep_secs = (retry_after > PushConstants.MAX_REQUEST_RETRY_TIME ? PushConstants.MAX_REQUEST_RETRY_TIME : retry_after);
                        String warning_message = "Getting device token failed. StatusCode:" + status + ", Message:" + message + ". Will try again in " + sleep_secs
                                + "seconds.";
                        LogToSDCard.getInstance().warn(LOG_TAG, LOG_NAME, warning_message);
                        try {
                            // The sleep blocks the calling thread. getDeviceTokenAsnyc runs this
                            // on its own thread for that reason.
                            Thread.sleep(sleep_secs * 1000);
                        } catch (InterruptedException ex) {
                            throw new PushServiceException("Sleep Exception", ex);
                        }
                        // Check if user cancelled the request
                        if (ifEnabled(androidContext)) {
                            continue;
                        } else {
                            return null;
                        }
                    } else if (status == 400) {
                        // 400 - Do not retry
                        String message = requestResult.get("message").toString();
                        String error_message = "Invalid token request. Message:" + message;
                        LogToSDCard.getInstance().error(LOG_TAG, LOG_NAME, error_message);
                        throw new PushServiceException(error_message);
                    } else if (status == -1) {
                        // Read response error
                        String error_message = "Invalid token request";
                        Exception exception = (Exception) requestResult.get("exception");
                        LogToSDCard.getInstance().error(LOG_TAG, LOG_NAME, error_message, exception);
                        throw new PushServiceException(error_message, exception);
                    } else {
                        // Unrecoginized http return code. Retry again
                        String data = requestResult.get("data").toString();
                        String warning_message = "Getting device token failed. StatusCode:" + status + ", Raw Data:" + data + ". Will try again in "
                                + PushConstants.REQUEST_RETRY_TIME + "seconds.";
                        LogToSDCard.getInstance().warn(LOG_TAG, LOG_NAME, warning_message);
                        try {
                            Thread.sleep(PushConstants.REQUEST_RETRY_TIME * 1000L);
                        } catch (InterruptedException ex) {
                            throw new PushServiceException("Sleep Exception", ex);
                        }
                        // Check if user cancelled the request
                        if (ifEnabled(androidContext)) {
                            continue;
                        } else {
                            return null;
                        }
                    }
                }
            }
            // Reached only when all five attempts returned 503 or unrecognized codes without the
            // service being disabled.
            if (deviceToken == null) {
                String error_message = "Invalid token request. Max retry time reaches.";
                LogToSDCard.getInstance().error(LOG_TAG, LOG_NAME, error_message);
                throw new PushServiceException(error_message);
            }
            // Save the device ID
            SharedPreferences.Editor editor = androidContext.getSharedPreferences(PushService.LOG_TAG, android.content.Context.MODE_PRIVATE).edit();
            editor.putString("deviceID", deviceToken);
            editor.putString("appKey", appKey);
            editor.commit();
        }

        return deviceToken;
    }

    /**
     * Whether or not the Push Service Client is enabled.
     * 
     * @return True if enabled, false if not.
     */
    public boolean ifEnabled(Context androidContext) {
        if (androidContext == null) {
            throw new NullPointerException("Android Context could not be null!");
        }
        PushType pushType = getPushType(androidContext);

        // GCM counts as enabled once any registration ID is stored. Expiry and app version are not
        // considered here.
        if (PushType.GCM.equals(pushType)) {
            // check if we've been successfully registered with GCM
            // service
            SharedPreferences pref = androidContext.getSharedPreferences(PushService.LOG_TAG, android.content.Context.MODE_PRIVATE);
            String registrationId = pref.getString("GCMRegistrationId", "");
            return registrationId.length() != 0;
        } else if (PushType.MQTT.equals(pushType)) {
            // check the MQTT client has started
            SharedPreferences pref = androidContext.getSharedPreferences(PushService.LOG_TAG, android.content.Context.MODE_PRIVATE);
            boolean started = pref.getBoolean("isEnabled", false);
            return started;
        } else {
            // PushType.None cannot come out of getPushType, since valueOf of a stored or chosen
            // name never yields it unless "None" itself was stored.
            throw new NullPointerException("PushType is NONE!");
        }
    }

    /**
     * If the service is enabled, returns the last known device token for this application. Does not query the Cloud
     * Push server for an update.
     * 
     * @return String containing the token, or null if the token is not known.
     */
    public String getDeviceTokenLocally(Context androidContext) {
        if (androidContext == null) {
            throw new NullPointerException("Android Context could not be null!");
        }
        SharedPreferences pref = androidContext.getSharedPreferences(PushService.LOG_TAG, android.content.Context.MODE_PRIVATE);
        PushType pushType = getPushType(androidContext);
        if (PushType.GCM.equals(pushType)) {
            String registrationId = pref.getString("GCMRegistrationId", null);
            return registrationId;
        } else if (PushType.MQTT.equals(pushType)) {
            String token = pref.getString("deviceID", null);
            return token;
        }
        return null;
    }

    /**
     * Checks shared preferences to determine if the current app version is already stored. If the app version has
     * changed, or if the given registration is expired, then a new Registration ID must be obtained from the Google
     * Cloud Messaging service. The callback method is responsible for handling the given Registration ID.
     * 
     * @param androidContext
     * @param senderId
     *            Sender ID for the Google API Project Number associated with this application
     * @param appKey
     * @param callback
     */
    public void registerGCM(Context androidContext, String senderId, String appKey, DeviceTokenCallback callback) {
        if (androidContext == null) {
            throw new NullPointerException("Android Context could not be null!");
        }
        if (callback == null) {
            throw new NullPointerException("DeviceTokenCallback could not be null!");
        }
        // Unlike the MQTT entry point, a wrong mode is reported through the callback instead of
        // being thrown.
        if (!PushType.GCM.equals(getPushType(androidContext))) {
            callback.failedReceiveDeviceToken(new PushServiceException("ACS Push is not under GCM mode, please call getDeviceTokenAsync instead for MQTT mode."));
            return;
        }

        SharedPreferences pref = androidContext.getSharedPreferences(PushService.LOG_TAG, android.content.Context.MODE_PRIVATE);
        String registrationId = pref.getString("GCMRegistrationId", "");
        if (registrationId.length() == 0) {
            Log.d(LOG_TAG, "GCM RegistrationId not found. Need to make request to generate.");
            registerGCMServiceBackground(androidContext, senderId, appKey, callback);
            return;
        }
        // Integer.MIN_VALUE as the default means a missing stored version never matches a real
        // versionCode, which forces re-registration.
        int registeredVersion = pref.getInt("GCMUsedAppVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(androidContext);
        // Either a new app version or a passed expiry time triggers a fresh GCM registration.
        // Otherwise the cached ID is delivered synchronously on the caller's thread.
        if (registeredVersion != currentVersion || isRegistrationExpired(androidContext)) {
            Log.d(LOG_TAG, "App version changed or GCM registration expired. Need to make request to regenerate.");
            registerGCMServiceBackground(androidContext, senderId, appKey, callback);
            return;
        }
        Log.d(LOG_TAG, "Got GCM registrationId from device directly: " + registrationId);
        callback.receivedDeviceToken(registrationId);
    }

    /**
     * Unregister from Cloud Messaging service. This is an on-device operation and is not an API call to the App Cloud
     * push server.
     * 
     * @param androidContext
     * @param senderId
     * @param callback
     * @throws PushServiceException
     */
    public void unregisterGCMService(Context androidContext, String senderId, final DeviceTokenCallback callback) throws PushServiceException, IOException {
        if (androidContext == null) {
            throw new NullPointerException("Android Context could not be null!");
        }
        if (callback == null) {
            throw new NullPointerException("DeviceTokenCallback could not be null!");
        }
        if (!PushType.GCM.equals(getPushType(androidContext))) {
            throw new PushServiceException("ACS Push is not under GCM mode, please call getDeviceTokenAsync instead for MQTT mode.");
        }

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(androidContext);
        gcm.unregister();
        Log.d(LOG_TAG, "GCM unregistered.");
    }

    /**
     * registerGCMServiceBackground - use the com.google.android.gms.gcm.GoogleCloudMessaging to get the registrationId
     * from Google GCM service.
     * 
     * @param androidContext
     * @param senderId
     */
    private void registerGCMServiceBackground(final Context androidContext, final String senderId, final String appKey, final DeviceTokenCallback callback) {
        // asynchronously register with GCM and return to the callback when
        // complete
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(androidContext);

                    // gcm.register does blocking network I/O, which is why it runs in
                    // doInBackground. Callbacks are invoked on the background thread.
                    String regid = gcm.register(senderId);
                    Log.d(LOG_TAG, "Got GCM registrationId: " + regid);

                    // This stores the ID, the app version and a new expiry before the callback
                    // runs, so a later registerGCM sees a fresh registration. It throws
                    // PushServiceException if the push type changed away from GCM meanwhile.
                    CCPushService.this.setRegistrationIdLocally(androidContext, regid);
                    SharedPreferences.Editor editor = androidContext.getSharedPreferences(PushService.LOG_TAG, android.content.Context.MODE_PRIVATE).edit();
                    editor.putString("appKey", appKey);
                    editor.commit();

                    callback.receivedDeviceToken(regid);
                } catch (IOException ex) {
                    callback.failedReceiveDeviceToken(ex);
                } catch (PushServiceException ex) {
                    callback.failedReceiveDeviceToken(ex);
                }
                return null;
            }
        }.execute();
    }

    /**
     * If a previous registration exists, the registration ID will be returned. If there is no previous registration,
     * a PushServiceException is thrown.
     * 
     * @param androidContext
     * @return GCM registration ID
     * @throws PushServiceException
     */
    String getGCMRegistrationIdLocally(Context androidContext) throws PushServiceException {
        if (androidContext == null) {
            throw new NullPointerException("Android Context could not be null!");
        }
        if (!PushType.GCM.equals(getPushType(androidContext))) {
            throw new PushServiceException("ACS Push is not under GCM mode, please call getDeviceTokenAsync instead for MQTT mode.");
        }
        SharedPreferences pref = androidContext.getSharedPreferences(PushService.LOG_TAG, android.content.Context.MODE_PRIVATE);
        String registrationId = pref.getString("GCMRegistrationId", "");
        if (registrationId.length() == 0) {
            throw new PushServiceException("RegistrationId is not correct. Please register or re-register.");
        }
        return registrationId;
    }

    /**
     * setRegistrationIdLocally - Local method to change the registrationId for this app
     * 
     * @param androidContext
     * @param regId
     * @throws PushServiceException
     */
    void setRegistrationIdLocally(Context androidContext, String regId) throws PushServiceException {
        if (androidContext == null) {
            throw new NullPointerException("Android Context could not be null!");
        }
        if (!PushType.GCM.equals(getPushType(androidContext))) {
            throw new PushServiceException("ACS Push is not under GCM mode, please call getDeviceTokenAsync instead for MQTT mode.");
        }
        SharedPreferences.Editor editor = androidContext.getSharedPreferences(PushService.LOG_TAG, android.content.Context.MODE_PRIVATE).edit();
        int appVersion = getAppVersion(androidContext);
        editor.putString("GCMRegistrationId", regId);
        editor.putInt("GCMUsedAppVersion", appVersion);
        // The expiry is 7 days from now. For example, a registration made at time t expires at t +
        // 604,800,000 ms.
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        editor.putLong("GCMOnServerExpirationTimeMs", expirationTime);
        editor.commit();
    }

    /**
     * Starts the MQTT push service using the stored device token. Throws an exception if the push type is not MQTT or
     * no device token is stored.
     */
    public void startService(Context androidContext) throws PushServiceException {
        if (androidContext == null) {
            throw new NullPointerException("Android Context could not be null!");
        }
        if (!PushType.MQTT.equals(getPushType(androidContext))) {
            throw new PushServiceException("ACS Push is not under MQTT mode, and service cannot start.");
        }
        SharedPreferences pref = androidContext.getSharedPreferences(PushService.LOG_TAG, android.content.Context.MODE_PRIVATE);
        String token = pref.getString("deviceID", null);
        // A blank token also counts as absent.
        if (token == null || "".equals(token.trim())) {
            throw new PushServiceException("Unable to start push service: no device token.");
        }
        LogToSDCard.getInstance().debug(LOG_NAME, "Call PushService start.");
        String packageName = androidContext.getPackageName();

        SharedPreferences.Editor editor = androidContext.getSharedPreferences(PushService.LOG_TAG, android.content.Context.MODE_PRIVATE).edit();
        // "appID" is stored before PushService starts.
        editor.putString("appID", packageName);
        editor.commit();
        PushService.actionStart(androidContext);
    }

    /**
     * Stop the MQTT service
     */
    public void stopService(Context androidContext) {
        LogToSDCard.getInstance().debug(LOG_NAME, "Call PushService stop.");
        PushService.actionStop(androidContext);
    }

    /**
     * If the service is connected, start a ping on the notification service to keep the connection alive even during
     * times of network instability.
     */
    public void keepaliveService(Context androidContext) {
        PushService.actionPing(androidContext);
    }

    /**
     * Return the application version code
     * 
     * @param context
     * @return version code
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + ex);
        }
    }

    /**
     * Checks if the stored GCM registration is expired. Registration expires after REGISTRATION_EXPIRY_TIME_MS
     * milliseconds.
     * 
     * @param androidContext
     * @return true if expired, false if not
     */
    private boolean isRegistrationExpired(Context androidContext) {
        SharedPreferences pref = androidContext.getSharedPreferences(PushService.LOG_TAG, android.content.Context.MODE_PRIVATE);
        // A missing expiry defaults to -1, so any current time counts as expired.
        long expirationTime = pref.getLong("GCMOnServerExpirationTimeMs", -1);
        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * Requests the device token from the push coordinator and collects the outcome.
     * 
     * @param httpClient
     * @param httpReq
     * @return Map with "valid", "status" and, depending on the outcome, "token", "message", "retry_after", "data" or
     *         "exception"
     */
    private static Map<String, Object> requestForDeviceToken(HttpClient httpClient, HttpGet httpReq) {
        Map<String, Object> result = new HashMap<String, Object>();

        try {
            HttpResponse response = httpClient.execute(httpReq);
            int statusCode = response.getStatusLine().getStatusCode();
            InputStream is = response.getEntity().getContent();
            String res = PushService.convertStreamToString(is);	// JSON Object
			
            // Non-JSON bodies or missing "device_token" or "message" fields throw JSONException.
            // The catch below turns that into status -1, even for a 200 response.
            if (statusCode == 200) {
                JSONObject json = new JSONObject(res);
                String token = json.getString("device_token");
                result.put("valid", true);
                result.put("status", 200);
                result.put("token", token);
            } else if (statusCode == 400) {
                JSONObject json = new JSONObject(res);
                String message = json.getString("message");
                result.put("valid", false);
                result.put("status", 400);
                result.put("message", message);
            } else if (statusCode == 503) {
                JSONObject json = new JSONObject(res);
                String message = json.getString("message");
                // optInt yields -1 when retry_after is absent or not numeric. The caller then
                // replaces -1 with 5 seconds.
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
}
