package com.solvalin.riskywars;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Handles Facebook login
 */
public class FacebookLogin implements CallbackPauseResume {
	//region - PUBLIC METHODS - ACCESS TOKEN
	/**
	 * Check access token validity
	 * @return True if valid, false if null or expired
	 */
	public static boolean isAccessTokenValid() {
		// Reads the SDK's current token at the time of each call; nothing is cached here.
		return testAccessTokenValid(AccessToken.getCurrentAccessToken());
	}

	/**
	 * Check if permission is granted
	 * @param permission Permission to check
	 * @return True if granted
	 */
	public static boolean isPermissionGranted(FacebookLoginPermission permission) {
		return testTokenHasPermission(AccessToken.getCurrentAccessToken(), permission);
	}

	/**
	 * Basic access token validity checker
	 * @param token Token to be tested
	 * @return True if valid, false if null or expired
	 */
	public static boolean testAccessTokenValid(AccessToken token) {
		return token != null && !token.isExpired();
	}

	/**
	 * Checks if the access token contains the permission specified.
	 * If generalAccessToken is null, false is returned
	 * @param generalAccessToken Access token to be checked
	 * @param permission Permission to be checked
	 * @return True if token exists and has specified permission
	 */
	public static boolean testTokenHasPermission(AccessToken generalAccessToken, FacebookLoginPermission permission) {
		// An expired token returns false even if it lists the permission; permission.toString()
		// must equal the SDK's permission name.
		return testAccessTokenValid(generalAccessToken) && generalAccessToken.getPermissions().contains(permission.toString());
	}
	//endregion

	//region - INSTANCE
	/**
	 * Activity
	 */
	private VAActivity mActivity;
	/**
	 * Access token tracker so we can check for login changes
	 */
	private AccessTokenTracker tokenTracker;

	/**
	 * Creates the instance of FacebookLogin
	 * @param activity VAActivity used for the login requests
	 */
	public FacebookLogin(VAActivity activity) {
		// The tracker is created only in init(), so onPause and onResume do nothing until then.
		mActivity = activity;
		// Make sure we listen for pause/resume events
		mActivity.registerPauseResumeCallback(this);
	}

	/**
	 * Finalize the FacebookLogin
	 */
	public void init() {
		// Track access token changes
		tokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(
					AccessToken oldAccessToken,
					AccessToken currentAccessToken) {
				// Notify the activity that the login state changed
				VAActivity.mSingleton.onLoginStateChanged();
			}
		};
		// Starts tracking now instead of waiting for the next resume.
		onResume();
	}

	@Override
	public void onPause() {
		// Stop tracking the token
		if(tokenTracker != null) {
			tokenTracker.stopTracking();
		}
	}

	@Override
	public void onResume() {
		// Start tracking the token
		if(tokenTracker != null) {
			tokenTracker.startTracking();
		}
	}

	/**
	 * Request permission of type
	 * @param permission Permission to request
	 */
	public void requestPermission(FacebookLoginPermission permission) {
		// Already granted means no login screen is shown.
		if(!isPermissionGranted(permission)) {
			Collection<String> permissionList = new ArrayList<>(1);
			permissionList.add(permission.toString());

			// Read and publish permissions need separate SDK login calls.
			if(permission.isRead()) {
				LoginManager.getInstance().logInWithReadPermissions(mActivity, permissionList);
			}
			else {
				LoginManager.getInstance().logInWithPublishPermissions(mActivity, permissionList);
			}
		}
	}
	//endregion
}
