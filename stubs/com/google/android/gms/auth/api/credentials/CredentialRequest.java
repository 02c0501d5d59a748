// Stand-in for Google Play services (auth credentials): what kinds of credential to fetch. Written
// from this project's callers; only the members they call.
package com.google.android.gms.auth.api.credentials;

public class CredentialRequest {
    final boolean passwordLoginSupported;

    private CredentialRequest(boolean passwordLoginSupported) {
        this.passwordLoginSupported = passwordLoginSupported;
    }

    public static class Builder {
        private boolean passwordLoginSupported;

        /** Password sign-in supported. */
        public Builder b(boolean supported) {
            passwordLoginSupported = supported;
            return this;
        }

        public CredentialRequest build() {
            // This build never throws; the real builder rejects a request with no sign-in method.
            return new CredentialRequest(passwordLoginSupported);
        }
    }
}
