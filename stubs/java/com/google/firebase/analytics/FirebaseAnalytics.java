/*
 * Stand-in for Firebase (com.google.firebase: analytics, crashlytics, dynamic links, instance id),
 * Google services that can't be had here. Analytics and Crashlytics log what they get through
 * android.util.Log under the tags "FirebaseAnalytics" and "FirebaseCrashlytics". See
 * dynamiclinks/FirebaseDynamicLinks and iid/FirebaseInstanceId for the others.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics sInstance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return sInstance;
    }

    /**
     * Logs each parameter as name=value:type, in name order.
     */
    public void logEvent(String name, Bundle params) {
        // Nothing is checked here, whereas real Analytics drops events with bad names or too many
        // parameters.
        final StringBuilder text = new StringBuilder("logEvent(").append(name);
        if (params != null) {
            for (String key : new TreeSet<>(params.keySet())) {
                final Object value = params.get(key);
                text.append(", ").append(key).append('=').append(value).append(':').append(value.getClass().getSimpleName());
            }
        }
        Log.i(TAG, text.append(')').toString());
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "setUserProperty(" + name + ", " + value + ")");
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId(" + id + ")");
    }

    /**
     * The activity and class override are ignored and not logged, whereas real Analytics uses
     * them.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.i(TAG, "setCurrentScreen(" + screenName + ")");
    }
}
