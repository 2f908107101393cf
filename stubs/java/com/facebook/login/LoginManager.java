/*
 * Stand-in for the Facebook SDK sign-in (com.facebook, com.facebook.login), a sign-in service that
 * can't be had here. A login starts the login screen for result (request code LOGIN_REQUEST_CODE,
 * action LOGIN_ACTION) asking the given permissions, read or publish (EXTRA_PUBLISH). Its result intent, as the screen would give
 * it back, carries EXTRA_USER_ID, EXTRA_TOKEN and EXTRA_NAME on success, EXTRA_ERROR on an error;
 * anything else is a cancel. Success sets the current token with the asked permissions, plus those
 * that the current token of the same user had (and the profile when a name came back); logOut
 * clears both. With no FacebookCallback registered, the login still applies its own result.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final String LOGIN_ACTION = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    public static final String EXTRA_PUBLISH = "com.facebook.login.PUBLISH";
    public static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";
    public static final String EXTRA_TOKEN = "com.facebook.login.TOKEN";
    public static final String EXTRA_NAME = "com.facebook.login.NAME";
    public static final String EXTRA_ERROR = "com.facebook.login.ERROR";
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager sInstance;
    private ArrayList<String> mAskedPermissions = new ArrayList<>();

    public static LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public LoginManager() {
        CallbackManagerImpl.registerStaticCallback(LOGIN_REQUEST_CODE, resultHandler(null));
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, resultHandler(callback));
    }

    private CallbackManagerImpl.Callback resultHandler(final FacebookCallback<LoginResult> callback) {
        return new CallbackManagerImpl.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                onLoginResult(resultCode, data, callback);
            }
        };
    }

    /**
     * Neither login checks its permissions here, while the SDK throws FacebookException when a
     * read login is given a publish permission or a publish login a read one.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, false);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, true);
    }

    private void logIn(Activity activity, Collection<String> permissions, boolean publish) {
        mAskedPermissions = new ArrayList<>(permissions);
        final Intent intent = new Intent(LOGIN_ACTION);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, mAskedPermissions);
        intent.putExtra(EXTRA_PUBLISH, publish);
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /** callback may be null: the result is applied all the same. */
    private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (data != null && data.hasExtra(EXTRA_ERROR)) {
            if (callback != null) {
                callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
            }
        } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_USER_ID)) {
            final String userId = data.getStringExtra(EXTRA_USER_ID);
            final HashSet<String> permissions = new HashSet<>(mAskedPermissions);
            final AccessToken current = AccessToken.getCurrentAccessToken();
            if (current != null && userId.equals(current.getUserId())) {
                permissions.addAll(current.getPermissions());
            }
            final AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN), userId, permissions,
                    new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
            AccessToken.setCurrentAccessToken(token);
            if (data.hasExtra(EXTRA_NAME)) {
                Profile.setCurrentProfile(new Profile(userId, data.getStringExtra(EXTRA_NAME)));
            }
            if (callback != null) {
                callback.onSuccess(new LoginResult(token));
            }
        } else if (callback != null) {
            callback.onCancel();
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
