/*
 * startAttestation sends a result to native either as nativeAttestationSuccess carrying a JWS, or
 * as nativeAttestationError with the failure text. The first test decodes the JWS payload to check
 * the nonce and the package name. The others force failures and check that both are also recorded
 * under the FirebaseCrashlytics log tag. Without Play services installed, nothing reaches native.
 */
package com.solvalin.riskywars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import com.google.android.gms.tasks.OnFailureListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SecurityManagerTest {

    @After
    public void tearDown() {
        Game.stop();
    }

    private static boolean nativeHeard(String prefix) {
        return Game.nativeCalls().stream().anyMatch(call -> call.startsWith(prefix));
    }

    @Test
    public void attestationResultReachesNative() throws Exception {
        Game.start().mSecurityManager.startAttestation("nönce-1", "key");
        Game.await(() -> nativeHeard("nativeAttestationSuccess("));

        final String call = Game.nativeCalls().stream().filter(c -> c.startsWith("nativeAttestationSuccess(")).findFirst().get();
        // The argument between the call prefix and the closing parenthesis is split into header,
        // payload and signature.
        final String[] jws = call.substring("nativeAttestationSuccess(".length(), call.length() - 1).split("\\.");
        // The payload segment is URL-safe base64 of a JSON object.
        final JSONObject payload = new JSONObject(new String(Base64.decode(jws[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        // The nonce field is base64 of the nonce's UTF-8 bytes. The non-ASCII character checks
        // that the encoding round-trips.
        assertEquals("nönce-1", new String(Base64.decode(payload.getString("nonce"), 0), StandardCharsets.UTF_8));
        assertEquals("com.solvalin.riskywars", payload.getString("apkPackageName"));
    }

    @Test
    public void failuresReachNativeAsAttestationErrors() throws Exception {
        final SecurityManager security = Game.start().mSecurityManager;

        // An empty API key yields the DEVELOPER_ERROR text expected below.
        security.startAttestation("n", "");
        Game.awaitNative("nativeAttestationError(Exception: SafteyNet executeCheck failed: DEVELOPER_ERROR 10: API key is missing)");

        // The private listener is called directly to inject a failure without a network call.
        final Field listener = SecurityManager.class.getDeclaredField("mFailureListener");
        listener.setAccessible(true);
        ((OnFailureListener) listener.get(security)).onFailure(new IllegalStateException("offline"));
        Game.awaitNative("nativeAttestationError(Exception: SafteyNet executeCheck failed: java.lang.IllegalStateException: offline)");
        assertEquals(2, Game.logs("FirebaseCrashlytics").stream().filter(line -> line.startsWith("recordException(")).count());
    }

    @Test
    public void withoutPlayServicesNothingIsSent() {
        // Only the Play Store is installed, and start(Intent) skips the default device setup.
        Game.device(Game.PLAY_STORE);
        Game.start(Game.launcherIntent()).mSecurityManager.startAttestation("n", "key");
        Game.idle();

        assertFalse(nativeHeard("nativeAttestation"));
    }
}
