// Stand-in for Google Cloud Messaging (not served by Maven Central): registration happens on the
// device alone. The registration id is made from the package and the sender id; unregister()
// forgets it.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    private final String packageName;
    private String registrationId;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        registrationId = UUID.nameUUIDFromBytes((packageName + ":" + String.join(",", senderIds)).getBytes()).toString();
        return registrationId;
    }

    public synchronized void unregister() throws IOException {
        // Only clears the local field; the real unregister() also tells the server.
        registrationId = null;
    }
}
