// Stand-in for Google Mobile Ads (gms ads): SDK entry point and the SDK-wide settings. Written from
// this project's callers; only the members they call. There is no ad network behind it.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    static float volume = 1f;
    static boolean muted;

    /** Initialise: nothing to set up, there is no ad network. */
    public static void initialize(Context context) {
    }

    /** App ad volume, 0..1. */
    public static void setAppVolume(float volume) {
        // The volume is only stored here; the real SDK applies it to ad playback.
        MobileAds.volume = volume;
    }

    /** App muted flag for ads. */
    public static void setAppMuted(boolean muted) {
        MobileAds.muted = muted;
    }
}
