// Stand-in for Braze's (Appboy's) AppboyConfig: the settings a builder collected.
package com.appboy.configuration;

public class AppboyConfig {
    public final String apiKey;
    public final String customEndpoint;
    public final boolean firebaseMessagingRegistration;
    public final String firebaseSenderId;
    public final boolean handlePushDeepLinks;

    private AppboyConfig(Builder b) {
        apiKey = b.apiKey;
        customEndpoint = b.customEndpoint;
        firebaseMessagingRegistration = b.firebaseMessagingRegistration;
        firebaseSenderId = b.firebaseSenderId;
        handlePushDeepLinks = b.handlePushDeepLinks;
    }

    @Override
    public String toString() {
        return "AppboyConfig{apiKey=" + apiKey + ", endpoint=" + customEndpoint + ", fcm=" + firebaseMessagingRegistration
                + ", senderId=" + firebaseSenderId + ", pushDeepLinks=" + handlePushDeepLinks + "}";
    }

    public static class Builder {
        private String apiKey;
        private String customEndpoint;
        private boolean firebaseMessagingRegistration;
        private String firebaseSenderId;
        private boolean handlePushDeepLinks;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setCustomEndpoint(String endpoint) {
            this.customEndpoint = endpoint;
            return this;
        }

        public Builder setIsFirebaseCloudMessagingRegistrationEnabled(boolean enabled) {
            this.firebaseMessagingRegistration = enabled;
            return this;
        }

        public Builder setFirebaseCloudMessagingSenderIdKey(String senderId) {
            this.firebaseSenderId = senderId;
            return this;
        }

        public Builder setHandlePushDeepLinksAutomatically(boolean handle) {
            this.handlePushDeepLinks = handle;
            return this;
        }

        public AppboyConfig build() {
            return new AppboyConfig(this);
        }
    }
}
