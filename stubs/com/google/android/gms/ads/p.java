// Stand-in for Google Mobile Ads (gms ads): the SDK-wide settings holder, under the minified name the
// callers use. Written from this project's callers; only the members they call.
package com.google.android.gms.ads;

public class p {
    static float volume = 1f;
    static boolean muted;

    /** App ad volume, 0..1. */
    public static void c(float volume) {
        p.volume = volume;
    }

    /** App muted flag for ads. */
    public static void b(boolean muted) {
        p.muted = muted;
    }
}
