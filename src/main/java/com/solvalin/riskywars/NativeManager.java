/*
 * Forwards events from the Android side to a native engine through JNI static methods, in three
 * styles. Methods prefixed call invoke native code at once on the caller's thread with no checks.
 * Methods prefixed send call native code only while the interface flag is set and drop the event
 * otherwise; the log method falls back to the Android log instead. Methods prefixed post wrap the
 * native call in a Runnable for enqueRunnable, which either schedules it on the UI thread or
 * buffers it until setNativeInterfaceActive(true) drains the buffer once. The two flags and the
 * queue are process-wide state, and a one-permit semaphore serialises access to the queue.
 */
package com.solvalin.riskywars;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * Every member is static, so the flags and queue are shared by every thread that calls in, and no
 * instance is ever needed.
 */
public class NativeManager
{

    /**
     * Read by each send method and by enqueRunnable to choose between dispatching and buffering.
     * It starts false, so posts made before the first activation are buffered rather than lost.
     */
    private static boolean isNativeInterfaceActive = false;
    /**
     * Chooses where sendNativeLog writes. It is independent of the interface flag, so logging can
     * be routed natively while events are still gated, or the other way round.
     */
    private static boolean isNativeLogActive = false;
    /**
     * A single permit, used as a mutex over the queue reference and its contents between enqueuing
     * threads, activation and the UI-thread drain.
     */
    private static final Semaphore semaphore = new Semaphore(1);
    /**
     * Holds post runnables made while the interface is inactive, in FIFO order, so the drain
     * replays them in the order they were posted. Once a drain finishes it is set to null, which
     * marks that buffering is over: later posts made while inactive are dropped instead of stored.
     */
    private static ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();

    /**
     * Goes through the queue, so a deep link reported before the native side is active is
     * delivered after activation instead of being lost.
     */
    public static void callNativeDynamicLinkStart(final String deepLink, final boolean firstInstall)
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnDynamicLinkStart(deepLink, firstInstall);
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread and ignores the interface flag, unlike the send
     * and post methods.
     */
    public static void callNativeOnSurfaceChanged(Surface surface)
    {
        nativeOnSurfaceChanged(surface);
    }

    /**
     * Calls straight through on the current thread and discards the int that nativeRunMain
     * returns.
     */
    public static void callNativeRunMain()
    {
        nativeRunMain();
    }

    /**
     * Passes the activity and directory through immediately, with no flag check and no thread
     * switch.
     */
    public static void callNativeSetupJNI(Activity activity, String saveGameDirectory)
    {
        nativeSetupJNI(activity, saveGameDirectory);
    }

