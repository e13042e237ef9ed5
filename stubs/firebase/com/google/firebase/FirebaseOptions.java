/* Stand-in for Firebase's FirebaseOptions (firebase-common): the four values this app sets. */
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId;
    private final String projectId;
    private final String gcmSenderId;

    /**
     * The API key is checked in build() but not kept, so there is no getApiKey(), unlike
     * Firebase's FirebaseOptions, which returns it.
     */
    private FirebaseOptions(Builder builder) {
        applicationId = builder.applicationId;
        projectId = builder.projectId;
        gcmSenderId = builder.gcmSenderId;
    }

    public String getApplicationId() { return applicationId; }

    public String getProjectId() { return projectId; }

    public String getGcmSenderId() { return gcmSenderId; }

    public static final class Builder {
        private String applicationId;
        private String apiKey;
        private String projectId;
        private String gcmSenderId;

        public Builder setApplicationId(String value) { applicationId = value; return this; }

        public Builder setApiKey(String value) { apiKey = value; return this; }

        public Builder setProjectId(String value) { projectId = value; return this; }

        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }

        /** The application id and API key are required, as in the real builder. */
        public FirebaseOptions build() {
            if (applicationId == null || applicationId.isEmpty()) throw new IllegalArgumentException("ApplicationId must be set.");
            if (apiKey == null || apiKey.isEmpty()) throw new IllegalArgumentException("ApiKey must be set.");
            return new FirebaseOptions(this);
        }
    }
}
