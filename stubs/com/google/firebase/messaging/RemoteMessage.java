/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a message read from a Bundle of its fields
 * (messageId, messageType, from, to, collapseKey, senderId, sentTime, ttl, priority,
 * originalPriority, a "data" Bundle of strings and a "notification" Bundle with title, body,
 * clickAction, channelId and eventTime).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getMessageId() {
        return bundle.getString("messageId");
    }

    public String getMessageType() {
        return bundle.getString("messageType");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new LinkedHashMap<>();
        Bundle fields = bundle.getBundle("data");
        if (fields != null) {
            for (String key : fields.keySet()) {
                data.put(key, fields.getString(key));
            }
        }
        return data;
    }

    /** Null when the message carries no notification part. */
    public Notification getNotification() {
        Bundle notification = bundle.getBundle("notification");
        return notification == null ? null : new Notification(notification);
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getCollapseKey() {
        return bundle.getString("collapseKey");
    }

    public int getOriginalPriority() {
        return bundle.getInt("originalPriority");
    }

    public int getPriority() {
        return bundle.getInt("priority");
    }

    public String getSenderId() {
        return bundle.getString("senderId");
    }

    public long getSentTime() {
        return bundle.getLong("sentTime");
    }

    public String getTo() {
        return bundle.getString("to");
    }

    public int getTtl() {
        return bundle.getInt("ttl");
    }

    public static class Notification {
        private final Bundle bundle;

        Notification(Bundle bundle) {
            this.bundle = bundle;
        }

        public String getTitle() {
            return bundle.getString("title");
        }

        public String getBody() {
            return bundle.getString("body");
        }

        public String getClickAction() {
            return bundle.getString("clickAction");
        }

        public String getChannelId() {
            return bundle.getString("channelId");
        }

        public Long getEventTime() {
            return bundle.containsKey("eventTime") ? bundle.getLong("eventTime") : null;
        }
    }
}
