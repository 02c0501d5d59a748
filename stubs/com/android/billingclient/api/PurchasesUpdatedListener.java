// Stand-in for Google Play Billing (billing 3.x API): purchase flow result. Written from this
// project's callers; only the members they call.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
