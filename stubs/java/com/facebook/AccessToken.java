/* Stand-in for the Facebook SDK sign-in (com.facebook); see login/LoginManager. */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken sCurrentAccessToken;

    private final String mToken;
    private final String mUserId;
    private final Set<String> mPermissions;
    private final Date mExpires;

    public AccessToken(String token, String userId, Collection<String> permissions, Date expires) {
        mToken = token;
        mUserId = userId;
        mPermissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        mExpires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    /**
     * Every tracking AccessTokenTracker is told of the change.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        // The token lives only in this static field for the process; the Facebook SDK also saves
        // the current token in its cache and sends a broadcast of the change.
        final AccessToken oldAccessToken = sCurrentAccessToken;
        sCurrentAccessToken = accessToken;
        AccessTokenTracker.notifyTrackers(oldAccessToken, accessToken);
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    public boolean isExpired() {
        return !new Date().before(mExpires);
    }
}
