/* Stand-in for the Play billing library (com.android.billingclient.api); see BillingClient. */
package com.android.billingclient.api;

/**
 * Returns the builder's single instance and never checks that SkuDetails was set; the Play
 * library's build() rejects a missing SkuDetails with IllegalArgumentException.
 */
public final class BillingFlowParams {
    private SkuDetails mSkuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    public SkuDetails getSkuDetails() {
        return mSkuDetails;
    }

    public static final class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mParams.mSkuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}
