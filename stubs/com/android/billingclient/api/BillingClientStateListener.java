// Stand-in for Google Play Billing (billing 3.x API): connection callbacks. Written from this
// project's callers; only the members they call.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
