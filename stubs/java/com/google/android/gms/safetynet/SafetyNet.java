/*
 * Stand-in for SafetyNet attestation (com.google.android.gms.safetynet), a Google service that
 * can't be had here. An empty API key fails with DEVELOPER_ERROR; otherwise the answer is an
 * unsigned JWS ("alg":"none") whose payload carries the nonce (base64), the package name and the
 * time.
 */
package com.google.android.gms.safetynet;

import android.app.Activity;

public final class SafetyNet {
    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient(activity.getPackageName());
    }
}
