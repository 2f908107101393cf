/*
 * Boots the game in a fixed order: native library and files path first, then the managers, the
 * surface and a hidden text field, the create callbacks, asset extraction, and finally the native
 * main loop on its own thread. After that the activity only relays, sending lifecycle, key, touch
 * and surface events to NativeManager and fanning pause, resume, destroy and activity results out
 * to the registered callback lists. The static fields are the state shared with code outside the
 * UI thread.
 */
package com.solvalin.riskywars;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: loads the native game, creates the managers that serve it, owns the game
 * view and forwards lifecycle, input and activity results to native code and the managers.
 * Native code reaches the managers through the fields below.
 */
public class VAActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * The provider crosses to native as its ordinal.
     */
    public enum EVAAuthenticationProvider {
        /**
         * As the only constant, GMS is ordinal 0; a constant inserted before it would change the
         * number native receives.
         */
        GMS
    }

    /**
     * Checked before extractAssets runs, so the first-install flag describes earlier launches, not
     * this one.
     */
    private static final String ASSET_INFO = "assetinfo.txt";

    /**
     * Set first thing in onCreate and never cleared, so it holds the latest activity and is null
     * before any onCreate.
     */
    public static VAActivity mSingleton;
    /**
     * Set when the exit starts from Java (onDestroy), so VAMain does not finish the activity again.
     */
    public static boolean mExitCalledFromJava;

    /**
     * Dispatch iterates over copies, so a callback may register others without a
     * ConcurrentModificationException; nothing removes entries, and a callback registered twice is
     * called twice.
     */
    private final List<CallbackPauseResume> mPauseResumeCallbacks = new ArrayList<>();
    private final List<CallbackCreateDestroy> mCreateDestroyCallbacks = new ArrayList<>();
    private final List<CallbackActivityResult> mActivityResultCallbacks = new ArrayList<>();

    public FirebaseCrashlyticsManager mFirebaseCrashlyticsManager;
    public VAAssetManager mAssetManager;
    public VADialogManager mDialogManager;
    public BillingManager mBillingManager;
    public AdsManager mAdsManager;
    public FacebookManager mFacebookManager;
    public PlatformLoginManager mPlatformLoginManager;
    public MailManager mMailManager;
    public SecurityManager mSecurityManager;

    public SurfaceView mSurface;
    public VAEditText mTextEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // MailManager shares its attachments as file URIs, which the default policy refuses.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mExitCalledFromJava = false;

        System.loadLibrary("VA");
        // The info file is written by the first extraction, so its absence marks a first install.
        final boolean applicationFirstInstall = !new File(getFilesDir(), ASSET_INFO).exists();
        NativeManager.callNativeSetupJNI(this, getFilesDir().getAbsolutePath());

        mFirebaseCrashlyticsManager = new FirebaseCrashlyticsManager(this, applicationFirstInstall);
        mAssetManager = new VAAssetManager(this);
        mDialogManager = new VADialogManager(this);
        mBillingManager = new BillingManager(this);
        mAdsManager = new AdsManager(this);
        mFacebookManager = new FacebookManager(this);
        mPlatformLoginManager = new PlatformLoginManager(this);
        mMailManager = new MailManager(this);
        mSecurityManager = new SecurityManager(this);

        mSurface = new SurfaceView(this);
        mSurface.getHolder().addCallback(this);
        mSurface.setFocusable(true);
        // Lets a touch take focus back from the text field, which fires its focus-lost listener.
        mSurface.setFocusableInTouchMode(true);
        mSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return onSurfaceTouch(event);
            }
        });

        mTextEdit = new VAEditText(this);
        mTextEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    NativeManager.postNativeOnKeyboardFocusLost();
                }
            }
        });

        final FrameLayout layout = new FrameLayout(this);
        // Added first, so the surface is drawn over it; at 1 by 1 pixel it stays hidden yet can
        // hold keyboard focus.
        layout.addView(mTextEdit, new FrameLayout.LayoutParams(1, 1));
        layout.addView(mSurface);
        setContentView(layout);
        mTextEdit.setView(mSurface);

        // Runs after every manager exists and the content view is set, so callbacks registered in
        // manager constructors are included.
        for (CallbackCreateDestroy callback : new ArrayList<>(mCreateDestroyCallbacks)) {
            callback.onCreate();
        }

        mAssetManager.extractAssets();

        // onCreate returns without waiting; native code and the UI thread run side by side from
        // here.
        new Thread(new VAMain()).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Native hears of the suspend before the registered callbacks; onResume keeps the same
        // order.
        NativeManager.sendNativeAppSuspend();
        for (CallbackPauseResume callback : new ArrayList<>(mPauseResumeCallbacks)) {
            callback.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NativeManager.sendNativeAppResume();
        for (CallbackPauseResume callback : new ArrayList<>(mPauseResumeCallbacks)) {
            callback.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // Set before native is told to quit, so the flag is already true when the native loop
        // reacts.
        mExitCalledFromJava = true;
        NativeManager.sendNativeAppQuit();
        for (CallbackCreateDestroy callback : new ArrayList<>(mCreateDestroyCallbacks)) {
            callback.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every callback gets every result, so each must filter on requestCode itself.
        for (CallbackActivityResult callback : new ArrayList<>(mActivityResultCallbacks)) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NativeManager.sendNativeOnOrientationChanged(newConfig.orientation);
    }

    /**
     * Every key is consumed, so the game decides what back and the others do; the volume keys
     * reach native as special keys.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Returning true keeps the volume keys from the system's own volume handling.
            NativeManager.postNativeOnSpecialCharacter(SpecialKeys.VolumeUp.ordinal());
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            NativeManager.postNativeOnSpecialCharacter(SpecialKeys.VolumeDown.ordinal());
        } else {
            NativeManager.postNativeOnKeyDown(keyCode);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume releases are dropped because their press already went as a special key; other
        // keys get an up event with the same code.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            NativeManager.postNativeOnKeyUp(keyCode);
        }
        return true;
    }

    private boolean onSurfaceTouch(MotionEvent event) {
        // Masking strips the pointer index, so ACTION_POINTER_DOWN and ACTION_POINTER_UP compare
        // as plain constants.
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            // A move carries every active pointer, so a two-finger drag gives two calls with the
            // same action.
            for (int i = 0; i < event.getPointerCount(); i++) {
                NativeManager.sendNativeOnTouch(action, event.getPointerId(i), event.getX(i), event.getY(i), event.getPressure(i));
            }
        } else {
            // Other actions concern only the pointer at the action index; when the second of two
            // fingers lifts, index 1 is sent alone.
            final int i = event.getActionIndex();
            NativeManager.sendNativeOnTouch(action, event.getPointerId(i), event.getX(i), event.getY(i), event.getPressure(i));
        }
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        NativeManager.sendNativeOnSurfaceCreated();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The Surface object goes to native before the new size, format, density in dpi,
        // orientation and refresh rate.
        NativeManager.callNativeOnSurfaceChanged(holder.getSurface());
        NativeManager.sendNativeOnResize(width, height, format, getResources().getDisplayMetrics().densityDpi,
                getResources().getConfiguration().orientation, getWindowManager().getDefaultDisplay().getRefreshRate());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        NativeManager.sendNativeOnSurfaceDestroyed();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return mDialogManager.onCreateDialog(id, args);
    }

    /**
     * Native main returned on its own: the activity finishes on the UI thread.
     */
    public static void handleNativeExit() {
        // Called from the thread that ran native main, so finish is posted rather than called
        // directly; mSingleton must already be set.
        mSingleton.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSingleton.finish();
            }
        });
    }

    public void registerPauseResumeCallback(CallbackPauseResume callback) {
        mPauseResumeCallbacks.add(callback);
    }

    public void registerCreateDestroyCallback(CallbackCreateDestroy callback) {
        mCreateDestroyCallbacks.add(callback);
    }

    public void registerActivityResultCallback(CallbackActivityResult callback) {
        mActivityResultCallbacks.add(callback);
    }

    public void onLoginStateChanged() {
        NativeManager.postNativeOnFacebookLoginStateChanged();
    }

    public void showAlertDialogFinishApp(String message) {
        mDialogManager.showAlertDialogFinishApp(message);
    }

    public boolean isGooglePlayServicesAvailable() {
        // The answer comes from the billing manager's store check, which the billing tests show is
        // false without Play Services.
        return mBillingManager.isStoreAvailable(this);
    }
}
