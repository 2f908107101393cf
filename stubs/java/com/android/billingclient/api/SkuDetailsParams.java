/* Stand-in for the Play billing library (com.android.billingclient.api); see BillingClient. */
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {
    private List<String> mSkusList;
    private String mSkuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return mSkusList;
    }

    public String getSkuType() {
        return mSkuType;
    }

    public static final class Builder {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            mParams.mSkusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            mParams.mSkuType = type;
            return this;
        }

        /**
         * Accepts a null SKU type or SKU list; the Play library's build() throws
         * IllegalArgumentException for either.
         */
        public SkuDetailsParams build() {
            return mParams;
        }
    }
}
