/*
 * Shows a banner ad that works through ad unit IDs read from remote config and refreshes itself on
 * a timer. load reads the settings and, once consent allows, calls loadAd, which prepares
 * pendingAd. The shared BannerListener then either moves to the next unit when a load fails or,
 * when one succeeds, calls showAd to swap pendingAd into shownAd and into the view. The refresh
 * countdown lives in refreshStart and remainingDelay: attach, visibility and resume restart it,
 * and detach pauses it. Methods touching the two ad views synchronize on this view.
 */
package com.cyvanor.canasta.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.cyvanor.canasta.common.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.cyvanor.canasta.MainActivity;

public class AdBannerView extends FrameLayout {

    private MainActivity activity;
    private AdView shownAd;
    private AdView pendingAd;
    private BannerListener listener;
    private AdSize adSize;
    private String[] adUnitIds;
    private int currentIndex;
    /**
     * Acceleration setting that shownAd was last shown with; when accelerated differs from it,
     * loadAd will not reuse shownAd.
     */
    private boolean lastAccelerated = true;
    private boolean reuseAds = true;
    private long adTimeout;
    /**
     * Uptime when the current refresh countdown started, or 0 when none is scheduled; refreshTask
     * checks it to ignore a canceled run.
     */
    private long refreshStart;
    /**
     * Milliseconds still to wait before a refresh; cancelRefresh subtracts the time already
     * waited, so the countdown resumes rather than restarts.
     */
    private long remainingDelay;
    private boolean accelerated = true;
    private Handler handler = new Handler();

    public AdBannerView(Context context) {
        super(context);
        activity = (MainActivity)context;
        listener = new BannerListener();
    }

