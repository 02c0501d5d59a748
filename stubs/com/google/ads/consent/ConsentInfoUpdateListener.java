// Stand-in for the Google consent library: result of a consent info update. Written from this
// project's callers; only the members they call.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus status);

    /** The update failed. */
    void onFailedToUpdateConsentInfo(String errorDescription);
}
