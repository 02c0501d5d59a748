// Stand-in for Google Play Billing (billing 3.x API): an owned product. Written from this
// project's callers; only the members they call.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final String sku;
    private final boolean acknowledged;

    Purchase(String sku, boolean acknowledged) {
        this.sku = sku;
        this.acknowledged = acknowledged;
    }

    /**
     * Always PURCHASED here; the library can also report PENDING or UNSPECIFIED_STATE.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    /** The product ids of this purchase. */
    public ArrayList<String> e() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(sku);
        return skus;
    }

    public String getPurchaseToken() {
        return "token." + sku;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public static class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final BillingResult result;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult result, List<Purchase> purchases) {
            this.result = result;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return result.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
