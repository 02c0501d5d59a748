// Stand-in for the Google consent library: consent form callbacks. Written from this project's
// callers; only the members they call. d(String) is the form-error hook that subclasses override.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void onConsentFormClosed(ConsentStatus status, Boolean userPrefersAdFree) {
    }

    /** The form failed. */
    public void d(String errorDescription) {
    }

    public void onConsentFormError(String errorDescription) {
        d(errorDescription);
    }
}
