// Stand-in for the Google consent library: consent values. Written from this project's callers; only
// the members they call.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
