// Stand-in for Google Play services (common): result codes. Written from this project's callers;
// only the members they call.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
