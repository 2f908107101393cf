/* Stand-in for the Facebook SDK sign-in (com.facebook); see login/LoginManager. */
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

/**
 * Hands an activity result to the callback registered for its request code, or, with none
 * registered here, to the one that the SDK itself registered for that code (a login's own result).
 */
public class CallbackManagerImpl implements CallbackManager {
    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    private static final SparseArray<Callback> sStaticCallbacks = new SparseArray<>();
    private final SparseArray<Callback> mCallbacks = new SparseArray<>();

    public static void registerStaticCallback(int requestCode, Callback callback) {
        sStaticCallbacks.put(requestCode, callback);
    }

    public void registerCallback(int requestCode, Callback callback) {
        mCallbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = mCallbacks.get(requestCode);
        if (callback == null) {
            callback = sStaticCallbacks.get(requestCode);
        }
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }
}
