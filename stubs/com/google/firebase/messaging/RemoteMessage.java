/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (push delivery: not rebuilt), read from
 * the extras a message arrives with: SENDER names its sender, NOTIFICATION_TITLE and
 * NOTIFICATION_BODY its own notification, and every other string extra is a data entry.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static final String SENDER = "from";
    public static final String NOTIFICATION_TITLE = "notification.title";
    public static final String NOTIFICATION_BODY = "notification.body";

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals(SENDER)
                    && !key.equals(NOTIFICATION_TITLE) && !key.equals(NOTIFICATION_BODY)) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public String getFrom() {
        return extras.getString(SENDER);
    }

    public Notification getNotification() {
        if (extras.getString(NOTIFICATION_TITLE) == null && extras.getString(NOTIFICATION_BODY) == null) {
            return null;
        }
        return new Notification(extras.getString(NOTIFICATION_TITLE), extras.getString(NOTIFICATION_BODY));
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getBody() {
            return body;
        }

        public String getTitle() {
            return title;
        }
    }
}
