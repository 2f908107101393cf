/* Stand-in for Google sign-in and Play Games (com.google.android.gms.auth.api, .games); see auth/api/signin/GoogleSignIn. */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {
    /** Popup settings are kept for the whole run, as Play Games keeps them. */
    private static final GamesClient sGamesClient = new GamesClient();

    private Games() {
    }

    /**
     * The activity and account are ignored, and one client serves every caller.
     */
    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return sGamesClient;
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(account);
    }
}
