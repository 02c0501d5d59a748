// Stand-in for androidx.core.view.ViewCompat: getLayoutDirection hands on to the platform call.
// Written from this project's callers; only the members they call.
package androidx.core.view;

import android.view.View;

public class ViewCompat {

	// 0 = left to right, 1 = right to left, as View.getLayoutDirection
	public static int getLayoutDirection(View view) {
		return view.getLayoutDirection();
	}
}