    /**
     * Schedules a one-time replay of the buffer on the main looper after 1 ms. The delayed task
     * already runs on the main thread, so the runOnUiThread inside it executes its body straight
     * away. The permit is held for the whole replay, so an enqueRunnable that misses the active
     * flag waits until the drain ends and then finds the queue null.
     */
    private static void executeQueueDelayed()
    {
        final Handler handler = new Handler(VAActivity.mSingleton.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                VAActivity.mSingleton.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Any poster blocked here during the drain resumes only after the
                            // queue has been nulled, so it takes the drop path rather than adding
                            // to a list nobody will read again.
                            semaphore.acquireUninterruptibly();
                            for (Runnable runnable : queue)
                            {
                                runnable.run();
                            }

                            queue.clear();
                            // Nulling the reference, not just clearing it, makes
                            // setNativeInterfaceActive skip later drains and makes enqueRunnable
                            // drop posts made while inactive.
                            queue = null;
                        }
                        finally
                        {
                            semaphore.release();
                        }
                    }
                });
            }
        }, 1);
    }

    /**
     * Runs one runnable on the UI thread after a 1 ms delay. This and the drain both run on the
     * single main thread, so the runnable never overlaps the drain's loop even though no permit is
     * taken here.
     */
    private static void executeRunnableDelayed(final Runnable runnable)
    {
        final Handler handler = new Handler(VAActivity.mSingleton.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                VAActivity.mSingleton.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        runnable.run();
                    }
                });
            }
        }, 1);
    }

    /**
     * Each post method captures its arguments as final locals for the anonymous Runnable, so the
     * values seen on the UI thread are the ones present at post time.
     */
    public static void postNativeDelete()
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnDelete();
            }
        });
    }

    /**
     * The text and cursor position are forwarded unchanged; no range check is made on
     * newCursorPosition.
     */
    public static void postNativeCommitText(final String composingText, final int newCursorPosition)
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeCommitText(composingText, newCursorPosition);
            }
        });
    }

    public static void postNativeCommitTextFinished()
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeCommitTextFinished();
            }
        });
    }

    /**
     * The first check reads the flag without the permit, as a fast path for the common active
     * case. Otherwise the permit is taken and there are three outcomes: before any drain, the
     * runnable is stored in the queue; after a drain while inactive, it is logged and dropped; if
     * activation arrived meanwhile, it is scheduled directly.
     */
    private static void enqueRunnable(final Runnable runnable)
    {
        if (isNativeInterfaceActive)
        {
            executeRunnableDelayed(runnable);
        }
        else
        {
            try
            {
                semaphore.acquireUninterruptibly();

                // Activation checks the queue under the same permit, so an activation that came in
                // since the check above is seen here.
                if (isNativeInterfaceActive)
                {
                    executeRunnableDelayed(runnable);
                }
                else if (queue == null)
                {
                    // The runnable is lost here and not retried, even if the interface is
                    // activated again later.
                    Log.i("VA", "NativeManager::enqueRunnable dropping runnable. Native interface deativated and queue already processed");
                }
                else
                {
                    queue.add(runnable);
                }
            }
            finally
            {
                semaphore.release();
            }
        }
    }

    /**
     * Like the other native methods, this is resolved through JNI against this class's fully
     * qualified name unless it is registered explicitly, so renaming the package, class or method
     * can break the link when it is first called.
     */
    private static native void nativeAppQuit();

    public static void postNativeAttestationError(final String errorMessage)
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeAttestationError(errorMessage);
            }
        });
    }

    public static void postNativeAttestationSuccess(final String jwsResult)
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeAttestationSuccess(jwsResult);
            }
        });
    }

    public static void postNativeBillingCancel()
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeBillingOnPurchaseCancel();
            }
        });
    }

    public static void postNativeBillingError(final String errorMessage)
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeBillingOnPurchaseError(errorMessage);
            }
        });
    }

    /**
     * The four values are passed by position into nativeBillingOnConsumed, whose parameter names
     * differ from these.
     */
    public static void postNativeBillingOnConsumed(final int responseCode, final String purchaseToken, final boolean bIsNewPurchase, final boolean bIsAdPurchase)
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeBillingOnConsumed(responseCode, purchaseToken, bIsNewPurchase, bIsAdPurchase);
            }
        });
    }

    public static void postNativeBillingOnInit(final boolean bIsPurchaseHistoryValid)
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeBillingOnInit(bIsPurchaseHistoryValid);
            }
        });
    }

    public static void postNativeBillingOnQueryDetailsError(final String errorMessage)
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeBillingOnQueryDetailsError(errorMessage);
            }
        });
    }

    public static void postNativeBillingOnQueryDetailsSuccess(final String detailsJson)
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeBillingOnQueryDetailsSuccess(detailsJson);
            }
        });
    }

    public static void postNativeBillingOnQueryPurchasesError(final String errorMessage)
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeBillingOnQueryPurchasesError(errorMessage);
            }
        });
    }

    public static void postNativeBillingOnQueryPurchasesSuccess(final String purchasesJson)
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeBillingOnQueryPurchasesSuccess(purchasesJson);
            }
        });
    }

    public static void postNativeBillingSuccess(final String purchaseJson)
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeBillingOnPurchaseSuccess(purchaseJson);
            }
        });
    }

    public static void postNativeOnAdmobVideoCancelled()
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnAdmobVideoCancelled();
            }
        });
    }

    public static void postNativeOnAdmobVideoLoaded(final boolean isSuccessful)
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnAdmobVideoLoaded(isSuccessful);
            }
        });
    }

    public static void postNativeOnAdmobVideoRewarded(final String currencyType, final int currencyAmount)
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnAdmobVideoRewarded(currencyType, currencyAmount);
            }
        });
    }

    public static void postNativeOnFacebookLoginCancel()
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnFacebookLoginCancel();
            }
        });
    }

    public static void postNativeOnFacebookLoginError(final String errorMessage)
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnFacebookLoginError(errorMessage);
            }
        });
    }

    public static void postNativeOnFacebookLoginStateChanged()
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnFacebookLoginStateChanged();
            }
        });
    }

    public static void postNativeOnFacebookLoginSuccess(final String userIdentifier, final String displayName, final String accessToken)
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnFacebookLoginSuccess(userIdentifier, displayName, accessToken);
            }
        });
    }

    public static void postNativeOnGMSLoginCancel()
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnLoginCancel();
            }
        });
    }

    public static void postNativeOnGMSLoginError(final String errorMessage)
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnLoginError(errorMessage);
            }
        });
    }

    public static void postNativeOnKeyDown(final int keyCode)
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnKeyDown(keyCode);
            }
        });
    }

    public static void postNativeOnKeyUp(final int keyCode)
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnKeyUp(keyCode);
            }
        });
    }

    public static void postNativeOnKeyboardFocusLost()
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnKeyboardFocusLost();
            }
        });
    }

    /**
     * The enum is turned into its ordinal only when the runnable runs, so a null provider fails on
     * the UI thread rather than at post time. Reordering the enum's constants also changes the
     * integer the native side receives.
     */
    public static void postNativeOnLoginSuccess(final String userIdentifier, final String displayName, final VAActivity.EVAAuthenticationProvider eAuthenticationProvider)
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnLoginSuccess(userIdentifier, displayName, eAuthenticationProvider.ordinal());
            }
        });
    }

    public static void postNativeOnSpecialCharacter(final int specialKeyEnum)
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnSpecialKey(specialKeyEnum);
            }
        });
    }

    public static void postNativeResourcesReady()
    {
        enqueRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                nativeResourcesReady();
            }
        });
    }

    private static native void nativeAppResume();

    private static native void nativeAppSuspend();

    private static native void nativeAttestationError(String error);

    private static native void nativeAttestationSuccess(String payload);

    private static native void nativeBillingOnConsumed(int errorCode, String errorMessage, boolean bIsNewPurchase, boolean bIsAdPurchase);

    private static native void nativeBillingOnInit(boolean bIsPurchaseHistoryValid);

    private static native void nativeBillingOnPurchaseCancel();

    private static native void nativeBillingOnPurchaseError(String errorMessage);

    private static native void nativeBillingOnPurchaseSuccess(String purchaseJson);

    private static native void nativeBillingOnQueryDetailsError(String errorMessage);

    private static native void nativeBillingOnQueryDetailsSuccess(String detailsJson);

    private static native void nativeBillingOnQueryPurchasesError(String errorMessage);

    private static native void nativeBillingOnQueryPurchasesSuccess(String purchasesJson);

    private static native void nativeCommitText(String text, int newCursorPosition);

    private static native void nativeCommitTextFinished();

    private static native void nativeLog(int logLevel, String message);

    private static native void nativeOnAdmobVideoCancelled();

    private static native void nativeOnAdmobVideoLoaded(boolean isSuccessful);

    private static native void nativeOnAdmobVideoRewarded(String currencyType, int currencyAmount);

    private static native void nativeOnDelete();

    private static native void nativeOnDynamicLinkStart(String deepLink, boolean firstInstall);

    private static native void nativeOnFacebookLoginCancel();

    private static native void nativeOnFacebookLoginError(String strErrorMessage);

    private static native void nativeOnFacebookLoginStateChanged();

    private static native void nativeOnFacebookLoginSuccess(String userIdentifier, String displayName, String token);

    private static native void nativeOnKeyboardFocusLost();

    /**
     * Dropped silently while inactive; unlike the post methods, nothing is buffered for later
     * replay.
     */
    public static void sendNativeAppQuit()
    {
        if (isNativeInterfaceActive)
        {
            nativeAppQuit();
        }
    }

    public static void sendNativeAppResume()
    {
        if (isNativeInterfaceActive)
        {
            nativeAppResume();
        }
    }

    public static void sendNativeAppSuspend()
    {
        if (isNativeInterfaceActive)
        {
            nativeAppSuspend();
        }
    }

    /**
     * The level is used only on the native path; the fallback always writes at info level under
     * the tag "VA".
     */
    public static void sendNativeLog(int level, final String message)
    {
        if (isNativeLogActive)
        {
            nativeLog(level, message);
        }
        else
        {
            Log.i("VA", message);
        }
    }

    public static void sendNativeOnOrientationChanged(int orientation)
    {
        if (isNativeInterfaceActive)
        {
            nativeOnOrientationChanged(orientation);
        }
    }

    /**
     * A resize arriving while inactive is not replayed, so the native side learns the size only
     * from a later call made after activation.
     */
    public static void sendNativeOnResize(int width, int height, int format, int density, int orientation, float refreshRate)
    {
        if (isNativeInterfaceActive)
        {
            nativeOnResize(width, height, format, density, orientation, refreshRate);
        }
    }

    public static void sendNativeOnSurfaceCreated()
    {
        if (isNativeInterfaceActive)
        {
            nativeOnSurfaceCreated();
        }
    }

    public static void sendNativeOnSurfaceDestroyed()
    {
        if (isNativeInterfaceActive)
        {
            nativeOnSurfaceDestroyed();
        }
    }

    /**
     * Touch events that arrive while inactive are discarded one by one; no partial gesture state
     * is kept on this side.
     */
    public static void sendNativeOnTouch(int touchAction, int pointerId, float touchX, float touchY,
            float pressure)
    {
        if (isNativeInterfaceActive)
        {
            nativeOnTouch(touchAction, pointerId, touchX, touchY, pressure);
        }
    }

    /**
     * Setting false only clears the flag. If the queue was empty at activation it was never
     * nulled. For example, activate with nothing queued, deactivate, then post twice: both posts
     * are buffered, and the next activation drains them.
     */
    public static void setNativeInterfaceActive(boolean isActive)
    {
        // The flag is written before the permit is taken. A poster that stored into the queue just
        // before this line is therefore caught by the non-empty check below, and any poster that
        // takes the permit afterwards sees the flag and dispatches directly.
        isNativeInterfaceActive = isActive;
        if (isNativeInterfaceActive)
        {
            try
            {
                semaphore.acquireUninterruptibly();
                // The null test skips a drain that has already happened. The isEmpty test avoids
                // scheduling an empty drain, and it leaves the queue non-null so buffering can
                // resume after a later deactivation.
                if (queue != null && !queue.isEmpty())
                {
                    executeQueueDelayed();
                }
            }
            finally
            {
                semaphore.release();
            }
        }
    }

    public static void setNativeLogActive(boolean isActive)
    {
        isNativeLogActive = isActive;
    }

    private static native void nativeOnKeyDown(int keyCode);

    private static native void nativeOnKeyUp(int keyCode);

    private static native void nativeOnLoginCancel();

    private static native void nativeOnLoginError(String errorMessage);

    /**
     * loginSystem receives the enum ordinal from postNativeOnLoginSuccess, not the enum itself.
     */
    private static native void nativeOnLoginSuccess(String userIdentifier, String userName, int loginSystem);

    private static native void nativeOnOrientationChanged(int orientation);

    private static native void nativeOnResize(int width, int height, int format, int density, int orientation,
            float refreshRate);

    private static native void nativeOnSpecialKey(int specialKeyEnum);

    private static native void nativeOnSurfaceChanged(Surface surface);

    private static native void nativeOnSurfaceCreated();

    private static native void nativeOnSurfaceDestroyed();

    /**
     * Receives touchX and touchY from sendNativeOnTouch unchanged, by position.
     */
    private static native void nativeOnTouch(int touchAction, int pointerId, float raw_x, float raw_y,
            float pressure);

    private static native void nativeResourcesReady();

    /**
     * The int result is ignored by callNativeRunMain.
     */
    private static native int nativeRunMain();

    /**
     * Receives the activity and save directory from callNativeSetupJNI with no checks.
     */
    private static native void nativeSetupJNI(Activity thisActivity, String saveGameDirectory);
}
