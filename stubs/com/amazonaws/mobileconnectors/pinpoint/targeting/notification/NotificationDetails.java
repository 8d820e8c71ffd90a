// Stand-in for AWS Pinpoint's NotificationDetails: a received push (sender, data, open action,
// channel) made by its builder.
package com.amazonaws.mobileconnectors.pinpoint.targeting.notification;

import java.util.HashMap;
import java.util.Map;

public class NotificationDetails {
    final String from;
    final Map<String, String> data;
    final String intentAction;
    final String channelId;

    private NotificationDetails(Builder builder) {
        from = builder.from;
        data = builder.data;
        intentAction = builder.intentAction;
        channelId = builder.channelId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String from;
        private Map<String, String> data = new HashMap<>();
        private String intentAction;
        private String channelId;

        public Builder from(String from) {
            this.from = from;
            return this;
        }

        public Builder mapData(Map<String, String> data) {
            this.data = new HashMap<>(data);
            return this;
        }

        public Builder intentAction(String intentAction) {
            this.intentAction = intentAction;
            return this;
        }

        public Builder notificationChannelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public NotificationDetails build() {
            return new NotificationDetails(this);
        }
    }
}
