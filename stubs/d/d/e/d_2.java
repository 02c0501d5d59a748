// Stand-in for d.d.e.d_2 (a minified view-compat helper): f(View) is the layout direction.
// Written from this project's callers; only the members they call.
package d.d.e;

import android.view.View;

public class d_2 {

	// 0 = left to right, 1 = right to left, as View.getLayoutDirection
	public static int f(View view) {
		return view.getLayoutDirection();
	}
}
