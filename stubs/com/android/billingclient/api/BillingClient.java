// Stand-in for Google Play Billing (billing 3.x API): the client. Written from this project's
// callers; only the members they call. There is no store behind it: it connects, offers details for
// any product asked for, and owns nothing, so a purchase flow ends as cancelled by the user. Only a
// test's own call to setOwnedForTest marks a product as owned (then it is listed by queryPurchases and
// a purchase flow for it answers ITEM_ALREADY_OWNED). Callbacks are posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    private static final Set<String> owned = new LinkedHashSet<>();
    private static final Set<String> acknowledged = new LinkedHashSet<>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Only for tests: the store now says the product is owned. */
    public static synchronized void setOwnedForTest(String sku) {
        owned.add(sku);
    }

    /** Only for tests: the store owns nothing again. */
    public static synchronized void clearOwnedForTest() {
        owned.clear();
        acknowledged.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
        handler.removeCallbacksAndMessages(null);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready)
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (SkuType.INAPP.equals(skuType))
                for (String sku : owned)
                    purchases.add(new Purchase(sku, acknowledged.contains(sku)));
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), purchases);
    }

    /**
     * Neither this nor acknowledgePurchase checks isReady, where the library answers
     * SERVICE_DISCONNECTED to the listener before the connection is set up.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus)
            details.add(new SkuDetails(sku, params.type));
        handler.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready)
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        boolean isOwned;
        synchronized (BillingClient.class) {
            isOwned = owned.contains(params.skuDetails.getSku());
        }
        int code = isOwned ? BillingResponseCode.ITEM_ALREADY_OWNED : BillingResponseCode.USER_CANCELED;
        handler.post(() -> listener.onPurchasesUpdated(new BillingResult(code), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (String sku : owned)
                if (new Purchase(sku, false).getPurchaseToken().equals(params.purchaseToken)) {
                    acknowledged.add(sku);
                    code = BillingResponseCode.OK;
                }
        }
        int result = code;
        handler.post(() -> ackListener.onAcknowledgePurchaseResponse(new BillingResult(result)));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * No checks here; the library's build throws IllegalArgumentException without a context or
         * listener, and in this API also when enablePendingPurchases was not called.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }
}
