// Stand-in for Google Mobile Ads (gms ads): SDK entry point. Written from this project's callers;
// only the members they call. There is no ad network behind it.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** Initialise: nothing to set up, there is no ad network. */
    public static void a(Context context) {
    }

    /** Same as setAppVolume. */
    public static void c(float volume) {
        p.c(volume);
    }

    public static void setAppVolume(float volume) {
        p.c(volume);
    }
}
