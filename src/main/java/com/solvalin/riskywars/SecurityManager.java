/*
 * Requests a SafetyNet attestation for a nonce and API key from the caller and forwards the result
 * to native code. When Google Play services are missing, startAttestation returns without posting
 * any callback. Otherwise the nonce is encoded as UTF-8 bytes and passed to attest. The two shared
 * listeners handle the asynchronous result: success posts the JWS result string, and failure posts
 * an error message.
 */
package com.solvalin.riskywars;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;

public class SecurityManager {
    // Instance data members
    private VAActivity mActivity = null;

    /**
     * One listener instance is shared by every attestation request.
     */
    private OnSuccessListener<SafetyNetApi.AttestationResponse> mSuccessListener = new
            OnSuccessListener<SafetyNetApi.AttestationResponse>() {
            @Override
            public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
                // Indicates communication with the service was successful.
                // attestationResponse.getJwsResult() holds the result data.
                NativeManager.postNativeAttestationSuccess(attestationResponse.getJwsResult());
                FirebaseCrashlyticsManager.logInfo("VAActivity SafteyNet success with response " + attestationResponse.getJwsResult());
            }
        };

    /**
     * For ApiException, the message combines the readable status code name with the exception
     * message; for any other exception it uses toString.
     */
    private OnFailureListener mFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            String errorMessage;

            if (e instanceof ApiException) {
                // An error occurred while communicating with the service.
                ApiException apiException = (ApiException) e;
                errorMessage = "Exception: SafteyNet executeCheck failed: " + CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()) + " " + apiException.getMessage();
            } else {
                // A different, unknown type of error occurred.
                errorMessage = "Exception: SafteyNet executeCheck failed: " + e.toString();
            }

            FirebaseCrashlyticsManager.logException(e, true);
            NativeManager.postNativeAttestationError(errorMessage);
        }
    };

    public SecurityManager(VAActivity activity) {
        FirebaseCrashlyticsManager.logInfo("SecurityManager.SecurityManager: Saftetynet.");
        mActivity = activity;
    }

    /**
     * nonce must not be null, because getBytes would throw.
     */
    public void startAttestation(String nonce, String apikey) {
        if (mActivity.isGooglePlayServicesAvailable()) {
                byte[] nonceBytes = nonce.getBytes(StandardCharsets.UTF_8);
                SafetyNetClient client = SafetyNet.getClient(mActivity);
                Task<SafetyNetApi.AttestationResponse> task = client.attest(nonceBytes, apikey);
                // The listeners are bound to the activity, which scopes them to its lifecycle.
                task.addOnSuccessListener(mActivity, mSuccessListener).addOnFailureListener(mActivity, mFailureListener);
            }
        }
    }
