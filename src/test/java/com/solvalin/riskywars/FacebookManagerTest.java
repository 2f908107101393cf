/*
 * Drives Facebook login through the activity: the SDK's current token and profile are reset before
 * each start, login screens are read back from the activities started for a result, and answers
 * are fed in as activity results. The tests follow what reaches native and when the access token
 * tracker reports state changes.
 */
package com.solvalin.riskywars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest {
    private static final String STATE_CHANGED = "nativeOnFacebookLoginStateChanged()";

    private VAActivity activity;
    private FacebookManager facebook;

    @Before
    public void setUp() {
        // Token and profile are static SDK state, so a token left by an earlier test would make
        // the manager look logged in.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        activity = Game.start();
        facebook = activity.mFacebookManager;
    }

    @After
    public void tearDown() {
        Game.stop();
    }

    /** The login screen that the activity started; fails when none was. */
    private ShadowActivity.IntentForResult loginScreen() {
        final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Both the action and the request code must match the login manager's, so any other
        // started activity fails the check.
        assertEquals(LoginManager.LOGIN_ACTION, started.intent.getAction());
        assertEquals(LoginManager.LOGIN_REQUEST_CODE, started.requestCode);
        return started;
    }

    private void answer(ShadowActivity.IntentForResult screen, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        // Idles so work posted to the main thread has run before the asserts.
        Game.idle();
    }

    /**
     * A negative expiresInMs gives a token that has already expired.
     */
    private static AccessToken token(String userId, String permission, long expiresInMs) {
        return new AccessToken("token", userId, Collections.singleton(permission), new Date(System.currentTimeMillis() + expiresInMs));
    }

    @Test
    public void loginReachesNativeAndTheTrackerFollowsTheState() {
        assertFalse(facebook.facebookIsLoggedIn());

        facebook.facebookLogin();
        final ShadowActivity.IntentForResult screen = loginScreen();
        // A plain login asks only for the read permission public_profile.
        assertEquals(Arrays.asList("public_profile"), screen.intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        answer(screen, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "42")
                .putExtra(LoginManager.EXTRA_TOKEN, "t").putExtra(LoginManager.EXTRA_NAME, "Ann"));

        assertTrue(Game.nativeCalls().contains("nativeOnFacebookLoginSuccess(42, Ann)"));
        // The new token counts as one state change.
        assertEquals(1, Game.count(STATE_CHANGED));
        assertTrue(facebook.facebookIsLoggedIn());

        // Logging in again while logged in reports success again, now twice in total.
        facebook.facebookLogin();
        Game.idle();
        assertEquals(2, Game.count("nativeOnFacebookLoginSuccess(42, Ann)"));

        facebook.facebookLogout();
        Game.idle();
        // Logout is the second state change.
        assertEquals(2, Game.count(STATE_CHANGED));
        assertFalse(facebook.facebookIsLoggedIn());
    }

    @Test
    public void loginScreenResultsCancelErrorAndSuccessWithoutProfile() {
        facebook.facebookLogin();
        answer(loginScreen(), Activity.RESULT_CANCELED, null);
        assertEquals(1, Game.count("nativeOnFacebookLoginCancel()"));

        // An expired token does not count as logged in.
        AccessToken.setCurrentAccessToken(token("7", "public_profile", -1000));
        assertFalse(facebook.facebookIsLoggedIn());
        facebook.facebookLogin();
        answer(loginScreen(), Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "network down"));
        assertTrue(Game.nativeCalls().contains("nativeOnFacebookLoginError(network down)"));
        // An error from the login screen reaches native, and the current token is null afterwards.
        assertNull(AccessToken.getCurrentAccessToken());

        facebook.facebookLogin();
        answer(loginScreen(), Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "7"));
        // Without a profile name the name argument is empty.
        assertTrue(Game.nativeCalls().contains("nativeOnFacebookLoginSuccess(7, )"));
    }

    @Test
    public void alreadyLoggedInWithoutProfileUsesTheTokensUserId() {
        AccessToken.setCurrentAccessToken(token("99", "public_profile", 60_000));

        facebook.facebookLogin();
        Game.idle();

        // A valid token without a profile reports its own user ID and starts no login screen.
        assertTrue(Game.nativeCalls().contains("nativeOnFacebookLoginSuccess(99, )"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void trackerStopsOnPauseAndStartsOnResume() {
        // While paused the tracker is stopped, so this token change is never reported; after
        // resume only the later change counts.
        Game.controller.pause();
        AccessToken.setCurrentAccessToken(token("1", "public_profile", 60_000));
        Game.idle();
        assertEquals(0, Game.count(STATE_CHANGED));

        Game.controller.resume();
        AccessToken.setCurrentAccessToken(null);
        Game.idle();
        assertEquals(1, Game.count(STATE_CHANGED));
    }

    @Test
    public void requestPermissionLogsInOnlyForAMissingPermission() {
        AccessToken.setCurrentAccessToken(token("1", "public_profile", 60_000));
        // A permission the valid token already holds starts nothing; a missing publish permission
        // opens the login screen with the publish flag.
        facebook.mLogin.requestPermission(FacebookLoginPermission.PUBLIC_PROFILE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        facebook.mLogin.requestPermission(FacebookLoginPermission.PUBLISH_ACTIONS);
        Intent screen = loginScreen().intent;
        assertEquals(Arrays.asList("publish_actions"), screen.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        assertTrue(screen.getBooleanExtra(LoginManager.EXTRA_PUBLISH, false));

        // Once the token has expired, even a held read permission needs a new login, this time
        // without the publish flag.
        AccessToken.setCurrentAccessToken(token("1", "public_profile", -1000));
        facebook.mLogin.requestPermission(FacebookLoginPermission.PUBLIC_PROFILE);
        screen = loginScreen().intent;
        assertEquals(Arrays.asList("public_profile"), screen.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        // Defaulting to true makes the check prove the extra is really false.
        assertFalse(screen.getBooleanExtra(LoginManager.EXTRA_PUBLISH, true));
    }

    @Test
    public void permissionLoginOnAKeptSessionAppliesItselfAndKeepsEarlierPermissions() {
        AccessToken.setCurrentAccessToken(token("5", "public_profile", 60_000));
        facebook.facebookLogin();
        facebook.mLogin.requestPermission(FacebookLoginPermission.PUBLISH_ACTIONS);
        answer(loginScreen(), Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "5")
                .putExtra(LoginManager.EXTRA_TOKEN, "t2"));

        // The publish login keeps public_profile from the earlier session alongside the new
        // permission.
        assertTrue(FacebookLogin.isPermissionGranted(FacebookLoginPermission.PUBLISH_ACTIONS));
        assertTrue(FacebookLogin.isPermissionGranted(FacebookLoginPermission.PUBLIC_PROFILE));
        // One change from setting the token while the tracker runs and one from the login result.
        assertEquals(2, Game.count(STATE_CHANGED));
    }
}
