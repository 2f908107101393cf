/*
 * Checks the analytics, crash-reporting, dynamic-link and logging helpers through the Game
 * harness, reading analytics and crash SDK calls from their log tags and native calls by name.
 * Covers typed event parameters, properties pushed only on change and re-applied on the next
 * start, device ID and Test Lab detection, share links and native log levels.
 */
package com.solvalin.riskywars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FirebaseCrashlyticsManagerTest {
    private static final String ANALYTICS = "FirebaseAnalytics";
    private static final String CRASHLYTICS = "FirebaseCrashlytics";

    @After
    public void tearDown() {
        Game.stop();
    }

    /**
     * Counts exact matches of one line under one tag.
     */
    private static int count(String tag, String line) {
        return Collections.frequency(Game.logs(tag), line);
    }

    @Test
    public void logEventPassesTypedParametersAndDropsBadJson() {
        final FirebaseCrashlyticsManager firebase = Game.start().mFirebaseCrashlyticsManager;

        // Types 0, 1 and 2 arrive as String, Long and Double; the parameter with type 7 is left
        // out of the event.
        firebase.logEvent("level_up", "[{\"name\":\"s\",\"type\":0,\"value\":\"x\"},{\"name\":\"l\",\"type\":1,\"value\":3},"
                + "{\"name\":\"d\",\"type\":2,\"value\":1.5},{\"name\":\"o\",\"type\":7,\"value\":\"skip\"}]");
        // An empty or null parameter string still logs the event, without parameters.
        firebase.logEvent("empty", "");
        firebase.logEvent("none", null);
        // Malformed JSON logs no event; the error reaches native at level 6 and the exception is
        // recorded.
        firebase.logEvent("broken", "[{\"name\":");

        // Index 0 is the line logged during start, and a size of 4 shows the malformed event added
        // nothing.
        assertEquals("[logEvent(level_up, d=1.5:Double, l=3:Long, s=x:String), logEvent(empty), logEvent(none)]",
                Game.logs(ANALYTICS).subList(1, 4).toString());
        assertEquals(4, Game.logs(ANALYTICS).size());
        assertTrue(Game.nativeCalls().stream().anyMatch(call -> call.startsWith(
                "nativeLog(6, VAActivity.logEvent() : Parsing failed for event broken: [{\"name\":\nException: org.json.JSONException")));
        assertTrue(Game.logs(CRASHLYTICS).stream().anyMatch(line -> line.startsWith("recordException(org.json.JSONException")));
    }

    @Test
    public void propertiesArePushedWhenChangedAndReappliedOnTheNextStart() {
        FirebaseCrashlyticsManager firebase = Game.start().mFirebaseCrashlyticsManager;
        // Start sends the device ID once to each service.
        assertEquals(1, count(ANALYTICS, "setUserProperty(DeviceID, a1b2c3d4e5f60718)"));
        assertEquals(1, count(CRASHLYTICS, "setCustomKey(DeviceID, a1b2c3d4e5f60718)"));

        // The same values twice push once, a null user and status -1 push nothing, and u2 with -1
        // pushes only the user ID.
        firebase.setFirebaseProperties("u1", 0);
        firebase.setFirebaseProperties("u1", 0);
        firebase.setFirebaseProperties(null, -1);
        assertEquals(1, count(ANALYTICS, "setUserId(u1)"));
        assertEquals(1, count(ANALYTICS, "setUserProperty(SecurityStatus, 0)"));
        assertEquals(1, count(CRASHLYTICS, "setCustomKey(SecurityStatus, 0)"));
        firebase.setFirebaseProperties("u2", -1);
        assertEquals(1, count(CRASHLYTICS, "setUserId(u2)"));

        Game.stop();
        // A fresh start re-applies the last stored user and status, u2 and 0, since -1 never
        // replaced the status.
        firebase = Game.start().mFirebaseCrashlyticsManager;
        assertEquals(2, count(ANALYTICS, "setUserId(u2)"));
        assertEquals(2, count(ANALYTICS, "setUserProperty(SecurityStatus, 0)"));

        firebase.setFirebaseProperty("tier", "gold");
        firebase.setFirebaseScreenName("map");
        // The screen name is posted, so it only appears after idling.
        assertEquals(0, count(ANALYTICS, "setCurrentScreen(map)"));
        Game.idle();
        assertEquals(1, count(ANALYTICS, "setCurrentScreen(map)"));
        assertEquals(1, count(ANALYTICS, "setUserProperty(tier, gold)"));
    }

    @Test
    public void deviceIdFallsBackToTheInstanceIdAndTestLabIsReadFromSettings() {
        final VAActivity activity = Game.start();
        // Test Lab is off until the firebase.test.lab system setting reads true.
        assertFalse(activity.mFirebaseCrashlyticsManager.detectRunningInTestLab());

        // An empty or null ANDROID_ID makes the ID fall back to FBID_ followed by the instance ID.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        assertEquals("FBID_" + FirebaseInstanceId.getInstance().getId(), FirebaseCrashlyticsManager.getDeviceID(activity));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("FBID_" + FirebaseInstanceId.getInstance().getId(), FirebaseCrashlyticsManager.getDeviceID(activity));
        Settings.System.putString(activity.getContentResolver(), "firebase.test.lab", "true");
        assertTrue(activity.mFirebaseCrashlyticsManager.detectRunningInTestLab());
    }

    @Test
    public void shareOpensTheLongLinkSinceShorteningFails() {
        final VAActivity activity = Game.start();

        // Shortening fails in the test, so the shared text is the message, a newline, a space and
        // a newline, then the long link on the given domain carrying link, apn, ibi, st, sd and
        // si.
        activity.mFirebaseCrashlyticsManager.openShareDialog("Join me", "https://riskywars.example/invite?c=7",
                "https://rw.page.link", "Risky Wars", "A war game", "https://riskywars.example/i.png");
        Game.idle();

        final Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        final String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // Passing the text as the message shows it when the assertion fails.
        assertTrue(text, text.startsWith("Join me\n \nhttps://rw.page.link/?"));
        final Uri link = Uri.parse(text.substring("Join me\n \n".length()));
        assertEquals("https://riskywars.example/invite?c=7", link.getQueryParameter("link"));
        assertEquals("com.solvalin.riskywars", link.getQueryParameter("apn"));
        assertEquals("com.solvalin.riskywars", link.getQueryParameter("ibi"));
        assertEquals("Risky Wars", link.getQueryParameter("st"));
        assertEquals("A war game", link.getQueryParameter("sd"));
        assertEquals("https://riskywars.example/i.png", link.getQueryParameter("si"));
    }

    @Test
    public void aDynamicLinkLaunchHandsNativeTheLinkAndFirstInstall() {
        Game.device(Game.PLAY_STORE, Game.PLAY_SERVICES);
        // A first-install launch through a dynamic link hands native the decoded deep link with
        // true.
        Game.start(Game.launcherIntent().setData(Uri.parse("https://rw.page.link/?link=https%3A%2F%2Friskywars.example%2Finvite%3Fc%3D7")));
        Game.awaitNative("nativeOnDynamicLinkStart(https://riskywars.example/invite?c=7, true)");
        Game.stop();

        // A later start with a plain URL passes it unchanged, now with false; a start without data
        // sends nothing.
        Game.start(Game.launcherIntent().setData(Uri.parse("https://riskywars.example/battle/3")));
        Game.awaitNative("nativeOnDynamicLinkStart(https://riskywars.example/battle/3, false)");
        Game.stop();

        Game.start(Game.launcherIntent());
        assertEquals(2, Game.nativeCalls().stream().filter(call -> call.startsWith("nativeOnDynamicLinkStart")).count());
    }

    @Test
    public void logHelpersReachNativeWithTheirLevelsOnceNativeLoggingIsActive() {
        Game.start();

        // Debug, info, warning and error go to native at levels 3 to 6; an exception goes at 6 as
        // the context, a newline, Exception: and the exception text.
        FirebaseCrashlyticsManager.logDebug("d");
        FirebaseCrashlyticsManager.logInfo("i");
        FirebaseCrashlyticsManager.logWarning("w");
        FirebaseCrashlyticsManager.logError("e");
        FirebaseCrashlyticsManager.logException("ctx", new IllegalStateException("x"), false);
        // Once native logging is off, a warning goes to the Android log under the VA tag instead
        // of native.
        NativeManager.setNativeLogActive(false);
        FirebaseCrashlyticsManager.logWarning("early");

        final int end = Game.nativeCalls().size();
        assertEquals("[nativeLog(3, d), nativeLog(4, i), nativeLog(5, w), nativeLog(6, e), "
                + "nativeLog(6, ctx\nException: java.lang.IllegalStateException: x)]",
                Game.nativeCalls().subList(end - 5, end).toString());
        assertTrue(Game.logs("VA").contains("early"));
    }
}
