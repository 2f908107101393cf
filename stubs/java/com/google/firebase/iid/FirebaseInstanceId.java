/* Stand-in for Firebase (com.google.firebase), a Google service; see analytics/FirebaseAnalytics. */
package com.google.firebase.iid;

import java.util.UUID;

/**
 * A random id, kept for the run.
 */
public final class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    /**
     * The id is not stored, so each run gets a new one, unlike the real persisted id.
     */
    private final String mId = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public String getId() {
        return mId;
    }
}
