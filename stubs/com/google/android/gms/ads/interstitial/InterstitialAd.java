// Stand-in for Google Mobile Ads (gms ads): a full-screen ad. Written from this project's callers;
// only the members they call. There is no ad network: a load reports on the main looper, and show()
// opens a plain "Ad" placeholder dialog once; a tap closes it.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private boolean shown;

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        // This stub always answers on the main looper without a network request, and only a blank
        // ad unit id fails; the SDK can also fail with network or no-fill errors.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty())
                callback.onAdFailedToLoad(new LoadAdError(1, "Invalid request: no ad unit id"));
            else
                callback.onAdLoaded(new InterstitialAd());
        });
    }

    public void show(Activity activity) {
        if (shown || activity == null || activity.isFinishing())
            return;
        shown = true;
        // A plain dialog stands in for the ad; the SDK opens its own full-screen ad and reports
        // through a FullScreenContentCallback.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView label = new TextView(activity);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setTextSize(48);
        label.setGravity(Gravity.CENTER);
        label.setBackgroundColor(0xFF2E6DA4);
        label.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(label);
        dialog.show();
    }
}
