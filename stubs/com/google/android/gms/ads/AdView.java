// Stand-in for Google Mobile Ads (gms ads): a banner view. Written from this project's callers; only
// the members they call. There is no ad network: it shows a plain "Ad" placeholder of its AdSize and
// reports each load through its listener on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener listener;
    private Runnable pendingLoad;
    private boolean paused;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(0xFF2E6DA4);
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * These setters here accept repeated calls; the library throws IllegalStateException when the
     * unit id or the size is set a second time.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * A missing unit id or size is reported as onAdFailedToLoad with code 1, where the library's
     * loadAd throws IllegalStateException.
     */
    public void loadAd(AdRequest request) {
        handler.removeCallbacks(pendingLoad);
        pendingLoad = new Runnable() {
            @Override
            public void run() {
                pendingLoad = null;
                AdListener l = listener;
                if (l == null)
                    return;
                // Nothing to fetch: a request with a unit id loads the placeholder.
                if (adUnitId == null || adUnitId.trim().isEmpty() || adSize == null)
                    l.onAdFailedToLoad(new LoadAdError(1, "Invalid request: no ad unit id or size"));
                else
                    l.onAdLoaded();
            }
        };
        if (!paused)
            handler.post(pendingLoad);
    }

    /** Destroy: drops a pending load and the listener. */
    public void destroy() {
        handler.removeCallbacks(pendingLoad);
        pendingLoad = null;
        listener = null;
    }

    /** Is a load in progress. */
    public boolean isLoading() {
        return pendingLoad != null;
    }

    /** Pause: a pending load reports only after resume(). */
    public void pause() {
        paused = true;
        handler.removeCallbacks(pendingLoad);
    }

    /** Resume. */
    public void resume() {
        paused = false;
        if (pendingLoad != null)
            handler.post(pendingLoad);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize != null) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(adSize.getWidthInPixels(getContext()), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(adSize.getHeightInPixels(getContext()), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
