/*
 * Wraps Firebase Analytics, Crashlytics and Dynamic Links for the game activity. The constructor
 * wires everything up in order: it gets the analytics instance, marks Crashlytics as usable,
 * checks the launch intent for a dynamic link, tags analytics and crash reports with a device
 * identifier, restores the stored user ID and security status, and caches whether the app runs in
 * Firebase Test Lab. The static log helpers send text to the native logger through NativeManager,
 * and exceptions also go to Crashlytics once any instance has been built. Share links are built as
 * short dynamic links in the background, and the send dialog is then opened on the main looper.
 */
package com.solvalin.riskywars;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;

class FirebaseCrashlyticsManager {

    // Information about the user
    private static final String USER_INFO = "UserInfo";
    /**
     * These keys name the values in the "UserInfo" preferences. SECURITY_STATUS and DEVICE_ID are
     * also used as analytics user-property names and Crashlytics custom keys.
     */
    private static final String USER_ID = "UserID";
    private static final String SECURITY_STATUS = "SecurityStatus";
    private static final String DEVICE_ID = "DeviceID";

    /**
     * Static and set only by the constructor. Until an instance exists, logException writes to the
     * native log only and never calls recordException.
     */
    private static boolean mCrashlyticsInitialized = false;
    private boolean mIsFirebaseTestLab = false;
    private boolean DEBUG_TEST_MODE_LOG_REPORT = false;

    // Google Firebase Analytics
    private FirebaseAnalytics mFirebaseAnalytics;                 // cross platform analytics toolkit

    public static final String JSON_PARAM_NAME = "name";
    public static final String JSON_PARAM_VALUE = "value";
    public static final String JSON_PARAM_TYPE = "type";

    private String mUserId;
    /**
     * -1 means no status is known yet. setFirebaseProperties also treats an incoming -1 as "leave
     * unchanged".
     */
    private int mSecurityStatus = -1;
    private VAActivity mActivity;

    public FirebaseCrashlyticsManager(final VAActivity activity, boolean applicationFirstInstall) {
        mActivity = activity;

        // Initialize Firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
        // Set before getDeviceID and the dynamic-link listeners run, so the exceptions they report
        // with recordException = true reach Crashlytics.
        mCrashlyticsInitialized = true;
        checkDynamicLinkIntent(applicationFirstInstall);

        final String deviceId = FirebaseCrashlyticsManager.getDeviceID(activity);
        mFirebaseAnalytics.setUserProperty(DEVICE_ID, deviceId);
        FirebaseCrashlytics.getInstance().setCustomKey(DEVICE_ID, deviceId);

        // The stored values are replayed through setFirebaseProperties. Because mUserId starts
        // null and mSecurityStatus starts at -1, any stored ID or status other than -1 is pushed
        // to Analytics and Crashlytics on every launch. If reading fails, the defaults null and -1
        // leave both unset.
        SharedPreferences userInfo = activity.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
        int securityStatus = -1;
        String userId = null;
        try {
            userId = userInfo.getString(USER_ID, null);
            securityStatus = userInfo.getInt(SECURITY_STATUS, -1);
        } catch (Exception e) {
            FirebaseCrashlyticsManager.logDebug("FirebaseCrashlyticsManager.ctor() : ERROR, failed to get shared preferences: " + e.getMessage());
        }

        setFirebaseProperties(userId, securityStatus);
        mIsFirebaseTestLab = detectRunningInTestLab();
    }

    /**
     * Falls back step by step: first ANDROID_ID, then "FBID_" followed by the Firebase instance
     * ID, then the literal "Not resolved". The result is therefore never null or empty. Failures
     * are reported through logException with recording on.
     */
    public static String getDeviceID(Activity activity) {

        String deviceId = "";

        try {
            deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            FirebaseCrashlyticsManager.logException(e, true);
        }

        if (deviceId == null || deviceId.isEmpty()) {
            try {
                deviceId = "FBID_" + FirebaseInstanceId.getInstance().getId();
            } catch (Exception e) {
                FirebaseCrashlyticsManager.logException(e, true);
            }
        }

        if (deviceId == null || deviceId.isEmpty())
            deviceId = "Not resolved";

        return deviceId;
    }

