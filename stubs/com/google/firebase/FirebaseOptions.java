// Stand-in for Firebase's FirebaseOptions: the app ID and API key are required.
package com.google.firebase;

import android.text.TextUtils;

public final class FirebaseOptions {
    /**
     * Firebase's class has no public fields; it gives these through getters such as
     * getApplicationId.
     */
    public final String applicationId;
    public final String apiKey;
    public final String databaseUrl;
    public final String storageBucket;
    public final String gcmSenderId;
    public final String projectId;

    private FirebaseOptions(Builder b) {
        applicationId = b.applicationId;
        apiKey = b.apiKey;
        databaseUrl = b.databaseUrl;
        storageBucket = b.storageBucket;
        gcmSenderId = b.gcmSenderId;
        projectId = b.projectId;
    }

    public static final class Builder {
        private String applicationId, apiKey, databaseUrl, storageBucket, gcmSenderId, projectId;

        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setApiKey(String value) { apiKey = value; return this; }
        public Builder setDatabaseUrl(String value) { databaseUrl = value; return this; }
        public Builder setStorageBucket(String value) { storageBucket = value; return this; }
        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }
        public Builder setProjectId(String value) { projectId = value; return this; }

        public FirebaseOptions build() {
            if (TextUtils.isEmpty(applicationId) || TextUtils.isEmpty(apiKey)) {
                throw new IllegalArgumentException("ApplicationId and ApiKey must be set.");
            }
            return new FirebaseOptions(this);
        }
    }
}
