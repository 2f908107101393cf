/* Stand-in for Google sign-in and Play Games (com.google.android.gms.auth.api, .games); see auth/api/signin/GoogleSignIn. */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = GoogleSignInClient.API;

    private Auth() {
    }
}
