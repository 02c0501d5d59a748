// Stand-in for the Google consent library: an ad technology provider. Written from this project's
// callers; only the members they call.
package com.google.ads.consent;

public class AdProvider {
    private final String name;
    private final String privacyPolicyUrl;

    AdProvider(String name, String privacyPolicyUrl) {
        this.name = name;
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    /** Name. */
    public String getName() {
        return name;
    }

    /** Privacy policy address. */
    public String getPrivacyPolicyUrlString() {
        return privacyPolicyUrl;
    }
}
