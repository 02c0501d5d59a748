// Stand-in for Google Play services (common): availability check. Written from this project's
// callers; only the members they call. These stand-ins are not Play services, so it always answers
// SERVICE_MISSING and callers take their no-Play-services path.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // The answer here is fixed whatever the device; the real check reports what is installed.
        return ConnectionResult.SERVICE_MISSING;
    }
}
