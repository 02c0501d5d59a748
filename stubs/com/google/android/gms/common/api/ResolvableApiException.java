// Stand-in for Google Play services (common): a failure the user can resolve through a UI. Written
// from this project's callers; only the members they call.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ResolvableApiException extends Exception {
    private final PendingIntent resolution;

    /**
     * This one is built from a PendingIntent; the real one wraps a Status.
     */
    public ResolvableApiException(PendingIntent resolution) {
        this.resolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