    /**
     * A pending ad for a different unit is dropped, and destroyed only if it is not also on
     * screen. shownAd is then reused when reuse is on, the unit matches and the acceleration
     * setting is unchanged; otherwise a new AdView is built on the application context.
     */
    private synchronized void loadAd(int index) {
        currentIndex = index;
        String adUnitId = adUnitIds[index];

        if (pendingAd != null && !pendingAd.getAdUnitId().equals(adUnitId)) {
            if (pendingAd != shownAd)
                pendingAd.destroy();
            pendingAd = null;
        }

        if (pendingAd == null) {
            if (reuseAds
                    && shownAd != null && shownAd.getAdUnitId().equals(adUnitId)
                    && lastAccelerated == accelerated)
                pendingAd = shownAd;
            else {
                pendingAd = new AdView(activity.getApplicationContext());
                pendingAd.setAdUnitId(adUnitId);
                pendingAd.setAdSize(adSize);
            }
        }

        AdRequest.Builder builder = new AdRequest.Builder();
        // Asks for non-personalized ads through the AdMob extras when the consent manager requires
        // it.
        if (activity.consentManager.needsNonPersonalizedAds()) {
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
        AdRequest request = builder.build();

        // Uses a software layer when remote config turns hardware acceleration off.
        if (!accelerated)
            pendingAd.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        pendingAd.setAdListener(listener);
        pendingAd.loadAd(request);

        // With nothing on screen or only one unit, the pending ad goes in at once; otherwise the
        // current ad stays until onAdLoaded swaps the new one in.
        if (shownAd == null || adUnitIds.length == 1)
            showAd();
    }

    private synchronized void showAd() {
        lastAccelerated = accelerated;
        // When pendingAd is the reused shownAd there is nothing to swap.
        if (shownAd == pendingAd)
            return;

        // The old ad is removed and destroyed before the new one is attached, so the frame holds
        // one AdView at a time.
        if (shownAd != null) {
            removeAllViews();
            shownAd.destroy();
        }

        shownAd = pendingAd;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        );
        addView(shownAd, 0, params);
    }

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // A refreshStart of 0 means cancelRefresh ran after this was posted.
            if (refreshStart == 0) return;
            // Refreshes only while the activity runs and the banner is visible, and not while a
            // load is already in flight.
            if (!activity.paused && isShown()) {
                synchronized (AdBannerView.this) {
                    if (pendingAd == null || !pendingAd.isLoading())
                        load();
                }
            }
        }
    };

    private void scheduleRefresh() {
        refreshStart = SystemClock.uptimeMillis();
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, Math.max(0, remainingDelay));
    }

    /**
     * Example: with remainingDelay 60000 and a detach 20000 ms after scheduling, 40000 remains for
     * the next scheduleRefresh.
     */
    private void cancelRefresh() {
        handler.removeCallbacks(refreshTask);
        if (refreshStart > 0)
            remainingDelay -= Math.max(0, SystemClock.uptimeMillis() - refreshStart);
        refreshStart = 0;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public synchronized void destroy() {
        cancelRefresh();

        if (shownAd != null) {
            // Listeners are cleared before destroying so a late load callback cannot show a
            // destroyed ad; pendingAd is nulled when it is the same object so it is not destroyed
            // twice.
            shownAd.setAdListener(null);
            shownAd.destroy();

            if (shownAd == pendingAd)
                pendingAd = null;
            shownAd = null;
        }

        if (pendingAd != null) {
            pendingAd.setAdListener(null);
            pendingAd.destroy();
            pendingAd = null;
        }

        removeAllViews();
    }

    public boolean isEmpty() {
        // A banner 2 pixels tall or less counts as empty.
        return shownAd == null || shownAd.getHeight() <= 2;
    }

    @Override
    public synchronized void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (shownAd != null && adTimeout > 0)
            scheduleRefresh();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelRefresh();
    }

    @Override
    public synchronized void onVisibilityChanged(View view, int visibility) {
        if (visibility == View.VISIBLE && shownAd != null && adTimeout > 0)
            scheduleRefresh();
    }

    public void load() {
        adTimeout = activity.getRemoteConfig().getLong("adTimeout");
        adUnitIds = activity.getRemoteConfig().getString("adBannerIDs").split(",");
        reuseAds = activity.getRemoteConfig().getBoolean("adBannerReuse");
        accelerated = activity.getRemoteConfig().getBoolean("adBannerAccelerated");

        com.google.android.gms.ads.MobileAds.setAppMuted(true);

        // Starts at the third unit from the end, so only the last three IDs are tried: 5 IDs start
        // at index 2, 2 IDs at index 0.
        if (activity.consentManager.checkConsent(this))
            loadAd(Math.max(0, adUnitIds.length - 3));
    }

    public synchronized void pause() {
        if (shownAd != null)
            shownAd.pause();
    }

    public synchronized void resume() {
        if (shownAd != null)
            shownAd.resume();

        if (shownAd != null && adTimeout > 0)
            scheduleRefresh();
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    private class BannerListener extends AdListener {
        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            // Try the next ad unit, or retry later when all have failed
            if (adUnitIds.length > 1 && currentIndex < adUnitIds.length - 1) {
                // The cascade stops here while the activity is paused or the banner is hidden.
                if (!activity.paused && isShown())
                    loadAd(currentIndex + 1);
            } else if (adTimeout > 0) {
                // After the last unit fails, a retry is scheduled 30 seconds out, whatever
                // adTimeout is.
                remainingDelay = 30 * 1000;
                scheduleRefresh();
            }
        }

        @Override
        public void onAdLoaded() {
            // Cancels any retry countdown left from an earlier failure before a new countdown
            // starts.
            cancelRefresh();
            super.onAdLoaded();
            synchronized (AdBannerView.this) {
                if (pendingAd != null) {
                    // Exceptions from swapping or laying out the ad are swallowed so the next
                    // refresh is still scheduled.
                    try {
                        showAd();
                        shownAd.requestLayout();
                    } catch (Exception ignored) {
                    }
                    if (adTimeout > 0) {
                        // adTimeout is in seconds: 60 gives a 60000 ms wait before the next load.
                        remainingDelay = adTimeout * 1000;
                        scheduleRefresh();
                    }
                }
            }
        }
    }
}
