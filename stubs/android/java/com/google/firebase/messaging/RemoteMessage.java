// Stand-in for an FCM message: data and notification read from the delivered intent's extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle mExtras;

    public RemoteMessage(Bundle bundle) {
        mExtras = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mExtras.keySet()) {
            Object value = mExtras.get(key);
            // Keys of the transport and of the notification payload are not data.
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !Arrays.asList("from", "message_type", "collapse_key").contains(key)) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        String body = mExtras.getString("gcm.notification.body");
        return body != null ? new Notification(body) : null;
    }

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
