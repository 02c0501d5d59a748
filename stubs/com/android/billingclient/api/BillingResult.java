// Stand-in for Google Play Billing (billing 3.x API): a response code. Written from this
// project's callers; only the members they call.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
