/*
 * Holds the session's ad-consent flag in one static field, shared by the whole process, and
 * derives banner sizes from the display metrics. initAds resets the flag to null and
 * setUserConsent fills it.
 */
package com.cyvanor.canasta.common;

import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdSize;
import com.cyvanor.canasta.MainActivity;

/**
 * App-side ad settings: the user's consent as last reported, and the adaptive banner size.
 */
public class AdsHelper {
    /** Null until ConsentManager reports a known consent status. */
    private static Boolean personalized;

    /** Starts a session with the consent not yet known. */
    public static void initAds() {
        personalized = null;
    }

    public static void setUserConsent(MainActivity activity, boolean personalizedAds) {
        personalized = personalizedAds;
    }

    /** True or false once consent is known, null before. */
    public static Boolean isPersonalized() {
        return personalized;
    }

    /**
     * A banner as wide as widthDp, anchored to the screen edge: its height is 15% of the screen
     * height in dp, kept between 50 and 90 dp. For example a 392 x 800 dp screen gives 392 x 90.
     */
    public static AdSize getAdaptiveBannerSize(MainActivity activity, int widthDp) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Pixels become dp by dividing by density: 1920 px at density 3.0 gives 640 dp, whose 15%
        // is 96, which is then clamped to 90.
        int screenHeightDp = Math.round(metrics.heightPixels / metrics.density);
        // A 300 dp tall screen gives 45, which is raised to 50. A 480 dp screen gives 72, which
        // stays as it is.
        int heightDp = Math.max(50, Math.min(90, Math.round(screenHeightDp * 0.15f)));
        return new AdSize(widthDp, heightDp);
    }
}
