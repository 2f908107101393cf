/* Stand-in for Firebase (com.google.firebase), a Google service; see analytics/FirebaseAnalytics. */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    /**
     * The message only goes to logcat; nothing is kept or sent with a crash report, as Crashlytics
     * would do.
     */
    public void log(String message) {
        Log.i(TAG, "log(" + message + ")");
    }

    public void recordException(Throwable throwable) {
        Log.i(TAG, "recordException(" + throwable + ")");
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "setCustomKey(" + key + ", " + value + ")");
    }

    public void setCustomKey(String key, int value) {
        Log.i(TAG, "setCustomKey(" + key + ", " + value + ")");
    }

    public void setUserId(String identifier) {
        Log.i(TAG, "setUserId(" + identifier + ")");
    }
}
