// Stand-in for Google Play Billing (billing 3.x API): a product's details. Written from this
// project's callers; only the members they call.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }
}
