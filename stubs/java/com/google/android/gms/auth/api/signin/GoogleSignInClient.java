/* Stand-in for Google sign-in and Play Games (com.google.android.gms.auth.api, .games); see auth/api/signin/GoogleSignIn. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    /**
     * Reads results through the application of the last client made, as Play services does
     * outside any one activity.
     */
    public static final GoogleSignInApi API = new GoogleSignInApi() {
        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return GoogleSignIn.getSignInResultFromIntent(sApplication, data);
        }
    };

    private static Context sApplication;

    private final Activity mActivity;

    GoogleSignInClient(Activity activity) {
        mActivity = activity;
        sApplication = activity.getApplicationContext();
    }

    /**
     * The task is already complete, taken from the stored account, whereas the real call may ask
     * Play services and finish later.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(account);
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.SIGN_IN_ACTION);
    }
}
