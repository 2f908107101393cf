/* Stand-in for SafetyNet attestation (com.google.android.gms.safetynet); see SafetyNet. */
package com.google.android.gms.safetynet;

import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class SafetyNetClient {
    private static final int JWS_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private final String mPackageName;

    SafetyNetClient(String packageName) {
        mPackageName = packageName;
    }

    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "API key is missing")));
        }
        try {
            // The payload lacks the ctsProfileMatch and basicIntegrity verdicts that real
            // attestations carry, so a reader checking them finds no such field.
            final JSONObject payload = new JSONObject()
                    .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                    .put("apkPackageName", mPackageName)
                    .put("timestampMs", System.currentTimeMillis());
            final String jws = part("{\"alg\":\"none\"}") + "." + part(payload.toString()) + ".";
            return Tasks.forResult(new SafetyNetApi.AttestationResponse(jws));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), JWS_FLAGS);
    }
}
