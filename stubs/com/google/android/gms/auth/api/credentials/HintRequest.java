// Stand-in for Google Play services (auth credentials): a request for a sign-in hint. Written from
// this project's callers; only the members they call.
package com.google.android.gms.auth.api.credentials;

public class HintRequest {
    final CredentialPickerConfig pickerConfig;
    final boolean emailAddressSupported;

    private HintRequest(CredentialPickerConfig pickerConfig, boolean emailAddressSupported) {
        this.pickerConfig = pickerConfig;
        this.emailAddressSupported = emailAddressSupported;
    }

    public static class Builder {
        private CredentialPickerConfig pickerConfig;
        private boolean emailAddressSupported;

        public Builder setHintPickerConfig(CredentialPickerConfig config) {
            pickerConfig = config;
            return this;
        }

        /** E-mail addresses as hints. */
        public Builder b(boolean supported) {
            emailAddressSupported = supported;
            return this;
        }

        public HintRequest build() {
            // This build never throws; the real builder throws when no identifier type is set.
            return new HintRequest(pickerConfig, emailAddressSupported);
        }
    }
}
