// Stand-in for the Google consent library: consent form callbacks. Written from this project's
// callers; only the members they call.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void onConsentFormClosed(ConsentStatus status, Boolean userPrefersAdFree) {
    }

    /** The form failed. */
    public void onConsentFormError(String errorDescription) {
    }
}
