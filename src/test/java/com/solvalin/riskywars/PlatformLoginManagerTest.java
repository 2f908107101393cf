/*
 * Runs PlatformLoginManager's Google sign-in flow: login(boolean) may open the sign-in screen for
 * result, and the test plays back the answer through receiveResult. Outcomes are read as
 * nativeOnLogin* calls, and the counts include those from startup. Start alone already gives two
 * nativeOnLoginCancel calls, as asserted at 610.
 */
package com.solvalin.riskywars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PlatformLoginManagerTest {
    private static final String SUCCESS = "nativeOnLoginSuccess(p1, Pat, 0)";
    private static final String CANCEL = "nativeOnLoginCancel()";

    private VAActivity activity;
    private PlatformLoginManager login;

    @Before
    public void setUp() {
        activity = Game.start();
        login = activity.mPlatformLoginManager;
    }

    @After
    public void tearDown() {
        Game.stop();
    }

    /** Calls login and returns the sign-in screen it opened, or null. */
    private ShadowActivity.IntentForResult login(boolean userInitiated) {
        login.login(userInitiated);
        // Idling runs any posted work that opens the screen.
        Game.idle();
        final ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        if (screen != null) {
            // Any screen opened has to be the sign-in action with request code 9001.
            assertEquals(GoogleSignIn.SIGN_IN_ACTION, screen.intent.getAction());
            assertEquals(9001, screen.requestCode);
        }
        return screen;
    }

    private void answer(ShadowActivity.IntentForResult screen, Intent data) {
        // Always RESULT_OK. Success or failure is carried only by the extras, and null data is
        // also played back.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, data);
        Game.idle();
    }

    private static Intent failure(int statusCode) {
        return new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, statusCode);
    }

    @Test
    public void signInLoadsThePlayerAndLaterResumesSignInSilently() {
        assertEquals(2, Game.count(CANCEL));

        answer(login(false), new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "p1").putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Pat"));
        assertEquals(1, Game.count(SUCCESS));
        assertEquals("p1", login.getId());

        // Once signed in, a login silently reports success again without opening a screen.
        assertNull(login(false));
        assertEquals(2, Game.count(SUCCESS));

        // Resuming signs in silently once more, giving the third success.
        Game.controller.pause().resume();
        Game.idle();
        assertEquals(3, Game.count(SUCCESS));
    }

    @Test
    public void aCancelIsStoredAndOnlyAUserInitiatedLoginReopensTheScreen() {
        answer(login(false), failure(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        // A cancelled answer reports a cancel and stores SignInCancelled in the UserInfo
        // preferences.
        assertEquals(3, Game.count(CANCEL));

        // With a stored cancel, a login the user did not start opens no screen and only reports
        // another cancel.
        assertNull(login(false));
        assertEquals(4, Game.count(CANCEL));

        // A user-initiated login reopens the screen, and status 4 is also reported as a cancel.
        answer(login(true), failure(4));
        assertEquals(5, Game.count(CANCEL));
        assertTrue(activity.getSharedPreferences("UserInfo", 0).getBoolean("SignInCancelled", false));
    }

    @Test
    public void otherFailuresAndAFailedPlayerLoadPostErrors() {
        final ShadowActivity.IntentForResult screen = login(true);
        // While one screen is pending, a second login opens none.
        assertNull("no second screen while one is open", login(true));

        answer(screen, failure(8));
        answer(login(true), null);
        // Status 8 and null data both end as the same "onActivityResult null" error, two in total.
        assertEquals(2, Game.count("nativeOnLoginError(onActivityResult null)"));

        // An empty intent gets past sign-in, but loading the player fails, and no further cancel
        // is reported.
        answer(login(true), new Intent());
        assertTrue(Game.nativeCalls().contains(
                "nativeOnLoginError(Load player data Exception com.google.android.gms.common.api.ApiException: 4: )"));
        assertEquals(2, Game.count(CANCEL));
    }
}
