// Stands in for com.android.billingclient.api.BillingFlowParams (Play Billing 3.x): the product a
// purchase flow is for. The stand-in has no store to start a flow in, so the product is not kept.
package com.android.billingclient.api;

public final class BillingFlowParams {
    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
