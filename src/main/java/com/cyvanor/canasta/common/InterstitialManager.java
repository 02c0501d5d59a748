/*
 * Loads one interstitial ad at a time, trying ad unit IDs from remote config in order, and shows
 * it on request. load starts the cascade when consent allows and no ad is held. The load callbacks
 * on this object either try the next unit or store the ad in interstitial, and show displays it
 * once and clears it, so another load is needed before the next show.
 */
package com.cyvanor.canasta.common;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.cyvanor.canasta.MainActivity;

public class InterstitialManager extends InterstitialAdLoadCallback {
    private MainActivity activity;
    public InterstitialAd interstitial;
    private int currentIndex;
    private String[] adUnitIds;

    public InterstitialManager(Activity activity) {
        this.activity = (MainActivity)activity;
    }

    private boolean isLoaded() {
        return interstitial != null;
    }

    private void loadAt(int index) {
        currentIndex = index;
        String adUnitId = adUnitIds[index];
        AdRequest.Builder builder = new AdRequest.Builder();
        // After release the activity is null and loading stops here.
        if (activity == null) return;
        if (activity.consentManager.needsNonPersonalizedAds()) {
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
        InterstitialAd.load(activity, adUnitId, builder.build(), this);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        // A failure moves straight to the next unit with no delay; after the last unit nothing
        // more is tried until load is called again.
        if (adUnitIds.length > 1 && currentIndex < adUnitIds.length - 1)
            loadAt(currentIndex + 1);
    }

    public void release() {
        activity = null;
    }

    public void load() {
        adUnitIds = activity.getRemoteConfig().getString("adInterstitialIDs").split(",");
        com.google.android.gms.ads.MobileAds.setAppMuted(false);
        if (!activity.consentManager.checkInterstitialConsent(this)) return;
        if (isLoaded()) return;
        // Starts at the third ID from the end: 4 IDs start at index 1.
        loadAt(Math.max(0, adUnitIds.length - 3));
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        interstitial = ad;
    }

    public void show() {
        if (isLoaded()) {
            interstitial.show(activity);
            interstitial = null;
        } else if (!activity.consentManager.checkInterstitialConsent(this)) {
            activity.consentManager.onInterstitialSkipped();
        }
    }
}
