/* Stand-in for Google sign-in and Play Games (com.google.android.gms.auth.api, .games); see auth/api/signin/GoogleSignIn. */
package com.google.android.gms.games;

public interface Player {
    String getPlayerId();

    String getDisplayName();
}
