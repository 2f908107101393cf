/* Stand-in for Google sign-in and Play Games (com.google.android.gms.auth.api, .games); see auth/api/signin/GoogleSignIn. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        /**
         * The options are ignored, whereas the real builder copies them.
         */
        public Builder(GoogleSignInOptions options) {
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
