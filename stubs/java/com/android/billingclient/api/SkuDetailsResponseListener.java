// Stands in for com.android.billingclient.api.SkuDetailsResponseListener (Play Billing 3.x).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
