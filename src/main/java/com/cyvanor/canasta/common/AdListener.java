/*
 * Logs banner load results at debug level under the "Ads" tag, and subclasses inherit this
 * logging.
 */
package com.cyvanor.canasta.common;

import android.util.Log;

import com.google.android.gms.ads.LoadAdError;

/**
 * Base of the app's banner listeners: logs each result.
 */
public class AdListener extends com.google.android.gms.ads.AdListener {
    private static final String TAG = "Ads";

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        Log.d(TAG, "banner failed to load: " + error);
    }

    @Override
    public void onAdLoaded() {
        Log.d(TAG, "banner loaded");
    }
}
