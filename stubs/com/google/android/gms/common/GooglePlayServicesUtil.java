// Stand-in for Google Play services (not served by Maven Central): Play services are never
// available here, so the push type falls back to MQTT unless one is stored.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
