/*
 * Tracks, through the Play Billing client, whether the user owns the ad-removal and link-removal
 * products, and starts the ad-removal purchase. The constructor builds the client with this object
 * as its listener and at once asks for a connection with a pending check. When setup finishes,
 * onBillingSetupFinished runs the stored action, either a restore or a buy. Both queried purchases
 * and new ones pass through handlePurchase, which updates the flags, marks a menu screen for
 * redraw and acknowledges the purchase. queryPending lets only one connection attempt or product
 * lookup run at a time, and the callbacks clear it.
 */
package com.cyvanor.canasta.common;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cyvanor.canasta.MainActivity;

import java.util.Collections;
import java.util.List;

public class BillingManager implements BillingClientStateListener,
		PurchasesUpdatedListener,
		SkuDetailsResponseListener {

	private MainActivity activity;
	private boolean destroyed;
	private BillingClient billingClient;
	/**
	 * Set while a connection attempt or product-details lookup is outstanding; requestAction and
	 * launchPurchase start nothing new while it is true.
	 */
	private boolean queryPending;
	private boolean connected;
	private boolean adsEnabled;
	private boolean linksEnabled;
	/**
	 * Holds what runs after the next successful setup: check restores purchases, buy relaunches
	 * the ad-removal purchase. Each requestAction overwrites it, so only the latest request
	 * survives.
	 */
	private PendingAction pendingAction;

	public BillingManager(MainActivity activity) {
		destroyed = false;
		queryPending = false;
		// Ads and links start enabled and stay so until a matching purchased item is seen.
		adsEnabled = true;
		linksEnabled = true;
		pendingAction = PendingAction.none;

		this.activity = activity;
		connected = false;
		// Any exception from building or connecting is swallowed, which can leave billingClient
		// null; restorePurchases and launchPurchase test for null.
		try {
			BillingClient.Builder builder = BillingClient.newBuilder(activity);
			builder.setListener(BillingManager.this);
			builder.enablePendingPurchases();
			billingClient = builder.build();
			requestAction(PendingAction.check);// Kick first request immediately
		} catch (Exception ignored) {
		}

		// Marks a visible menu for redraw so it shows the current billing state.
		GameScreenFragment screen = activity.gameLoop.screen;
		if (screen instanceof MenuLayout) {
			screen.redrawNeeded = true;
		}
	}

	private void setNoAdsOwned(boolean owned) {
		// Owning the product hides any banner at once; passing false only sets the flag back.
		adsEnabled = !owned;
		if (!adsEnabled) {
			activity.showScreen(ScreenCommand.HIDE_AD);
		}

		GameScreenFragment screen = activity.gameLoop.screen;
		if (screen instanceof MenuLayout) {
			screen.redrawNeeded = true;
		}
	}

	private void setNoLinksOwned(boolean owned) {
		linksEnabled = !owned;

		GameScreenFragment screen = activity.gameLoop.screen;
		if (screen instanceof MenuLayout) {
			screen.redrawNeeded = true;
		}
	}

	// Called when an in-app product is purchased.
	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		// Clears the flag that launchPurchase left set while the purchase flow was on screen.
		queryPending = false;
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				handlePurchase(purchase);
			}
		}
		// An already-owned result triggers a full re-query, so the flags still pick up the owned
		// item.
		if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			restorePurchases();
		}
	}

	@Override
	public void onBillingSetupFinished(BillingResult result) {
		if (destroyed) {
			return;
		}
		// Only BILLING_UNAVAILABLE marks the manager disconnected; other error codes leave
		// connected true but run no pending action.
		connected = result.getResponseCode() != BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
		// The action is taken and reset before it runs, so a restore or buy that has to reconnect
		// can store a fresh action.
		PendingAction action = pendingAction;
		pendingAction = PendingAction.none;
		queryPending = false;

		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			connected = true;
			if (action == PendingAction.check) {
				restorePurchases();
			}
			if (action == PendingAction.buy) {
				buyNoAds();
			}
		}
	}

	@Override
	public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails) {
		// Only the first details entry is used; with none, the flag is cleared so a later purchase
		// can start.
		if (skuDetails != null && skuDetails.size() > 0) {
			BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
			builder.setSkuDetails(skuDetails.get(0));
			BillingFlowParams params = builder.build();

			// While the flow is shown, queryPending stays set until onPurchasesUpdated clears it;
			// any other response code falls through and clears it here.
			BillingResult responseCode = billingClient.launchBillingFlow(activity, params);
			if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
				restorePurchases();
				return;
			} else if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				// The relevant information is reported through the onPurchasesUpdated callback method
				return;
			}
		}
		queryPending = false;
	}

	@Override
	public void onBillingServiceDisconnected() {
	}

	// This forces a re-evaluation of all owned purchases
	void restorePurchases() {
		// When the client is ready, this queries synchronously. Otherwise it reconnects with a
		// check action, and after setup that action calls this method again.
		if (!destroyed && billingClient != null) {
			if (billingClient.isReady()) {
				Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
				if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					for (Purchase purchase : result.getPurchasesList()) {
						handlePurchase(purchase);
					}
				}
				queryPending = false;
			} else {
				requestAction(PendingAction.check);
			}
		}
	}

	public void destroy() {
		// Set first so that setup callbacks, restores and purchase launches arriving afterwards
		// return early.
		destroyed = true;

		billingClient.endConnection();
		billingClient = null;
		activity = null;
	}

	// This is called when one purchase is encountered, be it a query result or new transaction
	void handlePurchase(Purchase purchase) {
		// Only purchased items are applied; pending ones wait for a later query or update. Because
		// the state is already PURCHASED here, both setters always receive true, so this path can
		// only turn ads or links off.
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			if (purchase.e().contains("canasta.no_ads")) {
				setNoAdsOwned(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
			}
			if (purchase.e().contains("canasta.no_links")) {
				setNoLinksOwned(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
            }
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
				builder.setPurchaseToken(purchase.getPurchaseToken());
				AcknowledgePurchaseParams params = builder.build();

				// The acknowledgement result goes to an empty callback and is not checked.
				billingClient.acknowledgePurchase(params, ackResult -> { });
			}
		}
	}

	public boolean isAdsEnabled() {
		return adsEnabled;
	}

	public boolean canShowAds() {
		// Ads need both a usable billing connection and no ad-removal purchase.
		return connected && adsEnabled;
	}

	public boolean isLinksEnabled() {
		return linksEnabled;
	}

	public void refreshPurchases() {
		restorePurchases();
	}

	public void buyNoAds() {
		launchPurchase("canasta.no_ads");
	}

	private void launchPurchase(String sku) {
		// Requests are dropped silently when destroyed, disconnected, without a client, or while
		// another request runs.
		if (destroyed) return;
		if (!connected) return;
		if (billingClient == null) return;
		if (queryPending) return;

		// Check if service is already connected
		if (!billingClient.isReady()) {
			// Defers the purchase: after setup, onBillingSetupFinished calls buyNoAds again.
			requestAction(PendingAction.buy);
			return;
		}

		// Stays set until onSkuDetailsResponse or onPurchasesUpdated; a throw while querying
		// clears it at once.
		queryPending = true;
		// Query the product details; the billing flow is launched from the response
		try {
			SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
			builder.setSkusList(Collections.singletonList(sku));
			builder.setType(BillingClient.SkuType.INAPP);
			billingClient.querySkuDetailsAsync(builder.build(), BillingManager.this);
		} catch(Throwable e) {
			queryPending = false;
		}
	}

	private void requestAction(PendingAction action) {
		pendingAction = action;
		// With a request already outstanding, only the action is recorded, and it runs whenever a
		// connection setup next completes.
		if (queryPending) {
			return;
		}
		queryPending = true;

		// Start the connection after the billing client has been created.
		billingClient.startConnection(BillingManager.this);
	}

	private enum PendingAction {none, check, buy}
}
