/*
 * Stand-in for Google sign-in and Play Games (com.google.android.gms.auth.api, .games), which need
 * the Play services app. The last signed-in account is kept in the app's own storage. Silent
 * sign-in succeeds with it or fails with SIGN_IN_REQUIRED. The sign-in screen is started with
 * SIGN_IN_ACTION; its result intent, as the screen would give it back, carries EXTRA_STATUS_CODE
 * (SUCCESS when absent) and, on success, EXTRA_ACCOUNT_ID and EXTRA_DISPLAY_NAME.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public final class GoogleSignIn {
    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_STATUS_CODE = "com.google.android.gms.auth.STATUS_CODE";
    public static final String EXTRA_ACCOUNT_ID = "com.google.android.gms.auth.ACCOUNT_ID";
    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.DISPLAY_NAME";

    private static final String STORE = "GoogleSignInStandIn";
    private static final String ID = "id";
    private static final String NAME = "name";

    private GoogleSignIn() {
    }

    /**
     * The options are ignored here, whereas the real client is set up by them, for example for
     * games sign-in.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        final SharedPreferences store = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
        if (!store.contains(ID)) {
            return null;
        }
        return new GoogleSignInAccount(store.getString(ID, null), store.getString(NAME, null));
    }

    /**
     * Reads the sign-in screen's result; a successful one becomes the last signed-in account.
     */
    static GoogleSignInResult getSignInResultFromIntent(Context context, Intent data) {
        if (data == null) {
            return null;
        }
        final int statusCode = data.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.SUCCESS);
        if (statusCode != CommonStatusCodes.SUCCESS) {
            return new GoogleSignInResult(null, new Status(statusCode, data.getStringExtra(Intent.EXTRA_TEXT)));
        }
        final GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(EXTRA_ACCOUNT_ID),
                data.getStringExtra(EXTRA_DISPLAY_NAME));
        context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
                .putString(ID, account.getId()).putString(NAME, account.getDisplayName()).commit();
        return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
    }
}
