// Stand-in for androidx.core.app.ActivityCompat: hands on to the platform permission calls.
// Written from this project's callers; only the members they call.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	/**
	 * Goes straight to the activity, without the library's fallback for older platform releases.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
