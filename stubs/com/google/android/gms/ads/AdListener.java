// Stand-in for Google Mobile Ads (gms ads): banner load callbacks. Written from this project's
// callers; only the members they call.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    /** The ad has loaded. */
    public void onAdLoaded() {
    }
}
