// Stand-in for Google Play Billing (billing 3.x API): product details result. Written from this
// project's callers; only the members they call.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails);
}
