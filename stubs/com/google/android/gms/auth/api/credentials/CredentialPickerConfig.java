// Stand-in for Google Play services (auth credentials): picker options. Written from this project's
// callers; only the members they call.
package com.google.android.gms.auth.api.credentials;

public class CredentialPickerConfig {
    final boolean showAddAccountButton;

    private CredentialPickerConfig(boolean showAddAccountButton) {
        this.showAddAccountButton = showAddAccountButton;
    }

    public static class Builder {
        private boolean showAddAccountButton;

        /** Show an "add account" button. */
        public Builder b(boolean show) {
            showAddAccountButton = show;
            return this;
        }

        public CredentialPickerConfig build() {
            return new CredentialPickerConfig(showAddAccountButton);
        }
    }
}
