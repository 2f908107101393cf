/*
 * Connects Facebook login to the native side. The constructor creates one CallbackManager, builds
 * and starts a FacebookLogin that tracks token changes, and registers with the activity for
 * activity results. facebookLogin either reports the current token's user at once or registers a
 * login callback and starts a read-permission login. The SDK delivers that result later through
 * onActivityResult, which passes it to the CallbackManager so the callback reports success, cancel
 * or error. facebookLogout clears the session only when a token exists.
 */
package com.solvalin.riskywars;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class FacebookManager implements CallbackActivityResult
{

    VAActivity mActivity;
    CallbackManager callbackManager;
    FacebookLogin mLogin;

    public FacebookManager(VAActivity activity)
    {
        this.mActivity = activity;
        // A single CallbackManager is shared by the login callback and onActivityResult, so both
        // must use this same instance.
        callbackManager =  CallbackManager.Factory.create();
        mLogin = new FacebookLogin(activity);
        mLogin.init();
        // Without this registration, activity results never reach callbackManager and the login
        // callback would never fire.
        mActivity.registerActivityResultCallback(this);
    }

    //region - PUBLIC METHODS - Facebook Login
    /**
     * Checks whether Facebook is logged in or not
     * @return True if user is logged in
     */
    public boolean facebookIsLoggedIn() {
        return FacebookLogin.isAccessTokenValid();
    }


    public void facebookLogin() {
        // A null or expired token takes the login path; only a valid, unexpired token goes
        // straight to success.
        if (!FacebookLogin.isAccessTokenValid()) {


            // Register the callback using singleton instance and specify that you are interested in
            // login event to cover repeated login attempts
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    FirebaseCrashlyticsManager.logInfo("VAActivity.facebookLogin() : Facebook Login succeed");
                    // An empty name is sent when no profile has been loaded yet.
                    String userName = "";

                    if(Profile.getCurrentProfile() != null) {
                        userName = Profile.getCurrentProfile().getName();
                    }
                    // The third argument is always empty, here and in the already-logged-in
                    // branch.
                    NativeManager.postNativeOnFacebookLoginSuccess(loginResult.getAccessToken().getUserId(), userName, "");

                }

                @Override
                public void onCancel() {

                    FirebaseCrashlyticsManager.logInfo("VAActivity.facebookLogin() : Facebook Login cancelled");
                    NativeManager.postNativeOnFacebookLoginCancel();

                }

                @Override
                public void onError(FacebookException exception) {
                    FirebaseCrashlyticsManager.logException("VAActivity.facebookLogin() : Login failed", exception, true);

                    // Logging out here leaves no token, so the next facebookLogin call takes the
                    // full login path again.
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }
                    NativeManager.postNativeOnFacebookLoginError(exception.getLocalizedMessage());


                }
            });

            // Only public_profile is requested; the outcome arrives asynchronously via
            // onActivityResult.
            LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile"));


            FirebaseCrashlyticsManager.logInfo("VAActivity.facebookLogin() : Facebook Login finished. Waiting for Async method return");
        } else {

            FirebaseCrashlyticsManager.logInfo("VAActivity.facebookLogin() : Facebook Already logged in");
            String userName = "";
            Profile profile = Profile.getCurrentProfile();

            if(profile != null) {
                userName = profile.getName();
            }

            // The profile may not be loaded yet, so fall back to the token's user id
            String userId = profile != null ? profile.getId() : AccessToken.getCurrentAccessToken().getUserId();
            NativeManager.postNativeOnFacebookLoginSuccess(userId,userName, "");
        }
    }


    public void facebookLogout () {
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
    }
    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is forwarded; the SDK acts only on its own request codes.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
