// Stand-in for Google Mobile Ads (gms ads): banner size in dp. Written from this project's callers;
// only the members they call (plus the constructor AdsHelper uses).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    /** The three fixed sizes, widest last: 320x50, 468x60, 728x90 dp. The callers do not show which
     *  library constants they are, so they keep the callers' names. */
    public static final AdSize i = new AdSize(320, 50);
    public static final AdSize j = new AdSize(468, 60);
    public static final AdSize l = new AdSize(728, 90);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Has no case for the library's full-width size (width -1), which the library measures as the
     * screen width.
     */
    public int getWidthInPixels(Context context) {
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AdSize && ((AdSize) o).width == width && ((AdSize) o).height == height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
