// Stand-in for e.c.a.a.c.a (a vendor multi-window SDK probe, minified). No such SDK exists on this
// host, so no feature is enabled. Written from this project's callers; only the members they call.
package e.c.a.a.c;

import android.content.Context;

public class a {

	// initialize: there is no vendor SDK to set up
	public void c(Context context) {
	}

	// isFeatureEnabled: the vendor SDK is absent, so no feature type is available
	public boolean e(int type) {
		return false;
	}
}
