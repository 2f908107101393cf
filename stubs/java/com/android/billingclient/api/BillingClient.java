/*
 * Stand-in for the Play billing library (com.android.billingclient.api), which needs the Play
 * Store's billing service. The store is PlayStore: a catalogue of SkuDetails and the user's owned
 * Purchases, both empty unless a test's own call fills them. Setup succeeds when the Play Store
 * app (com.android.vending) is installed; a purchase flow never takes a payment and ends as a
 * user cancel a second later. Callbacks arrive on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingClient {
    private static final long PURCHASE_SCREEN_MS = 1000;

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * build here never checks its input, while the library's build throws
         * IllegalArgumentException when no listener was set or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }

    private final Context mContext;
    private final PurchasesUpdatedListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mReady;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mContext = context;
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public void startConnection(final BillingClientStateListener listener) {
        boolean storeInstalled;
        try {
            mContext.getPackageManager().getPackageInfo("com.android.vending", 0);
            storeInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            storeInstalled = false;
        }
        mReady = storeInstalled;
        final BillingResult setup = storeInstalled ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.BILLING_UNAVAILABLE, "Play Store app is not installed");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(setup);
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void endConnection() {
        mReady = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : PlayStore.catalogue) {
            if (params.getSkusList().contains(details.getSku()) && details.getType().equals(params.getSkuType())) {
                found.add(details);
            }
        }
        final BillingResult queried = mReady ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(queried, mReady ? found : null);
            }
        });
    }

    /**
     * Opens the purchase screen for a catalogue item; the user leaves it a second later without
     * paying.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mReady) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        if (!PlayStore.catalogue.contains(params.getSkuDetails())) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "unknown item " + params.getSkuDetails().getSku());
        }
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "no payment taken"), null);
            }
        }, PURCHASE_SCREEN_MS);
        return result(BillingResponseCode.OK, "");
    }

    /**
     * skuType is ignored, so every owned purchase comes back whatever its type, while the library
     * returns only purchases of the asked type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!mReady) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), new ArrayList<>(PlayStore.owned));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        int code = mReady ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED;
        if (mReady) {
            for (Iterator<Purchase> it = PlayStore.owned.iterator(); it.hasNext(); ) {
                if (it.next().getPurchaseToken().equals(params.getPurchaseToken())) {
                    it.remove();
                    code = BillingResponseCode.OK;
                    break;
                }
            }
        }
        final BillingResult consumed = result(code, "");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(consumed, params.getPurchaseToken());
            }
        });
    }
}
