// Stand-in for Google Play services (auth credentials): the answer to a credential request. Written
// from this project's callers; only the members they call.
package com.google.android.gms.auth.api.credentials;

public class CredentialRequestResponse {
    private final Credential credential;

    CredentialRequestResponse(Credential credential) {
        this.credential = credential;
    }

    /** The credential. */
    public Credential getCredential() {
        return credential;
    }
}