    /**
     * All level helpers route here. They write to the native log only, not to the Crashlytics
     * breadcrumb log.
     */
    public static void log(int logLevel, String message) {
        NativeManager.sendNativeLog(logLevel, message);
    }

    /**
     * Adds a Crashlytics breadcrumb only; nothing reaches the native log.
     */
    public static void logCrashlytics(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static void logDebug(String message) {
        FirebaseCrashlyticsManager.log(Log.DEBUG, message);
    }

    public static void logError(String message) {
        FirebaseCrashlyticsManager.log(Log.ERROR, message);
    }

    // simplified Exception logger
    public static void logException(Exception exception, boolean recordException) {
        // Passes an empty context, so the native message starts with a newline before
        // "Exception:".
        logException("", exception, recordException);
    }

    public static void logException(String context, Exception exception, boolean recordException) {

        log(Log.ERROR, context + "\nException: " + exception.toString());
        if (recordException && mCrashlyticsInitialized) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    public static void logInfo(String message) {
        FirebaseCrashlyticsManager.log(Log.INFO, message);
    }

    public static void logWarning(String message) {
        FirebaseCrashlyticsManager.log(Log.WARN, message);
    }

    /**
     * Called by the public overload once the link is ready. It sends plain text made of the title,
     * a line holding one space, and the link.
     */
    private void openShareDialog(String title, String link) {

        logInfo("VAActivity openShareDialog: " + title + " " + link);
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, title + "\n \n" + link);
        intent.setType("text/plain");
        mActivity.startActivity(intent);
    }

    /**
     * Both listeners are bound to mActivity, so they are dropped when that activity stops. Null
     * link data means the intent carried no dynamic link and nothing happens. The first-install
     * flag is passed to the native side unchanged.
     */
    public void checkDynamicLinkIntent(final boolean applicationFirstInstall) {

        FirebaseDynamicLinks.getInstance().getDynamicLink(mActivity.getIntent())
                .addOnSuccessListener(mActivity, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        if (pendingDynamicLinkData != null) {

                            // Get deep link from result
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            FirebaseCrashlyticsManager.logInfo("VAActivity checkDynamicLinkIntent: Opened by dynamic link " + deepLink.toString());
                            NativeManager.callNativeDynamicLinkStart(deepLink.toString(), applicationFirstInstall);
                        }
                    }
                }).addOnFailureListener(mActivity, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                FirebaseCrashlyticsManager.logException(e, true);
            }
        });
    }

    /**
     * Only the exact setting value "true" counts, so null or any other text gives false. The
     * constructor caches the result, and isRunningInTestLab returns that cached value.
     */
    public boolean detectRunningInTestLab() {
        final String testLabSetting = Settings.System.getString(mActivity.getContentResolver(), "firebase.test.lab");

        if (testLabSetting == null)
            logInfo("VAActivity.detectRunningInTestLab() : testLabSetting = null");
        else
            logInfo("VAActivity.detectRunningInTestLab() : testLabSetting = " + testLabSetting);

        return "true".equals(testLabSetting);
    }

    public boolean isRunningInTestLab() {
        return mIsFirebaseTestLab;
    }

    /**
     * jsonBundle must be a JSON array of objects with name, type and value. For example,
     * [{"name":"level","type":1,"value":5}] becomes putLong("level", 5). Unknown types are
     * skipped. A null or empty string logs the event with an empty bundle. Any parse error drops
     * the whole event and records the exception together with the event name and the raw JSON.
     */
    public void logEvent(final String eventName, final String jsonBundle) {

        try {
            Bundle bundle = new Bundle();

            if (jsonBundle != null && !jsonBundle.isEmpty()) {
                JSONArray jsonData = new JSONArray(jsonBundle);

                for (int i = 0; i < jsonData.length(); i++) {
                    JSONObject elem = jsonData.getJSONObject(i);

                    final int type = elem.getInt(JSON_PARAM_TYPE);
                    final String name = elem.getString(JSON_PARAM_NAME);

                    // 0 = string, 1 = int / long, 2 = double

                    if (type == 0) {
                        final String value = elem.getString(JSON_PARAM_VALUE);
                        bundle.putString(name, value);
                    } else if (type == 1) {
                        final long value = elem.getLong(JSON_PARAM_VALUE);
                        bundle.putLong(name, value);
                    } else if (type == 2) {
                        final double value = elem.getDouble(JSON_PARAM_VALUE);
                        bundle.putDouble(name, value);
                    }
                }
            }
            mFirebaseAnalytics.logEvent(eventName, bundle);

        } catch (Exception e) {
            FirebaseCrashlyticsManager.logException("VAActivity.logEvent() : Parsing failed for event " + eventName + ": " + jsonBundle, e, true);
        }
    }

    /**
     * The long link is configured first, using the same package name for both the Android and the
     * iOS parameters. A short link is then requested asynchronously. If that request fails, the
     * callback builds the long link locally instead. Only errors thrown while setting up the
     * builder are caught here.
     */
    public void openShareDialog(final String title, final String sharedLink, String domainUriPrefix,
                                String metaTitle, String description, String sharedImageUrl) {

        try {
            final DynamicLink.Builder dynamicUriBuilder = FirebaseDynamicLinks.getInstance()
                    .createDynamicLink();

            dynamicUriBuilder.setLink(Uri.parse(sharedLink))
                    .setDomainUriPrefix(domainUriPrefix)
                    .setAndroidParameters(new DynamicLink.AndroidParameters.Builder(mActivity.getPackageName()).build())
                    .setIosParameters(new DynamicLink.IosParameters.Builder(mActivity.getPackageName()).build())
                    .setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle(metaTitle)
                                .setDescription(description)
                                .setImageUrl(Uri.parse(sharedImageUrl))
                                .build()
                    );

            dynamicUriBuilder.buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                .addOnCompleteListener(mActivity, new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(Task<ShortDynamicLink> task) {
                        Uri targetUri;

                        if (task.isSuccessful())
                            targetUri = task.getResult().getShortLink();
                        else
                            targetUri = dynamicUriBuilder.buildDynamicLink().getUri();

                        final String uriAsString = targetUri.toString();

                        // The dialog is posted to the main looper, because the completion callback
                        // is not required to open it directly.
                        new Handler(VAActivity.mSingleton.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run()
                            {
                                openShareDialog(title, uriAsString);
                            }
                        });
                    }
                });
        } catch (Exception e) {
            FirebaseCrashlyticsManager.logException(e, true);
        }
    }

    /**
     * A null ID or a status of -1 leaves that value untouched. A value is pushed to Analytics,
     * Crashlytics and preferences only when it differs from the in-memory copy. commit() runs
     * synchronously every time, even when nothing was edited.
     */
    public void setFirebaseProperties(String inUserId, int securityStatus) {
        SharedPreferences userInfo = mActivity.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userInfo.edit();

        if (securityStatus != -1) {
            if (mSecurityStatus == -1 || (mSecurityStatus != securityStatus)) {
                mSecurityStatus = securityStatus;

                // Update firebase analytics
                mFirebaseAnalytics.setUserProperty(SECURITY_STATUS, Integer.toString(mSecurityStatus));
                FirebaseCrashlytics.getInstance().setCustomKey(SECURITY_STATUS, mSecurityStatus);
                editor.putInt(SECURITY_STATUS, mSecurityStatus);
            }
        }

        if (inUserId != null) {
            if (mUserId == null || !mUserId.equals(inUserId)) {
                editor.putString(USER_ID, inUserId);
                mUserId = inUserId;

                // Update firebase analytics
                mFirebaseAnalytics.setUserId(mUserId);
                FirebaseCrashlytics.getInstance().setUserId(mUserId);
            }
        }

        editor.commit();
    }

    public void setFirebaseProperty(String propertyName, String propertyValue) {
        mFirebaseAnalytics.setUserProperty(propertyName, propertyValue);
    }

    /**
     * Posted to the main looper so that setCurrentScreen runs on the UI thread, whichever thread
     * calls this.
     */
    public void setFirebaseScreenName(final String name) {

        new Handler(VAActivity.mSingleton.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                mFirebaseAnalytics.setCurrentScreen(VAActivity.mSingleton, name, null);
                FirebaseCrashlyticsManager.logInfo("VAActivity.setFirebaseScreenName: " + name);
            }
        });
    }
}
