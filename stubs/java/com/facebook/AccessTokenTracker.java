/* Stand-in for the Facebook SDK sign-in (com.facebook); see login/LoginManager. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * While tracking, told on the main looper of every change of the current access token.
 */
public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> sTracking = new CopyOnWriteArrayList<>();

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    /**
     * Tracking starts only with this call here, while the SDK's AccessTokenTracker starts tracking
     * as soon as it is constructed.
     */
    public void startTracking() {
        if (!sTracking.contains(this)) {
            sTracking.add(this);
        }
    }

    public void stopTracking() {
        sTracking.remove(this);
    }

    static void notifyTrackers(final AccessToken oldAccessToken, final AccessToken currentAccessToken) {
        for (final AccessTokenTracker tracker : sTracking) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
                }
            });
        }
    }
}
