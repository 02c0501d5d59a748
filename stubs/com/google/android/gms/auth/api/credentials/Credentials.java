// Stand-in for Google Play services (auth credentials): entry point. Written from this project's
// callers; only the members they call.
package com.google.android.gms.auth.api.credentials;

import android.app.Activity;

public class Credentials {
    public static CredentialsClient getClient(Activity activity) {
        // The activity is ignored, and every client shares one static store.
        return new CredentialsClient();
    }
}
