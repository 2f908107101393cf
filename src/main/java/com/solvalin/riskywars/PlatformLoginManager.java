/*
 * Signs the player into Google Play Games services and reports each outcome to native code through
 * NativeManager. The activity drives it through the registered callbacks: onCreate builds the
 * sign-in client and tries a silent sign-in, and onResume tries again. When the silent attempt
 * fails, login or startSignInIntent launches the interactive sign-in activity, whose result
 * returns through onActivityResult under RC_SIGN_IN. Both paths end in loadPlayerData, which
 * fetches the current player, stores its id and name, and posts success or error. mSignInStatus
 * tracks these asynchronous steps, and a cancel flag kept in SharedPreferences blocks automatic
 * prompts after the user has cancelled.
 */
package com.solvalin.riskywars;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Gravity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class PlatformLoginManager implements CallbackPauseResume, CallbackCreateDestroy, CallbackActivityResult {

    // Client used to sign in with Google APIs
    public GoogleSignInClient mGoogleSignInClient;

    /**
     * Preferences file and key that hold the cancel flag, so it survives app restarts.
     */
    private static final String USER_INFO = "UserInfo";
    private static final String SIGN_IN_CANCELLED = "SignInCancelled";
    private VAActivity mActivity = null;
    /**
     * Account from the silent or interactive sign-in; loadPlayerData builds its Games clients from
     * it, so it must be set before that call.
     */
    private GoogleSignInAccount mSignedInAccount = null;
    private BillingManager mBillingManager;
    /**
     * Stays null until loadPlayerData succeeds; startSignInIntent treats a non-empty id as already
     * signed in.
     */
    private String mGmsId;
    private String mGmsName;
    /**
     * SignInRequired comes from a failed silent attempt, Cancelled from a cancelled interactive
     * one, and Failed from an error while signing in or loading player data.
     */
    private enum SignInStatus {
        NotStarted,
        SignInRequired,
        Success,
        Failed,
        Cancelled,
        InProgress
    }
    /**
     * Null until the first sign-in attempt, so all three is* queries return false before then.
     */
    public SignInStatus mSignInStatus;

    /**
     * Request code that matches the interactive sign-in result in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Only registers for activity callbacks; the client is not built until onCreate, so silent
     * sign-in does nothing before then.
     */
    public PlatformLoginManager(VAActivity activity) {
        FirebaseCrashlyticsManager.logInfo("PlatformLoginManager.PlatformLoginManager: GMS");
        mActivity = activity;
        mActivity.registerPauseResumeCallback(this);
        mActivity.registerCreateDestroyCallback(this);
        mActivity.registerActivityResultCallback(this);
    }

    public VAActivity.EVAAuthenticationProvider getPlatformAuthenticationProvider() {
        return VAActivity.EVAAuthenticationProvider.GMS;
    }

    /**
     * A failed silent attempt (SignInRequired) also counts as cancelled, not just a user cancel.
     */
    public boolean isSignInCancelled() {
        return ((mSignInStatus == SignInStatus.Cancelled) || (mSignInStatus == SignInStatus.SignInRequired));
    }

    public boolean isSignInRunning() {
        return (mSignInStatus == SignInStatus.InProgress);
    }

    public boolean isSignedInSuccessfully() {
        return (mSignInStatus == SignInStatus.Success);
    }

    public String getId() {
        return mGmsId;
    }

    public String getName() {
        return mGmsName;
    }

    public void onPause() {
    }

    public void onResume() {
        // Does nothing if onCreate has not yet built the client.
        signInSilently();
    }

    @Override
    public void onCreate() {
        // DEFAULT_GAMES_SIGN_IN asks for the Games sign-in scope, which the Games clients in
        // loadPlayerData need.
        GoogleSignInOptions signInOption = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
        mGoogleSignInClient = GoogleSignIn.getClient(mActivity,signInOption);

        signInSilently();
    }

    @Override
    public void onDestroy() {
    }

    /**
     * userInitiated is passed on as signInEvenIfCancelled, so only user-initiated calls can
     * override an earlier cancel.
     */
    public void login(boolean userInitiated) {
        FirebaseCrashlyticsManager.logInfo("VAActivity.login()");
        if (!isSignInRunning()) {
            startSignInIntent(userInitiated);
        }
    }

    private void signInSilently() {
        // Guards calls from onResume that arrive before onCreate has built the client.
        if (mGoogleSignInClient == null) {
            return;
        }

        FirebaseCrashlyticsManager.logInfo("VAActivity.signInSilently()");
        // Set before the asynchronous call so that login and startSignInIntent do not start a
        // second flow in the meantime.
        mSignInStatus = SignInStatus.InProgress;
        mGoogleSignInClient
                .silentSignIn()
                .addOnCompleteListener(
                        mActivity,
                        new OnCompleteListener<GoogleSignInAccount>() {
                            @Override
                            public void onComplete(Task<GoogleSignInAccount> task) {
                                if (task.isSuccessful()) {
                                    FirebaseCrashlyticsManager.logInfo("VAActivity.signInSilently() : GameService silent login success");
                                    mSignedInAccount = task.getResult();
                                    // Status stays InProgress until the player lookup in
                                    // loadPlayerData completes.
                                    loadPlayerData();
                                } else {
                                    Exception exception = task.getException();
                                    if (exception != null) {
                                        FirebaseCrashlyticsManager.logException("VAActivity.signInSilently() : signInSilently failed (SignIn required)", exception, false);
                                    } else {
                                        FirebaseCrashlyticsManager.logInfo("VAActivity.signInSilently() : signInSilently without exception. SignIn required");
                                    }
                                    // Native code gets a cancel rather than an error here, and the
                                    // new status also reads as cancelled through
                                    // isSignInCancelled.
                                    NativeManager.postNativeOnGMSLoginCancel();
                                    mSignInStatus = SignInStatus.SignInRequired;
                                }
                            }
                        });
    }
    /**
     * The work is posted to the main looper so that the checks and startActivityForResult run on
     * the UI thread. Example: once the user has cancelled, the stored flag is true, so an
     * automatic call with false posts a cancel, while a tap with true launches the sign-in screen
     * and clears the flag.
     */
    public void startSignInIntent(boolean signInEvenIfCancelled) {
        FirebaseCrashlyticsManager.logInfo("VAActivity.startSignInIntent()");

        Handler mainHandler = new Handler(VAActivity.mSingleton.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String id = getId();
                // A player loaded earlier is reported again as a success, with no sign-in screen.
                if ((id != null) && !id.isEmpty()) {
                    FirebaseCrashlyticsManager.logInfo("VAActivity.startSignInIntent() : Already signed in");
                    NativeManager.postNativeOnLoginSuccess(getId(), getName(), VAActivity.EVAAuthenticationProvider.GMS);
                } else if (!isSignInRunning() && (signInEvenIfCancelled || !getSignInStatusCancelled())) {
                    FirebaseCrashlyticsManager.logInfo("VAActivity.startSignInIntent() : startSignInIntent started");
                    mSignInStatus = SignInStatus.InProgress;
                    // The flag is cleared before launching, so later automatic attempts go ahead
                    // unless this one is also cancelled.
                    setSignInStatusCancelled(false);
                    // This client is built from the singleton activity with the default games
                    // options, not taken from mGoogleSignInClient.
                    GoogleSignInClient client = GoogleSignIn.getClient(VAActivity.mSingleton,GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
                    Intent intent = client.getSignInIntent();
                    mActivity.startActivityForResult(intent, RC_SIGN_IN);
                } else {
                    // Both the status value and the stored flag are read here and logged to record
                    // why no sign-in screen was shown.
                    FirebaseCrashlyticsManager.logInfo("VAActivity.startSignInIntent() : startSignInIntent cancelled based on precondition signedIn " + isSignedIn() + " signInStatus = " + mSignInStatus.toString() + " signInEvenIfCancelled = " + signInEvenIfCancelled + " signInStatusCancelled = " + getSignInStatusCancelled());
                    NativeManager.postNativeOnGMSLoginCancel();
                }
            }
        });
    }

    /**
     * Needs mSignedInAccount to be set. Popups from Games services are shown at the top centre,
     * over the activity's decor view.
     */
    public void loadPlayerData() {
        FirebaseCrashlyticsManager.logInfo("VAActivity.loadPlayerData()");
        Games.getGamesClient(mActivity, mSignedInAccount).setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        Games.getGamesClient(mActivity, mSignedInAccount).setViewForPopups(mActivity.getWindow().getDecorView());

        Games.getPlayersClient(mActivity, mSignedInAccount).getCurrentPlayer()
                .addOnCompleteListener(new OnCompleteListener<Player>() {
                    @Override
                    public void onComplete(Task<Player> task) {
                        FirebaseCrashlyticsManager.logInfo("VAActivity.loadPlayerData() returned success = " + task.isSuccessful());
                        if (task.isSuccessful()) {
                            // Success is set here, after the player is loaded, so
                            // isSignedInSuccessfully is true only once id and name are known.
                            mSignInStatus = SignInStatus.Success;
                            Player player = task.getResult();
                            mGmsName = player.getDisplayName();
                            mGmsId = player.getPlayerId();
                            FirebaseCrashlyticsManager.logInfo("VAActivity.loadPlayerData() : Player authenticated id " + mGmsId + " name " + mGmsName);
                            NativeManager.postNativeOnLoginSuccess(mGmsId, mGmsName, VAActivity.EVAAuthenticationProvider.GMS);
                        } else {
                            // A failed player lookup is reported to native code as an error, not a
                            // cancel.
                            mSignInStatus = SignInStatus.Failed;
                            Exception exception = task.getException();
                            String errorMessage;
                            if (exception != null) {
                                FirebaseCrashlyticsManager.logException("VAActivity.loadPlayerData() : loadPlayerData failed " + exception.getMessage(), exception, false);
                                errorMessage = "Load player data Exception " + exception.toString();
                            } else {
                                errorMessage = "loadPlayerData failed without exception";
                                FirebaseCrashlyticsManager.logInfo("VAActivity.loadPlayerData() : loadPlayerData failed without exception");
                            }
                            NativeManager.postNativeOnGMSLoginError(errorMessage);
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes pass through unchanged.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            FirebaseCrashlyticsManager.logInfo("VAActivity.onActivityResult() : signIn success = " + ((result == null) ? "null" : result.isSuccess()));
            // A null result and an unsuccessful one both go to the failure branch.
            if (result != null && result.isSuccess()) {
                mSignedInAccount = result.getSignInAccount();
                loadPlayerData();
            } else {
                String message;
                if (result != null) {
                    message = "VAActivity.onActivityResult() : signIn failed with message = " + result.getStatus().getStatusMessage() + " status code = " + result.getStatus().getStatusCode() + " isCancelled = " + result.getStatus().isCanceled() + " isInterrupted = " + result.getStatus().isInterrupted();
                } else {
                    message = "VAActivity.onActivityResult() : signIn failed with null result";
                }
                FirebaseCrashlyticsManager.logInfo(message);

                // SIGN_IN_CANCELLED and SIGN_IN_REQUIRED both count as a user cancel and set the
                // stored flag, so later automatic calls post a cancel and show no UI. Any other
                // status, or a null result, is reported as an error.
                if ((result != null) && (result.getStatus().getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED || result.getStatus().getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED)) {
                    mSignInStatus = SignInStatus.Cancelled;
                    setSignInStatusCancelled(true);
                    FirebaseCrashlyticsManager.logInfo("VAActivity.onActivityResult() : signIn canceled - " + message);
                    NativeManager.postNativeOnGMSLoginCancel();
                } else {
                    mSignInStatus = SignInStatus.Failed;
                    String errorMessage = "onActivityResult " + ((result != null) ? result.getStatus().getStatusMessage() : "null");
                    // The detailed status message is wrapped in an Exception so it is logged with
                    // the error.
                    FirebaseCrashlyticsManager.logException("VAActivity.onActivityResult() : Sign in failed", new Exception(message), false);
                    NativeManager.postNativeOnGMSLoginError(errorMessage);
                }
            }
        }
    }

    /**
     * True when Play services still holds a last signed-in account, whether or not player data has
     * been loaded here.
     */
    private boolean isSignedIn() {
        boolean isSignedIn = false;
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
        if (account != null) {
            isSignedIn = true;
        }
        FirebaseCrashlyticsManager.logInfo("VAActivity.isSignedIn() : isSignedIn = " + isSignedIn);
        return isSignedIn;
    }

    private boolean getSignInStatusCancelled() {
        SharedPreferences sharedPref = mActivity.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
        // Defaults to false when the flag has never been written, so a fresh install is not
        // treated as cancelled.
        boolean ret = sharedPref.getBoolean(SIGN_IN_CANCELLED, false);
        FirebaseCrashlyticsManager.logInfo("VAActivity.getSignInStatusCancelled() : ret = " + ret);
        return ret;
    }

    private void setSignInStatusCancelled(boolean signInCancelledState) {
        FirebaseCrashlyticsManager.logInfo("VAActivity.setSignInStatusCancelled() : cancelled = " + signInCancelledState);
        final SharedPreferences sharedPref = mActivity.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SIGN_IN_CANCELLED, signInCancelledState);
        // commit writes synchronously, so the flag is stored before the sign-in screen opens or
        // the cancel is reported.
        editor.commit();
    }
}
