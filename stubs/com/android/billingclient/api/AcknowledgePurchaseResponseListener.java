// Stand-in for Google Play Billing (billing 3.x API): acknowledge result. Written from this
// project's callers; only the members they call.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
