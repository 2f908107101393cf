/* Stand-in for Google sign-in and Play Games (com.google.android.gms.auth.api, .games); see auth/api/signin/GoogleSignIn. */
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {
    private int mGravityForPopups;
    private View mViewForPopups;

    GamesClient() {
    }

    /**
     * The value is only stored, and no popup is ever shown.
     */
    public void setGravityForPopups(int gravity) {
        mGravityForPopups = gravity;
    }

    public void setViewForPopups(View view) {
        mViewForPopups = view;
    }
}
