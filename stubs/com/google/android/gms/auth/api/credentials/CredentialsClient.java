// Stand-in for Google Play services (auth credentials): the credential store, held in memory for the
// process. Written from this project's callers; only the members they call. GoogleApiAvailability
// never answers SUCCESS, so the app does not reach it; there is no account picker behind it.
package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

public class CredentialsClient {
    private static Credential stored;

    /** Disable automatic sign-in: nothing signs in automatically here. */
    public Task<Void> disableAutoSignIn() {
        return new Task<>(null, null);
    }

    public Task<CredentialRequestResponse> request(CredentialRequest request) {
        // The request's options are ignored, and the one saved credential comes back with no user
        // prompt.
        if (stored == null)
            return new Task<>(null, new Exception("No stored credential"));
        return new Task<>(new CredentialRequestResponse(stored), null);
    }

    /** Save. */
    public Task<Void> save(Credential credential) {
        // Only one credential is kept, and only in process memory.
        stored = credential;
        return new Task<>(null, null);
    }

    /** Delete. */
    public Task<Void> delete(Credential credential) {
        if (stored != null && stored.getId().equals(credential.getId()))
            stored = null;
        return new Task<>(null, null);
    }

    public PendingIntent getHintPickerIntent(HintRequest request) {
        throw new IllegalStateException("No account picker without Play services");
    }
}
